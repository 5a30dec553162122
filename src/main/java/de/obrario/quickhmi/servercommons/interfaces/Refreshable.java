package de.obrario.quickhmi.servercommons.interfaces;

/**
 * Notified when the data it shows has changed.
 */
public interface Refreshable {
	void refresh();
}
