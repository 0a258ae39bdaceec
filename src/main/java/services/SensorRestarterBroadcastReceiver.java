package services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Brings LocationTracking back after the system destroyed it or the app was swiped away while a
 * trip was still being tracked (LocationTracking sends this broadcast only when its "UpdatePrefs"
 * value is not "false").
 */
public class SensorRestarterBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, LocationTracking.class);
        // From Android O on, a service started from the background must be a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // startForegroundService obliges LocationTracking to call startForeground within a few
            // seconds, or the system stops it with an error.
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
