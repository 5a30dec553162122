package de.obrario.quickhmi.servercommons;

import java.rmi.AlreadyBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;

import org.apache.logging.log4j.LogManager;

/**
 * Binds, unbinds and looks up remote objects on the RMI registry at a port of this machine.
 */
public class RmiRegistryUtil {

	static {
		// the RuntimeManager and the server run on the same machine
		if (System.getProperty("java.rmi.server.hostname") == null) {
			System.setProperty("java.rmi.server.hostname", "localhost");
		}
	}

	/**
	 * Exports the object and binds it on the registry at the port, creating the registry when
	 * none answers there.
	 */
	public static void bind(Remote object, String name, int port) throws AlreadyBoundException {
		try {
			Remote stub;
			try {
				stub = UnicastRemoteObject.exportObject(object, 0);
			} catch (ExportException e) {
				// exported by an earlier bind
				stub = RemoteObject.toStub(object);
			}
			Registry registry = LocateRegistry.getRegistry("localhost", port);
			try {
				registry.list();
			} catch (RemoteException e) {
				registry = LocateRegistry.createRegistry(port);
			}
			registry.bind(name, stub);
		} catch (RemoteException e) {
			LogManager.getLogger().error("Can't bind '" + name + "' at port " + port + ".", e);
		}
	}

	public static void unbind(String name, int port) {
		try {
			LocateRegistry.getRegistry("localhost", port).unbind(name);
		} catch (Exception e) {
			LogManager.getLogger().debug("Can't unbind '" + name + "' at port " + port + ".", e);
		}
	}

	/**
	 * @return the object bound under the name, or null when nothing answers
	 */
	public static Remote lookup(String name, int port) {
		try {
			return LocateRegistry.getRegistry("localhost", port).lookup(name);
		} catch (Exception e) {
			return null;
		}
	}
}
