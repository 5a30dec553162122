/*
 * Empty class with no fields or methods; only its type carries meaning.
 */
package de.obrario.quickhmi.server.data;

public class Placeholder {

}
