/*
 * Pairs a ValueCarrier quality with a string value; each new instance starts as Quality.GOOD and
 * an empty string.
 */
package de.obrario.quickhmi.servercommons.objects;

import de.obrario.quickhmi.servercommons.enums.Quality;
import de.obrario.quickhmi.servercommons.enums.ValueCarrier;

public class QualifiedValue {
    private ValueCarrier quality = Quality.GOOD;
    private String value = "";
}
