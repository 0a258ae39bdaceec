package com.norvarix.tmf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;

import com.mrtyvz.archedimageprogress.ArchedImageProgressBar;

import app.util.StringUtils;

/**
 * The wait dialog the screens show while a request runs: the logo inside a turning arch, with no
 * title. The tag argument is not shown.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, String tag) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView: the framework rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_please_waiting);
        ArchedImageProgressBar progressBar = (ArchedImageProgressBar) findViewById(R.id.progressBar9);
        progressBar.setProgressImage(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.logo), 18);
        progressBar.setCircleSize(24.0F);
        progressBar.setArchSize(26.75F);
        // Styling of the bar is set last, once the layout and the logo image are in place.
        StringUtils.styleProgressBar("#FFFFFFFF", progressBar, "#3C3F41", 210, 8.85F, 6);
    }
}
