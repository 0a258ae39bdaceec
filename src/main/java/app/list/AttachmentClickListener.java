/*
 * Opens an attachment from a GalleryAdapter row when its thumbnail is tapped. It builds a view URL
 * from the logged-in user's id and access token, read from private SharedPreferences, plus the
 * row's "GUID". Rows whose "IsDocument" value is absent, null or "false" open in an
 * ImageViewDialog. Rows with "true" open PdfViewUrlActivity, but only when the adapter's storage
 * permissions are all granted; otherwise the permissions are requested and the tap goes no
 * further.
 */
package app.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norvarix.tmf.PdfViewUrlActivity;

import app.common.AppState;
import app.quote.ImageViewDialog;

public class AttachmentClickListener implements View.OnClickListener {
    /**
     * The adapter supplies the rows, the activity used to open preferences, dialogs and screens,
     * and the permission list and request code used for documents.
     */
    public final GalleryAdapter adapter;
    /**
     * Row index fixed when the row was bound; every read in onClick goes through it.
     */
    public final int position;

    public AttachmentClickListener(final GalleryAdapter adapter, final int position) {
        this.adapter = adapter;
        this.position = position;
    }

    // A missing context or permission list counts as granted.
    private static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                // Returns false at the first permission not granted, so later entries are not
                // checked; an empty array passes and gives true.
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        try {
            // A row with an empty GUID does nothing; if the map has no "GUID" key the equals call
            // throws and the catch at the end ends the click quietly.
            if (!adapter.items.get(position).get("GUID").equals("")) {
                // Each preference store is opened under its own file name, taken from AppState or
                // given literally, in private mode.
                SharedPreferences SP_Location = adapter.activity.getSharedPreferences("Location", Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences1 = adapter.activity.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences2 = adapter.activity.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences3 = adapter.activity.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences4 = adapter.activity.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences5 = adapter.activity.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences6 = adapter.activity.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences7 = adapter.activity.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences8 = adapter.activity.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences9 = adapter.activity.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences10 = adapter.activity.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences11 = adapter.activity.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences12 = adapter.activity.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences13 = adapter.activity.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences14 = adapter.activity.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences15 = adapter.activity.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences16 = adapter.activity.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences17 = adapter.activity.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences18 = adapter.activity.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences19 = adapter.activity.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences20 = adapter.activity.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences21 = adapter.activity.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences22 = adapter.activity.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences23 = adapter.activity.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences24 = adapter.activity.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences25 = adapter.activity.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences26 = adapter.activity.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences27 = adapter.activity.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences28 = adapter.activity.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences29 = adapter.activity.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences30 = adapter.activity.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences31 = adapter.activity.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences32 = adapter.activity.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences33 = adapter.activity.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences34 = adapter.activity.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences35 = adapter.activity.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences36 = adapter.activity.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);

                SharedPreferences sharedPreferences37 = adapter.activity.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences38 = adapter.activity.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);

                SharedPreferences sharedPreferences39 = adapter.activity.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                SharedPreferences sharedPreferences40 = adapter.activity.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);

                SharedPreferences sharedPreferences41 = adapter.activity.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                // The id is stored in the preference file named by AppState.idKey under that same
                // key; when it is missing the default gives an empty string.
                String id = (sharedPreferences1 != null)
                        ? "" + sharedPreferences1.getString(AppState.idKey, "")
                        : "";
                // The access token follows the same pattern: file and key are both
                // AppState.accessTokenKey, with an empty string when absent.
                String token = (sharedPreferences3 != null)
                        ? "" + sharedPreferences3.getString(AppState.accessTokenKey, "")
                        : "";

                // Example: id "7", token "abc" and GUID "g1" end the URL with
                // ?loggedInUserID=7&accessToken=abc&GUID=g1; this one URL serves both the image
                // dialog and the PDF viewer.
                String fileUrl = "https://files.service.example:8017/mobile/ViewAttachment?loggedInUserID=" + id + "&accessToken=" + token + "&GUID=" + adapter.items.get(this.position).get("GUID");
                // A null here means the key is absent or mapped to null, and such a row is shown
                // as an image, the same as "false".
                if (adapter.items.get(position).get("IsDocument") == null) {

                    ImageViewDialog frag = new ImageViewDialog();
                    // The dialog receives the URL under the argument key "url".
                    Bundle args = new Bundle();
                    args.putString("url", fileUrl);
                    frag.setArguments(args);
                    // The cast needs the adapter's activity to be an AppCompatActivity to reach
                    // the support fragment manager; the dialog is shown with the tag
                    // "FullScreenImageViewDialog".
                    frag.show(((AppCompatActivity) adapter.activity).getSupportFragmentManager().beginTransaction(), "FullScreenImageViewDialog");
                } else {
                    // Values other than "false" and "true" match neither branch, so such a tap
                    // opens nothing.
                    if (adapter.items.get(position).get("IsDocument").equals("false")) {
                        ImageViewDialog frag = new ImageViewDialog();
                        Bundle args = new Bundle();
                        args.putString("url", fileUrl);
                        frag.setArguments(args);
                        frag.show(((AppCompatActivity) adapter.activity).getSupportFragmentManager().beginTransaction(), "FullScreenImageViewDialog");
                    } else if (adapter.items.get(position).get("IsDocument").equals("true")) {
                        // Every permission in the adapter's list must be granted; if any is
                        // missing, the request goes out with the adapter's request code and the
                        // viewer is not opened, so the user has to tap again after granting.
                        if (!hasPermissions(adapter.activity, adapter.permissions)) {
                            ActivityCompat.requestPermissions(adapter.activity, adapter.permissions, adapter.permissionRequestCode);
                        } else {
                            // The PDF screen gets the same URL as the "url" extra, the key also
                            // used for the image dialog's arguments.
                            Intent intent = new Intent(adapter.activity, PdfViewUrlActivity.class);
                            intent.putExtra("url", fileUrl);
                            adapter.activity.startActivity(intent);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
