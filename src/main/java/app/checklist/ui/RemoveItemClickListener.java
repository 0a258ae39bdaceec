/*
 * Click handler inside the item-removal confirmation that sends the removal request for the
 * current checklist item. It closes the confirmation dialog, shows the item's waiting dialog and
 * reads the stored access token. It then starts the item's ItemActionTask with a URL naming the
 * token and the item's itemId. Handling the response is left to that task.
 */
package app.checklist.ui;

import SylaRix.NewCheckListItem;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import app.common.AppState;
import app.util.StringUtils;

public class RemoveItemClickListener implements View.OnClickListener{
    /**
     * The item activity supplies the Context, the waiting dialog, the itemId and the task that
     * sends the request.
     */
    public final NewCheckListItem item;
    /**
     * The confirmation dialog this button belongs to. It is dismissed first on click.
     */
    public final Dialog dialog;
    public RemoveItemClickListener(NewCheckListItem item, Dialog dialog){
        this.item = item;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Dismissing before showing the waiting dialog keeps the two dialogs from being on screen
        // at the same time.
        dialog.dismiss();
        // The waiting dialog stays visible after this method returns. Nothing here hides it, so
        // that is left to the task or to the item activity.
        item.waitingDialog.show();
        // The item activity serves as the Context for the preference lookups.
        Context context = item;
        SharedPreferences prefLocation = context.getSharedPreferences("Location", context.MODE_PRIVATE);
        SharedPreferences prefID = context.getSharedPreferences(AppState.idKey, context.MODE_PRIVATE);
        SharedPreferences prefType = context.getSharedPreferences(AppState.typeKey, context.MODE_PRIVATE);
        SharedPreferences prefAccessToken = context.getSharedPreferences(AppState.accessTokenKey, context.MODE_PRIVATE);
        SharedPreferences prefRefreshToken = context.getSharedPreferences(AppState.refreshTokenKey, context.MODE_PRIVATE);
        SharedPreferences prefName = context.getSharedPreferences(AppState.nameKey, context.MODE_PRIVATE);
        SharedPreferences prefMobile = context.getSharedPreferences(AppState.mobileKey, context.MODE_PRIVATE);
        SharedPreferences prefDefault = context.getSharedPreferences(AppState.defaultKey, context.MODE_PRIVATE);

        SharedPreferences prefEmail = context.getSharedPreferences(AppState.emailKey, context.MODE_PRIVATE);
        SharedPreferences prefVerified = context.getSharedPreferences(AppState.verifiedKey, context.MODE_PRIVATE);
        SharedPreferences prefCountry = context.getSharedPreferences(AppState.countryKey, context.MODE_PRIVATE);
        SharedPreferences prefServices = context.getSharedPreferences(AppState.servicesKey, context.MODE_PRIVATE);
        SharedPreferences prefAddresses = context.getSharedPreferences(AppState.addressesKey, context.MODE_PRIVATE);
        SharedPreferences prefCancelTicket = context.getSharedPreferences(AppState.cancelTicketKey, context.MODE_PRIVATE);
        SharedPreferences prefStatusTicket = context.getSharedPreferences(AppState.statusTicketKey, context.MODE_PRIVATE);
        SharedPreferences prefUsers = context.getSharedPreferences(AppState.usersKey, context.MODE_PRIVATE);
        SharedPreferences prefUnitType = context.getSharedPreferences(AppState.unitTypeKey, context.MODE_PRIVATE);
        SharedPreferences prefColor = context.getSharedPreferences(AppState.colorsKey, context.MODE_PRIVATE);
        SharedPreferences prefCarType = context.getSharedPreferences(AppState.carTypesKey, context.MODE_PRIVATE);
        SharedPreferences prefDeclineReason = context.getSharedPreferences(AppState.declineReasonKey, context.MODE_PRIVATE);
        SharedPreferences prefShowJobs = context.getSharedPreferences(AppState.showJobsKey, context.MODE_PRIVATE);
        SharedPreferences prefUpdateAlert = context.getSharedPreferences(AppState.updatePrefKey, context.MODE_PRIVATE);
        SharedPreferences prefImage = context.getSharedPreferences("ProImagePref",context.MODE_PRIVATE);
        SharedPreferences prefTicketId = context.getSharedPreferences(AppState.ticketIdKey,
                context.MODE_PRIVATE);
        SharedPreferences prefMessage = context.getSharedPreferences(AppState.showMessageKey,
                context.MODE_PRIVATE);
        SharedPreferences prefTracking = context.getSharedPreferences(AppState.showTrackingKey,
                context.MODE_PRIVATE);
        SharedPreferences prefTrip = context.getSharedPreferences(AppState.showTripKey,
                context.MODE_PRIVATE);
        SharedPreferences prefCurrentTrip = context.getSharedPreferences(AppState.tripKey,
                context.MODE_PRIVATE);
        SharedPreferences prefHow = context.getSharedPreferences(AppState.howKey,
                context.MODE_PRIVATE);
        SharedPreferences prefLoadServices = context.getSharedPreferences(AppState.showServicesKey,
                context.MODE_PRIVATE);
        SharedPreferences prefHoli = context.getSharedPreferences(AppState.offDaysKey,
                context.MODE_PRIVATE);
        SharedPreferences prefChangePassword = context.getSharedPreferences(AppState.changePasswordKey,
                context.MODE_PRIVATE);
        SharedPreferences prefRemember= context.getSharedPreferences(AppState.rememberKey,
                context.MODE_PRIVATE);
        SharedPreferences prefPassowrd = context.getSharedPreferences(AppState.passwordKey,
                context.MODE_PRIVATE);
        SharedPreferences prefLog = context.getSharedPreferences(AppState.logNumKey,
                context.MODE_PRIVATE);
        SharedPreferences prefLang = context.getSharedPreferences(AppState.appLanguageKey, context.MODE_PRIVATE);
        SharedPreferences prefContactTel = context.getSharedPreferences(AppState.contactTelephoneKey, context.MODE_PRIVATE);
        SharedPreferences prefContactEmail = context.getSharedPreferences(AppState.contactEmailKey, context.MODE_PRIVATE);
        SharedPreferences prefContactWebsite = context.getSharedPreferences(AppState.contactWebsiteKey, context.MODE_PRIVATE);
        SharedPreferences prefPayment = context.getSharedPreferences(AppState.paymentsKey, context.MODE_PRIVATE);
        SharedPreferences prefInvoices = context.getSharedPreferences(AppState.showInvoicesKey, context.MODE_PRIVATE);
        SharedPreferences prefMaxImageSize = context.getSharedPreferences("MaxFileSize", context.MODE_PRIVATE);
        // If no token is stored under AppState.accessTokenKey, getString returns the empty default
        // and the request is sent with an empty token.
        String accessToken = prefAccessToken != null ? prefAccessToken.getString(AppState.accessTokenKey, "") : "";
        // ItemActionTask is an inner class of NewCheckListItem, so it is created through the item
        // instance. The URL ends in &itemID= followed by itemId, so itemId 7 gives &itemID=7, and
        // execute receives that single string.
        item.new ItemActionTask().execute(StringUtils.concat("https://reports.example:8017/mobile/RemoveInspectionReportItem?&accessToken=", accessToken, "&itemID=")
                .append(item.itemId).toString());
    }
}
