/*
 * Parses a dotted version string into major, minor and patch numbers, prints them as three parts
 * and maps the major number to a codename. CURRENT starts from a literal, which the static block,
 * run after it at class load, replaces with the manifest's implementation version when one exists.
 * currentVersion instead reports the Java runtime's version.
 */
package de.obrario.quickhmi.server;

public class Version {
    public static Version CURRENT = new Version("10.6.3");

    public static final int ZERO = 0;
    public static final int NEGATIVE_ONE = -1;
    /**
     * getCodename maps majors 4 through 10 to names; any other major gives "Invalid Major".
     */
    public static final int BONOBO = 4;
    public static final int CHEETAH = 5;
    public static final int DRAGONFLY = 6;
    public static final int EAGLE = 7;
    public static final int FALCON = 8;
    public static final int GAZELLE = 9;
    public static final int HAWK = 10;


    public static final int ONE = 1;
    public static final int FIRST = 1;
    public static final int SECOND = 2;
    public static final int THIRD = 3;

    /**
     * Missing parts stay zero, so "10.6" becomes 10.6.0 and the no-argument constructor gives
     * 0.0.0.
     */
    private Integer major = 0;
    private Integer minor = 0;
    private Integer patch = 0;


    static {
        // Runs after the field initializer, so a manifest version overrides the literal.
        if (Version.class.getPackage().getImplementationVersion() != null) {
            // A manifest version that fails to parse throws here and stops the class from loading.
            CURRENT = new Version(Version.class.getPackage().getImplementationVersion());
        }
    }

    public Version() {

    }

    public Version(final String version) {

        // A qualifier after the numbers, as in 10.6.3-SNAPSHOT, is not part of the version.
        String[] versionInfo = version.split("[^0-9.]", 2)[0].split("\\.");


        if (versionInfo.length == ONE) {

            this.major = Integer.parseInt(versionInfo[0]);

        } else if (versionInfo.length == SECOND) {

            this.major = Integer.parseInt(versionInfo[0]);
            this.minor = Integer.parseInt(versionInfo[1]);

        } else if (versionInfo.length >= THIRD) {

            this.major = Integer.parseInt(versionInfo[0]);
            this.minor = Integer.parseInt(versionInfo[1]);
            this.patch = Integer.parseInt(versionInfo[2]);
        }
    }


    public final String getCodename() {
        return switch (this.major) {
            case BONOBO -> "Bonobo";
            case CHEETAH -> "Cheetah";
            case DRAGONFLY -> "Dragonfly";
            case EAGLE -> "Eagle";
            case FALCON -> "Falcon";
            case GAZELLE -> "Gazelle";
            case HAWK -> "Hawk";
            default -> "Invalid Major";
        };
    }

    @Override
    public String toString() {

        return this.major + "." + this.minor + "." + this.patch;
    }


    public static String currentVersion() {

        String clientVersion = Runtime.class.getPackage().getImplementationVersion();
        if (clientVersion == null) {
            clientVersion = Runtime.version().toString();
        }
        return clientVersion;
    }

}
