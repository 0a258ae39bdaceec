// Stand-in for the ImageSlideshow library (com.denzcoskun.imageslider), written for this build:
// no registry here serves the library. Only what the app calls is here.
package com.denzcoskun.imageslider.interfaces;

/** Told which slide the user tapped. */
public interface ItemClickListener {
    void onItemSelected(int position);
}
