/*
 * Checked exception whose only state is the detail message passed to its one constructor.
 */
package de.obrario.quickhmi.servercommons.exceptions;

public class FileNotValidException extends Exception {
    private static final long serialVersionUID = -9161598532270388892L;

    public FileNotValidException(String s) {
        super(s);
    }
}
