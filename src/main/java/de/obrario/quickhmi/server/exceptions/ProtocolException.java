/*
 * Checked exception declaring no constructors, so only the no-argument one exists.
 */
package de.obrario.quickhmi.server.exceptions;

public class ProtocolException extends Exception {
}
