/*
 * Serializable value with no state whose text form is always "0", whatever the instance.
 */
package de.obrario.quickhmi.server.data;

import java.io.Serializable;

public class DefaultValue implements Serializable {

    //--------------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------------

    @Override
    public String toString() {
        return "0";
    }

}
