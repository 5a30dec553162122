package de.obrario.quickhmi.servercommons.exceptions;

/**
 * Denotes that a Service is already running.
 */
public class ServiceAlreadyRunningException extends Exception {
    private static final long serialVersionUID = -2943783199186460381L;
}
