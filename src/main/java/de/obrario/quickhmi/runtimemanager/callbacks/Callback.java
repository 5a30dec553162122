/*
 * Single-method action that callers run through execute, with no arguments or result.
 */
package de.obrario.quickhmi.runtimemanager.callbacks;

public interface Callback {
	void execute();
}
