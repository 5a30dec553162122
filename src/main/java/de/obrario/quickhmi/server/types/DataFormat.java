/*
 * Four data formats, with an Invalid constant beside JSON, XML and URLEncoded.
 */
package de.obrario.quickhmi.server.types;

public enum DataFormat {
    
    	JSON,
	XML,
	URLEncoded,
	Invalid
}
