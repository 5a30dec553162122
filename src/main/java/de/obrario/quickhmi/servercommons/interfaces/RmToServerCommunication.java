package de.obrario.quickhmi.servercommons.interfaces;

import de.obrario.quickhmi.servercommons.objects.Port;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;

/**
 * This interface contains method signatures for all methods that the rm can call on the server
 */
public interface RmToServerCommunication extends Remote {

    /**
     *
     * @return List&lt;Port&gt; containing the Ports on which the server is listening
     */
    ArrayList<Port> getOpenedPorts() throws RemoteException;

    /**
     * gets the Date and Time when the server started listening for connections
     *
     * @return  Date containing the time at which the server started listening for connections
     */
    Date getServerStartTime() throws RemoteException;

    /**
     * stops server services
     */
    void stopServer() throws RemoteException;

    /**
     * request initial Status information from rm
     */
    void requestInitialStatusInformation() throws RemoteException;
}
