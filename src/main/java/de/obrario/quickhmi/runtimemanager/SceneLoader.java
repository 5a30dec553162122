/*
 * Loads FXML views from the views package with the localized Resources bundle and passes the
 * created controller to the caller through a static field. Callers call loadScene and then
 * getController once; a second getController returns null because reading clears it.
 */
package de.obrario.quickhmi.runtimemanager;

import java.io.IOException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;

import org.apache.logging.log4j.LogManager;

public class SceneLoader {
	private static Object controller;
	private static Locale locale = Locale.getDefault();

	public static void setLocale(Locale locale) {
		SceneLoader.locale = locale;
	}

	public static Scene loadScene(String name) {
		try {
			FXMLLoader mainFXMLLoader = new FXMLLoader();

			try {
				// If no bundle exists for the chosen locale, English is used; any other error also
				// falls back to English but is logged.
				mainFXMLLoader.setResources(ResourceBundle.getBundle("de.obrario.quickhmi.runtimemanager.resources.Resources", locale));
			} catch (MissingResourceException ex) {
				mainFXMLLoader.setResources(ResourceBundle.getBundle("de.obrario.quickhmi.runtimemanager.resources.Resources", new Locale("en")));
			} catch (Exception ex) {
				mainFXMLLoader.setResources(ResourceBundle.getBundle("de.obrario.quickhmi.runtimemanager.resources.Resources", new Locale("en")));
				LogManager.getLogger().error("Exception while setting resources to scene.", ex);
			}

			mainFXMLLoader.setLocation(Main.class.getResource("/de/obrario/quickhmi/runtimemanager/views/".concat(name)));

			Pane root;
			try {
				root = mainFXMLLoader.load();
			} catch (IOException ex) {
				LogManager.getLogger().error(ex.getMessage(), ex);
				// On failure null is returned and the controller field is left unchanged.
				return null;
			}
			controller = mainFXMLLoader.getController();

			return new Scene(root);
		} catch (Exception ex) {
			LogManager.getLogger().error("Exception while creating scene.", ex);
			return null;
		}
	}

	public static Object getController() {
		try {
			return controller;
		} finally {
			// Runs after the return value is taken, so the caller gets the controller and the
			// field is reset.
			controller = null;
		}
	}
}
