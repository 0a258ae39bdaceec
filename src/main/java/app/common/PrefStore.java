/*
 * Reads and writes string settings, each kept in its own SharedPreferences file. The constructor
 * opens every file once, named by an AppState key or a literal name, and stores it in a public
 * field. Each getter then looks up the caller's key in one file and falls back to "", and each
 * setter hands its file, key and value to StringUtils.putString. A getter and setter with the same
 * stem share one file, while the same key given to two differently named methods addresses two
 * independent values.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.StringUtils;

/**
 * Getters and setters do not form complete pairs, so a setting with no getter here is read through
 * its public field.
 */
public class PrefStore {

    /**
     * Fields are public and not final; reassigning one redirects both its getter and its setter,
     * and setting one to null makes its getter return "".
     */
    public SharedPreferences accessTokenPrefs;
    public SharedPreferences refreshTokenPrefs;
    public SharedPreferences idPrefs;
    public SharedPreferences typePrefs;
    public SharedPreferences namePrefs;
    public SharedPreferences mobilePrefs;
    public SharedPreferences defaultPrefs;
    public SharedPreferences emailPrefs;
    public SharedPreferences verifiedPrefs;
    public SharedPreferences countryPrefs;
    public SharedPreferences servicesPrefs;
    public SharedPreferences addressesPrefs;
    public SharedPreferences cancelTicketPrefs;
    public SharedPreferences statusTicketPrefs;
    public SharedPreferences usersPrefs;
    public SharedPreferences unitTypePrefs;
    public SharedPreferences colorsPrefs;
    public SharedPreferences carTypesPrefs;
    public SharedPreferences declineReasonPrefs;
    public SharedPreferences showJobsPrefs;
    public SharedPreferences updatePrefs;
    public SharedPreferences proImagePrefs;
    public SharedPreferences ticketIdPrefs;
    public SharedPreferences showMessagePrefs;
    public SharedPreferences showTrackingPrefs;
    public SharedPreferences showTripPrefs;
    public SharedPreferences tripPrefs;
    public SharedPreferences howPrefs;
    public SharedPreferences showServicesPrefs;
    public SharedPreferences offDaysPrefs;
    public SharedPreferences changePasswordPrefs;
    public SharedPreferences rememberPrefs;
    public SharedPreferences passwordPrefs;
    public SharedPreferences logNumPrefs;
    public SharedPreferences appLanguagePrefs;
    public SharedPreferences contactTelephonePrefs;
    public SharedPreferences contactEmailPrefs;
    public SharedPreferences contactWebsitePrefs;
    public SharedPreferences paymentsPrefs;
    public SharedPreferences showInvoicesPrefs;
    public SharedPreferences maxFileSizePrefs;

