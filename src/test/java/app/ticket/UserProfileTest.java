/*
 * Tests the user tab of MainActivity: showing the profile and logging out, logging out with an
 * expired token, switching the app language and the restart that follows, and changing the profile
 * picture with the camera. openProfile selects the tab and drains the recorded intents, so
 * nextStarted later sees only what each test triggers. Effects are checked through PrefStore and
 * by calling the stub backend directly with the stored token through get. The language and photo
 * flows are factored into chooseLanguage, signInPromptAfter and takePhoto, so each test supplies
 * only the words or the step that differ.
 */
package app.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;
import com.norvarix.tmf.activity.MainActivity;
import com.norvarix.tmf.splashScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.common.AppState;
import app.common.PrefStore;
import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest extends AppTest {

    private static UserProfileFragment openProfile(MainActivity main) throws Exception {
        main.bottomNav.setSelectedItemId(R.id.navigation_user);
        settle();
        // Calls nextStarted until it returns null, discarding intents started while the tab opened
        // so later checks see only new ones.
        while (nextStarted(main) != null) {
        }
        return (UserProfileFragment) main.userFragment;
    }

    /**
     * Picasso batches finished loads on its dispatcher thread with a short delay, measured on the (fake) system
     * clock: let the clock run while the loads finish.
     */
    private static void settleImages() throws InterruptedException {
        // Four rounds of 300 ms move the fake clock 1.2 s in all, settling after each so that
        // delivered results are handled.
        for (int i = 0; i < 4; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            settle();
        }
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Plain GET to the stub backend, returning the response body as UTF-8 text.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void showsTheUserAndLogsOutClearingTheCacheAndTheSession() throws Exception {
        signInAsCustomer();
        String token = new PrefStore(context()).getAccessTokenPrefs(AppState.accessTokenKey);
        MainActivity main = launch(MainActivity.class);
        UserProfileFragment profile = openProfile(main);
        String shown = text(profile.getView());
        assertTrue(shown, shown.contains("Sara Customer") && shown.contains(CUSTOMER) && shown.contains("customer@example.com"));

        // A file placed in the cache directory shows whether logging out clears the cache.
        File cached = new File(main.getCacheDir(), "old-image.tmp");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(1);
        }
        tap(profile.getView(), "Logout");
        Dialog confirm = latestDialog();
        assertTrue(text(confirm.getWindow().getDecorView()).contains(main.getString(R.string.are_you_sure)));
        // "no" keeps the user signed in.
        ((Button) confirm.findViewById(R.id.button40)).performClick();
        // The dialog closes and the stored user ID stays 101.
        assertFalse(confirm.isShowing());
        assertEquals("101", new PrefStore(context()).getIdPrefs(AppState.idKey));

        tap(profile.getView(), "Logout");
        ((Button) latestDialog().findViewById(R.id.btn_no)).performClick();
        settle();
        assertFalse(cached.exists());
        assertEquals("", new PrefStore(context()).getIdPrefs(AppState.idKey));
        assertEquals("", new PrefStore(context()).getAccessTokenPrefs(AppState.accessTokenKey));
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // The backend ended the session too.
        assertTrue(get("https://api.example:8017/mobile/GetHelp?accessToken=" + token).contains("\"StatusCode\":401"));
    }

    @Test
    public void aLogoutWithAnExpiredTokenEndsQuietlyOnceTheLoginScreenHasReplacedTheApp() throws Exception {
        signInAsCustomer();
        // Built through an ActivityController so that the screen can be stopped and destroyed once
        // the login screen has replaced it.
        org.robolectric.android.controller.ActivityController<MainActivity> screen =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        UserProfileFragment profile = openProfile(screen.get());
        stub.backend.BackendServer.expireAccessTokens();
        tap(profile.getView(), "Logout");
        ((Button) latestDialog().findViewById(R.id.btn_no)).performClick();
        // The logout reply (401) starts the login screen, which clears the task, and a token refresh.
        Intent next = null;
        // The reply comes in asynchronously, so this polls up to 500 times at 10 ms, about five
        // seconds, idling the main looper each time until an activity start is recorded; if none
        // comes, next stays null and the assertion fails.
        for (int i = 0; i < 500 && next == null; i++) {
            Thread.sleep(10);
            idle();
            next = nextStarted(screen.get());
        }
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The screen is destroyed before the rest of the logout is settled, which must end without
        // error and with the ID pref empty.
        screen.pause().stop().destroy();
        settle();
        assertEquals("", new PrefStore(context()).getIdPrefs(AppState.idKey));
    }

    /** Picks a language in the profile's dialog as a user does; returns the screen the app restarts at. */
    private static Intent chooseLanguage(String language, String preferredLanguage, String yes, String ok) throws Exception {
        // Labels are passed in the current language because the profile's words change with it:
        // Preferred language, Yes and OK in English, and their Arabic forms after a switch.
        signInAsCustomer();
        MainActivity main = launch(MainActivity.class);
        UserProfileFragment profile = openProfile(main);
        tap(profile.getView(), preferredLanguage);
        // Confirming the first dialog opens the language list, whose window is kept for the taps
        // below.
        tap(latestDialog().getWindow().getDecorView(), yes);
        View languages = latestDialog().getWindow().getDecorView();
        // Without a choice the screen asks for one.
        tap(languages, ok);
        assertTrue(text(latestDialog().getWindow().getDecorView()).contains(main.getString(R.string.please_select_language)));
        tap(languages, language);
        tap(languages, ok);
        // Choosing a language finishes MainActivity, and the intent started next is the restart
        // the caller checks.
        assertTrue(main.isFinishing());
        return nextStarted(main);
    }

    /**
     * Goes from the restarted splash screen (tapping its Skip word) to sign-in, checks that the form shows the given
     * Mobile number, Password, Login and Register words and taps Login with no number: the prompt it shows.
     */
    private static String signInPromptAfter(Intent restart, String skip, String... form) throws Exception {
        // The app restarts at the splash screen.
        assertEquals(splashScreen.class.getName(), restart.getComponent().getClassName());
        splashScreen splash = launch(splashScreen.class, restart);
        tap(splash.getWindow().getDecorView(), skip);
        LoginActivity login = launch(LoginActivity.class, nextStarted(splash));
        String shown = screen(login);
        for (String word : form) {
            assertTrue(shown, shown.contains(word));
        }
        // form must hold at least three words, as form[2] is tapped as the Login button while the
        // number is still empty.
        tap(login.getWindow().getDecorView(), form[2]);
        return text(latestDialog().getWindow().getDecorView());
    }

    @Test
    public void changesTheLanguageAndRestartsSignedOut() throws Exception {
        Intent restart = chooseLanguage("العربية", "Preferred language", "Yes", "OK");
        PrefStore prefs = new PrefStore(context());
        // The language is stored by its name, and switching it signs the user out.
        assertEquals("Arabic", prefs.getAppLanguagePrefs(AppState.appLanguageKey));
        assertEquals("", prefs.getIdPrefs(AppState.idKey));
        // The restarted sign-in screen and its empty-number prompt must both appear in Arabic.
        String prompt = signInPromptAfter(restart, "تخطي", "رقم الجوال", "كلمة المرور", "تسجيل الدخول", "إنشاء حساب");
        assertTrue(prompt, prompt.contains("أدخل رقم جوال صحيحاً"));

        // Signed in again, the profile speaks Arabic; English brings English back.
        prompt = signInPromptAfter(chooseLanguage("English", "اللغة المفضلة", "نعم", "موافق"),
                "Skip", "Mobile number", "Password", "Login", "Register");
        // English is stored by name again, and the prompt returns in English.
        assertEquals("English", new PrefStore(context()).getAppLanguagePrefs(AppState.appLanguageKey));
        assertTrue(prompt, prompt.contains("Enter a valid mobile number"));
    }

    /** Takes a photo with the camera from the profile; the step runs just before the camera returns it. */
    private static UserProfileFragment takePhoto(Step beforeItReturns) throws Exception {
        // Grants the camera, location and storage permissions before the profile picture is
        // tapped.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = launch(MainActivity.class);
        UserProfileFragment profile = openProfile(main);
        profile.profileImage.performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        // Tapping the picture starts the camera with ACTION_IMAGE_CAPTURE; the test keeps that
        // intent to answer it.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        beforeItReturns.run();
        // The result comes back as RESULT_OK with an empty intent, and settleImages lets the
        // upload and the image loads finish.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        settleImages();
        return profile;
    }

    @Test
    public void aPhotoSentAfterTheTokenExpiredClosesTheWaitAndSaysWhy() throws Exception {
        signInAsCustomer();
        // Tokens expire after the camera has started and before it returns, so the upload is the
        // request that meets the expired token.
        UserProfileFragment profile = takePhoto(() -> stub.backend.BackendServer.expireAccessTokens());
        // The wait dialog must close while an error dialog stays showing with the backend's
        // message.
        assertFalse(profile.waitDialog.isShowing());
        String shown = text(latestDialog().getWindow().getDecorView());
        assertTrue(shown, latestDialog().isShowing() && shown.contains("the access token is missing or has expired"));
    }

    @Test
    public void aPhotoTakenWithTheCameraBecomesTheProfilePicture() throws Exception {
        signInAsCustomer();
        // The stored picture id is read before and after, to show that the upload replaced it.
        String before = new PrefStore(context()).getProImagePrefs("ProImagePref");
        UserProfileFragment profile = takePhoto(() -> { });
        String after = new PrefStore(context()).getProImagePrefs("ProImagePref");
        assertNotEquals(before, after);
        // The new value is the id the backend gave the upload, which begins with img-.
        assertTrue(after, after.startsWith("img-"));
        assertFalse(profile.waitDialog.isShowing());
        // The backend keeps the uploaded picture under that id.
        String token = new PrefStore(context()).getAccessTokenPrefs(AppState.accessTokenKey);
        // Fetching that id through ViewAttachment with the current token must return a non-empty
        // body.
        assertTrue(get("https://api.example:8017/mobile/ViewAttachment?accessToken=" + token + "&GUID=" + after).length() > 0);
    }
}
