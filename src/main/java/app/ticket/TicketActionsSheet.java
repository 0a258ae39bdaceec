/*
 * Shows the actions available on one ticket as a bottom sheet, hiding each row whose "Show..."
 * argument is "false", and runs the picked action by opening another screen or dialog or by
 * calling the backend. The backend flows (close ticket, invoices and receipt, reschedule,
 * attachment upload) share one shape: a request carries the stored user ID and access token, and a
 * JSON StatusCode picks the outcome. On 401 a RefreshToken call runs in a retry task that saves
 * the new tokens and repeats the request; on 400 from that refresh the user is logged out. Inner
 * dialogs and tasks share state through public sheet fields and static AppState values, notably
 * searchQuery.
 */
package app.ticket;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.TicketDetail;
import com.norvarix.tmf.TicketTrip;
import com.norvarix.tmf.activity.LoginActivity;
import com.norvarix.tmf.activity.MainActivity;
import com.norvarix.tmf.activity.MessageDetailActivity;
import com.vincent.filepicker.activity.ImagePickActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.NameValueHandler;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.LocationDbHelper;
import app.common.PrefStore;
import app.list.QuoteAdapter;
import app.quote.CancelTicketDialog;
import app.quote.RequestQuoteFragment;
import app.quote.StartJobDialog;
import app.quote.TransferTicketDialog;
import services.LocationTracking;

/**
 * The sheet is its own date-picker listener, so the date chosen in RescheduleDialog arrives in
 * onDateSet. It is also a NameValueHandler, so handle(name, value) can receive a period pick from
 * the period bottom sheet. Both callbacks write into text views that RescheduleDialog binds, so
 * they only work while that dialog has been created.
 */
public class TicketActionsSheet extends com.google.android.material.bottomsheet.BottomSheetDialogFragment implements com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener, NameValueHandler {
    /**
     * The header image that closes the sheet without taking any action.
     */
    public ImageView backButton;
    /**
     * Each action has both a row layout and a button, and both are given an identical listener in
     * onCreateView, so a tap on either one runs the same action. A change to one action's behavior
     * has to be made in both listeners.
     */
    public Button completeButton, startTripButton, callButton, attachButton, transferButton, messageButton, quoteButton, workButton, cancelButton,
            receiptButton, rescheduleButton;
    /**
     * The row layouts whose visibility follows the "Show..." flags; noActionLayout is the
     * placeholder shown when none of the tested flags allows an action.
     */
    public LinearLayout completeLayout, tripLayout, callLayout, attachLayout, transferLayout, rescheduleLayout, messageLayout, receiptLayout,
            requestQuoteLayout, workLayout, cancelLayout, noActionLayout;
    /**
     * Divider views that sit next to a row; they are hidden together with their row so the sheet
     * does not show stray separators.
     */
    public View viewReschedule, viewTransfer, viewClose, viewAttach, viewReceipt;
    /**
     * Created in onCreateView and created again when a trip starts and when RescheduleDialog
     * opens. CloseTicketTask reads the tokens through it on a 401, while most other flows read the
     * raw preference files directly.
     */
    public PrefStore preferenceStore;
    /**
     * Values copied from the fragment arguments in onCreateView. The "show..." flags are compared
     * with the literal "false", so any other text, including "true", leaves a row visible.
     * Bundle.getString returns null for an absent key, and calling equals on that null throws, so
     * each flag tested below has to be present in the arguments.
     */
    public String ticketId, destinationNumber, serviceList, latitude, longitude, paymentMethods, periodId, periodName, quoteString, visitDateTime,
            callOutCharge, showComplete, showCallUs, showCancel, showMessage, showRequestQuote, showStartTrip, showStartWorking,
            showReschedule, showTransfer, showSendReceipt, showAttachment;
    /**
     * Read from "HasOpenTrips". The value -1 means the trip can start at once; any other value
     * shows TripsDialog and later becomes AppState.searchQuery. An absent key reads as 0 from
     * getInt, which takes the TripsDialog path.
     */
    public int openTripCount;

    /**
     * Kept in a field so the receipt tasks can create and show it, and so its own OK listener can
     * dismiss it by name.
     */
    public SuccessDialog successDialog;
    /**
     * Kept in a field because the yes-button listener inside CallDialog dismisses the dialog
     * through this reference after starting the call.
     */
    public CallDialog callDialog;

    /**
     * Created when a trip starts; clearLocations() is called on it before the tracking service is
     * started.
     */
    public LocationDbHelper tripManager;
    /**
     * Spinner positions chosen in ReceiptDialog, with -1 meaning nothing chosen. They belong to
     * the sheet, not the dialog, so a position picked in one receipt dialog is still set when
     * another receipt dialog is opened from the same sheet. ReceiptRetryTask reads
     * selectedInvoiceIndex again when it resends.
     */
    public int selectedInvoiceIndex = -1, selectedPaymentIndex = -1;
    /**
     * Dividers for the call, cancel, message, quote, start-trip and work rows, hidden with their
     * rows.
     */
    public View
            viewCall1,
            viewCancel1,
            viewMessage1,
            viewQuote1, viewStart1, viewWork1;
    /**
     * Shared progress dialog. sendReceipt, rescheduleTicket and several tasks call show() or
     * dismiss() on it, so it must exist before those run; ReceiptDialog, RescheduleDialog and
     * encodeAttachment each create a new one and overwrite this field.
     */
    public LoaderDialog loaderDialog;
    /**
     * Replaced on each reschedule tap; the dialog's cancel button dismisses it through this field.
     */
    public RescheduleDialog rescheduleDialog;
    /**
     * Replaced on each receipt tap. SuccessDialog dismisses it by name, and ReceiptRetryTask reads
     * its selectedInvoiceId when resending.
     */
    public ReceiptDialog receiptDialog;
    /**
     * One map per invoice from GetTicketInvoices with keys ID, Number and TotalAmount. It is
     * index-aligned with invoiceNumbers, so a spinner position is also an index into this list.
     */
    public ArrayList<HashMap<String, String>> invoiceItems = new ArrayList<>();
    /**
     * Invoice numbers shown in invoiceSpinner, in the same order as invoiceItems.
     */
    public List<String> invoiceNumbers = new ArrayList<>();

