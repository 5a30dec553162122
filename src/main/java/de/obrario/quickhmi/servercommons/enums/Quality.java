/*
 * Three quality levels, declared from GOOD to BAD; DataSource starts at GOOD.
 */
package de.obrario.quickhmi.servercommons.enums;

public enum Quality implements ValueCarrier {
	GOOD,
	UNCERTAIN,
	BAD
}
