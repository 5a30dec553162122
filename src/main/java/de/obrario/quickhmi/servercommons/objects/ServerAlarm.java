/*
 * Empty class with no fields or methods; only Object's inherited behaviour applies.
 */
package de.obrario.quickhmi.servercommons.objects;

public class ServerAlarm {
}
