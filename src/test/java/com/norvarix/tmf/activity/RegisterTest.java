/*
 * Robolectric tests of RegisterActivity, OTPActivity and TermsWebView. fill launches a new
 * registration screen, types the fields, picks the customer type, optionally accepts the terms,
 * taps register and settles. The tests then follow the OTPActivity intent to verify the code or
 * read the dialog that refused the form. The verification code is taken from the "verifyid" extra
 * of that intent, or from the screen's verifyId after a resend.
 */
package com.norvarix.tmf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
public class RegisterTest extends AppTest {

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
    }

    /**
     * Each call launches a new screen, so every refusal test starts from an empty form with one
     * field wrong.
     */
    private RegisterActivity fill(String mobile, String email, String password, int customerType, boolean terms)
            throws Exception {
        RegisterActivity register = launch(RegisterActivity.class);
        register.nameInput.setText("Nadia New");
        register.countryInput.setText("Jordan");
        register.mobileInput.setText(mobile);
        register.emailInput.setText(email);
        register.passwordInput.setText(password);
        // As on a device, the selection reaches the screen's listener with the row's view after the next layout
        // (Robolectric's spinner would call it at once, with no view).
        register.customerTypeSpinner.setOnItemSelectedListener(null);
        register.customerTypeSpinner.setSelection(customerType);
        register.customerTypeSpinner.setOnItemSelectedListener(register);
        register.customerTypeSpinner.requestLayout();
        idle();
        // Row 0 of the spinner leaves customerType at -1; any other row stores its position, for
        // example 2 for row 2.
        assertEquals(customerType == 0 ? -1 : customerType, register.customerType);
        if (terms) {
            // Checking the terms box first opens TermsWebView, which must be read from the started
            // intents before register is tapped.
            register.termsCheckBox.setChecked(true);
            assertEquals(TermsWebView.class.getName(), nextStarted(register).getComponent().getClassName());
        }
        register.registerButton.performClick();
        settle();
        return register;
    }

    @Test
    public void registersWithTheCodeSentAndSignsTheNewUserIn() throws Exception {
        RegisterActivity register = fill("507770001", "nadia@example.com", "secret123", 2, true);
        Intent otp = nextStarted(register);
        assertEquals(OTPActivity.class.getName(), otp.getComponent().getClassName());
        // The OTP screen gets the number as "MOB" and the customer type as the string "custype".
        assertEquals("507770001", otp.getStringExtra("MOB"));
        assertEquals("2", otp.getStringExtra("custype"));

        OTPActivity screen = launch(OTPActivity.class, otp);
        assertTrue(screen(screen), screen(screen).contains("507770001"));
        screen.codeInput.setText(otp.getStringExtra("verifyid"));
        java.util.List<String> asked = addressesAsked(() -> {
            screen.verifyButton.performClick();
            settle();
        });
        assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        // The password is sent, but not in the address that servers log.
        assertTrue(asked.toString(), asked.toString().contains("/mobile/Register?"));
        assertFalse(asked.toString(), asked.toString().contains("secret123"));
        PrefStore prefs = new PrefStore(context());
        assertEquals("Nadia New", prefs.getNamePrefs(AppState.nameKey));
        assertEquals("nadia@example.com", prefs.getEmailPrefs(AppState.emailKey));

        // The new account signs in with the password chosen.
        signIn("507770001", "secret123");
    }

    @Test
    public void aWrongCodeIsRefusedAndAResentCodeReplacesTheOldOne() throws Exception {
        Intent otp = nextStarted(fill("507770002", "second@example.com", "secret123", 1, true));
        String first = otp.getStringExtra("verifyid");
        OTPActivity screen = launch(OTPActivity.class, otp);
        // A code different from the one sent is chosen: "2222" if the real code is "1111",
        // otherwise "1111".
        screen.codeInput.setText(first.equals("1111") ? "2222" : "1111");
        screen.verifyButton.performClick();
        settle();
        assertTrue(dialogText(), dialogText().contains("Invalid verification code"));
        assertNull(nextStarted(screen));

        screen.resendText.performClick();
        settle();
        // After the resend, only the new code held in verifyId is used, and it must lead to
        // MainActivity.
        String second = screen.verifyId;
        screen.codeInput.setText(second);
        screen.verifyButton.performClick();
        settle();
        assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void anAlreadyRegisteredNumberShowsTheBackendsMessage() throws Exception {
        // CUSTOMER is an account that already exists, so the backend's message is shown and no OTP
        // screen opens.
        RegisterActivity register = fill(CUSTOMER, "other@example.com", "secret123", 1, true);
        assertNull(nextStarted(register));
        assertTrue(dialogText(), dialogText().contains("already registered"));
    }

    @Test
    public void theFormRefusesMissingFieldsWithTheirMessages() throws Exception {
        // Each of the four calls breaks one rule: the mail address, a password shorter than 8
        // characters, no customer type, or the terms left unchecked.
        RegisterActivity register = fill("507770003", "bad-mail", "secret123", 1, true);
        assertTrue(dialogText(), dialogText().contains(register.getString(R.string.valid_mail_id)));
        register = fill("507770003", "ok@example.com", "short", 1, true);
        assertTrue(dialogText(), dialogText().contains(register.getString(R.string.password_more_than_8_characters)));
        register = fill("507770003", "ok@example.com", "secret123", 0, true);
        assertTrue(dialogText(), dialogText().contains(register.getString(R.string.select_customer_type)));
        register = fill("507770003", "ok@example.com", "secret123", 1, false);
        assertTrue(dialogText(), dialogText().contains(register.getString(R.string.read_terms_conditions)));
        assertNull(nextStarted(register));
    }

    @Test
    public void theTermsPageLoadsTheCompanysTermsAndClosesWithBack() throws Exception {
        TermsWebView terms = launch(TermsWebView.class);
        // The page must load TERMS_URL, and the back button must finish the activity.
        assertEquals(TermsWebView.TERMS_URL, shadowOf(terms.webView).getLastLoadedUrl());
        terms.backButton.performClick();
        assertTrue(terms.isFinishing());
    }
}
