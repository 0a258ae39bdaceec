/*
 * Shows the signed-in user's stored name and contact values, opens outside apps and in-app pages
 * from its links, lets the user take and upload a new profile photo, and signs the user out.
 * onCreateView binds views from PrefStore values and attaches the click handlers. The photo path
 * runs from a click handler (location and camera permission checks, a MediaStore row as camera
 * output) through startActivityForResult and onActivityResult (decode, JPEG compression, Base64)
 * to ProfilePictureUploadTask, which posts the image and reloads it with Picasso. Sign-out goes
 * through the static logout method, which clears state offline or starts LogoutTask; on a 401
 * reply that task starts TokenRefreshTask, which stores new tokens and calls logout again. The
 * fields photoUri, photoBase64, uploadResponse, accessToken and userId carry state between these
 * steps, so photoUri must be set before the camera starts and photoBase64 before the upload task
 * runs.
 */
package app.ticket;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.karumi.dexter.Dexter;
import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.norvarix.tmf.EditProfile;
import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;
import com.norvarix.tmf.activity.TermsWebView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.ApiClient;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.LocationDbHelper;
import app.common.PrefStore;
import app.quote.ChangePasswordFragment;
import app.network.NetworkUtils;
import app.util.StringUtils;
import services.LocationTracking;

/**
 * Views are bound in onCreateView, so the public view fields are null before it runs; the nested
 * tasks and the static helpers touch progressBar, profileImage and waitDialog, so they need that
 * method to have run first and the fragment to be attached.
 */
public class UserProfileFragment extends Fragment {

    public TextView userEmailText;
    public EditText userNameField;

    public TextView userIdText;
    public ConstraintLayout logoutLayout;
    public ConstraintLayout changePasswordLayout;
    public ConstraintLayout languageLayout;
    public ImageView rateAppButton;
    public RadioGroup languageGroup;
    public ProgressBar progressBar;
    public TextView ageText;
    public TextView websiteText;
    public ImageView facebookIcon;
    public ImageView instagramIcon;
    public ImageView phoneIcon;
    public ImageView emailIcon;
    public TextView termsText;
    /**
     * PrefStore wrapper over the stored session and profile values; it is created in onCreateView,
     * created again later in that method and after a successful upload, and read by the upload
     * task on its background thread.
     */
    public PrefStore preferences;
    /**
     * Session token and user id, loaded in onCreateView and reloaded by the upload task before
     * each post and again after a 200 reply. Both go into the attachment URLs as plain query
     * parameters.
     */
    public String accessToken;
    public String userId = "";
    public int pendingStatus = 0;
    public TextView websiteLink;
    public ConstraintLayout editProfileLayout;
    /**
     * MediaStore row created just before the camera is launched; the camera writes the picture
     * there, and the row's file is deleted once the image is encoded. It stays null until a
     * capture is started, and a null value reaching onActivityResult makes getPath throw, which
     * the catch there ends silently, so nothing is uploaded.
     */
    public Uri photoUri;

    /**
     * Circle view that shows the stored or freshly uploaded picture. Tapping it starts a capture
     * by the same steps as editProfileButton.
     */
    public CircleImageView profileImage;
    public ImageView editProfileButton;

    /**
     * Base64 JPEG text passed from onActivityResult to ProfilePictureUploadTask through this field
     * rather than as a task argument. It must be assigned before execute() is called.
     */
    public String photoBase64 = "";
    /**
     * Raw reply of the last upload. onPreExecute clears it to the empty string, and it stays empty
     * when the post throws IOException; onPostExecute treats that as no reply.
     */
    public String uploadResponse = "";

    /**
     * Built once in onCreateView and reused for every upload. onActivityResult shows it, and the
     * upload task dismisses it on every outcome except a 200 reply.
     */
    public PleaseWaitDialog waitDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Brings back the camera output Uri when the fragment is rebuilt while the camera app is
        // in front, for example after the activity was destroyed to free memory; without this the
        // later result would find photoUri null.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads. A null photoUri is saved as null and
        // comes back as null.
        outState.putParcelable("photoUri", photoUri);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when this screen gains focus, even though userNameField
        // is an editable field filled in below.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.user_fragment, container, false);
        // The layout ids are generic, so this mapping is the only link between a field and its
        // view. websiteText and websiteLink are bound to the same view, so the click listener set
        // on websiteLink fires for the text set through websiteText.
        logoutLayout = rootView.findViewById(R.id.constraintLayout10);
        changePasswordLayout = rootView.findViewById(R.id.constraintLayout11);
        rateAppButton = rootView.findViewById(R.id.imageView1310);
        userNameField = rootView.findViewById(R.id.editText11);
        userEmailText = rootView.findViewById(R.id.textView40);
        userIdText = rootView.findViewById(R.id.textView400);
        progressBar = rootView.findViewById(R.id.progressBar21);
        languageLayout = rootView.findViewById(R.id.constraintLayout3);
        websiteText = rootView.findViewById(R.id.textView56);
        ageText = rootView.findViewById(R.id.textView3);
        facebookIcon = rootView.findViewById(R.id.imageView133);
        instagramIcon = rootView.findViewById(R.id.imageView54);
        phoneIcon = rootView.findViewById(R.id.imageView52);
        emailIcon = rootView.findViewById(R.id.imageView131);
        termsText = rootView.findViewById(R.id.textView113);
        websiteLink = rootView.findViewById(R.id.textView56);
        editProfileLayout = rootView.findViewById(R.id.constraintLayout8);
        profileImage = rootView.findViewById(R.id.profile_image);
        editProfileButton = rootView.findViewById(R.id.edit_profile);
        // Fixed text written into ageText; it is not read from stored data.
        ageText.setText(" 47");

