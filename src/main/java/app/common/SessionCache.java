/*
 * Keeps process-wide static lists of contacts, addresses and places plus a sync flag; the
 * Application instance itself holds no data.
 */
package app.common;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SessionCache extends Application {

    public static List<HashMap<String, String>> savedContacts = new ArrayList<>();
    public static List<AddressItem> savedAddresses = new ArrayList<>();
    public static List<AddressItem> savedPlaces = new ArrayList<>();
    public static boolean isSyncing = false;
}
