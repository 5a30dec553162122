/*
 * Checked exception declaring no constructors, so callers can give no message.
 */
package de.obrario.quickhmi.server.exceptions;

public class QueryException extends Exception {
}
