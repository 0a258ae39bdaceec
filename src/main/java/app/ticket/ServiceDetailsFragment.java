/*
 * Fragment that collects a service visit booking and hands it to PaymentCheckoutActivity. It shows
 * the service named in its arguments and lets the user choose a visit date, with stored off days
 * disabled in the picker. It also takes a visit type through consume, a period through record, an
 * address from a broadcast, and up to three photos. Photos are size-checked, compressed if needed,
 * Base64-encoded into the shared AppState.uploadPaths slot chosen by pickerIndex. The address
 * received through locationReceiver gates both the period sheet and submit. cameraUri survives
 * recreation through the saved state, so the camera result can still be read.
 */
package app.ticket;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.callback.PairConsumer;
import app.callback.TripleRecorder;
import app.common.AppState;
import app.common.DialogUtils;
import app.common.PrefStore;
import app.quote.ServiceSearchDialog;

import com.karumi.dexter.Dexter;
import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LocationAddNewActivity;
import com.norvarix.tmf.activity.PaymentCheckoutActivity;
import com.vincent.filepicker.activity.ImagePickActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.vincent.filepicker.filter.entity.ImageFile;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

public class ServiceDetailsFragment extends Fragment
        implements PairConsumer, TripleRecorder, DatePickerDialog.OnDateSetListener {
    public static final int INITIAL_INDEX = 0;

    public LinearLayout periodLayout;
    public LinearLayout subscriptionLayout;
    public LinearLayout timeLayout;
    public LinearLayout addressLayout;

    public Button submitButton;
    public Button cancelButton;
    public CircleImageView photo;

    public TextView typeText;
    public TextView periodText;
    public TextView towerText;
    public TextView dateText;
    public TextView titleText;

    public EditText descriptionEdit;

    public String serviceId;
    public String serviceName;
    public String serviceImage;
    /**
     * Type code delivered by consume; sent as the TYPE extra on submit and empty until a type is
     * chosen.
     */
    public String visitType = "";
    /**
     * Stays -1 until record stores a period id; submit sends it as text in PER_ID.
     */
    public int selectedPeriodId = -1;

    public DatePickerDialog datePicker;
    /**
     * Today's date, captured once in onCreateView. month is zero-based as Calendar returns it.
     * These seed the picker's initial selection and are never updated by onDateSet, whose
     * parameters shadow them.
     */
    public int year, month, day;
    public Calendar calendar;

    /**
     * Image limit in kilobytes. Gallery files at or under it are encoded directly, while larger
     * ones and every camera shot are compressed first. A result still over the limit is refused
     * with a dialog.
     */
    public int maxSizeKb = 512;

    public PrefStore prefs;
    /**
     * Off days as read from preferences with brackets and quotes removed; formattedDates holds the
     * same days as dd-MM-yyyy, with null where an entry failed to parse.
     */
    public String dateList = "";
    public String[] formattedDates;

    public Button imageButton0,imageButton1,imageButton2;
    public Button removeButton0,removeButton1,removeButton2;
    public CheckBox imageCheck0,imageCheck1, imageCheck2;

    public Uri cameraUri;
    /**
     * Request code for camera shots; gallery picks use 256, and onActivityResult tells the two
     * apart by these values.
     */
    public int cameraRequestCode = 2;
    /**
     * Photo slot (0 to 2) that the next encoded image fills. The image buttons set it before the
     * picker dialog opens. At -1, encodeImage returns the Base64 text but stores it in no slot.
     */
    public int pickerIndex = -1;
    public String selectedImagePath = "";
    public String encodedImage = "";
    public ArrayList<ImageFile> selectedImages = new ArrayList<>();

    public String addressId = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared for every result, including cancelled ones, before the result code is checked.
        selectedImages.clear();
        // Only successful results are handled. Any exception inside, for example from a null
        // Intent or a missing camera file, is caught and ignored, leaving the slots unchanged.
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (requestCode == 256) {
                    selectedImages = data.getParcelableArrayListExtra("ResultPickImage");
                    // Every pass reads element 0, so the path ends as the first picked image's;
                    // the picker was asked for at most one image.
                    for (int x = 0; x < selectedImages.size(); x++) {
                        selectedImagePath = selectedImages.get(0).getPath();
                    }

                    File myFile = new File(selectedImagePath);
                    // Truncating division to whole kilobytes: 525,311 bytes gives 512 and is
                    // encoded directly, while 525,312 bytes gives 513 and goes to compression.
                    int fileSize = Integer.parseInt(String.valueOf(myFile.length() / 1024));
                    if (fileSize <= maxSizeKb) {
                        // The returned Base64 text (or "" if refused) replaces the path, and
                        // encodeImage also fills the slot chosen by pickerIndex.
                        selectedImagePath = encodeImage(selectedImages.get(0).getPath(), "1");
                    } else {
                        // Compress images above the size limit before encoding
                        me.shaohui.advancedluban.Luban compressor = me.shaohui.advancedluban.Luban.compress(getActivity(), myFile);
                        // Compression aims at the same limit. The outcome arrives later through
                        // the listener, after onActivityResult has returned, so the slot is filled
                        // only in onSuccess.
                        compressor.setMaxSize(maxSizeKb);
                        compressor.putGear(me.shaohui.advancedluban.Luban.CUSTOM_GEAR);
                        compressor.launch(new me.shaohui.advancedluban.OnCompressListener() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                                    }

                                    @Override
                                    public void onSuccess(File file) {
                                        // Compression is not guaranteed to reach the limit, so the
                                        // output size is checked again before encoding.
                                        int fileSize = Integer.parseInt(String.valueOf(file.length() / 1024));
                                        if (fileSize > maxSizeKb) {
                                            DialogUtils.showDialog(getActivity(), getString(R.string.maximum_allowed_size) + " " + maxSizeKb + " " + getString(R.string.kb), "OK");
                                        } else {
                                            selectedImagePath = encodeImage(file.getAbsolutePath(), "1");
                                        }
                                    }
                                });
                    }
                }

                if (requestCode == cameraRequestCode) {
                    // Path comes from the file URI built when the camera was launched, kept in the
                    // saved state if the fragment was recreated in the meantime.
                    File myFile = new File(cameraUri.getPath());
                    // Camera shots are always compressed, whatever their size, then go through the
                    // same check and encoding as large gallery images.
                    me.shaohui.advancedluban.Luban compressor = me.shaohui.advancedluban.Luban.compress(getActivity(), myFile);
                    compressor.setMaxSize(maxSizeKb);
                    compressor.putGear(me.shaohui.advancedluban.Luban.CUSTOM_GEAR);
                    compressor.launch(new me.shaohui.advancedluban.OnCompressListener() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    DialogUtils.showDialog(getActivity(), getString(R.string.service_not_available), "OK");
                                }

                                @Override
                                public void onSuccess(File file) {
                                    // Same re-check as the gallery branch: an output still over
                                    // maxSizeKb is refused, otherwise it is encoded into the
                                    // current slot.
                                    int fileSize = Integer.parseInt(String.valueOf(file.length() / 1024));
                                    if (fileSize > maxSizeKb) {
                                        DialogUtils.showDialog(getActivity(), getString(R.string.maximum_allowed_size) + " " + maxSizeKb + " " + getString(R.string.kb), "OK");
                                    } else {
                                        selectedImagePath = encodeImage(file.getAbsolutePath(), "1");
                                    }
                                }
                            });
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.servicedetails_newfragment, viewGroup, false);

        towerText = (TextView) inflate.findViewById(R.id.textView608);
        addressLayout = (LinearLayout) inflate.findViewById(R.id.cd_addresss);
        periodText = (TextView) inflate.findViewById(R.id.textView60);
        subscriptionLayout = (LinearLayout) inflate.findViewById(R.id.cardView29);
        periodLayout = (LinearLayout) inflate.findViewById(R.id.cd_period);
        dateText = (TextView) inflate.findViewById(R.id.textView6);
        typeText = (TextView) inflate.findViewById(R.id.textView106);
        timeLayout = (LinearLayout) inflate.findViewById(R.id.cd_time);
        submitButton = (Button) inflate.findViewById(R.id.buttonsubmit);
        cancelButton = (Button) inflate.findViewById(R.id.button2);
        descriptionEdit = (EditText) inflate.findViewById(R.id.editText);
        photo = (CircleImageView) inflate.findViewById(R.id.imageView62);
        titleText = (TextView) inflate.findViewById(R.id.textView4);

        imageButton0 = (Button) inflate.findViewById(R.id.button1);
        imageButton1 = (Button) inflate.findViewById(R.id.button21);
        imageButton2 = (Button) inflate.findViewById(R.id.button3);

        removeButton0 = (Button) inflate.findViewById(R.id.button17);
        removeButton1 = (Button) inflate.findViewById(R.id.button22);
        removeButton2 = (Button) inflate.findViewById(R.id.button33);

        imageCheck0 = (CheckBox) inflate.findViewById(R.id.checkBox1);
        imageCheck1 = (CheckBox) inflate.findViewById(R.id.checkBox2);
        imageCheck2 = (CheckBox) inflate.findViewById(R.id.checkBox3);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // AppState.uploadPaths is shared static state. Clearing it here starts every new view with
        // three empty slots, matching the hidden remove buttons and unchecked boxes.
        AppState.uploadPaths[0] = "";
        AppState.uploadPaths[1] = "";
        AppState.uploadPaths[2] = "";

        removeButton0.setVisibility(View.GONE);
        removeButton1.setVisibility(View.GONE);
        removeButton2.setVisibility(View.GONE);

        // Sets the default for the whole process. The locale-less SimpleDateFormat and
        // DecimalFormat("00") calls in this class then format with US symbols.
        Locale.setDefault(Locale.US);

        prefs = new PrefStore(getActivity());

        try {
            // Off days from preferences, reformatted to dd-MM-yyyy
            dateList = prefs.getOffDaysPrefs(AppState.offDaysKey).replaceAll("\\[", "");
            dateList = dateList.replaceAll("\\]", "");
            dateList = dateList.replaceAll("\"", "");

            if (dateList != null) {
                // An empty list splits into one empty item. That item fails to parse, leaving
                // formattedDates[0] null, which the picker loop skips.
                String[] items = dateList.split(",");
                formattedDates = new String[items.length];
                for (int i = 0; i < items.length; i++) {
                    Date d = null;
                    try {
                        d = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(items[i]);
                        String newD = new SimpleDateFormat("dd-MM-yyyy").format(d);
                        formattedDates[i] = newD;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {

        }

        calendar = Calendar.getInstance();
        calendar = Calendar.getInstance();
        year = calendar.get(calendar.YEAR);
        month = calendar.get(calendar.MONTH);
        day = calendar.get(calendar.DAY_OF_MONTH);

        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The picker opens on the date captured when the view was created, not on a
                    // date chosen earlier.
                    datePicker = DatePickerDialog.newInstance(ServiceDetailsFragment.this, year, month, day);
                    datePicker.setThemeDark(false);
                    datePicker.showYearPickerFirst(false);

                    Calendar calendarFirst = Calendar.getInstance();
                    // Selectable range runs from now to the same calendar day ten years ahead.
                    datePicker.setMinDate(calendarFirst);
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(calendar.YEAR, year + 10);
                    datePicker.setMaxDate(calendar);

                    Date d = null;
                    DateFormat df = new SimpleDateFormat("dd-MM-yyyy");
                    calendar = Calendar.getInstance();
                    // Each off day is passed on its own one-element array. Whether later calls
                    // replace earlier ones depends on DatePickerDialog.
                    for (int i = 0; formattedDates != null && i < formattedDates.length; i++) {
                        if (formattedDates[i] == null) {
                            continue;
                        }
                        try {
                            d = df.parse(formattedDates[i]);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        Date date = new SimpleDateFormat("dd-MM-yyyy").parse("04-05-2010");
                        if (d == null) {
                            continue;
                        }
                        Calendar calDate = Calendar.getInstance();
                        calDate.setTime(d);
                        List<Calendar> list = new ArrayList<Calendar>();
                        list.add(calDate);
                        Calendar[] dates = list.toArray(new Calendar[list.size()]);
                        datePicker.setHighlightedDays(dates);
                        datePicker.setDisabledDays(dates);
                    }

                    datePicker.setAccentColor(ServiceDetailsFragment.this.getResources().getColor(R.color.colorPrimaryDark));
                    datePicker.show(getFragmentManager(), "DatePickerDialog");
                } catch (Exception e) {
                    // Any failure while building or showing the picker is reported by its message
                    // in a long toast instead of propagating.
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

        });

        periodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String addressText = dateText.getText().toString();
                // The address is checked before the date (held in dateText, despite the local
                // name), so with neither set the user is asked for the address first.
                if (!addressId.equals("")) {
                    if (!addressText.equals("")) {
                        // The sheet receives the date exactly as onDateSet wrote it (year-MM-dd)
                        // together with the address id; its choice comes back through record.
                        PeriodSelectionSheet periodSheet = new PeriodSelectionSheet(ServiceDetailsFragment.this, dateText.getText().toString(), addressId);
                        periodSheet.show(getFragmentManager(), periodSheet.getTag());
                    } else {
                        DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_visit_date));
                    }
                } else {
                    DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_address_first));
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String typeText2 = typeText.getText().toString();
                String descriptionText = descriptionEdit.getText().toString();
                String dateText2 = dateText.getText().toString();
                String periodText2 = periodText.getText().toString();
                // Checks run in the order date, period, address, and only the first missing one is
                // reported.
                if (!dateText2.equals("")) {
                    if (!periodText2.equals("")) {
                        if (!addressId.equals("")) {
                            // The booking is passed entirely as string extras. Subscription is
                            // fixed to "no" and invoiceID to empty. String.valueOf turns a null
                            // serviceId into the text "null".
                            Intent intent = new Intent(ServiceDetailsFragment.this.getActivity(), PaymentCheckoutActivity.class);
                            intent.putExtra("Subscription", "no");
                            intent.putExtra("ID", String.valueOf(serviceId));
                            intent.putExtra("name", serviceName);
                            intent.putExtra("imgs", serviceImage);
                            intent.putExtra("TYPE", visitType);
                            intent.putExtra("DESC", descriptionText);
                            intent.putExtra("DAY", dateText2);
                            intent.putExtra("PER", periodText2);
                            intent.putExtra("PER_ID", String.valueOf(selectedPeriodId));
                            intent.putExtra("TYPE_NAME", typeText2);
                            intent.putExtra("addID", addressId);
                            intent.putExtra("invoiceID", "");
                            ServiceDetailsFragment.this.startActivity(intent);
                            // Finishing the host activity means going back from checkout does not
                            // return to this form.
                            ServiceDetailsFragment.this.getActivity().finish();
                        } else {
                            DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_an_address));
                        }
                    } else {
                        DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_visit_period));
                    }
                } else {
                    DialogUtils.showSimpleDialog(getActivity(), getString(R.string.select_visit_date));
                }
            }
        });

        subscriptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundleArg = new Bundle();
                bundleArg.putString("ID", serviceId);
                // The search dialog gets the service id under "ID" and this fragment as its
                // callback target.
                ServiceSearchDialog fullScreenDialog = new ServiceSearchDialog(ServiceDetailsFragment.this);
                androidx.fragment.app.FragmentManager supportFragmentManager = ServiceDetailsFragment.this.getFragmentManager();
                androidx.fragment.app.FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                fullScreenDialog.setArguments(bundleArg);
                fullScreenDialog.show(transaction, "FullScreenDialogSearch");
            }
        });

        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No result is awaited here: addressId and towerText change only when
                // locationReceiver gets a pushLocationString broadcast.
                ServiceDetailsFragment.this.startActivity(new Intent(ServiceDetailsFragment.this.getActivity(), LocationAddNewActivity.class));
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ServiceDetailsFragment.this.getActivity().finish();
            }
        });

        // Requires an arguments Bundle with id, name and img; without one getArguments returns
        // null and view creation throws.
        serviceId = getArguments().getString("id");
        serviceName = getArguments().getString("name");
        serviceImage = getArguments().getString("img");
        getArguments().getString("offer");
        titleText.setText(serviceName);
        com.squareup.picasso.RequestCreator imageRequest = com.squareup.picasso.Picasso.get().load(serviceImage);
        // Both memory and disk caches are bypassed, so the service image is fetched from the
        // network each time the view is built.
        imageRequest.memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE);
        imageRequest.networkPolicy(com.squareup.picasso.NetworkPolicy.NO_CACHE);
        imageRequest.into(photo, new com.squareup.picasso.Callback() {
            @Override
            public void onError(Exception exc) {
            }

            @Override
            public void onSuccess() {
            }
        });

        imageButton0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The slot is fixed before the dialog opens, because the picked image only comes
                // back later through onActivityResult.
                pickerIndex = 0;
                new ImagePickerDialog(getActivity()).show();
            }
        });

        imageButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickerIndex = 1;
                new ImagePickerDialog(getActivity()).show();
            }
        });

        imageButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickerIndex = 2;
                new ImagePickerDialog(getActivity()).show();
            }
        });

        removeButton0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.are_you_sure))
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming clears the slot and resets its check box and remove button to
                        // the state set in onCreateView; the image button can fill it again.
                        AppState.uploadPaths[0] = "";
                        imageCheck0.setChecked(false);
                        removeButton0.setVisibility(View.GONE);
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        removeButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.are_you_sure))
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppState.uploadPaths[1] = "";
                        imageCheck1.setChecked(false);
                        removeButton1.setVisibility(View.GONE);
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        removeButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.are_you_sure))
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppState.uploadPaths[2] = "";
                        imageCheck2.setChecked(false);
                        removeButton2.setVisibility(View.GONE);
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        return inflate;
    }

    @Override
    public void consume(String typeName, String type) {
        // The typeface is reset to normal style when a type arrives. The display name is shown,
        // and the code is kept for the TYPE extra.
        typeText.setTypeface(null, Typeface.NORMAL);
        visitType = type;
        typeText.setText(typeName);
    }

    /**
     * Period callback: the name is shown and later sent as PER, and the id is kept for PER_ID.
     */
    @Override
    public void record(String periodName, int periodId, String periodTime) {
        periodText.setText(periodName);
        selectedPeriodId = periodId;
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // Two-digit padding plus converting the zero-based month: month 0 and day 5 become 01 and
        // 05, so the text reads <year>-01-05. Off days use dd-MM-yyyy instead.
        NumberFormat f = new DecimalFormat("00");
        String newday = String.valueOf(f.format(day));
        String newmonth = String.valueOf(f.format(month + 1));
        dateText.setText(year + "-" + newmonth + "-" + newday);
    }

    /**
     * Inner, non-static dialog, so its startActivityForResult calls go through the fragment and
     * the results arrive in the fragment's onActivityResult.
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

            galleryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    // Gallery pick of a single image without the picker's own camera option; code
                    // 256 routes the result to the gallery branch.
                    Intent intent = new Intent(getActivity(), ImagePickActivity.class);
                    intent.putExtra("IsNeedCamera", false);
                    intent.putExtra("MaxNumber", 1);
                    startActivityForResult(intent, 256);
                }
            });

            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    // Without camera permission, Dexter requests camera and both storage
                    // permissions. Nothing starts the camera after a grant, so the button must be
                    // pressed again.
                    if (getContext().checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // A new pic_<millis>.png in the external storage root for each shot; the
                        // URI is kept in the field so the result handler and saved state can reach
                        // it.
                        cameraUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                                "pic_" + String.valueOf(System.currentTimeMillis()) + ".png"));
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                        startActivityForResult(intent, cameraRequestCode);
                    } else {
                        Dexter.withActivity(getActivity())
                                .withPermissions(
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                ).withListener(new PermissionsListener(ServiceDetailsFragment.this)).withErrorListener(new PermissionErrorHandler(ServiceDetailsFragment.this)).onSameThread().check();
                    }
                }
            });
        }
    }

    /**
     * Reads the file into memory, Base64-encodes it, and stores the text in the slot chosen by
     * pickerIndex. Returns the text. It returns "" when callType "1" finds the file over maxSizeKb
     * or when reading fails, because encodedImage is reset first.
     */
    public String encodeImage(String filepath, String callType) {
        encodedImage = "";
        try {
            // Same truncating kilobyte count as in onActivityResult; only callType "1" enforces
            // the limit, any other value encodes regardless of size.
            int fileSize = Integer.parseInt(String.valueOf(new File(filepath).length() / 1024));
            if (callType.equals("1")) {
                if (fileSize > maxSizeKb) {
                    DialogUtils.showDialog(getActivity(), getString(R.string.maximum_allowed_size) + " " + maxSizeKb + " " + getString(R.string.kb), "OK");
                    return "";
                }
            }

            File imagefile = new File(filepath);

            FileInputStream fis = new FileInputStream(imagefile);

            // A single read into a buffer 100 bytes larger than the file; only the bytesC bytes
            // actually read are encoded.
            byte[] b = new byte[(int) imagefile.length() + 100];
            int bytesC = fis.read(b);
            encodedImage = Base64.encodeToString(b, 0, bytesC, Base64.DEFAULT);

            // Each slot's check box and remove button are updated together, and the remove
            // handlers rely on this to undo it.
            if (pickerIndex == 0) {
                AppState.uploadPaths[0] = encodedImage;
                imageCheck0.setChecked(true);
                removeButton0.setVisibility(View.VISIBLE);
            } else if (pickerIndex == 1) {
                AppState.uploadPaths[1] = encodedImage;
                imageCheck1.setChecked(true);
                removeButton1.setVisibility(View.VISIBLE);
            } else if (pickerIndex == 2) {
                AppState.uploadPaths[2] = encodedImage;
                imageCheck2.setChecked(true);
                removeButton2.setVisibility(View.VISIBLE);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return encodedImage;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A recreated fragment gets back the camera URI here, before any pending camera result is
        // delivered to onActivityResult.
        if (bundle != null) {
            cameraUri = bundle.getParcelable("cameraUri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera target across recreation, since the camera app may run while this
        // fragment is destroyed.
        outState.putParcelable("cameraUri", cameraUri);
    }

    /**
     * Guards against registering the receiver more than once across repeated onResume calls; reset
     * when it is unregistered.
     */
    private boolean locationReceiverRegistered = false;

    /**
     * Expects tower, unit and ID extras. Tower A with unit 12 shows "A-12". A missing extra shows
     * as "null" in the text, and a missing ID sets addressId to null.
     */
    public BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tower = intent.getStringExtra("tower");
            String unit = intent.getStringExtra("unit");
            intent.getStringExtra("locs");
            String id = intent.getStringExtra("ID");
            // ID becomes addressId, which the period sheet and submit both require to be
            // non-empty.
            towerText.setText(tower + "-" + unit);
            addressId = id;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered once on the first resume and unregistered in onDestroy. The receiver is not
        // exported, so only this app can deliver the address.
        if (!locationReceiverRegistered) {
            getActivity().registerReceiver(this.locationReceiver, new IntentFilter("pushLocationString"), Context.RECEIVER_NOT_EXPORTED);
            locationReceiverRegistered = true;
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering needs the activity; if the fragment is already detached the call is
        // skipped.
        if (locationReceiverRegistered && getActivity() != null) {
            getActivity().unregisterReceiver(this.locationReceiver);
            locationReceiverRegistered = false;
        }
        super.onDestroy();
    }
}
