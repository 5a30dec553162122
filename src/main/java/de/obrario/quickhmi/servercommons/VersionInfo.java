/*
 * Parses dotted version strings into major, minor and patch numbers, compares two versions down to
 * a chosen depth, and maps the major number to a codename. The static field current starts as
 * 10.6.3. When the class loads, it is replaced by the package's implementation version from the
 * jar manifest, if one is present. The constructor drops any trailing qualifier before it parses
 * the numbers. runtimeVersion stands apart from the rest and reports the running Java version.
 */
package de.obrario.quickhmi.servercommons;

public class VersionInfo {
	/**
	 * Results of compareTo, seen from this object: GREATER means the other version is the higher
	 * one, the reverse of the sign Comparable uses.
	 */
	public final static int     GREATER           = 1;
	public final static int     EQUAL             = 0;
	public final static int     LESS              = -1;

	public final static int     MAJOR_BONOBO      = 4;
	public final static int     MAJOR_CHEETAH     = 5;
	public final static int     MAJOR_DRAGONFLY   = 6;
	public final static int     MAJOR_EAGLE       = 7;
	public final static int     MAJOR_FALCON      = 8;
	public final static int     MAJOR_GAZELLE     = 9;
	public final static int     MAJOR_HAWK        = 10;

	/**
	 * Depth arguments for compareTo; any value other than MAJOR_LEVEL or MINOR_LEVEL compares
	 * through patch, like PATCH_LEVEL.
	 */
	public final static int     MAJOR_LEVEL       = 1;
	public final static int     MINOR_LEVEL       = 2;
	public final static int     PATCH_LEVEL       = 3;

	private Integer             major             = 0;
	private Integer             minor             = 0;
	private Integer             patch             = 0;

	public static VersionInfo   current           = new VersionInfo(
			"10.6.3");

	static {
		// use the implementation version of the package, if available
		if (VersionInfo.class.getPackage().getImplementationVersion() != null) {
			current = new VersionInfo(
					VersionInfo.class.getPackage().getImplementationVersion());
		}
	}

	public VersionInfo() {
	}

	public VersionInfo(String versionString) {
		// a qualifier after the numbers, as in 10.6.3-SNAPSHOT, is not part of the version
		String[] nums = versionString.split("[^0-9.]", 2)[0].split("\\.");
		// Example: 10.6.3-SNAPSHOT keeps 10.6.3 and gives 10, 6, 3; 10.6 gives minor 6 and leaves
		// patch 0; parts past the third are ignored. An empty string, or one starting with a
		// letter, leaves an empty first part, and Integer.parseInt then throws
		// NumberFormatException.
		if (nums.length == 1) {
			major = Integer.parseInt(nums[0]);
		} else if (nums.length == 2) {
			major = Integer.parseInt(nums[0]);
			minor = Integer.parseInt(nums[1]);
		} else if (nums.length >= 3) {
			major = Integer.parseInt(nums[0]);
			minor = Integer.parseInt(nums[1]);
			patch = Integer.parseInt(nums[2]);
		}
	}

	public final String getCodename() {
		String result = "";
		// The switch unboxes major; with the built-in 10.6.3, major 10 gives Hawk, and any major
		// outside 4 to 10 gives Invalid Major.
		switch (major) {
		case MAJOR_BONOBO:
			result = "Bonobo";
			break;
		case MAJOR_CHEETAH:
			result = "Cheetah";
			break;
		case MAJOR_DRAGONFLY:
			result = "Dragonfly";
			break;
		case MAJOR_EAGLE:
			result = "Eagle";
			break;
		case MAJOR_FALCON:
			result = "Falcon";
			break;
		case MAJOR_GAZELLE:
			result = "Gazelle";
			break;
		case MAJOR_HAWK:
			result = "Hawk";
			break;
		default:
			result = "Invalid Major";
		}
		return result;
	}

	public final Integer getMajor() {
		return major;
	}

	public final int compareTo(VersionInfo other) {
		return compareTo(other, PATCH_LEVEL);
	}

	/**
	 * Compares field by field from major down and returns at the first difference; level makes it
	 * stop early with EQUAL. Example: this 10.6.3 against other 10.6.9 gives GREATER at
	 * PATCH_LEVEL but EQUAL at MINOR_LEVEL.
	 */
	public final int compareTo(VersionInfo other, int level) {
		// Major Level
		if (other.major > major) {
			return GREATER;
		} else if (other.major < major) {
			return LESS;
		} else {
			// Minor Level
			if (level == MAJOR_LEVEL) {
				return EQUAL;
			}
			if (other.minor > minor) {
				return GREATER;
			} else if (other.minor < minor) {
				return LESS;
			} else {
				// Patch Level
				if (level == MINOR_LEVEL) {
					return EQUAL;
				}
				if (other.patch > patch) {
					return GREATER;
				} else if (other.patch < patch) {
					return LESS;
				} else {
					return EQUAL;
				}
			}
		}
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}

	/**
	 * Prefers the implementation version of the java.lang package and falls back to
	 * Runtime.version(), which exists since Java 9.
	 */
	public static String runtimeVersion() {
		String version = Runtime.class.getPackage().getImplementationVersion();
		// Fallback if the package has no implementation version
		if (version == null) {
			version = Runtime.version().toString();
		}
		return version;
	}
}
