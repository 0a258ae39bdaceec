package com.norvarix.tmf;

import android.app.Dialog;
import android.view.View;
import com.google.android.material.tabs.TabLayout;
import com.norvarix.tmf.activity.TicketDetail;
import app.common.AppState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import support.AppTest;

@RunWith(RobolectricTestRunner.class)
public class ScratchT713Test extends AppTest {
    static void lay(android.app.Activity a) {
        View d = a.getWindow().getDecorView();
        d.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        d.layout(0, 0, 1080, 1920);
    }
    @Test
    public void tickets() throws Exception {
        signInAsCustomer();
        Tickets t = launch(Tickets.class);
        lay(t);
        System.out.println("TICKETS\n" + screen(t) + t.pendingList.getChildCount() + " h=" + t.pendingList.getHeight() + " items=" + t.ticketItems + " vis=" + t.pendingList.isLaidOut() + t.pendingList.getParent());
    }
    @org.junit.Ignore @Test
    public void detail() throws Exception {
        signInAsTechnician();
        AppState.searchQuery = "1002";
        TicketDetail t = launch(TicketDetail.class);
        TabLayout tabs = t.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            settle(); lay(t); settle(); lay(t);
            System.out.println("TAB " + i + "\n" + screen(t));
        }
        t.refreshButton.performClick();
        settle();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("SHEET " + d + "\n" + (d == null ? "" : text(d.getWindow().getDecorView())));
    }
}
