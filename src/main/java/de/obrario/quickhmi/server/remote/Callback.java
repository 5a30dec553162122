/*
 * Interface declaring no methods, so any class can implement it without code.
 */
package de.obrario.quickhmi.server.remote;

public interface Callback {
}
