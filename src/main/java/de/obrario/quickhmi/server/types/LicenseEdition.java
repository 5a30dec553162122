/*
 * License editions whose codes 0 to 3 follow declaration order, so each code equals its ordinal.
 */
package de.obrario.quickhmi.server.types;

public enum LicenseEdition {
    
       Community(0),
    	Private(1),
        Basic(2),
        Professional(3);
        
        LicenseEdition(int code) {
                this.code = code;
        }
        
        private final int code;
}
