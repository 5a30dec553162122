package de.obrario.quickhmi.servercommons;

/**
 * Tells which operating system the program runs on.
 */
public class OSValidator {
	public enum eOS {
		Windows,
		Unix_LINUX,
		MacOS,
		Unknown
	}

	/**
	 * Version and architecture of the operating system, for the log.
	 */
	public static final String osDetails = System.getProperty("os.version") + " " + System.getProperty("os.arch");

	public static String getOsName() {
		return System.getProperty("os.name");
	}

	public static eOS getOS() {
		String name = getOsName().toLowerCase();
		if (name.contains("win")) {
			return eOS.Windows;
		} else if (name.contains("mac")) {
			return eOS.MacOS;
		} else if (name.contains("nux") || name.contains("nix") || name.contains("aix")) {
			return eOS.Unix_LINUX;
		}
		return eOS.Unknown;
	}
}
