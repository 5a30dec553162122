package de.obrario.quickhmi.servercommons.exceptions;

/**
 * Denotes that a Service is not running.
 */
public class ServiceNotRunningException extends Exception {
    private static final long serialVersionUID = 7370852766536532012L;
}
