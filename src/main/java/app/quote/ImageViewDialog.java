/*
 * Shows a full-screen, pinch-zoomable image loaded by Picasso from the "url" argument, with a
 * progress bar over the load, and lets the user save and then share that image. Saving downloads
 * into public storage, through DownloadManager with a DownloadCompleteReceiver on Android Q and
 * later or through the inner DownloadTask before Q, and both paths record success in the shared
 * downloaded flag. A save click while downloaded is false starts a download and shows a wait
 * message; a click once it is true opens a share chooser for the saved file instead. onCreate sets
 * the theme, onCreateView wires the views, and onStart captures the dialog that the cancel icon
 * dismisses.
 */
package app.quote;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.ortiz.touchview.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.norvarix.tmf.R;

import app.common.DialogUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageViewDialog extends DialogFragment {

    public static final int DEFAULT_STYLE = STYLE_NORMAL;

    public ImageView cancelIcon;
    public TouchImageView image;
    public AppCompatButton saveButton, shareButton;
    public ProgressBar progressBar;
    /**
     * Empty until onCreateView sets it; it forms the file name ExampleApp<timestamp>.jpg used by
     * every save and share path.
     */
    public String timestamp = "";

    public Dialog dialog;
    /**
     * The receiver currently registered for completion broadcasts, or null once it has fired or
     * been unregistered.
     */
    public BroadcastReceiver downloadReceiver;
    /**
     * Set to true by DownloadCompleteReceiver on Q and later, or by DownloadTask.onPostExecute
     * before Q; once true, the save button shares instead of downloading.
     */
    public Boolean downloaded = false;
    public String url = "";

    public ImageViewDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_custom_imageview, container, false);
        cancelIcon = view.findViewById(R.id.img_cancel);
        image = view.findViewById(R.id.img1);
        progressBar = view.findViewById(R.id.progressBar7);
        saveButton = view.findViewById(R.id.button2);
        shareButton = view.findViewById(R.id.button3);
        progressBar.setVisibility(View.GONE);

        // An empty VM policy lets file:// URIs be shared with other apps
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // The fragment must be created with arguments holding a non-null "url", otherwise the
        // equals call below throws.
        String res = getArguments().getString("url");
        url = getArguments().getString("url");
        // An empty url leaves the image blank and the progress bar hidden.
        if (!res.equals("")) {
            progressBar.setVisibility(View.VISIBLE);
            Picasso.get().load(res).into(image, new Callback() {
                @Override
                public void onError(Exception e) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
        Date dt = new Date();
        // Formatted once per view creation, so every download from this dialog writes the same file
        // name and replaces the earlier copy; dashes keep the time free of colons in the file
        // name.
        timestamp = (new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(dt));

        cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialog is assigned in onStart, which runs before the view can receive clicks.
                dialog.dismiss();
            }
        });


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File outputFile;
                // Q and later hand the transfer to the system DownloadManager writing into the
                // public Downloads folder; older versions copy the bytes themselves into an
                // ExampleApp folder at the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String fileLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/ExampleApp" + timestamp + ".jpg";
                    File file = new File(fileLocation);
                    if (downloaded) {
                        shareFile(ImageViewDialog.this, file);
                        return;
                    }
                    // Removes any earlier copy at this path before queuing the new download.
                    file.delete();
                    progressBar.setVisibility(View.VISIBLE);

                    String filepathnew = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/"
                            + ("ExampleApp" + timestamp + ".jpg");
                    DownloadManager.Request request;
                    Uri uri_received = Uri.parse("file://" + filepathnew);

                    String download_url = url;
                    DownloadManager mgr = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

                    request = new DownloadManager.Request(Uri.parse(download_url));
                    request.setDescription("Downloading....");
                    request.setTitle("ExampleApp");

                    request.setDestinationUri(uri_received);
                    mgr.enqueue(request);
                    // Drops any receiver from an earlier click before registering a fresh one.
                    unregisterDownloadReceiver();
                    downloadReceiver = new DownloadCompleteReceiver(ImageViewDialog.this);
                    // The receiver clears itself on the first completion broadcast; each click
                    // replaces any earlier one.
                    getActivity().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    // downloaded is still false here, because the completion broadcast is
                    // delivered on the main thread after this handler returns, so the wait message
                    // shows and a later click does the sharing.
                    if (downloaded)
                        shareFile(ImageViewDialog.this, file);
                    else DialogUtils.showSimpleDialog(getActivity(), getString(R.string.please_wait));

                } else {

                    // Same path DownloadTask writes: the ExampleApp folder under external storage,
                    // file ExampleApp<timestamp>.jpg.
                    outputFile = new File(Environment.getExternalStorageDirectory() + "/ExampleApp/" + "ExampleApp" + timestamp + ".jpg");

                    if (downloaded) {
                        shareFile(ImageViewDialog.this, outputFile);
                        return;
                    }
                    outputFile.delete();
                    // The task finishes asynchronously, so the check just below sees downloaded
                    // still false and shows the wait message.
                    new DownloadTask().execute(url);
                    if (downloaded)
                        shareFile(ImageViewDialog.this, outputFile);
                    else
                        DialogUtils.showSimpleDialog(getActivity(), getString(R.string.please_wait));
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    /**
     * Copies the URL's bytes to the pre-Q file location, showing the progress bar before the
     * transfer and hiding it afterwards.
     */
    public class DownloadTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... url) {
            int count;

            try {
                // Only the first argument is used.
                URL url1 = new URL(url[0]);
                URLConnection conexion = url1.openConnection();
                conexion.connect();
                // getContentLength returns -1 when the server sends no length, which turns off the
                // percentage below.
                int lenghtOfFile = conexion.getContentLength();
                String PATH = Environment.getExternalStorageDirectory().toString();
                File file = new File(PATH, "ExampleApp");
                // Creates the ExampleApp folder if missing; the result is not checked, so a
                // failure surfaces when the output stream opens.
                file.mkdir();
                // url1.openStream opens its own connection, separate from conexion, which is used
                // only for the length.
                InputStream input = new BufferedInputStream(url1.openStream());
                OutputStream output = new FileOutputStream(file + "/ExampleApp" + timestamp + ".jpg");

                byte data[] = new byte[1024];

                long total = 0;

                // Reads in chunks of at most 1024 bytes until read returns -1 at end of stream.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Percent so far, e.g. 5,120 of 10,240 bytes gives 50. Skipped when
                    // getContentLength does not give a positive length.
                    if (lenghtOfFile > 0)
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }

                output.flush();

                output.close();
                input.close();
                // An empty string marks success; any exception falls through to return null.
                return "";
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String unused) {
            // doInBackground returns null when the download failed.
            downloaded = unused != null;
            progressBar.setVisibility(View.GONE);
        }
    }

    public static void shareFile(ImageViewDialog fragment, File file) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType(URLConnection.guessContentTypeFromName(file.getName()));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
        fragment.startActivity(Intent.createChooser(intent, "Share File"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs the normal style with a full-screen theme; onStart also stretches the window.
        int style = DialogFragment.STYLE_NORMAL, theme = R.style.FullScreenDialogStyle;
        setStyle(style, theme);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Kept in the field so the cancel icon's listener can dismiss it.
        dialog = getDialog();
        if (dialog != null)
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onDestroy() {
        // Unregisters before destruction so a pending receiver does not outlive the fragment.
        unregisterDownloadReceiver();
        super.onDestroy();
    }

    private void unregisterDownloadReceiver() {
        // With no attached activity nothing is unregistered and the reference is kept.
        if (downloadReceiver != null && getActivity() != null) {
            try {
                getActivity().unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException e) {
                // Already unregistered by the receiver itself.
            }
            downloadReceiver = null;
        }
    }


}
