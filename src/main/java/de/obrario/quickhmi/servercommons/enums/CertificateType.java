/*
 * Names the four certificate kinds, one constant for each kind.
 */
package de.obrario.quickhmi.servercommons.enums;

public enum CertificateType {
	SSL,
	OPCApp,
	MQTT_CA,
	MQTT_Client
}
