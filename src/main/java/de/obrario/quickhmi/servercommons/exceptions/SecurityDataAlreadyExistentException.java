/*
 * Checked exception carrying only the detail message given to its one constructor, readable
 * through getMessage.
 */
package de.obrario.quickhmi.servercommons.exceptions;

public class SecurityDataAlreadyExistentException extends Exception {
    private static final long serialVersionUID = 7921896004257783631L;

    public SecurityDataAlreadyExistentException(String s) {
        super(s);
    }
}
