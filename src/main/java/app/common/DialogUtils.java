/*
 * Shows a small message dialog and hides the soft keyboard. Both show helpers build a SoonDialog,
 * make it cancelable and show it. The dialog inflates its layout in onCreate, fills in the message
 * and wires a dismiss button. It reveals a dial button and a companion view only when the second
 * text is exactly "OK".
 */
package app.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.norvarix.tmf.R;

public class DialogUtils {

    /**
     * Passes an empty okText, so the code never makes the dial button visible; it keeps the
     * visibility the layout gives it.
     */
    public static void showSimpleDialog(Context context, String message) {
        SoonDialog dialog = new SoonDialog(context, message, "");
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * okText is only compared, never shown: "OK" (case-sensitive) reveals the dial button, and any
     * other text behaves like showSimpleDialog.
     */
    public static void showDialog(Context context, String message, String okText) {
        SoonDialog dialog = new SoonDialog(context, message, okText);
        dialog.setCancelable(true);
        dialog.show();
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With no focused view, a new unattached View stands in so the call still has a view to
        // take a window token from.
        if (view == null) {
            view = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static class SoonDialog extends Dialog {
        public Button noButton;
        public TextView messageText;
        public String message, okText;
        public Button callButton;
        public View view;

        public SoonDialog(Context context, String message, String okText) {
            super(context);
            this.message = message;
            this.okText = okText;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Window features must be requested before content is set or Android throws, so this
            // stays ahead of setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_soon);
            noButton = (Button) findViewById(R.id.btn_no);
            messageText = (TextView) findViewById(R.id.txt_dia);
            callButton = (Button) findViewById(R.id.call);
            view = (View) findViewById(R.id.view);

            // The views exist only after setContentView, so this check and the listeners must
            // follow it; a null okText would throw here.
            if(okText.equals("OK")){
                callButton.setVisibility(View.VISIBLE);
                view.setVisibility(View.VISIBLE);
            }

            messageText.setText(message);

            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL opens the dialer with the number filled in and needs no call
                    // permission; the dialog stays open behind it.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:"+"800000000"));
                    getContext().startActivity(callIntent);
                }
            });
        }
    }
}
