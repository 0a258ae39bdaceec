// Stand-in for the MultiTypeFilePicker library (com.vincent.filepicker), written for this build:
// no registry here serves the library. Only what the app calls is here.
package com.vincent.filepicker;

/** Intent extra keys of the picker. */
public class Constant {
    /** Extra (int) of the starting Intent: how many images may be picked. */
    public static final String MAX_NUMBER = "MaxNumber";
    /** Extra of the result Intent: an ArrayList of the picked ImageFile. */
    public static final String RESULT_PICK_IMAGE = "ResultPickImage";
}
