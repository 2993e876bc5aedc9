/*
 * Drives the single-event screen for a type 6 event on the day given by noon(12). storeLocally
 * inserts the provider row and sets key, open passes the token, date, type, comment and key as
 * extras, and localComment and serverComment read the outcome back from the provider and from the
 * list action of calevents.php. storeLocally must run before open, because open sends key. One
 * test edits and then deletes an event that exists on both sides; the other deletes an event the
 * server never had and expects the local row to stay.
 */
package com.veldavan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import com.daldelor.extendedcalendarview.CalendarProvider;
import com.veldavan.android.AppTestBase;
import com.veldavan.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.util.Calendar;

/** Editing and deleting an event. */
public class ViewEventActivityTest extends AppTestBase {

    private final Calendar day = noon(12);
    /**
     * Set by storeLocally and read by open and localComment; null until then.
     */
    private String key;

    /** A symptoms event on the 12th of this month, stored locally as the calendar stores it. */
    private void storeLocally(String comment) {
        // The key is the type, '*' and the ddMMyyyy date, the same form the list screen passes on.
        key = "6*" + ddMMyyyy(day);
        ContentValues row = new ContentValues();
        row.put("event", key);
        row.put("color", 6);
        row.put("description", comment);
        row.put("start", day.getTimeInMillis());
        app.getContentResolver().insert(CalendarProvider.CONTENT_URI, row);
    }

    private ViewEventActivity open(String token, String comment) {
        Intent intent = new Intent(app, ViewEventActivity.class).putExtra("TOKEN", token)
                .putExtra("DATE", day.getTimeInMillis()).putExtra("EVENT_TYPE", 6)
                .putExtra("COMMENT", comment).putExtra("KEY", key);
        return Robolectric.buildActivity(ViewEventActivity.class, intent).setup().get();
    }

    /** The local row's comment, or null when the row is gone. */
    private String localComment() {
        Cursor c = app.getContentResolver().query(CalendarProvider.CONTENT_URI, new String[] {"description"},
                "event=?", new String[] {key}, null);
        // An empty cursor makes moveToNext false, which gives null for a deleted row.
        String comment = c.moveToNext() ? c.getString(0) : null;
        c.close();
        return comment;
    }

    /** The stand-in's comment of the symptoms event on the 12th, or null when there is none. */
    private String serverComment(String token) throws Exception {
        String month = "" + (day.get(Calendar.MONTH) + 1);
        // The list reply groups events under a key made of the month number, a hyphen and the
        // year.
        JSONArray items = post("calevents.php", "session_token", token, "action", "list", "month", month,
                "year", "" + day.get(Calendar.YEAR)).getJSONObject("events").getJSONArray(month + "-" + day.get(Calendar.YEAR));
        for (int i = 0; i < items.length(); i++) {
            JSONObject e = items.getJSONObject(i);
            // Events are matched by day "12" and type "6", both compared as strings.
            if ("12".equals(e.getString("dia")) && "6".equals(e.getString("tipoalerta"))) {
                // The data field comes back URL-encoded, so it is decoded as UTF-8 before it is
                // compared with the typed comment.
                return URLDecoder.decode(e.getString("data"), "UTF-8");
            }
        }
        return null;
    }

    private void confirmDelete(ViewEventActivity screen) {
        screen.findViewById(R.id.removeEvent).performClick();
        // The latest AlertDialog is the confirmation opened by the remove click.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void editedCommentAndDeletionReachServerAndLocalRow() throws Exception {
        String token = signedIn("Ana");
        storeLocally("Headache");
        // The same event is added on the server too, so that both the edit and the delete have
        // something to change there.
        post("calevents.php", "session_token", token, "action", "add", "day", "12", "month", "" + (day.get(Calendar.MONTH) + 1),
                "year", "" + day.get(Calendar.YEAR), "type", "6", "data", "Headache");

        ViewEventActivity edit = open(token, "Headache");
        // Type 6 is shown as "Symptoms/Pain".
        assertEquals("Symptoms/Pain", ((TextView) edit.findViewById(R.id.eventType)).getText().toString());
        EditText comment = (EditText) edit.findViewById(R.id.editEventComment);
        assertEquals("Headache", comment.getText().toString());
        comment.setText("Headache, better now");
        edit.findViewById(R.id.saveEvent).performClick();
        // The screen finishes only after the server has replied, so finishing marks completion.
        waitFor(edit::isFinishing);
        assertEquals("Event successfully modified.", ShadowToast.getTextOfLatestToast());
        assertEquals("Headache, better now", localComment());
        assertEquals("Headache, better now", serverComment(token));

        // Reopened with the edited comment, matching what the local row now holds.
        ViewEventActivity delete = open(token, "Headache, better now");
        confirmDelete(delete);
        waitFor(delete::isFinishing);
        assertEquals("Event successfully deleted.", ShadowToast.getTextOfLatestToast());
        assertNull(localComment());
        assertNull(serverComment(token));
    }

    @Test
    public void refusedDeleteShowsTheServerMessageAndKeepsTheRow() throws Exception {
        String token = signedIn("Ana");
        // Stored only locally; the server has no such event, so it refuses the delete.
        storeLocally("Cramps");

        ViewEventActivity screen = open(token, "Cramps");
        confirmDelete(screen);
        // A refused delete leaves the screen open, so the test waits for the toast instead.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("There is no such event on that day.", ShadowToast.getTextOfLatestToast());
        assertEquals("Cramps", localComment());
        assertFalse(screen.isFinishing());
    }
}
