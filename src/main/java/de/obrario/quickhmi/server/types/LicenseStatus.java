/*
 * License result codes numbered 1 to 5, each code its ordinal plus one, usable wherever a
 * ResultCode is expected.
 */
package de.obrario.quickhmi.server.types;

public enum LicenseStatus implements ResultCode {

        BAD(1),
        BAD_LICENSE_ALREADY_ACTIVATED(2),
	BAD_DATABASE_ERROR(3),
	BAD_MISSING_PARAMETER(4),
	BAD_LICENSE_NOT_FOUND(5);

        LicenseStatus(int code) {
                this.code = code;
        }

        private int code;
}
