package de.obrario.quickhmi.servercommons.exceptions;

import de.obrario.quickhmi.servercommons.Version;

/**
 * This exception is to be used to show that a {@link Version} of a file is not suitable for
 * processing by the current code.
 */
public class InvalidVersionException extends Exception {
    private static final long serialVersionUID = -2003292806616471964L;

    private Version version;

    public InvalidVersionException(Version version) {
        super();

        this.version = version;
    }

    public Version getVersion() {
        return version;
    }
}
