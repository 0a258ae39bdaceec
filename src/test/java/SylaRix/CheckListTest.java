/*
 * Robolectric tests of the inspection report list, run as the signed-in technician against the
 * stub backend. They cover showing and opening a report, retrying after an expired token, the
 * search box, the add button, and paging on scroll.
 */
package SylaRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.common.AppState;
import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CheckListTest extends Screens {

    @Test
    public void listsTheInspectionReportsAndOpensOne() throws Exception {
        signInAsTechnician();
        CheckList list = launch(CheckList.class);
        String shown = screen(list);
        assertTrue(shown, shown.contains("Marina Tower"));
        assertTrue(shown, shown.contains("In progress"));
        assertTrue(shown, shown.contains("Omar Technician"));

        // The tap starts TowerCheckList with the report's name as an extra. The report id is left
        // in AppState.driverName, which that screen reads instead of an extra.
        tap(list.recyclerView, "Marina Tower");
        Intent next = nextStarted(list);
        assertEquals(TowerCheckList.class.getName(), next.getComponent().getClassName());
        assertEquals("Marina Tower", next.getStringExtra("name"));
        assertEquals("1", AppState.driverName);
    }

    @Test
    public void refreshesAnExpiredTokenAndLoadsAgain() throws Exception {
        signInAsTechnician();
        // Tokens expire before the first load, so the one report appears only if the screen renews
        // the token and asks again.
        BackendServer.expireAccessTokens();
        CheckList list = launch(CheckList.class);
        assertEquals(1, list.reports.size());
        assertTrue(screen(list).contains("Marina Tower"));
    }

    @Test
    public void searchReplacesTheListWithTheMatches() throws Exception {
        signInAsTechnician();
        CheckList list = launch(CheckList.class);
        // A search that matches nothing empties reports. The next search brings the report back,
        // which shows that each search replaces the list from the backend rather than filtering
        // the earlier result.
        search(list.searchInput, "Bay Square");
        assertEquals(0, list.reports.size());
        assertFalse(screen(list).contains("Marina Tower"));
        search(list.searchInput, "Marina");
        assertEquals(1, list.reports.size());
    }

    @Test
    public void theAddButtonOpensANewReport() throws Exception {
        signInAsTechnician();
        CheckList list = launch(CheckList.class);
        list.fab.performClick();
        assertEquals(NewTower.class.getName(), nextStarted(list).getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageOnce() throws Exception {
        signInAsTechnician();
        // Eleven reports added to the one the stub already holds make 12, which the list must
        // reach by loading more as it scrolls.
        for (int day = 1; day <= 11; day++) {
            assertEquals(200, backend("AddInspectionReport", "projectID=2&startDate=" + day + "-01-2027&endDate=" + day + "-01-2027").getInt("StatusCode"));
        }
        CheckList list = launch(CheckList.class);
        // Scrolling to the end three times, with a settle after each, gives the list repeated
        // chances to ask for more. The distinct-id check then shows that no page was appended
        // twice and none was lost.
        for (int i = 0; i < 3; i++) {
            list.recyclerView.scrollToPosition(list.reports.size() - 1);
            settle();
        }
        assertEquals(12, list.reports.size());
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (app.checklist.ui.TowerInfo report : list.reports) {
            ids.add(report.towerId);
        }
        assertEquals(12, ids.size());
        assertEquals(12, list.adapter.getItemCount());
    }
}
