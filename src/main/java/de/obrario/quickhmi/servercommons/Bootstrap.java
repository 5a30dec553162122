/*
 * Calls System.console() once, when the class loads, and discards the result.
 */
package de.obrario.quickhmi.servercommons;

public abstract class Bootstrap 
{
	static 
	{
		java.io.Console console = System.console();
	}
}
