/*
 * Two URL schemes, plain HTTP and HTTPS, carrying no extra data.
 */
package de.obrario.quickhmi.server.types;

public enum Scheme {
    
    	HTTP,
	HTTPS
}
