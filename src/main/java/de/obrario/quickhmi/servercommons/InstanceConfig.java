/*
 * Reads and writes instance.cfg, an XML file in the instance's config directory. It holds the
 * project file path and last-modified time, the recipes folder, and heap, compression and
 * HTTP/HTTPS port settings. The constructor parses the file only if ServerUtils accepts its
 * signature; a missing or rejected file is replaced by defaults taken from the ProjectFile. Any
 * exception while reading deletes the file. Each setter that changes a value rewrites the whole
 * file through saveConfig, and setProjectFile also resets heap, compression and ports to the
 * project's defaults.
 */
package de.obrario.quickhmi.servercommons;

import de.obrario.quickhmi.servercommons.enums.PortType;
import de.obrario.quickhmi.servercommons.objects.Port;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class InstanceConfig 
{
    private final String configFileName = "instance.cfg";
    /**
     * Source of the default heap, compression and web ports used by applyServerDefaults.
     */
    private ProjectFile project = null;
    private File configFile = null;
	private File projectFile;
	/**
	 * 0 means unknown; the constructor then fills it from the project file's timestamp and saves.
	 */
	private long projectModified = 0L;
    private String recipesPath;                                                                 // Ordner für Rezepte 
    private String httpPorts;                                                                   // Ports welche im HTTP Modus genutzt werden. 
    private String httpsPorts;                                                                  // Ports welche im HTTPS Modus genutzt werden. 
    private String compression;                                                                 // Kompressionseinstellung 
    private String heap64Bit;                                                                   // Heap-Einstellung bei 64 Bit 

    public final boolean configFileExists()
    {
    	return configFile.exists();
    }
    
    public final boolean isValid()
    {
        // Existence is checked first, so the signature check only runs on a file that is there.
        if (configFile.exists())
            return ServerUtils.isValidSignedFile(configFile);
        else
            return false;
    }

    public final String getRecipesPath()
    {
        return recipesPath;
    }
    
    public final void setRecipesPath(String value)
    {
        // The setters call equals on the current value, so that field must be non-null; passing an
        // equal value skips the write.
        if (!recipesPath.equals(value))
        {
            recipesPath = value;
            saveConfig();
        }
    }
    
    public final File getProjectFile()
    {
        return projectFile;
    }

	public final long getProjectModified()
    {
        return projectModified;
    }
    
    /**
     * file must not be null. Any heap, compression or port values set earlier are overwritten by
     * the project defaults before saving.
     */
    public final void setProjectFile(File file)
    {
        projectFile = file;
        projectModified = file.lastModified();
        applyServerDefaults();
        saveConfig();
    }
    
    public final String getHttpPorts()
    {
        return httpPorts;
    }

    public final void setHttpPorts(String value)
    {
        if (!httpPorts.equals(value))
        {
            httpPorts = value;
            saveConfig();
        }
    }

    public final String getHttpsPorts()
    {
        return httpsPorts;
    }

    public final void setHttpsPorts(String value)
    {
        if (!httpsPorts.equals(value))
        {
            httpsPorts = value;
            saveConfig();
        }
    }
    
    public final String getHeap64Bit()
    {
        return heap64Bit;
    }
    
    public final void setHeap64Bit(String value)
    {
        if (!heap64Bit.equals(value))
        {
        	heap64Bit = value;
            saveConfig();
        }
    }

    public final String getCompression()
    {
        return compression;
    }
    
    public final void setCompression(String value)
    {
        if (!compression.equals(value))
        {
        	compression = value;
            saveConfig();
        }
    }
    
    public InstanceConfig(File configDir, ProjectFile project)
    {
        this.configFile = new File(configDir, configFileName);
        this.project = project;    
        
        try
        {
            LogManager.getLogger().info("Read instance config file '" + configFile.getAbsolutePath() + "'");

            if (configFile.exists())
            {
            	DocumentBuilderFactory dbFactory;
            	DocumentBuilder documentBuilder;
            	Document doc;
            	NodeList propertyList;
	       
                // A file that fails the signature check is never parsed and is overwritten with
                // defaults.
                if (isValid())
                {
			        dbFactory = DocumentBuilderFactory.newInstance();
					dbFactory.setNamespaceAware(true);
					// keine externen Entitäten oder DTDs laden
					dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					dbFactory.setExpandEntityReferences(false);
					
					documentBuilder = dbFactory.newDocumentBuilder();
					doc = documentBuilder.parse(configFile);
					
	                propertyList = doc.getElementsByTagName("Project");
					// Only exactly one Project element is used; with zero or several, projectFile
					// stays null.
					if (propertyList.getLength() == 1) 
					{
						projectFile = new File(propertyList.item(0).getAttributes().getNamedItem("Path").getTextContent());
						projectModified = 0L;
						// Without LastModified the value stays 0, which triggers the resave below.
						if (propertyList.item(0).getAttributes().getNamedItem("LastModified") != null) 
							projectModified = Long.parseLong(propertyList.item(0).getAttributes().getNamedItem("LastModified").getTextContent());
					}
					
	                propertyList = doc.getElementsByTagName("Recipes");
					// Fallback is <configDir>/recipes, the same folder writeDefaultConfig creates.
					if (propertyList.getLength() == 1) 
						recipesPath = propertyList.item(0).getAttributes().getNamedItem("Path").getTextContent();
					else 
						recipesPath = new File(configFile.getParentFile(), "recipes").getAbsolutePath();
					
	                propertyList = doc.getElementsByTagName("Settings");
					// When Settings exists, all four attributes must be present; a missing one
					// throws NullPointerException, which the catch below handles by deleting the
					// file.
					if (propertyList.getLength() == 1) 
					{
						NamedNodeMap attr = propertyList.item(0).getAttributes();
						heap64Bit = attr.getNamedItem("Heap64Bit").getTextContent();
						compression = attr.getNamedItem("Compression").getTextContent();
						httpPorts = attr.getNamedItem("HttpPorts").getTextContent();
						httpsPorts = attr.getNamedItem("HttpsPorts").getTextContent();
					}
					else
						applyServerDefaults();
					LogManager.getLogger().info("Instance config loaded successfully.");

					// Older files without LastModified get the current timestamp and are saved, so
					// the next start reads it from the file.
					if (projectModified == 0L && projectFile != null && projectFile.exists()) 
					{
						projectModified = projectFile.lastModified();
						LogManager.getLogger().info("Saving instance config because of missing information (date of last modification of project file).");
						saveConfig();
					}
                }
                else
                {
                	LogManager.getLogger().warn("Instance config file not valid. Writing default config.");
                    writeDefaultConfig();
                }
            }
            else
            {
            	LogManager.getLogger().info("Instance config file doesn't exist. Writing default config.");
            	writeDefaultConfig();
            }
        }
        catch (Exception e)
        {
        	LogManager.getLogger().error("Error reading instance config.", e);
            // With the file deleted, the next construction finds it missing and writes defaults.
            if (configFile.exists())
                configFile.delete();
        }
    }
    
    // wendet Werte der globalen Config auf die Instanz an
    private void applyServerDefaults()
    {
        heap64Bit = project.getHeapSize();
        compression = project.getRuntimeCompression();

        httpPorts = "";
        httpsPorts = "";

        // Example: ports HTTP 80, HTTP 8080 and HTTPS 443 give httpPorts "80;8080" and httpsPorts
        // "443"; any type other than HTTP goes to the HTTPS list.
        for (Port port : project.getWebPorts()) 
        {
        	if (port.getType() == PortType.HTTP)
        	{
        		if (httpPorts.equals(""))
        			httpPorts = port.getNumber() + "";
        		else
        			httpPorts += ";" + port.getNumber();
        	}
        	else
        	{
        		if (httpsPorts.equals(""))
        			httpsPorts = port.getNumber() + "";
        		else
        			httpsPorts += ";" + port.getNumber();
        	}
        }
    }    
    
    // Schreibt die Standardeinstellungen in eine neue Config
    private void writeDefaultConfig()
    {
        // mkdir creates only this last level, so the config directory must already exist.
        File recipesDir = new File(configFile.getParentFile(), "recipes");

        if (!recipesDir.exists())
            recipesDir.mkdir();

        // With projectFile null, saveConfig writes no Project element.
        projectFile = null;
        recipesPath = recipesDir.getAbsolutePath();

        applyServerDefaults();
        saveConfig();
    }
    
    /**
     * Builds a new document from the fields each time. Project and Recipes are left out when null,
     * while Settings is always written. Returns true only when writeDocument reports success.
     */
    private boolean saveConfig()
    {
        try
        {
        	DocumentBuilderFactory dbFactory;
        	DocumentBuilder dBuilder;
        	Document doc;
        	Element rootElement;

        	dbFactory = DocumentBuilderFactory.newInstance();
			dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.newDocument();
			
			rootElement = doc.createElement("InstanceConfiguration");
			doc.appendChild(rootElement);
			
			if (projectFile != null)
			{
				Element project = doc.createElement("Project");
				project.setAttribute("Path", projectFile.getAbsolutePath());
				project.setAttribute("LastModified", projectModified + "");
				rootElement.appendChild(project);
			}
			
			if (recipesPath != null)
			{
				Element recipes = doc.createElement("Recipes");
				recipes.setAttribute("Path", recipesPath);
				rootElement.appendChild(recipes);
			}
			
			Element settings = doc.createElement("Settings");
			settings.setAttribute("Heap64Bit", heap64Bit);
			settings.setAttribute("Compression", compression);
			settings.setAttribute("HttpPorts", httpPorts);
			settings.setAttribute("HttpsPorts", httpsPorts);
			rootElement.appendChild(settings);
			
            if (ServerUtils.writeDocument(doc, configFile, true))
            {
            	LogManager.getLogger().info("Instance config saved successfully.");
                return true;
            }
            else
            {
            	LogManager.getLogger().error("Error writing instance config.");
                return false;
            }
        }
        catch(Exception e)
        {
        	LogManager.getLogger().error("Error writing instance config.", e);
            return false;
        }
    }
}
