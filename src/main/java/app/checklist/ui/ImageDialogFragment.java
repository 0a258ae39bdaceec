/*
 * Shows a local image file full screen in a dialog, using a zoomable TouchImageView and a cancel
 * icon. onCreate picks a full-screen style and onCreateView decodes the file named by the "url"
 * argument. onStart stretches the window to fill the screen and keeps the dialog that the cancel
 * icon dismisses.
 */
package app.checklist.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.ortiz.touchview.TouchImageView;
import com.norvarix.tmf.R;

import java.io.File;

public class ImageDialogFragment extends DialogFragment {

    public static final int DEFAULT_STYLE = 0;
    public ImageView cancelButton;
    public TouchImageView image;
    public Dialog dialog;
    public ProgressBar progressBar;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.dialog_custom_imageview, container, false);

        cancelButton = (ImageView) view.findViewById(R.id.img_cancel);
        image = (TouchImageView) view.findViewById(R.id.img1);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar7);
        progressBar.setVisibility(View.GONE);

        Bundle args = getArguments();
        // A "url" argument must be set before the dialog is shown; it is used as a file path.
        String path = args.getString("url");

        File imgFile = new File(path);

        // A missing file leaves the image empty. A file that cannot be decoded gives a null
        // bitmap, which also shows nothing.
        if (imgFile.exists()) {

            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

            image.setImageBitmap(myBitmap);

        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it sits in onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // The window exists by onStart, so sizing it here to MATCH_PARENT in both directions
            // takes effect.
            dialog.getWindow().setLayout(width, height);
        }
    }

}
