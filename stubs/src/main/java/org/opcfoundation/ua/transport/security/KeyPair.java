package org.opcfoundation.ua.transport.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the OPC UA stack's key pair (no registry serves that library): a certificate and,
 * where the file holds one, its private key.
 */
public class KeyPair {
	private final X509Certificate certificate;
	private final PrivateKey privateKey;

	public KeyPair(X509Certificate certificate, PrivateKey privateKey) {
		this.certificate = certificate;
		this.privateKey = privateKey;
	}
}
