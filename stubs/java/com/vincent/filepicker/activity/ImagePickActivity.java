// Stand-in for the MultiTypeFilePicker library (com.vincent.filepicker), written for this build:
// no registry here serves the library. Only what the app calls is here.
package com.vincent.filepicker.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vincent.filepicker.Constant;
import com.vincent.filepicker.filter.entity.ImageFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's images (MediaStore) by name and lets the user tick up to MaxNumber of them,
 * or pick one with the system's file chooser. The picked images are copied into the cache
 * directory, so each has a readable file path, and returned with RESULT_OK as an ArrayList of
 * ImageFile under Constant.RESULT_PICK_IMAGE. Going back returns RESULT_CANCELED.
 */
public class ImagePickActivity extends Activity {
    private static final int REQUEST_PERMISSION = 1;
    private static final int REQUEST_CHOOSER = 2;

    private final List<Uri> imageUris = new ArrayList<>();
    private final List<String> imageNames = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView listView;
    private int maxNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxNumber = Math.max(1, getIntent().getIntExtra(Constant.MAX_NUMBER, 1));
        setTitle("Pick images");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        TextView header = new TextView(this);
        header.setText(maxNumber == 1 ? "Select an image" : "Select up to " + maxNumber + " images");
        root.addView(header);

        // Images are listed by display name only, with no thumbnails, where the library shows them
        // as a grid of thumbnails.
        listView = new ListView(this);
        listView.setChoiceMode(maxNumber == 1 ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<>(this, maxNumber == 1
                ? android.R.layout.simple_list_item_single_choice
                : android.R.layout.simple_list_item_multiple_choice, imageNames);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (listView.getCheckedItemCount() > maxNumber) {
                listView.setItemChecked(position, false);
                Toast.makeText(this, "At most " + maxNumber + " images", Toast.LENGTH_SHORT).show();
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button browse = new Button(this);
        browse.setText("Other files");
        browse.setOnClickListener(v -> {
            Intent chooser = new Intent(Intent.ACTION_GET_CONTENT);
            chooser.setType("image/*");
            chooser.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(chooser, REQUEST_CHOOSER);
        });
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(v -> returnChecked());
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        buttons.addView(browse, half);
        buttons.addView(done, new LinearLayout.LayoutParams(half));
        root.addView(buttons);
        setContentView(root);

        String permission = Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            requestPermissions(new String[]{permission}, REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        }
    }

    /** Fills the list with the device's images, newest first. */
    private void loadImages() {
        imageUris.clear();
        imageNames.clear();
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME};
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                imageUris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
                imageNames.add(cursor.getString(1));
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    private void returnChecked() {
        ArrayList<ImageFile> picked = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        try {
            for (int i = 0; checked != null && i < checked.size(); i++) {
                if (checked.valueAt(i)) {
                    int position = checked.keyAt(i);
                    // ImageFile gets the path of a copy in this activity's cache directory, unlike
                    // the library, whose ImageFile carries the path of the image's own file in
                    // shared storage.
                    picked.add(new ImageFile(copyToCache(imageUris.get(position), imageNames.get(position))));
                }
            }
        } catch (IOException e) {
            Toast.makeText(this, "The image could not be read", Toast.LENGTH_SHORT).show();
            return;
        }
        if (picked.isEmpty()) {
            Toast.makeText(this, "No image selected", Toast.LENGTH_SHORT).show();
            return;
        }
        finishWith(picked);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHOOSER && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                ArrayList<ImageFile> picked = new ArrayList<>();
                picked.add(new ImageFile(copyToCache(data.getData(), data.getData().getLastPathSegment())));
                finishWith(picked);
            } catch (IOException e) {
                Toast.makeText(this, "The image could not be read", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void finishWith(ArrayList<ImageFile> picked) {
        Intent result = new Intent();
        result.putParcelableArrayListExtra(Constant.RESULT_PICK_IMAGE, picked);
        setResult(RESULT_OK, result);
        finish();
    }

    /** Copies the image into the cache directory and gives the copy's path. */
    private String copyToCache(Uri uri, String name) throws IOException {
        File dir = new File(getCacheDir(), "picked_images");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        String safeName = name == null ? "image" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        File out = new File(dir, System.currentTimeMillis() + "_" + safeName);
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
        }
        return out.getAbsolutePath();
    }
}
