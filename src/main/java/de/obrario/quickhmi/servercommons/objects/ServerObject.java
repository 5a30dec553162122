package de.obrario.quickhmi.servercommons.objects;

import java.io.Serializable;

/**
 * Base of the objects the server reports to the RuntimeManager.
 */
public abstract class ServerObject implements Serializable {
	private static final long serialVersionUID = 1L;
}
