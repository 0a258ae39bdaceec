package SylaRix;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.robolectric.shadows.ShadowDialog;

import support.AppTest;

/** What the inspection tests share: the latest dialog's text and the search box's Enter key. */
public abstract class Screens extends AppTest {

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogText() {
        Dialog dialog = latestDialog();
        return dialog == null ? "" : text(dialog.getWindow().getDecorView());
    }

    protected static void clickInDialog(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    protected static void search(EditText box, String key) throws InterruptedException {
        box.setText(key);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    protected static void click(View view) throws InterruptedException {
        view.performClick();
        settle();
    }
}
