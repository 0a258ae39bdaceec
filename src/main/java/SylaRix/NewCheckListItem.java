/*
 * An Android screen that either collects a new inspection checklist item and posts it to the
 * server, or shows an existing item read-only with a bottom sheet of actions, depending on the
 * "tag" intent extra. onCreate binds the views and starts background GET tasks that fill the
 * service and floor spinners, and it also builds a fixed priority list. The save button validates
 * the form and runs AddItemTask, while the comment dialogs send pending, complete or ignore
 * requests through their own tasks. Attachments return through onActivityResult from the camera,
 * the gallery or a document pick, are shrunk with Luban when over 512 KB, and are base64-encoded
 * into the attachments list shown by the RecyclerView. Most tasks branch on the JSON StatusCode of
 * the reply: 200 succeeds, 400 shows the server message, and 401 refreshes the tokens, through
 * RefreshTokenTask for the GET tasks or through RefreshSessionTask for the item post, which then
 * repeats the post.
 */
package SylaRix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.karumi.dexter.Dexter;
import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;
import com.norvarix.tmf.InspectionItemAttachments;
import com.norvarix.tmf.InspectionItemNotes;
import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;

import app.callback.PairConsumer;
import app.checklist.ui.AttachmentAdapter;
import app.checklist.ui.NewItemClickListener;
import app.checklist.ui.EmptyClickListener;
import app.checklist.ui.OpenDialogClickListener;
import app.checklist.ui.ItemArrayAdapter;
import app.checklist.ui.NameValue;
import app.checklist.ui.ShowDialogClickListener;
import app.checklist.ui.PermissionErrorListener;
import app.checklist.ui.PermissionsListener;
import app.checklist.ui.ResetConfirmClickListener;
import app.checklist.ui.RemoveItemListener;
import app.common.ApiClient;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import me.shaohui.advancedluban.OnCompressListener;

import app.network.NetworkUtils;

import app.util.StringUtils;

import app.listeners.AttachmentListener;

/**
 *
 * Adds a checklist item to a project or shows an existing one
 *
 */
public class NewCheckListItem extends AppCompatActivity implements AttachmentListener, PairConsumer {

    public ImageView backImage;
    public Spinner floorSpinner, serviceSpinner, prioritySpinner;
    public TextView floorText, unitText, categoryText, detailsText, priorityText, ticketIdText, notesLabel, attachmentsLabel, titleText;
    public EditText unitNumberInput, detailsInput;
    public AppCompatButton saveButton, cancelButton, actionButton, pendingButton;
    public RecyclerView attachmentsView;
    /**
     * Options for the service spinner, rebuilt by LoadServicesTask on each successful reply. Slot
     * 0 is a blank placeholder whose id is "0", followed by one entry per service in reply order.
     */
    public NameValue[] serviceOptions;
    /**
     * Options for the floor spinner, filled by LoadFloorsTask. The floor listener indexes this
     * array by spinner position. It stays null until the floors reply arrives, which is also when
     * the spinner first gets an adapter and can report a selection.
     */
    public NameValue[] floorOptions;
    /**
     * The four fixed priority entries built in onCreate; the priority listener copies the selected
     * entry's value into priority.
     */
    public NameValue[] priorityOptions;
    /**
     * Form and session state shared by listeners and tasks. serviceId starts at "0" and
     * floorNumber and priority at "", which are the values the placeholders give, so the save
     * checks treat an untouched spinner as no choice. responseJson holds the last reply text of
     * AddItemTask or RefreshSessionTask. itemId and status come from the launching intent.
     * encodedAttachment is the base64 text of the last file read by addAttachment.
     */
    public String serviceId = "0", floorNumber = "", responseJson = "", accessToken, userId, itemId = "", status, encodedAttachment = "", priority = "";
    /**
     * Adapter of the service spinner; the service listener reads its items array by position to
     * get the chosen id.
     */
    public ItemArrayAdapter serviceAdapter;
    public AttachmentAdapter attachmentsAdapter;
    /**
     * Shared progress dialog. It is shown before each form post or token refresh and dismissed in
     * the onPostExecute of every task, so one instance spans a whole request chain such as post,
     * refresh and repost.
     */
    public WaitingDialog waitingDialog;
    public SuccessDialog successDialog;
    public PrefStore prefs;
    public ImageView addAttachmentImage, attachImage, notesImage, addImage;
    public LinearLayout actionLayout, saveLayout, ignoreLayout, removeLayout, completedLayout, createTicketLayout, pendingLayout, floorLayout,
            priorityLayout, serviceLayout, newItemLayout;
    /**
     * Which actions the bottom sheet offers, read once from boolean extras. Bundle.getBoolean
     * returns false for a missing key, so leaving a key out hides that action.
     */
    public boolean showIgnore, showRemove, showCompleted, showTicket, allowAddAttachment, showMakeItPending;
    /**
     * Holds the "tag" extra. Only the exact value "create" selects the new-item form; any other
     * value opens the read-only view of an existing item.
     */
    public String itemTag = "";

    /**
     * Shown priority names in spinner order after the blank entry: medium, high, low.
     */
    public List<String> priorityNames = new ArrayList<>();
    /**
     * Bottom sheet of item actions. It is built once in onCreate, and its content view is set
     * again on every tap of the action button.
     */
    public com.google.android.material.bottomsheet.BottomSheetDialog actionsDialog;
    public ConstraintLayout creatorNotesLayout;
    public final static int PERMISSION_ALL = 0;
    /**
     * Target file of the camera capture. It is set just before the camera starts and read back in
     * onActivityResult for request code 1. onSaveInstanceState keeps it across recreation.
     */
    public Uri photoUri;
    /**
     * Briefly holds the gallery file path during request code 2, and otherwise holds the base64
     * text returned by the last addAttachment call.
     */
    public String attachmentData = "";
    /**
     * Attachments queued for the next save, one map per file with keys name, type, base64 and
     * path. addAttachment appends, removeAttachment deletes by index, and AddItemTask clears the
     * list after each post.
     */
    public ArrayList<HashMap<String, String>> attachments = new ArrayList<HashMap<String, String>>();
    /**
     * Service records parsed in onCreate from the services JSON stored in preferences, one map per
     * record with keys Id, Name, Soon, SortOrder, img and IconURL.
     */
    public ArrayList<HashMap<String, String>> menuItems = new ArrayList<HashMap<String, String>>();
    /**
     * Size limit text read from preferences and used only inside the too-large message; the limit
     * actually applied is maxSizeKb.
     */
    public String maxFileSizeText = "";
    /**
     * Size limit in KB, set to 512 in onCreate. Files at or under it are attached as they are;
     * larger ones go through Luban first and are rejected if they are still larger.
     */
    public int maxSizeKb;
    /**
     * Attachments text sent as the attachments form field. The save handler builds it from the
     * attachments list before starting AddItemTask.
     */
    public String attachmentsJson = "";
    /**
     * Request code passed with the storage permission request that the gallery button makes.
     */
    public int permissionRequestCode = 1;
    /**
     * Storage permissions that must all be granted before the gallery picker is opened.
     */
    public String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Holds the "NotesCount" extra, which is shown as the text of the pending button. A missing
     * key reads as 0 and hides the button.
     */
    public int notesCount = 0;
    /**
     * Reads the whole stream line by line and joins the lines with no separator, so line breaks
     * are dropped. Outside string values, a line break in JSON is only whitespace, so the joined
     * reply still parses. An IOException is printed and the text read so far is returned. The
     * reader is closed in the finally block on both paths.
     */
    public static String readStream(NewCheckListItem newCheckList, InputStream is) {
        StringBuffer b = new StringBuffer();
        String line ;
        BufferedReader r = null;
        try {
            // InputStreamReader without a charset uses the platform default, which is UTF-8 on
            // Android.
            r = new BufferedReader(new InputStreamReader(is));
            while ((line = r.readLine()) != null){
                b.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if(r != null){ r.close(); }
            }catch ( IOException e){ e.printStackTrace(); }
        }
        return b.toString();
    }

    // Query values are percent-encoded so a comment cannot add or cut request parameters
    private static String encodeQueryValue(String value) {
        try {
            // Uses UTF-8 form encoding: spaces become "+" and reserved characters become percent
            // escapes, so the comment "Leak & mold" is sent as "Leak+%26+mold".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this fallback, which returns the text
            // unencoded, is not reached in practice.
            return value;
        }
    }

