package com.norvarix.tmf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.karumi.dexter.Dexter;
import com.norvarix.tmf.activity.LoginActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.ApiClient;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.list.AttachmentAdapter;
import app.listeners.MultiplePermissionsCallback;
import app.listeners.PermissionErrorToastListener;
import app.network.NetworkUtils;
import app.ticket.TicketAttachmentFragment;
import me.shaohui.advancedluban.Luban;
import me.shaohui.advancedluban.OnCompressListener;

/**
 * The attachments of one inspection report item (its id in the "itemID" extra, from
 * NewCheckListItem). The list uses the ticket attachment adapter, which views, downloads and
 * deletes a file by its GUID and calls reload after a delete. The add icon takes a photo or picks
 * one from the gallery (asking for the camera and storage permissions with Dexter through
 * MultiplePermissionsCallback and PermissionErrorToastListener), shrinks it to maxSizeKb and
 * uploads it to the item.
 */
public class InspectionItemAttachments extends AppCompatActivity {
    public ArrayList<HashMap<String, String>> attachments = new ArrayList<>();
    public AttachmentAdapter adapter;
    public RecyclerView recyclerView;
    public TextView titleView, emptyView;
    public ImageView backImage, addImage;
    public ProgressBar progressBar;
    public PrefStore prefs;
    public String itemId = "";
    public Uri photoUri;
    public int maxSizeKb = 512;
    public String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    public int permissionRequestCode = 1;
    // The last picked file, kept so an upload that got 401 can be sent again after the refresh.
    public String pendingPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_item_attachments);
        getSupportActionBar().hide();
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(this.getResources().getColor(R.color.black));

        backImage = (ImageView) findViewById(R.id.imageView10);
        addImage = (ImageView) findViewById(R.id.imageView100);
        titleView = (TextView) findViewById(R.id.textView11);
        emptyView = (TextView) findViewById(R.id.textView151);
        progressBar = (ProgressBar) findViewById(R.id.progressBar19);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        titleView.setText(R.string.attachments);
        // The adapter shows its delete progress on TicketAttachmentFragment's bar.
        TicketAttachmentFragment.progressBar = progressBar;

        // The camera writes to a file:// Uri, which the default VM policy refuses to pass on.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        prefs = new PrefStore(getApplicationContext());
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("itemID") != null) {
            itemId = extras.getString("itemID");
        }

        adapter = new AttachmentAdapter(this, attachments, this::reload);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        addImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ImagePickerDialog(InspectionItemAttachments.this).show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        TicketAttachmentFragment.progressBar = progressBar;
        reload();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoUri", photoUri);
    }

    public final void reload() {
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        new AttachmentsTask().execute("https://inspections.example:8017/mobile/GetInspectionReportItemAttachments?accessToken="
                + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&itemID=" + itemId);
    }

    /** Refreshes the tokens, then runs retry; a rejected refresh signs the user out. */
    public final void refreshToken(Runnable retry) {
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        new RefreshTokenTask(retry).execute("https://inspections.example:8017/mobile/RefreshToken?accessToken="
                + prefs.getAccessTokenPrefs(AppState.accessTokenKey) + "&refreshToken=" + prefs.getRefreshTokenPrefs(AppState.refreshTokenKey));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        try {
            String path = null;
            if (requestCode == 1) {
                path = photoUri.getPath();
            } else if (requestCode == 2) {
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(data.getData(), filePathColumn, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    path = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                    cursor.close();
                } else {
                    path = data.getData().getPath();
                }
            }
            if (path != null) {
                attachFile(new File(path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            DialogUtils.showDialog(this, getString(R.string.service_not_available), "OK");
        }
    }

    /**
     * Uploads the picture as it is when it is within maxSizeKb; a larger one is compressed first
     * and refused with the size message when it is still too large.
     */
    public final void attachFile(File file) {
        if (file.length() / 1024 <= maxSizeKb) {
            uploadFile(file.getAbsolutePath());
            return;
        }
        Luban compressor = Luban.compress(this, file);
        compressor.setMaxSize(maxSizeKb);
        compressor.putGear(Luban.CUSTOM_GEAR);
        compressor.launch(new OnCompressListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(File compressed) {
                if (compressed.length() / 1024 > maxSizeKb) {
                    DialogUtils.showDialog(InspectionItemAttachments.this, getString(R.string.maximum_allowed_size) + maxSizeKb + getString(R.string.kb), "");
                } else {
                    uploadFile(compressed.getAbsolutePath());
                }
            }

            @Override
            public void onError(Throwable e) {
                DialogUtils.showDialog(InspectionItemAttachments.this, getString(R.string.service_not_available), "OK");
            }
        });
    }

    public final void uploadFile(String path) {
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        pendingPath = path;
        progressBar.setVisibility(View.VISIBLE);
        new UploadTask().execute(path);
    }

    /** The file's bytes in Base64, or null when it cannot be read. */
    public static String encodeFile(String path) {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (InputStream input = new FileInputStream(file)) {
            int offset = 0;
            int read;
            while (offset < data.length && (read = input.read(data, offset, data.length - offset)) > 0) {
                offset += read;
            }
            return Base64.encodeToString(data, 0, offset, Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readStream(InputStream in) {
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer.toString();
    }

    /** The body of a GET when the HTTP status is 200, else null. */
    public static String fetch(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return readStream(connection.getInputStream());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public class AttachmentsTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            progressBar.setVisibility(View.GONE);
            if (response == null) {
                DialogUtils.showDialog(InspectionItemAttachments.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        attachments.clear();
                        JSONArray array = json.getJSONArray("Attachments");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject file = array.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("GUID", file.getString("GUID"));
                            map.put("FileName", file.getString("FileName"));
                            map.put("CreatedOn", file.optString("CreatedOn"));
                            map.put("IsDocument", String.valueOf(file.optBoolean("IsDocument")));
                            map.put("ShowDeleteAttachment", String.valueOf(file.optBoolean("ShowDeleteAttachment")));
                            attachments.add(map);
                        }
                        emptyView.setVisibility(attachments.isEmpty() ? View.VISIBLE : View.GONE);
                        recyclerView.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);
                        adapter.notifyDataSetChanged();
                        break;
                    case 400:
                        DialogUtils.showSimpleDialog(InspectionItemAttachments.this, json.optString("StatusMessage"));
                        break;
                    case 401:
                        refreshToken(InspectionItemAttachments.this::reload);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(InspectionItemAttachments.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /**
     * Posts one picture to the item as a form, with the attachment list in the form
     * NewCheckListItem sends for a new item: "[{attachment.jpg,BASE64}]".
     */
    public class UploadTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... paths) {
            String encoded = encodeFile(paths[0]);
            if (encoded == null) {
                return null;
            }
            okhttp3.FormBody.Builder formBuilder = new okhttp3.FormBody.Builder();
            formBuilder.add("accessToken", prefs.getAccessTokenPrefs(AppState.accessTokenKey));
            formBuilder.add("itemID", itemId);
            formBuilder.add("attachments", "[{attachment.jpg," + encoded + "}]");
            try {
                return ApiClient.post(formBuilder.build(), "https://inspections.example:8017/mobile/AddInspectionReportItemAttachment?");
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onPostExecute(String response) {
            progressBar.setVisibility(View.GONE);
            if (response == null) {
                DialogUtils.showDialog(InspectionItemAttachments.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        pendingPath = null;
                        reload();
                        break;
                    case 400:
                        DialogUtils.showSimpleDialog(InspectionItemAttachments.this, json.optString("StatusMessage"));
                        break;
                    case 401:
                        final String path = pendingPath;
                        refreshToken(new Runnable() {
                            @Override
                            public void run() {
                                uploadFile(path);
                            }
                        });
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(InspectionItemAttachments.this, getString(R.string.server_error), "");
            }
        }
    }

    public class RefreshTokenTask extends AsyncTask<String, Void, String> {
        public final Runnable retry;

        public RefreshTokenTask(Runnable retry) {
            this.retry = retry;
        }

        @Override
        public String doInBackground(String... urls) {
            return fetch(urls[0]);
        }

        @Override
        public void onPostExecute(String response) {
            progressBar.setVisibility(View.GONE);
            if (response == null) {
                DialogUtils.showDialog(InspectionItemAttachments.this, getString(R.string.service_not_available), "OK");
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                switch (json.optInt("StatusCode")) {
                    case 200:
                        prefs.setAccessTokenPrefs(AppState.accessTokenKey, json.getString("AccessToken"));
                        prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, json.getString("RefreshToken"));
                        retry.run();
                        break;
                    case 400:
                        prefs.setIdPrefs(AppState.idKey, "");
                        Intent intent = new Intent(InspectionItemAttachments.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtils.showDialog(InspectionItemAttachments.this, getString(R.string.service_not_available), "OK");
            }
        }
    }

    /** Camera or gallery, as in NewCheckListItem's picker. */
    public class ImagePickerDialog extends Dialog {
        public Button cameraButton, galleryButton;

        public ImagePickerDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_picker);
            cameraButton = (Button) findViewById(R.id.btn_image);
            galleryButton = (Button) findViewById(R.id.button21);

            galleryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    boolean granted = true;
                    for (String permission : permissions) {
                        if (androidx.core.content.ContextCompat.checkSelfPermission(InspectionItemAttachments.this, permission) != 0) {
                            granted = false;
                            break;
                        }
                    }
                    if (!granted) {
                        androidx.core.app.ActivityCompat.requestPermissions(InspectionItemAttachments.this, permissions, permissionRequestCode);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 2);
                    }
                }
            });

            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    if (getContext().checkCallingOrSelfPermission(Manifest.permission.CAMERA) == 0) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        photoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "pic_" + System.currentTimeMillis() + ".jpg"));
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        startActivityForResult(intent, 1);
                    } else {
                        Dexter.withActivity(InspectionItemAttachments.this)
                                .withPermissions(
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                ).withListener(new MultiplePermissionsCallback(InspectionItemAttachments.this))
                                .withErrorListener(new PermissionErrorToastListener(InspectionItemAttachments.this))
                                .onSameThread()
                                .check();
                    }
                }
            });
        }
    }
}
