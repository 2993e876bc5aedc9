/*
 * Tests MujerAlertaDataBase.notificationsFromServer, which hands the server's notifications as a
 * JSONArray, or null, to a listener. The first test adds a cycle start ten days ago, an
 * appointment in two days, and enables alert type 1. It expects three entries in this order:
 * prediction, ovulation, appointment. The second test shows that an unknown stored token yields
 * null.
 */
package com.veldavan.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.veldavan.android.AppTestBase;

import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Test;

public class NotificationsTest extends AppTestBase {

    /** Asks for her notifications and waits for the listener: what it was given. */
    private JSONArray notifications() {
        // A separate flag is needed because null is a valid answer, so waiting on the value alone
        // could not tell "answered null" from "not called yet". Atomics make values set on another
        // thread visible here.
        AtomicReference<JSONArray> got = new AtomicReference<JSONArray>();
        AtomicBoolean called = new AtomicBoolean();
        MujerAlertaDataBase.getInstance(app).notificationsFromServer(data -> {
            got.set(data);
            called.set(true);
        });
        waitFor(called::get);
        return got.get();
    }

    /** The stand-in's notifications for her alerts and appointments reach the listener. */
    @Test
    public void herNotificationsReachTheListener() throws Exception {
        String t = signedIn("Flor");
        LocalDate start = LocalDate.now().minusDays(10);
        LocalDate appointment = LocalDate.now().plusDays(2);
        post("calevents.php", "session_token", t, "action", "add", "year", "" + start.getYear(),
                "month", "" + start.getMonthValue(), "day", "" + start.getDayOfMonth(), "type", "1", "data", "");
        post("calevents.php", "session_token", t, "action", "add", "year", "" + appointment.getYear(),
                "month", "" + appointment.getMonthValue(), "day", "" + appointment.getDayOfMonth(), "type", "4",
                "data", "Dr. Ruiz");
        post("alerts.php", "session_token", t, "update", "1", "type", "1", "enable", "1");

        JSONArray list = notifications();
        assertEquals(3, list.length());
        assertEquals("prediction", list.getJSONObject(0).getString("type"));
        // The prediction falls 28 days after the cycle start, in LocalDate's ISO yyyy-MM-dd form.
        assertEquals(start.plusDays(28).toString(), list.getJSONObject(0).getString("date"));
        assertEquals("ovulation", list.getJSONObject(1).getString("type"));
        assertEquals("appointment", list.getJSONObject(2).getString("type"));
        // The appointment message ends with ": " followed by the event's comment.
        assertTrue(list.getJSONObject(2).getString("message").endsWith(": Dr. Ruiz"));
    }

    /** A token the stand-in does not know gives the listener null. */
    @Test
    public void unknownTokenGivesNull() {
        // commit() writes synchronously, so the token is in place before the request reads it.
        app.getSharedPreferences("SESSION", Context.MODE_PRIVATE).edit().putString("TOKEN", "unknown").commit();
        assertNull(notifications());
    }
}
