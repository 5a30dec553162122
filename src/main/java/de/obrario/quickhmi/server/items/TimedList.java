/*
 * Pairs a list of item lists with a time; the list starts empty and the time at the earliest
 * instant.
 */
package de.obrario.quickhmi.server.items;

import java.time.Instant;
import java.util.ArrayList;

public class TimedList {

    //--------------------------------------------------------------------------
    // Members
    //--------------------------------------------------------------------------

    private ArrayList<ItemList>     items = new ArrayList<ItemList>();
    /**
     * Instant.MIN is the earliest representable instant, so any real time compares later.
     */
    private Instant             time = Instant.MIN;

}
