package de.obrario.quickhmi.server.data;

/**
 * Subclass of BaseRecord adding no members, so it behaves as its parent.
 */
public class StoredRecord extends BaseRecord {

}
