package de.obrario.quickhmi.servercommons.interfaces;

import de.obrario.quickhmi.servercommons.enums.Quality;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This interface contains method signatures for all methods that the Server can call on the rm
 */
public interface ServerToRmCommunication extends Remote {

    void onNumberOfSessionsChanged(int numberOfSessions) throws RemoteException;

    void onDatasourceStateChanged(long id,
                                  Quality quality,
                                  String value) throws RemoteException;
}
