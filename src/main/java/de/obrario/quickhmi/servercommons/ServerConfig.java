/*
 * Holds server settings read from an XML file in the program data directory: log levels per
 * category, certificate paths with keystore and key passwords, and an MQTT client key.
 * getInstance() hands out one shared instance and builds a new one whenever the file's
 * modification time differs from the one recorded at construction. Setters change fields and call
 * saveConfig(), which writes the whole state as XML and then reads it back through loadConfig().
 * If reading fails, the file is deleted.
 */
package de.obrario.quickhmi.servercommons;

import de.obrario.quickhmi.servercommons.enums.CertificateType;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerConfig {
	/**
	 * Static and overwritten by every getInstance call, so it controls the info logging of
	 * whichever load runs next.
	 */
	private static boolean quiet = false;
	private long lastModified = 0;
	private String sslPath = null;
	private String opcPath = null;
	private String sslKeystorePwd = null;
	private String sslKeyPwd = null;
	private String opcKeystorePwd = null;
	private String opcKeyPwd = null;
	private HashMap<String, String> logLevels = new HashMap<String, String>();
	private String mqttCaPath = null;
	private String mqttClientPath = null;
	private String keyPath = null;
	private String keyPwd = null;	
	/**
	 * Resolved once, when the class is loaded.
	 */
	private static File configFile = new File(ServerUtils.getProgramDataDir(),"server.cfg");
	private static ServerConfig instance = null;
	
	public static ServerConfig getInstance(boolean hushMode) {
		quiet = hushMode;
		// Rebuilding on a timestamp change picks up edits to the file. Callers holding an older
		// instance keep its old values.
		if ((instance == null) || (configFile.lastModified() != instance.lastModified)) {
			instance = new ServerConfig();
		}
		
		return instance;
	}
	
	public static ServerConfig getInstance() {
		quiet = false;
		if ((instance == null) || (configFile.lastModified() != instance.lastModified)) {
			instance = new ServerConfig();
		}
		
		return instance;
	}
		
	private ServerConfig() {	

		
		// A missing file gets the defaults general=info and datasources=inherit, written out at
		// once. saveConfig() then reads them back through loadConfig().
		if (!configFile.exists()) {
			logLevels.put("general", "info");
			logLevels.put("datasources", "inherit");
			saveConfig();
		} else {
			loadConfig();
		}

		// Recorded after any save in this constructor, so the write made here does not cause a
		// rebuild on the next getInstance().
		lastModified = configFile.lastModified();
	}

	public final String getGeneralLogLevel() {
		return logLevels.getOrDefault("general", "info");
	}
	
	public final String getLogLevel(String type) {
		// An absent type or 'inherit' falls back to the general level. For example,
		// datasources=inherit with general=debug gives debug.
		String result = logLevels.getOrDefault(type, "");
		if (result.equals("") || result.equals("inherit")) {
			result = getGeneralLogLevel();
		}
		return result;
	}

	public static File getConfigFile() {
		return configFile;
	}

	private void loadConfig() {
		
		try {
			if (!quiet) {
				LogManager.getLogger().info("Read server config file '" + configFile.getAbsolutePath() + "'");
			}
			if (configFile.exists()) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(configFile);
				
				// Cleared only after parsing succeeds, so a file that cannot be parsed leaves the
				// levels held before.
				logLevels.clear();
				NodeList logLevelNodes = doc.getElementsByTagName("LogLevel");
				for (int i=0; i<logLevelNodes.getLength(); i++) {
					Node node = logLevelNodes.item(i); 
					
					// A LogLevel element without a type or level attribute throws here, and the
					// catch below then deletes the file.
					logLevels.put(node.getAttributes().getNamedItem("type").getNodeValue(), node.getAttributes().getNamedItem("level").getNodeValue());
				}
				
				NodeList certificateList = doc.getElementsByTagName("Certificate");
				for (int i=0; i<certificateList.getLength(); i++) {
					Node certificate = certificateList.item(i);
					
					if (certificate.getNodeType() == Node.ELEMENT_NODE) {
						// valueOf throws for a type name that is not in CertificateType, which
						// ends the load in the catch. The default branch handles only enum values
						// without a case here.
						switch (CertificateType.valueOf(certificate.getAttributes().getNamedItem("type").getTextContent())) {
						case SSL: {
							LogManager.getLogger().debug("Read ssl certificate path from config.");
							sslPath = certificate.getAttributes().getNamedItem("path").getTextContent();
							sslKeystorePwd = attribute(certificate, "keystorePwd");
							sslKeyPwd = attribute(certificate, "keyPwd");

							break;							
						}
						case OPCApp: {
							opcPath = certificate.getAttributes().getNamedItem("path").getTextContent();
							opcKeystorePwd = attribute(certificate, "keystorePwd");
							opcKeyPwd = attribute(certificate, "keyPwd");

							break;			
						}
						case MQTT_CA: {
							mqttCaPath = certificate.getAttributes().getNamedItem("path").getTextContent();

							break;
						}
						case MQTT_Client: {
							mqttClientPath = certificate.getAttributes().getNamedItem("path").getTextContent();
							
							break;
						}
						default:
							LogManager.getLogger().warn("Unknown certificate type in server config: " + certificate.getAttributes().getNamedItem("type").getTextContent());
							break;
						}
					}
				}

				NodeList keyList = doc.getElementsByTagName("Key");
				for (int i=0; i<keyList.getLength(); i++) {
					Node node = keyList.item(i);

					if (node.getNodeType() == Node.ELEMENT_NODE) {
						// Only MQTT_Client keys are read, and any other enum value is logged and
						// skipped.
						switch (CertificateType.valueOf(node.getAttributes().getNamedItem("type").getTextContent())) {
						case MQTT_Client: {
							keyPath = node.getAttributes().getNamedItem("path").getTextContent();
							keyPwd = attribute(node, "pwd");
							
							break;
						}
						default:
							LogManager.getLogger().warn("Unknown certificate type in server config: " + node.getAttributes().getNamedItem("type").getTextContent());
							break;
						}
					}
				}

				if (!quiet)
					LogManager.getLogger().info("Server config loaded successfully.");
				return;
			}
			
			if (!quiet) 
				LogManager.getLogger().warn("Server config file doesn't exist.");
			return;
		} catch (Exception ex) {
			LogManager.getLogger().error("Error reading server config.", ex);
			// With the file gone, a later construction finds no file and writes defaults.
			if (configFile.exists())
				configFile.delete();
			return;
		}
	}
	
	/**
	 * Passwords that were null when saved have no attribute, and read back as null.
	 */
	private static String attribute(Node node, String name) {
		Node attribute = node.getAttributes().getNamedItem(name);
		return (attribute == null) ? null : attribute.getTextContent();
	}

	/**
	 * Only MQTT_Client has a key path; other types log a warning and give null.
	 */
	public final String getKeyPath(CertificateType type) {
		switch (type) {
		case MQTT_Client:
			return keyPath;
		default:
			LogManager.getLogger().warn("Can't get certificatepath of unknown type.");
			return null;
		}
	}
	
	public final String getCertificatePath(CertificateType type) {
		switch (type) {
		case SSL:
			return sslPath;
		case OPCApp:
			return opcPath;		
		case MQTT_CA:
			return mqttCaPath;
		case MQTT_Client:
			return mqttClientPath;
		default:
			LogManager.getLogger().warn("Can't get certificatepath of unknown type.");
			return null;
		}
	}
	
	/**
	 * Only SSL and OPCApp carry keystore passwords.
	 */
	public final String getKeystorePassword(CertificateType type) {
		switch (type) {
		case SSL:
			return sslKeystorePwd;
		case OPCApp:
			return opcKeystorePwd;
		default:
			LogManager.getLogger().warn("Can't get keystorepwd of unknown type.");
			return null;			
		}
	}
	
	public final String getKeyPassword(CertificateType type) {
		switch (type) {
		case SSL:
			return sslKeyPwd;
		case OPCApp:
			return opcKeyPwd;
		case MQTT_Client:
			return keyPwd;			
		default:
			LogManager.getLogger().warn("Can't get keypwd of unknown type.");
			return null;			
		}
	}
	
	/**
	 * Only SSL and OPCApp can be set here; MQTT values go through setMqttConfig. The fields stay
	 * changed in memory even when saveConfig() fails, and its result is returned.
	 */
	public final boolean setCertificate(CertificateType type, String path, String keystorePwd, String keyPwd) {
		switch (type) {
		case SSL: {
			sslPath = path;
			sslKeystorePwd = keystorePwd;
			sslKeyPwd = keyPwd;
			return saveConfig();
		}
		case OPCApp: {
			opcPath = path;
			opcKeystorePwd = keystorePwd;
			opcKeyPwd = keyPwd;
			return saveConfig();
		}
		default:
			LogManager.getLogger().warn("Can't set certificate of unknown type.");
			return false;
		}
	}

	/**
	 * Replaces all four MQTT values together. A null path leaves the matching element out of the
	 * saved file.
	 */
	public final boolean setMqttConfig(String caPath, String clientPath, String keyPath, String keyPwd) {
		this.mqttCaPath = caPath;
		this.mqttClientPath = clientPath;
		this.keyPath = keyPath;
		this.keyPwd = keyPwd;
		return saveConfig();		
	}
	
	private boolean saveConfig() {
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.newDocument();
			
			Element configurationElement = doc.createElement("ServerConfiguration");
			doc.appendChild(configurationElement);
			
			Element logLevelsElement = doc.createElement("LogLevels");
			configurationElement.appendChild(logLevelsElement);
			// Entries whose type key is empty are left out of the file.
			for (String type : logLevels.keySet()) {
				if (!type.equals("")){
					Element logLevelElement = doc.createElement("LogLevel");
					logLevelElement.setAttribute("type", type);
					logLevelElement.setAttribute("level", logLevels.get(type));
					logLevelsElement.appendChild(logLevelElement);
				}				
			}
			
			Element certificatesElement = doc.createElement("Certificates");
			configurationElement.appendChild(certificatesElement);
			// A certificate element is written only when its path is set, and a password attribute
			// only when it is not null, which attribute() reads back as null.
			if (sslPath != null) {
				Element sslCertificate = doc.createElement("Certificate");
				sslCertificate.setAttribute("type", CertificateType.SSL.toString());
				sslCertificate.setAttribute("path", sslPath);
				if (sslKeystorePwd != null)
					sslCertificate.setAttribute("keystorePwd", sslKeystorePwd);
				if (sslKeyPwd != null)
					sslCertificate.setAttribute("keyPwd", sslKeyPwd);
				certificatesElement.appendChild(sslCertificate);
			}
			if (opcPath != null) {
				Element opcCertificate = doc.createElement("Certificate");
				opcCertificate.setAttribute("type", CertificateType.OPCApp.toString());
				opcCertificate.setAttribute("path", opcPath);
				if (opcKeystorePwd != null)
					opcCertificate.setAttribute("keystorePwd", opcKeystorePwd);
			
				if (opcKeyPwd != null)	
					opcCertificate.setAttribute("keyPwd", opcKeyPwd);
				certificatesElement.appendChild(opcCertificate);
			}
			if (mqttCaPath != null) {
				Element sslCertificate = doc.createElement("Certificate");
				sslCertificate.setAttribute("type", CertificateType.MQTT_CA.toString());
				sslCertificate.setAttribute("path", mqttCaPath);
				certificatesElement.appendChild(sslCertificate);				
			}
			if (mqttClientPath != null) {
				Element mqttClientCertificate = doc.createElement("Certificate");
				mqttClientCertificate.setAttribute("type", CertificateType.MQTT_Client.toString());
				mqttClientCertificate.setAttribute("path", mqttClientPath);
				certificatesElement.appendChild(mqttClientCertificate);
			}
			
			Element keysElement = doc.createElement("Keys");
			configurationElement.appendChild(keysElement);
			if (keyPath != null) {
				Element mqttClientKey = doc.createElement("Key");
				mqttClientKey.setAttribute("type", CertificateType.MQTT_Client.toString());
				mqttClientKey.setAttribute("path", keyPath);
				mqttClientKey.setAttribute("pwd", keyPwd);
				keysElement.appendChild(mqttClientKey);				
			} 	
			
			// After a successful write, the file is parsed again, refreshing every field from
			// disk.
			boolean result = ServerUtils.saveDocument(doc, configFile);
			
			if (result) {
				loadConfig();
				return true;
			}			
			
			LogManager.getLogger().error("Error writing server config.");
			return false;
		} catch (Exception e) {
			LogManager.getLogger().error("Error writing server config.", e);
			return false;			
		}
	}
}
