/*
 * Wraps a private list of items that starts empty rather than null, so reading it needs no null
 * check.
 */
package de.obrario.quickhmi.server.items;

import java.util.ArrayList;

public class ItemList {

    //--------------------------------------------------------------------------
    // Members
    //--------------------------------------------------------------------------

    private ArrayList<Item> items = new ArrayList<Item>();

}