    /**
     * Bound in ReceiptDialog.onCreate. InvoicesTask writes invoiceSpinner when its response
     * arrives, which is after the binding because loadInvoices is started only after findViewById
     * has run.
     */
    public MaterialSpinner invoiceSpinner, paymentSpinner;
    /**
     * Bound in RescheduleDialog.onCreate. onDateSet writes the date text in yyyy-MM-dd form and
     * handle writes the period name; the submit button reads both back.
     */
    public TextView visitDateText, visitTimeText;
    /**
     * Guards the receipt dialog while a send is in flight. It is set to true on submit and back to
     * false on a 400, a 401 or a failed request; while it is true, submit and cancel only show a
     * wait message.
     */
    public Boolean busy = false;
    /**
     * The camera-or-gallery chooser. encodeAttachment dismisses it once the image is encoded, so
     * it has to exist when an activity result arrives.
     */
    public ImagePickerDialog imagePickerDialog;
    /**
     * The size cap in kilobytes, computed by integer division of bytes by 1024. For example,
     * 700,000 bytes gives 683 KB, which is over 512 and so goes through compression, while 400,000
     * bytes gives 390 KB and is encoded as it is.
     */
    public int maxFileSizeKb = 512;
    // Declaring a Uri object
    public Uri cameraImageUri;
    /**
     * Request code for the camera intent; the gallery picker uses the literal 256 instead.
     */
    public int imageRequestCode = 2;
    /**
     * The images returned by the gallery picker. onActivityResult clears the list and then
     * replaces it with the picker's result list.
     */
    public ArrayList<com.vincent.filepicker.filter.entity.ImageFile> selectedImages = new ArrayList<>();
    /**
     * Holds the chosen image path first and is then overwritten with the Base64 text that
     * encodeAttachment returns.
     */
    public String attachmentPath = "";
    /**
     * The Base64 text of the image to upload. encodeAttachment resets and fills it, and
     * AttachmentUploadTask reads it when it builds the POST body, including on the retry after a
     * token refresh.
     */
    public String attachmentBase64 = "";
    /**
     * Request code used when asking for the storage and camera permissions before the image picker
     * opens.
     */
    public int permissionRequestCode = 1;
    /**
     * Permissions that must all be granted before the image picker opens; hasPermissions checks
     * them as a group.
     */
    public String[] requiredPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    /**
     * Returns false at the first permission that is not granted and true when every listed
     * permission is granted. A null context or a null array skips the loop entirely and returns
     * true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Copied from the reschedule text views when the user submits. RescheduleRetryTask passes
     * visitDate again after a token refresh, so it has to keep the value from the original submit.
     */
    public String visitDate = "", visitTime = "";
    public static final int DEFAULT_FLAG = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    /**
     * The period ID stored by handle(), sent as periodID by rescheduleTicket. It stays "" until a
     * period has been picked.
     */
    public String selectedPeriodId = "";
    /**
     * Inflates the sheet, binds its views, copies the arguments, hides the rows whose flags are
     * "false" and wires a listener for every action. getArguments() must not be null and must
     * carry each flag tested below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout has to contain every ID looked up below; a missing view would come back null
        // and fail when its visibility or listener is set.
        View view = inflater.inflate(R.layout.bottom_sheet_actions_new, container, false);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // The row layouts and buttons are looked up in pairs so each action can be triggered from
        // either view.
        backButton = (ImageView) view.findViewById(R.id.button13);

        completeLayout = (LinearLayout) view.findViewById(R.id.complete);
        rescheduleLayout = (LinearLayout) view.findViewById(R.id.rescheduleCard);
        tripLayout = (LinearLayout) view.findViewById(R.id.trip);
        callLayout = (LinearLayout) view.findViewById(R.id.call);
        messageLayout = (LinearLayout) view.findViewById(R.id.message);
        workLayout = (LinearLayout) view.findViewById(R.id.work);

        completeButton = (Button) view.findViewById(R.id.buttoncom);
        startTripButton = (Button) view.findViewById(R.id.buttoncom3);
        messageButton = (Button) view.findViewById(R.id.buttoncom5);
        callButton = (Button) view.findViewById(R.id.buttoncom6);
        workButton = (Button) view.findViewById(R.id.buttoncom8);

        cancelLayout = (LinearLayout) view.findViewById(R.id.cancel);
        cancelButton = (Button) view.findViewById(R.id.buttoncancel);

        requestQuoteLayout = (LinearLayout) view.findViewById(R.id.requestQuote);
        quoteButton = (Button) view.findViewById(R.id.buttonquote);

        receiptLayout = view.findViewById(R.id.receiptCard);
        receiptButton = view.findViewById(R.id.receiptButton);

        noActionLayout = view.findViewById(R.id.noaction);

        attachLayout = view.findViewById(R.id.attachCard);
        attachButton = view.findViewById(R.id.attachButton);

        transferLayout = view.findViewById(R.id.transferCard);
        transferButton = view.findViewById(R.id.transferButton);
        rescheduleButton = view.findViewById(R.id.rescheduleButton);
        // Used by the trip flow and by CloseTicketTask to read the refresh tokens.
        preferenceStore = new PrefStore(getActivity());
        // Divider views that are hidden together with their matching rows further down.
        viewCall1 = view.findViewById(R.id.viewcall);
        viewCancel1 = view.findViewById(R.id.viewcancel);
        viewMessage1 = view.findViewById(R.id.viewmessage);
        viewQuote1 = view.findViewById(R.id.viewquote);
        viewStart1 = view.findViewById(R.id.viewstart);
        viewWork1 = view.findViewById(R.id.viewwork);
        viewClose = view.findViewById(R.id.viewclose);
        viewReceipt = view.findViewById(R.id.viewreceipt);
        viewAttach = view.findViewById(R.id.viewattach);
        viewTransfer = view.findViewById(R.id.viewtrasnfer);
        viewReschedule = view.findViewById(R.id.viewreschedule);
        getActivity();

        // Decides between TripsDialog and starting a new trip; see openTripCount.
        openTripCount = getArguments().getInt("HasOpenTrips");
        // Each flag read here controls one row further down; a flag that is not exactly "false"
        // leaves its row visible.
        showAttachment = getArguments().getString("ShowAddAttachment");
        showComplete = getArguments().getString("ShowMakeitComplete");
        showCallUs = getArguments().getString("ShowCallUs");
        showCancel = getArguments().getString("ShowCancel");
        showMessage = getArguments().getString("ShowMessageUs");
        showRequestQuote = getArguments().getString("ShowRequestQuote");
        showStartTrip = getArguments().getString("ShowStartTrip");
        showStartWorking = getArguments().getString("ShowStartWorking");
        showReschedule = getArguments().getString("ShowReschedule");
        showTransfer = getArguments().getString("ShowTransfer");
        getArguments().getString("ShowFeedback");
        getArguments().getString("ShowSubmitReview");
        showSendReceipt = getArguments().getString("ShowSendReceipt");
        // The ticket ID from the arguments. Closing, transferring, quoting and cancelling use this
        // value, while the invoice, receipt, reschedule and attachment requests take the ticket
        // from AppState.searchQuery.
        ticketId = getArguments().getString("ID");
        getArguments().getString("PriceRating");
        getArguments().getString("ServiceRating");
        getArguments().getString("ResponseRating");
        getArguments().getString("MaterialRating");
        getArguments().getString("Number");
        getArguments().getString("users");
        // Keys are matched exactly as they are written here, so the caller must use the same
        // spelling, for example "destNummber" and "latitiude".
        destinationNumber = getArguments().getString("destNummber");
        serviceList = getArguments().getString("servList");
        // Latitude and longitude are joined as "lat,long" into the map navigation intent when a
        // trip starts.
        latitude = getArguments().getString("latitiude");
        longitude = getArguments().getString("longitude");
        // A JSON array of payment methods with ID and Name fields, parsed each time a
        // ReceiptDialog is created.
        paymentMethods = getArguments().getString("payment");
        // Passed unchanged to RequestQuoteFragment.
        quoteString = getArguments().getString("quoteString");
        // These four values are forwarded unchanged to TransferTicketDialog.
        periodId = getArguments().getString("PeriodID");
        periodName = getArguments().getString("PeriodName");
        visitDateTime = getArguments().getString("VisitDateTime");
        callOutCharge = getArguments().getString("CallOutCharge");
        // The placeholder starts hidden and becomes visible only when all ten flags in the test
        // below are "false".
        noActionLayout.setVisibility(View.GONE);
        // Every row flag except showSendReceipt takes part in this test.
        if(showComplete.equals("false") &&
                showCallUs.equals("false") &&
                showCancel.equals("false") &&
                showMessage.equals("false") &&
                showRequestQuote.equals("false") &&
                showStartTrip.equals("false") &&
                showStartWorking.equals("false")&&
                showTransfer.equals("false")&&
                showAttachment.equals("false")&&
                showReschedule.equals("false")) {
            noActionLayout.setVisibility(View.VISIBLE);
        }
        // Each block below hides a row together with its divider when its flag is exactly "false".
        if (showReschedule.equals("false")){
            rescheduleLayout.setVisibility(View.GONE);
            viewReschedule.setVisibility(View.GONE);
        }
        if (showComplete.equals("false")) {
            completeLayout.setVisibility(View.GONE);
            viewClose.setVisibility(View.GONE);
        }
        if (showAttachment.equals("false")) {
            attachLayout.setVisibility(View.GONE);
            viewAttach.setVisibility(View.GONE);
        }
        if (showCallUs.equals("false")) {
            callLayout.setVisibility(View.GONE);
            viewCall1.setVisibility(View.GONE);
        }
        if (showCancel.equals("false")) {
            cancelLayout.setVisibility(View.GONE);
            viewCancel1.setVisibility(View.GONE);
        }
        if (showMessage.equals("false")) {
            messageLayout.setVisibility(View.GONE);
            viewMessage1.setVisibility(View.GONE);
        }
        if (showRequestQuote.equals("false")) {
            requestQuoteLayout.setVisibility(View.GONE);
            viewQuote1.setVisibility(View.GONE);
        }
        if (showStartTrip.equals("false")) {
            tripLayout.setVisibility(View.GONE);
            viewStart1.setVisibility(View.GONE);
        }
        if (showStartWorking.equals("false")) {
            workLayout.setVisibility(View.GONE);
            viewWork1.setVisibility(View.GONE);
        }

        // The receipt row follows the same rule, although its flag is not part of the no-action
        // test above.
        if (showSendReceipt.equals("false")) {
            receiptLayout.setVisibility(View.GONE);
            viewReceipt.setVisibility(View.GONE);
        }
            if (showTransfer.equals("false")) {
                transferLayout.setVisibility(View.GONE);
                viewTransfer.setVisibility(View.GONE);
        }
        // A new RescheduleDialog is built on every tap, so any date or period picked earlier is
        // not carried over. It is not cancelable, so it closes through its own cancel button or
        // when a successful reschedule finishes the activity.
        rescheduleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rescheduleDialog = new RescheduleDialog(getActivity());
                rescheduleDialog.setCancelable(false);
                rescheduleDialog.show();
            }
        });
        // Same action as tapping the reschedule row.
        rescheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rescheduleDialog = new RescheduleDialog(getActivity());
                rescheduleDialog.setCancelable(false);
                rescheduleDialog.show();
            }
        });
        // A new ReceiptDialog is built on every tap, and its onCreate clears the shared invoice
        // lists and loads them again.
        receiptLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                receiptDialog = new ReceiptDialog(getActivity());
                receiptDialog.setCancelable(false);
                receiptDialog.show();
            }
        });
        // Same action as tapping the receipt row.
        receiptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                receiptDialog = new ReceiptDialog(getActivity());
                receiptDialog.setCancelable(false);
                receiptDialog.show();
            }
        });
        // Dismisses this sheet first and then shows TransferTicketDialog with the ticket ID,
        // period, visit time and call-out charge. The dialog is shown on the sheet's fragment
        // manager under the tag "FullScreenRequestQuoteDialog".
        transferLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment manager is read after dismiss(); the dismissal is committed as a
                // transaction rather than at once, so the sheet can still start the next dialog
                // here.
                dismiss();
                TransferTicketDialog newFragment = new TransferTicketDialog();
                androidx.fragment.app.FragmentManager fm = getFragmentManager();
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                // The bundle keys must match what TransferTicketDialog reads; they repeat the
                // argument names this sheet received.
                Bundle bundle = new Bundle();
                bundle.putString("ID", ticketId);
                bundle.putString("PeriodID", periodId);
                bundle.putString("PeriodName", periodName);
                bundle.putString("VisitDateTime", visitDateTime);
                bundle.putString("CallOutCharge", callOutCharge);
                newFragment.setArguments(bundle);
                QuoteAdapter adapter = RequestQuoteFragment.adapter;
                newFragment.show(ft, "FullScreenRequestQuoteDialog");
            }
        });
        // Same action as tapping the transfer row.
        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                TransferTicketDialog newFragment = new TransferTicketDialog();
                androidx.fragment.app.FragmentManager fm = getFragmentManager();
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putString("ID", ticketId);
                bundle.putString("PeriodID", periodId);
                bundle.putString("PeriodName", periodName);
                bundle.putString("VisitDateTime", visitDateTime);
                bundle.putString("CallOutCharge", callOutCharge);
                newFragment.setArguments(bundle);
                QuoteAdapter adapter = RequestQuoteFragment.adapter;
                newFragment.show(ft, "FullScreenRequestQuoteDialog");
            }
        });

        // Asks for confirmation before closing the ticket. The button with ID btn_no confirms and
        // runs the close request, while button40 only closes the prompt.
        completeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain Dialog on the host activity, not cancelable, so the user has to pick one
                // of its two buttons.
                Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_adapters);
                TextView textHeader = dialog.findViewById(R.id.textView185);
                TextView textTitle = dialog.findViewById(R.id.txt_dia);

                textHeader.setText(R.string.close_ticket);
                textTitle.setText(R.string.are_you_sure_close_ticket);

                // This button confirms: it closes the prompt and starts CloseTicketTask.
                Button dialogButton = (Button) dialog.findViewById(R.id.btn_no);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismissing the prompt first leaves the sheet visible while the request
                        // runs; the result is shown by CloseTicketTask.
                        dialog.dismiss();


                        Context Mycontext = getActivity();
                        SharedPreferences Promoreferences = Mycontext.getSharedPreferences("Location", Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences = Mycontext.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences1 = Mycontext.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences2 = Mycontext.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences3 = Mycontext.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences4 = Mycontext.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences5 = Mycontext.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences6 = Mycontext.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences7 = Mycontext.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences8 = Mycontext.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences9 = Mycontext.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences10 = Mycontext.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences11 = Mycontext.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences12 = Mycontext.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences13 = Mycontext.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences14 = Mycontext.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences15 = Mycontext.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences16 = Mycontext.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences17 = Mycontext.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences18 = Mycontext.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences19 = Mycontext.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences20 = Mycontext.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences21 = Mycontext.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences22 = Mycontext.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences23 = Mycontext.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences24 = Mycontext.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences25 = Mycontext.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences26 = Mycontext.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences27 = Mycontext.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences28 = Mycontext.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences29 = Mycontext.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences30 = Mycontext.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences31 = Mycontext.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences32 = Mycontext.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences33 = Mycontext.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences34 = Mycontext.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences35 = Mycontext.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences36 = Mycontext.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences37 = Mycontext.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences38 = Mycontext.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences39 = Mycontext.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences40 = Mycontext.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                        // The user ID and access token each live in a preferences file named after
                        // their key and are read with that same key; an absent entry reads as "".
                        String loggedInUserID = LoginPreferences != null ? LoginPreferences.getString(AppState.idKey, "") : "";
                        String accessToken = LoginPreferences2 != null ? LoginPreferences2.getString(AppState.accessTokenKey, "") : "";

                        // Runs the close request for the ticket ID from the arguments;
                        // CloseTicketTask shows success, a server message, or refreshes the token
                        // on a 401.
                        closeTicket(loggedInUserID, accessToken, ticketId);

                    }
                });
                // Declines the close and leaves the sheet as it was.
                Button dialogButton2 = (Button) dialog.findViewById(R.id.button40);
                dialogButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                // Shown last, after both buttons have listeners.
                dialog.show();

            }
        });
        // Same confirmation and close flow as the complete row.
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_adapters);
                TextView textHeader = dialog.findViewById(R.id.textView185);
                TextView textTitle = dialog.findViewById(R.id.txt_dia);

                textHeader.setText(R.string.close_ticket);
                textTitle.setText(R.string.are_you_sure_close_ticket);

                // Confirms the close, as in the row's prompt.
                Button dialogButton = (Button) dialog.findViewById(R.id.btn_no);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();


                        Context Mycontext = getActivity();
                        SharedPreferences Promoreferences = Mycontext.getSharedPreferences("Location", Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences = Mycontext.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences1 = Mycontext.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences2 = Mycontext.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences3 = Mycontext.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences4 = Mycontext.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences5 = Mycontext.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences6 = Mycontext.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences7 = Mycontext.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences8 = Mycontext.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences9 = Mycontext.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences10 = Mycontext.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences11 = Mycontext.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences12 = Mycontext.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences13 = Mycontext.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences14 = Mycontext.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences15 = Mycontext.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences16 = Mycontext.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences17 = Mycontext.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences18 = Mycontext.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences19 = Mycontext.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences20 = Mycontext.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences21 = Mycontext.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences22 = Mycontext.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences23 = Mycontext.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences24 = Mycontext.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences25 = Mycontext.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences26 = Mycontext.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences27 = Mycontext.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences28 = Mycontext.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences29 = Mycontext.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences30 = Mycontext.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences31 = Mycontext.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences32 = Mycontext.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences33 = Mycontext.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences34 = Mycontext.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences35 = Mycontext.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences36 = Mycontext.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences37 = Mycontext.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences38 = Mycontext.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences39 = Mycontext.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences40 = Mycontext.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                        // Reads the same two values as the row's prompt, from files named after
                        // their keys.
                        String loggedInUserID = LoginPreferences != null ? LoginPreferences.getString(AppState.idKey, "") : "";
                        String accessToken = LoginPreferences2 != null ? LoginPreferences2.getString(AppState.accessTokenKey, "") : "";

                        // Same close request as the row's prompt.
                        closeTicket(loggedInUserID, accessToken, ticketId);

                    }
                });
                Button dialogButton2 = (Button) dialog.findViewById(R.id.button40);
                dialogButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();

            }
        });

        // Dismisses the sheet and opens RequestQuoteFragment for this ticket, passing quoteString
        // through unchanged.
        quoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is dismissed before the quote screen opens, so closing the quote
                // screen does not bring the sheet back.
                dismiss();

                RequestQuoteFragment newFragment = new RequestQuoteFragment();
                androidx.fragment.app.FragmentManager fm = getFragmentManager();
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                Bundle bundle = new Bundle();
                // RequestQuoteFragment reads the ticket under "ID" and the quote data under
                // "quoteString".
                bundle.putString("ID", ticketId);
                bundle.putString("quoteString", quoteString);
                newFragment.setArguments(bundle);
                QuoteAdapter adapter = RequestQuoteFragment.adapter;
                newFragment.show(ft, "FullScreenRequestQuoteDialog");
            }
        });

        // Same action as the quote button.
        requestQuoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                RequestQuoteFragment newFragment = new RequestQuoteFragment();
                androidx.fragment.app.FragmentManager fm = getFragmentManager();
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putString("ID", ticketId);
                bundle.putString("quoteString", quoteString);
                newFragment.setArguments(bundle);
                QuoteAdapter adapter = RequestQuoteFragment.adapter;
                newFragment.show(ft, "FullScreenRequestQuoteDialog");
            }
        });


        // Dismisses the sheet and opens CancelTicketDialog with only the ticket ID; the
        // cancellation itself runs in that dialog.
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();

                // The arguments are set before show() so the dialog has the ID when it builds its
                // view.
                CancelTicketDialog newFragment = new CancelTicketDialog();
                Bundle bundle = new Bundle();
                bundle.putString("ID", ticketId);
                newFragment.setArguments(bundle);
                androidx.fragment.app.FragmentManager fm = getFragmentManager();
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                int flag = CancelTicketDialog.NONE;
                // The tag "FullScreenDialogCancelTicket" identifies the dialog in the fragment
                // manager.
                newFragment.show(ft, "FullScreenDialogCancelTicket");

            }
        });

        // Same action as the cancel row.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();

                CancelTicketDialog newFragment = new CancelTicketDialog();
                Bundle bundle = new Bundle();
                bundle.putString("ID", ticketId);
                newFragment.setArguments(bundle);
                androidx.fragment.app.FragmentManager fm = getFragmentManager();
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                int flag = CancelTicketDialog.NONE;
                newFragment.show(ft, "FullScreenDialogCancelTicket");

            }
        });

        // An empty service list shows the no-jobs message and keeps the sheet open; otherwise
        // showNewJobDialog closes the sheet and opens StartJobDialog. serviceList comes from
        // "servList" and must not be null for this check.
        workLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares with "", so a list holding only spaces still counts as available jobs.
                if(serviceList.equals("")){
                    DialogUtils.showSimpleDialog(getActivity(), getString(R.string.no_jobs_available));
                }
                else {
                    showNewJobDialog();
                }

            }
        });

        // Same action as the work row.
        workButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(serviceList.equals("")){
                    DialogUtils.showSimpleDialog(getActivity(), getString(R.string.no_jobs_available));
                }
                else {
                    showNewJobDialog();
                }
            }
        });
        // Closes the sheet without taking any action.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

            }
        });

        // Starts a trip to the ticket's location. The checks run in order: network, then location
        // services, then location permission, then whether a trip is already open. Only when all
        // of them pass does it save trip state, open TicketTrip, launch map navigation and start
        // the tracking service.
        tripLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isNetworkAvailable is given true as its second argument; with no network the tap
                // does nothing more here.
                if (!app.network.NetworkUtils.isNetworkAvailable(getActivity(), true)) {
                    return;
                } else {
                    int flag = DEFAULT_FLAG;
                    // Location must be switched on in system settings; if it is not,
                    // showLocationDialog offers to open those settings.
                    LocationManager locationManager = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);
                    if (androidx.core.location.LocationManagerCompat.isLocationEnabled(locationManager)) {
                        // The request is made only when neither fine nor coarse location is
                        // granted, so coarse permission alone is enough to go on.
                        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                && androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // Only fine location is requested, with request code 1. The sheet is
                            // dismissed right after, so the user opens it and taps again once
                            // permission is granted.
                            androidx.core.app.ActivityCompat.requestPermissions(getActivity(), new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            }, 1);
                            dismiss();

                        } else {

                            // Any value other than -1 means another trip is open, and TripsDialog
                            // offers to go to it instead of starting a new one.
                            if (openTripCount != -1) {

                                // Not cancelable; the user leaves it through its one button.
                                TripsDialog tripsDialog = new TripsDialog(getActivity());
                                tripsDialog.setCancelable(false);
                                tripsDialog.show();
                            } else {
                                // From here the sheet is dismissed and the new trip is set up.
                                dismiss();

                                // Opened here so the earlier recorded locations can be cleared
                                // below.
                                tripManager = new LocationDbHelper(getActivity());

                                // Stores the update flag "true", this ticket's ID and the value
                                // "1" under howKey, for the trip screens to read.
                                preferenceStore = new PrefStore(getActivity());
                                preferenceStore.setUpdatePrefs(AppState.updatePrefKey, "true");
                                preferenceStore.setTicketIdPrefs(AppState.ticketIdKey, ticketId);
                                preferenceStore.setHowPrefs(AppState.howKey, "1");
                                // retryCount is set to 2 in both trip paths, this one and
                                // TripsDialog.
                                AppState.retryCount = 2;
                                // TicketTrip is started and the host activity finished, so
                                // returning from the trip does not land on the ticket screen that
                                // opened the sheet.
                                Intent intent = new Intent(getActivity(), TicketTrip.class);
                                getActivity().startActivity(intent);
                                // finish() does not destroy the activity at once, so getActivity()
                                // still works for the calls that follow.
                                getActivity().finish();

                                //Google Map
                                Intent googleMap = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://maps.google.com/maps?&daddr=" + latitude + "," + longitude));
                                // The destination is passed as "latitude,longitude", for example
                                // daddr=25.2,55.3 when the arguments carry 25.2 and 55.3; any app
                                // that handles the view intent may open it.
                                startActivity(googleMap);
                                // Earlier trip points are cleared before the tracking service
                                // starts, so the new trip does not start with old locations.
                                tripManager.clearLocations();

                                int index = AppState.selectedIndex;
                                // Resets the shared trip time for the new trip.
                                AppState.tripTime = "";

                                // From Android O, a service meant to run as a foreground service
                                // is started with startForegroundService; older versions use
                                // startService.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    Intent serviceIntent = new Intent(getActivity(), LocationTracking.class);
                                    // On O and later, the started service is expected to call
                                    // startForeground soon after it starts.
                                    getActivity().startForegroundService(serviceIntent);
                                } else {
                                    Intent serviceIntent = new Intent(getActivity(), LocationTracking.class);
                                    getActivity().startService(serviceIntent);
                                }
                            }
                        }
                    } else {
                        showLocationDialog();
                    }
                }

            }
        });
        // Same checks and trip start as the trip row.
        startTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.network.NetworkUtils.isNetworkAvailable(getActivity(), true)) {
                    return;
                } else {

                    int flag = DEFAULT_FLAG;
                    LocationManager locationManager = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);
                    if (androidx.core.location.LocationManagerCompat.isLocationEnabled(locationManager)) {
                        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                && androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            androidx.core.app.ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{
                                            Manifest.permission.ACCESS_FINE_LOCATION
                                    }, 1);
                            dismiss();

                        } else {

                            if (openTripCount != -1) {
                                TripsDialog tripsDialog = new TripsDialog(getActivity());
                                tripsDialog.setCancelable(false);
                                tripsDialog.show();
                            } else {
                                dismiss();


                                tripManager = new LocationDbHelper(getActivity());

                                preferenceStore = new PrefStore(getActivity());
                                preferenceStore.setUpdatePrefs(AppState.updatePrefKey, "true");
                                preferenceStore.setTicketIdPrefs(AppState.ticketIdKey, ticketId);
                                preferenceStore.setHowPrefs(AppState.howKey, "1");
                                AppState.retryCount = 2;
                                Intent intent = new Intent(getActivity(), TicketTrip.class);
                                getActivity().startActivity(intent);
                                getActivity().finish();

                                //Google Map
                                Intent googleMap = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://maps.google.com/maps?&daddr=" + latitude + "," + longitude));
                                startActivity(googleMap);
                                tripManager.clearLocations();

                                int index = AppState.selectedIndex;
                                AppState.tripTime = "";

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    Intent serviceIntent = new Intent(getActivity(), LocationTracking.class);
                                    getActivity().startForegroundService(serviceIntent);
                                } else {
                                    Intent serviceIntent = new Intent(getActivity(), LocationTracking.class);
                                    getActivity().startService(serviceIntent);
                                }
                            }
                        }
                    } else {
                        showLocationDialog();
                    }
                }

            }
        });


        // Calls the ticket's destination number. Without CALL_PHONE permission it only requests
        // it, so the user taps again once it is granted; with the permission it confirms through
        // CallDialog, or reports that there is no number.
        callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CALL_PHONE is needed because CallDialog uses ACTION_CALL, which dials straight
                // away without showing the dialer first.
                if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    androidx.core.app.ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 1);
                } else {
                    // destinationNumber comes from "destNummber" and must not be null for this
                    // comparison.
                    if (!destinationNumber.equals("")) {
                        callDialog = new CallDialog(getActivity());
                        callDialog.show();
                    } else {
                        DialogUtils.showSimpleDialog(getActivity(), "Number Missing");
                    }
                }

            }
        });

        // Same action as the call row.
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    androidx.core.app.ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 1);
                } else {
                    if (!destinationNumber.equals("")) {
                        callDialog = new CallDialog(getActivity());
                        callDialog.show();
                    } else {
                        DialogUtils.showSimpleDialog(getActivity(), "Number Missing");
                    }
                }

            }
        });

        // Dismisses the sheet and opens MessageDetailActivity titled "Messages"; no ticket ID is
        // put into the intent.
        messageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The title extra is a fixed English string rather than a string resource.
                Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
                intent.putExtra("title", "Messages");
                startActivity(intent);
            }
        });

        // Same action as the message row.
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
                intent.putExtra("title", "Messages");
                startActivity(intent);
            }
        });

        // Opens the camera-or-gallery chooser once storage and camera permissions are all granted.
        // Otherwise it requests them through the activity and does nothing further, so the user
        // taps again after granting.
        attachLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hasPermissions returns false at the first permission that is not granted.
                if (!hasPermissions(getActivity(), requiredPermissions)) {
                    androidx.fragment.app.FragmentActivity activity = getActivity();
                    androidx.core.app.ActivityCompat.requestPermissions(activity, requiredPermissions, permissionRequestCode);
                } else {
                    // Cancelable, so tapping outside closes the chooser without picking an image.
                    imagePickerDialog = new ImagePickerDialog(getActivity());
                    imagePickerDialog.setCancelable(true);
                    imagePickerDialog.show();
                }
            }
        });
        // Same action as the attach row.
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!hasPermissions(getActivity(), requiredPermissions)) {
                    androidx.fragment.app.FragmentActivity activity = getActivity();
                    androidx.core.app.ActivityCompat.requestPermissions(activity, requiredPermissions, permissionRequestCode);
                } else {
                    imagePickerDialog = new ImagePickerDialog(getActivity());
                    imagePickerDialog.setCancelable(true);
                    imagePickerDialog.show();
                }
            }
        });

        return view;
    }

    /**
     * Confirms the call target before dialing. The message shows the number in a colored span
     * inside the call text, and the yes button places the call directly with ACTION_CALL.
     */
    public class CallDialog extends Dialog {
        public Button yesButton, noButton;
        public TextView messageText;

