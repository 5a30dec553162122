package de.obrario.quickhmi.server.data;

/**
 * Common parent of the stored records.
 */
public class BaseRecord {

}
