/*
 * Robolectric tests that drive the change-password form, reached from the user tab of
 * MainActivity, while signed in as a customer against the stub backend. open() launches
 * MainActivity, switches the bottom navigation to the user tab, drains the started intents, taps
 * "Change password" and finds the form by its fragment tag. submit() fills both password fields
 * and clicks submit, and dialogText() reads whatever dialog is showing. The tests cover a
 * successful change, three refusals on one form, and a change made after the backend expires the
 * access tokens.
 */
package app.quote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;
import com.norvarix.tmf.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.common.AppState;
import app.common.PrefStore;
import stub.backend.BackendServer;
import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest extends AppTest {

    /**
     * Set by open() and used afterwards for string lookups and started intents, so each test must
     * call open() before using it.
     */
    private MainActivity main;

    private ChangePasswordFragment open() throws Exception {
        main = launch(MainActivity.class);
        main.bottomNav.setSelectedItemId(R.id.navigation_user);
        settle();
        // Calls nextStarted until it yields null, so intents started while the user tab opened are
        // not mistaken for the LoginActivity intent the form starts later.
        while (nextStarted(main) != null) {
        }
        tap(main.userFragment.getView(), "Change password");
        settle();
        // Yields null if no fragment carries that tag, and the test then fails on its first field
        // access.
        return (ChangePasswordFragment) main.getSupportFragmentManager().findFragmentByTag("FullScreenDialogChangePassword");
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives "" when no dialog was shown or the latest one is dismissed, so a contains check
        // fails instead of throwing.
        return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
    }

    private static void submit(ChangePasswordFragment form, String current, String next) throws Exception {
        form.currentPasswordField.setText(current);
        form.newPasswordField.setText(next);
        // The settle() after the click lets the caller read the dialog that the submission leads
        // to.
        form.submitButton.performClick();
        settle();
    }

    @Test
    public void changesThePasswordAndSendsTheUserToLogInAgain() throws Exception {
        signInAsCustomer();
        ChangePasswordFragment form = open();
        submit(form, CUSTOMER_PASSWORD, "brand-new-pass");
        // The dialog text doubles as the assertion message, so a failure prints what the dialog
        // actually said.
        assertTrue(dialogText(), dialogText().contains(main.getString(R.string.password_changed_please_login)));
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes)).performClick();
        // Confirming the dialog must start LoginActivity and leave the stored user id empty.
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals("", new PrefStore(context()).getIdPrefs(AppState.idKey));
        // Only the new password signs in now.
        signIn(CUSTOMER, "brand-new-pass");
    }

    @Test
    public void refusesAShortPasswordAndShowsTheBackendsMessageForAWrongOne() throws Exception {
        signInAsCustomer();
        ChangePasswordFragment form = open();
        // Three submissions run in order on the same form: an empty current password, then the
        // five-character new password "short" refused by the length message, then a wrong current
        // password answered with the backend's own text.
        submit(form, "", "brand-new-pass");
        assertTrue(dialogText(), dialogText().contains(main.getString(R.string.please_enter_current_password)));
        submit(form, CUSTOMER_PASSWORD, "short");
        assertTrue(dialogText(), dialogText().contains(main.getString(R.string.password_more_than_8_characters)));
        submit(form, "not-my-password", "brand-new-pass");
        assertTrue(dialogText(), dialogText().contains("The current password is wrong"));
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheChangeStillMade() throws Exception {
        signInAsCustomer();
        ChangePasswordFragment form = open();
        // Tokens expire only after the form is open, so the submission itself meets the expired
        // token.
        BackendServer.expireAccessTokens();
        submit(form, CUSTOMER_PASSWORD, "brand-new-pass");
        // A second settle() gives the refresh and the repeated request time to finish before the
        // dialog is read.
        settle();
        assertTrue(dialogText(), dialogText().contains(main.getString(R.string.password_changed_please_login)));
        // Signing in with the new password shows that the change reached the backend.
        signIn(CUSTOMER, "brand-new-pass");
    }
}
