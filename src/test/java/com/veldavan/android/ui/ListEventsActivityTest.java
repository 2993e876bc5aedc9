/*
 * Checks the screen that lists one day's calendar events. Events are seeded in one of two ways:
 * through the add action of calevents.php, after which building the main screen pulls them into
 * the local CalendarProvider, or by inserting rows straight into that provider. ListEventsActivity
 * is then opened with DATE and TOKEN extras. The tests read its rows through the list adapter,
 * check the hint panels and the add button, and capture the intents started by the add button and
 * by a row click. rowsOn counts a day's local rows, so a test can wait for syncing before opening
 * the list.
 */
package com.veldavan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldelor.extendedcalendarview.CalendarProvider;
import com.veldavan.android.AppTestBase;
import com.veldavan.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

/** The list of a day's events. */
public class ListEventsActivityTest extends AppTestBase {

    private int rowsOn(Calendar day) {
        // The event column holds the type, '*' and the ddMMyyyy date, so a LIKE pattern of '%'
        // plus the date matches every event type on that day; "4*" plus the date is one match.
        Cursor c = app.getContentResolver().query(CalendarProvider.CONTENT_URI, null, "event Like ?",
                new String[] {"%" + ddMMyyyy(day)}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private ListEventsActivity open(Calendar day, String token) {
        // The day goes in as milliseconds, so the exact value can later be compared with what the
        // screen forwards to AddEventActivity.
        Intent intent = new Intent(app, ListEventsActivity.class).putExtra("DATE", day.getTimeInMillis()).putExtra("TOKEN", token);
        // setup runs create, start and resume, so the adapter is already filled when the test
        // reads it.
        return Robolectric.buildActivity(ListEventsActivity.class, intent).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void dayListShowsItsEventsWithHintsAndOpensAddAndView() throws Exception {
        String token = signedIn("Ana");
        Calendar day = noon(10);
        // Each pair is a type number and its comment; type 1 is the one shown below as "Cycle
        // Start" with its own icon.
        for (String[] e : new String[][] {{"1", "Day one"}, {"4", "Dentist"}}) {
            post("calevents.php", "session_token", token, "action", "add", "day", "10",
                    "month", "" + (day.get(Calendar.MONTH) + 1), "year", "" + day.get(Calendar.YEAR), "type", e[0], "data", e[1]);
        }
        // the calendar of the main screen stores the month's events
        Robolectric.buildActivity(MainTabHostActivity.class).setup();
        // The main screen stores the month's events asynchronously, and opening the list before
        // both rows exist would show too few.
        waitFor(() -> rowsOn(day) == 2);

        ListEventsActivity list = open(day, token);
        ListView rows = (ListView) list.findViewById(R.id.listView);
        assertEquals(2, rows.getAdapter().getCount());
        View start = rows.getAdapter().getView(0, null, rows);
        assertEquals("Cycle Start", text(start, R.id.eventType));
        assertEquals("Day one", text(start, R.id.eventComment));
        assertEquals(R.drawable.menstruacion,
                shadowOf(((ImageView) start.findViewById(R.id.eventIcon)).getDrawable()).getCreatedFromResId());
        assertEquals("Dentist", text(rows.getAdapter().getView(1, null, rows), R.id.eventComment));
        // A cycle-start event on the day brings up hint panel 3 with its title, while panel 2
        // stays gone.
        assertEquals(View.VISIBLE, list.findViewById(R.id.eventNote3).getVisibility());
        assertEquals("Cycle start", text(list.findViewById(R.id.eventNote3), R.id.hintTitle3));
        assertEquals(View.GONE, list.findViewById(R.id.eventNote2).getVisibility());

        list.findViewById(R.id.addEvent).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(AddEventActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(day.getTimeInMillis(), add.getLongExtra("DATE", 0));

        // Position 1 is the second row, so the extras must carry type 4, its comment, and the key
        // made of the type, '*' and the date.
        rows.performItemClick(null, 1, 1);
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(ViewEventActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(4, view.getIntExtra("EVENT_TYPE", 0));
        assertEquals("Dentist", view.getStringExtra("COMMENT"));
        assertEquals("4*" + ddMMyyyy(day), view.getStringExtra("KEY"));
        assertEquals(token, view.getStringExtra("TOKEN"));
    }

    @Test
    public void threeCycleEventsHideTheAddButton() throws Exception {
        String token = signedIn("Ana");
        Calendar day = noon(20);
        // cycle start, end of period and ovulation, then a prediction beyond the three
        for (int type : new int[] {1, 10, 3, 2}) {
            ContentValues row = new ContentValues();
            row.put("event", type + "*" + ddMMyyyy(day));
            // The color column gets the same number as the event type.
            row.put("color", type);
            row.put("start", day.getTimeInMillis());
            app.getContentResolver().insert(CalendarProvider.CONTENT_URI, row);
        }

        ListEventsActivity list = open(day, token);
        // Four rows were inserted for the day, but only three appear in the list.
        assertEquals(3, ((ListView) list.findViewById(R.id.listView)).getAdapter().getCount());
        // INVISIBLE, not GONE, is what the screen sets once three cycle events are present.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.addEvent).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.eventNote1).getVisibility());
    }
}
