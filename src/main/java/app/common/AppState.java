/*
 * Keeps process-wide mutable state in static fields that screens read and write directly. This
 * covers search and selection indexes, trip, customer and driver details, filter and list data,
 * and the string names PrefStore uses to open its SharedPreferences files. Nothing here is
 * persisted, so every field returns to its initializer when the process restarts. The collections
 * are plain ArrayList and HashMap objects shared by reference, so writers and readers see the same
 * object, and use from more than one thread needs outside coordination.
 */
package app.common;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Although it extends Application, every member is static, so the values live with the loaded
 * class rather than with any instance.
 */
public class AppState extends Application {

    public static String searchQuery = "";
    public static int selectedIndex = 0;
    public static int currentPosition;
    public static int requestCode = -1;

    /**
     * PrefStore passes each of these strings as a SharedPreferences file name, so changing one
     * makes the app open a different, empty file and lose sight of values already stored under the
     * old name.
     */
    public static String accessTokenKey = "access_token";
    public static String refreshTokenKey = "refresh_token";
    public static String idKey = "id";
    public static String typeKey = "type";
    public static String nameKey = "name";
    public static String mobileKey = "mobile";
    public static String defaultKey = "";
    public static String emailKey = "email";
    public static String verifiedKey = "verified";
    public static String countryKey = "country";
    public static String servicesKey = "services";
    public static String addressesKey = "addresses";
    public static String cancelTicketKey = "cancel_ticket";
    public static String statusTicketKey = "status_ticket";
    public static String usersKey = "users";
    public static String updatePrefKey = "updatepref";
    public static String unitTypeKey = "unittype";
    public static String colorsKey = "colors";
    public static String carTypesKey = "cartypes";
    public static String declineReasonKey = "DeclineReasonPref";
    public static String showJobsKey = "ShowJobs";
    public static String ticketIdKey = "ticketId";
    public static String showMessageKey = "showmessage";
    public static String showTrackingKey = "showtracking";
    public static String showTripKey = "showtrip";
    public static String tripKey = "trip";
    public static String howKey = "How";
    public static String showServicesKey = "ShowServices";
    public static String offDaysKey = "OffDays";
    public static String changePasswordKey = "Change_password";
    public static String rememberKey = "Remember_Pref";
    public static String passwordKey = "Password_Pref";
    public static String logNumKey = "LogNum_Pref";
    public static String appLanguageKey = "App_Language_Pref";
    public static String contactTelephoneKey = "Contact_Telephone_Pref";
    public static String contactEmailKey = "Contact_Email_Pref";
    public static String contactWebsiteKey = "Contact_Website_Pref";
    public static String paymentsKey = "Payments_Pref";
    public static String showInvoicesKey = "ShowInvoices";


    /**
     * Boxed Double fields that start at 0.0, so 0.0 is also what an unset position reads as.
     */
    public static Double latitude = 0.0,longitude = 0.0;
    /**
     * buildingName and buildingCode start as label text while the other building fields start
     * empty, so a check for an unset value must differ between them.
     */
    public static String buildingName = "Building Name";
    public static String buildingCity = "", buildingArea = "", buildingFloor = "",
            buildingUnit = "", buildingCode = "Building Code";

    /**
     * Counts are kept as strings starting at "0", so arithmetic needs parsing first.
     */
    public static String totalCount = "0";
    public static String pendingCount = "0";
    public static HashMap<String, String> selectedFilters = new HashMap<>();
    public static String pendingMessage = "";
    public static int retryCount = 0;
    public static Double minFare = 0.0, maxFare = 0.0;

    public static List<ServiceItem> tripHistory = new ArrayList<>();

    public static String pickupAddress = "";
    public static String dropAddress = "";
    public static String driverName = "";
    public static String driverPhone = "";
    public static String vehicleNumber = "";
    public static String customerName = "";
    public static String customerPhone = "";

    static {
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
    }

    /**
     * addressList holds ServiceItem entries, not AddressItem, so its rows carry a name field
     * rather than an address field.
     */
    public static List<ServiceItem> serviceList = new ArrayList<>();
    public static List<ServiceItem> addressList = new ArrayList<>();
    public static List<ServiceItem> colorList = new ArrayList<>();
    public static List<ServiceItem> carTypeList = new ArrayList<>();

    public static String currentUserId = "";
    public static String userName = "";
    public static String tripStatus = "";
    public static String tripDate = "";
    public static String tripTime = "";

    public static String pickupTime = "";
    public static String dropTime = "";

    public static String fare = "";
    public static String discount = "";
    public static String paymentMethod = "";
    public static String notes = "";
    public static String receiptNumber = "";
    public static String vehicleModel = "";

    /**
     * Each row is a string-to-string map; the list object is shared, so clearing it empties it for
     * every holder of the reference.
     */
    public static ArrayList<HashMap<String, String>> searchResults = new ArrayList<>();
    public static ArrayList<HashMap<String, String>> messageList = new ArrayList<>();

    public static List<TripRecord> tripItems = new ArrayList<>();

    // Lines of the quote being requested: AddQuoteItemDialog adds them, QuoteAdapter shows them,
    // RemoveItemClickListener removes them and RequestQuoteFragment sends and clears them.
    public static ArrayList<HashMap<String, String>> quoteItems = new ArrayList<>();
    // Visit date picked on the reschedule sheet, read by the period sheet it opens.
    public static String selectedVisitDate = "";

    /**
     * Fixed array of three slots, indexes 0 to 2; entries are null until assigned, and index 3
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String[] uploadPaths = new String[3];
    public static String pendingTag = "";


}
