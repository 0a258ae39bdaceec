// Stand-in for the AdvancedLuban library (me.shaohui.advancedluban), written for this build: no
// registry here serves the library. Only what the app calls is here.
package me.shaohui.advancedluban;

import java.io.File;

/** Told, on the main thread, when a compression starts and how it ended. */
public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
