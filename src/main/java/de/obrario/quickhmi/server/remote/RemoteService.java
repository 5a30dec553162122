/*
 * RMI remote interface declaring no methods, so it offers no remote calls itself.
 */
package de.obrario.quickhmi.server.remote;

import java.rmi.Remote;

public interface RemoteService extends Remote {
}