    /**
     * getSharedPreferences returns one shared instance per file name within a process, so every
     * PrefStore instance sees the same stored data.
     */
    public PrefStore(Context context) {
        context.getSharedPreferences("Location", Context.MODE_PRIVATE);

        idPrefs = context.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
        typePrefs = context.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
        accessTokenPrefs = context.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
        refreshTokenPrefs = context.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
        namePrefs = context.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
        mobilePrefs = context.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
        defaultPrefs = context.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
        emailPrefs = context.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
        verifiedPrefs = context.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
        countryPrefs = context.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
        servicesPrefs = context.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
        addressesPrefs = context.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
        cancelTicketPrefs = context.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
        statusTicketPrefs = context.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
        usersPrefs = context.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
        unitTypePrefs = context.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
        colorsPrefs = context.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
        carTypesPrefs = context.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
        declineReasonPrefs = context.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
        showJobsPrefs = context.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
        updatePrefs = context.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
        // This name and MaxFileSize are literals rather than AppState keys, so renaming keys in
        // AppState leaves these two files unchanged.
        proImagePrefs = context.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
        ticketIdPrefs = context.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
        showMessagePrefs = context.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
        showTrackingPrefs = context.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
        showTripPrefs = context.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
        tripPrefs = context.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
        howPrefs = context.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
        showServicesPrefs = context.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
        offDaysPrefs = context.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
        changePasswordPrefs = context.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
        rememberPrefs = context.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
        passwordPrefs = context.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
        logNumPrefs = context.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
        appLanguagePrefs = context.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
        contactTelephonePrefs = context.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
        contactEmailPrefs = context.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
        contactWebsitePrefs = context.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
        paymentsPrefs = context.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
        showInvoicesPrefs = context.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
        maxFileSizePrefs = context.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);
    }

    ///////////////////  GET ///////////////////
    public String getAccessTokenPrefs(String key) {
        // The constructor assigns every field, so this branch matters only if the public field was
        // set to null; "" is then returned instead of a NullPointerException.
        if (accessTokenPrefs != null) {
            // A missing key and a stored empty string both come back as "", so callers can't tell
            // them apart.
            return accessTokenPrefs.getString(key, "");
        }
        return "";
    }

    public String getRefreshTokenPrefs(final String key) {
        if (refreshTokenPrefs != null) {
            // Same pattern as the access-token getter but on its own file, so a value stored under
            // one key here is independent of the access token under that key.
            return refreshTokenPrefs.getString(key, "");
        }
        return "";
    }
    public String getAppLanguagePrefs(final String key) {
        if (appLanguagePrefs != null) {
            // Returns "" until a language has been stored, so the caller decides what empty means.
            return appLanguagePrefs.getString(key, "");
        }
        return "";
    }

    public String getChangePasswordPrefs(String key) {
        if (changePasswordPrefs != null) {
            // Reads changePasswordPrefs, the file setChangePasswordPrefs writes, so a value set
            // there under a key comes back here under the same key.
            return changePasswordPrefs.getString(key, "");
        }
        return "";
    }

    public String getContactEmailPrefs(String key) {
        // PrefStore itself has no setter for this file or for the contact telephone file.
        if (contactEmailPrefs != null) {
            return contactEmailPrefs.getString(key, "");
        }
        return "";
    }

    public String getContactTelephonePrefs(String key) {
        if (contactTelephonePrefs != null) {
            return contactTelephonePrefs.getString(key, "");
        }
        return "";
    }

    public String getEmailPrefs(String key) {
        if (emailPrefs != null) {
            return emailPrefs.getString(key, "");
        }
        return "";
    }

    public String getIdPrefs(String key) {
        if (idPrefs != null) {
            // Worked example: after setIdPrefs("id", "42") has been stored, getIdPrefs("id") gives
            // "42" while getIdPrefs("user") still gives "".
            return idPrefs.getString(key, "");
        }
        return "";
    }

    public String getMobilePrefs(String key) {
        if (mobilePrefs != null) {
            return mobilePrefs.getString(key, "");
        }
        return "";
    }

    public String getNamePrefs(String key) {
        if (namePrefs != null) {
            return namePrefs.getString(key, "");
        }
        return "";
    }
    public String getOffDaysPrefs(String key) {
        if (offDaysPrefs != null) {
            // Off days come back as the single string that setOffDaysPrefs stored; any parsing of
            // it is left to the caller.
            return offDaysPrefs.getString(key, "");
        }
        return "";
    }


    public String getProImagePrefs(String key) {
        if (proImagePrefs != null) {
            // Reads the literal-named ProImagePref file; this class has no setter for it.
            return proImagePrefs.getString(key, "");
        }
        return "";
    }

    public String getRememberPrefs(String key) {
        if (rememberPrefs != null) {
            // The remember value is stored as a string, so a caller testing it must match the
            // exact text that was written.
            return rememberPrefs.getString(key, "");
        }
        return "";
    }

    public String getServicesPrefs(String key) {
        if (servicesPrefs != null) {
            // Reads the file setServicesPrefs writes; the caller chooses the key in both calls.
            return servicesPrefs.getString(key, "");
        }
        return "";
    }

    public String getShowInvoicesPrefs(String key) {
        if (showInvoicesPrefs != null) {
            // The showInvoices file has only this getter here; nothing in PrefStore writes it.
            return showInvoicesPrefs.getString(key, "");
        }
        return "";
    }

    public String getShowMessagePrefs(String key) {
        if (showMessagePrefs != null) {
            return showMessagePrefs.getString(key, "");
        }
        return "";
    }
    public String getTicketIdPrefs(final String key) {
        if (ticketIdPrefs != null) {
            // Reads ticketIdPrefs, written by setTicketIdPrefs; "" means no ticket id is stored
            // under that key.
            return ticketIdPrefs.getString(key, "");
        }
        return "";
    }

    public String getUpdatePrefs(final String key) {
        if (updatePrefs != null) {
            // Reads the file named by AppState.updatePrefKey, the same one setUpdatePrefs writes.
            return updatePrefs.getString(key, "");
        }
        return "";
    }


    ///////////////////  SET ///////////////////
    public void setAccessTokenPrefs(String key, String value) {
        // Every setter delegates to StringUtils.putString with its own field, so how and when the
        // value is saved is decided there.
        StringUtils.putString(accessTokenPrefs, key, value);
    }

    public void setAddressesPrefs (String key, String value){
        // Addresses are written as one string; PrefStore has no getter for this file.
        StringUtils.putString(addressesPrefs, key, value);
    }

    public void setAppLanguagePrefs(final String key, String value) {
        StringUtils.putString(appLanguagePrefs, key, value);
    }

    public void setChangePasswordPrefs (String key, String value){
        StringUtils.putString(changePasswordPrefs, key, value);
    }

    public void setDeclineReasonPrefs (String key, String value){
        // The decline reason file is only written here; this class has no getter for it.
        StringUtils.putString(declineReasonPrefs, key, value);
    }

    public void setEmailPrefs(String key, String value) {
        StringUtils.putString(emailPrefs, key, value);
    }
    public void setHowPrefs(String key, String value) {
        StringUtils.putString(howPrefs, key, value);
    }

    public void setShowMessagePrefs (String key, String value){
        StringUtils.putString(showMessagePrefs, key, value);
    }

    public void setIdPrefs(String key, String value) {
        StringUtils.putString(idPrefs, key, value);
    }

    public void setLogNumPrefs(String key, String value) {
        // The log number is stored as text; any counting or parsing happens in the caller.
        StringUtils.putString(logNumPrefs, key, value);
    }

    public void setNamePrefs(String key, String value) {
        StringUtils.putString(namePrefs, key, value);
    }
    public void setCountryPrefs(String key, String value) {
        // Country goes to its own file under the caller's key; no getter here reads it back.
        StringUtils.putString(countryPrefs, key, value);
    }

    public void setOffDaysPrefs(String key, String value) {
        StringUtils.putString(offDaysPrefs, key, value);
    }

    public void setCancelTicketPrefs (String key, String value){
        StringUtils.putString(cancelTicketPrefs, key, value);
    }

    public void setPasswordPrefs(String key, String value) {
        // Writes passwordPrefs, a file separate from rememberPrefs, so the two values are set and
        // kept independently.
        StringUtils.putString(passwordPrefs, key, value);
    }

    public void setRefreshTokenPrefs(String key, String value) {
        // Pairs with getRefreshTokenPrefs; refresh tokens live in a file separate from access
        // tokens.
        StringUtils.putString(refreshTokenPrefs, key, value);
    }

    public void setRememberPrefs (String key, String value){
        StringUtils.putString(rememberPrefs, key, value);
    }

    public void setServicesPrefs(String key, String value) {
        StringUtils.putString(servicesPrefs, key, value);
    }

    public void setShowServicesPrefs(String key, String value) {
        StringUtils.putString(showServicesPrefs, key, value);
    }

    public void setStatusTicketPrefs (String key, String value){
        StringUtils.putString(statusTicketPrefs, key, value);
    }

    public void setTicketIdPrefs(String key, String value) {
        StringUtils.putString(ticketIdPrefs, key, value);
    }

    public void setShowTrackingPrefs(String key, String value) {
        StringUtils.putString(showTrackingPrefs, key, value);
    }

    public void setShowTripPrefs(String key,String value) {
        // showtrip and trip are separate files, so the same key in setShowTripPrefs and
        // setTripPrefs holds two independent values.
        StringUtils.putString(showTripPrefs,key,value);
    }

    public void setTripPrefs(String key,String value) {
        StringUtils.putString(tripPrefs,key,value);
    }

    public void setUnitTypePrefs(String key, String value) {
        StringUtils.putString(unitTypePrefs, key, value);
    }

    public void setUpdatePrefs(String key, String value) {
        StringUtils.putString(updatePrefs, key, value);
    }

    public void setTypePrefs(String key, String value) {
        // No getter reads typePrefs here; it is reached through the public field.
        StringUtils.putString(typePrefs, key, value);
    }

    public void setUsersPrefs(String key, String value) {
        StringUtils.putString(usersPrefs, key, value);
    }


    public void setVerifiedPrefs (String key, String value){
        // Values in the verified file are strings, so callers must agree on the exact text
        // written.
        StringUtils.putString(verifiedPrefs, key, value);
    }

    public void setShowJobsPrefs(String key, String value) {
        // Writes the ShowJobs file; as with several other setters, PrefStore has no getter for it.
        StringUtils.putString(showJobsPrefs, key, value);
    }
}
