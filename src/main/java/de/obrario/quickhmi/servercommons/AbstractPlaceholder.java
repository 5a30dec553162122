/*
 * Declares an abstract class with no fields, methods or constructors.
 */
package de.obrario.quickhmi.servercommons;

public abstract class AbstractPlaceholder {
}
