/*
 * Tests of the Report screen opened from MainTabHostActivity, run under Robolectric against the
 * backend that AppTestBase sets up. Each test signs a user in, posts her calendar events with the
 * session token that signedIn returns, builds the activity and opens menu entry 2. It then waits
 * until the report's ListViews have adapters with the expected counts. The tests check the text
 * shown, survival of an early teardown, and list consistency while the report reloads.
 */
package com.veldavan.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavan.android.AppTestBase;
import com.veldavan.android.R;
import com.veldavan.android.ui.MainTabHostActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class MainReportFragmentTest extends AppTestBase {

    /**
     * Sends one calendar event as form pairs; the numbers become strings by concatenation and the
     * comment goes in as data.
     */
    private static void addEvent(String token, int year, int month, int day, int type, String comment) throws Exception {
        post("calevents.php", "session_token", token, "action", "add", "year", "" + year, "month", "" + month,
                "day", "" + day, "type", "" + type, "data", comment);
    }

    /**
     * Gives -1 while the list has no adapter yet, so waits can tell a report that has not loaded
     * from one that loaded empty (0).
     */
    private static int rows(MainTabHostActivity main, int list) {
        ListView l = (ListView) main.findViewById(list);
        return l.getAdapter() == null ? -1 : l.getAdapter().getCount();
    }

    /**
     * Throws if the id is not found in v or is not a TextView.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The Report row shows the summary lines and the five lists computed from her events. */
    @Test
    public void reportShowsSummaryAndListsFromHerEvents() throws Exception {
        String t = signedIn("Rita");
        // Two cycle starts 28 days apart (Jan 5 + 28 days = Feb 2), so there is one finished cycle
        // of 28 days and one still open.
        addEvent(t, 2024, 1, 5, 1, "first");
        addEvent(t, 2024, 2, 2, 1, "second");
        // Types 4, 6 and 7 each occur once, and type 5 occurs twice; these should match the
        // one-row and two-row lists below.
        addEvent(t, 2024, 1, 10, 4, "Dr. Ruiz");
        addEvent(t, 2024, 1, 11, 6, "Headache");
        addEvent(t, 2024, 1, 12, 7, "");
        addEvent(t, 2024, 1, 20, 5, "Yoga");
        addEvent(t, 2024, 1, 21, 5, "Dentist");
        MainTabHostActivity main = Robolectric.buildActivity(MainTabHostActivity.class).setup().get();

        openMenu(main, 2);
        // The cycles list and the "otros" list are the two that should reach two rows, so waiting
        // on both means the report has filled in.
        waitFor(() -> rows(main, R.id.lgeneral) == 2 && rows(main, R.id.lotros) == 2);

        assertTrue(main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof MainReportFragment && f.isVisible()));
        View report = main.findViewById(R.id.scrl);
        assertEquals("Last cycle: 28 days", text(report, R.id.tx_ultimo));
        assertEquals("Last cycle start: Jan 5, 2024", text(report, R.id.tx_inicio));
        assertEquals("Average cycle: 28 days", text(report, R.id.tx_promedio));
        assertEquals("Appointments: 1", text(report, R.id.tx_citas));
        assertEquals(1, rows(main, R.id.lhistorial));
        assertEquals(1, rows(main, R.id.lsintomas));
        assertEquals(1, rows(main, R.id.lrelaciones));

        ListView cycles = (ListView) main.findViewById(R.id.lgeneral);
        // Row 0 is the Feb 2 start, so the lists put the newest date first; it has no later start,
        // so its length reads "in progress".
        View newest = cycles.getAdapter().getView(0, null, cycles);
        assertEquals("Feb 2, 2024", text(newest, R.id.row_general_fecha));
        assertEquals("in progress", text(newest, R.id.row_general_duracion));
        assertEquals("4 days", text(newest, R.id.row_general_periodo));
        assertEquals("second", text(newest, R.id.row_general_observaciones));
        View oldest = cycles.getAdapter().getView(1, null, cycles);
        assertEquals("28 days", text(oldest, R.id.row_general_duracion));

        ListView citas = (ListView) main.findViewById(R.id.lhistorial);
        View cita = citas.getAdapter().getView(0, null, citas);
        assertEquals("Jan 10, 2024", text(cita, R.id.row_citas_fecha));
        assertEquals("Dr. Ruiz", text(cita, R.id.row_citas_descripcion));
        ListView otros = (ListView) main.findViewById(R.id.lotros);
        // Of the two type-5 events, Dentist (Jan 21) is newer than Yoga (Jan 20), so it is row 0.
        assertEquals("Dentist", text(otros.getAdapter().getView(0, null, otros), R.id.row_citas_descripcion));
        ListView sintomas = (ListView) main.findViewById(R.id.lsintomas);
        assertEquals("Headache", text(sintomas.getAdapter().getView(0, null, sintomas), R.id.row_citas_descripcion));
    }

    /** Leaving the app right after the report came: the delayed scroll to the top finds no report. */
    @Test
    public void leavingRightAfterTheReportCame() throws Exception {
        signedIn("Rita");
        ActivityController<MainTabHostActivity> controller = Robolectric.buildActivity(MainTabHostActivity.class).setup();
        openMenu(controller.get(), 2);
        // Any adapter at all, even an empty one, shows that the report answer has arrived.
        waitFor(() -> rows(controller.get(), R.id.lgeneral) >= 0);
        controller.pause().stop().destroy();
        // Runs the main looper two seconds past destruction so that delayed callbacks fire; the
        // test passes if none of them throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Coming back to Report: while it reloads, the lists on screen keep the rows their ListViews counted. */
    @Test
    public void secondVisitKeepsTheListsWholeThenShowsTheNewEvent() throws Exception {
        String t = signedIn("Rita");
        addEvent(t, 2024, 1, 10, 4, "Dr. Ruiz");
        MainTabHostActivity main = Robolectric.buildActivity(MainTabHostActivity.class).setup().get();
        openMenu(main, 2);
        waitFor(() -> rows(main, R.id.lhistorial) == 1);
        // Switches away and lets pending work finish, so the second visit starts from a report
        // loaded once.
        openMenu(main, 1);
        settle();

        addEvent(t, 2024, 1, 24, 4, "Dr. Vega");
        openMenu(main, 2);
        // Shows the report again before its reload can finish, so the check below sees the old
        // rows.
        main.getSupportFragmentManager().executePendingTransactions();
        ListView citas = (ListView) main.findViewById(R.id.lhistorial);
        // ListView's next layout pass throws when these differ without a notification.
        assertEquals(citas.getCount(), citas.getAdapter().getCount());
        waitFor(() -> rows(main, R.id.lhistorial) == 2);
        // After the reload, the Jan 24 appointment is newer than Jan 10, so it comes first.
        assertEquals("Dr. Vega", text(citas.getAdapter().getView(0, null, citas), R.id.row_citas_descripcion));
    }
}
