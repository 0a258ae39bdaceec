package app.checklist.ui;

import SylaRix.rating;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.common.AppState;

/**
 * Closes the rating dialog, shows the waiting dialog and sends the report in one GET request.
 */
public class SubmitClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final rating rating;
    public SubmitClickListener(rating rating, Dialog dialog) {
        this.rating = rating;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {

        dialog.dismiss();

        // The waiting dialog is shown before the request starts, so the task must hide it on both
        // success and failure.
        rating.waitingDialog.show();

        // Only the preferences file named by the access token key is read; the other calls just
        // open their files and drop the result.
        rating.getSharedPreferences("Location", Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.userIdKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.userNameKey, Context.MODE_PRIVATE);
        SharedPreferences prefs = rating.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.userRoleKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.languageKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.deviceIdKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.pushTokenKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.companyIdKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.siteIdKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.towerIdKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.floorIdKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.unitIdKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.categoryIdKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.statusKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.priorityKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.profileNameKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.profileImageKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.designationKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.departmentKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.loginStatusKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.rememberMeKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.lastLoginKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.serverUrlKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.appVersionKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.notificationKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.themeKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.lastSyncKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.filterKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.sortKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.pageSizeKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.checklistKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.reportIdKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.ratingKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.feedbackKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.attachmentKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.imageQualityKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences(AppState.cacheKey, Context.MODE_PRIVATE);
        rating.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

        // A missing token becomes an empty string, so the request is still sent with an empty
        // accessToken value.
        String accessToken;
        if (prefs != null) {
            accessToken = prefs.getString(AppState.accessTokenKey, "");
        } else accessToken = "";

        // Token, report id and feedback are URL-encoded, but the ratings list is added unencoded.
        // For example, ratings 4,5,3,2,1,0 give [{1,4};{2,5};{3,3};{4,2};{5,1};{6,0}].
        rating.new SubmitReportTask().execute("https://api.example:8017/mobile/SubmitInspectionReport?accessToken=" + encodeQueryValue(accessToken) + "&reportID=" + encodeQueryValue(String.valueOf(rating.reportId)) + "&ratings=[{1,"+ rating.respRating+"};{2,"+ rating.serRating+"};{3,"+ rating.usaRating+"};{4,"+ rating.ageRating+"};{5,"+ rating.ageSub1Rating+"};{6,"+ rating.ageSub10Rating+"}]" + "&feedback=" + encodeQueryValue(rating.feedbackText.getText().toString()));
    }

    /**
     * UTF-8 is always present on Java platforms, so the catch is not expected to run; it is turned
     * into an unchecked exception.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
