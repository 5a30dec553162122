/*
 * Keeps the UI language in an XML properties file, config.xml in the working directory, read
 * lazily on first use and cached in a static field; getLanguage falls back to the JVM default
 * locale, and setLanguage updates the cache and rewrites the whole file.
 */
package de.obrario.quickhmi.runtimemanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;

public class LocaleSettings {
	private static Properties properties;
	private static File configFile = new File("config.xml");

	private static Properties loadProperties() {
		// Only load once
		if (properties == null) {
			properties = new Properties();
			// A missing or unreadable file leaves the cache empty rather than failing.
			if (configFile.exists()) {
				try {
					properties.loadFromXML(new FileInputStream(configFile));
				} catch (Exception ex) {
					LogManager.getLogger().error(ex);
				}
			}
		}

		return properties;
	}

	public static Locale getLanguage() {
		String lang = loadProperties().getProperty("language");
		if (lang == null) {
			return Locale.getDefault();
		} else {
			return Locale.forLanguageTag(lang);
		}
	}

	public static void setLanguage(Locale language) {
		loadProperties().setProperty("language", language.toLanguageTag());
		if (properties != null) {
			try (FileOutputStream out = new FileOutputStream(configFile)) {
				properties.storeToXML(out, null);
			} catch (Exception ex) {
				LogManager.getLogger().error(ex);
			}
		}
	}
}
