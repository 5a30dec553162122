/*
 * Finds project instances as the subdirectories of the "instances" folder under program data. Each
 * one is initialized, and only those whose initialize returns true are kept. loadInstances is the
 * only way to construct the manager; it makes the first kept instance active and returns null only
 * if the root folder cannot be created. createInstance always initializes directory "1", makes the
 * result active and notifies the Refreshable listener.
 */
package de.obrario.quickhmi.servercommons;

import de.obrario.quickhmi.servercommons.interfaces.Refreshable;
import de.obrario.quickhmi.servercommons.objects.ProjectInstance;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;

public class InstanceManager 
{
	/**
	 * Static, so the path is resolved once, when the class loads.
	 */
	private final static File instancesDir = Paths.get(ServerUtils.getProgramDataDir(), "instances").toFile();	// Pfad zum Instanzen Verzeichnis

	private Refreshable listener = null;																		// wird bei Wechsel der aktiven Instanz benachrichtigt
	private ArrayList<ProjectInstance> instances = new ArrayList<ProjectInstance>();							// Liste der Projektinstanzen
	private ProjectInstance activeInstance = null;																// aktive Projektinstanz
	
	public final void setListener(Refreshable listener)
	{
		this.listener = listener;
	}
	
	public final ProjectInstance getActiveInstance()
	{
		return activeInstance;
	}
	
	// erzeugt eine neue Projektinstanz und macht sie zur aktiven
	public final ProjectInstance createInstance(boolean sampleData)
	{
		ProjectInstance newInstance = new ProjectInstance();
		// The directory name is fixed, so every call initializes the same folder.
		newInstance.initialize(new File(InstanceManager.instancesDir, "1"));
		activeInstance = newInstance;
		
		if (listener != null)
			listener.refresh();
		
		return newInstance;
	}
	
	// Läd alle verfügbaren Instanzen
	public static InstanceManager loadInstances()
	{
		// mkdirs is followed by a new exists check, so the else branch runs only when creation
		// failed.
		if (!instancesDir.exists()) 
			instancesDir.mkdirs();
		
		if (instancesDir.exists())
		{
			String[] children = instancesDir.list(new FilenameFilter() 
			{
				@Override
				public boolean accept(File dir, String name) 
				{
					File child = new File(dir, name);
	
					// Keeps only directories that sit directly inside instancesDir; plain files
					// are skipped.
					if (child.exists() && child.isDirectory() && child.getParentFile().getAbsolutePath().equals(InstanceManager.instancesDir.getAbsolutePath()))
						return true;
					else
						return false;
				}
			});
			
			ArrayList<ProjectInstance> instances = new ArrayList<ProjectInstance>();
			for (String path : children) 
			{
				ProjectInstance instance = new ProjectInstance();
				// An instance whose initialize returns false is dropped without a log entry.
				if (instance.initialize(new File(instancesDir, path)))
					instances.add(instance);
			}
			return new InstanceManager(instances);			
		}
		else
		{
        	LogManager.getLogger().error("Couldn instantiate InstanceManager. Can't find or create instances root (" + instancesDir.getAbsolutePath() + ").");
			return null;
		}
	}
	
	private InstanceManager(ArrayList<ProjectInstance> instances)
	{
		if (instances.size() == 0)
        	LogManager.getLogger().warn("No instances found in '" + instancesDir.getAbsolutePath() + "'.");
		
		this.instances = instances;

		// File.list guarantees no order, so which instance becomes active depends on the order the
		// listing returns.
		if (instances.size() > 0)
			activeInstance = instances.get(0);
	}    
}
