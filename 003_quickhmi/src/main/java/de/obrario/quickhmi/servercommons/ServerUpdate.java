package de.obrario.quickhmi.servercommons;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;

public class ServerUpdate {

	
	public static boolean isUpdatePending() {
		File updateDir = Paths.get(new File(".").getAbsolutePath(), "server_update").toFile();
		if (updateDir.exists())
			return true;
		else
			return false;
	}
	
	public static VersionInfo getUpdateVersion()  {
		File updateDir = Paths.get(new File(".").getAbsolutePath(), "server_update").toFile();
		File[] versionFiles = updateDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".version");
			}
		}); 
		
		if (versionFiles.length != 1) {
			LogManager.getLogger().error("Found " + versionFiles.length + " .version files. Expected 1.");
			for (File file : versionFiles)
				LogManager.getLogger().error("Version file: "  + file.getAbsolutePath());
			return new VersionInfo();
		}		
		
		VersionInfo result = new VersionInfo(versionFiles[0].getName().replace(".version", ""));
		return result;
	}
	
	public static void deleteUpdateFiles() {
		File updateDir = Paths.get(new File(".").getAbsolutePath(), "server_update").toFile();
		if (updateDir.exists()) {
			try {
				FileUtils.deleteDirectory(updateDir);
			} catch (IOException e) {
				LogManager.getLogger().error("Error removing old update files.", e);
			}
		}		
	}
}
