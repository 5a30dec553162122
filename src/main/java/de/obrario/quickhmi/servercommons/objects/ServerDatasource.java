/*
 * Subclass of ServerObject that adds no fields or methods of its own.
 */
package de.obrario.quickhmi.servercommons.objects;

public class ServerDatasource extends ServerObject {
}
