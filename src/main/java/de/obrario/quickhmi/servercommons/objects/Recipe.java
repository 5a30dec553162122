/*
 * Parses the recipe file once in its constructor into a name, final flag, signature result and
 * ingredients, which the getters return without reading the file again.
 */
package de.obrario.quickhmi.servercommons.objects;

import de.obrario.quickhmi.servercommons.ServerUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A signed recipe file (.qre): a RECIPE element with the attributes name and final, holding one
 * INGREDIENT element (description, varname, varvalue) for each variable it sets.
 */
public class Recipe {
	private final File file;
	private String name;
	private boolean isFinal;
	private boolean validSignature;
	/**
	 * Keyed by varname in file order; a repeated varname keeps its first position but takes the
	 * later ingredient's values.
	 */
	private Map<String, Ingredient> variables = new LinkedHashMap<String, Ingredient>();

	public Recipe(File file) {
		this.file = file;
		// The file name is a fallback that survives only if parsing fails before the name
		// attribute is read; a missing attribute gives an empty string.
		this.name = file.getName();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// External entities are turned off so parsing fetches no outside content.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = factory.newDocumentBuilder().parse(file);
			// Stays false if parsing or verification throws.
			validSignature = ServerUtils.verifySignature(document);

			Element root = document.getDocumentElement();
			name = root.getAttribute("name");
			// Only the text true, in any case, gives true; a missing attribute gives false.
			isFinal = Boolean.parseBoolean(root.getAttribute("final"));
			// Matches INGREDIENT elements at any depth below the root, not only its direct
			// children.
			NodeList ingredients = root.getElementsByTagName("INGREDIENT");
			for (int i = 0; i < ingredients.getLength(); i++) {
				Element ingredient = (Element) ingredients.item(i);
				variables.put(ingredient.getAttribute("varname"), new Ingredient(ingredient.getAttribute("description"),
						ingredient.getAttribute("varname"), ingredient.getAttribute("varvalue")));
			}
		} catch (Exception e) {
			// Fields already read stay set, so a recipe that fails partway keeps its partial
			// contents.
			LogManager.getLogger().error("Can't read recipe '" + file.getAbsolutePath() + "'.", e);
		}
	}

	public final File getFile() {
		return file;
	}

	public final String getName() {
		return name;
	}

	public final boolean isFinal() {
		return isFinal;
	}

	public final Map<String, Ingredient> getVariables() {
		return variables;
	}

	public final boolean hasValidSignature() {
		return validSignature;
	}

	/**
	 * @return the time the file was last modified, as text
	 */
	public final String getModified() {
		// Formatted in the default locale, short date and short time.
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(file.lastModified()));
	}
}
