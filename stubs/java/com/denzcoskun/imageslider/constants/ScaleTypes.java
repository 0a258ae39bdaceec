// Stand-in for the ImageSlideshow library (com.denzcoskun.imageslider), written for this build:
// no registry here serves the library. Only what the app calls is here.
package com.denzcoskun.imageslider.constants;

import android.widget.ImageView;

/** How a slide's image is fitted into the slider. */
public enum ScaleTypes {
    /** The image is stretched to fill the slider. */
    FIT(ImageView.ScaleType.FIT_XY);

    private final ImageView.ScaleType imageScaleType;

    ScaleTypes(ImageView.ScaleType imageScaleType) {
        this.imageScaleType = imageScaleType;
    }

    /** The ImageView scale type that shows a slide this way. */
    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }
}
