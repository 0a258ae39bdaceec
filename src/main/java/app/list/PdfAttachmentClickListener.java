/*
 * Opens one AttachmentAdapter attachment when its row is tapped. It builds a view URL from the
 * stored user ID, the access token and the attachment's GUID. Images are shown in an
 * ImageViewDialog fragment and documents open in PdfViewUrlActivity. The IsDocument field picks
 * the path: a missing value or "false" means an image, "true" means a document, and any other
 * value does nothing. Documents also need all of the adapter's storage permissions, which are
 * requested when any is missing.
 */
package app.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.norvarix.tmf.PdfViewUrlActivity;

import app.common.AppState;
import app.quote.ImageViewDialog;

public class PdfAttachmentClickListener implements View.OnClickListener {
    public final AttachmentAdapter host;
    public final int position;

    public PdfAttachmentClickListener(AttachmentAdapter host, int position) {
        this.host = host;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // Any exception in the body, such as a missing map entry or a context that isn't an
        // AppCompatActivity, is caught and ignored, so the tap simply has no effect.
        try {
            // Rows with an empty GUID do nothing. A missing GUID throws here and is swallowed by
            // the catch.
            if (!this.host.attachments.get(this.position).get("GUID").equals("")) {
                Context context = this.host.context;
                SharedPreferences sharedpreferences = context.getSharedPreferences("Location", 0);
                SharedPreferences sharedpreferences2 = context.getSharedPreferences(AppState.idKey, 0);
                SharedPreferences sharedpreferences3 = context.getSharedPreferences(AppState.typeKey, 0);
                SharedPreferences sharedpreferences4 = context.getSharedPreferences(AppState.accessTokenKey, 0);
                SharedPreferences sharedpreferences5 = context.getSharedPreferences(AppState.refreshTokenKey, 0);
                SharedPreferences sharedpreferences6 = context.getSharedPreferences(AppState.nameKey, 0);
                SharedPreferences sharedpreferences7 = context.getSharedPreferences(AppState.mobileKey, 0);
                SharedPreferences sharedpreferences8 = context.getSharedPreferences(AppState.defaultKey, 0);
                SharedPreferences sharedpreferences9 = context.getSharedPreferences(AppState.emailKey, 0);
                SharedPreferences sharedpreferences10 = context.getSharedPreferences(AppState.verifiedKey, 0);
                SharedPreferences sharedpreferences11 = context.getSharedPreferences(AppState.countryKey, 0);
                SharedPreferences sharedpreferences12 = context.getSharedPreferences(AppState.servicesKey, 0);
                SharedPreferences sharedpreferences13 = context.getSharedPreferences(AppState.addressesKey, 0);
                SharedPreferences sharedpreferences14 = context.getSharedPreferences(AppState.cancelTicketKey, 0);
                SharedPreferences sharedpreferences15 = context.getSharedPreferences(AppState.statusTicketKey, 0);
                SharedPreferences sharedpreferences16 = context.getSharedPreferences(AppState.usersKey, 0);
                SharedPreferences sharedpreferences17 = context.getSharedPreferences(AppState.unitTypeKey, 0);
                SharedPreferences sharedpreferences18 = context.getSharedPreferences(AppState.colorsKey, 0);
                SharedPreferences sharedpreferences19 = context.getSharedPreferences(AppState.carTypesKey, 0);
                SharedPreferences sharedpreferences20 = context.getSharedPreferences(AppState.declineReasonKey, 0);
                SharedPreferences sharedpreferences21 = context.getSharedPreferences(AppState.showJobsKey, 0);
                SharedPreferences sharedpreferences22 = context.getSharedPreferences(AppState.updatePrefKey, 0);
                SharedPreferences sharedpreferences23 = context.getSharedPreferences("ProImagePref", 0);
                SharedPreferences sharedpreferences24 = context.getSharedPreferences(AppState.ticketIdKey, 0);
                SharedPreferences sharedpreferences25 = context.getSharedPreferences(AppState.showMessageKey, 0);
                SharedPreferences sharedpreferences26 = context.getSharedPreferences(AppState.showTrackingKey, 0);
                SharedPreferences sharedpreferences27 = context.getSharedPreferences(AppState.showTripKey, 0);
                SharedPreferences sharedpreferences28 = context.getSharedPreferences(AppState.tripKey, 0);
                SharedPreferences sharedpreferences29 = context.getSharedPreferences(AppState.howKey, 0);
                SharedPreferences sharedpreferences30 = context.getSharedPreferences(AppState.showServicesKey, 0);
                SharedPreferences sharedpreferences31 = context.getSharedPreferences(AppState.offDaysKey, 0);
                SharedPreferences sharedpreferences32 = context.getSharedPreferences(AppState.changePasswordKey, 0);
                SharedPreferences sharedpreferences33 = context.getSharedPreferences(AppState.rememberKey, 0);
                SharedPreferences sharedpreferences34 = context.getSharedPreferences(AppState.passwordKey, 0);
                SharedPreferences sharedpreferences35 = context.getSharedPreferences(AppState.logNumKey, 0);
                SharedPreferences sharedpreferences36 = context.getSharedPreferences(AppState.appLanguageKey, 0);
                SharedPreferences sharedpreferences37 = context.getSharedPreferences(AppState.contactTelephoneKey, 0);
                SharedPreferences sharedpreferences38 = context.getSharedPreferences(AppState.contactEmailKey, 0);
                SharedPreferences sharedpreferences39 = context.getSharedPreferences(AppState.contactWebsiteKey, 0);
                SharedPreferences sharedpreferences40 = context.getSharedPreferences(AppState.paymentsKey, 0);
                SharedPreferences sharedpreferences41 = context.getSharedPreferences(AppState.showInvoicesKey, 0);
                SharedPreferences sharedpref = context.getSharedPreferences("MaxFileSize", 0);
                String id = "";
                // The user ID and the access token each come from a preference file named after
                // its key and stored under that same key. When absent, they stay empty strings and
                // the URL is still built.
                if (sharedpreferences2 != null) {
                    id = sharedpreferences2.getString(AppState.idKey, id);
                }
                String token = "";
                if (sharedpreferences4 != null) {
                    token = sharedpreferences4.getString(AppState.accessTokenKey, token);
                }
                // Example: with ID "42", token "abc" and GUID "g1", the query ends
                // "?loggedInUserID=42&accessToken=abc&GUID=g1".
                String fullURL = "https://files.example:8017/mobile/ViewAttachment?loggedInUserID=" + id + "&accessToken=" + token + "&GUID=" + this.host.attachments.get(this.position).get("GUID");
                // The null check has to come before the equals calls below, which would throw on a
                // missing IsDocument. A missing value is treated like "false" and shows the image
                // viewer.
                if (this.host.attachments.get(this.position).get("IsDocument") == null) {
                    // The viewer gets the URL through its arguments bundle under "url". Reaching
                    // the fragment manager requires the adapter's context to be an
                    // AppCompatActivity.
                    ImageViewDialog myDialogFragment = new ImageViewDialog();
                    androidx.fragment.app.FragmentManager manager = ((androidx.appcompat.app.AppCompatActivity) this.host.context).getSupportFragmentManager();
                    androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
                    Bundle args = new Bundle();
                    args.putString("url", fullURL);
                    myDialogFragment.setArguments(args);
                    myDialogFragment.show(transaction, "FullScreenImageViewDialog");
                    return;
                } else if (this.host.attachments.get(this.position).get("IsDocument").equals("false")) {
                    // This is the same image path as above, taken for an explicit "false".
                    ImageViewDialog myDialogFragment2 = new ImageViewDialog();
                    androidx.fragment.app.FragmentManager manager2 = ((androidx.appcompat.app.AppCompatActivity) this.host.context).getSupportFragmentManager();
                    androidx.fragment.app.FragmentTransaction transaction2 = manager2.beginTransaction();
                    Bundle args2 = new Bundle();
                    args2.putString("url", fullURL);
                    myDialogFragment2.setArguments(args2);
                    myDialogFragment2.show(transaction2, "FullScreenImageViewDialog");
                    return;
                } else if (this.host.attachments.get(this.position).get("IsDocument").equals("true")) {
                    // The PDF opens only when every storage permission is granted; otherwise they are requested.
                    boolean granted = true;
                    Context hostContext = this.host.context;
                    String[] permissions = this.host.storagePermissions;
                    // If the context or the permission array is null, the loop is skipped and
                    // granted stays true, so the document opens without a check.
                    if (hostContext != null && permissions != null) {
                        for (String permission : permissions) {
                            // A result of 0 is PackageManager.PERMISSION_GRANTED. The first
                            // permission not granted ends the loop.
                            if (androidx.core.content.ContextCompat.checkSelfPermission(hostContext, permission) != 0) {
                                granted = false;
                                break;
                            }
                        }
                    }
                    if (!granted) {
                        AttachmentAdapter attachmentAdapter = this.host;
                        // The adapter's pageMode is passed as the request code, so that value
                        // comes back in the activity's permission-result callback. This tap ends
                        // without opening the document.
                        androidx.core.app.ActivityCompat.requestPermissions((Activity) attachmentAdapter.context, attachmentAdapter.storagePermissions, attachmentAdapter.pageMode);
                        return;
                    }
                    // The document screen receives the same URL as the "url" extra.
                    Intent i = new Intent(this.host.context, PdfViewUrlActivity.class);
                    i.putExtra("url", fullURL);
                    this.host.context.startActivity(i);
                }
            }
        } catch (Exception exception) {
        }
    }

}
