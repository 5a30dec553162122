package de.obrario.quickhmi.servercommons.interfaces;

/**
 * An empty marker interface.
 */
public interface ServerMarker {
}
