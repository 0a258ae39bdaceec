// Stand-in for the MapLocationPicker library (com.shivtechs.maplocationpicker), written for this
// build: no registry here serves the library. Only what the app calls is here.
package com.shivtechs.maplocationpicker;

/** Settings the app gives the picker before opening it. */
public class MapUtility {
    /** The maps API key; the stand-in picker shows no map, so it only keeps it. */
    public static String apiKey;
}
