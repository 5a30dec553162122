package de.obrario.quickhmi.servercommons.exceptions;

import de.obrario.quickhmi.servercommons.VersionInfo;

/**
 * This exception is to be used to show that a {@link VersionInfo} of a file is not suitable for
 * processing by the current code.
 */
public class InvalidVersionException extends Exception {
    private static final long serialVersionUID = -2003292806616471964L;

    private VersionInfo version;

    public InvalidVersionException(VersionInfo version) {
        super();

        this.version = version;
    }

    public VersionInfo getVersion() {
        return version;
    }
}