        // Each field reads its value through a PrefStore getter. The view held in userEmailText
        // shows the mobile value and userIdText shows the email value, so the shown data follows
        // the getters, not the field names.
        preferences = new PrefStore(getActivity());
        userNameField.setText(preferences.getNamePrefs(AppState.nameKey));
        userEmailText.setText(preferences.getMobilePrefs(AppState.mobileKey));
        userIdText.setText(preferences.getEmailPrefs(AppState.emailKey));
        websiteText.setText("www.portal.example");


        // Sign-out asks first in a non-cancelable dialog built from the shared dialog_reset
        // layout. Back presses and outside taps cannot close it, so the user answers through one
        // of its two buttons.
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Dialog dialog = new Dialog(getActivity());
                dialog.setCancelable(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_reset);
                TextView tr = (TextView) dialog.findViewById(R.id.textView185);
                TextView msgView = dialog.findViewById(R.id.txt_dia);
                tr.setText(R.string.logout);
                msgView.setText(getString(R.string.are_you_sure));
                Button diaBtn = dialog.findViewById(R.id.btn_no);
                // btn_no gets ClearCacheClickListener and button40 gets CancelClickListener; each
                // listener receives this fragment and the dialog.
                diaBtn.setOnClickListener(new ClearCacheClickListener(UserProfileFragment.this, dialog));
                Button diaR = dialog.findViewById(R.id.button40);
                diaR.setOnClickListener(new CancelClickListener(UserProfileFragment.this, dialog));
                dialog.show();

            }
        });

        changePasswordLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Only the exact string "false" blocks the change. An empty value, which is what
                // logout leaves behind, or any other text opens the change-password dialog.
                String changePassword = preferences.getChangePasswordPrefs(AppState.changePasswordKey);
                if (changePassword.equals("false")) {
                    DialogUtils.showDialog(getActivity(), getString(R.string.you_are_not_allowed_change_password), "OK");
                } else {
                    DialogFragment dialog = new ChangePasswordFragment();
                    // Shown as a DialogFragment through a new transaction from the fragment
                    // manager, under a tag that can later find it.
                    dialog.show(getFragmentManager().beginTransaction(), "FullScreenDialogChangePassword");
                }
            }
        });


        // Reuses the same confirmation layout for the language choice. Here the left button is
        // relabelled yes, while in the sign-out dialog it keeps the layout's own label; its
        // listener is LanguageDialogListener and the other button's is DismissClickListener.
        languageLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Dialog dialog = new Dialog(getActivity());
                dialog.setCancelable(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_reset);
                TextView tr = (TextView) dialog.findViewById(R.id.textView185);
                TextView msgView = dialog.findViewById(R.id.txt_dia);
                tr.setText(R.string.preferred_language);
                msgView.setText(getString(R.string.are_you_sure));
                Button diaBtn = dialog.findViewById(R.id.btn_no);
                diaBtn.setText(getActivity().getString(R.string.yes));
                diaBtn.setOnClickListener(new LanguageDialogListener(UserProfileFragment.this, dialog));
                Button diaR = dialog.findViewById(R.id.button40);
                diaR.setOnClickListener(new DismissClickListener(UserProfileFragment.this, dialog));
                dialog.show();
            }
        });

        facebookIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens a fixed public social page in whatever app handles web addresses.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage/"));
                startActivity(browserIntent);
            }
        });

        instagramIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/examplepage/"));
                startActivity(browserIntent);
            }
        });

        phoneIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The number comes from the stored contact telephone value. When it is empty, the
                // tap does nothing.
                String number = preferences.getContactTelephonePrefs(AppState.contactTelephoneKey);


                if (!number.equals("")) {
                    // ACTION_DIAL only fills the dialer with the tel: address, for example
                    // tel:5550100. The user places the call, so no call permission is needed.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + number));
                    startActivity(callIntent);
                }
            }
        });

        emailIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The address is passed as a one-element EXTRA_EMAIL array, the form ACTION_SEND
                // expects, and subject and body start empty. Any exception is swallowed, such as
                // no app accepting a text/plain send, and the tap then has no visible effect.
                String mail = preferences.getContactEmailPrefs(AppState.contactEmailKey);

                try {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");

                    String to[] = {mail};
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    startActivity(emailIntent);
                } catch (Exception e) {
                }

            }
        });


        termsText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The terms page opens as a separate in-app activity started from this fragment.
                Intent intent = new Intent(getActivity(), TermsWebView.class);
                startActivity(intent);


            }
        });

        rateAppButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The market: scheme is tried first because it opens the store app directly.
                    // On a device with no app for that scheme, startActivity throws
                    // ActivityNotFoundException and the same details path is opened over https.
                    startActivity(buildStoreIntent("market://details"));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(buildStoreIntent("https://play.google.com/store/apps/details"));
                }
            }
        });

        websiteLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A second handler on the view that also shows websiteText; it opens a fixed site
                // address with ACTION_VIEW.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/"));
                startActivity(browserIntent);

            }
        });

        editProfileLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Profile editing is a separate activity started through the host activity.
                Intent i = new Intent(getActivity(), EditProfile.class);
                requireActivity().startActivity(i);
            }
        });


        // The single wait dialog used by every upload, created with an empty message string.
        waitDialog = new PleaseWaitDialog(getActivity(), "");
        // Replaces the process-wide StrictMode VM policy with one built from an empty builder, so
        // no VM-level checks are active for the rest of the process, including the file-URI
        // exposure check that newer platforms apply by default.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        preferences = new PrefStore(getActivity());
        // The stored picture id is read from the key ProImagePref and becomes the GUID query
        // parameter. An empty id means no picture has been stored.
        String imageDir = preferences.getProImagePrefs("ProImagePref");
        accessToken = preferences.getAccessTokenPrefs(AppState.accessTokenKey);
        userId = preferences.getIdPrefs(AppState.idKey);

        // User id, token and picture id are joined into the query as they are, for example
        // loggedInUserID=12&accessToken=abc&GUID=x9; Picasso then fetches this address directly.
        String proImageUrl = "https://api.portal.example:8017/mobile/ViewAttachment?&loggedInUserID="
                + userId + "&accessToken=" + accessToken
                + "&GUID=" + imageDir;


        if (!imageDir.equals("")) {
            // The progress bar is shown for the load and hidden in both the error and success
            // callbacks, so it never stays visible after Picasso finishes either way.
            progressBar.setVisibility(View.VISIBLE);
            Picasso.get()
                    .load(proImageUrl)
                    .into(profileImage, new Callback() {
                        @Override
                        public void onError(Exception e) {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });

        } else {
            // With no stored id, a bundled placeholder is set as the view background and no
            // request is made.
            profileImage.setBackgroundResource(R.drawable.ic_user_new);
        }

        profileImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A capture is started only when NetworkUtils reports a network, since the picture
                // is uploaded as soon as it is taken.
                if (!NetworkUtils.isNetworkAvailable(getActivity(), true)) {
                    return;
                }
                // Location gate: the camera is reached only when fine or coarse location is
                // already granted. If neither is, fine location is requested through the activity
                // with request code 1 and the tap ends, so the user has to tap again after
                // granting. The answer goes to the activity's permission callback, not to
                // onActivityResult.
                if ((ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED)) {
                    String[] PERMISSIONS = {android.Manifest.permission.ACCESS_FINE_LOCATION};
                    ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, 1);
                } else {
                    // Camera access is checked next. If it is missing, the Dexter request asks for
                    // camera and storage together, and again the tap ends without opening the
                    // camera.
                    if (getActivity().checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(UserProfileFragment.this);
                    } else {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                        if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                            intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
                        }
                        // Inserting a row with only TITLE and DESCRIPTION into external MediaStore
                        // returns a content Uri the camera can write to. The description is
                        // stamped with the current time in milliseconds.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, "MyPicture");
                        values.put(MediaStore.Images.Media.DESCRIPTION, "Photo taken on " + System.currentTimeMillis());
                        // photoUri is read back in onActivityResult
                        photoUri = getActivity().getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // EXTRA_OUTPUT makes the camera write the full-size picture to photoUri
                        // instead of returning a thumbnail in the result data, which is why
                        // onActivityResult reads the image from photoUri and not from data.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        // Request code 1 is the value onActivityResult checks. Starting through
                        // the fragment routes the result back to this fragment's onActivityResult.
                        startActivityForResult(intent, 1);
                    }
                }
            }
        });

        // Same steps as the profile image tap: network check, location gate, camera permission,
        // then capture into a fresh MediaStore row with request code 1. A change to one handler
        // needs the same change in the other.
        editProfileButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!NetworkUtils.isNetworkAvailable(getActivity(), true)) {
                    return;
                }
                if ((ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED)) {
                    String[] PERMISSIONS = {android.Manifest.permission.ACCESS_FINE_LOCATION};
                    ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, 1);
                } else {
                    if (getActivity().checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(UserProfileFragment.this);
                    } else {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                        if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                            intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
                        }
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, "MyPicture");
                        values.put(MediaStore.Images.Media.DESCRIPTION, "Photo taken on " + System.currentTimeMillis());
                        // photoUri is read back in onActivityResult
                        photoUri = getActivity().getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        startActivityForResult(intent, 1);
                    }
                }
            }
        });


        return rootView;
    }

    public final Intent buildStoreIntent(String url) {
        Intent marketIntent =
                new Intent(Intent.ACTION_VIEW,
                        Uri.parse(String.format("%s?id=%s", url,
                                getActivity().getPackageName())));
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return marketIntent;
    }

    /**
     * Sends the sign-out GET off the UI thread, then on the UI thread clears the session whatever
     * the reply was. The body is kept in responseBody instead of being returned, so onPostExecute
     * ignores its result argument.
     */
    public class LogoutTask extends AsyncTask<String, Void, String> {

        /**
         * Stays null unless the server answered HTTP 200; onPostExecute treats null as no usable
         * reply.
         */
        public String responseBody;

        @Override
        public String doInBackground(String... urls) {
            URL url = null;
            try {
                // urls[0] is the full sign-out URL built by logout. No request method is set, so
                // HttpURLConnection sends a GET, and getResponseCode performs the request.
                url = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                int responseCode = connection.getResponseCode();

                // Only a 200 body is read. For any other status, or after an IOException,
                // responseBody stays null and the post-step shows the service-not-available dialog
                // after the local sign-out.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    responseBody = readStream(UserProfileFragment.this, connection.getInputStream());
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // Local clean-up runs before the reply is examined, so the user is signed out on this
            // device even when the request failed.
            progressBar.setVisibility(View.GONE);
            // Shared AppState lists and ids are reset so the next login starts from empty lists
            // and selection index 0.
            AppState.carTypeList.clear();
            AppState.addressList.clear();
            AppState.colorList.clear();
            AppState.serviceList.clear();
            AppState.currentUserId = "";
            AppState.userName = "";
            AppState.tripStatus = "";
            AppState.selectedIndex = 0;

            // A fresh PrefStore and the location database helper do the reset. Each value listed
            // below is set to the empty string except the update flag, which becomes "false".
            PrefStore preferences = new PrefStore(getActivity());
            LocationDbHelper db = new LocationDbHelper(getActivity());

            preferences.setIdPrefs(AppState.idKey, "");
            preferences.setAccessTokenPrefs(AppState.accessTokenKey, "");
            preferences.setRefreshTokenPrefs(AppState.refreshTokenKey, "");
            preferences.setTicketIdPrefs(AppState.ticketIdKey, "");
            preferences.setUpdatePrefs(AppState.updatePrefKey, "false");
            preferences.setHowPrefs(AppState.howKey, "");
            preferences.setTripPrefs(AppState.tripKey, "");
            preferences.setShowServicesPrefs(AppState.showServicesKey, "");
            preferences.setShowJobsPrefs(AppState.showJobsKey, "");
            preferences.setTypePrefs(AppState.typeKey, "");
            preferences.setVerifiedPrefs(AppState.verifiedKey, "");
            preferences.setNamePrefs(AppState.nameKey, "");
            preferences.setEmailPrefs(AppState.emailKey, "");
            preferences.setCountryPrefs(AppState.countryKey, "");
            preferences.setChangePasswordPrefs(AppState.changePasswordKey, "");
            preferences.setServicesPrefs(AppState.servicesKey, "");
            preferences.setAddressesPrefs(AppState.addressesKey, "");
            preferences.setCancelTicketPrefs(AppState.cancelTicketKey, "");
            preferences.setStatusTicketPrefs(AppState.statusTicketKey, "");
            preferences.setUsersPrefs(AppState.usersKey, "");
            preferences.setUnitTypePrefs(AppState.unitTypeKey, "");
            preferences.setDeclineReasonPrefs(AppState.declineReasonKey, "");
            preferences.setShowTrackingPrefs(AppState.showTrackingKey, "");
            preferences.setShowMessagePrefs(AppState.showMessageKey, "");
            preferences.setShowTripPrefs(AppState.showTripKey, "");
            preferences.setOffDaysPrefs(AppState.offDaysKey, "");

            // Stored location rows are removed through LocationDbHelper before the login screen
            // opens.
            db.clearLocations();

            try {
                // The tracking service is stopped, then the running-service list is scanned by
                // class name and, if the service is still listed, stopped again.
                // getRunningServices(Integer.MAX_VALUE) asks for the list with no size limit. Any
                // exception in this block is swallowed, so the remaining sign-out steps still run.
                Intent serviceIntent = new Intent(getActivity(), LocationTracking.class);
                getActivity().stopService(serviceIntent);
                boolean isMyServiceRunning = false;
                ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (LocationTracking.class.getName().equals(service.service.getClassName())) {
                        isMyServiceRunning = true;
                    }
                }
                if (isMyServiceRunning) {
                    serviceIntent = new Intent(getActivity(), LocationTracking.class);
                    getActivity().stopService(serviceIntent);
                }
            } catch (Exception e) {

            }

            // A remember value of exactly "0" also erases the stored password and log number. Any
            // other value, including an empty one, keeps them for the next login form.
            String remember = preferences.getRememberPrefs(AppState.rememberKey);
            if (remember.equals("0")) {
                preferences.setPasswordPrefs(AppState.passwordKey, "");
                preferences.setLogNumPrefs(AppState.logNumKey, "");
            }
            // NEW_TASK with CLEAR_TASK finishes every activity in the task and makes the login
            // screen its new root, so back cannot return to this screen.
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            // The reply is examined only after the login screen has been launched. Any parsed JSON
            // returns without a message, and only StatusCode 401 leads to a token refresh; a
            // missing StatusCode reads as 0 and matches no case. A null body or unparsable JSON
            // falls through to the service-not-available dialog.
            if (responseBody != null) {
                try {
                    JSONObject obj = new JSONObject(responseBody);
                    String statusMessage = obj.optString("StatusMessage").toString();
                    int statusCode = obj.optInt("StatusCode");
                    switch (statusCode) {
                        case 401:
                            // Each stored value lives in its own preferences file named after its
                            // key, opened with MODE_PRIVATE. Of the files opened here, only the
                            // access-token and refresh-token files are read below.
                            SharedPreferences preferences97 = getActivity().getSharedPreferences("Location",
                                    Context.MODE_PRIVATE);

                            SharedPreferences preferences98 = getActivity().getSharedPreferences(AppState.idKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences100 = getActivity().getSharedPreferences(AppState.typeKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences101 = getActivity().getSharedPreferences(AppState.accessTokenKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences102 = getActivity().getSharedPreferences(AppState.refreshTokenKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences103 = getActivity().getSharedPreferences(AppState.nameKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences104 = getActivity().getSharedPreferences(AppState.mobileKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences105 = getActivity().getSharedPreferences(AppState.defaultKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences106 = getActivity().getSharedPreferences(AppState.emailKey,
                                    Context.MODE_PRIVATE);

                            SharedPreferences preferences108 = getActivity().getSharedPreferences(AppState.verifiedKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences109 = getActivity().getSharedPreferences(AppState.countryKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences110 = getActivity().getSharedPreferences(AppState.servicesKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences111 = getActivity().getSharedPreferences(AppState.addressesKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences112 = getActivity().getSharedPreferences(AppState.cancelTicketKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences113 = getActivity().getSharedPreferences(AppState.statusTicketKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences114 = getActivity().getSharedPreferences(AppState.usersKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences115 = getActivity().getSharedPreferences(AppState.unitTypeKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences116 = getActivity().getSharedPreferences(AppState.colorsKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences117 = getActivity().getSharedPreferences(AppState.carTypesKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences119 = getActivity().getSharedPreferences(AppState.declineReasonKey,
                                    Context.MODE_PRIVATE);

                            SharedPreferences preferences120 = getActivity().getSharedPreferences(AppState.showJobsKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences121 = getActivity().getSharedPreferences(AppState.updatePrefKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences122 = getActivity().getSharedPreferences("ProImagePref",
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences123 = getActivity().getSharedPreferences(AppState.ticketIdKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences129 = getActivity().getSharedPreferences(AppState.showMessageKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences130 = getActivity().getSharedPreferences(AppState.showTrackingKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences131 = getActivity().getSharedPreferences(AppState.showTripKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences132 = getActivity().getSharedPreferences(AppState.tripKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences133 = getActivity().getSharedPreferences(AppState.howKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences134 = getActivity().getSharedPreferences(AppState.showServicesKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences135 = getActivity().getSharedPreferences(AppState.offDaysKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences136 = getActivity().getSharedPreferences(AppState.changePasswordKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences138 = getActivity().getSharedPreferences(AppState.rememberKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences139 = getActivity().getSharedPreferences(AppState.passwordKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences140 = getActivity().getSharedPreferences(AppState.logNumKey,
                                    Context.MODE_PRIVATE);

                            SharedPreferences preferences141 = getActivity().getSharedPreferences(AppState.appLanguageKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences142 = getActivity().getSharedPreferences(AppState.contactTelephoneKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences143 = getActivity().getSharedPreferences(AppState.contactEmailKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences144 = getActivity().getSharedPreferences(AppState.contactWebsiteKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences145 = getActivity().getSharedPreferences(AppState.paymentsKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences146 = getActivity().getSharedPreferences(AppState.showInvoicesKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences147 = getActivity().getSharedPreferences("MaxFileSize",
                                    Context.MODE_PRIVATE);

                            // Both tokens are read with an empty default and go into the refresh
                            // URL unchanged.
                            String accessToken = preferences101.getString(AppState.accessTokenKey, "");
                            String refreshToken = preferences102.getString(AppState.refreshTokenKey, "");
                            // The refresh runs only when NetworkUtils reports a network; otherwise
                            // the 401 case ends with no message.
                            if (NetworkUtils.isNetworkAvailable(getActivity(), true)) {

                                progressBar.setVisibility(View.VISIBLE);
                                TokenRefreshTask tokenRefreshTask = new TokenRefreshTask();
                                tokenRefreshTask.execute("https://api.portal.example:8017/mobile/RefreshToken?" + "accessToken=" + accessToken + "&refreshToken=" + refreshToken);
                            }
                            break;
                    }
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
        }

    }

    /**
     * Exchanges the stored access and refresh tokens for new ones after the server rejected a
     * sign-out with 401. On success it stores both and runs the sign-out again.
     */
    public class TokenRefreshTask extends AsyncTask<String, Void, String> {

        public String responseBody;

        @Override
        public String doInBackground(String... urls) {
            URL url;
            try {
                url = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                int responseCode = connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Same GET-and-read as LogoutTask: only an HTTP 200 body is kept, and anything
                    // else leaves responseBody null.
                    responseBody = readStream(UserProfileFragment.this, connection.getInputStream());
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);

            progressBar.setVisibility(View.GONE);
            // The logout has already left this screen, so a reply that arrives after the page was
            // detached is ignored.
            if (getActivity() == null) {
                return;
            }

            // StatusCode 200 stores the new token pair and calls logout; 400 clears the user id
            // and reopens the login screen; any other parsed code returns quietly. A missing
            // AccessToken or RefreshToken makes getString throw JSONException, which ends in the
            // service-not-available dialog.
            if (responseBody != null) {
                try {
                    JSONObject obj = new JSONObject(responseBody);
                    String statusMessage = obj.optString("StatusMessage").toString();
                    int statusCode = obj.optInt("StatusCode");
                    switch (statusCode) {

                        case 200:
                            String accessToken = obj.getString("AccessToken");
                            String refreshToken = obj.getString("RefreshToken");

                            // As in LogoutTask, each value sits in a preferences file named after
                            // its key. In this case, only the access-token and refresh-token files
                            // are written.
                            SharedPreferences preferences97 = getActivity().getSharedPreferences("Location",
                                    Context.MODE_PRIVATE);

                            SharedPreferences preferences98 = getActivity().getSharedPreferences(AppState.idKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences100 = getActivity().getSharedPreferences(AppState.typeKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences101 = getActivity().getSharedPreferences(AppState.accessTokenKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences102 = getActivity().getSharedPreferences(AppState.refreshTokenKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences103 = getActivity().getSharedPreferences(AppState.nameKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences104 = getActivity().getSharedPreferences(AppState.mobileKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences105 = getActivity().getSharedPreferences(AppState.defaultKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences106 = getActivity().getSharedPreferences(AppState.emailKey,
                                    Context.MODE_PRIVATE);

                            SharedPreferences preferences108 = getActivity().getSharedPreferences(AppState.verifiedKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences109 = getActivity().getSharedPreferences(AppState.countryKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences110 = getActivity().getSharedPreferences(AppState.servicesKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences111 = getActivity().getSharedPreferences(AppState.addressesKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences112 = getActivity().getSharedPreferences(AppState.cancelTicketKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences113 = getActivity().getSharedPreferences(AppState.statusTicketKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences114 = getActivity().getSharedPreferences(AppState.usersKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences115 = getActivity().getSharedPreferences(AppState.unitTypeKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences116 = getActivity().getSharedPreferences(AppState.colorsKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences117 = getActivity().getSharedPreferences(AppState.carTypesKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences119 = getActivity().getSharedPreferences(AppState.declineReasonKey,
                                    Context.MODE_PRIVATE);

                            SharedPreferences preferences120 = getActivity().getSharedPreferences(AppState.showJobsKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences121 = getActivity().getSharedPreferences(AppState.updatePrefKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences122 = getActivity().getSharedPreferences("ProImagePref",
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences123 = getActivity().getSharedPreferences(AppState.ticketIdKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences129 = getActivity().getSharedPreferences(AppState.showMessageKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences130 = getActivity().getSharedPreferences(AppState.showTrackingKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences131 = getActivity().getSharedPreferences(AppState.showTripKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences132 = getActivity().getSharedPreferences(AppState.tripKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences133 = getActivity().getSharedPreferences(AppState.howKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences134 = getActivity().getSharedPreferences(AppState.showServicesKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences135 = getActivity().getSharedPreferences(AppState.offDaysKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences136 = getActivity().getSharedPreferences(AppState.changePasswordKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences138 = getActivity().getSharedPreferences(AppState.rememberKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences139 = getActivity().getSharedPreferences(AppState.passwordKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences140 = getActivity().getSharedPreferences(AppState.logNumKey,
                                    Context.MODE_PRIVATE);

                            SharedPreferences preferences141 = getActivity().getSharedPreferences(AppState.appLanguageKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences142 = getActivity().getSharedPreferences(AppState.contactTelephoneKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences143 = getActivity().getSharedPreferences(AppState.contactEmailKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences144 = getActivity().getSharedPreferences(AppState.contactWebsiteKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences145 = getActivity().getSharedPreferences(AppState.paymentsKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences146 = getActivity().getSharedPreferences(AppState.showInvoicesKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences147 = getActivity().getSharedPreferences("MaxFileSize",
                                    Context.MODE_PRIVATE);

                            // commit writes synchronously, so both new tokens are on disk before
                            // logout runs on the next line.
                            SharedPreferences.Editor prefsEditor101 = preferences101.edit();
                            prefsEditor101.putString(AppState.accessTokenKey, accessToken);
                            prefsEditor101.commit();

                            SharedPreferences.Editor prefsEditor102 = preferences102.edit();
                            prefsEditor102.putString(AppState.refreshTokenKey, refreshToken);
                            prefsEditor102.commit();

                            // logout reads the user id and token again through PrefStore and, with
                            // a network, starts a new LogoutTask with them.
                            logout(UserProfileFragment.this);

                            break;
                        case 400:
                            // A 400 reply drops the session: the user-id file is emptied and the
                            // login screen becomes the task root. The other files opened in this
                            // case are left unchanged.
                            SharedPreferences preferences197 = getActivity().getSharedPreferences("Location",
                                    Context.MODE_PRIVATE);

                            SharedPreferences preferences198 = getActivity().getSharedPreferences(AppState.idKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences200 = getActivity().getSharedPreferences(AppState.typeKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences201 = getActivity().getSharedPreferences(AppState.accessTokenKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences202 = getActivity().getSharedPreferences(AppState.refreshTokenKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences203 = getActivity().getSharedPreferences(AppState.nameKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences204 = getActivity().getSharedPreferences(AppState.mobileKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences205 = getActivity().getSharedPreferences(AppState.defaultKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences206 = getActivity().getSharedPreferences(AppState.emailKey,
                                    Context.MODE_PRIVATE);

                            SharedPreferences preferences208 = getActivity().getSharedPreferences(AppState.verifiedKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences209 = getActivity().getSharedPreferences(AppState.countryKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences210 = getActivity().getSharedPreferences(AppState.servicesKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences211 = getActivity().getSharedPreferences(AppState.addressesKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences212 = getActivity().getSharedPreferences(AppState.cancelTicketKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences213 = getActivity().getSharedPreferences(AppState.statusTicketKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences214 = getActivity().getSharedPreferences(AppState.usersKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences215 = getActivity().getSharedPreferences(AppState.unitTypeKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences216 = getActivity().getSharedPreferences(AppState.colorsKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences217 = getActivity().getSharedPreferences(AppState.carTypesKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences219 = getActivity().getSharedPreferences(AppState.declineReasonKey,
                                    Context.MODE_PRIVATE);

                            SharedPreferences preferences220 = getActivity().getSharedPreferences(AppState.showJobsKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences221 = getActivity().getSharedPreferences(AppState.updatePrefKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences222 = getActivity().getSharedPreferences("ProImagePref",
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences223 = getActivity().getSharedPreferences(AppState.ticketIdKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences229 = getActivity().getSharedPreferences(AppState.showMessageKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences230 = getActivity().getSharedPreferences(AppState.showTrackingKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences231 = getActivity().getSharedPreferences(AppState.showTripKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences232 = getActivity().getSharedPreferences(AppState.tripKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences233 = getActivity().getSharedPreferences(AppState.howKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences234 = getActivity().getSharedPreferences(AppState.showServicesKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences235 = getActivity().getSharedPreferences(AppState.offDaysKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences236 = getActivity().getSharedPreferences(AppState.changePasswordKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences238 = getActivity().getSharedPreferences(AppState.rememberKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences239 = getActivity().getSharedPreferences(AppState.passwordKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences240 = getActivity().getSharedPreferences(AppState.logNumKey,
                                    Context.MODE_PRIVATE);

                            SharedPreferences preferences241 = getActivity().getSharedPreferences(AppState.appLanguageKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences242 = getActivity().getSharedPreferences(AppState.contactTelephoneKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences243 = getActivity().getSharedPreferences(AppState.contactEmailKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences244 = getActivity().getSharedPreferences(AppState.contactWebsiteKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences245 = getActivity().getSharedPreferences(AppState.paymentsKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences246 = getActivity().getSharedPreferences(AppState.showInvoicesKey,
                                    Context.MODE_PRIVATE);
                            SharedPreferences preferences247 = getActivity().getSharedPreferences("MaxFileSize",
                                    Context.MODE_PRIVATE);

                            SharedPreferences.Editor prefsEditor198 = preferences198.edit();
                            prefsEditor198.putString(AppState.idKey, "");
                            prefsEditor198.commit();

                            // Same flags as the sign-out path, so this screen is removed from the
                            // task.
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            break;
                    }
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached for a null body or a JSON error, including a 200 reply that lacks one of the
            // token fields.
            DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");

        }

    }

    /**
     * Entry point for signing out. It reads the user id and token through PrefStore, then either
     * clears everything locally when NetworkUtils reports no network, or shows the progress bar
     * and sends the request through LogoutTask. It is static and takes the fragment as an
     * argument, using its activity, progress bar and inner-class constructor, so the fragment must
     * be attached and its view created.
     */
    public static void logout(UserProfileFragment fragment) {
        PrefStore preferences = new PrefStore(fragment.getActivity());
        String userID = preferences.getIdPrefs(AppState.idKey);
        String accessToken = preferences.getAccessTokenPrefs(AppState.accessTokenKey);
        if (!NetworkUtils.isNetworkAvailable(fragment.getActivity(), true)) {

            // The offline reset clears the globals, stored values and location rows without any
            // request, so the server is not told about the sign-out.
            AppState.carTypeList.clear();
            AppState.addressList.clear();
            AppState.colorList.clear();
            AppState.serviceList.clear();
            AppState.currentUserId = "";
            AppState.userName = "";
            AppState.tripStatus = "";

            LocationDbHelper db = new LocationDbHelper(fragment.getActivity());

            preferences.setIdPrefs(AppState.idKey, "");
            preferences.setAccessTokenPrefs(AppState.accessTokenKey, "");
            preferences.setRefreshTokenPrefs(AppState.refreshTokenKey, "");
            preferences.setTicketIdPrefs(AppState.ticketIdKey, "");
            preferences.setUpdatePrefs(AppState.updatePrefKey, "false");
            preferences.setHowPrefs(AppState.howKey, "");
            preferences.setTripPrefs(AppState.tripKey, "");
            preferences.setShowServicesPrefs(AppState.showServicesKey, "");
            preferences.setShowJobsPrefs(AppState.showJobsKey, "");
            preferences.setTypePrefs(AppState.typeKey, "");
            preferences.setVerifiedPrefs(AppState.verifiedKey, "");
            preferences.setNamePrefs(AppState.nameKey, "");
            preferences.setEmailPrefs(AppState.emailKey, "");
            preferences.setCountryPrefs(AppState.countryKey, "");
            preferences.setChangePasswordPrefs(AppState.changePasswordKey, "");

            preferences.setServicesPrefs(AppState.servicesKey, "");
            preferences.setAddressesPrefs(AppState.addressesKey, "");
            preferences.setCancelTicketPrefs(AppState.cancelTicketKey, "");
            preferences.setStatusTicketPrefs(AppState.statusTicketKey, "");
            preferences.setUsersPrefs(AppState.usersKey, "");
            preferences.setUnitTypePrefs(AppState.unitTypeKey, "");
            preferences.setDeclineReasonPrefs(AppState.declineReasonKey, "");
            preferences.setShowTrackingPrefs(AppState.showTrackingKey, "");
            preferences.setShowMessagePrefs(AppState.showMessageKey, "");
            preferences.setShowTripPrefs(AppState.showTripKey, "");
            preferences.setOffDaysPrefs(AppState.offDaysKey, "");

            db.clearLocations();

            // The login screen becomes the root of a cleared task, as in the online path.
            Intent intent = new Intent(fragment.getActivity(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            fragment.startActivity(intent);

        } else {
            fragment.progressBar.setVisibility(View.VISIBLE);
            // fragment.new is required because LogoutTask is an inner class tied to a fragment
            // instance, and a static method has no this to supply.
            LogoutTask logoutTask = fragment.new LogoutTask();
            // Builds the sign-out URL from the stored values as they are, for example
            // Logout?loggedInUserID=12&accessToken=abc.
            logoutTask.execute("https://api.portal.example:8017/mobile/Logout?" + "loggedInUserID=" + userID + "&accessToken=" + accessToken);
        }
    }

    // Method to read in the data from an HTTP response
    public static String readStream(UserProfileFragment fragment, InputStream in) {
        // Collects the body line by line and joins the lines without separators, so a reply spread
        // over three lines comes back as one line. JSON still parses because line breaks between
        // tokens are only whitespace. Decoding uses the platform default charset. On IOException
        // the text read so far is returned, and the reader, which wraps the connection stream, is
        // closed in finally.
        BufferedReader reader = null;
        StringBuffer response = new StringBuffer();

        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line;

            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return response.toString();
    }

    public static final int DEFAULT_CODE = 0;

    /**
     * Asks for camera plus external storage read and write in one Dexter request. Results go to
     * PermissionsListener2 and request errors to PermissionErrorListener, each holding the
     * fragment. onSameThread delivers the callbacks on the calling thread, here the UI thread of
     * the click handler.
     */
    public static void requestPermissions(final UserProfileFragment fragment) {
        Dexter.withActivity(fragment.getActivity())
                .withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                .withListener(new PermissionsListener2(fragment))
                .withErrorListener(new PermissionErrorListener(fragment))
                .onSameThread()
                .check();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The keyboard is hidden first. Only request code 1, the camera launch, is handled, and
        // the picture is taken from photoUri rather than from data.
        DialogUtils.hideKeyboard(getActivity());
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            try {

                Uri filePath = photoUri;

                // Size in KiB from the file at the Uri's path, by integer division: 2,560,000
                // bytes gives 2500. The value goes to a string and back to an int.
                String photoPath = photoUri.getPath();
                File fileExist = new File(photoPath);
                long fileSize = fileExist.length() / 1024;
                String sizeAsString = String.valueOf(fileSize);
                int intImageSize = Integer.parseInt(sizeAsString);

                // The image is read through the content resolver using photoUri, which the click
                // handler stored before starting the camera and the saved state keeps if the
                // fragment was recreated in between.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), filePath);
                // The picture is JPEG-compressed twice at quality 10: once in compressBitmap,
                // which returns a decoded bitmap of the same size, and again here into the bytes
                // that are uploaded.
                bitmap = compressBitmap(bitmap);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 10, baos);


                byte[] imageBytes = baos.toByteArray();

                // Base64.DEFAULT wraps output lines, so the text carries newline characters, which
                // the form body later encodes.
                String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                // The user cannot cancel the wait dialog; closing it is left to the upload task's
                // result handling.
                waitDialog.setCancelable(false);
                waitDialog.show();
                // set before the upload starts, the background task reads it
                photoBase64 = encodedImage;
                // execute returns at once and the task runs later, so the steps below proceed
                // while the upload is in flight. They do not touch photoBase64.
                new ProfilePictureUploadTask().execute();
                // The DATA column gives the file path behind the MediaStore row, and that file is
                // deleted once the upload holds its own Base64 copy. If the query finds no row,
                // picturePath stays null, new File(null) throws, and the catch ends the handler.
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().getContentResolver().query(photoUri, proj, null, null, null);
                int column_index = -1;
                String picturePath = null;
                if (cursor.moveToFirst()) {
                    column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    picturePath = cursor.getString(column_index);
                }
                cursor.close();
                new File(picturePath).delete();
            } catch (Exception e) {
            }


        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 10 and decodes it back, which reduces detail but keeps
     * width and height; both log lines report the same pair, for example 3000 4000. The result is
     * a new bitmap, and the original is not recycled.
     */
    public Bitmap compressBitmap(Bitmap original) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        original.compress(Bitmap.CompressFormat.JPEG, 10, out);
        Bitmap decoded = BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));

        Log.e("Original   dimensions", original.getWidth() + " " + original.getHeight());
        Log.e("Compressed dimensions", decoded.getWidth() + " " + decoded.getHeight());

        return decoded;
    }

    /**
     * Deletes a file, or deletes a directory depth-first after all its children. The first child
     * that cannot be deleted stops the walk with false and leaves the rest in place. A null
     * argument, or a path that is neither file nor directory, such as one that does not exist,
     * gives false.
     */
    public static boolean deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();

            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(fileOrDirectory, children[i]));

                if (!success) {
                    return false;
                }
            }

            // The directory is now empty, so delete it
            return fileOrDirectory.delete();
        } else if (fileOrDirectory != null && fileOrDirectory.isFile()) {
            return fileOrDirectory.delete();
        } else {
            return false;
        }
    }

    /**
     * Posts the encoded photo with the access token, then on the UI thread loads the picture the
     * server now holds into profileImage. It reads photoBase64 and writes uploadResponse,
     * accessToken and userId on the fragment.
     */
    public class ProfilePictureUploadTask extends AsyncTask<Void, Void, Void> {

        // outer fragment, read by ProImageSaveCallback
        final UserProfileFragment outer = UserProfileFragment.this;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Cleared so that a reply left from an earlier upload cannot be taken for this one.
            uploadResponse = "";
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                // Token and user id are read again just before posting, so a token stored by
                // TokenRefreshTask is used. Only the token and the image go into the form.
                accessToken = preferences.getAccessTokenPrefs(AppState.accessTokenKey);
                userId = preferences.getIdPrefs(AppState.idKey);

                String paramName = "accessToken";
                String paramValue = accessToken;
                String paramName2 = "photoBase64";
                String paramValue2 = photoBase64;

                // FormBody sends form-urlencoded fields and escapes the plus signs, slashes,
                // equals signs and newlines in the Base64 text.
                FormBody formBody = new FormBody.Builder()
                        .add(paramName, paramValue)
                        .add(paramName2, paramValue2)
                        .build();


                // ApiClient.post returns the reply text. An IOException leaves uploadResponse
                // empty, which onPostExecute reports as a server error.
                uploadResponse = ApiClient.post(formBody, "https://api.portal.example:8017/mobile/ChangeProfilePicture?");
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // An empty reply skips parsing: the dialog is dismissed and the server-error message
            // follows.
            if (uploadResponse != "") {
                try {

                    JSONObject obj = new JSONObject(uploadResponse);
                    String statusMessage = obj.optString("StatusMessage");
                    int statusCode = obj.optInt("StatusCode");

                    // StatusCode 200 means the upload was accepted and the reply names the new
                    // picture. 400 and any other code, including 0 when the field is missing,
                    // dismiss the dialog and show the server's StatusMessage.
                    switch (statusCode) {
                        case 200:
                            // The picture id from the reply becomes the GUID in the attachment
                            // URL, for example GUID=ab12, with a token and user id read again from
                            // a new PrefStore.
                            String activityGUID = obj.optString("ProfilePictureGUID");

                            preferences = new PrefStore(getActivity());
                            accessToken = preferences.getAccessTokenPrefs(AppState.accessTokenKey);
                            userId = preferences.getIdPrefs(AppState.idKey);

                            String proImageUrl = "https://api.portal.example:8017/mobile/ViewAttachment?&loggedInUserID="
                                    + userId + "&accessToken=" + accessToken
                                    + "&GUID=" + activityGUID;

                            // ProImageSaveCallback receives this task, which exposes the outer
                            // fragment, and the URL that was loaded.
                            Picasso.get().load(proImageUrl).into(profileImage, new ProImageSaveCallback(this, proImageUrl));


                            break;

                        case 400:
                        default:
                            waitDialog.dismiss();
                            DialogUtils.showDialog(getActivity(), statusMessage, "OK");
                            break;
                    }
                    // On 200 the wait dialog is not dismissed here; the Picasso callback is the
                    // next step. Every other status closes it and shows the server's message.
                    return;
                } catch (JSONException e) {
                    // Malformed JSON closes the dialog and falls through to the server-error
                    // message below.
                    waitDialog.dismiss();
                    e.printStackTrace();
                }
            } else {
                waitDialog.dismiss();
            }

            // Reached only for an empty reply or unparsable JSON. The button label passed here is
            // an empty string.
            DialogUtils.showDialog(getActivity(), getString(R.string.server_error), "");

        }

    }

    /**
     * Blocking wait dialog that shows the app logo inside an arched progress bar. Its view is
     * built in onCreate, which the platform calls when the dialog is first shown.
     */
    public class PleaseWaitDialog extends Dialog {

        public PleaseWaitDialog(@NonNull Context context, String message) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The title feature is removed before setContentView, the order the window requires
            // for feature requests.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_please_waiting);

            ArchedImageProgressBar archedImageProgressBar = findViewById(R.id.progressBar9);
            // The logo is decoded from resources each time the dialog is created. The circle, arch
            // and style values that follow set the bar's look.
            archedImageProgressBar.setProgressImage(BitmapFactory.decodeResource(getResources(), R.drawable.logo), 18.0f);
            archedImageProgressBar.setCircleSize(24f);
            archedImageProgressBar.setArchSize(26.75f);
            StringUtils.styleProgressBar("#FFFFFFFF", archedImageProgressBar, "#FF5100", 210, 8.85f, 6);
        }
    }

}
