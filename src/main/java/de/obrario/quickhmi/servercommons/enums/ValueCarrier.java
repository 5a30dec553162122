package de.obrario.quickhmi.servercommons.enums;

/**
 * Shared type for the quality a value is reported with.
 */
public interface ValueCarrier {
}
