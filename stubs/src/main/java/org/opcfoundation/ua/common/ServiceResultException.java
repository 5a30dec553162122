package org.opcfoundation.ua.common;

/**
 * Stand-in for the OPC UA stack's exception (no registry serves that library): a failed
 * certificate or keystore operation.
 */
public class ServiceResultException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceResultException(String message) {
		super(message);
	}

	public ServiceResultException(Throwable cause) {
		super(cause);
	}
}