    /**
     * Stores photoUri so that, if the system destroys and recreates this activity while the camera
     * app is in front, onCreate can restore it and the camera result can still find the captured
     * file.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoUri", photoUri);
    }

    /**
     * Receives the file that was picked or captured for an attachment. Request code 1 is the
     * camera, 2 is the gallery, and 3 is a document pick whose Uris arrive in the "SELECTED_DOCS"
     * extra. Each branch finds a local file path and attaches the file directly when its size in
     * whole KB is at most maxSizeKb; otherwise it compresses the file with Luban and attaches the
     * result. Any exception inside a branch is swallowed and nothing is added.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DialogUtils.hideKeyboard(this);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1)
            try {
                // photoUri is a file Uri made with Uri.fromFile, so its path is the absolute path
                // of the file the camera was told to write. A cancelled capture leaves no file
                // there, so addAttachment cannot open it and adds nothing.
                File f = new File(photoUri.getPath());
                // Size in whole KB by integer division. For example, 524,288 bytes gives 512 and
                // is attached as is, while 525,312 bytes gives 513 and goes to compression.
                int file_size = Integer.parseInt(String.valueOf(f.length() / 1024));
                if (file_size <= maxSizeKb) {
                    attachmentData = addAttachment(f.getAbsolutePath(), "1");
                } else {
                    // Luban compresses the image in the background with maxSizeKb as its target
                    // size under the custom gear. launch returns at once, and the listener below
                    // reports the outcome later on the callback.
                    me.shaohui.advancedluban.Luban compressor = me.shaohui.advancedluban.Luban.compress(this, f);
                    compressor.setMaxSize(maxSizeKb);
                    compressor.putGear(me.shaohui.advancedluban.Luban.CUSTOM_GEAR);
                    compressor.launch(new OnCompressListener() {
                                @Override
                                public void onSuccess(File file) {
                                    // The compressed file is measured again in the same way
                                    // because compression may not reach the target. A file that is
                                    // still over the limit is not attached, and the maximum-size
                                    // message is shown instead.
                                    int file_size = Integer.parseInt(String.valueOf(file.length() / 1024));
                                    if (file_size > maxSizeKb) {
                                        DialogUtils.showDialog(NewCheckListItem.this, getString(R.string.maximum_allowed_size) + maxFileSizeText + getString(R.string.kb),"");
                                    }
                                    else {
                                        attachmentData = addAttachment(file.getAbsolutePath(), "1");
                                    }
                                }

                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // A compression failure shows the service-not-available
                                    // message and adds no attachment.
                                    DialogUtils.showDialog(NewCheckListItem.this, getString(R.string.service_not_available),"OK");
                                }
                            });
                }
            } catch (Exception ignored) {
            }

        // Gallery result. A cancelled pick gives a null Intent, so data.getData() throws, the
        // catch below swallows the exception, and nothing is added.
        if (requestCode == 2)
            try {
                Uri uri = data.getData();
                {
                    // The media store's DATA column gives the file path of the picked image. That
                    // path is stored in attachmentData until addAttachment replaces it with the
                    // base64 text.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    // Get the cursor
                    Cursor cursor = NewCheckListItem.this.getContentResolver().query(uri, filePathColumn, null, null, null);
                    // Move to first row
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    attachmentData = cursor.getString(columnIndex);
                    cursor.close();
                }
                File f = new File(attachmentData);
                int file_size = Integer.parseInt(String.valueOf(f.length() / 1024));
                if (file_size <= maxSizeKb) {
                    attachmentData = addAttachment(f.getAbsolutePath(), "1");
                } else {
                    me.shaohui.advancedluban.Luban compressor = me.shaohui.advancedluban.Luban.compress(this, f);
                    compressor.setMaxSize(maxSizeKb);
                    compressor.putGear(me.shaohui.advancedluban.Luban.CUSTOM_GEAR);
                    compressor.launch(new OnCompressListener() {
                                @Override
                                public void onSuccess(File file) {
                                    int file_size = Integer.parseInt(String.valueOf(file.length() / 1024));
                                    if (file_size > maxSizeKb) {
                                        DialogUtils.showDialog(NewCheckListItem.this, getString(R.string.maximum_allowed_size) + maxFileSizeText + getString(R.string.kb),"");
                                    }
                                    else {
                                        attachmentData = addAttachment(file.getAbsolutePath(), "1");
                                    }
                                }

                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    DialogUtils.showDialog(NewCheckListItem.this, getString(R.string.service_not_available),"OK");
                                }
                            });
                }
            } catch (Exception ignored) {
            }

        // Document pick. Only the first Uri of the "SELECTED_DOCS" list is read; any further
        // entries in the list are not attached.
        if (requestCode==3) {
            try {
                String filePath ="";
                List<Uri> files = new ArrayList<>();
                files.addAll(data.getParcelableArrayListExtra("SELECTED_DOCS"));
                Uri uri = files.get(0);
                Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
                // A null cursor means no provider answered the query, so the Uri's own path is
                // taken as the file path. Otherwise the DATA column of the first row is used. If
                // that column is absent, getString fails and the catch drops the pick.
                if (returnCursor == null) {
                    filePath = uri.getPath();
                } else {
                    returnCursor.moveToFirst();
                    int nameIndex = returnCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                    filePath = returnCursor.getString(nameIndex);
                    returnCursor.close();
                }
                File file = new File(filePath);
                int file_size = Integer.parseInt(String.valueOf(file.length() / 1024));
                if (file_size <= maxSizeKb) {
                    // Documents are added with type "2", which addAttachment names attachment.pdf;
                    // the two image branches use type "1" and attachment.jpg.
                    attachmentData = addAttachment(filePath, "2");
                } else {
                    // Oversized documents take the same Luban path as images, and the result is
                    // attached with type "2" only if it then fits the limit.
                    me.shaohui.advancedluban.Luban compressor = me.shaohui.advancedluban.Luban.compress(this, file);
                    compressor.setMaxSize(maxSizeKb);
                    compressor.putGear(me.shaohui.advancedluban.Luban.CUSTOM_GEAR);
                    compressor.launch(new OnCompressListener() {
                                @Override public void onSuccess(File file) {
                                    int file_size = Integer.parseInt(String.valueOf(file.length()/1024));
                                    if (file_size>maxSizeKb) {
                                        DialogUtils.showDialog(NewCheckListItem.this, getString(R.string.maximum_allowed_size) + maxFileSizeText + getString(R.string.kb),"");
                                    }
                                    else {
                                        attachmentData = addAttachment(file.getAbsolutePath(), "2");
                                    }
                                }

                                @Override public void onStart() { }

                                @Override public void onError(Throwable e) {
                                    DialogUtils.showDialog(NewCheckListItem.this, getString(R.string.service_not_available),"OK");
                                }
                            });
                }
            } catch (Exception ignored) {}
        }
    }


    /**
     * Builds the screen in one of two modes chosen by the "tag" extra, starts the services and
     * floors requests, fills the fixed priority list, and wires every button. The launching Intent
     * must carry extras, because getExtras() is used without a null check. Spinner selections only
     * update fields here; nothing is sent until the save button or an action dialog starts a task.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // On recreation, this restores the camera target saved in onSaveInstanceState;
        // onActivityResult is delivered after onCreate, so the target is in place when the result
        // arrives.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
        }
        setContentView(R.layout.activity_new_check_list_item);
        // The action bar is hidden; the back arrow and the title are views in the layout.
        getSupportActionBar().hide();
        Window window = getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the window paint the status bar itself, which
        // setStatusBarColor needs in order to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(this.getResources().getColor(R.color.black));

        // Each field below is bound to the layout id shown; for example, the floor spinner is
        // bound to editTextTextSubject and the unit input to textViewStartDate. Keep these pairs
        // in step when editing the layout.
        backImage = (ImageView)findViewById(R.id.imageView101);
        floorSpinner = (Spinner)findViewById(R.id.editTextTextSubject);
        floorText = (TextView)findViewById(R.id.editTextTextSubjectText);
        unitNumberInput = (EditText)findViewById(R.id.textViewStartDate);
        unitText = (TextView)findViewById(R.id.textViewStartDateText);
        serviceSpinner = (Spinner)findViewById(R.id.editTextTextLocation);
        categoryText = (TextView)findViewById(R.id.editTextTextLocationText);
        detailsInput = (EditText)findViewById(R.id.editTextTextPersonName);
        detailsText = (TextView)findViewById(R.id.editTextTextPersonNameText);
        saveButton = (AppCompatButton)findViewById(R.id.save);
        cancelButton = (AppCompatButton)findViewById(R.id.cancel);
        attachmentsView = (RecyclerView)findViewById(R.id.rv_view);
        addAttachmentImage = (ImageView)findViewById(R.id.imageView10);
        creatorNotesLayout = (ConstraintLayout)findViewById(R.id.creatorNotes);
        findViewById(R.id.view280);
        addImage = (ImageView)findViewById(R.id.imageView100);
        RecyclerView notesList = (RecyclerView)findViewById(R.id.rv_viewCN);
        actionLayout = (LinearLayout)findViewById(R.id.action_layout);
        saveLayout = (LinearLayout)findViewById(R.id.save_layout);
        actionButton = (AppCompatButton)findViewById(R.id.action);
        notesLabel = (TextView)findViewById(R.id.textView840);
        attachmentsLabel = (TextView)findViewById(R.id.textView84);
        titleText = (TextView)findViewById(R.id.textView11);
        newItemLayout = (LinearLayout)findViewById(R.id.new_layout);
        prioritySpinner = (Spinner)findViewById(R.id.priority);
        priorityText = (TextView)findViewById(R.id.priority_text);
        ticketIdText = (TextView)findViewById(R.id.ticket_id);
        attachImage = (ImageView)findViewById(R.id.viewAttach);
        notesImage = (ImageView)findViewById(R.id.viewNotes);
        pendingButton = (AppCompatButton)findViewById(R.id.pending);
        serviceLayout = (LinearLayout)findViewById(R.id.service_layout);
        priorityLayout = (LinearLayout)findViewById(R.id.priority_layout_1);
        floorLayout = (LinearLayout)findViewById(R.id.floor_layout);

        //////// Actions ////////
        actionsDialog = new com.google.android.material.bottomsheet.BottomSheetDialog(NewCheckListItem.this, 0);

        // Installs a VM policy with no checks enabled, replacing the default one. This keeps
        // StrictMode from rejecting the file Uri that the camera button hands to the camera app.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        prefs = new PrefStore(this);

        backImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        floorSpinner.setFocusable(false);

        // Bundle.getString returns null for a missing key, so a launch without "tag" fails at the
        // equals call further down.
        itemTag = getIntent().getExtras().getString("tag");
        String itemName = getIntent().getExtras().getString("name");

        // Initialize waiting dialog
        waitingDialog = new WaitingDialog(this, "");
        // Not cancelable: back presses and outside taps cannot close the progress dialog, so only
        // the task callbacks dismiss it.
        waitingDialog.setCancelable(false);


        // Extra keys are matched exactly, including "ShowMakeitPending" with a lower-case i. A
        // sender that uses another spelling gets false, and the pending action is hidden.
        showIgnore = getIntent().getExtras().getBoolean("ShowIgnore");
        showRemove = getIntent().getExtras().getBoolean("ShowRemove");
        showCompleted = getIntent().getExtras().getBoolean("ShowCompleted");
        showTicket = getIntent().getExtras().getBoolean("ShowTicket");
        allowAddAttachment = getIntent().getExtras().getBoolean("AllowAddAttachment");
        showMakeItPending = getIntent().getExtras().getBoolean("ShowMakeitPending");
        notesCount = getIntent().getExtras().getInt("NotesCount");


        // A count of zero hides the pending button; otherwise the button's text is the count, so 3
        // notes show "3".
        if (notesCount == 0) pendingButton.setVisibility(View.GONE);
        else {
            pendingButton.setVisibility(View.VISIBLE);
            pendingButton.setText(String.valueOf(notesCount));
        }


        // The services request is sent on every launch, in both modes, with the user id and access
        // token read just below; the reply fills the service spinner.
        LoadServicesTask getServices = new LoadServicesTask();
        prefs = new PrefStore(getApplicationContext());
        this.userId = prefs.getIdPrefs(AppState.idKey);
        this.accessToken = prefs.getAccessTokenPrefs(AppState.accessTokenKey);
        getServices.execute("https://inspections.example:8017/mobile/GetServices?loggedInUserID=" + this.userId + "&accessToken=" + this.accessToken);

        // The "ID" extra is the item id used in the view-mode title and in every action request.
        // In create mode it may be absent and then reads as null.
        itemId = getIntent().getExtras().getString("ID");

        // Create mode shows the editable form with save and cancel and hides the action area, the
        // creator notes and the read-only priority text.
        if (itemTag.equals("create")) {
            saveLayout.setVisibility(View.VISIBLE);
            actionLayout.setVisibility(View.GONE);
            creatorNotesLayout.setVisibility(View.GONE);
            titleText.setText(R.string.new_item);
            priorityText.setVisibility(View.GONE);

        } else {
            // View mode: the title is the floor-item label followed by the item id. Each input is
            // replaced by a read-only text filled from the extras, and the attachment and note
            // icons are shown.
            titleText.setText(getString(R.string.floor_item) + itemId);

            saveLayout.setVisibility(View.GONE);
            actionLayout.setVisibility(View.VISIBLE);
            String highPriority = getIntent().getExtras().getString("floor");
            String highPriority1 = getIntent().getExtras().getString("unit");
            String highPriority2 = getIntent().getExtras().getString("category");
            String highPriority3 = getIntent().getExtras().getString("details");
            status = getIntent().getExtras().getString("Status");

            floorSpinner.setVisibility(View.GONE);
            floorLayout.setVisibility(View.GONE);
            unitNumberInput.setVisibility(View.GONE);
            serviceSpinner.setVisibility(View.GONE);
            serviceLayout.setVisibility(View.GONE);
            detailsInput.setVisibility(View.GONE);
            floorText.setVisibility(View.VISIBLE);
            unitText.setVisibility(View.VISIBLE);
            categoryText.setVisibility(View.VISIBLE);
            detailsText.setVisibility(View.VISIBLE);
            addAttachmentImage.setVisibility(View.GONE);
            addImage.setVisibility(View.GONE);
            newItemLayout.setVisibility(View.VISIBLE);
            prioritySpinner.setVisibility(View.GONE);
            priorityLayout.setVisibility(View.GONE);
            priorityText.setVisibility(View.VISIBLE);
            attachImage.setVisibility(View.VISIBLE);
            notesImage.setVisibility(View.VISIBLE);

            // The texts come from the "floor", "unit", "details", "category" and "Priority"
            // extras, and the ticket text shows the "Status" extra; a missing extra shows as empty
            // text. Any exception in this block is shown as a toast, and the rest of onCreate
            // still runs.
            try {
                floorText.setText(getIntent().getExtras().getString("floor"));
                unitText.setText(getIntent().getExtras().getString("unit"));
                detailsText.setText(getIntent().getExtras().getString("details"));
                categoryText.setText(getIntent().getExtras().getString("category"));
                priorityText.setText(getIntent().getExtras().getString("Priority"));
                ticketIdText.setText(status);

                // Tapping the attachments label opens the attachments screen for this item,
                // passing the id under "itemID". The notes label below does the same for notes.
                attachmentsLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent attachmentsIntent = new Intent(NewCheckListItem.this, InspectionItemAttachments.class);
                        attachmentsIntent.putExtra("itemID", (String)itemId);
                        startActivity(attachmentsIntent);
                    }
                });

                notesLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent notesIntent = new Intent(NewCheckListItem.this, InspectionItemNotes.class);
                        notesIntent.putExtra("itemID", (String)itemId);
                        startActivity(notesIntent);
                    }
                });


            }
            catch (Exception e) {
                Toast.makeText(NewCheckListItem.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
            }


        // Stores the id of the chosen service. Position 0, the placeholder, sets it back to "0",
        // which the save check rejects.
        serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                serviceId = serviceAdapter.items[position].name;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });




        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }

        });

        // Checks the form in the order floor, service, priority, details and shows the message for
        // the first missing value. Only a complete form builds the attachments text and starts
        // AddItemTask.
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // floorNumber and priority are set only by the spinner listeners, so these checks
                // test what was last chosen rather than reading the spinners.
                if (floorNumber.equals("")) {

                    DialogUtils.showSimpleDialog(NewCheckListItem.this, getString(R.string.please_select_floor));

                } else if (serviceId.equals("0")) {

                    DialogUtils.showSimpleDialog(NewCheckListItem.this, getString(R.string.please_select_service));

                } else if (priority.equals("")) {

                    DialogUtils.showSimpleDialog(NewCheckListItem.this, getString(R.string.please_select_priority));

                } else if (detailsInput.getText().toString().equals("")) {

                    DialogUtils.showSimpleDialog(NewCheckListItem.this, getString(R.string.please_enter_details));

                } else {


                    // Each attachment becomes "{name,base64}" followed by ';'. The last ';' is cut
                    // before the brackets are added, so two files give
                    // "[{attachment.jpg,X};{attachment.pdf,Y}]".
                    StringBuilder result=new StringBuilder();
                    for(int i=0; i<attachments.size(); i++){
                        result.append("{" + attachments.get(i).get("name") + "," + attachments.get(i).get("base64") + "}");
                        result.append(';');

                    }
                    try {
                        // With an empty list the substring end is -1, so substring throws, and the
                        // empty catch leaves attachmentsJson as it was.
                        attachmentsJson = "[" + result.substring(0, result.toString().length() - 1).toString()  + "]";
                    }
                    catch (Exception r) {}


                      // A new task is created for each save because an AsyncTask instance can run
                      // only once.
                      AddItemTask addItem = new AddItemTask();
                      addItem.execute();


                }
            }

        });


        // Opens the bottom sheet of actions. On each tap the sheet content is inflated again, each
        // option is hidden according to its flag from the extras, and each option gets a listener
        // built with this activity.
        actionButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                actionsDialog.setContentView(R.layout.actions_bottom_dialog);
                ignoreLayout = (LinearLayout)actionsDialog.findViewById(R.id.ignore);
                removeLayout = (LinearLayout)actionsDialog.findViewById(R.id.remove);
                completedLayout = (LinearLayout)actionsDialog.findViewById(R.id.completed);
                createTicketLayout = (LinearLayout)actionsDialog.findViewById(R.id.createticket);
                pendingLayout = (LinearLayout)actionsDialog.findViewById(R.id.pending);

                if (!showIgnore) ignoreLayout.setVisibility(View.GONE);
                if (!showRemove) removeLayout.setVisibility(View.GONE);
                if (!showCompleted) completedLayout.setVisibility(View.GONE);
                if (!showTicket) createTicketLayout.setVisibility(View.GONE);
                if (!allowAddAttachment) addAttachmentImage.setVisibility(View.GONE);
                if (!showMakeItPending) pendingLayout.setVisibility(View.GONE);


                ignoreLayout.setOnClickListener(new OpenDialogClickListener(NewCheckListItem.this));
                removeLayout.setOnClickListener(new ResetConfirmClickListener(NewCheckListItem.this));
                completedLayout.setOnClickListener(new NewItemClickListener(NewCheckListItem.this));
                createTicketLayout.setOnClickListener(new EmptyClickListener(NewCheckListItem.this));
                pendingLayout.setOnClickListener(new ShowDialogClickListener(NewCheckListItem.this));

                actionsDialog.show();

            }

        });


        // Retrieve floors
        int selectedIndex = AppState.selectedIndex;

        // The token is read again from preferences for the floors request.
        accessToken = prefs.getAccessTokenPrefs(AppState.accessTokenKey);

        // Floors are requested with AppState.driverName sent as projectID; the reply fills the
        // floor spinner.
        LoadFloorsTask getFloors = new LoadFloorsTask();
        getFloors.execute("https://inspections.example:8017/mobile/GetProjectFloors?&accessToken=" + this.accessToken + "&projectID=" + AppState.driverName);

        // floorOptions is indexed by position here. The spinner has no adapter, and therefore
        // reports no selection, until the floors reply has filled that array.
        floorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // floorNumber receives the floor name, not its position id. The placeholder's
                // value is "", which keeps the save check failing until a real floor is chosen.
                floorNumber = floorOptions[position].value;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Four entries: a blank first entry with id "0", then 1 medium, 2 high, 3 low; the
        // value, the shown name, is what is sent as priority.
        priorityOptions = new NameValue[4];

        priorityNames.add(getString(R.string.medium));
        priorityNames.add(getString(R.string.high));
        priorityNames.add(getString(R.string.low));



        NameValue nameValue0 = new NameValue("0", "");
        NameValue nameValue1 = new NameValue("1", getString(R.string.medium));
        NameValue nameValue2 = new NameValue("2", getString(R.string.high));
        NameValue nameValue3 = new NameValue("3", getString(R.string.low));

        priorityOptions[0] = nameValue0;
        priorityOptions[1] = nameValue1;
        priorityOptions[2] = nameValue2;
        priorityOptions[3] = nameValue3;

        // The spinner starts on the blank entry, so priority stays "" until the user picks one of
        // the three names.
        ItemArrayAdapter nameValueAdapter = new ItemArrayAdapter(NewCheckListItem.this, R.layout.spinner_item, priorityOptions);
        prioritySpinner.setAdapter(nameValueAdapter);

        prioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                priority = priorityOptions[position].value;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });


        // The services JSON kept in preferences is parsed into menuItems. A record missing any of
        // the six keys throws, which ends the loop and keeps the records parsed before it.
        String responseServices = prefs.getServicesPrefs(AppState.servicesKey);


        try {
            JSONArray reportArray = new JSONArray(responseServices);
            for (int i = 0; i < reportArray.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                JSONObject reportObj = reportArray.getJSONObject(i);
                map.put("Id", reportObj.getString("ID"));
                map.put("Name", reportObj.getString("Name"));
                map.put("Soon", reportObj.getString("ComingSoon"));
                map.put("SortOrder", reportObj.getString("SortOrder"));
                map.put("img", reportObj.getString("Icon"));
                map.put("IconURL", reportObj.getString("IconURL"));
                menuItems.add(map);

            }}
        catch (JSONException e) {
            e.printStackTrace();
        }

        prefs = new PrefStore(getApplicationContext());
        // When maxFileSizePrefs is null, the limit text shown in messages is empty.
        this.maxFileSizeText = prefs.maxFileSizePrefs!= null ? prefs.maxFileSizePrefs.getString("MaxFileSize",""): "";
        // The limit is fixed at 512 KB, whatever the stored text says.
        this.maxSizeKb = 512;

        // Add Attachment
        addAttachmentImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the camera-or-gallery chooser dialog.
                new ImagePickerDialog(NewCheckListItem.this).show();
            }
        });

        RecyclerView.LayoutManager layoutManager= new LinearLayoutManager(this);
        ((LinearLayoutManager) layoutManager).setOrientation(RecyclerView.VERTICAL);
        attachmentsView.setLayoutManager(layoutManager);
        // setHasFixedSize tells RecyclerView that content changes do not alter its own size, so
        // adding or removing attachments does not re-measure the view.
        attachmentsView.setHasFixedSize(true);

        RecyclerView.ItemAnimator itemAnimator = new androidx.recyclerview.widget.DefaultItemAnimator();
        attachmentsView.setItemAnimator(itemAnimator);

        // The adapter shows the attachments list and is given a RemoveItemListener built with this
        // activity.
        attachmentsAdapter = new AttachmentAdapter(NewCheckListItem.this, attachments, new RemoveItemListener(this));
        attachmentsView.setAdapter(attachmentsAdapter);

        addImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });



        }


    /**
     * Fetches the service list with a GET and fills the service spinner. doInBackground returns
     * the body only for HTTP 200 and returns null for any other status or for an I/O error.
     * onPostExecute then branches on the StatusCode field inside the JSON, not on the HTTP status.
     */
    public class LoadServicesTask extends AsyncTask<String,Void,String> {

