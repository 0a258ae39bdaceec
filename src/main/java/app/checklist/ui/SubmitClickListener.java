/*
 * Submits an inspection report when the submit button is tapped. It closes the form dialog, shows
 * the rating screen's waiting dialog and reads the access token. It then passes a request URL
 * carrying the report id, six ratings and the feedback text to the rating screen's
 * SubmitReportTask. The rating fields and feedback are read only at the moment of the tap, so they
 * must be set before it.
 */
package app.checklist.ui;

import SylaRix.rating;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.common.AppState;

public class SubmitClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final rating rating;
    public SubmitClickListener(rating rating, Dialog dialog) {
        this.rating = rating;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {

        // The form dialog closes before the waiting dialog appears, so only one of them is on
        // screen while the request runs.
        dialog.dismiss();

        rating.waitingDialog.show();

        rating.getSharedPreferences("Location", Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
        // The token comes from the preferences file named by AppState.accessTokenKey, and the same
        // value is also used as the key inside that file.
        SharedPreferences prefs = rating.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

        String accessToken;
        // A missing token becomes the empty string, either here or through getString's default.
        // The request is then still sent, with an empty accessToken value.
        if (prefs != null) {
            accessToken = prefs.getString(AppState.accessTokenKey, "");
        } else accessToken = "";

        // accessToken, reportID and feedback are URL-encoded. The ratings list pairs a fixed index
        // from 1 to 6 with a rating field, inserted as they are. With ratings 4, 5, 3, 2, 1 and 5
        // it reads [{1,4};{2,5};{3,3};{4,2};{5,1};{6,5}].
        rating.new SubmitReportTask().execute("https://api.example:8017/mobile/SubmitInspectionReport?accessToken=" + encodeQueryValue(accessToken) + "&reportID=" + encodeQueryValue(String.valueOf(rating.reportId)) + "&ratings=[{1,"+ rating.respRating+"};{2,"+ rating.serRating+"};{3,"+ rating.usaRating+"};{4,"+ rating.ageRating+"};{5,"+ rating.ageSub1Rating+"};{6,"+ rating.ageSub10Rating+"}]" + "&feedback=" + encodeQueryValue(rating.feedbackText.getText().toString()));
    }

    /**
     * Form-encodes a query value as UTF-8, so "a b&c" becomes "a+b%26c". Every Java platform
     * supports UTF-8, so the checked exception does not occur in practice and is rethrown
     * unchecked.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
