/*
 * Robolectric tests of how MyFirebaseMessagingService handles an incoming push. receive builds the
 * message bundle and hands it to a freshly created service. posted, opens and pushBroadcasts then
 * read back the single notification, the intent a tap on it would start, and how many "push"
 * broadcasts were sent. The cases covered are a ticket message together with the main screen's
 * message badge, a data-only message, a message with nobody signed in, and quote and untyped
 * messages.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.norvarix.tmf.Quotes;
import com.norvarix.tmf.R;
import com.norvarix.tmf.activity.LoginActivity;
import com.norvarix.tmf.activity.MainActivity;
import com.norvarix.tmf.activity.TicketDetail;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.common.AppState;
import app.common.PrefStore;
import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest extends AppTest {

    private static void receive(String title, String body, String... data) {
        Bundle bundle = new Bundle();
        // "gcm.n.e" set to "1" marks the bundle as a notification message, so the RemoteMessage
        // carries a notification part; the data-only test leaves it out.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", body);
        // The varargs are read as key, value pairs; a trailing key without a value is dropped.
        for (int i = 0; i + 1 < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    private static Notification posted() {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Exactly one notification must be showing. The quote test calls posted after each of its
        // two receives, so a later notification must replace the earlier one rather than add a
        // second.
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static Intent opens(Notification notification) {
        // This is the intent the notification's PendingIntent was built from, read through
        // Robolectric's shadow.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static int pushBroadcasts() {
        int n = 0;
        // The application shadow keeps every broadcast sent during the test. The count is
        // therefore cumulative: two receives while signed in give 2.
        for (Intent sent : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            n += "push".equals(sent.getAction()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aTicketMessageShowsANotificationAndTheMainScreenReloadsItsCounts() throws Exception {
        signInAsCustomer();
        MainActivity main = launch(MainActivity.class);
        TextBadge before = new TextBadge(main);
        // The badge shows "2" before anything is sent.
        assertEquals("2", before.text());

        // The technician writes to the customer; the backend then pushes.
        signInAsTechnician();
        HttpURLConnection send = (HttpURLConnection) new URL("https://api.example:8017/mobile/SendMessage?ticketID=1002"
                + "&message=On+my+way&accessToken=" + new PrefStore(context()).getAccessTokenPrefs(AppState.accessTokenKey))
                .openConnection();
        // The stub wraps its answer in a JSON envelope, so success is read from StatusCode 200 in
        // the body.
        assertTrue(new String(send.getInputStream().readAllBytes()).contains("\"StatusCode\":200"));
        // Meanwhile the customer reads the chat on another phone: nothing is left unread.
        signInAsCustomer();
        // Opening and closing the stream is enough for the request to complete. Per the stub,
        // GetMessages marks every loaded message as read by the caller, so nothing is left unread.
        new URL("https://api.example:8017/mobile/GetMessages?accessToken="
                + new PrefStore(context()).getAccessTokenPrefs(AppState.accessTokenKey)).openConnection().getInputStream().close();

        // Type "2" with ObjectID "1002" should open the ticket screen with "1002" in the ID extra.
        receive("New message", "On my way", "Type", "2", "ObjectID", "1002");
        Notification notification = posted();
        assertEquals("New message", shadowOf(notification).getContentTitle().toString());
        assertEquals("On my way", shadowOf(notification).getContentText().toString());
        assertEquals(TicketDetail.class.getName(), opens(notification).getComponent().getClassName());
        assertEquals("1002", opens(notification).getStringExtra("ID"));
        assertEquals(1, pushBroadcasts());

        // After settle the main screen has reloaded its counts after the push broadcast. With no
        // unread messages left, the badge is hidden.
        settle();
        assertEquals("hidden", new TextBadge(main).text());
    }

    @Test
    public void aDataOnlyMessageShowsNothing() throws Exception {
        signInAsCustomer();
        Bundle bundle = new Bundle();
        bundle.putString("Type", "2");
        bundle.putString("ObjectID", "1002");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void withNoOneSignedInTheNotificationOpensLoginAndNothingIsReloaded() throws Exception {
        // No sign-in is made in this test, so a tap on the notification leads to the login screen
        // and no "push" broadcast is sent.
        receive("Offer", "20% off this week", "Type", "2", "ObjectID", "1002");
        assertEquals(LoginActivity.class.getName(), opens(posted()).getComponent().getClassName());
        assertEquals(0, pushBroadcasts());
    }

    @Test
    public void aQuoteMessageOpensTheQuoteAndOneWithoutTypeOpensTheHomeTab() throws Exception {
        signInAsCustomer();
        receive("Quote ready", "Please review", "Type", "3", "ObjectID", "501");
        Intent quote = opens(posted());
        assertEquals(Quotes.class.getName(), quote.getComponent().getClassName());
        assertEquals("501", quote.getStringExtra("ID"));

        // An untyped message opens MainActivity and puts selectedIndex back to 0. Setting it to 2
        // first makes that reset visible.
        AppState.selectedIndex = 2;
        receive("Hello", "News for you");
        assertEquals(MainActivity.class.getName(), opens(posted()).getComponent().getClassName());
        assertEquals(0, AppState.selectedIndex);
        assertEquals(2, pushBroadcasts());
    }

    /** The message badge in MainActivity's action bar. */
    private static final class TextBadge {
        final MainActivity main;

        TextBadge(MainActivity main) {
            this.main = main;
        }

        /**
         * Gives "hidden" when badgeView is not visible; otherwise gives the text of messbadge.
         * Both are found in the custom view of the action bar.
         */
        String text() {
            View view = main.getSupportActionBar().getCustomView();
            return view.findViewById(R.id.badgeView).getVisibility() != View.VISIBLE ? "hidden"
                    : ((android.widget.TextView) view.findViewById(R.id.messbadge)).getText().toString();
        }
    }
}