        public LoadServicesTask() { }

        @Override
        public String doInBackground(String... params) {
            String result=null;
            URL url = null;
            HttpURLConnection httpUrlConnection = null;

            try {
                url = new URL(params[0]);
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                if (httpUrlConnection != null) {
                    // Any HTTP status other than 200 leaves result null, which ends in the
                    // service-not-available message.
                    if (httpUrlConnection.getResponseCode()== HttpURLConnection.HTTP_OK)
                    {
                        result=readStream(NewCheckListItem.this, httpUrlConnection.getInputStream());
                    }
                }
            } catch (MalformedURLException e) { e.printStackTrace();
            } catch (IOException e) { e.printStackTrace(); }
            return result;
        }


        @Override
        public void onPostExecute(String result) {

            super.onPostExecute(result);
            waitingDialog.dismiss();

            if (result != null) {

                try {
                    JSONObject jsonObj = new JSONObject(result);

                    // optInt gives 0 when StatusCode is missing or not a number, and 0 falls to
                    // the default branch, which returns without any message.
                    String message  = jsonObj.optString("StatusMessage");
                    int code = jsonObj.optInt("StatusCode");

                    switch (code) {

                        case 200:

                            // Slot 0 holds the blank placeholder with id "0"; the services follow it.
                            JSONArray servicesArray = jsonObj.getJSONArray("Services");
                            // The size is the service count plus one for the placeholder, so two
                            // services give three entries, with the services at indexes 1 and 2.
                            serviceOptions = new NameValue[servicesArray.length() + 1];
                            NameValue nameValue0 = new NameValue("0", "");
                            serviceOptions[0] = nameValue0;

                            for (int i=0; i < servicesArray.length(); i++) {

                                JSONObject serviceObj = servicesArray.getJSONObject(i);
                                String serviceId = serviceObj.getString("ID");
                                String serviceName = serviceObj.getString("Name");
                                NameValue nameValue = new NameValue(serviceId, serviceName);
                                serviceOptions[i + 1] = nameValue;

                            }

                            serviceAdapter = new ItemArrayAdapter(NewCheckListItem.this, R.layout.spinner_item, serviceOptions);
                            serviceSpinner.setAdapter(serviceAdapter);


                            return;

                        // A 400 shows the server's own StatusMessage.
                        case 400:

                            DialogUtils.showSimpleDialog(NewCheckListItem.this, message);
                            return ;

                        // On a 401, the stored access and refresh tokens are read from their
                        // SharedPreferences files. If the device is online, the progress dialog is
                        // shown and RefreshTokenTask starts. The services request itself is not
                        // sent again.
                        case 401:

                            SharedPreferences settings = NewCheckListItem.this.getSharedPreferences("Location", 0);
                            SharedPreferences id = NewCheckListItem.this.getSharedPreferences(AppState.idKey, 0);
                            SharedPreferences type = NewCheckListItem.this.getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences accessToken = NewCheckListItem.this.getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshToken = NewCheckListItem.this.getSharedPreferences(AppState.refreshTokenKey, 0);
                            SharedPreferences name = NewCheckListItem.this.getSharedPreferences(AppState.nameKey, 0);
                            SharedPreferences mobile = NewCheckListItem.this.getSharedPreferences(AppState.mobileKey, 0);
                            SharedPreferences mode = NewCheckListItem.this.getSharedPreferences(AppState.defaultKey, 0);
                            SharedPreferences email = NewCheckListItem.this.getSharedPreferences(AppState.emailKey, 0);
                            SharedPreferences verified = NewCheckListItem.this.getSharedPreferences(AppState.verifiedKey, 0);
                            SharedPreferences country = NewCheckListItem.this.getSharedPreferences(AppState.countryKey, 0);
                            SharedPreferences services = NewCheckListItem.this.getSharedPreferences(AppState.servicesKey, 0);
                            SharedPreferences addresses = NewCheckListItem.this.getSharedPreferences(AppState.addressesKey, 0);
                            SharedPreferences cancelTicket = NewCheckListItem.this.getSharedPreferences(AppState.cancelTicketKey, 0);
                            SharedPreferences statusTicket = NewCheckListItem.this.getSharedPreferences(AppState.statusTicketKey, 0);
                            SharedPreferences users = NewCheckListItem.this.getSharedPreferences(AppState.usersKey, 0);
                            SharedPreferences unit = NewCheckListItem.this.getSharedPreferences(AppState.unitTypeKey, 0);
                            SharedPreferences colors = NewCheckListItem.this.getSharedPreferences(AppState.colorsKey, 0);
                            SharedPreferences carTypes = NewCheckListItem.this.getSharedPreferences(AppState.carTypesKey, 0);
                            SharedPreferences declineReason = NewCheckListItem.this.getSharedPreferences(AppState.declineReasonKey, 0);
                            SharedPreferences showJobs = NewCheckListItem.this.getSharedPreferences(AppState.showJobsKey, 0);
                            SharedPreferences updateTicket = NewCheckListItem.this.getSharedPreferences(AppState.updatePrefKey, 0);
                            SharedPreferences proImage = NewCheckListItem.this.getSharedPreferences("ProImagePref", 0);
                            SharedPreferences ticketId = NewCheckListItem.this.getSharedPreferences(AppState.ticketIdKey, 0);
                            SharedPreferences showMessage = NewCheckListItem.this.getSharedPreferences(AppState.showMessageKey, 0);
                            SharedPreferences showTracking = NewCheckListItem.this.getSharedPreferences(AppState.showTrackingKey, 0);
                            SharedPreferences showTrip = NewCheckListItem.this.getSharedPreferences(AppState.showTripKey, 0);
                            SharedPreferences trip = NewCheckListItem.this.getSharedPreferences(AppState.tripKey, 0);
                            SharedPreferences how = NewCheckListItem.this.getSharedPreferences(AppState.howKey, 0);
                            SharedPreferences showServices = NewCheckListItem.this.getSharedPreferences(AppState.showServicesKey, 0);
                            SharedPreferences dayOff = NewCheckListItem.this.getSharedPreferences(AppState.offDaysKey, 0);
                            SharedPreferences changePassword = NewCheckListItem.this.getSharedPreferences(AppState.changePasswordKey, 0);
                            SharedPreferences remember = NewCheckListItem.this.getSharedPreferences(AppState.rememberKey, 0);
                            SharedPreferences password = NewCheckListItem.this.getSharedPreferences(AppState.passwordKey, 0);
                            SharedPreferences logNum = NewCheckListItem.this.getSharedPreferences(AppState.logNumKey, 0);
                            SharedPreferences language = NewCheckListItem.this.getSharedPreferences(AppState.appLanguageKey, 0);
                            SharedPreferences contactTelephone = NewCheckListItem.this.getSharedPreferences(AppState.contactTelephoneKey, 0);
                            SharedPreferences contactEmail = NewCheckListItem.this.getSharedPreferences(AppState.contactEmailKey, 0);
                            SharedPreferences contactWebsite = NewCheckListItem.this.getSharedPreferences(AppState.contactWebsiteKey, 0);
                            SharedPreferences payments = NewCheckListItem.this.getSharedPreferences(AppState.paymentsKey, 0);
                            SharedPreferences invoices = NewCheckListItem.this.getSharedPreferences(AppState.showInvoicesKey, 0);
                            SharedPreferences fileSize = NewCheckListItem.this.getSharedPreferences("MaxFileSize", 0);
                            // A missing token key reads as "".
                            String accessTokenValue = accessToken != null ?
                                    accessToken.getString(AppState.accessTokenKey, ""): "";
                            String refreshTokenValue = refreshToken != null ?
                                    refreshToken.getString(AppState.refreshTokenKey, ""): "";

                            if (!NetworkUtils.isOnline(NewCheckListItem.this, true)) {
                                return;
                            }

                            // Shown here and dismissed by RefreshTokenTask.onPostExecute.
                            waitingDialog.show();

                            RefreshTokenTask refreshAccess = new RefreshTokenTask();
                            refreshAccess.execute("https://inspections.example:8017/mobile/RefreshToken?accessToken=" + accessTokenValue + "&refreshToken=" + refreshTokenValue);


                            return;

                        default:

                            return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Reached when there was no body or the body was not valid JSON.
            DialogUtils.showSimpleDialog(NewCheckListItem.this, getString(R.string.service_not_available));

        }
    }


    /**
     * Fetches the project's floor names with a GET and fills the floor spinner. Status handling is
     * the same as in LoadServicesTask.
     */
    public class LoadFloorsTask extends AsyncTask<String,Void,String> {

        public LoadFloorsTask() { }

        @Override
        public String doInBackground(String... params) {
            String result=null;
            URL url = null;
            HttpURLConnection httpUrlConnection = null;

            try {
                url = new URL(params[0]);
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                if (httpUrlConnection != null) {
                    if (httpUrlConnection.getResponseCode()== HttpURLConnection.HTTP_OK)
                    {
                        result=readStream(NewCheckListItem.this, httpUrlConnection.getInputStream());
                    }
                }
            } catch (MalformedURLException e) { e.printStackTrace();
            } catch (IOException e) { e.printStackTrace(); }
            return result;
        }


        @Override
        public void onPostExecute(String result) {


            super.onPostExecute(result);

            waitingDialog.dismiss();

            if (result != null) {

                try {
                    JSONObject jsonObj = new JSONObject(result);

                    String message  = jsonObj.optString("StatusMessage");
                    int code = jsonObj.optInt("StatusCode");

                    switch (code) {

                        case 200:

                            // Floor ids are their positions as strings ("1", "2", ...) and the
                            // values are the floor names; slot 0 is the blank placeholder and the
                            // first array element is not read.
                            JSONArray floorsArray = jsonObj.getJSONArray("Floors");
                            // An array of length n gives n options; for ["A","B","C"] the options
                            // are ("0",""), ("1","B") and ("2","C").
                            floorOptions = new NameValue[floorsArray.length()];
                            NameValue nameValue0 = new NameValue("0", "");
                            floorOptions[0] = nameValue0;

                            for (int i=1; i < floorsArray.length(); i++) {

                                NameValue nameValue = new NameValue(String.valueOf(i), floorsArray.getString(i));
                                floorOptions[i] = nameValue;

                            }

                            ItemArrayAdapter adapter = new ItemArrayAdapter(NewCheckListItem.this, R.layout.spinner_item, floorOptions);
                            floorSpinner.setAdapter(adapter);

                            return;


                        case 400:

                            DialogUtils.showSimpleDialog(NewCheckListItem.this, message);

                            return;


                        // A 401 starts RefreshTokenTask in the same way as LoadServicesTask does;
                        // the floors are not requested again afterwards.
                        case 401:

                            String accessTokenValue, refreshTokenValue;

                            SharedPreferences settings = NewCheckListItem.this.getSharedPreferences("Location", 0);
                            SharedPreferences id = NewCheckListItem.this.getSharedPreferences(AppState.idKey, 0);
                            SharedPreferences type = NewCheckListItem.this.getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences accessToken = NewCheckListItem.this.getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshToken = NewCheckListItem.this.getSharedPreferences(AppState.refreshTokenKey, 0);
                            SharedPreferences name = NewCheckListItem.this.getSharedPreferences(AppState.nameKey, 0);
                            SharedPreferences mobile = NewCheckListItem.this.getSharedPreferences(AppState.mobileKey, 0);
                            SharedPreferences mode = NewCheckListItem.this.getSharedPreferences(AppState.defaultKey, 0);
                            SharedPreferences email = NewCheckListItem.this.getSharedPreferences(AppState.emailKey, 0);
                            SharedPreferences verified = NewCheckListItem.this.getSharedPreferences(AppState.verifiedKey, 0);
                            SharedPreferences country = NewCheckListItem.this.getSharedPreferences(AppState.countryKey, 0);
                            SharedPreferences services = NewCheckListItem.this.getSharedPreferences(AppState.servicesKey, 0);
                            SharedPreferences addresses = NewCheckListItem.this.getSharedPreferences(AppState.addressesKey, 0);
                            SharedPreferences cancelTicket = NewCheckListItem.this.getSharedPreferences(AppState.cancelTicketKey, 0);
                            SharedPreferences statusTicket = NewCheckListItem.this.getSharedPreferences(AppState.statusTicketKey, 0);
                            SharedPreferences users = NewCheckListItem.this.getSharedPreferences(AppState.usersKey, 0);
                            SharedPreferences unit = NewCheckListItem.this.getSharedPreferences(AppState.unitTypeKey, 0);
                            SharedPreferences colors = NewCheckListItem.this.getSharedPreferences(AppState.colorsKey, 0);
                            SharedPreferences carTypes = NewCheckListItem.this.getSharedPreferences(AppState.carTypesKey, 0);
                            SharedPreferences declineReason = NewCheckListItem.this.getSharedPreferences(AppState.declineReasonKey, 0);
                            SharedPreferences showJobs = NewCheckListItem.this.getSharedPreferences(AppState.showJobsKey, 0);
                            SharedPreferences updateTicket = NewCheckListItem.this.getSharedPreferences(AppState.updatePrefKey, 0);
                            SharedPreferences proImage = NewCheckListItem.this.getSharedPreferences("ProImagePref", 0);
                            SharedPreferences ticketId = NewCheckListItem.this.getSharedPreferences(AppState.ticketIdKey, 0);
                            SharedPreferences showMessage = NewCheckListItem.this.getSharedPreferences(AppState.showMessageKey, 0);
                            SharedPreferences showTracking = NewCheckListItem.this.getSharedPreferences(AppState.showTrackingKey, 0);
                            SharedPreferences showTrip = NewCheckListItem.this.getSharedPreferences(AppState.showTripKey, 0);
                            SharedPreferences trip = NewCheckListItem.this.getSharedPreferences(AppState.tripKey, 0);
                            SharedPreferences how = NewCheckListItem.this.getSharedPreferences(AppState.howKey, 0);
                            SharedPreferences showServices = NewCheckListItem.this.getSharedPreferences(AppState.showServicesKey, 0);
                            SharedPreferences dayOff = NewCheckListItem.this.getSharedPreferences(AppState.offDaysKey, 0);
                            SharedPreferences changePassword = NewCheckListItem.this.getSharedPreferences(AppState.changePasswordKey, 0);
                            SharedPreferences remember = NewCheckListItem.this.getSharedPreferences(AppState.rememberKey, 0);
                            SharedPreferences password = NewCheckListItem.this.getSharedPreferences(AppState.passwordKey, 0);
                            SharedPreferences logNum = NewCheckListItem.this.getSharedPreferences(AppState.logNumKey, 0);
                            SharedPreferences language = NewCheckListItem.this.getSharedPreferences(AppState.appLanguageKey, 0);
                            SharedPreferences contactTelephone = NewCheckListItem.this.getSharedPreferences(AppState.contactTelephoneKey, 0);
                            SharedPreferences contactEmail = NewCheckListItem.this.getSharedPreferences(AppState.contactEmailKey, 0);
                            SharedPreferences contactWebsite = NewCheckListItem.this.getSharedPreferences(AppState.contactWebsiteKey, 0);
                            SharedPreferences payments = NewCheckListItem.this.getSharedPreferences(AppState.paymentsKey, 0);
                            SharedPreferences invoices = NewCheckListItem.this.getSharedPreferences(AppState.showInvoicesKey, 0);
                            SharedPreferences fileSize = NewCheckListItem.this.getSharedPreferences("MaxFileSize", 0);
                            accessTokenValue = accessToken != null ?
                                    accessToken.getString(AppState.accessTokenKey, ""): "";
                            refreshTokenValue = refreshToken != null ?
                                    refreshToken.getString(AppState.refreshTokenKey, ""): "";


                            if (!NetworkUtils.isOnline(NewCheckListItem.this, true)) {
                                return;
                            }

                            waitingDialog.show();

                            RefreshTokenTask refreshAccess = new RefreshTokenTask();
                            refreshAccess.execute("https://inspections.example:8017/mobile/RefreshToken?accessToken=" + accessTokenValue + "&refreshToken=" + refreshTokenValue);


                            return;

                        default:

                            return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            DialogUtils.showSimpleDialog(NewCheckListItem.this, getString(R.string.service_not_available));

        }




    }


    /**
     * Sends one item action as a GET and reports the result. A 200 opens the non-cancelable
     * success dialog, whose button leads to TowerCheckList; a 400 shows the server message; a 401
     * starts RefreshTokenTask.
     */
    public class ItemActionTask extends AsyncTask<String,Void,String> {

        public ItemActionTask() { }

        @Override
        public String doInBackground(String... params) {
            String result=null;
            URL url = null;
            HttpURLConnection httpUrlConnection = null;

            try {
                url = new URL(params[0]);
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                if (httpUrlConnection != null) {
                    if (httpUrlConnection.getResponseCode()== HttpURLConnection.HTTP_OK)
                    {
                        result=readStream(NewCheckListItem.this, httpUrlConnection.getInputStream());
                    }
                }
            } catch (MalformedURLException e) { e.printStackTrace();
            } catch (IOException e) { e.printStackTrace(); }
            return result;
        }


        @Override
        public void onPostExecute(String result) {

            super.onPostExecute(result);

            waitingDialog.dismiss();

            if (result != null) {

                try {
                    JSONObject jsonObj = new JSONObject(result);

                    String message  = jsonObj.optString("StatusMessage");
                    int code = jsonObj.optInt("StatusCode");

                    switch (code) {

                        case 200:

                            // The dialog is not cancelable, so the user must press its button,
                            // which leaves this screen.
                            successDialog = new SuccessDialog(NewCheckListItem.this, message);
                            successDialog.setCancelable(false);
                            successDialog.show();

                            return;


                        case 400:

                            DialogUtils.showSimpleDialog(NewCheckListItem.this, message);

                            return;


                        // Same 401 handling as in the loading tasks. The action itself is not
                        // resent; the user repeats it after the refresh.
                        case 401:

                            String accessTokenValue, refreshTokenValue;

                            SharedPreferences settings = NewCheckListItem.this.getSharedPreferences("Location", 0);
                            SharedPreferences id = NewCheckListItem.this.getSharedPreferences(AppState.idKey, 0);
                            SharedPreferences type = NewCheckListItem.this.getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences accessToken = NewCheckListItem.this.getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshToken = NewCheckListItem.this.getSharedPreferences(AppState.refreshTokenKey, 0);
                            SharedPreferences name = NewCheckListItem.this.getSharedPreferences(AppState.nameKey, 0);
                            SharedPreferences mobile = NewCheckListItem.this.getSharedPreferences(AppState.mobileKey, 0);
                            SharedPreferences mode = NewCheckListItem.this.getSharedPreferences(AppState.defaultKey, 0);
                            SharedPreferences email = NewCheckListItem.this.getSharedPreferences(AppState.emailKey, 0);
                            SharedPreferences verified = NewCheckListItem.this.getSharedPreferences(AppState.verifiedKey, 0);
                            SharedPreferences country = NewCheckListItem.this.getSharedPreferences(AppState.countryKey, 0);
                            SharedPreferences services = NewCheckListItem.this.getSharedPreferences(AppState.servicesKey, 0);
                            SharedPreferences addresses = NewCheckListItem.this.getSharedPreferences(AppState.addressesKey, 0);
                            SharedPreferences cancelTicket = NewCheckListItem.this.getSharedPreferences(AppState.cancelTicketKey, 0);
                            SharedPreferences statusTicket = NewCheckListItem.this.getSharedPreferences(AppState.statusTicketKey, 0);
                            SharedPreferences users = NewCheckListItem.this.getSharedPreferences(AppState.usersKey, 0);
                            SharedPreferences unit = NewCheckListItem.this.getSharedPreferences(AppState.unitTypeKey, 0);
                            SharedPreferences colors = NewCheckListItem.this.getSharedPreferences(AppState.colorsKey, 0);
                            SharedPreferences carTypes = NewCheckListItem.this.getSharedPreferences(AppState.carTypesKey, 0);
                            SharedPreferences declineReason = NewCheckListItem.this.getSharedPreferences(AppState.declineReasonKey, 0);
                            SharedPreferences showJobs = NewCheckListItem.this.getSharedPreferences(AppState.showJobsKey, 0);
                            SharedPreferences updateTicket = NewCheckListItem.this.getSharedPreferences(AppState.updatePrefKey, 0);
                            SharedPreferences proImage = NewCheckListItem.this.getSharedPreferences("ProImagePref", 0);
                            SharedPreferences ticketId = NewCheckListItem.this.getSharedPreferences(AppState.ticketIdKey, 0);
                            SharedPreferences showMessage = NewCheckListItem.this.getSharedPreferences(AppState.showMessageKey, 0);
                            SharedPreferences showTracking = NewCheckListItem.this.getSharedPreferences(AppState.showTrackingKey, 0);
                            SharedPreferences showTrip = NewCheckListItem.this.getSharedPreferences(AppState.showTripKey, 0);
                            SharedPreferences trip = NewCheckListItem.this.getSharedPreferences(AppState.tripKey, 0);
                            SharedPreferences how = NewCheckListItem.this.getSharedPreferences(AppState.howKey, 0);
                            SharedPreferences showServices = NewCheckListItem.this.getSharedPreferences(AppState.showServicesKey, 0);
                            SharedPreferences dayOff = NewCheckListItem.this.getSharedPreferences(AppState.offDaysKey, 0);
                            SharedPreferences changePassword = NewCheckListItem.this.getSharedPreferences(AppState.changePasswordKey, 0);
                            SharedPreferences remember = NewCheckListItem.this.getSharedPreferences(AppState.rememberKey, 0);
                            SharedPreferences password = NewCheckListItem.this.getSharedPreferences(AppState.passwordKey, 0);
                            SharedPreferences logNum = NewCheckListItem.this.getSharedPreferences(AppState.logNumKey, 0);
                            SharedPreferences language = NewCheckListItem.this.getSharedPreferences(AppState.appLanguageKey, 0);
                            SharedPreferences contactTelephone = NewCheckListItem.this.getSharedPreferences(AppState.contactTelephoneKey, 0);
                            SharedPreferences contactEmail = NewCheckListItem.this.getSharedPreferences(AppState.contactEmailKey, 0);
                            SharedPreferences contactWebsite = NewCheckListItem.this.getSharedPreferences(AppState.contactWebsiteKey, 0);
                            SharedPreferences payments = NewCheckListItem.this.getSharedPreferences(AppState.paymentsKey, 0);
                            SharedPreferences invoices = NewCheckListItem.this.getSharedPreferences(AppState.showInvoicesKey, 0);
                            SharedPreferences fileSize = NewCheckListItem.this.getSharedPreferences("MaxFileSize", 0);
                            accessTokenValue = accessToken != null ?
                                    accessToken.getString(AppState.accessTokenKey, ""): "";
                            refreshTokenValue = refreshToken != null ?
                                    refreshToken.getString(AppState.refreshTokenKey, ""): "";


                            if (!NetworkUtils.isOnline(NewCheckListItem.this, true)) {
                                return;
                            }

                            waitingDialog.show();

                            RefreshTokenTask refreshAccess = new RefreshTokenTask();
                            refreshAccess.execute("https://inspections.example:8017/mobile/RefreshToken?accessToken=" + accessTokenValue + "&refreshToken=" + refreshTokenValue);


                            return;

                        default:

                            return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            DialogUtils.showSimpleDialog(NewCheckListItem.this, getString(R.string.service_not_available));

        }




    }



    /**
     * Exchanges the stored tokens for new ones with a GET. A 200 writes both new tokens to their
     * SharedPreferences files and to the accessToken field; a 400 clears the stored user id and
     * restarts at LoginActivity; other codes end silently. It never resends the request that
     * received the 401.
     */
    public class RefreshTokenTask extends AsyncTask<String,Void,String> {

        public RefreshTokenTask() { }

        @Override
        public String doInBackground(String... params) {
            String result=null;
            URL url = null;
            HttpURLConnection httpUrlConnection = null;

            try {
                url = new URL(params[0]);
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                if (httpUrlConnection != null) {
                    if (httpUrlConnection.getResponseCode()== HttpURLConnection.HTTP_OK)
                    {
                        result=readStream(NewCheckListItem.this, httpUrlConnection.getInputStream());
                    }
                }
            } catch (MalformedURLException e) { e.printStackTrace();
            } catch (IOException e) { e.printStackTrace(); }
            return result;
        }


        @Override
        public void onPostExecute(String result) {

            super.onPostExecute(result);
            // Dismisses the progress dialog that the 401 branch showed before starting this task.
            waitingDialog.dismiss();

            if (result != null) {

                try {
                    JSONObject jsonObj = new JSONObject(result);

                    String message  = jsonObj.optString("StatusMessage");
                    int code = jsonObj.optInt("StatusCode");

                    switch (code) {

                        case 200:

                            // getString throws if either token is missing, which skips the writes
                            // below and shows the service-not-available message.
                            String accessTokenValue = jsonObj.getString("AccessToken");
                            String refreshTokenValue = jsonObj.getString("RefreshToken");

                            SharedPreferences settings = NewCheckListItem.this.getSharedPreferences("Location", 0);
                            SharedPreferences id = NewCheckListItem.this.getSharedPreferences(AppState.idKey, 0);
                            SharedPreferences type = NewCheckListItem.this.getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences accessToken = NewCheckListItem.this.getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshToken = NewCheckListItem.this.getSharedPreferences(AppState.refreshTokenKey, 0);
                            SharedPreferences name = NewCheckListItem.this.getSharedPreferences(AppState.nameKey, 0);
                            SharedPreferences mobile = NewCheckListItem.this.getSharedPreferences(AppState.mobileKey, 0);
                            SharedPreferences mode = NewCheckListItem.this.getSharedPreferences(AppState.defaultKey, 0);
                            SharedPreferences email = NewCheckListItem.this.getSharedPreferences(AppState.emailKey, 0);
                            SharedPreferences verified = NewCheckListItem.this.getSharedPreferences(AppState.verifiedKey, 0);
                            SharedPreferences country = NewCheckListItem.this.getSharedPreferences(AppState.countryKey, 0);
                            SharedPreferences services = NewCheckListItem.this.getSharedPreferences(AppState.servicesKey, 0);
                            SharedPreferences addresses = NewCheckListItem.this.getSharedPreferences(AppState.addressesKey, 0);
                            SharedPreferences cancelTicket = NewCheckListItem.this.getSharedPreferences(AppState.cancelTicketKey, 0);
                            SharedPreferences statusTicket = NewCheckListItem.this.getSharedPreferences(AppState.statusTicketKey, 0);
                            SharedPreferences users = NewCheckListItem.this.getSharedPreferences(AppState.usersKey, 0);
                            SharedPreferences unit = NewCheckListItem.this.getSharedPreferences(AppState.unitTypeKey, 0);
                            SharedPreferences colors = NewCheckListItem.this.getSharedPreferences(AppState.colorsKey, 0);
                            SharedPreferences carTypes = NewCheckListItem.this.getSharedPreferences(AppState.carTypesKey, 0);
                            SharedPreferences declineReason = NewCheckListItem.this.getSharedPreferences(AppState.declineReasonKey, 0);
                            SharedPreferences showJobs = NewCheckListItem.this.getSharedPreferences(AppState.showJobsKey, 0);
                            SharedPreferences updateTicket = NewCheckListItem.this.getSharedPreferences(AppState.updatePrefKey, 0);
                            SharedPreferences proImage = NewCheckListItem.this.getSharedPreferences("ProImagePref", 0);
                            SharedPreferences ticketId = NewCheckListItem.this.getSharedPreferences(AppState.ticketIdKey, 0);
                            SharedPreferences showMessage = NewCheckListItem.this.getSharedPreferences(AppState.showMessageKey, 0);
                            SharedPreferences showTracking = NewCheckListItem.this.getSharedPreferences(AppState.showTrackingKey, 0);
                            SharedPreferences showTrip = NewCheckListItem.this.getSharedPreferences(AppState.showTripKey, 0);
                            SharedPreferences trip = NewCheckListItem.this.getSharedPreferences(AppState.tripKey, 0);
                            SharedPreferences how = NewCheckListItem.this.getSharedPreferences(AppState.howKey, 0);
                            SharedPreferences showServices = NewCheckListItem.this.getSharedPreferences(AppState.showServicesKey, 0);
                            SharedPreferences dayOff = NewCheckListItem.this.getSharedPreferences(AppState.offDaysKey, 0);
                            SharedPreferences changePassword = NewCheckListItem.this.getSharedPreferences(AppState.changePasswordKey, 0);
                            SharedPreferences remember = NewCheckListItem.this.getSharedPreferences(AppState.rememberKey, 0);
                            SharedPreferences password = NewCheckListItem.this.getSharedPreferences(AppState.passwordKey, 0);
                            SharedPreferences logNum = NewCheckListItem.this.getSharedPreferences(AppState.logNumKey, 0);
                            SharedPreferences language = NewCheckListItem.this.getSharedPreferences(AppState.appLanguageKey, 0);
                            SharedPreferences contactTelephone = NewCheckListItem.this.getSharedPreferences(AppState.contactTelephoneKey, 0);
                            SharedPreferences contactEmail = NewCheckListItem.this.getSharedPreferences(AppState.contactEmailKey, 0);
                            SharedPreferences contactWebsite = NewCheckListItem.this.getSharedPreferences(AppState.contactWebsiteKey, 0);
                            SharedPreferences payments = NewCheckListItem.this.getSharedPreferences(AppState.paymentsKey, 0);
                            SharedPreferences invoices = NewCheckListItem.this.getSharedPreferences(AppState.showInvoicesKey, 0);
                            SharedPreferences fileSize = NewCheckListItem.this.getSharedPreferences("MaxFileSize", 0);
                            // commit writes synchronously, so both new tokens are stored before
                            // any later request reads them.
                            SharedPreferences.Editor editor = accessToken.edit();
                            editor.putString(AppState.accessTokenKey, accessTokenValue);
                            editor.commit();
                            SharedPreferences.Editor editor1 = refreshToken.edit();
                            editor1.putString(AppState.refreshTokenKey, refreshTokenValue);
                            editor1.commit();
                            // The actions build their URLs from this field, so a repeated action
                            // carries the new token.
                            NewCheckListItem.this.accessToken = accessTokenValue;


                            return;


                        // A 400 ends the session: the stored user id is emptied and LoginActivity
                        // starts.
                        case 400:

                            SharedPreferences settings2 = NewCheckListItem.this.getSharedPreferences("Location", 0);
                            SharedPreferences id2 = NewCheckListItem.this.getSharedPreferences(AppState.idKey, 0);
                            SharedPreferences type2 = NewCheckListItem.this.getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences accessToken2 = NewCheckListItem.this.getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshToken2 = NewCheckListItem.this.getSharedPreferences(AppState.refreshTokenKey, 0);
                            SharedPreferences name2 = NewCheckListItem.this.getSharedPreferences(AppState.nameKey, 0);
                            SharedPreferences mobile2 = NewCheckListItem.this.getSharedPreferences(AppState.mobileKey, 0);
                            SharedPreferences mode2 = NewCheckListItem.this.getSharedPreferences(AppState.defaultKey, 0);
                            SharedPreferences email2 = NewCheckListItem.this.getSharedPreferences(AppState.emailKey, 0);
                            SharedPreferences verified2 = NewCheckListItem.this.getSharedPreferences(AppState.verifiedKey, 0);
                            SharedPreferences country2 = NewCheckListItem.this.getSharedPreferences(AppState.countryKey, 0);
                            SharedPreferences services2 = NewCheckListItem.this.getSharedPreferences(AppState.servicesKey, 0);
                            SharedPreferences addresses2 = NewCheckListItem.this.getSharedPreferences(AppState.addressesKey, 0);
                            SharedPreferences cancelTicket2 = NewCheckListItem.this.getSharedPreferences(AppState.cancelTicketKey, 0);
                            SharedPreferences statusTicket2 = NewCheckListItem.this.getSharedPreferences(AppState.statusTicketKey, 0);
                            SharedPreferences users2 = NewCheckListItem.this.getSharedPreferences(AppState.usersKey, 0);
                            SharedPreferences unit2 = NewCheckListItem.this.getSharedPreferences(AppState.unitTypeKey, 0);
                            SharedPreferences colors2 = NewCheckListItem.this.getSharedPreferences(AppState.colorsKey, 0);
                            SharedPreferences carTypes2 = NewCheckListItem.this.getSharedPreferences(AppState.carTypesKey, 0);
                            SharedPreferences declineReason2 = NewCheckListItem.this.getSharedPreferences(AppState.declineReasonKey, 0);
                            SharedPreferences showJobs2 = NewCheckListItem.this.getSharedPreferences(AppState.showJobsKey, 0);
                            SharedPreferences updateTicket2 = NewCheckListItem.this.getSharedPreferences(AppState.updatePrefKey, 0);
                            SharedPreferences proImage2 = NewCheckListItem.this.getSharedPreferences("ProImagePref", 0);
                            SharedPreferences ticketId2 = NewCheckListItem.this.getSharedPreferences(AppState.ticketIdKey, 0);
                            SharedPreferences showMessage2 = NewCheckListItem.this.getSharedPreferences(AppState.showMessageKey, 0);
                            SharedPreferences showTracking2 = NewCheckListItem.this.getSharedPreferences(AppState.showTrackingKey, 0);
                            SharedPreferences showTrip2 = NewCheckListItem.this.getSharedPreferences(AppState.showTripKey, 0);
                            SharedPreferences trip2 = NewCheckListItem.this.getSharedPreferences(AppState.tripKey, 0);
                            SharedPreferences how2 = NewCheckListItem.this.getSharedPreferences(AppState.howKey, 0);
                            SharedPreferences showServices2 = NewCheckListItem.this.getSharedPreferences(AppState.showServicesKey, 0);
                            SharedPreferences dayOff2 = NewCheckListItem.this.getSharedPreferences(AppState.offDaysKey, 0);
                            SharedPreferences changePassword2 = NewCheckListItem.this.getSharedPreferences(AppState.changePasswordKey, 0);
                            SharedPreferences remember2 = NewCheckListItem.this.getSharedPreferences(AppState.rememberKey, 0);
                            SharedPreferences password2 = NewCheckListItem.this.getSharedPreferences(AppState.passwordKey, 0);
                            SharedPreferences logNum2 = NewCheckListItem.this.getSharedPreferences(AppState.logNumKey, 0);
                            SharedPreferences language2 = NewCheckListItem.this.getSharedPreferences(AppState.appLanguageKey, 0);
                            SharedPreferences contactTelephone2 = NewCheckListItem.this.getSharedPreferences(AppState.contactTelephoneKey, 0);
                            SharedPreferences contactEmail2 = NewCheckListItem.this.getSharedPreferences(AppState.contactEmailKey, 0);
                            SharedPreferences contactWebsite2 = NewCheckListItem.this.getSharedPreferences(AppState.contactWebsiteKey, 0);
                            SharedPreferences payments2 = NewCheckListItem.this.getSharedPreferences(AppState.paymentsKey, 0);
                            SharedPreferences invoices2 = NewCheckListItem.this.getSharedPreferences(AppState.showInvoicesKey, 0);
                            SharedPreferences fileSize2 = NewCheckListItem.this.getSharedPreferences("MaxFileSize", 0);
                            SharedPreferences.Editor editor2 = id2.edit();
                            editor2.putString(AppState.idKey, "");
                            editor2.commit();

                            Intent intent = new Intent(NewCheckListItem.this, LoginActivity.class);
                            // CLEAR_TASK with NEW_TASK removes every activity of the task, this
                            // one included, so the back button cannot return here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                            return;

                        default:

                            return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            DialogUtils.showSimpleDialog(NewCheckListItem.this, getString(R.string.service_not_available));

        }


    }


    /**
     * Sends the ignore request built by IgnoreCommentDialog. Results are handled as in
     * ItemActionTask: success dialog on 200, message on 400, token refresh on 401.
     */
    public class IgnoreItemTask extends AsyncTask<String,Void,String> {

        public IgnoreItemTask() { }

        @Override
        public String doInBackground(String... params) {
            String result=null;
            URL url = null;
            HttpURLConnection httpUrlConnection = null;

            try {
                url = new URL(params[0]);
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                if (httpUrlConnection != null) {
                    if (httpUrlConnection.getResponseCode()== HttpURLConnection.HTTP_OK)
                    {
                        result=readStream(NewCheckListItem.this, httpUrlConnection.getInputStream());
                    }
                }
            } catch (MalformedURLException e) { e.printStackTrace();
            } catch (IOException e) { e.printStackTrace(); }
            return result;
        }


        @Override
        public void onPostExecute(String result) {

            super.onPostExecute(result);

            waitingDialog.dismiss();

            if (result != null) {

                try {
                    JSONObject jsonObj = new JSONObject(result);

                    String message  = jsonObj.optString("StatusMessage");
                    int code = jsonObj.optInt("StatusCode");

                    switch (code) {

                        case 200:

                            successDialog = new SuccessDialog(NewCheckListItem.this, message);
                            successDialog.setCancelable(false);
                            successDialog.show();

                            return;


                        case 400:

                            DialogUtils.showSimpleDialog(NewCheckListItem.this, message);

                            return;


                        // A 401 starts RefreshTokenTask; the ignore comment is not resent, so the
                        // user enters it again.
                        case 401:

                            String accessTokenValue, refreshTokenValue;

                            SharedPreferences settings = NewCheckListItem.this.getSharedPreferences("Location", 0);
                            SharedPreferences id = NewCheckListItem.this.getSharedPreferences(AppState.idKey, 0);
                            SharedPreferences type = NewCheckListItem.this.getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences accessToken = NewCheckListItem.this.getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshToken = NewCheckListItem.this.getSharedPreferences(AppState.refreshTokenKey, 0);
                            SharedPreferences name = NewCheckListItem.this.getSharedPreferences(AppState.nameKey, 0);
                            SharedPreferences mobile = NewCheckListItem.this.getSharedPreferences(AppState.mobileKey, 0);
                            SharedPreferences mode = NewCheckListItem.this.getSharedPreferences(AppState.defaultKey, 0);
                            SharedPreferences email = NewCheckListItem.this.getSharedPreferences(AppState.emailKey, 0);
                            SharedPreferences verified = NewCheckListItem.this.getSharedPreferences(AppState.verifiedKey, 0);
                            SharedPreferences country = NewCheckListItem.this.getSharedPreferences(AppState.countryKey, 0);
                            SharedPreferences services = NewCheckListItem.this.getSharedPreferences(AppState.servicesKey, 0);
                            SharedPreferences addresses = NewCheckListItem.this.getSharedPreferences(AppState.addressesKey, 0);
                            SharedPreferences cancelTicket = NewCheckListItem.this.getSharedPreferences(AppState.cancelTicketKey, 0);
                            SharedPreferences statusTicket = NewCheckListItem.this.getSharedPreferences(AppState.statusTicketKey, 0);
                            SharedPreferences users = NewCheckListItem.this.getSharedPreferences(AppState.usersKey, 0);
                            SharedPreferences unit = NewCheckListItem.this.getSharedPreferences(AppState.unitTypeKey, 0);
                            SharedPreferences colors = NewCheckListItem.this.getSharedPreferences(AppState.colorsKey, 0);
                            SharedPreferences carTypes = NewCheckListItem.this.getSharedPreferences(AppState.carTypesKey, 0);
                            SharedPreferences declineReason = NewCheckListItem.this.getSharedPreferences(AppState.declineReasonKey, 0);
                            SharedPreferences showJobs = NewCheckListItem.this.getSharedPreferences(AppState.showJobsKey, 0);
                            SharedPreferences updateTicket = NewCheckListItem.this.getSharedPreferences(AppState.updatePrefKey, 0);
                            SharedPreferences proImage = NewCheckListItem.this.getSharedPreferences("ProImagePref", 0);
                            SharedPreferences ticketId = NewCheckListItem.this.getSharedPreferences(AppState.ticketIdKey, 0);
                            SharedPreferences showMessage = NewCheckListItem.this.getSharedPreferences(AppState.showMessageKey, 0);
                            SharedPreferences showTracking = NewCheckListItem.this.getSharedPreferences(AppState.showTrackingKey, 0);
                            SharedPreferences showTrip = NewCheckListItem.this.getSharedPreferences(AppState.showTripKey, 0);
                            SharedPreferences trip = NewCheckListItem.this.getSharedPreferences(AppState.tripKey, 0);
                            SharedPreferences how = NewCheckListItem.this.getSharedPreferences(AppState.howKey, 0);
                            SharedPreferences showServices = NewCheckListItem.this.getSharedPreferences(AppState.showServicesKey, 0);
                            SharedPreferences dayOff = NewCheckListItem.this.getSharedPreferences(AppState.offDaysKey, 0);
                            SharedPreferences changePassword = NewCheckListItem.this.getSharedPreferences(AppState.changePasswordKey, 0);
                            SharedPreferences remember = NewCheckListItem.this.getSharedPreferences(AppState.rememberKey, 0);
                            SharedPreferences password = NewCheckListItem.this.getSharedPreferences(AppState.passwordKey, 0);
                            SharedPreferences logNum = NewCheckListItem.this.getSharedPreferences(AppState.logNumKey, 0);
                            SharedPreferences language = NewCheckListItem.this.getSharedPreferences(AppState.appLanguageKey, 0);
                            SharedPreferences contactTelephone = NewCheckListItem.this.getSharedPreferences(AppState.contactTelephoneKey, 0);
                            SharedPreferences contactEmail = NewCheckListItem.this.getSharedPreferences(AppState.contactEmailKey, 0);
                            SharedPreferences contactWebsite = NewCheckListItem.this.getSharedPreferences(AppState.contactWebsiteKey, 0);
                            SharedPreferences payments = NewCheckListItem.this.getSharedPreferences(AppState.paymentsKey, 0);
                            SharedPreferences invoices = NewCheckListItem.this.getSharedPreferences(AppState.showInvoicesKey, 0);
                            SharedPreferences fileSize = NewCheckListItem.this.getSharedPreferences("MaxFileSize", 0);
                            accessTokenValue = accessToken != null ?
                                    accessToken.getString(AppState.accessTokenKey, ""): "";
                            refreshTokenValue = refreshToken != null ?
                                    refreshToken.getString(AppState.refreshTokenKey, ""): "";


                            if (!NetworkUtils.isOnline(NewCheckListItem.this, true)) {
                                return;
                            }

                            waitingDialog.show();

                            RefreshTokenTask refreshAccess = new RefreshTokenTask();
                            refreshAccess.execute("https://inspections.example:8017/mobile/RefreshToken?accessToken=" + accessTokenValue + "&refreshToken=" + refreshTokenValue);


                            return;

                        default:

                            return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            DialogUtils.showSimpleDialog(NewCheckListItem.this, getString(R.string.service_not_available));

        }



    }


    /**
     * Sends the mark-pending request built by PendingCommentDialog, with the same result handling
     * as ItemActionTask.
     */
    public class MarkPendingTask extends AsyncTask<String,Void,String> {

        public MarkPendingTask() { }

        @Override
        public String doInBackground(String... params) {
            String result=null;
            URL url = null;
            HttpURLConnection httpUrlConnection = null;

            try {
                url = new URL(params[0]);
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                if (httpUrlConnection != null) {
                    if (httpUrlConnection.getResponseCode()== HttpURLConnection.HTTP_OK)
                    {
                        result=readStream(NewCheckListItem.this, httpUrlConnection.getInputStream());
                    }
                }
            } catch (MalformedURLException e) { e.printStackTrace();
            } catch (IOException e) { e.printStackTrace(); }
            return result;
        }


        @Override
        public void onPostExecute(String result) {

            super.onPostExecute(result);

            waitingDialog.dismiss();

            if (result != null) {

                try {
                    JSONObject jsonObj = new JSONObject(result);

                    String message  = jsonObj.optString("StatusMessage");
                    int code = jsonObj.optInt("StatusCode");

                    switch (code) {

                        case 200:

                            successDialog = new SuccessDialog(NewCheckListItem.this, message);
                            successDialog.setCancelable(false);
                            successDialog.show();


                            return;


                        case 400:

                            DialogUtils.showSimpleDialog(NewCheckListItem.this, message);

                            return;


                        // A 401 starts RefreshTokenTask; the pending comment is not resent.
                        case 401:

                            String accessTokenValue, refreshTokenValue;

                            SharedPreferences settings = NewCheckListItem.this.getSharedPreferences("Location", 0);
                            SharedPreferences id = NewCheckListItem.this.getSharedPreferences(AppState.idKey, 0);
                            SharedPreferences type = NewCheckListItem.this.getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences accessToken = NewCheckListItem.this.getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshToken = NewCheckListItem.this.getSharedPreferences(AppState.refreshTokenKey, 0);
                            SharedPreferences name = NewCheckListItem.this.getSharedPreferences(AppState.nameKey, 0);
                            SharedPreferences mobile = NewCheckListItem.this.getSharedPreferences(AppState.mobileKey, 0);
                            SharedPreferences mode = NewCheckListItem.this.getSharedPreferences(AppState.defaultKey, 0);
                            SharedPreferences email = NewCheckListItem.this.getSharedPreferences(AppState.emailKey, 0);
                            SharedPreferences verified = NewCheckListItem.this.getSharedPreferences(AppState.verifiedKey, 0);
                            SharedPreferences country = NewCheckListItem.this.getSharedPreferences(AppState.countryKey, 0);
                            SharedPreferences services = NewCheckListItem.this.getSharedPreferences(AppState.servicesKey, 0);
                            SharedPreferences addresses = NewCheckListItem.this.getSharedPreferences(AppState.addressesKey, 0);
                            SharedPreferences cancelTicket = NewCheckListItem.this.getSharedPreferences(AppState.cancelTicketKey, 0);
                            SharedPreferences statusTicket = NewCheckListItem.this.getSharedPreferences(AppState.statusTicketKey, 0);
                            SharedPreferences users = NewCheckListItem.this.getSharedPreferences(AppState.usersKey, 0);
                            SharedPreferences unit = NewCheckListItem.this.getSharedPreferences(AppState.unitTypeKey, 0);
                            SharedPreferences colors = NewCheckListItem.this.getSharedPreferences(AppState.colorsKey, 0);
                            SharedPreferences carTypes = NewCheckListItem.this.getSharedPreferences(AppState.carTypesKey, 0);
                            SharedPreferences declineReason = NewCheckListItem.this.getSharedPreferences(AppState.declineReasonKey, 0);
                            SharedPreferences showJobs = NewCheckListItem.this.getSharedPreferences(AppState.showJobsKey, 0);
                            SharedPreferences updateTicket = NewCheckListItem.this.getSharedPreferences(AppState.updatePrefKey, 0);
                            SharedPreferences proImage = NewCheckListItem.this.getSharedPreferences("ProImagePref", 0);
                            SharedPreferences ticketId = NewCheckListItem.this.getSharedPreferences(AppState.ticketIdKey, 0);
                            SharedPreferences showMessage = NewCheckListItem.this.getSharedPreferences(AppState.showMessageKey, 0);
                            SharedPreferences showTracking = NewCheckListItem.this.getSharedPreferences(AppState.showTrackingKey, 0);
                            SharedPreferences showTrip = NewCheckListItem.this.getSharedPreferences(AppState.showTripKey, 0);
                            SharedPreferences trip = NewCheckListItem.this.getSharedPreferences(AppState.tripKey, 0);
                            SharedPreferences how = NewCheckListItem.this.getSharedPreferences(AppState.howKey, 0);
                            SharedPreferences showServices = NewCheckListItem.this.getSharedPreferences(AppState.showServicesKey, 0);
                            SharedPreferences dayOff = NewCheckListItem.this.getSharedPreferences(AppState.offDaysKey, 0);
                            SharedPreferences changePassword = NewCheckListItem.this.getSharedPreferences(AppState.changePasswordKey, 0);
                            SharedPreferences remember = NewCheckListItem.this.getSharedPreferences(AppState.rememberKey, 0);
                            SharedPreferences password = NewCheckListItem.this.getSharedPreferences(AppState.passwordKey, 0);
                            SharedPreferences logNum = NewCheckListItem.this.getSharedPreferences(AppState.logNumKey, 0);
                            SharedPreferences language = NewCheckListItem.this.getSharedPreferences(AppState.appLanguageKey, 0);
                            SharedPreferences contactTelephone = NewCheckListItem.this.getSharedPreferences(AppState.contactTelephoneKey, 0);
                            SharedPreferences contactEmail = NewCheckListItem.this.getSharedPreferences(AppState.contactEmailKey, 0);
                            SharedPreferences contactWebsite = NewCheckListItem.this.getSharedPreferences(AppState.contactWebsiteKey, 0);
                            SharedPreferences payments = NewCheckListItem.this.getSharedPreferences(AppState.paymentsKey, 0);
                            SharedPreferences invoices = NewCheckListItem.this.getSharedPreferences(AppState.showInvoicesKey, 0);
                            SharedPreferences fileSize = NewCheckListItem.this.getSharedPreferences("MaxFileSize", 0);
                            accessTokenValue = accessToken != null ?
                                    accessToken.getString(AppState.accessTokenKey, ""): "";
                            refreshTokenValue = refreshToken != null ?
                                    refreshToken.getString(AppState.refreshTokenKey, ""): "";


                            if (!NetworkUtils.isOnline(NewCheckListItem.this, true)) {
                                return;
                            }

                            waitingDialog.show();

                            RefreshTokenTask refreshAccess = new RefreshTokenTask();
                            refreshAccess.execute("https://inspections.example:8017/mobile/RefreshToken?accessToken=" + accessTokenValue + "&refreshToken=" + refreshTokenValue);


                            return;

                        default:

                            return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            DialogUtils.showSimpleDialog(NewCheckListItem.this, getString(R.string.service_not_available));

        }



    }


    /**
     * Sends the complete request built by CompleteCommentDialog, with the same result handling as
     * ItemActionTask.
     */
    public class CompleteItemTask extends AsyncTask<String,Void,String> {

        public CompleteItemTask() { }

        @Override
        public String doInBackground(String... params) {
            String result=null;
            URL url = null;
            HttpURLConnection httpUrlConnection = null;

            try {
                url = new URL(params[0]);
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                if (httpUrlConnection != null) {
                    if (httpUrlConnection.getResponseCode()== HttpURLConnection.HTTP_OK)
                    {
                        result=readStream(NewCheckListItem.this, httpUrlConnection.getInputStream());
                    }
                }
            } catch (MalformedURLException e) { e.printStackTrace();
            } catch (IOException e) { e.printStackTrace(); }
            return result;
        }


        @Override
        public void onPostExecute(String result) {

            super.onPostExecute(result);

            waitingDialog.dismiss();

            if (result != null) {

                try {
                    JSONObject jsonObj = new JSONObject(result);

                    String message  = jsonObj.optString("StatusMessage");
                    int code = jsonObj.optInt("StatusCode");

                    switch (code) {

                        case 200:

                            successDialog = new SuccessDialog(NewCheckListItem.this, message);
                            successDialog.setCancelable(false);
                            successDialog.show();


                            return;


                        case 400:

                            DialogUtils.showSimpleDialog(NewCheckListItem.this, message);

                            return;


                        // A 401 starts RefreshTokenTask; the completion comment is not resent.
                        case 401:

                            String accessTokenValue, refreshTokenValue;

                            SharedPreferences settings = NewCheckListItem.this.getSharedPreferences("Location", 0);
                            SharedPreferences id = NewCheckListItem.this.getSharedPreferences(AppState.idKey, 0);
                            SharedPreferences type = NewCheckListItem.this.getSharedPreferences(AppState.typeKey, 0);
                            SharedPreferences accessToken = NewCheckListItem.this.getSharedPreferences(AppState.accessTokenKey, 0);
                            SharedPreferences refreshToken = NewCheckListItem.this.getSharedPreferences(AppState.refreshTokenKey, 0);
                            SharedPreferences name = NewCheckListItem.this.getSharedPreferences(AppState.nameKey, 0);
                            SharedPreferences mobile = NewCheckListItem.this.getSharedPreferences(AppState.mobileKey, 0);
                            SharedPreferences mode = NewCheckListItem.this.getSharedPreferences(AppState.defaultKey, 0);
                            SharedPreferences email = NewCheckListItem.this.getSharedPreferences(AppState.emailKey, 0);
                            SharedPreferences verified = NewCheckListItem.this.getSharedPreferences(AppState.verifiedKey, 0);
                            SharedPreferences country = NewCheckListItem.this.getSharedPreferences(AppState.countryKey, 0);
                            SharedPreferences services = NewCheckListItem.this.getSharedPreferences(AppState.servicesKey, 0);
                            SharedPreferences addresses = NewCheckListItem.this.getSharedPreferences(AppState.addressesKey, 0);
                            SharedPreferences cancelTicket = NewCheckListItem.this.getSharedPreferences(AppState.cancelTicketKey, 0);
                            SharedPreferences statusTicket = NewCheckListItem.this.getSharedPreferences(AppState.statusTicketKey, 0);
                            SharedPreferences users = NewCheckListItem.this.getSharedPreferences(AppState.usersKey, 0);
                            SharedPreferences unit = NewCheckListItem.this.getSharedPreferences(AppState.unitTypeKey, 0);
                            SharedPreferences colors = NewCheckListItem.this.getSharedPreferences(AppState.colorsKey, 0);
                            SharedPreferences carTypes = NewCheckListItem.this.getSharedPreferences(AppState.carTypesKey, 0);
                            SharedPreferences declineReason = NewCheckListItem.this.getSharedPreferences(AppState.declineReasonKey, 0);
                            SharedPreferences showJobs = NewCheckListItem.this.getSharedPreferences(AppState.showJobsKey, 0);
                            SharedPreferences updateTicket = NewCheckListItem.this.getSharedPreferences(AppState.updatePrefKey, 0);
                            SharedPreferences proImage = NewCheckListItem.this.getSharedPreferences("ProImagePref", 0);
                            SharedPreferences ticketId = NewCheckListItem.this.getSharedPreferences(AppState.ticketIdKey, 0);
                            SharedPreferences showMessage = NewCheckListItem.this.getSharedPreferences(AppState.showMessageKey, 0);
                            SharedPreferences showTracking = NewCheckListItem.this.getSharedPreferences(AppState.showTrackingKey, 0);
                            SharedPreferences showTrip = NewCheckListItem.this.getSharedPreferences(AppState.showTripKey, 0);
                            SharedPreferences trip = NewCheckListItem.this.getSharedPreferences(AppState.tripKey, 0);
                            SharedPreferences how = NewCheckListItem.this.getSharedPreferences(AppState.howKey, 0);
                            SharedPreferences showServices = NewCheckListItem.this.getSharedPreferences(AppState.showServicesKey, 0);
                            SharedPreferences dayOff = NewCheckListItem.this.getSharedPreferences(AppState.offDaysKey, 0);
                            SharedPreferences changePassword = NewCheckListItem.this.getSharedPreferences(AppState.changePasswordKey, 0);
                            SharedPreferences remember = NewCheckListItem.this.getSharedPreferences(AppState.rememberKey, 0);
                            SharedPreferences password = NewCheckListItem.this.getSharedPreferences(AppState.passwordKey, 0);
                            SharedPreferences logNum = NewCheckListItem.this.getSharedPreferences(AppState.logNumKey, 0);
                            SharedPreferences language = NewCheckListItem.this.getSharedPreferences(AppState.appLanguageKey, 0);
                            SharedPreferences contactTelephone = NewCheckListItem.this.getSharedPreferences(AppState.contactTelephoneKey, 0);
                            SharedPreferences contactEmail = NewCheckListItem.this.getSharedPreferences(AppState.contactEmailKey, 0);
                            SharedPreferences contactWebsite = NewCheckListItem.this.getSharedPreferences(AppState.contactWebsiteKey, 0);
                            SharedPreferences payments = NewCheckListItem.this.getSharedPreferences(AppState.paymentsKey, 0);
                            SharedPreferences invoices = NewCheckListItem.this.getSharedPreferences(AppState.showInvoicesKey, 0);
                            SharedPreferences fileSize = NewCheckListItem.this.getSharedPreferences("MaxFileSize", 0);
                            accessTokenValue = accessToken != null ?
                                    accessToken.getString(AppState.accessTokenKey, ""): "";
                            refreshTokenValue = refreshToken != null ?
                                    refreshToken.getString(AppState.refreshTokenKey, ""): "";


                            if (!NetworkUtils.isOnline(NewCheckListItem.this, true)) {
                                return;
                            }

                            waitingDialog.show();

                            RefreshTokenTask refreshAccess = new RefreshTokenTask();
                            refreshAccess.execute("https://inspections.example:8017/mobile/RefreshToken?accessToken=" + accessTokenValue + "&refreshToken=" + refreshTokenValue);


                            return;

                        default:

                            return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            DialogUtils.showSimpleDialog(NewCheckListItem.this, getString(R.string.service_not_available));

        }




    }




    /**
     * An untitled dialog that shows the app logo inside an arched progress ring; the string
     * argument is not stored or shown.
     */
    public class WaitingDialog extends Dialog {
        public WaitingDialog(Context context, String n) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // requestWindowFeature must be called before setContentView, or the window rejects the
            // request.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_please_waiting);
            ArchedImageProgressBar archedImageProgressBar = (ArchedImageProgressBar) findViewById(R.id.progressBar9);

            // The logo bitmap is drawn inside the ring; the sizes and colours that follow style
            // the ring and are passed on to StringUtils.styleProgressBar.
            archedImageProgressBar.setProgressImage(BitmapFactory.decodeResource(getResources(), R.drawable.logo), 18);
            archedImageProgressBar.setCircleSize(24);
            archedImageProgressBar.setArchSize(26.75f);
            StringUtils.styleProgressBar("#FFFFFFFF", archedImageProgressBar, "#3C3F41", 210, 8.85f, 6);
        }
    }

    /**
     * Shows the server's success message. Its only button closes this screen and opens
     * TowerCheckList.
     */
    public class SuccessDialog extends Dialog {

        public Button yesButton;
        public TextView messageText;
        public String message;

        public SuccessDialog(Context context, String m) {
            super(context);
            message = m;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_success);
            yesButton = (Button) findViewById(R.id.btn_yes);
            messageText = (TextView) findViewById(R.id.txt_dia);
            messageText.setText(message);

            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dismiss();

                    // AppState.driverPhone is passed as the "name" extra, and finish removes this
                    // screen so that back does not return to the completed form.
                    Intent itemsPage = new Intent(NewCheckListItem.this, TowerCheckList.class);
                    itemsPage.putExtra("name", AppState.driverPhone);
                    startActivity(itemsPage);
                    finish();

                }
            });

        }
    }

    /**
     * Posts the new item as a form and handles the JSON reply. onPreExecute shows the progress
     * dialog. doInBackground builds the form from the current fields and inputs and stores the
     * reply text in responseJson. onPostExecute clears the attachment list and branches on
     * StatusCode; on a 401 it hands over to RefreshSessionTask, which runs a new AddItemTask after
     * a successful refresh.
     */
    public class AddItemTask extends AsyncTask<Void, Void, Void> {
        public AddItemTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Shown before the post starts; onPostExecute dismisses it, and on a 401
            // RefreshSessionTask shows it again for the refresh.
            waitingDialog.show();
        }

        @Override
        public Void doInBackground(Void... voids) {

            // A failed post leaves no reply, not the one of an earlier request.
            NewCheckListItem.this.responseJson = "";
            try {


                    // The id and token are read from prefs on each run. RefreshSessionTask stores
                    // new tokens through the matching PrefStore setters just before it starts a
                    // new AddItemTask.
                    NewCheckListItem.this.userId = prefs.getIdPrefs(AppState.idKey);
                    NewCheckListItem.this.accessToken = prefs.getAccessTokenPrefs(AppState.accessTokenKey);

                    okhttp3.FormBody.Builder formBuilder = new okhttp3.FormBody.Builder();
                    formBuilder.add("accessToken", NewCheckListItem.this.accessToken);
                    // reportID is AppState.driverName, the same value that the floors request
                    // sends as projectID.
                    formBuilder.add("reportID", AppState.driverName);
                    formBuilder.add("floorNumber", floorNumber);
                    formBuilder.add("unitNumber", unitNumberInput.getText().toString());
                    formBuilder.add("ServiceID", serviceId);
                    formBuilder.add("details", detailsInput.getText().toString());
                    formBuilder.add("priority", priority);
                    // attachmentsJson was built by the save handler, so an automatic rerun after a
                    // refresh sends the same text even though the list on screen was cleared.
                    formBuilder.add("attachments", attachmentsJson);


                    okhttp3.FormBody body = formBuilder.build();
                    // An IOException leaves responseJson at the "" set above, which onPostExecute
                    // treats as no reply.
                    NewCheckListItem.this.responseJson = ApiClient.post(body, "https://inspections.example:8017/mobile/AddInspectionReportItem?");

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);
            waitingDialog.dismiss();
            // The queued attachments are cleared after every post, whatever the outcome.
            attachments.clear();
            attachmentsAdapter.notifyDataSetChanged();

            if (NewCheckListItem.this.responseJson != ""){

                try {
                    JSONObject jsonObject = new JSONObject(NewCheckListItem.this.responseJson);

                    String message = jsonObject.optString("StatusMessage");
                    int code = jsonObject.optInt("StatusCode");

                    // Codes other than 200, 400 and 401 leave the switch and end with no message.
                    switch (code) {

                        case 200:

                            successDialog = new SuccessDialog(NewCheckListItem.this, message);
                            successDialog.setCancelable(false);
                            successDialog.show();

                            return;

                        case 400:

                            DialogUtils.showDialog(NewCheckListItem.this, message, "OK");

                            return;

                        case 401:

                            if (!NetworkUtils.isOnline(NewCheckListItem.this, true)) {
                                return;
                            }

                            // Runs only when the device is online; on success the refresh task
                            // reruns the post itself, without the user tapping save.
                            RefreshSessionTask refreshAccess = new RefreshSessionTask();
                            refreshAccess.execute();


                            return;

                    }


                } catch (JSONException e) {
                    e.printStackTrace();

                    // A reply that is not valid JSON shows the server-error message.
                    DialogUtils.showDialog(NewCheckListItem.this, getString(R.string.server_error),"");


                }
            }

            else {
                // No reply (a network error): the item was not saved.
                DialogUtils.showDialog(NewCheckListItem.this, getString(R.string.server_error),"");
            }
        }
    }


    /**
     * Refreshes the tokens through ApiClient on behalf of AddItemTask. A 200 stores both new
     * tokens with PrefStore and, if the device is online, starts a new AddItemTask. A 400 empties
     * the stored id and restarts at LoginActivity. Other codes end silently, and a reply that
     * cannot be parsed shows the server-error message.
     */
    public class RefreshSessionTask extends AsyncTask<Void, Void, Void> {

        public RefreshSessionTask() {}

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            waitingDialog.show();
        }

        @Override
        public Void doInBackground(Void... voids) {

            try {

                String refreshToken = prefs.getRefreshTokenPrefs(AppState.refreshTokenKey);
                // The current tokens are read from PrefStore, and the access token also replaces
                // the activity field.
                accessToken = prefs.getAccessTokenPrefs(AppState.accessTokenKey);

                String url = "https://inspections.example:8017/mobile/RefreshToken?&refreshToken=" + refreshToken + "&accessToken=" + accessToken;
                responseJson = ApiClient.get(url);

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void args) {

            super.onPostExecute(args);

            waitingDialog.dismiss();

            if (responseJson != null) {

                try {
                    JSONObject jsonObject = new JSONObject(responseJson);

                    String message = jsonObject.optString("StatusMessage");
                    int code = jsonObject.optInt("StatusCode");

                    switch (code) {

                        case 200:

                            // getString throws when either token is missing, which skips the
                            // stores and the retry and shows the server-error message.
                            String newAccessToken = jsonObject.getString("AccessToken");
                            String newRefreshToken = jsonObject.getString("RefreshToken");

                            prefs.setAccessTokenPrefs(AppState.accessTokenKey, newAccessToken);
                            prefs.setRefreshTokenPrefs(AppState.refreshTokenKey, newRefreshToken);

                            // The new tokens are stored before the online check, so an offline
                            // device keeps them even though the post is not retried.
                            if (!NetworkUtils.isOnline(NewCheckListItem.this, true)) {
                                return;
                            }

                            // A fresh AddItemTask re-posts the form from the current fields,
                            // because the earlier task instance cannot run again.
                            AddItemTask addItem = new AddItemTask();
                            addItem.execute();

                            return;

                        case 400:

                            // Emptying the id and starting LoginActivity with a cleared task ends
                            // the session from this screen.
                            prefs.setIdPrefs(AppState.idKey, "");
                            Intent intent = new Intent(NewCheckListItem.this, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                            return;

                        default:

                            return;

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            DialogUtils.showDialog(NewCheckListItem.this, getString(R.string.server_error),"");
        }
    }

    /**
     * An empty PairConsumer callback: any pair passed in is dropped, and no state changes.
     */
    @Override
    public void consume(String ID, String value) {

    }

    /**
     * Removes the attachment at list index i and redraws the list. i must lie between 0 and size
     * minus 1, or ArrayList.remove throws.
     */
    @Override
    public void removeAttachment(int i) {

        attachments.remove(i);
        attachmentsAdapter.notifyDataSetChanged();

    }


    /**
     * Lets the user choose the camera or the gallery. Each button closes the dialog first. It then
     * starts the matching activity for a result if the needed permissions are held, or otherwise
     * requests them; after a request the user has to tap again, because that path does not launch
     * anything.
     */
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

            // Gallery selected
            galleryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dismiss();

                    // granted ends false at the first storage permission whose check result is not
                    // PERMISSION_GRANTED, which is 0.
                    boolean granted = true;
                    if (permissions != null) {
                        for (String permission : permissions) {
                            if (androidx.core.content.ContextCompat.checkSelfPermission(NewCheckListItem.this, permission) != 0) {
                                granted = false;
                                break;
                            }
                        }
                    }

                    if (!granted) {
                        // The system shows its permission prompt, and the gallery picker is not
                        // opened by this tap.
                        androidx.core.app.ActivityCompat.requestPermissions(NewCheckListItem.this, permissions, permissionRequestCode);
                    } else {

                        //Create an Intent with action as ACTION_PICK
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // Launching the Intent
                        startActivityForResult(Intent.createChooser(intent,"Select Picture"), 2);

                    }

                }
            });

            // Camera selected
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dismiss();

                    // 0 is PERMISSION_GRANTED. Without the camera permission, the Dexter request
                    // below runs instead, asking for the camera and storage permissions with
                    // listeners built with this activity.
                    if (getContext().checkCallingOrSelfPermission(Manifest.permission.CAMERA) == 0) {

                        // Create intent to start camera
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // File that receives the captured photo
                        photoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "pic_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
                        // photoUri names a new file pic_<milliseconds>.jpg in the external storage
                        // root, for example pic_1000.jpg. The camera writes the photo there, and
                        // request code 1 reads the same path back.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        // Request code 1 routes the result to the camera branch of
                        // onActivityResult.
                        startActivityForResult(intent, 1);

                    } else //Use Dexter library to request Camera, Storage access permissions
                        Dexter.withActivity(NewCheckListItem.this)
                                .withPermissions(
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                ).withListener(new PermissionsListener(NewCheckListItem.this))
                                .withErrorListener(new PermissionErrorListener(NewCheckListItem.this))
                                .onSameThread()
                                .check();
                }
            });


        }

    }


    /**
     * Dismisses both dialogs so no window stays attached to the destroyed activity; dismissing a
     * dialog that is not showing does nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        waitingDialog.dismiss();
        actionsDialog.dismiss();
    }

    @Override
    public void onResume() {

        super.onResume();


    }


    /**
     * Reads the file at path, base64-encodes it, appends a map with name, type, base64 and path to
     * attachments, redraws the list and returns the encoded text. Type "1" is named
     * attachment.jpg, and any other type attachment.pdf. If the file cannot be opened or read, the
     * IOException is printed, nothing is added and "" is returned.
     */
    public String addAttachment(String path, String type) {
        // Reset first so that a failed read returns "" rather than the previous file's text.
        encodedAttachment = "";
        try {

            File file = new File(path);
            // The buffer is 100 bytes longer than the file and is filled by a single read call;
            // only the readBytes bytes that were read are encoded.
            byte fileData[] = new byte[(int) file.length()+100];
            InputStream input = new FileInputStream(file);
            int readBytes = input.read(fileData);
            // Base64.DEFAULT inserts a line break every 76 output characters, and every 3 input
            // bytes become 4 characters, so a 300,000-byte image becomes 400,000 characters plus
            // line breaks.
            encodedAttachment = Base64.encodeToString(fileData, 0 , readBytes, Base64.DEFAULT);

            HashMap<String, String> map = new HashMap<String, String>();
            String name = "attachment.pdf";
            if (type.equals("1")) name = "attachment.jpg";
            map.put("name", name);
            map.put("type", type);
            map.put("base64", encodedAttachment);
            map.put("path", path);
            // The list is shown through attachmentsAdapter and read by the save handler, which
            // sends only the name and base64 of each entry.
            attachments.add(map);
            attachmentsAdapter.notifyDataSetChanged();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return encodedAttachment;

    }

    /**
     * Asks for a comment of at most 255 characters and sends the item to pending with it. OK
     * closes the dialog, then does nothing when the device is offline and asks for a comment when
     * the field is empty; otherwise it starts MarkPendingTask with the token, itemId and the
     * encoded comment.
     */
    public class PendingCommentDialog extends Dialog {

        public AppCompatButton yesButton, noButton;
        public EditText commentInput;
        public TextView messageText;
        public String message = "";

        public PendingCommentDialog(Context context ,String m) {
            super(context);
            message = m;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.comment_dialog);
            yesButton = (AppCompatButton) findViewById(R.id.btn_yes);
            messageText = (TextView) findViewById(R.id.txt_dia);
            noButton = (AppCompatButton) findViewById(R.id.btn_no);
            commentInput = (EditText) findViewById(R.id.imageView11);
            messageText.setText((String)message);
            // LengthFilter stops input at 255 characters, so longer text cannot be typed or pasted
            // in.
            commentInput.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(255)
            });

            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dismiss();

                }
            });

            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dismiss();

                    if (!NetworkUtils.isOnline(NewCheckListItem.this, true)) {
                        return;
                    }

                    if (!commentInput.getText().toString().equals("")) {
                        MarkPendingTask markPendingTask = new MarkPendingTask();
                        // Only the comment is percent-encoded; accessToken and itemId go into the
                        // query as they are.
                        markPendingTask.execute("https://inspections.example:8017/mobile/MarkPendingInspectionReportItem?&accessToken=" + accessToken + "&itemID=" + itemId + "&comment=" + encodeQueryValue(commentInput.getText().toString()));


                    }

                    else    {

                        DialogUtils.showSimpleDialog(NewCheckListItem.this, getString(R.string.please_enter_comments));

                    }

                }
            });

        }
    }

    /**
     * Asks for a comment of at most 255 characters and completes the item with it. The offline and
     * empty-comment checks and the dialog order are the same as in PendingCommentDialog, and
     * success runs CompleteItemTask.
     */
    public class CompleteCommentDialog extends Dialog {

        public AppCompatButton yesButton, noButton;
        public EditText commentInput;
        public TextView messageText;
        public String message = "";

        public CompleteCommentDialog(Context context ,String m) {
            super(context);
            message = m;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.comment_dialog);
            yesButton = (AppCompatButton) findViewById(R.id.btn_yes);
            messageText = (TextView) findViewById(R.id.txt_dia);
            noButton = (AppCompatButton) findViewById(R.id.btn_no);
            commentInput = (EditText) findViewById(R.id.imageView11);
            messageText.setText((String)message);
            commentInput.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(255)
            });

            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dismiss();

                }
            });

            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dismiss();

                    if (!NetworkUtils.isOnline(NewCheckListItem.this, true)) {
                        return;
                    }

                    if (!commentInput.getText().toString().equals("")) {

                        CompleteItemTask completeItemTask = new CompleteItemTask();
                        // The accessToken field read here is the one that RefreshTokenTask and
                        // RefreshSessionTask may have replaced, so a completion repeated after a
                        // refresh carries the current value.
                        completeItemTask.execute("https://inspections.example:8017/mobile/CompleteInspectionReportItem?&accessToken=" + accessToken + "&itemID=" + itemId + "&comment=" + encodeQueryValue(commentInput.getText().toString()));

                    }

                    else    {

                        DialogUtils.showSimpleDialog(NewCheckListItem.this, getString(R.string.please_enter_comments));

                    }

                }
            });

        }
    }


    /**
     * Asks for a comment of at most 255 characters and marks the item ignored with it. The checks
     * are the same as in the other comment dialogs, and success runs IgnoreItemTask.
     */
    public class IgnoreCommentDialog extends Dialog {

        public AppCompatButton yesButton, noButton;
        public EditText commentInput;
        public TextView messageText;
        public String message = "";

        public IgnoreCommentDialog(Context context ,String m) {
            super(context);
            message = m;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.comment_dialog);
            yesButton = (AppCompatButton) findViewById(R.id.btn_yes);
            messageText = (TextView) findViewById(R.id.txt_dia);
            noButton = (AppCompatButton) findViewById(R.id.btn_no);
            commentInput = (EditText) findViewById(R.id.imageView11);
            messageText.setText((String)message);
            commentInput.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(255)
            });

            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dismiss();

                }
            });

            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dismiss();

                    if (!NetworkUtils.isOnline(NewCheckListItem.this, true)) {
                        return;
                    }

                    if (!commentInput.getText().toString().equals("")) {
                        IgnoreItemTask ignoreItemTask = new IgnoreItemTask();
                        // The comment is percent-encoded in the same way as in the pending and
                        // complete requests.
                        ignoreItemTask.execute("https://inspections.example:8017/mobile/IgnoreInspectionReportItem?&accessToken=" + accessToken + "&itemID=" + itemId + "&comment=" + encodeQueryValue(commentInput.getText().toString()));

                    }

                    else    {

                        DialogUtils.showSimpleDialog(NewCheckListItem.this, getString(R.string.please_enter_comments));

                    }

                }
            });

        }
    }


}