        public CallDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Layout dialog_call must contain btn_yes, btn_no and txt_dia.
            setContentView(R.layout.dialog_call);

            yesButton = (Button) findViewById(R.id.btn_yes);
            noButton = (Button) findViewById(R.id.btn_no);
            messageText = findViewById(R.id.txt_dia);
            // The span is only used as text here: it is concatenated into an HTML string that
            // Html.fromHtml turns into styled text.
            SpannableString text = new SpannableString(destinationNumber);
            // The number is put inside a font tag so only the number is colored, after the
            // localized "call" text.
            messageText.setText(Html.fromHtml(
                    getString(R.string.call) + " <font color='#0B3667'>" + text + "</font>"));
            // Builds the tel: URI from the trimmed number and checks CALL_PHONE again, since
            // permission can be revoked while the dialog is open.
            yesButton.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 // Trimming drops surrounding spaces, so " 0501234567
                                                 // " becomes "tel:0501234567"; inner spaces are kept.
                                                 String phoneNumber = destinationNumber;
                                                 phoneNumber = phoneNumber.trim();
                                                 // ACTION_CALL places the call at once, unlike
                                                 // ACTION_DIAL, which only opens the dialer.
                                                 Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                                                 // Without permission the dialog stays open after the
                                                 // request, so the user can press yes again once it
                                                 // is granted.
                                                 if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                                     androidx.core.app.ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 1);
                                                 } else {
                                                     startActivity(callIntent);

                                                     // callDialog refers to this same dialog, since the
                                                     // listener in onCreateView stores it in the field
                                                     // before calling show().
                                                     callDialog.dismiss();
                                                 }

                                             }
                                         }
            );
            // Closes only this confirmation; the sheet stays open.
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }


    }

    /**
     * A title-less dialog showing dialog_loader while a request runs. Its cancelable setting is
     * chosen by whoever creates it; the code here sets it to false.
     */
    public class LoaderDialog extends Dialog {
        public LoaderDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_loader);
        }
    }

    /**
     * Closes the sheet and opens StartJobDialog, passing the service list under "servList".
     */
    public void showNewJobDialog() {
        // The sheet is dismissed first, so returning from the job dialog does not bring the sheet
        // back.
        dismiss();

        // The fragment manager is read after dismiss(), which is committed as a transaction, so it
        // is still available here.
        StartJobDialog newFragment = new StartJobDialog();
        androidx.fragment.app.FragmentManager fm = getFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("servList", serviceList);
        newFragment.setArguments(bundle);
        newFragment.show(ft, "FullScreenDialogNewJob");
    }

    /**
     * Fetches the invoices for a ticket. The body is read only when HTTP says 200, and the JSON
     * StatusCode then fills the invoice spinner, closes the sheet with a message, or refreshes the
     * token. If the response is null, no message is shown at all.
     */
    public class InvoicesTask extends AsyncTask {
        /**
         * The response body, set on the background thread and read in onPostExecute; it stays null
         * when the HTTP status is not 200 or the request fails.
         */
        public String response;

        /**
         * A plain GET, since HttpURLConnection uses GET unless told otherwise.
         */
        @Override
        public Object doInBackground(Object[] params) {
            // The first parameter is the full request URL built by loadInvoices.
            String uri = params[0].toString();
            try {
                URL url = new URL(uri);
                HttpURLConnection iCon = (HttpURLConnection) url.openConnection();
                // Asking for the response code sends the request and waits for the status line.
                int responseCode = iCon.getResponseCode();

                // Other HTTP codes leave response null, so onPostExecute skips its processing.
                if (responseCode == 200) {
                    InputStream inputStream = iCon.getInputStream();

                    response = readStream(inputStream);

                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread, so it can update the spinner and show dialogs.
         */
        @Override
        public void onPostExecute(Object o) {
            // doInBackground returns null, so the result travels in the response field and not in
            // o; casting null to String is harmless.
            super.onPostExecute((String) o);
            // A null response ends the task with no message shown to the user.
            if (response != null) {
                JSONObject json = null;
                try {
                    json = new JSONObject(response);
                    // StatusCode lives inside the JSON body and is separate from the HTTP 200 that
                    // let the body be read.
                    String statusMessage = json.optString("StatusMessage");
                    // optInt gives 0 when StatusCode is absent, which matches no case, so nothing
                    // happens.
                    int statusCode = json.optInt("StatusCode");
                    switch (statusCode) {
                        case 200:
                            // The Invoices array must be present when StatusCode is 200, because
                            // the loop reads its length. For example, [{ID:"7", Number:"INV-1",
                            // NetAmount:"50"}] adds the map {ID:"7", Number:"INV-1",
                            // TotalAmount:"50"} and "INV-1" at position 0 of both lists.
                            JSONArray invoiceObjects = json.optJSONArray("Invoices");
                            for (int i = 0; i < invoiceObjects.length(); i++) {
                                JSONObject invoiceObject = invoiceObjects.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("ID", invoiceObject.getString("ID"));
                                map.put("Number", invoiceObject.getString("Number"));
                                // The amount is stored under TotalAmount, although the server
                                // field is NetAmount.
                                map.put("TotalAmount", invoiceObject.getString("NetAmount"));
                                invoiceItems.add(map);
                                // Keeps invoiceNumbers in step with invoiceItems, so a spinner
                                // position picks the matching map.
                                invoiceNumbers.add(invoiceObject.getString("Number"));
                            }
                            // Replaces the spinner items with the full number list once the loop
                            // is done.
                            invoiceSpinner.setItems(invoiceNumbers);
                            break;

                        // A 400 closes the sheet and shows the server's message. The receipt
                        // dialog is a separate window and stays open.
                        case 400:
                            // AsyncTask has no dismiss(), so this call resolves to the sheet's own
                            // method.
                            dismiss();
                            DialogUtils.showSimpleDialog(getActivity(), statusMessage);
                            break;

                        // The expired token is exchanged through InvoicesRetryTask, which stores
                        // the new pair and calls loadInvoices again. Without network, nothing
                        // further happens.
                        case 401:
                            // refresh the access token
                            if (app.network.NetworkUtils.isNetworkAvailable(getActivity(), true)) {

                                // The preference files are opened again here because this code
                                // runs in the task, not in the dialog that read them earlier.
                                Context Mycontext = getActivity();
                                SharedPreferences Promoreferences = Mycontext.getSharedPreferences("Location", Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences = Mycontext.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences1 = Mycontext.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences2 = Mycontext.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences3 = Mycontext.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences4 = Mycontext.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences5 = Mycontext.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences6 = Mycontext.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences7 = Mycontext.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences8 = Mycontext.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences9 = Mycontext.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences10 = Mycontext.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences11 = Mycontext.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences12 = Mycontext.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences13 = Mycontext.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences14 = Mycontext.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences15 = Mycontext.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences16 = Mycontext.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences17 = Mycontext.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences18 = Mycontext.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences19 = Mycontext.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences20 = Mycontext.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences21 = Mycontext.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences22 = Mycontext.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences23 = Mycontext.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences24 = Mycontext.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences25 = Mycontext.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences26 = Mycontext.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences27 = Mycontext.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences28 = Mycontext.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences29 = Mycontext.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences30 = Mycontext.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences31 = Mycontext.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences32 = Mycontext.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences33 = Mycontext.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences34 = Mycontext.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences35 = Mycontext.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences36 = Mycontext.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences37 = Mycontext.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences38 = Mycontext.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences39 = Mycontext.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences40 = Mycontext.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                                // The current access and refresh tokens, read from files named
                                // after their keys; an absent entry reads as "".
                                String accessToken = LoginPreferences2 != null ? LoginPreferences2.getString(AppState.accessTokenKey, "") : "";
                                String refreshToken = LoginPreferences3 != null ? LoginPreferences3.getString(AppState.refreshTokenKey, "") : "";

                                // Both tokens go into the query string as they are, with no URL
                                // encoding.
                                String uri = "https://api.example:8017/mobile/RefreshToken?accessToken=" + accessToken + "&refreshToken=" + refreshToken;
                                // The retry task is started from the main thread, as
                                // AsyncTask.execute requires.
                                AsyncTask refreshTokenTask = new InvoicesRetryTask().execute(uri);
                            }
                            break;
                    }
                } catch (JSONException e) {
                    // A malformed body is only logged, and the dialog is left with an empty
                    // invoice list.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Lets the user pick one of the ticket's invoices and one payment method, then sends the
     * receipt. onCreate resets the shared state, creates the loader, starts loading invoices, and
     * fills the payment spinner from the paymentMethods JSON. Submit validates the two picks
     * before calling sendReceipt.
     */
    public class ReceiptDialog extends Dialog {
        /**
         * These submit and cancel buttons belong to the dialog and are separate from the sheet's
         * cancelButton field.
         */
        public Button submitButton, cancelButton;

        /**
         * Payment method names for the spinner, in the same order as the maps in invoices.
         */
        public List<String> paymentMethods1 = new ArrayList<>();
        /**
         * One ID and Name map per payment method, index-aligned with paymentMethods1, so
         * selectedPaymentIndex selects from it.
         */
        public ArrayList<HashMap<String, String>> invoices = new ArrayList<>();

        /**
         * Set on submit to the chosen payment method's ID; ReceiptRetryTask reads it again when it
         * resends after a token refresh.
         */
        public String selectedInvoiceId;

        public ReceiptDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_receipt);

            // Binding the sheet's spinner fields here lets InvoicesTask fill invoiceSpinner later.
            invoiceSpinner = findViewById(R.id.spinner2);
            paymentSpinner = findViewById(R.id.spinner3);

            submitButton = findViewById(R.id.button34);
            cancelButton = findViewById(R.id.button35);
            // Looked up but not changed anywhere in this dialog.
            ProgressBar progressBar = findViewById(R.id.progressBar25);

            // Resets the guard so a new dialog starts usable even if an earlier send left busy
            // true.
            busy = false;
            // Clearing both lists keeps a reopened dialog from appending invoices to those of an
            // earlier one.
            invoiceItems.clear();
            invoiceNumbers.clear();

            // Created before loadInvoices and before any submit, because sendReceipt and the
            // receipt tasks show and dismiss it.
            loaderDialog = new LoaderDialog(getActivity());
            loaderDialog.setCancelable(false);

            // Asynchronous: the invoice spinner stays empty until InvoicesTask posts its result.
            loadInvoices();

            //Payment methods
            try {
                // A JSONException on one entry stops the loop and keeps the payment methods parsed
                // before it.
                JSONArray paymentObjects = new JSONArray(paymentMethods);
                for (int i = 0; i < paymentObjects.length(); i++) {
                    JSONObject payment = paymentObjects.getJSONObject(i);
                    HashMap<String, String> invoice = new HashMap<>();
                    invoice.put("ID", payment.getString("ID"));
                    invoice.put("Name", payment.getString("Name"));

                    // The name goes to the spinner and the ID and Name map to invoices, at the
                    // same position.
                    paymentMethods1.add(payment.getString("Name"));
                    invoices.add(invoice);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The list is built by this point, so the spinner shows every payment method that
            // parsed.
            paymentSpinner.setItems(paymentMethods1);
            // Records the chosen position and shows the chosen name as the spinner text.
            paymentSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                    String selectedMethod = (String) item;
                    paymentSpinner.setText(selectedMethod);
                    // Stored on the sheet, so it stays set until another item is picked.
                    selectedPaymentIndex = position;
                }
            });

            // The checks run in order: a send in flight, then an invoice picked, then a payment
            // method picked. Only when all three pass is the receipt sent.
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (busy) {
                        DialogUtils.showSimpleDialog(TicketActionsSheet.this.getActivity(), getString(R.string.please_wait));
                    } else if (selectedInvoiceIndex == -1) {
                        DialogUtils.showSimpleDialog(TicketActionsSheet.this.getActivity(), getString(R.string.select_invoice));
                    } else if (selectedPaymentIndex == -1) {
                        DialogUtils.showSimpleDialog(TicketActionsSheet.this.getActivity(), getString(R.string.select_a_payment_method));
                    } else {
                        // The payment method ID taken from invoices by the payment position
                        // becomes selectedInvoiceId, and is passed to sendReceipt as
                        // paymentMethodID.
                        selectedInvoiceId = invoices.get(selectedPaymentIndex).get("ID");
                        //Send invoice
                        busy = true;
                        // busy is set to true before the request, so a second tap on submit or
                        // cancel only shows the wait message until a response clears it.
                        Context Mycontext = getActivity();
                        SharedPreferences Promoreferences = Mycontext.getSharedPreferences("Location", Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences = Mycontext.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences1 = Mycontext.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences2 = Mycontext.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences3 = Mycontext.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences4 = Mycontext.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences5 = Mycontext.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences6 = Mycontext.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences7 = Mycontext.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences8 = Mycontext.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences9 = Mycontext.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences10 = Mycontext.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences11 = Mycontext.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences12 = Mycontext.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences13 = Mycontext.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences14 = Mycontext.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences15 = Mycontext.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences16 = Mycontext.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences17 = Mycontext.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences18 = Mycontext.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences19 = Mycontext.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences20 = Mycontext.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences21 = Mycontext.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences22 = Mycontext.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences23 = Mycontext.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences24 = Mycontext.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences25 = Mycontext.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences26 = Mycontext.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences27 = Mycontext.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences28 = Mycontext.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences29 = Mycontext.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences30 = Mycontext.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences31 = Mycontext.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences32 = Mycontext.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences33 = Mycontext.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences34 = Mycontext.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences35 = Mycontext.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences36 = Mycontext.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences37 = Mycontext.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences38 = Mycontext.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences39 = Mycontext.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                        SharedPreferences LoginPreferences40 = Mycontext.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                        // User ID and access token for the request, read with the same keys as the
                        // files they live in.
                        String loggedInUserID = LoginPreferences != null ? LoginPreferences.getString(AppState.idKey, "") : "";
                        String accessToken = LoginPreferences2 != null ? LoginPreferences2.getString(AppState.accessTokenKey, "") : "";
                        // sendReceipt also calls show() on the loader; showing a dialog that is
                        // already visible has no further effect.
                        loaderDialog.show();
                        // The fourth argument, named ticketID in sendReceipt, is the chosen
                        // invoice's ID and is sent as invoiceID; the ticket itself is taken from
                        // AppState.searchQuery.
                        sendReceipt(loggedInUserID, accessToken, selectedInvoiceId, invoiceItems.get(selectedInvoiceIndex).get("ID"));
                    }

                }
            });

            // While a send is in flight the dialog refuses to close, so the response still finds
            // it open.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The wait message is shown instead of closing.
                    if (busy) {
                        DialogUtils.showSimpleDialog(TicketActionsSheet.this.getActivity(), getString(R.string.please_wait));
                    } else {
                        dismiss();
                    }
                }
            });
            // Records the chosen invoice position, which indexes invoiceItems because the two
            // lists are built together.
            invoiceSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                    String selectedInvoice = (String) item;
                    invoiceSpinner.setText(selectedInvoice);
                    // Stored on the sheet and read again by ReceiptRetryTask.
                    selectedInvoiceIndex = position;
                }
            });
        }
    }

    /**
     * Confirms a sent receipt. Its OK button closes the receipt dialog, finishes the host activity
     * and opens TicketDetail.
     */
    public class SuccessDialog extends Dialog {
        public Button okButton;
        public TextView messageText;

        public SuccessDialog(Context context) {
            super(context);

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_success);

            okButton = findViewById(R.id.btn_yes);
            messageText = findViewById(R.id.txt_dia);
            // The message is a fixed string resource rather than the server's StatusMessage.
            messageText.setText(R.string.send_successfully);

            // Not cancelable (SendReceiptTask sets that), so this button is the way out.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // receiptDialog is the dialog that started this send, so closing it here
                    // leaves no form behind.
                    receiptDialog.dismiss();
                    successDialog.dismiss();
                    // Inside this dialog, dismiss() resolves to the dialog itself, not the sheet;
                    // the sheet goes away when its host activity finishes.
                    dismiss();
                    // TicketActionsSheet.this is needed to reach the fragment's activity from
                    // inside the Dialog subclass.
                    TicketActionsSheet.this.getActivity().finish();
                    Intent intent = new Intent(TicketActionsSheet.this.getActivity(), TicketDetail.class);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Handles the RefreshToken response after invoices came back 401. A 200 stores the new tokens
     * and loads the invoices again; a 400 clears the stored user ID and restarts at login. Other
     * codes return silently, and a null or malformed body shows the service-unavailable message.
     */
    public class InvoicesRetryTask extends AsyncTask {
        /**
         * Stays null when the HTTP status is not 200 or the request fails.
         */
        public String response;

        @Override
        public Object doInBackground(Object[] params) {
            String uri = params[0].toString();
            try {
                URL url = new URL(uri);
                HttpURLConnection iCon = (HttpURLConnection) url.openConnection();
                int responseCode = iCon.getResponseCode();

                if (responseCode == 200) {
                    InputStream inputStream = iCon.getInputStream();

                    response = readStream(inputStream);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread, so it can start activities and show dialogs.
         */
        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute((String) o);
            // Skipping this block leads to the service-unavailable message at the end.
            if (response != null) {
                JSONObject json = null;
                try {
                    json = new JSONObject(response);
                    String statusMessage;
                    statusMessage = json.optString("StatusMessage");
                    int statusCode = json.optInt("StatusCode");
                    // Codes other than 200 and 400 fall through to the return below and show
                    // nothing.
                    switch (statusCode) {
                        case 200:

                            // The new tokens are stored, and loadInvoices reads them from preferences.
                            Context tokenContext = getActivity();
                            // commit() writes synchronously, so loadInvoices reads the new token
                            // straight afterwards; the key is used both as the file name and as
                            // the entry name.
                            tokenContext.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE).edit().putString(AppState.accessTokenKey, json.getString("AccessToken")).commit();
                            tokenContext.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE).edit().putString(AppState.refreshTokenKey, json.getString("RefreshToken")).commit();
                            // Starts a fresh InvoicesTask; if that also gets 401, the refresh runs
                            // again.
                            loadInvoices();

                            break;
                        // The refresh was refused, so the session is ended.
                        case 400:

                            Context Mycontext = getActivity();
                            SharedPreferences Promoreferences = Mycontext.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences = Mycontext.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences1 = Mycontext.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences2 = Mycontext.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences3 = Mycontext.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences4 = Mycontext.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences5 = Mycontext.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences6 = Mycontext.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences7 = Mycontext.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences8 = Mycontext.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences9 = Mycontext.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences10 = Mycontext.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences11 = Mycontext.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences12 = Mycontext.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences13 = Mycontext.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences14 = Mycontext.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences15 = Mycontext.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences16 = Mycontext.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences17 = Mycontext.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences18 = Mycontext.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences19 = Mycontext.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences20 = Mycontext.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences21 = Mycontext.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences22 = Mycontext.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences23 = Mycontext.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences24 = Mycontext.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences25 = Mycontext.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences26 = Mycontext.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences27 = Mycontext.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences28 = Mycontext.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences29 = Mycontext.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences30 = Mycontext.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences31 = Mycontext.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences32 = Mycontext.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences33 = Mycontext.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences34 = Mycontext.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences35 = Mycontext.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences36 = Mycontext.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences37 = Mycontext.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences38 = Mycontext.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences39 = Mycontext.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences40 = Mycontext.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                            // Only the user ID entry is blanked; the tokens stay stored.
                            LoginPreferences.edit().putString(AppState.idKey, "").commit();
                            // NEW_TASK together with CLEAR_TASK removes the existing activities,
                            // so back from login does not return to the ticket.
                            Intent i = new Intent(getActivity(), LoginActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            break;
                    }
                    // Reached for any parsed StatusCode, so the failure message below only appears
                    // for a null or malformed body.
                    return;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Shown when no body was read or the JSON failed to parse.
            DialogUtils.showSimpleDialog(getActivity(), getString(R.string.service_not_available));
        }
    }

    /**
     * Handles the RefreshToken response after a receipt send came back 401. A 200 stores the new
     * tokens and resends the receipt with the same invoice and payment method; a 400 clears the
     * user ID and restarts at login.
     */
    public class ReceiptRetryTask extends AsyncTask {
        public String response;

        @Override
        public Object doInBackground(Object[] params) {
            String uri = params[0].toString();
            try {
                URL url = new URL(uri);
                HttpURLConnection iCon = (HttpURLConnection) url.openConnection();
                int responseCode = iCon.getResponseCode();

                if (responseCode == 200) {
                    InputStream inputStream = iCon.getInputStream();

                    response = readStream(inputStream);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute((String) o);
            // The loader shown before the refresh request is closed first; sendReceipt shows it
            // again if the send is retried.
            loaderDialog.dismiss();
            if (response != null) {
                JSONObject json = null;
                try {
                    json = new JSONObject(response);
                    String statusMessage;
                    statusMessage = json.optString("StatusMessage");
                    int statusCode = json.optInt("StatusCode");
                    // Codes other than 200 and 400 return silently with busy already false, so the
                    // dialog can be submitted again.
                    switch (statusCode) {
                        case 200:

                            // LoginPreferences2 and LoginPreferences3 opened below are the files
                            // whose entries are overwritten with the new tokens.
                            Context Mycontext = getActivity();
                            SharedPreferences Promoreferences = Mycontext.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences = Mycontext.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences1 = Mycontext.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences2 = Mycontext.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences3 = Mycontext.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences4 = Mycontext.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences5 = Mycontext.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences6 = Mycontext.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences7 = Mycontext.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences8 = Mycontext.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences9 = Mycontext.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences10 = Mycontext.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences11 = Mycontext.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences12 = Mycontext.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences13 = Mycontext.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences14 = Mycontext.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences15 = Mycontext.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences16 = Mycontext.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences17 = Mycontext.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences18 = Mycontext.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences19 = Mycontext.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences20 = Mycontext.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences21 = Mycontext.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences22 = Mycontext.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences23 = Mycontext.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences24 = Mycontext.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences25 = Mycontext.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences26 = Mycontext.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences27 = Mycontext.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences28 = Mycontext.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences29 = Mycontext.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences30 = Mycontext.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences31 = Mycontext.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences32 = Mycontext.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences33 = Mycontext.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences34 = Mycontext.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences35 = Mycontext.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences36 = Mycontext.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences37 = Mycontext.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences38 = Mycontext.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences39 = Mycontext.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences40 = Mycontext.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                            // The new tokens are stored before the access token is read back.
                            LoginPreferences2.edit().putString(AppState.accessTokenKey, json.getString("AccessToken")).commit();
                            // commit() writes synchronously, so the access token read just below
                            // is the new one.
                            LoginPreferences3.edit().putString(AppState.refreshTokenKey, json.getString("RefreshToken")).commit();
                            // The user ID is read fresh; it is not changed by the refresh.
                            String loggedInUserID = LoginPreferences != null ? LoginPreferences.getString(AppState.idKey, "") : "";
                            String accessToken1 = LoginPreferences2 != null ? LoginPreferences2.getString(AppState.accessTokenKey, "") : "";

                            // selectedInvoiceIndex is read again here. It must still point at an
                            // entry in invoiceItems, or get() throws. The payment method is the one
                            // chosen in the receipt dialog, as in the first request.
                            sendReceipt(loggedInUserID, accessToken1, receiptDialog.selectedInvoiceId, invoiceItems.get(selectedInvoiceIndex).get("ID"));
                            // busy was cleared on the 401 and sendReceipt does not set it again,
                            // so during this retry the dialog's buttons are not blocked.
                            break;
                        // The refresh was refused, so the stored user ID is blanked and login
                        // opens on a cleared task.
                        case 400:

                            Context Mycontext1 = getActivity();
                            SharedPreferences Promoreferences1 = Mycontext1.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences41 = Mycontext1.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences42 = Mycontext1.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences43 = Mycontext1.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences44 = Mycontext1.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences45 = Mycontext1.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences46 = Mycontext1.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences47 = Mycontext1.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences48 = Mycontext1.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences49 = Mycontext1.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences50 = Mycontext1.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences51 = Mycontext1.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences52 = Mycontext1.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences53 = Mycontext1.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences54 = Mycontext1.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences55 = Mycontext1.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences56 = Mycontext1.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences57 = Mycontext1.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences58 = Mycontext1.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences59 = Mycontext1.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences60 = Mycontext1.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences61 = Mycontext1.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences62 = Mycontext1.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences63 = Mycontext1.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences64 = Mycontext1.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences65 = Mycontext1.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences66 = Mycontext1.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences67 = Mycontext1.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences68 = Mycontext1.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences69 = Mycontext1.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences70 = Mycontext1.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences71 = Mycontext1.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences72 = Mycontext1.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences73 = Mycontext1.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences74 = Mycontext1.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences75 = Mycontext1.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences76 = Mycontext1.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences77 = Mycontext1.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences78 = Mycontext1.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences79 = Mycontext1.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences80 = Mycontext1.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences81 = Mycontext1.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                            // Mycontext1 and the numbered names 41 and up are separate locals
                            // because the names in case 200 share the switch block's scope.
                            LoginPreferences41.edit().putString(AppState.idKey, "").commit();
                            Intent i = new Intent(getActivity(), LoginActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            break;
                    }
                    // Any parsed StatusCode ends here, so the failure message below only appears
                    // for a null or malformed body.
                    return;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Shown when the refresh gave no body or an unparsable one.
            DialogUtils.showSimpleDialog(getActivity(), getString(R.string.service_not_available));
        }
    }

    /**
     * Sends the receipt request and handles its result. A 200 shows SuccessDialog; a 400 clears
     * busy, closes the sheet and shows the server's message; a 401 clears busy and, with network,
     * refreshes the token through ReceiptRetryTask. A null body clears busy and reports the
     * service as unavailable.
     */
    public class SendReceiptTask extends AsyncTask {
        /**
         * The response body; stays null when the HTTP status is not 200 or the request fails.
         */
        public String s;

        /**
         * A plain GET to the URL that sendReceipt built.
         */
        @Override
        public Object doInBackground(Object[] params) {
            String uri = params[0].toString();
            try {
                URL url = new URL(uri);
                HttpURLConnection iCon = (HttpURLConnection) url.openConnection();
                int responseCode = iCon.getResponseCode();

                if (responseCode == 200) {
                    InputStream inputStream = iCon.getInputStream();

                    s = readStream(inputStream);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread after the request.
         */
        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute((String) o);
            // Closed before the status is examined; the 401 path shows it again for the refresh.
            loaderDialog.dismiss();
            // A null body takes the else branch at the end, which frees the dialog again.
            if (s != null) {
                JSONObject json = null;
                try {
                    json = new JSONObject(s);
                    String statusMessage;
                    statusMessage = json.optString("StatusMessage");
                    int statusCode = json.optInt("StatusCode");
                    // busy stays true after a 200, which blocks the receipt dialog until
                    // SuccessDialog's OK finishes the activity.
                    switch (statusCode) {
                        case 200:
                            // The receipt dialog stays open under the success dialog, and
                            // SuccessDialog's OK dismisses both.
                            successDialog = new SuccessDialog(getActivity());
                            // Not cancelable, so the user has to press OK, which moves on to
                            // TicketDetail.
                            successDialog.setCancelable(false);
                            successDialog.show();

                            break;
                        // A rejected receipt.
                        case 400:
                            // Frees the receipt dialog so the user can change the picks and submit
                            // again.
                            busy = false;
                            // AsyncTask has no dismiss(), so this closes the sheet; the receipt
                            // dialog is its own window and stays open.
                            dismiss();
                            DialogUtils.showSimpleDialog(getActivity(), statusMessage);
                            break;
                        // The access token was rejected, so a refresh is attempted.
                        case 401:
                            // Cleared before the refresh so the dialog is usable even if the
                            // refresh never runs for lack of network.
                            busy = false;

                            // refresh the access token
                            if (app.network.NetworkUtils.isNetworkAvailable(getActivity(), true)) {

                                Context Mycontext = getActivity();
                                SharedPreferences Promoreferences = Mycontext.getSharedPreferences("Location", Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences = Mycontext.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences1 = Mycontext.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences2 = Mycontext.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences3 = Mycontext.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences4 = Mycontext.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences5 = Mycontext.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences6 = Mycontext.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences7 = Mycontext.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences8 = Mycontext.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences9 = Mycontext.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences10 = Mycontext.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences11 = Mycontext.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences12 = Mycontext.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences13 = Mycontext.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences14 = Mycontext.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences15 = Mycontext.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences16 = Mycontext.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences17 = Mycontext.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences18 = Mycontext.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences19 = Mycontext.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences20 = Mycontext.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences21 = Mycontext.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences22 = Mycontext.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences23 = Mycontext.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences24 = Mycontext.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences25 = Mycontext.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences26 = Mycontext.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences27 = Mycontext.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences28 = Mycontext.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences29 = Mycontext.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences30 = Mycontext.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences31 = Mycontext.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences32 = Mycontext.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences33 = Mycontext.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences34 = Mycontext.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences35 = Mycontext.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences36 = Mycontext.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences37 = Mycontext.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences38 = Mycontext.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences39 = Mycontext.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                                SharedPreferences LoginPreferences40 = Mycontext.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                                // The current token pair, sent to the RefreshToken endpoint.
                                String accessToken1 = LoginPreferences2 != null ? LoginPreferences2.getString(AppState.accessTokenKey, "") : "";
                                String refreshToken1 = LoginPreferences3 != null ? LoginPreferences3.getString(AppState.refreshTokenKey, "") : "";

                                // Tokens are appended to the query string as they are, with no URL
                                // encoding.
                                String uri1 = "https://api.example:8017/mobile/RefreshToken?accessToken=" + accessToken1 + "&refreshToken=" + refreshToken1;
                                // Shown again because it was dismissed at the top of this method;
                                // ReceiptRetryTask dismisses it when the refresh answers.
                                loaderDialog.show();
                                // ReceiptRetryTask resends using receiptDialog.selectedInvoiceId
                                // and selectedInvoiceIndex, which are still set from the submit.
                                AsyncTask refreshTokenTask = new ReceiptRetryTask().execute(uri1);
                            }
                            // Without network the 401 ends here, with busy already false.
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // The send failed, so the dialog can be used or closed again.
                busy = false;
                // Shown when no body was read, whether from a non-200 HTTP status or a network
                // error.
                DialogUtils.showSimpleDialog(getActivity(), getString(R.string.service_not_available));
            }
        }
    }

    /**
     * Offers to open the trip that is already in progress instead of starting another. Its one
     * button closes this dialog and the sheet, stores openTripCount in AppState.searchQuery and
     * opens TicketTrip.
     */
    public class TripsDialog extends Dialog {
        public Button yesButton;

        public TripsDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_trips);

            // Layout dialog_trips must contain btn_yes; it has no button to decline.
            yesButton = (Button) findViewById(R.id.btn_yes);

            // The user leaves only through this button, since the sheet creates the dialog as not
            // cancelable.
            yesButton.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {

                                                 // Inside this dialog, dismiss() resolves to the
                                                 // dialog itself.
                                                 dismiss();

                                                 // The outer reference is needed to close the sheet
                                                 // from inside the Dialog subclass.
                                                 TicketActionsSheet.this.dismiss();

                                                 // The same retryCount value as when a new trip
                                                 // starts.
                                                 AppState.retryCount = 2;
                                                 // The open-trip value becomes the shared search
                                                 // text, for example 3 becomes "3". Later invoice,
                                                 // receipt, reschedule and attachment requests from
                                                 // this sheet send AppState.searchQuery as the ticket
                                                 // ID.
                                                 AppState.searchQuery = String.valueOf(openTripCount);
                                                 // Unlike the new-trip path, the host activity is not
                                                 // finished here and no tracking service is started.
                                                 Intent intent = new Intent(getActivity(), TicketTrip.class);
                                                 startActivity(intent);
                                             }
                                         }
            );

        }


    }


    /**
     * Dialog for choosing a new visit date and period and confirming the reschedule. The date is
     * set in j() and the period in handle().
     */
    public class RescheduleDialog extends Dialog {
        /**
         * The dialog's views are created later, in onCreate.
         */
        public RescheduleDialog(Context context) {
            super(context);
        }

        /**
         * Today's year, month and day, set in onCreate and used as the date picker's initial
         * selection; month is zero-based as Calendar returns it.
         */
        public int year;
        public int month;
        public int day;
        /**
         * periodLayout opens the period sheet; timeLayout opens the date picker.
         */
        public LinearLayout periodLayout, timeLayout;
        /**
         * Dialog-local buttons: submit confirms the reschedule, cancel closes the dialog.
         */
        public Button cancelButton, submitButton;
        /**
         * Rebuilt on every tap on timeLayout.
         */
        public com.wdullaer.materialdatetimepicker.date.DatePickerDialog datePicker;
        /**
         * The instance read for today's date in onCreate.
         */
        public Calendar calendar;
        /**
         * The stored off-days text with brackets and double quotes stripped, leaving
         * comma-separated yyyy-MM-dd dates.
         */
        public String bookedDatesRaw = "";
        /**
         * The off days reformatted as dd-MM-yyyy, in the stored order. An entry that fails to
         * parse stays null, which the picker loop skips.
         */
        public String[] bookedDates;

        /**
         * Binds the views, wires submit, cancel, period and date taps, reads the stored off days
         * and records today's date. The sheet's visitDateText and visitTimeText are bound here,
         * and onDateSet and handle write to them.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Layout dialog_reschedule must contain every ID looked up below.
            setContentView(R.layout.dialog_reschedule);

            submitButton = findViewById(R.id.buttonsubmit);
            cancelButton = findViewById(R.id.button2);
            periodLayout = findViewById(R.id.cd_period);
            timeLayout = findViewById(R.id.cd_time);

            // Binding the sheet's fields here lets onDateSet and handle update this dialog's text
            // views.
            visitDateText = findViewById(R.id.textView6);
            visitTimeText = findViewById(R.id.textView60);

            // Created here because rescheduleTicket and the reschedule tasks show and dismiss it.
            loaderDialog = new LoaderDialog(getActivity());
            loaderDialog.setCancelable(false);

            // Changes the default locale for the whole process, so later SimpleDateFormat and
            // DecimalFormat calls use US digits and month handling.
            Locale.setDefault(Locale.US);

            // Checks that a date and a period are shown, then asks for confirmation. In the
            // confirmation, btn_no runs the reschedule and button40 only closes the prompt.
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Stored on the sheet, so RescheduleRetryTask can send the same date after a
                    // token refresh.
                    visitDate = visitDateText.getText().toString();
                    visitTime = visitTimeText.getText().toString();
                    // The date is checked before the period, so a missing date is reported first.
                    if (visitDate.equals("")) {
                        DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_visit_date));
                    } else if (visitTime.equals("")) {
                        DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_visit_period));
                    } else {
                        // The confirmation has to be answered because it is not cancelable.
                        Dialog dialog = new Dialog(getActivity());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(false);
                        dialog.setContentView(R.layout.dialog_adapters);
                        TextView textHeader = dialog.findViewById(R.id.textView185);
                        TextView textTitle = dialog.findViewById(R.id.txt_dia);

                        textHeader.setText(R.string.reschedule);
                        textTitle.setText(R.string.are_you_sure);

                        // This button confirms and sends the reschedule.
                        Button dialogButton = (Button) dialog.findViewById(R.id.btn_no);
                        dialogButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                // Passes the submitted date; the period ID goes into the request
                                // from selectedPeriodId.
                                rescheduleTicket(visitDate);

                            }
                        });
                        // Declines and keeps the reschedule dialog open with its values.
                        Button dialogButton2 = (Button) dialog.findViewById(R.id.button40);
                        dialogButton2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
            });

            // Closes this dialog through the sheet's field, which holds this instance because the
            // listener in onCreateView sets it before show().
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing discards the picks; a new tap on reschedule builds a fresh dialog.
                    rescheduleDialog.dismiss();
                }
            });

            // A period can only be picked after a date, since the period sheet is handed the date
            // through AppState.selectedVisitDate.
            periodLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the text view rather than visitDate, because visitDate is only copied
                    // on submit.
                    if (visitDateText.getText().toString().equals("")) {
                        DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_visit_date));
                    } else {
                        // The chosen date goes through a shared static for the period sheet to
                        // read.
                        AppState.selectedVisitDate = visitDateText.getText().toString();
                        // The callback is given this sheet, whose handle(name, value) writes the
                        // period's name to the time text and its ID to selectedPeriodId.
                        PeriodSelectionCallback periodCallback = new PeriodSelectionCallback(TicketActionsSheet.this);
                        // Shown with an empty tag on the sheet's fragment manager.
                        new PeriodBottomSheet(periodCallback).show(getFragmentManager(), "");
                    }
                }
            });

            // A fresh PrefStore, used here only to read the off days.
            preferenceStore = new PrefStore(getActivity());
            try {
                // Any exception in this block, including one from reading the stored value, is
                // caught below and leaves bookedDates as it was.
                bookedDatesRaw = preferenceStore.getOffDaysPrefs(AppState.offDaysKey).replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\"", "");
                // This is reached only after replaceAll has run on the value, so the value is
                // already non-null here.
                if (bookedDatesRaw != null) {
                    // Each comma-separated piece becomes one booked date, in stored order.
                    String[] splitDates = bookedDatesRaw.split(",");
                    // The array has one slot per piece, so indexes match the split result.
                    bookedDates = new String[splitDates.length];
                    for (int j = 0; j < splitDates.length; j++) {
                        try {
                            // Turns each yyyy-MM-dd entry into a Date; a piece that does not parse
                            // is logged and leaves its slot null.
                            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(splitDates[j]);
                            // Reformatted to dd-MM-yyyy, the pattern the date-picker loop parses
                            // back.
                            String splitDate = new SimpleDateFormat("dd-MM-yyyy").format(date);
                            bookedDates[j] = splitDate;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
            }

            // Today's date under the default locale just set to US.
            calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);

            // Opens the date picker, first clearing the shown period so a period has to be picked
            // again after the date changes.
            timeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // selectedPeriodId is not cleared here, only the text and visitTime.
                    visitTimeText.setText("");
                    visitTime = "";
                    try {
                        // The sheet is the listener, so the pick arrives in onDateSet; year, month
                        // and day preselect today.
                        datePicker = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(TicketActionsSheet.this, year, month, day);
                        // A light theme, and the month view is shown before the year list.
                        datePicker.setThemeDark(false);
                        datePicker.showYearPickerFirst(false);
                        // The earliest selectable date is now, so past dates are greyed out.
                        Calendar maxDate = Calendar.getInstance();
                        datePicker.setMinDate(maxDate);
                        maxDate = Calendar.getInstance();
                        // The latest selectable date is ten years after the current year, with
                        // today's month and day.
                        maxDate.set(Calendar.YEAR, year + 10);
                        datePicker.setMaxDate(maxDate);
                        // The loop turns each booked date string back into a Calendar.
                        Date curDate;
                        // Same pattern as the one the entries were written in above.
                        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                        Calendar cal = Calendar.getInstance();
                        // The loop disables each booked date; an entry that did not parse is
                        // skipped.
                        for (int j = 0; j < bookedDates.length; j++) {
                            // A slot left null by a failed parse is skipped.
                            if (bookedDates[j] == null) {
                                continue;
                            }
                            // A ParseException here escapes the loop and is caught below, and the
                            // picker is not shown.
                            curDate = formatter.parse(bookedDates[j]);
                            cal = Calendar.getInstance();
                            cal.setTime(curDate);
                            System.out.println(cal.getTime());
                            // Each booked date is wrapped in its own one-element array before
                            // being passed to the picker.
                            List<Calendar> listDate = new ArrayList<Calendar>();
                            listDate.add(cal);
                            Calendar[] disabledDays = listDate.toArray(new Calendar[listDate.size()]);
                            // The same date array is passed as highlighted and as disabled.
                            datePicker.setHighlightedDays(disabledDays);

                            // The picker library decides how successive calls combine.
                            datePicker.setDisabledDays(disabledDays);

                        }
                        // Accent color from the sheet's resources, since the listener runs inside
                        // the Dialog subclass.
                        datePicker.setAccentColor(TicketActionsSheet.this.getResources().getColor(R.color.colorPrimaryDark));
                        // Shown on the sheet's fragment manager under the tag "DatePickerDialog".
                        datePicker.show(TicketActionsSheet.this.getFragmentManager(), "DatePickerDialog");

                    } catch (Exception e) {
                    }

                }
            });
        }

    }

    /**
     * Receives a period pick as a name and ID pair. visitTimeText must already be bound by
     * RescheduleDialog.
     */
    @Override
    public void handle(String name, String value) {
        // The ID is kept for the reschedule request; the name is what the user sees.
        selectedPeriodId = value;
        // The shown text is what submit checks for a chosen period.
        visitTimeText.setText(name);
    }

    /**
     * Writes the picked date as yyyy-MM-dd into the reschedule date text. The month arrives
     * zero-based, so one is added, and day and month are padded to two digits.
     */
    @Override
    public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        // The "00" pattern pads single digits, so 5 becomes "05" and 12 stays "12".
        NumberFormat mFormat = new DecimalFormat("00");
        String yearDeparture = String.valueOf(mFormat.format(dayOfMonth));
        // monthOfYear 0 becomes "01" after adding one.
        String monthOfYearDeparture = String.valueOf(mFormat.format(monthOfYear + 1));
        // The year is written unpadded, so the result has the form yyyy-MM-dd, matching what the
        // reschedule request sends.
        visitDateText.setText(year + "-" + monthOfYearDeparture + "-" + yearDeparture);
    }

    /**
     * Reads the whole stream and returns its lines joined with no separators, so a body split over
     * lines as "{", "\"A\":1" and "}" becomes {"A":1}. An IOException midway returns what was read
     * up to that point.
     */
    public String readStream(InputStream in) {

        BufferedReader reader = null;
        // StringBuffer is synchronized; one task uses it, on its own thread.
        StringBuffer response = new StringBuffer();
        try {
            // InputStreamReader without a charset uses the platform default charset.
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            // readLine drops the line endings, which is why the lines are appended with no
            // separator.
            while ((line = reader.readLine()) != null) {
                response.append(line);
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
        // Returns "" when the stream held nothing.
        return response.toString();
    }


    /**
     * Tells the user location services are off. btn_no opens the system location settings and
     * button40 only closes the prompt.
     */
    public void showLocationDialog() {
        final Dialog dialog1 = new Dialog(getActivity());
        dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog1.setCancelable(false);
        dialog1.setContentView(R.layout.dialog_adapters);
        TextView textHeader = (TextView) dialog1.findViewById(R.id.textView185);
        TextView textTitle = (TextView) dialog1.findViewById(R.id.txt_dia);

        // Header and message come from string resources.
        textHeader.setText(R.string.location_service);
        textTitle.setText(R.string.please_enable_location);

        // This button closes the prompt and opens the location source settings screen.
        Button dialogButton = dialog1.findViewById(R.id.btn_no);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog1.dismiss();
                // Settings.ACTION_LOCATION_SOURCE_SETTINGS opens the system location settings.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                getActivity().startActivity(intent);

            }
        });
        // Closes the prompt and leaves the sheet open.
        Button dialogButton2 = (Button) dialog1.findViewById(R.id.button40);
        dialogButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog1.dismiss();
            }
        });
        dialog1.show();
    }

    /**
     * Handles permission results sent to this fragment; the requests in this file use code 1, and
     * the only case here is 100.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
            }
        }
    }

    /**
     * Fetches the invoices for the ticket in AppState.searchQuery and fills the receipt dialog's
     * spinner when the response arrives. Called from ReceiptDialog.onCreate and again by
     * InvoicesRetryTask after a token refresh.
     */
    public void loadInvoices() {
        Context Mycontext = getActivity();
        SharedPreferences Promoreferences = Mycontext.getSharedPreferences("Location", Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences = Mycontext.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences1 = Mycontext.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences2 = Mycontext.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences3 = Mycontext.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences4 = Mycontext.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences5 = Mycontext.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences6 = Mycontext.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences7 = Mycontext.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences8 = Mycontext.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences9 = Mycontext.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences10 = Mycontext.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences11 = Mycontext.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences12 = Mycontext.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences13 = Mycontext.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences14 = Mycontext.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences15 = Mycontext.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences16 = Mycontext.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences17 = Mycontext.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences18 = Mycontext.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences19 = Mycontext.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences20 = Mycontext.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences21 = Mycontext.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences22 = Mycontext.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences23 = Mycontext.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences24 = Mycontext.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences25 = Mycontext.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences26 = Mycontext.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences27 = Mycontext.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences28 = Mycontext.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences29 = Mycontext.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences30 = Mycontext.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences31 = Mycontext.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences32 = Mycontext.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences33 = Mycontext.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences34 = Mycontext.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences35 = Mycontext.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences36 = Mycontext.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences37 = Mycontext.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences38 = Mycontext.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences39 = Mycontext.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
        SharedPreferences LoginPreferences40 = Mycontext.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

        // Read fresh on each call, so after a refresh the new access token is the one sent.
        String loggedInUserID = LoginPreferences != null ? LoginPreferences.getString(AppState.idKey, "") : "";
        String accessToken = LoginPreferences2 != null ? LoginPreferences2.getString(AppState.accessTokenKey, "") : "";

        // A new task per call, since an AsyncTask can be executed only once.
        InvoicesTask invoicesTask = new InvoicesTask();
        // User ID, token and ticket ID are concatenated without URL encoding; the ticket comes
        // from AppState.searchQuery.
        String uri = "https://api.example:8017/mobile/GetTicketInvoices?loggedInUserID=" + loggedInUserID +
                "&accessToken=" + accessToken + "&ticketID=" + AppState.searchQuery;
        // Runs in the background; the result is handled in InvoicesTask.onPostExecute on the main
        // thread.
        invoicesTask.execute(uri);
    }

    /**
     * Sends the close request for the given ticket with the given credentials; CloseTicketTask
     * handles the result. Called from the confirmation prompts and again by CloseTicketRetryTask
     * after a refresh.
     */
    public void closeTicket(String loggedInUserID, String accessToken, String ticketID) {
        CloseTicketTask closeTicketTask = new CloseTicketTask();
        // The parameters are concatenated as they are, with no URL encoding.
        String uri = "https://api.example:8017/mobile/CloseTicket?loggedInUserID=" + loggedInUserID +
                "&accessToken=" + accessToken + "&ticketID=" + ticketID;
        // No loader is shown for this request.
        closeTicketTask.execute(uri);
    }

    /**
     * Shows the loader and sends the receipt. paymentMethodID is the payment method's ID and
     * ticketID is the invoice ID, sent as invoiceID, while the ticket is taken from
     * AppState.searchQuery. loaderDialog must already exist.
     */
    public void sendReceipt(String loggedInUserID, String accessToken, String paymentMethodID, String ticketID) {
        // Shows the shared loader, which SendReceiptTask dismisses when the request answers.
        loaderDialog.show();
        SendReceiptTask sendReceiptTask = new SendReceiptTask();
        // Values are concatenated as they are; the empty string between "ticketID=" and the query
        // value adds nothing.
        String uri = "https://api.example:8017/mobile/SendReceipt?loggedInUserID=" + loggedInUserID +
                "&accessToken=" + accessToken + "&paymentMethod=" + paymentMethodID +
                "&ticketID=" + "" + AppState.searchQuery + "&invoiceID=" + ticketID;
        sendReceiptTask.execute(uri);
    }

    /**
     * Handles the RefreshToken response after a close came back 401. A 200 stores the new tokens
     * and sends the close again for ticketId; a 400 clears the user ID and restarts at login.
     * Other codes return silently, and a null or malformed body shows the service-unavailable
     * dialog.
     */
    public class CloseTicketRetryTask extends AsyncTask {
        public String response;

        @Override
        public Object doInBackground(Object[] params) {
            String uri = params[0].toString();
            try {
                URL url = new URL(uri);
                HttpURLConnection iCon = (HttpURLConnection) url.openConnection();
                int responseCode = iCon.getResponseCode();

                if (responseCode == 200) {
                    InputStream inputStream = iCon.getInputStream();

                    response = readStream(inputStream);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute((String) o);
            // A null body skips to the service-unavailable dialog at the end.
            if (response != null) {
                JSONObject json;
                try {
                    json = new JSONObject(response);
                    // Declared final and assigned in one branch each, which Java allows for finals
                    // assigned once on each path.
                    final String statusMessage, accessToken, refreshToken;
                    statusMessage = json.optString("StatusMessage");
                    int statusCode = json.optInt("StatusCode");

                    final Context Mycontext;
                    final SharedPreferences Promoreferences, LoginPreferences, LoginPreferences1, LoginPreferences2, LoginPreferences3, LoginPreferences4, LoginPreferences5, LoginPreferences6, LoginPreferences7, LoginPreferences8, LoginPreferences9, LoginPreferences10, LoginPreferences11, LoginPreferences12, LoginPreferences13, LoginPreferences14, LoginPreferences15, LoginPreferences16, LoginPreferences17, LoginPreferences18, LoginPreferences19, LoginPreferences20, LoginPreferences21, LoginPreferences22, LoginPreferences23, LoginPreferences24, LoginPreferences25, LoginPreferences26, LoginPreferences27, LoginPreferences28, LoginPreferences29, LoginPreferences30, LoginPreferences31, LoginPreferences32, LoginPreferences33, LoginPreferences34, LoginPreferences35, LoginPreferences36, LoginPreferences37, LoginPreferences38, LoginPreferences39, LoginPreferences40;

                    // Codes other than 200 and 400 reach the return below with nothing shown.
                    switch (statusCode) {
                        case 200:
                            // getString throws JSONException when AccessToken or RefreshToken is
                            // absent, which goes to the catch and then the service-unavailable
                            // dialog.
                            accessToken = json.getString("AccessToken");
                            refreshToken = json.getString("RefreshToken");

                            Mycontext = getActivity();
                            Promoreferences = Mycontext.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            LoginPreferences = Mycontext.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            LoginPreferences1 = Mycontext.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            LoginPreferences2 = Mycontext.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            LoginPreferences3 = Mycontext.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            LoginPreferences4 = Mycontext.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            LoginPreferences5 = Mycontext.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            LoginPreferences6 = Mycontext.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            LoginPreferences7 = Mycontext.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            LoginPreferences8 = Mycontext.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            LoginPreferences9 = Mycontext.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            LoginPreferences10 = Mycontext.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            LoginPreferences11 = Mycontext.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            LoginPreferences12 = Mycontext.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            LoginPreferences13 = Mycontext.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            LoginPreferences14 = Mycontext.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            LoginPreferences15 = Mycontext.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            LoginPreferences16 = Mycontext.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            LoginPreferences17 = Mycontext.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            LoginPreferences18 = Mycontext.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            LoginPreferences19 = Mycontext.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            LoginPreferences20 = Mycontext.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            LoginPreferences21 = Mycontext.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            LoginPreferences22 = Mycontext.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            LoginPreferences23 = Mycontext.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            LoginPreferences24 = Mycontext.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            LoginPreferences25 = Mycontext.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            LoginPreferences26 = Mycontext.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            LoginPreferences27 = Mycontext.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            LoginPreferences28 = Mycontext.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            LoginPreferences29 = Mycontext.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            LoginPreferences30 = Mycontext.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            LoginPreferences31 = Mycontext.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            LoginPreferences32 = Mycontext.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            LoginPreferences33 = Mycontext.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            LoginPreferences34 = Mycontext.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            LoginPreferences35 = Mycontext.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            LoginPreferences36 = Mycontext.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            LoginPreferences37 = Mycontext.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            LoginPreferences38 = Mycontext.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            LoginPreferences39 = Mycontext.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            LoginPreferences40 = Mycontext.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                            // The new access token is written to the file named after its key,
                            // under the same key, with a synchronous commit.
                            SharedPreferences.Editor accessToken_editor = LoginPreferences2.edit();
                            String accessTokenKey = AppState.accessTokenKey;
                            String value1 = accessToken;
                            accessToken_editor.putString(accessTokenKey, value1);
                            accessToken_editor.commit();


                            // The refresh token is stored the same way, so the next refresh uses
                            // the new one.
                            SharedPreferences.Editor refreshToken_editor = LoginPreferences3.edit();
                            String refreshTokenKey = AppState.refreshTokenKey;
                            String value2 = refreshToken;
                            refreshToken_editor.putString(refreshTokenKey, value2);
                            refreshToken_editor.commit();

                            // The user ID is unchanged by the refresh and is read fresh for the
                            // retry.
                            String loggedInUserID = LoginPreferences != null ? LoginPreferences.getString(AppState.idKey, "") : "";
                            String accessToken1 = LoginPreferences2.getString(AppState.accessTokenKey, "");

                           // The close is sent again with the new token; a further 401 goes
                           // through the same refresh path again.
                           closeTicket(loggedInUserID, accessToken1, ticketId);
                            break;
                        // The refresh was refused, so the session is ended.
                        case 400:
                            Mycontext = getActivity();
                            Promoreferences = Mycontext.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            LoginPreferences = Mycontext.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            LoginPreferences1 = Mycontext.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            LoginPreferences2 = Mycontext.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            LoginPreferences3 = Mycontext.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            LoginPreferences4 = Mycontext.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            LoginPreferences5 = Mycontext.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            LoginPreferences6 = Mycontext.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            LoginPreferences7 = Mycontext.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            LoginPreferences8 = Mycontext.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            LoginPreferences9 = Mycontext.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            LoginPreferences10 = Mycontext.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            LoginPreferences11 = Mycontext.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            LoginPreferences12 = Mycontext.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            LoginPreferences13 = Mycontext.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            LoginPreferences14 = Mycontext.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            LoginPreferences15 = Mycontext.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            LoginPreferences16 = Mycontext.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            LoginPreferences17 = Mycontext.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            LoginPreferences18 = Mycontext.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            LoginPreferences19 = Mycontext.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            LoginPreferences20 = Mycontext.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            LoginPreferences21 = Mycontext.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            LoginPreferences22 = Mycontext.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            LoginPreferences23 = Mycontext.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            LoginPreferences24 = Mycontext.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            LoginPreferences25 = Mycontext.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            LoginPreferences26 = Mycontext.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            LoginPreferences27 = Mycontext.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            LoginPreferences28 = Mycontext.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            LoginPreferences29 = Mycontext.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            LoginPreferences30 = Mycontext.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            LoginPreferences31 = Mycontext.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            LoginPreferences32 = Mycontext.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            LoginPreferences33 = Mycontext.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            LoginPreferences34 = Mycontext.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            LoginPreferences35 = Mycontext.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            LoginPreferences36 = Mycontext.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            LoginPreferences37 = Mycontext.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            LoginPreferences38 = Mycontext.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            LoginPreferences39 = Mycontext.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            LoginPreferences40 = Mycontext.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                            // Only the user ID entry is blanked; the login screen opens on a
                            // cleared task.
                            LoginPreferences.edit().putString(AppState.idKey, "").commit();
                            Intent i = new Intent(getActivity(), LoginActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            break;
                    }
                    // Any parsed StatusCode ends here, so the dialog below appears only for a null
                    // or malformed body.
                    return;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Unlike most flows in this file, this one uses showDialog with an explicit "OK"
            // label.
            DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
        }
    }

    /**
     * Sends the close request and handles its result. A 200 shows a success prompt that returns to
     * MainActivity; a 400 shows the server message; a 401 refreshes the token through
     * CloseTicketRetryTask without a network check. A null or malformed body shows the
     * service-unavailable dialog.
     */
    public class CloseTicketTask extends AsyncTask {
        public String response;

        @Override
        public Object doInBackground(Object[] params) {
            String uri = params[0].toString();
            try {
                URL url = new URL(uri);
                HttpURLConnection iCon = (HttpURLConnection) url.openConnection();
                int responseCode = iCon.getResponseCode();

                // Other HTTP codes leave response null, which leads to the service-unavailable
                // dialog.
                if (responseCode == 200) {
                    InputStream inputStream = iCon.getInputStream();

                    response = readStream(inputStream);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute((String) o);
            // The confirmation prompt is already closed, so the result is shown over the sheet.
            if (response != null) {
                JSONObject json;
                try {
                    json = new JSONObject(response);
                    final String statusMessage;
                    statusMessage = json.optString("StatusMessage");
                    int statusCode = json.optInt("StatusCode");

                    switch (statusCode) {
                        // The ticket is closed on the server.
                        case 200:
                            showSuccessDialog();

                            break;
                        // The server's own message is shown and the sheet stays open.
                        case 400:
                            DialogUtils.showSimpleDialog(getActivity(), statusMessage);
                            break;
                        // The refresh runs directly, without the network check the other flows
                        // make.
                        case 401:
                            // Tokens are read through PrefStore here, while the other flows read
                            // the raw preference files.
                            String accessToken1 = preferenceStore.getAccessTokenPrefs(AppState.accessTokenKey);
                            String refreshToken1 = preferenceStore.getRefreshTokenPrefs(AppState.refreshTokenKey);

                            // Tokens are appended as they are to the RefreshToken request.
                            String uri = "https://api.example:8017/mobile/RefreshToken?accessToken=" + accessToken1 + "&refreshToken=" + refreshToken1;
                            // CloseTicketRetryTask stores the new pair and calls closeTicket again
                            // for ticketId.
                            new CloseTicketRetryTask().execute(uri);

                            break;
                    }
                    // Any parsed StatusCode ends here; the fallback dialog below is for a null or
                    // malformed body.
                    return;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached when no body was read or it did not parse.
            DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
        }

        /**
         * Tells the user the ticket is closed. Its button closes the prompt and the sheet, sets
         * AppState.selectedIndex to 1 and restarts MainActivity on a cleared task.
         */
        public final void showSuccessDialog() {
            final Dialog dialog1 = new Dialog(getActivity());
            dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog1.setCancelable(false);
            // dialog_close_ticket must contain textView185, txt_dia and btn_no.
            dialog1.setContentView(R.layout.dialog_close_ticket);
            TextView textHeader = (TextView) dialog1.findViewById(R.id.textView185);
            TextView textTitle = dialog1.findViewById(R.id.txt_dia);

            // The header is the app-name string resource rather than a title about closing.
            textHeader.setText(getString(R.string.app_name_mine));
            textTitle.setText(R.string.ticket_closed_success);

            // The only button on this prompt, which is not cancelable.
            Button dialogButton = (Button) dialog1.findViewById(R.id.btn_no);
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog1.dismiss();
                    // The listener is nested in an AsyncTask, which has no dismiss(), so this
                    // closes the sheet.
                    dismiss();

                    // Set before MainActivity starts so it can read which section to show.
                    AppState.selectedIndex = 1;
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    // NEW_TASK with CLEAR_TASK removes the ticket screens, so back does not return
                    // to the closed ticket.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getActivity().startActivity(intent);

                }
            });
            dialog1.show();
        }

    }

    /**
     * Handles the RefreshToken response after an attachment upload came back 401. A 200 stores the
     * new tokens and uploads the same attachment again; a 400 clears the user ID and restarts at
     * login. Other codes return silently; a null or malformed body shows the service-unavailable
     * dialog.
     */
    public class RefreshTokenTask extends AsyncTask {

        public String response;

        @Override
        public Object doInBackground(Object[] params) {
            String uri = params[0].toString();
            try {
                URL url = new URL(uri);
                HttpURLConnection iCon = (HttpURLConnection) url.openConnection();
                int responseCode = iCon.getResponseCode();

                if (responseCode == 200) {
                    InputStream inputStream = iCon.getInputStream();

                    response = readStream(inputStream);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute((String) o);
            // The loader shown before the refresh is closed first; the 200 branch shows it again
            // for the re-upload.
            loaderDialog.dismiss();
            if (response != null) {
                JSONObject json;
                try {
                    json = new JSONObject(response);
                    final String statusMessage, accessToken, refreshToken;
                    statusMessage = json.optString("StatusMessage");
                    int statusCode = json.optInt("StatusCode");

                    final Context Mycontext;
                    final SharedPreferences Promoreferences, LoginPreferences, LoginPreferences1, LoginPreferences2, LoginPreferences3, LoginPreferences4, LoginPreferences5, LoginPreferences6, LoginPreferences7, LoginPreferences8, LoginPreferences9, LoginPreferences10, LoginPreferences11, LoginPreferences12, LoginPreferences13, LoginPreferences14, LoginPreferences15, LoginPreferences16, LoginPreferences17, LoginPreferences18, LoginPreferences19, LoginPreferences20, LoginPreferences21, LoginPreferences22, LoginPreferences23, LoginPreferences24, LoginPreferences25, LoginPreferences26, LoginPreferences27, LoginPreferences28, LoginPreferences29, LoginPreferences30, LoginPreferences31, LoginPreferences32, LoginPreferences33, LoginPreferences34, LoginPreferences35, LoginPreferences36, LoginPreferences37, LoginPreferences38, LoginPreferences39, LoginPreferences40;

                    switch (statusCode) {
                        // The new token pair is committed before uploadAttachment runs, since the
                        // upload task reads the token from preferences.
                        case 200:
                            accessToken = json.getString("AccessToken");
                            refreshToken = json.getString("RefreshToken");

                            Mycontext = getActivity();
                            Promoreferences = Mycontext.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            LoginPreferences = Mycontext.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            LoginPreferences1 = Mycontext.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            LoginPreferences2 = Mycontext.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            LoginPreferences3 = Mycontext.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            LoginPreferences4 = Mycontext.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            LoginPreferences5 = Mycontext.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            LoginPreferences6 = Mycontext.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            LoginPreferences7 = Mycontext.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            LoginPreferences8 = Mycontext.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            LoginPreferences9 = Mycontext.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            LoginPreferences10 = Mycontext.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            LoginPreferences11 = Mycontext.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            LoginPreferences12 = Mycontext.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            LoginPreferences13 = Mycontext.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            LoginPreferences14 = Mycontext.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            LoginPreferences15 = Mycontext.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            LoginPreferences16 = Mycontext.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            LoginPreferences17 = Mycontext.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            LoginPreferences18 = Mycontext.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            LoginPreferences19 = Mycontext.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            LoginPreferences20 = Mycontext.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            LoginPreferences21 = Mycontext.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            LoginPreferences22 = Mycontext.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            LoginPreferences23 = Mycontext.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            LoginPreferences24 = Mycontext.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            LoginPreferences25 = Mycontext.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            LoginPreferences26 = Mycontext.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            LoginPreferences27 = Mycontext.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            LoginPreferences28 = Mycontext.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            LoginPreferences29 = Mycontext.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            LoginPreferences30 = Mycontext.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            LoginPreferences31 = Mycontext.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            LoginPreferences32 = Mycontext.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            LoginPreferences33 = Mycontext.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            LoginPreferences34 = Mycontext.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            LoginPreferences35 = Mycontext.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            LoginPreferences36 = Mycontext.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            LoginPreferences37 = Mycontext.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            LoginPreferences38 = Mycontext.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            LoginPreferences39 = Mycontext.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            LoginPreferences40 = Mycontext.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                            // commit() writes synchronously, so the upload started below sees the
                            // new access token.
                            SharedPreferences.Editor accessToken_editor = LoginPreferences2.edit();
                            String accessTokenKey = AppState.accessTokenKey;
                            String value1 = accessToken;
                            accessToken_editor.putString(accessTokenKey, value1);
                            accessToken_editor.commit();


                            SharedPreferences.Editor refreshToken_editor = LoginPreferences3.edit();
                            String refreshTokenKey = AppState.refreshTokenKey;
                            String value2 = refreshToken;
                            refreshToken_editor.putString(refreshTokenKey, value2);
                            refreshToken_editor.commit();

                            String loggedInUserID = LoginPreferences != null ? LoginPreferences.getString(AppState.idKey, "") : "";
                            String accessToken1 = LoginPreferences2.getString(AppState.accessTokenKey, "");

                            // Reopened because it was dismissed at the top; AttachmentUploadTask
                            // dismisses it when the upload answers.
                            loaderDialog.show();
                            // Uploads the attachmentBase64 that is still held from the first
                            // attempt.
                            uploadAttachment();
                            break;
                        // The refresh was refused, so the session is ended.
                        case 400:
                            Mycontext = getActivity();
                            Promoreferences = Mycontext.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            LoginPreferences = Mycontext.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            LoginPreferences1 = Mycontext.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            LoginPreferences2 = Mycontext.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            LoginPreferences3 = Mycontext.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            LoginPreferences4 = Mycontext.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            LoginPreferences5 = Mycontext.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            LoginPreferences6 = Mycontext.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            LoginPreferences7 = Mycontext.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            LoginPreferences8 = Mycontext.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            LoginPreferences9 = Mycontext.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            LoginPreferences10 = Mycontext.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            LoginPreferences11 = Mycontext.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            LoginPreferences12 = Mycontext.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            LoginPreferences13 = Mycontext.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            LoginPreferences14 = Mycontext.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            LoginPreferences15 = Mycontext.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            LoginPreferences16 = Mycontext.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            LoginPreferences17 = Mycontext.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            LoginPreferences18 = Mycontext.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            LoginPreferences19 = Mycontext.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            LoginPreferences20 = Mycontext.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            LoginPreferences21 = Mycontext.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            LoginPreferences22 = Mycontext.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            LoginPreferences23 = Mycontext.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            LoginPreferences24 = Mycontext.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            LoginPreferences25 = Mycontext.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            LoginPreferences26 = Mycontext.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            LoginPreferences27 = Mycontext.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            LoginPreferences28 = Mycontext.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            LoginPreferences29 = Mycontext.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            LoginPreferences30 = Mycontext.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            LoginPreferences31 = Mycontext.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            LoginPreferences32 = Mycontext.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            LoginPreferences33 = Mycontext.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            LoginPreferences34 = Mycontext.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            LoginPreferences35 = Mycontext.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            LoginPreferences36 = Mycontext.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            LoginPreferences37 = Mycontext.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            LoginPreferences38 = Mycontext.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            LoginPreferences39 = Mycontext.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            LoginPreferences40 = Mycontext.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                            // Only the user ID entry is blanked before login opens on a cleared
                            // task.
                            LoginPreferences.edit().putString(AppState.idKey, "").commit();
                            Intent i = new Intent(getActivity(), LoginActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            break;
                    }
                    return;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached when the refresh gave no body or an unparsable one.
            DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
        }
    }

    /**
     * Uploads the encoded image as a form-encoded POST. The body carries loggedInUserID,
     * accessToken, the ticket from AppState.searchQuery, and attachmentBase64. A 200 closes the
     * sheet, broadcasts "refreshAttach" and shows the server message; a 401 refreshes through
     * RefreshTokenTask.
     */
    public class AttachmentUploadTask extends AsyncTask {

        /**
         * Stays null when the request fails or the server answers with an HTTP error status.
         */
        public String serverResponse;

        /**
         * Builds and sends the body on the background thread, reading credentials and the Base64
         * text at that moment.
         */
        @Override
        public Object doInBackground(Object[] params) {
            String uri = params[0].toString();
            try {
                URL url = new URL(uri);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // POST with output enabled, so the form body can be written to the request.
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                // Must be enabled before getOutputStream is called.
                conn.setDoOutput(true);

                final Context Mycontext;
                final SharedPreferences Promoreferences, LoginPreferences, LoginPreferences1, LoginPreferences2, LoginPreferences3, LoginPreferences4, LoginPreferences5, LoginPreferences6, LoginPreferences7, LoginPreferences8, LoginPreferences9, LoginPreferences10, LoginPreferences11, LoginPreferences12, LoginPreferences13, LoginPreferences14, LoginPreferences15, LoginPreferences16, LoginPreferences17, LoginPreferences18, LoginPreferences19, LoginPreferences20, LoginPreferences21, LoginPreferences22, LoginPreferences23, LoginPreferences24, LoginPreferences25, LoginPreferences26, LoginPreferences27, LoginPreferences28, LoginPreferences29, LoginPreferences30, LoginPreferences31, LoginPreferences32, LoginPreferences33, LoginPreferences34, LoginPreferences35, LoginPreferences36, LoginPreferences37, LoginPreferences38, LoginPreferences39, LoginPreferences40;

                Mycontext = getActivity();
                Promoreferences = Mycontext.getSharedPreferences("Location", Context.MODE_PRIVATE);
                LoginPreferences = Mycontext.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                LoginPreferences1 = Mycontext.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                LoginPreferences2 = Mycontext.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                LoginPreferences3 = Mycontext.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                LoginPreferences4 = Mycontext.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                LoginPreferences5 = Mycontext.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                LoginPreferences6 = Mycontext.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                LoginPreferences7 = Mycontext.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                LoginPreferences8 = Mycontext.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                LoginPreferences9 = Mycontext.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                LoginPreferences10 = Mycontext.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                LoginPreferences11 = Mycontext.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                LoginPreferences12 = Mycontext.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                LoginPreferences13 = Mycontext.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                LoginPreferences14 = Mycontext.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                LoginPreferences15 = Mycontext.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                LoginPreferences16 = Mycontext.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                LoginPreferences17 = Mycontext.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                LoginPreferences18 = Mycontext.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                LoginPreferences19 = Mycontext.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                LoginPreferences20 = Mycontext.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                LoginPreferences21 = Mycontext.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                LoginPreferences22 = Mycontext.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                LoginPreferences23 = Mycontext.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                LoginPreferences24 = Mycontext.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                LoginPreferences25 = Mycontext.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                LoginPreferences26 = Mycontext.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                LoginPreferences27 = Mycontext.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                LoginPreferences28 = Mycontext.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                LoginPreferences29 = Mycontext.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                LoginPreferences30 = Mycontext.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                LoginPreferences31 = Mycontext.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                LoginPreferences32 = Mycontext.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                LoginPreferences33 = Mycontext.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                LoginPreferences34 = Mycontext.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                LoginPreferences35 = Mycontext.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                LoginPreferences36 = Mycontext.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                LoginPreferences37 = Mycontext.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                LoginPreferences38 = Mycontext.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                LoginPreferences39 = Mycontext.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                LoginPreferences40 = Mycontext.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                // Read when the task runs, so a retry after a refresh picks up the new token.
                String loggedInUserID = LoginPreferences != null ? LoginPreferences.getString(AppState.idKey, "") : "";
                String accessToken1 = LoginPreferences2 != null ? LoginPreferences2.getString(AppState.accessTokenKey, "") : "";

                // Uri.Builder percent-encodes each value. Base64.DEFAULT puts a line break every
                // 76 characters, and those breaks, along with '+', '/' and '=', are encoded, so
                // the server decodes the original Base64 text.
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("loggedInUserID", loggedInUserID)
                        .appendQueryParameter("accessToken", accessToken1).
                                appendQueryParameter("ticketID", AppState.searchQuery)
                        .appendQueryParameter("attachment", attachmentBase64)

                        ;

                // getEncodedQuery gives the "name=value&..." form without a leading "?", which is
                // the form body.
                String query = builder.build().getEncodedQuery();

                // Getting the output stream opens the connection, so the headers are settled from
                // here on.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The body is written as UTF-8; after encoding it is plain ASCII.
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                // getInputStream throws for HTTP error statuses such as 4xx and 5xx; the catch
                // below logs that and serverResponse stays null.
                BufferedInputStream input = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                StringBuilder stringBuilder = new StringBuilder();
                String update_status;
                // Lines are joined without separators, as readStream does.
                while ((update_status = reader.readLine()) != null) {
                    stringBuilder.append(update_status);
                }
                // Stored in the field because onPostExecute reads the field.
                serverResponse = stringBuilder.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The returned value is the same string onPostExecute reads from the field.
            return serverResponse;
        }

        /**
         * Runs on the main thread and closes the loader before handling the result.
         */
        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute((String) o);

            // Dismissed before the status checks; the 401 path shows it again for the refresh.
            loaderDialog.dismiss();
            // A null body falls through to the service-unavailable dialog at the end.
            if (serverResponse != null) {
                try {
                    JSONObject json = new JSONObject(serverResponse);
                    String statusMessage = json.optString("StatusMessage");
                    int statusCode = json.optInt("StatusCode");

                    switch (statusCode) {
                        // The attachment was accepted.
                        case 200:
                            // AsyncTask has no dismiss(), so this closes the sheet.
                            dismiss();
                            // A broadcast with the action "refreshAttach" lets a registered
                            // receiver reload the attachment list.
                            Intent intent = new Intent("refreshAttach");
                                    getActivity().sendBroadcast(intent);

                            // The server's message is shown after the sheet is closed.
                            DialogUtils.showSimpleDialog(getActivity(), statusMessage);

                            break;
                        // The server's message is shown and the sheet stays open.
                        case 400:
                            DialogUtils.showSimpleDialog(getActivity(), statusMessage);

                            break;
                        // The access token was rejected, so a refresh is attempted.
                        case 401:
                            // refresh the access token
                            if (app.network.NetworkUtils.isNetworkAvailable(getActivity(), true)) {

                                final Context Mycontext;
                                final SharedPreferences Promoreferences, LoginPreferences, LoginPreferences1, LoginPreferences2, LoginPreferences3, LoginPreferences4, LoginPreferences5, LoginPreferences6, LoginPreferences7, LoginPreferences8, LoginPreferences9, LoginPreferences10, LoginPreferences11, LoginPreferences12, LoginPreferences13, LoginPreferences14, LoginPreferences15, LoginPreferences16, LoginPreferences17, LoginPreferences18, LoginPreferences19, LoginPreferences20, LoginPreferences21, LoginPreferences22, LoginPreferences23, LoginPreferences24, LoginPreferences25, LoginPreferences26, LoginPreferences27, LoginPreferences28, LoginPreferences29, LoginPreferences30, LoginPreferences31, LoginPreferences32, LoginPreferences33, LoginPreferences34, LoginPreferences35, LoginPreferences36, LoginPreferences37, LoginPreferences38, LoginPreferences39, LoginPreferences40;

                                Mycontext = getActivity();
                                Promoreferences = Mycontext.getSharedPreferences("Location", Context.MODE_PRIVATE);
                                LoginPreferences = Mycontext.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                                LoginPreferences1 = Mycontext.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                                LoginPreferences2 = Mycontext.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                                LoginPreferences3 = Mycontext.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                                LoginPreferences4 = Mycontext.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                                LoginPreferences5 = Mycontext.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                                LoginPreferences6 = Mycontext.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                                LoginPreferences7 = Mycontext.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                                LoginPreferences8 = Mycontext.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                                LoginPreferences9 = Mycontext.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                                LoginPreferences10 = Mycontext.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                                LoginPreferences11 = Mycontext.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                                LoginPreferences12 = Mycontext.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                                LoginPreferences13 = Mycontext.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                                LoginPreferences14 = Mycontext.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                                LoginPreferences15 = Mycontext.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                                LoginPreferences16 = Mycontext.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                                LoginPreferences17 = Mycontext.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                                LoginPreferences18 = Mycontext.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                                LoginPreferences19 = Mycontext.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                                LoginPreferences20 = Mycontext.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                                LoginPreferences21 = Mycontext.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                                LoginPreferences22 = Mycontext.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                                LoginPreferences23 = Mycontext.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                                LoginPreferences24 = Mycontext.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                                LoginPreferences25 = Mycontext.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                                LoginPreferences26 = Mycontext.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                                LoginPreferences27 = Mycontext.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                                LoginPreferences28 = Mycontext.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                                LoginPreferences29 = Mycontext.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                                LoginPreferences30 = Mycontext.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                                LoginPreferences31 = Mycontext.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                                LoginPreferences32 = Mycontext.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                                LoginPreferences33 = Mycontext.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                                LoginPreferences34 = Mycontext.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                                LoginPreferences35 = Mycontext.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                                LoginPreferences36 = Mycontext.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                                LoginPreferences37 = Mycontext.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                                LoginPreferences38 = Mycontext.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                                LoginPreferences39 = Mycontext.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                                LoginPreferences40 = Mycontext.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                                // The current token pair, sent to the RefreshToken endpoint.
                                String accessToken1 = LoginPreferences2 != null ? LoginPreferences2.getString(AppState.accessTokenKey, "") : "";
                                String refreshToken1 = LoginPreferences3 != null ? LoginPreferences3.getString(AppState.refreshTokenKey, "") : "";

                                // Appended to the query string as they are.
                                String uri1 = "https://api.example:8017/mobile/RefreshToken?accessToken=" + accessToken1 + "&refreshToken=" + refreshToken1;
                                // Shown again because it was dismissed at the top of this method;
                                // RefreshTokenTask dismisses it.
                                loaderDialog.show();
                                // RefreshTokenTask calls uploadAttachment again on success, which
                                // reuses attachmentBase64.
                                AsyncTask refreshTokenTask = new RefreshTokenTask().execute(uri1);
                            }

                            // Without network the 401 ends here with no message.
                            break;
                    }
                    // Any parsed StatusCode ends here, so the dialog below is for a null or
                    // malformed body.
                    return;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            //Something went wrong
            DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
        }
    }

    /**
     * Sends the reschedule for the ticket in AppState.searchQuery, with the given date and the
     * last period ID stored by handle. It shows the loader, so loaderDialog must exist, which
     * RescheduleDialog.onCreate ensures. Called from the confirmation prompt and again by
     * RescheduleRetryTask.
     */
    public final void rescheduleTicket(String visitDate1) {

        final Context Mycontext;
        final SharedPreferences Promoreferences, LoginPreferences, LoginPreferences1, LoginPreferences2, LoginPreferences3, LoginPreferences4, LoginPreferences5, LoginPreferences6, LoginPreferences7, LoginPreferences8, LoginPreferences9, LoginPreferences10, LoginPreferences11, LoginPreferences12, LoginPreferences13, LoginPreferences14, LoginPreferences15, LoginPreferences16, LoginPreferences17, LoginPreferences18, LoginPreferences19, LoginPreferences20, LoginPreferences21, LoginPreferences22, LoginPreferences23, LoginPreferences24, LoginPreferences25, LoginPreferences26, LoginPreferences27, LoginPreferences28, LoginPreferences29, LoginPreferences30, LoginPreferences31, LoginPreferences32, LoginPreferences33, LoginPreferences34, LoginPreferences35, LoginPreferences36, LoginPreferences37, LoginPreferences38, LoginPreferences39, LoginPreferences40;

        Mycontext = getActivity();
        Promoreferences = Mycontext.getSharedPreferences("Location", Context.MODE_PRIVATE);
        LoginPreferences = Mycontext.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
        LoginPreferences1 = Mycontext.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
        LoginPreferences2 = Mycontext.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
        LoginPreferences3 = Mycontext.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
        LoginPreferences4 = Mycontext.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
        LoginPreferences5 = Mycontext.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
        LoginPreferences6 = Mycontext.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
        LoginPreferences7 = Mycontext.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
        LoginPreferences8 = Mycontext.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
        LoginPreferences9 = Mycontext.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
        LoginPreferences10 = Mycontext.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
        LoginPreferences11 = Mycontext.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
        LoginPreferences12 = Mycontext.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
        LoginPreferences13 = Mycontext.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
        LoginPreferences14 = Mycontext.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
        LoginPreferences15 = Mycontext.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
        LoginPreferences16 = Mycontext.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
        LoginPreferences17 = Mycontext.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
        LoginPreferences18 = Mycontext.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
        LoginPreferences19 = Mycontext.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
        LoginPreferences20 = Mycontext.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
        LoginPreferences21 = Mycontext.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
        LoginPreferences22 = Mycontext.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
        LoginPreferences23 = Mycontext.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
        LoginPreferences24 = Mycontext.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
        LoginPreferences25 = Mycontext.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
        LoginPreferences26 = Mycontext.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
        LoginPreferences27 = Mycontext.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
        LoginPreferences28 = Mycontext.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
        LoginPreferences29 = Mycontext.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
        LoginPreferences30 = Mycontext.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
        LoginPreferences31 = Mycontext.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
        LoginPreferences32 = Mycontext.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
        LoginPreferences33 = Mycontext.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
        LoginPreferences34 = Mycontext.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
        LoginPreferences35 = Mycontext.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
        LoginPreferences36 = Mycontext.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
        LoginPreferences37 = Mycontext.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
        LoginPreferences38 = Mycontext.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
        LoginPreferences39 = Mycontext.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
        LoginPreferences40 = Mycontext.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

        // Read fresh on each call, so a retry after a refresh sends the new access token.
        String loggedInUserID = LoginPreferences != null ? LoginPreferences.getString(AppState.idKey, "") : "";
        String accessToken1 = LoginPreferences2 != null ? LoginPreferences2.getString(AppState.accessTokenKey, "") : "";

        // RescheduleTicketTask dismisses the loader when the request answers.
        loaderDialog.show();
        // A new task per call, since an AsyncTask can be executed only once.
        RescheduleTicketTask cancelTicketTask = new RescheduleTicketTask();
       // The visit date is yyyy-MM-dd as j() sets it. The period ID is whatever handle stored
       // last, or "" if no period was picked.
       String uri = "https://api.example:8017/mobile/ReScheduleTicket?loggedInUserID=" + loggedInUserID +
                "&accessToken=" + accessToken1 + "&ticketID=" + "" + AppState.searchQuery +
                "&visitDate=" + visitDate1 + "&periodID=" +
                selectedPeriodId;
        // Runs the GET in the background; RescheduleTicketTask handles the result on the main
        // thread.
        cancelTicketTask.execute(uri);

    }

    /**
     * Sends the reschedule request and handles its result. A 200 closes the sheet, opens
     * TicketDetail and finishes the host; a 400 closes the sheet and shows the server message; a
     * 401 refreshes through RescheduleRetryTask. A null or malformed body shows a fixed English
     * message.
     */
    public class RescheduleTicketTask extends AsyncTask {
        public String s;

        @Override
        public Object doInBackground(Object[] params) {
            String uri = params[0].toString();
            try {
                URL url = new URL(uri);
                HttpURLConnection iCon = (HttpURLConnection) url.openConnection();
                int responseCode = iCon.getResponseCode();

                if (responseCode == 200) {
                    InputStream inputStream = iCon.getInputStream();

                    s = readStream(inputStream);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread after the request.
         */
        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute((String) o);
            // Closed before the status is examined; the 401 path shows it again.
            loaderDialog.dismiss();
            if (s != null) {
                JSONObject json = null;
                try {
                    json = new JSONObject(s);
                    final String statusMessage;
                    statusMessage = json.optString("StatusMessage");
                    int statusCode = json.optInt("StatusCode");

                    final Context Mycontext;
                    final SharedPreferences Promoreferences, LoginPreferences, LoginPreferences1, LoginPreferences2, LoginPreferences3, LoginPreferences4, LoginPreferences5, LoginPreferences6, LoginPreferences7, LoginPreferences8, LoginPreferences9, LoginPreferences10, LoginPreferences11, LoginPreferences12, LoginPreferences13, LoginPreferences14, LoginPreferences15, LoginPreferences16, LoginPreferences17, LoginPreferences18, LoginPreferences19, LoginPreferences20, LoginPreferences21, LoginPreferences22, LoginPreferences23, LoginPreferences24, LoginPreferences25, LoginPreferences26, LoginPreferences27, LoginPreferences28, LoginPreferences29, LoginPreferences30, LoginPreferences31, LoginPreferences32, LoginPreferences33, LoginPreferences34, LoginPreferences35, LoginPreferences36, LoginPreferences37, LoginPreferences38, LoginPreferences39, LoginPreferences40;

                    // Codes other than 200, 400 and 401 reach the return below with nothing shown.
                    switch (statusCode) {
                        case 200:
                            // AsyncTask has no dismiss(), so this closes the sheet.
                            dismiss();

                            // TicketDetail is started before the host finishes, so it opens as the
                            // next screen.
                            Intent intent = new Intent(getActivity(), TicketDetail.class);
                            startActivity(intent);
                            // Finishing the host also ends the reschedule dialog that belongs to
                            // it.
                            getActivity().finish();

                            break;
                        // A rejected reschedule.
                        case 400:
                            // Closes the sheet; the reschedule dialog stays open under the
                            // message.
                            dismiss();

                            DialogUtils.showSimpleDialog(getActivity(), statusMessage);
                            break;
                        // The access token was rejected, so a refresh is attempted if there is a
                        // network.
                        case 401:
                            // Without network the 401 ends with no message and the loader closed.
                            if (app.network.NetworkUtils.isNetworkAvailable(getActivity(), true)) {
                                Mycontext = getActivity();
                                Promoreferences = Mycontext.getSharedPreferences("Location", Context.MODE_PRIVATE);
                                LoginPreferences = Mycontext.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                                LoginPreferences1 = Mycontext.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                                LoginPreferences2 = Mycontext.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                                LoginPreferences3 = Mycontext.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                                LoginPreferences4 = Mycontext.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                                LoginPreferences5 = Mycontext.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                                LoginPreferences6 = Mycontext.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                                LoginPreferences7 = Mycontext.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                                LoginPreferences8 = Mycontext.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                                LoginPreferences9 = Mycontext.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                                LoginPreferences10 = Mycontext.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                                LoginPreferences11 = Mycontext.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                                LoginPreferences12 = Mycontext.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                                LoginPreferences13 = Mycontext.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                                LoginPreferences14 = Mycontext.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                                LoginPreferences15 = Mycontext.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                                LoginPreferences16 = Mycontext.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                                LoginPreferences17 = Mycontext.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                                LoginPreferences18 = Mycontext.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                                LoginPreferences19 = Mycontext.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                                LoginPreferences20 = Mycontext.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                                LoginPreferences21 = Mycontext.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                                LoginPreferences22 = Mycontext.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                                LoginPreferences23 = Mycontext.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                                LoginPreferences24 = Mycontext.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                                LoginPreferences25 = Mycontext.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                                LoginPreferences26 = Mycontext.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                                LoginPreferences27 = Mycontext.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                                LoginPreferences28 = Mycontext.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                                LoginPreferences29 = Mycontext.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                                LoginPreferences30 = Mycontext.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                                LoginPreferences31 = Mycontext.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                                LoginPreferences32 = Mycontext.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                                LoginPreferences33 = Mycontext.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                                LoginPreferences34 = Mycontext.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                                LoginPreferences35 = Mycontext.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                                LoginPreferences36 = Mycontext.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                                LoginPreferences37 = Mycontext.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                                LoginPreferences38 = Mycontext.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                                LoginPreferences39 = Mycontext.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                                LoginPreferences40 = Mycontext.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                                String accessToken1 = LoginPreferences2 != null ? LoginPreferences2.getString(AppState.accessTokenKey, "") : "";
                                String refreshToken1 = LoginPreferences3 != null ? LoginPreferences3.getString(AppState.refreshTokenKey, "") : "";

                                // Shown for the refresh; RescheduleRetryTask dismisses it when
                                // that answers.
                                loaderDialog.show();
                                // Tokens are appended as they are to the RefreshToken request.
                                String uri1 = "https://api.example:8017/mobile/RefreshToken?accessToken=" + accessToken1 + "&refreshToken=" + refreshToken1;
                                // RescheduleRetryTask sends the reschedule again with the
                                // visitDate field.
                                new RescheduleRetryTask().execute(uri1);
                            }
                            break;
                    }
                    // Any parsed StatusCode ends here, so the message below is only for a null or
                    // malformed body.
                    return;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // This flow uses a literal English message, where the others use the
            // service_not_available resource.
            DialogUtils.showSimpleDialog(getActivity(), "Service is not available right now. Please try after sometime");
        }
    }

    /**
     * Handles the RefreshToken response after a reschedule came back 401. A 200 stores the new
     * tokens and sends the reschedule again; a 400 clears the user ID and restarts at login. Other
     * codes return silently, and a null or malformed body shows the service-unavailable message.
     */
    public class RescheduleRetryTask extends AsyncTask {
        public String response;

        @Override
        public Object doInBackground(Object[] params) {
            String uri = params[0].toString();
            try {
                URL url = new URL(uri);
                HttpURLConnection iCon = (HttpURLConnection) url.openConnection();
                int responseCode = iCon.getResponseCode();

                if (responseCode == 200) {
                    InputStream inputStream = iCon.getInputStream();

                    response = readStream(inputStream);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute((String) o);
            // The loader shown for the refresh is closed first; rescheduleTicket shows it again if
            // the request is retried.
            loaderDialog.dismiss();
            if (response != null) {
                JSONObject json = null;
                try {
                    json = new JSONObject(response);
                    String statusMessage;
                    statusMessage = json.optString("StatusMessage");
                    int statusCode = json.optInt("StatusCode");
                    // Codes other than 200 and 400 reach the return with nothing shown.
                    switch (statusCode) {
                        case 200:

                            // The new tokens are stored, and rescheduleTicket reads them from
                            // preferences. The retry reads the visitDate field saved when the user
                            // submitted the form.
                            Context tokenContext = getActivity();
                            // commit() writes synchronously, so rescheduleTicket reads the new
                            // access token right away.
                            tokenContext.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE).edit().putString(AppState.accessTokenKey, json.getString("AccessToken")).commit();
                            tokenContext.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE).edit().putString(AppState.refreshTokenKey, json.getString("RefreshToken")).commit();
                            // The period ID also comes from the sheet field, so the retry sends
                            // the same period as the first request.
                            rescheduleTicket(visitDate);

                            break;
                        // The refresh was refused, so the session is ended.
                        case 400:

                            Context Mycontext = getActivity();
                            SharedPreferences Promoreferences = Mycontext.getSharedPreferences("Location", Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences = Mycontext.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences1 = Mycontext.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences2 = Mycontext.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences3 = Mycontext.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences4 = Mycontext.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences5 = Mycontext.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences6 = Mycontext.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences7 = Mycontext.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences8 = Mycontext.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences9 = Mycontext.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences10 = Mycontext.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences11 = Mycontext.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences12 = Mycontext.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences13 = Mycontext.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences14 = Mycontext.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences15 = Mycontext.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences16 = Mycontext.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences17 = Mycontext.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences18 = Mycontext.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences19 = Mycontext.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences20 = Mycontext.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences21 = Mycontext.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences22 = Mycontext.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences23 = Mycontext.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences24 = Mycontext.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences25 = Mycontext.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences26 = Mycontext.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences27 = Mycontext.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences28 = Mycontext.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences29 = Mycontext.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences30 = Mycontext.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences31 = Mycontext.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences32 = Mycontext.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences33 = Mycontext.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences34 = Mycontext.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences35 = Mycontext.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences36 = Mycontext.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences37 = Mycontext.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences38 = Mycontext.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences39 = Mycontext.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
                            SharedPreferences LoginPreferences40 = Mycontext.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

                            // Only the user ID entry is blanked; the login screen opens on a
                            // cleared task.
                            LoginPreferences.edit().putString(AppState.idKey, "").commit();
                            Intent i = new Intent(getActivity(), LoginActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            break;
                    }
                    // Any parsed StatusCode ends here; the message below is for a null or
                    // malformed body.
                    return;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Shown when the refresh gave no body or one that did not parse.
            DialogUtils.showSimpleDialog(getActivity(), getString(R.string.service_not_available));
        }
    }

    /**
     * Lets the user pick one image from the gallery or take a new photo. The result comes back to
     * the sheet's onActivityResult under request code 256 for the gallery or imageRequestCode for
     * the camera.
     */
    public class ImagePickerDialog extends Dialog {
        public ImagePickerDialog(Context context) {
            super(context);
        }

        /**
         * The camera button is btn_image and the gallery button is button21 in dialog_picker.
         */
        public Button cameraButton, galleryButton;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // No title bar, so the layout provides the full look.
            setContentView(R.layout.dialog_picker);


            // Looked up after setContentView, which has to come first.
            cameraButton = (Button) findViewById(R.id.btn_image);
            galleryButton = (Button) findViewById(R.id.button21);

            // Opens ImagePickActivity for a single image without its own camera option.
            galleryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker returns its choices in the "ResultPickImage" extra that
                    // onActivityResult reads.
                    Intent intent1 = new Intent(getActivity(), ImagePickActivity.class);
                    // The picker's camera option is off because this dialog has a separate camera
                    // button.
                    intent1.putExtra("IsNeedCamera", false);
                    // Limits the pick to one image, which is what the upload handles.
                    intent1.putExtra("MaxNumber", 1);
                    // A Dialog has no startActivityForResult, so this call resolves to the sheet's
                    // and the result reaches the sheet's onActivityResult.
                    startActivityForResult(intent1, 256);

                }
            });
            // The camera writes its photo to a new file in external storage named pic_ plus the
            // current milliseconds plus .png, so each shot gets its own name. The file Uri is kept
            // in cameraImageUri so onActivityResult can find it, and the sheet's
            // startActivityForResult delivers the result to the sheet.
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Creating intent.
                    Intent intentCamera
                            = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // Setting image file name using
                    // System.currentTimeMillis() function.
                    cameraImageUri
                            = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                            "pic_" +
                                    String.valueOf(System.currentTimeMillis()) + ".png"));

                    // Passing URI to the camera intent.
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

                    // Starting camera intent.
                    startActivityForResult(intentCamera, imageRequestCode);
                }
            });

        }

    }

    /**
     * Turns a picked or captured image into an upload. A gallery image larger than maxFileSizeKb
     * is compressed first, while a camera photo is compressed whatever its size. The result is
     * handed to encodeAttachment, which encodes and uploads it. Cancelled pickers and exceptions
     * are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Lets the base class run its own result handling first.
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared before the result code is checked, so a cancelled pick also empties the list.
        selectedImages.clear();
        // A cancelled pick leaves nothing else to do.
        if (resultCode == Activity.RESULT_OK) {
            // Any exception below, such as a null intent or a null list, is caught and ignored,
            // and nothing is uploaded.
            try {
                // 256 is the code the gallery button uses.
                if (requestCode == 256) {
                    // The picker's result list replaces the cleared list.
                    selectedImages = data.getParcelableArrayListExtra("ResultPickImage");
                    // The loop sets attachmentPath to the first picked image's path; with
                    // MaxNumber 1 the list has one entry.
                    for (int i = 0; i < selectedImages.size(); i++)
                        attachmentPath = selectedImages.get(0).getPath();

                    // A File built from the chosen path, used to measure its size.
                    final File file = new File(attachmentPath);
                    long length = file.length();
                    // Bytes to whole kilobytes, rounding down: 524,800 bytes gives 512, which is
                    // not over the cap.
                    length = length / 1024;
                    // Converts the long kilobyte count to an int through its decimal text.
                    int size = Integer.parseInt(String.valueOf(length));
                    // Only images over the cap are compressed; smaller ones are encoded as they
                    // are.
                    if (size > maxFileSizeKb) {
                        // The Luban compressor works on a copy and hands the result to onSuccess,
                        // with maxFileSizeKb as the target size.
                        me.shaohui.advancedluban.Luban compressor = me.shaohui.advancedluban.Luban.compress(getActivity(), file);
                        // CUSTOM_GEAR is set so the max-size setting is the one that applies.
                        compressor.setMaxSize(maxFileSizeKb);
                        compressor.putGear(me.shaohui.advancedluban.Luban.CUSTOM_GEAR);
                        // The callbacks run after compression finishes, so the upload starts from
                        // onSuccess.
                        compressor.launch(new me.shaohui.advancedluban.OnCompressListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(File compressedImageFile) {
                                // The compressed size is checked again, because compression may
                                // not reach the cap.
                                long length = compressedImageFile.length();
                                length = length / 1024;
                                int size = Integer.parseInt(String.valueOf(length));
                                // An image still over the cap is refused with a message and
                                // nothing is uploaded.
                                if (size > maxFileSizeKb) {
                                    DialogUtils.showDialog(getActivity(), getString(R.string.maximum_allowed_size) + " " + maxFileSizeKb + " " + getString(R.string.kb), "OK");
                                    return;
                                } else {

                                    // The compressed file's path replaces the original path.
                                    attachmentPath = compressedImageFile.getAbsolutePath();
                                    // encodeAttachment uploads the file as a side effect and
                                    // returns its Base64 text, which is stored back into
                                    // attachmentPath.
                                    attachmentPath = encodeAttachment(attachmentPath, "1");
                                }
                            }

                            // A compression failure shows the generic service-unavailable dialog.
                            @Override
                            public void onError(Throwable throwable) {
                                DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                            }
                        });
                    } else {
                        // Small images are encoded and uploaded from their original path.
                        attachmentPath = encodeAttachment(selectedImages.get(0).getPath(), "1");
                    }
                }

                // The camera path reads the file whose Uri was set just before the camera started.
                if (requestCode == imageRequestCode) {
                    // getPath on a file Uri gives the file system path of the photo.
                    final File file = new File(cameraImageUri.getPath());
                    // Camera photos are compressed whatever their size.
                    me.shaohui.advancedluban.Luban compressor = me.shaohui.advancedluban.Luban.compress(getActivity(), file);
                    compressor.setMaxSize(maxFileSizeKb);
                    compressor.putGear(me.shaohui.advancedluban.Luban.CUSTOM_GEAR);
                    compressor.launch(new me.shaohui.advancedluban.OnCompressListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(File compressedImageFile) {
                            // Measured again after compression, as in the gallery path.
                            long length = compressedImageFile.length();
                            length = length / 1024;
                            int size = Integer.parseInt(String.valueOf(length));
                            if (size > maxFileSizeKb) {
                                DialogUtils.showDialog(getActivity(), getString(R.string.maximum_allowed_size) + " " + maxFileSizeKb + " " + getString(R.string.kb), "OK");
                                return;
                            } else {
                                // The compressed file is the one that is encoded and uploaded.
                                attachmentPath = compressedImageFile.getAbsolutePath();
                                attachmentPath = encodeAttachment(attachmentPath, "1");
                            }

                        }

                        // A compression failure shows the generic service-unavailable dialog.
                        @Override
                        public void onError(Throwable throwable) {
                            DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                        }
                    });


                }
            } catch (Exception e) {

            }
        }

    }

    /**
     * Reads the file, Base64-encodes it into attachmentBase64, closes the image chooser, shows a
     * new loader and starts the upload. With type "1", a file over maxFileSizeKb is refused with a
     * message and "" is returned. The encoded text is returned as well.
     */
    public String encodeAttachment(String attachmentPath, String type) {
        // Reset first, so a refused or failed file leaves no earlier image behind to upload.
        attachmentBase64 = "";
        long length;
        try {
            //Setting attachments
            File file = new File(attachmentPath);
            // File length in bytes, turned into whole kilobytes below for the cap check.
            length = file.length();
            length = length / 1024;
            int size = Integer.parseInt(String.valueOf(length));
            // Type "1" is the only type this sheet passes, and it turns on the size check.
            if (type.equals("1")) {
                // 513 KB or more is refused; exactly 512 KB is accepted.
                if (size > maxFileSizeKb) {
                    DialogUtils.showDialog(getActivity(), getString(R.string.maximum_allowed_size) + " " + maxFileSizeKb + " " + getString(R.string.kb), "OK");
                    return "";
                }
            }
            // The buffer holds the whole file plus 100 spare bytes, and only the readBytes
            // actually read are encoded.
            int byteSize = (int) file.length() + 100;
            byte[] bytes = new byte[byteSize];
            // The input stream is not closed after the read.
            InputStream inputStream = new FileInputStream(file);
            // A single read call fills the buffer with as many bytes as it returns.
            int readBytes = inputStream.read(bytes);
            // Base64.DEFAULT adds a line break every 76 output characters; the upload
            // percent-encodes them with the rest of the text.
            attachmentBase64 = Base64.encodeToString(bytes, 0, readBytes,
                    Base64.DEFAULT);
            //Upload image
            type.equals("1");
            // The chooser must exist here, which holds because the picker flow starts from it.
            imagePickerDialog.dismiss();
            // A new loader replaces the field, so an earlier loader object is not reused.
            loaderDialog = new LoaderDialog(getActivity());
            loaderDialog.setCancelable(false);
            // AttachmentUploadTask dismisses it when the upload answers.
            loaderDialog.show();
            // The upload reads attachmentBase64, which has just been filled.
            uploadAttachment();
        } catch (IOException e) {
            // An IOException skips the upload and returns whatever attachmentBase64 held at that
            // point.
            e.printStackTrace();
        }
        // The Base64 text that was uploaded, which callers store into attachmentPath.
        return attachmentBase64;
    }

    /**
     * Starts AttachmentUploadTask against the AddAttachment endpoint. Called by encodeAttachment
     * and again by RefreshTokenTask after a token refresh.
     */
    public final void uploadAttachment() {
        final Context Mycontext;
        final SharedPreferences Promoreferences, LoginPreferences, LoginPreferences1, LoginPreferences2, LoginPreferences3, LoginPreferences4, LoginPreferences5, LoginPreferences6, LoginPreferences7, LoginPreferences8, LoginPreferences9, LoginPreferences10, LoginPreferences11, LoginPreferences12, LoginPreferences13, LoginPreferences14, LoginPreferences15, LoginPreferences16, LoginPreferences17, LoginPreferences18, LoginPreferences19, LoginPreferences20, LoginPreferences21, LoginPreferences22, LoginPreferences23, LoginPreferences24, LoginPreferences25, LoginPreferences26, LoginPreferences27, LoginPreferences28, LoginPreferences29, LoginPreferences30, LoginPreferences31, LoginPreferences32, LoginPreferences33, LoginPreferences34, LoginPreferences35, LoginPreferences36, LoginPreferences37, LoginPreferences38, LoginPreferences39, LoginPreferences40;

        Mycontext = getActivity();
        Promoreferences = Mycontext.getSharedPreferences("Location", Context.MODE_PRIVATE);
        LoginPreferences = Mycontext.getSharedPreferences(AppState.idKey, Context.MODE_PRIVATE);
        LoginPreferences1 = Mycontext.getSharedPreferences(AppState.typeKey, Context.MODE_PRIVATE);
        LoginPreferences2 = Mycontext.getSharedPreferences(AppState.accessTokenKey, Context.MODE_PRIVATE);
        LoginPreferences3 = Mycontext.getSharedPreferences(AppState.refreshTokenKey, Context.MODE_PRIVATE);
        LoginPreferences4 = Mycontext.getSharedPreferences(AppState.nameKey, Context.MODE_PRIVATE);
        LoginPreferences5 = Mycontext.getSharedPreferences(AppState.mobileKey, Context.MODE_PRIVATE);
        LoginPreferences6 = Mycontext.getSharedPreferences(AppState.defaultKey, Context.MODE_PRIVATE);
        LoginPreferences7 = Mycontext.getSharedPreferences(AppState.emailKey, Context.MODE_PRIVATE);
        LoginPreferences8 = Mycontext.getSharedPreferences(AppState.verifiedKey, Context.MODE_PRIVATE);
        LoginPreferences9 = Mycontext.getSharedPreferences(AppState.countryKey, Context.MODE_PRIVATE);
        LoginPreferences10 = Mycontext.getSharedPreferences(AppState.servicesKey, Context.MODE_PRIVATE);
        LoginPreferences11 = Mycontext.getSharedPreferences(AppState.addressesKey, Context.MODE_PRIVATE);
        LoginPreferences12 = Mycontext.getSharedPreferences(AppState.cancelTicketKey, Context.MODE_PRIVATE);
        LoginPreferences13 = Mycontext.getSharedPreferences(AppState.statusTicketKey, Context.MODE_PRIVATE);
        LoginPreferences14 = Mycontext.getSharedPreferences(AppState.usersKey, Context.MODE_PRIVATE);
        LoginPreferences15 = Mycontext.getSharedPreferences(AppState.unitTypeKey, Context.MODE_PRIVATE);
        LoginPreferences16 = Mycontext.getSharedPreferences(AppState.colorsKey, Context.MODE_PRIVATE);
        LoginPreferences17 = Mycontext.getSharedPreferences(AppState.carTypesKey, Context.MODE_PRIVATE);
        LoginPreferences18 = Mycontext.getSharedPreferences(AppState.declineReasonKey, Context.MODE_PRIVATE);
        LoginPreferences19 = Mycontext.getSharedPreferences(AppState.showJobsKey, Context.MODE_PRIVATE);
        LoginPreferences20 = Mycontext.getSharedPreferences(AppState.updatePrefKey, Context.MODE_PRIVATE);
        LoginPreferences21 = Mycontext.getSharedPreferences("ProImagePref", Context.MODE_PRIVATE);
        LoginPreferences22 = Mycontext.getSharedPreferences(AppState.ticketIdKey, Context.MODE_PRIVATE);
        LoginPreferences23 = Mycontext.getSharedPreferences(AppState.showMessageKey, Context.MODE_PRIVATE);
        LoginPreferences24 = Mycontext.getSharedPreferences(AppState.showTrackingKey, Context.MODE_PRIVATE);
        LoginPreferences25 = Mycontext.getSharedPreferences(AppState.showTripKey, Context.MODE_PRIVATE);
        LoginPreferences26 = Mycontext.getSharedPreferences(AppState.tripKey, Context.MODE_PRIVATE);
        LoginPreferences27 = Mycontext.getSharedPreferences(AppState.howKey, Context.MODE_PRIVATE);
        LoginPreferences28 = Mycontext.getSharedPreferences(AppState.showServicesKey, Context.MODE_PRIVATE);
        LoginPreferences29 = Mycontext.getSharedPreferences(AppState.offDaysKey, Context.MODE_PRIVATE);
        LoginPreferences30 = Mycontext.getSharedPreferences(AppState.changePasswordKey, Context.MODE_PRIVATE);
        LoginPreferences31 = Mycontext.getSharedPreferences(AppState.rememberKey, Context.MODE_PRIVATE);
        LoginPreferences32 = Mycontext.getSharedPreferences(AppState.passwordKey, Context.MODE_PRIVATE);
        LoginPreferences33 = Mycontext.getSharedPreferences(AppState.logNumKey, Context.MODE_PRIVATE);
        LoginPreferences34 = Mycontext.getSharedPreferences(AppState.appLanguageKey, Context.MODE_PRIVATE);
        LoginPreferences35 = Mycontext.getSharedPreferences(AppState.contactTelephoneKey, Context.MODE_PRIVATE);
        LoginPreferences36 = Mycontext.getSharedPreferences(AppState.contactEmailKey, Context.MODE_PRIVATE);
        LoginPreferences37 = Mycontext.getSharedPreferences(AppState.contactWebsiteKey, Context.MODE_PRIVATE);
        LoginPreferences38 = Mycontext.getSharedPreferences(AppState.paymentsKey, Context.MODE_PRIVATE);
        LoginPreferences39 = Mycontext.getSharedPreferences(AppState.showInvoicesKey, Context.MODE_PRIVATE);
        LoginPreferences40 = Mycontext.getSharedPreferences("MaxFileSize", Context.MODE_PRIVATE);

        // Read from the files named after their keys, as the other flows do.
        String loggedInUserID = LoginPreferences != null ? LoginPreferences.getString(AppState.idKey, "") : "";
        String accessToken = LoginPreferences2 != null ? LoginPreferences2.getString(AppState.accessTokenKey, "") : "";

        // The endpoint URL ends with "?" and has no parameters; the values go in the POST body.
        String uri = "https://api.example:8017/mobile/AddAttachment?";
        // The task builds its POST body itself, reading the user ID, token and attachmentBase64
        // when it runs.
        AsyncTask attachmentUploadTask = new AttachmentUploadTask().execute(uri);
    }

}
