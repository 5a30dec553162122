/*
 * Empty class; its instances carry no state of their own.
 */
package de.obrario.quickhmi.server.items;

public class Item {

}
