package de.obrario.quickhmi.stubs;

import de.obrario.quickhmi.servercommons.InstanceManager;
import de.obrario.quickhmi.servercommons.InstanceConfig;
import de.obrario.quickhmi.servercommons.RmiRegistryUtil;
import de.obrario.quickhmi.servercommons.ServerUtils;
import de.obrario.quickhmi.servercommons.enums.PortType;
import de.obrario.quickhmi.servercommons.enums.Quality;
import de.obrario.quickhmi.servercommons.interfaces.RmToServerCommunication;
import de.obrario.quickhmi.servercommons.interfaces.ServerToRmCommunication;
import de.obrario.quickhmi.servercommons.objects.Port;
import de.obrario.quickhmi.servercommons.objects.ProjectInstance;
import de.obrario.quickhmi.servercommons.objects.datasource.DataSource;

import java.nio.file.Paths;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Stand-in for the HMI server (qhmi_server.jar), which is a host program and not part of this
 * project. It serves no web runtime and talks to no PLC: it binds RmToServerCommunication on the RMI
 * registry at port 1099 and answers from the active instance, which it reads as the server would.
 * Its datasources are reported as the project configures them: an inactive one is BAD.
 */
public class ServerStub implements RmToServerCommunication {
	private final Date startTime = new Date();

	public static void main(String[] args) {
		System.setProperty("logfiledir", Paths.get(ServerUtils.getProgramDataDir(), "logs", "server").toString());
		try {
			RmiRegistryUtil.bind(new ServerStub(), RmToServerCommunication.class.getName(), 1099);
		} catch (AlreadyBoundException e) {
			System.out.println("Server already running.");
			System.exit(1);
		}
		// the daemon waits for this line
		System.out.println("Server bound.");
	}

	private static ProjectInstance activeInstance() {
		return InstanceManager.loadInstances().getActiveInstance();
	}

	@Override
	public ArrayList<Port> getOpenedPorts() throws RemoteException {
		ArrayList<Port> ports = new ArrayList<Port>();
		ProjectInstance instance = activeInstance();
		if (instance != null) {
			InstanceConfig settings = instance.getInstanceFiles();
			addPorts(ports, PortType.HTTP, settings.getHttpPorts());
			addPorts(ports, PortType.HTTPS, settings.getHttpsPorts());
		}
		return ports;
	}

	private static void addPorts(ArrayList<Port> ports, PortType type, String numbers) {
		for (String number : numbers.split(";")) {
			if (ServerUtils.isInteger(number)) {
				ports.add(new Port(type, Integer.parseInt(number)));
			}
		}
	}

	@Override
	public Date getServerStartTime() throws RemoteException {
		return startTime;
	}

	@Override
	public void stopServer() throws RemoteException {
		RmiRegistryUtil.unbind(RmToServerCommunication.class.getName(), 1099);
		new Thread(() -> System.exit(0)).start();
	}

	@Override
	public void requestInitialStatusInformation() throws RemoteException {
		ServerToRmCommunication rm = (ServerToRmCommunication) RmiRegistryUtil.lookup(ServerToRmCommunication.class.getName(), 1100);
		ProjectInstance instance = activeInstance();
		if (rm == null || instance == null) {
			return;
		}
		rm.onNumberOfSessionsChanged(0);
		for (DataSource datasource : instance.getProject().getStandaloneDatasources(true)) {
			if (datasource.isActive()) {
				rm.onDatasourceStateChanged(datasource.getId(), Quality.GOOD, "");
			} else {
				rm.onDatasourceStateChanged(datasource.getId(), Quality.BAD, "Datasource is inactive.");
			}
		}
	}
}
