package de.obrario.quickhmi.servercommons;

/**
 * The kind of special project named by the project file's SPECIALPROJECT element.
 */
public class SpecialProjectSettings {
	private String type;

	public final void setType(String type) {
		this.type = type;
	}
}
