/*
 * Click handler that opens the checklist's inspection report in PrintOfferActivity. It reads the
 * access token stored in the preference file named by AppState.accessTokenKey. It builds a report
 * URL carrying that token and the checklist's reportId. It then starts the activity with that URL
 * and the checklist's title as extras. The checklist activity is not finished, so it stays
 * underneath the report.
 */
package app.checklist.ui;

import SylaRix.TowerCheckList;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import app.common.AppState;
import com.norvarix.tmf.PrintOfferActivity;

import app.util.StringUtils;

public class PrintReportClickListener implements View.OnClickListener{
    public final TowerCheckList checkList;
    public PrintReportClickListener(TowerCheckList checkList){
        this.checkList = checkList;
    }

    @Override
    public void onClick(View view) {
        // The checklist activity is the Context for the preference lookups and for the Intent, and
        // it supplies reportId and title.
        TowerCheckList showReport = checkList;
        SharedPreferences prefLocation = showReport.getSharedPreferences("Location", showReport.MODE_PRIVATE);
        SharedPreferences prefID = showReport.getSharedPreferences(AppState.idKey, showReport.MODE_PRIVATE);
        SharedPreferences prefType = showReport.getSharedPreferences(AppState.typeKey, showReport.MODE_PRIVATE);
        SharedPreferences prefAccessToken = showReport.getSharedPreferences(AppState.accessTokenKey, showReport.MODE_PRIVATE);
        SharedPreferences prefRefreshToken = showReport.getSharedPreferences(AppState.refreshTokenKey, showReport.MODE_PRIVATE);
        SharedPreferences prefName = showReport.getSharedPreferences(AppState.nameKey, showReport.MODE_PRIVATE);
        SharedPreferences prefMobile = showReport.getSharedPreferences(AppState.mobileKey, showReport.MODE_PRIVATE);
        SharedPreferences prefDefault = showReport.getSharedPreferences(AppState.defaultKey, showReport.MODE_PRIVATE);
        SharedPreferences prefEmail = showReport.getSharedPreferences(AppState.emailKey, showReport.MODE_PRIVATE);
        SharedPreferences prefVerified = showReport.getSharedPreferences(AppState.verifiedKey, showReport.MODE_PRIVATE);
        SharedPreferences prefCountry = showReport.getSharedPreferences(AppState.countryKey, showReport.MODE_PRIVATE);
        SharedPreferences prefServices = showReport.getSharedPreferences(AppState.servicesKey, showReport.MODE_PRIVATE);
        SharedPreferences prefAddresses = showReport.getSharedPreferences(AppState.addressesKey, showReport.MODE_PRIVATE);
        SharedPreferences prefCancelTicket = showReport.getSharedPreferences(AppState.cancelTicketKey, showReport.MODE_PRIVATE);
        SharedPreferences prefStatusTicket = showReport.getSharedPreferences(AppState.statusTicketKey, showReport.MODE_PRIVATE);
        SharedPreferences prefUsers = showReport.getSharedPreferences(AppState.usersKey, showReport.MODE_PRIVATE);
        SharedPreferences prefUnitType = showReport.getSharedPreferences(AppState.unitTypeKey, showReport.MODE_PRIVATE);
        SharedPreferences prefColor = showReport.getSharedPreferences(AppState.colorsKey, showReport.MODE_PRIVATE);
        SharedPreferences prefCarType = showReport.getSharedPreferences(AppState.carTypesKey, showReport.MODE_PRIVATE);
        SharedPreferences prefDeclineReason = showReport.getSharedPreferences(AppState.declineReasonKey, showReport.MODE_PRIVATE);
        SharedPreferences prefShowJobs = showReport.getSharedPreferences(AppState.showJobsKey, showReport.MODE_PRIVATE);
        SharedPreferences prefUpdateAlert = showReport.getSharedPreferences(AppState.updatePrefKey, showReport.MODE_PRIVATE);
        SharedPreferences prefImage = showReport.getSharedPreferences("ProImagePref",showReport.MODE_PRIVATE);
        SharedPreferences prefTicketId = showReport.getSharedPreferences(AppState.ticketIdKey,
                showReport.MODE_PRIVATE);
        SharedPreferences prefMessage = showReport.getSharedPreferences(AppState.showMessageKey,
                showReport.MODE_PRIVATE);
        SharedPreferences prefTracking = showReport.getSharedPreferences(AppState.showTrackingKey,
                showReport.MODE_PRIVATE);
        SharedPreferences prefTrip = showReport.getSharedPreferences(AppState.showTripKey,
                showReport.MODE_PRIVATE);
        SharedPreferences prefCurrentTrip = showReport.getSharedPreferences(AppState.tripKey,
                showReport.MODE_PRIVATE);
        SharedPreferences prefHow = showReport.getSharedPreferences(AppState.howKey,
                showReport.MODE_PRIVATE);
        SharedPreferences prefLoadServices = showReport.getSharedPreferences(AppState.showServicesKey,
                showReport.MODE_PRIVATE);
        SharedPreferences prefHoli = showReport.getSharedPreferences(AppState.offDaysKey,
                showReport.MODE_PRIVATE);
        SharedPreferences prefChangePassword = showReport.getSharedPreferences(AppState.changePasswordKey,
                showReport.MODE_PRIVATE);
        SharedPreferences prefRemember= showReport.getSharedPreferences(AppState.rememberKey,
                showReport.MODE_PRIVATE);
        SharedPreferences prefPassowrd = showReport.getSharedPreferences(AppState.passwordKey,
                showReport.MODE_PRIVATE);
        SharedPreferences prefLog = showReport.getSharedPreferences(AppState.logNumKey,
                showReport.MODE_PRIVATE);
        SharedPreferences prefLang = showReport.getSharedPreferences(AppState.appLanguageKey, showReport.MODE_PRIVATE);
        SharedPreferences prefContactTel = showReport.getSharedPreferences(AppState.contactTelephoneKey, showReport.MODE_PRIVATE);
        SharedPreferences prefContactEmail = showReport.getSharedPreferences(AppState.contactEmailKey, showReport.MODE_PRIVATE);
        SharedPreferences prefContactWebsite = showReport.getSharedPreferences(AppState.contactWebsiteKey, showReport.MODE_PRIVATE);
        SharedPreferences prefPayment = showReport.getSharedPreferences(AppState.paymentsKey, showReport.MODE_PRIVATE);
        SharedPreferences prefInvoices = showReport.getSharedPreferences(AppState.showInvoicesKey, showReport.MODE_PRIVATE);
        SharedPreferences prefMaxImageSize = showReport.getSharedPreferences("MaxFileSize", showReport.MODE_PRIVATE);
        // The token is stored under a key equal to its preference file's name. If nothing is
        // stored there, getString returns the empty default and the URL carries an empty token.
        String accessToken = prefAccessToken != null ? prefAccessToken.getString(AppState.accessTokenKey, "") : "";
        // concat joins the endpoint, the token and the reportID parameter name, and append adds
        // reportId. For example, a reportId of 42 gives a URL ending in &reportID=42.
        String Url = StringUtils.concat("https://reports.example:8017/mobile/ViewInspectionReport?&accessToken=", accessToken, "&reportID=")
                .append(checkList.reportId).toString();
        // The report screen receives the built URL under the extra key Url and the checklist's
        // current title under title.
        Intent it = new Intent(checkList, PrintOfferActivity.class);
        it.putExtra("Url", Url);
        it.putExtra("title", checkList.title);
        // Starting from the checklist puts the report on top of it, so Back returns to the
        // checklist.
        checkList.startActivity(it);
    }
}
