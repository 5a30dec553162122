/*
 * Loads a signed XML project file and answers questions about it: global options, data sources,
 * web ports and password checks. load() parses the file and records whether the signature verifies
 * in valid. It then fills the option map, the full data source list and the standalone subset of
 * sources not marked merged. reloadIfChanged() compares the file's modification time with the
 * stored one and runs load() again on a difference. save() writes the held DOM back to the same
 * file.
 */
package de.obrario.quickhmi.servercommons;

import de.obrario.quickhmi.servercommons.enums.PortType;
import de.obrario.quickhmi.servercommons.objects.Port;
import de.obrario.quickhmi.servercommons.objects.datasource.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class ProjectFile {
	public static final String MERGE_MODBUS_DATASOURCES="PROJECT.MERGE_MODBUS_DATASOURCES";
	private Document document;
	private File projectFile;
	private SpecialProjectSettings specialProject = new SpecialProjectSettings();
	private long lastModified;
	/**
	 * Stays false until a load parses the file and its signature verifies, and any exception
	 * during load sets it back to false.
	 */
	private boolean valid = false;
	private HashMap<String, String> globalOptions = new HashMap<>();
	private ArrayList<DataSource> datasources = new ArrayList<DataSource>();
	/**
	 * Subset of datasources whose isMerged() is false, in the same document order.
	 */
	private ArrayList<DataSource> standaloneDatasources = new ArrayList<DataSource>();	
	
	public ProjectFile(InputStream stream) {
		try {
			// A stream is copied to a fixed temp file name, replaced on each use, so that load()
			// and the later timestamp checks can work on a File.
			projectFile = Paths.get(System.getProperty("java.io.tmpdir"), "serverpro.qpro.tmp").toFile();
			Files.copy(stream, Paths.get(projectFile.getPath()), StandardCopyOption.REPLACE_EXISTING);
			
			if (!projectFile.exists())
				return;
			
			load();
			
			// Set even when the signature failed, so an unchanged temp copy is not parsed again by
			// reloadIfChanged().
			lastModified = projectFile.lastModified();
		} catch (IOException e) {
			LogManager.getLogger().error(e.getMessage(), e);
		}
	}
	
	public ProjectFile(File file) {
		try {
			projectFile = file;
			
			// A missing file leaves empty lists, valid false and lastModified 0.
			if (!file.exists())
				return;
			
			load();
		} catch (Exception e) {
			LogManager.getLogger().error(e.getMessage(), e);
		}
	}
	
	private void load() {
		try {
			// Clearing first keeps a reload from appending to the results of the previous load.
			datasources.clear();
			standaloneDatasources.clear();
			globalOptions.clear();
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(projectFile);
			
			valid = ServerUtils.verifySignature(document);
			
			// Only a verified signature updates the timestamp here. After an invalid load from a
			// File, lastModified keeps its old value, so each reloadIfChanged() call parses the
			// file again.
			if (valid)
				lastModified = projectFile.lastModified();
			
			Element documentRoot = document.getDocumentElement();
			
			NodeList nodes = documentRoot.getElementsByTagName("GLOBAL_OPTIONS");
			NodeList options = nodes.item(0).getChildNodes();
			// Each option's child nodes are read by position: the second child gives the key and
			// the third the value, so the node layout of every option must match.
			for (int i=0; i < options.getLength(); i++) {
				NodeList option = options.item(i).getChildNodes();
				globalOptions.put(option.item(1).getTextContent(), option.item(2).getTextContent());
			}
			
			nodes = documentRoot.getElementsByTagName("DATASOURCES");
			NodeList datasources = nodes.item(0).getChildNodes();
			for (int i=0; i < datasources.getLength(); i++) {
				DataSource ds = new DataSource(datasources.item(i));
				this.datasources.add(ds);
				
				if (!ds.isMerged())
					this.standaloneDatasources.add(ds);
			}

			nodes = documentRoot.getElementsByTagName("SPECIALPROJECT");
			// Only the name of the first attribute on the first SPECIALPROJECT element is kept, as
			// the type.
			if (nodes.getLength() > 0) {
				NamedNodeMap attributes = nodes.item(0).getAttributes();
				if (attributes.getLength() > 0) {
					specialProject.setType(attributes.item(0).getNodeName());
				}
			}
			
		} catch (Exception e) {
			LogManager.getLogger().error(e.getMessage(), e);
			// a file that can't be read whole is not valid
			valid = false;
		}
	}

	public final File getFile() {
		return projectFile;
	}

	public final String getHeapSize() {
		if (globalOptions.get("PROJECT.64BIT_HEAP") != null)
			return globalOptions.get("PROJECT.64BIT_HEAP");
		else
			return "1G";
	}
	
	public final String getRuntimeCompression() {
		if (globalOptions.get("PROJECT.WEB_RUNTIME_COMPRESSION") != null)
			return globalOptions.get("PROJECT.WEB_RUNTIME_COMPRESSION");
		else
			return "Optimal";
	}
	
	public final boolean isPasswordProtected() {
		try {
			
			String option = globalOptions.get("PROJECT.PROJECT_PASSWD");
			// The project counts as unprotected when the option is absent, empty or equal to the
			// SHA-256 hex of the empty string. A failure while hashing reports it as protected.
			if ((option != null) && !option.equals("") && !option.equals(ServerUtils.sha256Hex(""))) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			LogManager.getLogger().error(e.getMessage(), e);
			return true;
		}
	}

	/**
	 * Passes when the project is unprotected, or the stored value equals the SHA-256 hex of pw, or
	 * the stored value is not 64 hex digits and equals pw exactly. Any exception yields false.
	 */
	public final boolean checkPassword(String pw) {	
		try {
			if (!isPasswordProtected()) 
				return true;
			
			String passwordHash = globalOptions.get("PROJECT.PROJECT_PASSWD");
			
			if (passwordHash.equals(ServerUtils.sha256Hex(pw)))
				return true;
			
			//Also accept a password stored in plain text.
			if (!isSha256Hex(passwordHash) && passwordHash.equals(pw)) 
				return true;		
				
			return false;
		} catch (Exception e) {
			LogManager.getLogger().error(e.getMessage(), e);
			return false;
		}
	}

	private static boolean isSha256Hex(String value) {
		// A 64-character string of 0-9, a-f or A-F matches; 63 characters, or one 'g', does not.
		return (value != null) && value.matches("[0-9a-fA-F]{64}");
	}

	public final List<Port> getWebPorts() {
		ArrayList<Port> result = new ArrayList<Port>();
		String ports = globalOptions.get("PROJECT.WEB_RUNTIME_PORTS");
		
		// With no ports configured, the result is a single HTTPS port, 6062.
		if ((ports == null) || (ports.equals(""))) {
			result.add(new Port(PortType.HTTPS, 6062));
			return result;
		}
		
		// Entries are split on ';'. For example, 'https8443' gives HTTPS 8443 from the text after
		// the five letters, and '8080' gives HTTP 8080. An entry that fails to parse is logged and
		// skipped.
		for (String port : ports.split(";"))
			try {
				if (port.startsWith("https"))
					result.add(new Port(PortType.HTTPS, Integer.parseInt(port.substring(5))));
				else
					result.add(new Port(PortType.HTTP, Integer.parseInt(port)));
			} catch (Exception e1) {
				LogManager.getLogger().warn("Invalid http port: " + port);
			}
		
		return result;
	}
	
	public final boolean reloadIfChanged() {
		if (!projectFile.exists())
			return false;
		
		if (lastModified != projectFile.lastModified()) {
			load();
			return valid;
		} else 
			return valid;
	}

	public final DataSource findDatasourceById(long datasourceId) {
		for (DataSource ds : datasources) {
			if (ds.getId() == datasourceId) {
				return ds;
			}
		}
		return null;
	}

	/**
	 * @return the number of data sources for which the server reported an error
	 */
	public final int getFaultyDatasourceCount() {
		int count = 0;
		// Only standalone sources are counted. An error string must be non-null and non-empty to
		// count.
		for (DataSource ds : standaloneDatasources) {
			if ((ds.getError() != null) && !ds.getError().equals(""))
				count++;
		}
		return count;
	}

	public final int countNamedDatasources() {
		int count = 0;
		for (DataSource ds : datasources) {
			if ((ds.getName() != null) && (!ds.getName().equals("")))
				count++;
		}
		return count;
	}

	/**
	 * Returns the internal list itself, which load() clears and refills in place.
	 */
	public final ArrayList<DataSource> getStandaloneDatasources(boolean ignored) {
		return standaloneDatasources;
	}

	public final boolean save() {
		LogManager.getLogger().debug("Signing and saving project file...");
		if (!ServerUtils.writeDocument(document, projectFile, true)) {
			LogManager.getLogger().warn("Couldn't save project file. See exceptions.");
			return false;
		}
			
		LogManager.getLogger().debug("Project file ('" + projectFile.getAbsolutePath() + "') successfully saved.");
		return true;
	}

	public final VersionInfo getExportVersion() {
		Element documentRoot = document.getDocumentElement();
		String exportVersion = documentRoot.getAttribute("export_version");
		// DOM getAttribute returns an empty string when the attribute is absent, so a missing
		// export_version also yields null.
		if ((exportVersion != null) && (exportVersion.equals("")))
			return null;
		
		return new VersionInfo(exportVersion);
	}

	public final String getProjectId() {
		return globalOptions.get("PROJECT.ID");
	}
}
