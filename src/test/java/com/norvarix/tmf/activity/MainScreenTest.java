/*
 * Robolectric tests of MainActivity and its home and help fragments, for a customer or a
 * technician set up by the AppTest sign-in helpers. They check the bottom tabs, the unread-message
 * badge in the action bar, the home tiles, the banner and the help page's buttons. They also check
 * the expired-session redirect and the question about an unfinished trip. Most tests drain the
 * intents started at launch with nextStarted before tapping, so the next intent read is the one
 * the tap caused.
 */
package com.norvarix.tmf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvarix.tmf.Addresses;
import com.norvarix.tmf.R;
import com.norvarix.tmf.WebViewActivity;
import com.norvarix.tmf.chat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.common.MenuItem2;
import app.list.MenuAdapter;
import app.ticket.HelpFragment;
import app.ticket.HomeFragment;
import stub.backend.BackendServer;
import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTest {

    /**
     * Returns "hidden" when the badge view is not visible; otherwise it returns the trimmed text
     * of the count view inside it.
     */
    private static String badge(MainActivity main) {
        View badge = main.getSupportActionBar().getCustomView().findViewById(R.id.badgeView);
        return badge.getVisibility() != View.VISIBLE ? "hidden"
                : text(main.getSupportActionBar().getCustomView().findViewById(R.id.messbadge)).trim();
    }

    @Test
    public void switchesBetweenTheFourTabsAndShowsTheUnreadMessageBadge() throws Exception {
        signInAsCustomer();
        MainActivity main = launch(MainActivity.class);
        // Two messages came from someone else: the badge counts them.
        assertEquals("2", badge(main));
        assertSame(main.homeFragment, main.currentFragment);

        // The three arrays are parallel: entry i holds the tab id, its title and the fragment it
        // must show.
        int[] tabs = {R.id.navigation_ticket, R.id.navigation_message, R.id.navigation_user, R.id.navigation_home};
        String[] titles = {main.getString(R.string.tickets), main.getString(R.string.help), main.getString(R.string.profile),
                main.getString(R.string.home)};
        androidx.fragment.app.Fragment[] shown = {main.ticketFragment, main.messageFragment, main.userFragment, main.homeFragment};
        for (int i = 0; i < tabs.length; i++) {
            main.bottomNav.setSelectedItemId(tabs[i]);
            settle();
            assertEquals(titles[i], MainActivity.titleView.getText().toString());
            assertSame(shown[i], main.currentFragment);
            for (androidx.fragment.app.Fragment f : shown) {
                // After each switch, exactly the selected fragment is visible and every other one
                // is hidden.
                assertEquals(f == shown[i], !f.isHidden());
            }
            // Only the tickets tab has the filter button.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, main.filterButton.getVisibility());
        }
    }

    @Test
    public void anExpiredSessionSendsTheUserToLogin() throws Exception {
        signInAsCustomer();
        BackendServer.expireAccessTokens();
        MainActivity main = launch(MainActivity.class);
        Intent next;
        boolean login = false;
        // Every started intent is drained, and the OR keeps the result true if any one of them
        // opened LoginActivity.
        while ((next = nextStarted(main)) != null) {
            login |= LoginActivity.class.getName().equals(next.getComponent().getClassName());
        }
        assertTrue(login);
        assertTrue(main.isFinishing());
    }

    @Test
    public void leavingTheMainScreenBeforeItsTabsRepliesArriveIsQuiet() throws Exception {
        signInAsCustomer();
        // The backend takes the requests but answers none until the screen is gone; then they fail.
        withSilentBackend(() -> org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy());
    }

    @Test
    public void theScrollButtonDoesNothingWhenNoServicesAreStored() throws Exception {
        signInAsCustomer();
        // An empty services string is stored, so the home screen finds no services to show.
        context().getSharedPreferences(app.common.AppState.servicesKey, 0).edit().putString(app.common.AppState.servicesKey, "").commit();
        HomeFragment home = (HomeFragment) launch(MainActivity.class).homeFragment;
        home.scrollFab.performClick();
        idle();
        // The click must leave the icon list empty and not fail.
        assertEquals(0, home.iconRecycler.getAdapter().getItemCount());
    }

    @Test
    public void theHomeMenuShowsTheCustomersTilesWithCountsAndOpensThem() throws Exception {
        signInAsCustomer();
        MainActivity main = launch(MainActivity.class);
        HomeFragment home = (HomeFragment) main.homeFragment;
        StringBuilder tiles = new StringBuilder();
        for (MenuItem2 item : home.menuItems) {
            tiles.append(item.id).append(':').append(item.title).append('=').append(item.count).append(' ');
        }
        // The failure messages list every tile as id:title=count so that a mismatch shows the
        // whole menu.
        assertEquals(tiles.toString(), 7, home.menuItems.size());
        assertTrue(tiles.toString(), tiles.toString().contains("5:" + main.getString(R.string.myAddresses) + "=2 "));
        assertTrue(tiles.toString(), tiles.toString().contains("4:" + main.getString(R.string.invoices) + "=1 "));
        // No tile has id 8; the technician test below expects 8 in its menu.
        assertFalse(tiles.toString(), tiles.toString().contains("8:"));

        RecyclerView menu = home.menuRecycler;
        // The list is measured and laid out at 1080 by 4000 so that a view holder exists for
        // position 4, the addresses tile.
        menu.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 1080, 4000);
        MenuAdapter.MenuViewHolder addresses = (MenuAdapter.MenuViewHolder) menu.findViewHolderForAdapterPosition(4);
        assertEquals("2", addresses.actionButton.getText().toString());
        tap(addresses.itemView, main.getString(R.string.myAddresses));
        Intent next;
        String opened = "";
        // The last started intent is the one the tap caused; earlier ones come from the launch.
        while ((next = nextStarted(main)) != null) {
            opened = next.getComponent().getClassName();
        }
        assertEquals(Addresses.class.getName(), opened);
    }

    @Test
    public void theMessageBadgeFallsOnceTheChatIsRead() throws Exception {
        signInAsCustomer();
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        MainActivity main = controller.get();
        assertEquals("2", badge(main));
        main.bottomNav.setSelectedItemId(R.id.navigation_message);
        settle();
        // This empty loop drains the intents started so far, so the next one read is the chat
        // screen's.
        while (nextStarted(main) != null) {
        }
        tap(((HelpFragment) main.messageFragment).chatLayout, "Chat");
        Intent open = nextStarted(main);
        assertEquals(chat.class.getName(), open.getComponent().getClassName());
        launch(chat.class, open).finish();
        // Pausing and resuming makes the screen show the badge again, and after the chat was
        // opened it must be hidden.
        controller.pause().resume();
        settle();
        assertEquals("hidden", badge(main));
        // the technician's chat shows none of the messages on its tickets, so they are not counted
        signInAsTechnician();
        assertEquals("hidden", badge(launch(MainActivity.class)));
    }

    @Test
    public void theHomeRequestsSectionOpensTheRequests() throws Exception {
        signInAsCustomer();
        MainActivity main = launch(MainActivity.class);
        while (nextStarted(main) != null) {
        }
        tap(((HomeFragment) main.homeFragment).requestsLayout, main.getString(R.string.requests));
        assertEquals(com.norvarix.tmf.Requests.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void aBannerTapOpensItsPage() throws Exception {
        signInAsCustomer();
        MainActivity main = launch(MainActivity.class);
        HomeFragment home = (HomeFragment) main.homeFragment;
        assertEquals(2, home.bannerUrls.size());
        assertTrue(screen(main), screen(main).contains("10% off your first booking"));
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap on the banner slider.
        home.slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        home.slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent page = null;
        Intent next;
        // The last started intent is kept, because launch intents come before the banner's.
        while ((next = nextStarted(main)) != null) {
            page = next;
        }
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.example.com/welcome", page.getStringExtra("visitURL"));
    }

    @Test
    public void theHelpPageShowsTheBranchesAndItsButtonsCallMailChatAndMap() throws Exception {
        signInAsCustomer();
        MainActivity main = launch(MainActivity.class);
        main.bottomNav.setSelectedItemId(R.id.navigation_message);
        settle();
        HelpFragment help = (HelpFragment) main.messageFragment;
        String shown = text(help.getView());
        assertTrue(shown, shown.contains("Business Bay, Bay Square 5, office 101"));
        assertTrue(shown, shown.contains("Sharjah"));
        while (nextStarted(main) != null) {
        }

        tap(help.getView(), "Call us");
        assertEquals("tel:+97140000000", nextStarted(main).getDataString());
        tap(help.getView(), "E-mail");
        assertEquals("support@example.com", nextStarted(main).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tap(help.getView(), "Chat");
        assertEquals(chat.class.getName(), nextStarted(main).getComponent().getClassName());
        tap(help.getView(), "Dubai");
        Intent map = nextStarted(main);
        // The map intent may come wrapped in a chooser; in that case the real intent is read from
        // EXTRA_INTENT.
        if (Intent.ACTION_CHOOSER.equals(map.getAction())) {
            map = map.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals("http://maps.google.com/maps?q=25.1857,55.2796", map.getDataString());
    }

    @Test
    public void anUnfinishedTripIsOfferedAtStartAndOpensItsTicket() throws Exception {
        signInAsTechnician();
        // What the trip start left behind: the ticket and the trip the tracking service keeps.
        app.common.PrefStore prefs = new app.common.PrefStore(context());
        // These two stored values stand for a started trip on ticket 1002, which the main screen
        // asks about at launch.
        prefs.setTicketIdPrefs(app.common.AppState.ticketIdKey, "1002");
        prefs.setTripPrefs(app.common.AppState.tripKey, "1");
        MainActivity main = launch(MainActivity.class);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(text(dialog.getWindow().getDecorView()).contains(main.getString(R.string.finish_trip_started)));
        while (nextStarted(main) != null) {
        }
        // "No" only closes the question.
        dialog.findViewById(R.id.button40).performClick();
        assertFalse(dialog.isShowing());
        // After "No", no activity is started.
        assertEquals(null, nextStarted(main));

        // A second launch asks again. Its btn_no button opens TicketDetail and puts the ticket id
        // into AppState.searchQuery.
        main = launch(MainActivity.class);
        while (nextStarted(main) != null) {
        }
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        assertEquals(TicketDetail.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals("1002", app.common.AppState.searchQuery);
    }

    @Test
    public void aTechniciansHomeMenuHasTheCheckListsAndNoCustomerTiles() throws Exception {
        signInAsTechnician();
        MainActivity main = launch(MainActivity.class);
        StringBuilder ids = new StringBuilder();
        for (MenuItem2 item : ((HomeFragment) main.homeFragment).menuItems) {
            ids.append(item.id);
        }
        // The menu ids are concatenated in order, so "1238" means tiles 1, 2, 3 and 8, with no
        // customer tiles.
        assertEquals("1238", ids.toString());
    }
}
