/*
 * Tests AddEventActivity opened for one day through the DATE (milliseconds) and TOKEN extras.
 * Tapping a type sets its check icon. Adding sends the event to the server, writes a
 * CalendarProvider row keyed by type and day with the type as its colour, shows a toast and
 * finishes the screen. ListEventsActivity then lists that row. Types already present on the day
 * are dimmed to alpha 0.5 and ignore taps. Adding with no type shows PICK_A_TYPE and keeps the
 * screen open, as does a screen opened without a day.
 */
package com.veldavan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldelor.extendedcalendarview.CalendarProvider;
import com.veldavan.android.AppTestBase;
import com.veldavan.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Adding an event for a day. */
public class AddEventActivityTest extends AppTestBase {

    private static final String PICK_A_TYPE = "Please, select one type of event (eg: Cycle Start, Doctor's appointment, ...)";

    /** The 15th of this month, as the calendar hands a day over. */
    private static Calendar day() {
        // noon(15) is day 15 of the current month. Both the provider key and the server month are
        // derived from it.
        return noon(15);
    }

    private static String dayKey(String type) {
        // The provider's event column is the type code, a '*', then the day as ddMMyyyy.
        return type + "*" + ddMMyyyy(day());
    }

    private AddEventActivity open(String token) {
        Intent intent = new Intent(app, AddEventActivity.class).putExtra("DATE", day().getTimeInMillis()).putExtra("TOKEN", token);
        return Robolectric.buildActivity(AddEventActivity.class, intent).setup().get();
    }

    /**
     * Robolectric records which resource a drawable was created from. Comparing those ids tells
     * the check_on icon from the plain check icon.
     */
    private static int checkIcon(AddEventActivity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void addedEventIsStoredAndGreysItsTypeOut() throws Exception {
        String token = signedIn("Ana");
        AddEventActivity screen = open(token);
        screen.findViewById(R.id.ginecologo_button).performClick();
        assertEquals(R.drawable.check_on, checkIcon(screen, R.id.check_ginecologo));
        ((EditText) screen.findViewById(R.id.eventText)).setText("Check-up at 9");
        screen.findViewById(R.id.addEvent).performClick();

        waitFor(screen::isFinishing);
        assertEquals("Event successfully added", ShadowToast.getTextOfLatestToast());
        // The row is looked up by its type-and-day key. Colour holds the type code, here 4 for the
        // doctor's appointment.
        Cursor row = app.getContentResolver().query(CalendarProvider.CONTENT_URI, new String[] {"description", "color"},
                "event=?", new String[] {dayKey("4")}, null);
        assertTrue(row.moveToNext());
        assertEquals("Check-up at 9", row.getString(0));
        assertEquals(4, row.getInt(1));
        row.close();
        Calendar d = day();
        JSONObject list = post("calevents.php", "session_token", token, "action", "list",
                "month", "" + (d.get(Calendar.MONTH) + 1), "year", "" + d.get(Calendar.YEAR));
        JSONArray items = list.getJSONObject("events").getJSONArray((d.get(Calendar.MONTH) + 1) + "-" + d.get(Calendar.YEAR));
        // The server returns the comment form-encoded, spaces as '+'. The whole object is
        // compared, so any added field or change in field order fails the test.
        assertEquals("{\"dia\":\"15\",\"tipoalerta\":\"4\",\"data\":\"Check-up+at+9\"}", items.getJSONObject(0).toString());

        Intent dayList = new Intent(app, ListEventsActivity.class).putExtra("DATE", d.getTimeInMillis()).putExtra("TOKEN", token);
        ListView rows = (ListView) Robolectric.buildActivity(ListEventsActivity.class, dayList).setup().get()
                .findViewById(R.id.listView);
        assertEquals(1, rows.getAdapter().getCount());
        // getView with a null convertView inflates a fresh row, so its two text fields show
        // exactly what the adapter binds.
        View shown = rows.getAdapter().getView(0, null, rows);
        assertEquals("Doctor's appointment", ((TextView) shown.findViewById(R.id.eventType)).getText().toString());
        assertEquals("Check-up at 9", ((TextView) shown.findViewById(R.id.eventComment)).getText().toString());

        AddEventActivity again = open(token);
        // On a second screen for the same day, type 4 is dimmed and its icon swapped for the
        // disabled drawable. Types not yet used, such as otro, keep full alpha.
        assertEquals(0.5f, again.findViewById(R.id.ginecologo_button).getAlpha(), 0f);
        assertEquals(R.drawable.citaginecologica_disable,
                shadowOf(((ImageView) again.findViewById(R.id.icon2)).getDrawable()).getCreatedFromResId());
        assertEquals(1f, again.findViewById(R.id.otro_button).getAlpha(), 0f);
    }

    @Test
    public void typeAlreadyOnTheDayIgnoresClicksAndAddWithoutTypeWarns() throws Exception {
        String token = signedIn("Ana");
        // Writing directly to the provider puts a type-1 entry on the day without going through
        // the server.
        ContentValues start = new ContentValues();
        start.put("event", dayKey("1"));
        start.put("color", 1);
        app.getContentResolver().insert(CalendarProvider.CONTENT_URI, start);

        AddEventActivity screen = open(token);
        // The dimmed button shows that type 10 (finperiodo) counts as taken once type 1 is on the
        // day.
        assertEquals(0.5f, screen.findViewById(R.id.finperiodo_button).getAlpha(), 0f);
        screen.findViewById(R.id.menstruacion_button).performClick();
        screen.findViewById(R.id.finperiodo_button).performClick();
        // Both taps were ignored: neither check icon changed to check_on.
        assertEquals(R.drawable.check, checkIcon(screen, R.id.check_menstruacion));
        assertEquals(R.drawable.check, checkIcon(screen, R.id.check_finperiodo));

        screen.findViewById(R.id.addEvent).performClick();
        // No type was selected, so the warning toast appears and nothing is sent.
        assertEquals(PICK_A_TYPE, ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // without a day every type is greyed out, so nothing is sent
        AddEventActivity noDay = Robolectric.buildActivity(AddEventActivity.class,
                new Intent(app, AddEventActivity.class).putExtra("TOKEN", token)).setup().get();
        // Without a DATE extra, taps are ignored just as on a day where every type is taken.
        noDay.findViewById(R.id.finperiodo_button).performClick();
        noDay.findViewById(R.id.addEvent).performClick();
        assertEquals(R.drawable.check, checkIcon(noDay, R.id.check_finperiodo));
        assertFalse(noDay.isFinishing());
    }
}
