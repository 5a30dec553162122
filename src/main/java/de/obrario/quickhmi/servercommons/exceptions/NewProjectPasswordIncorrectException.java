/*
 * Checked exception with no message or added fields; callers must catch or declare it.
 */
package de.obrario.quickhmi.servercommons.exceptions;

public class NewProjectPasswordIncorrectException extends Exception {
    private static final long serialVersionUID = -7899769301378340428L;
}
