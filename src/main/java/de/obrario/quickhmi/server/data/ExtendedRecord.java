/*
 * Subclass of BaseRecord adding no members, so it behaves as its parent.
 */
package de.obrario.quickhmi.server.data;

public class ExtendedRecord extends BaseRecord {

}
