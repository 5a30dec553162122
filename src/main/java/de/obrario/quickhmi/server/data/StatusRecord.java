/*
 * Pairs a result code with a text; a new record starts with DeviceStatus.GOOD and an empty text
 * rather than null.
 */
package de.obrario.quickhmi.server.data;

import de.obrario.quickhmi.server.types.DeviceStatus;
import de.obrario.quickhmi.server.types.ResultCode;

public class StatusRecord {

    //--------------------------------------------------------------------------
    // Declarations

    private ResultCode   status;
    private String       text;

    //--------------------------------------------------------------------------
    // Methods

    public StatusRecord() {
        // Any ResultCode fits this field, so status enums such as DeviceStatus and LicenseStatus
        // can share it.
        this.status = DeviceStatus.GOOD;
        this.text = "";
    }



}
