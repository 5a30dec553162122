package de.obrario.quickhmi.servercommons.objects;

/**
 * One variable of a recipe and the value the recipe writes to it.
 */
public class Ingredient {
	private final String description;
	private final String varName;
	private final String varValue;

	public Ingredient(String description, String varName, String varValue) {
		this.description = description;
		this.varName = varName;
		this.varValue = varValue;
	}

	public final String getDescription() {
		return description;
	}

	public final String getVarName() {
		return varName;
	}

	public final String getVarValue() {
		return varValue;
	}
}
