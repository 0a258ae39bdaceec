/*
 * Robolectric tests of LoginActivity. logIn launches the screen, fills the mobile, password and
 * remember-me fields, taps login and settles. Each test then checks the activity started next, the
 * text of the showing dialog, or what PrefStore holds. The first test also records the addresses
 * requested, to check that the password does not appear in them.
 */
package com.norvarix.tmf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.norvarix.tmf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.common.AppState;
import app.common.PrefStore;
import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    /**
     * Returns the text of the latest dialog only while it is showing, and an empty string when
     * there is none.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
    }

    private LoginActivity logIn(String mobile, String password, boolean remember) throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        login.mobileInput.setText(mobile);
        login.passwordInput.setText(password);
        login.rememberCheckBox.setChecked(remember);
        login.loginButton.performClick();
        settle();
        return login;
    }

    @Test
    public void logsInAndOpensTheMainScreenWithTheSessionStored() throws Exception {
        // A one-element array carries the screen out of the lambda, because a lambda cannot assign
        // a local variable.
        LoginActivity[] screen = new LoginActivity[1];
        java.util.List<String> asked = addressesAsked(() -> screen[0] = logIn(CUSTOMER, CUSTOMER_PASSWORD, false));
        LoginActivity login = screen[0];
        // The password is sent, but not in the address that servers log.
        assertTrue(asked.toString(), asked.toString().contains("/mobile/Login?mobile=" + CUSTOMER));
        assertFalse(asked.toString(), asked.toString().contains(CUSTOMER_PASSWORD));
        Intent next = nextStarted(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // On success the login screen starts MainActivity and finishes itself.
        assertTrue(login.isFinishing());
        PrefStore prefs = new PrefStore(context());
        // The session is stored in PrefStore: the user id 101, the name, a non-empty access token
        // and a showMessage value of "true".
        assertEquals("101", prefs.getIdPrefs(AppState.idKey));
        assertEquals("Sara Customer", prefs.getNamePrefs(AppState.nameKey));
        assertTrue(prefs.getAccessTokenPrefs(AppState.accessTokenKey).length() > 0);
        assertEquals("true", prefs.getShowMessagePrefs(AppState.showMessageKey));
    }

    @Test
    public void aWrongPasswordShowsTheBackendsMessageAndStaysHere() throws Exception {
        LoginActivity login = logIn(CUSTOMER, "wrong-password", false);
        assertNull(nextStarted(login));
        assertTrue(dialogText(), dialogText().contains("The user name or password is wrong"));
        // A refused login leaves the stored id empty.
        assertEquals("", new PrefStore(context()).getIdPrefs(AppState.idKey));
    }

    @Test
    public void refusesAShortNumberAndAnEmptyPasswordBeforeAsking() throws Exception {
        // "5012" is refused as too short before any request is made.
        LoginActivity login = logIn("5012", CUSTOMER_PASSWORD, false);
        assertTrue(dialogText(), dialogText().contains(login.getString(R.string.enter_a_valid_mobile_number)));
        // A number with a leading zero is refused with the same message.
        login.mobileInput.setText("0" + CUSTOMER);
        login.loginButton.performClick();
        assertTrue(dialogText(), dialogText().contains(login.getString(R.string.enter_a_valid_mobile_number)));
        login.mobileInput.setText(CUSTOMER);
        // A password of two spaces counts as empty and gets the enter_password message.
        login.passwordInput.setText("  ");
        login.loginButton.performClick();
        settle();
        assertTrue(dialogText(), dialogText().contains(login.getString(R.string.enter_password)));
        assertNull(nextStarted(login));
    }

    @Test
    public void rememberMeFillsTheNumberAndPasswordAtTheNextStart() throws Exception {
        logIn(CUSTOMER, CUSTOMER_PASSWORD, true);
        LoginActivity again = launch(LoginActivity.class);
        assertEquals(CUSTOMER, again.mobileInput.getText().toString());
        assertEquals(CUSTOMER_PASSWORD, again.passwordInput.getText().toString());
        assertTrue(again.rememberCheckBox.isChecked());

        // A later login without remember-me clears the saved number, so the next launch starts
        // with an empty field.
        logIn(CUSTOMER, CUSTOMER_PASSWORD, false);
        LoginActivity third = launch(LoginActivity.class);
        assertEquals("", third.mobileInput.getText().toString());
    }

    @Test
    public void theRegisterLinkOpensRegistration() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        login.registerLink.performClick();
        assertEquals(RegisterActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }
}
