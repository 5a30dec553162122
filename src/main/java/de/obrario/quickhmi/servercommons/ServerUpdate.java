/*
 * Finds a pending server update in a server_update folder under the current working directory and
 * gives the paths of the files expected there. An update counts as pending when that folder
 * exists. Its version comes from the name of the single .version file in it, and
 * deleteUpdateFiles() removes the folder and everything inside it.
 */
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
		return updateDir.exists();
	}
	
	public static VersionInfo getUpdateVersion()  {
		File updateDir = Paths.get(new File(".").getAbsolutePath(), "server_update").toFile();
		File[] versionFiles = updateDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".version");
			}
		}); 
		
		// If there are zero or several .version files, each one is logged and an empty VersionInfo
		// is returned. A single file named X.version gives X.
		if (versionFiles.length != 1) {
			LogManager.getLogger().error("Found " + versionFiles.length + " .version files. Expected 1.");
			for (File file : versionFiles)
				LogManager.getLogger().error("Version file: "  + file.getAbsolutePath());
			return new VersionInfo();
		}		
		
		return new VersionInfo(versionFiles[0].getName().replace(".version", ""));
	}
	
	/**
	 * @return true while an updater process is alive
	 */
	public static boolean isUpdaterRunning() {
		// Checks every visible process for a command line containing the updater jar name. A
		// process whose command line cannot be read counts as no match.
		return ProcessHandle.allProcesses().anyMatch(
				p -> p.info().commandLine().map(c -> c.contains("qhmi_updater.jar")).orElse(false));
	}

	/**
	 * Paths resolve against the working directory at call time.
	 */
	private static File getUpdateFile(String name) {
		return Paths.get(new File(".").getAbsolutePath(), "server_update", name).toFile();
	}

	public static File getServerJar() {
		return getUpdateFile("qhmi_server.jar");
	}

	public static File getRmJar() {
		return getUpdateFile("qhmi_rm.jar");
	}

	public static File getConsoleRmJar() {
		return getUpdateFile("qhmi_console_rm.jar");
	}

	public static File getExternalDir() {
		return getUpdateFile("external");
	}

	public static File getRmScript() {
		return getUpdateFile("qhmiRM.sh");
	}

	public static File getStartScript() {
		return getUpdateFile("qhmi_startscript.sh");
	}

	public static File getServerBinary() {
		return getUpdateFile("qhmiserver");
	}

	public static void deleteUpdateFiles() {
		File updateDir = Paths.get(new File(".").getAbsolutePath(), "server_update").toFile();
		if (updateDir.exists()) {
			try {
				// Deletes the folder recursively; an IOException is logged, not thrown.
				FileUtils.deleteDirectory(updateDir);
			} catch (IOException e) {
				LogManager.getLogger().error("Error removing old update files.", e);
			}
		}		
	}
}
