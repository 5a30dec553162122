/*
 * Tells plain HTTP ports from HTTPS ones, as stored in Port.
 */
package de.obrario.quickhmi.servercommons.enums;

public enum PortType {
	HTTP,
	HTTPS
}
