/*
 * Declares a public class with no members beyond its default constructor.
 */
package de.obrario.quickhmi.servercommons;

public class EmptyPlaceholder {
}
