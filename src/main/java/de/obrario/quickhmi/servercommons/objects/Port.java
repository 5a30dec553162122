package de.obrario.quickhmi.servercommons.objects;

import de.obrario.quickhmi.servercommons.enums.PortType;

import java.io.Serializable;

/**
 * A port the server listens on. It crosses RMI, so it is serializable.
 */
public class Port implements Serializable {
	private static final long serialVersionUID = 1L;

	private final PortType type;
	private final int number;

	public Port(PortType type, int number) {
		this.type = type;
		this.number = number;
	}

	public final PortType getType() {
		return type;
	}

	public final int getNumber() {
		return number;
	}
}
