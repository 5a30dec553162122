/*
 * Empty interface that lets status enums such as LicenseStatus serve as one result type.
 */
package de.obrario.quickhmi.server.types;

public interface ResultCode {

}
