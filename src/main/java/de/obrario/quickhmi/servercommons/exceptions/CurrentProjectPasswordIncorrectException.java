/*
 * Checked exception with no message or fields of its own; callers must catch or declare it.
 */
package de.obrario.quickhmi.servercommons.exceptions;

public class CurrentProjectPasswordIncorrectException extends Exception {
    private static final long serialVersionUID = 5258078728609738724L;
}
