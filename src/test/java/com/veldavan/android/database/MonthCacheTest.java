/*
 * Tests MujerAlertaDataBase.loadEventsFor. Its listener is called first with the month from the
 * local cache and later with the month fetched from the server, or with null when the server
 * refuses or cannot be reached. Every call is appended to delivered in arrival order, so the tests
 * read deliveries by position. Day keys have the form ddMMyyyy, month-cache keys MMyyyy, and
 * MAEvent.getKey gives month-year without padding. The last test round-trips MAEvent through JSON
 * and checks which inputs fromJSON rejects.
 */
package com.veldavan.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veldavan.android.AppTestBase;
import com.veldavan.android.model.MAEvent;
import com.veldavan.android.model.MAEventType;
import com.veldavan.android.webservice.WSConfiguration;

import org.json.JSONObject;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The month cache of MujerAlertaDataBase, and the MAEvent/MAEventType JSON it stores. */
public class MonthCacheTest extends AppTestBase {

    /**
     * JUnit builds a new test object for each test method, so every test starts with an empty
     * list.
     */
    private final List<HashMap<String, ArrayList<MAEvent>>> delivered = new ArrayList<HashMap<String, ArrayList<MAEvent>>>();

    private void load(int month, int year) {
        MujerAlertaDataBase.loadEventsFor(app, month, year, new OnEventsFetched() {
            @Override
            public void onEventsForDate(HashMap<String, ArrayList<MAEvent>> eventsMap, int m, int y) {
                // The month and year arguments are ignored. A null map is appended as well, which
                // is how failures show up.
                delivered.add(eventsMap);
            }
        });
    }

    private static MAEvent event(int day, int month, int year, MAEventType type) {
        MAEvent e = new MAEvent();
        e.setDate(day, month, year);
        e.setType(type);
        return e;
    }

    /**
     * Asserts exactly one event on the date and returns its type. It throws NullPointerException
     * if the date is absent from the map.
     */
    private static MAEventType only(HashMap<String, ArrayList<MAEvent>> map, String date) {
        assertEquals(1, map.get(date).size());
        return map.get(date).get(0).getType();
    }

    @Test
    public void cachedMonthFirstThenServerMonthStoredPerDayWithComments() throws Exception {
        String token = signedIn("Lia");
        // The server expands this type-1 entry: the assertions expect MENSTRUACION on the 5th and
        // SANGRADO on the 6th. The type-10 entry on the 20th reads back as FINPERIODO.
        post("calevents.php", "session_token", token, "action", "add", "day", "5", "month", "3", "year", "2030",
                "type", "1", "data", "start");
        post("calevents.php", "session_token", token, "action", "add", "day", "20", "month", "3", "year", "2030",
                "type", "10", "data", "");
        MujerAlertaDataBase db = MujerAlertaDataBase.getInstance(app);
        // Stored only in the local cache. The server never sees the 25th.
        db.saveEvent(event(25, 3, 2030, MAEventType.OTRO));

        load(3, 2030);
        // The cached delivery has already arrived when load returns; the server's delivery is
        // still pending.
        assertEquals(1, delivered.size());
        assertEquals(MAEventType.OTRO, only(delivered.get(0), "25032030"));

        waitFor(() -> delivered.size() == 2);
        HashMap<String, ArrayList<MAEvent>> server = delivered.get(1);
        assertEquals(MAEventType.MENSTRUACION, only(server, "05032030"));
        assertEquals("start", server.get("05032030").get(0).getData());
        assertEquals(MAEventType.SANGRADO, only(server, "06032030"));
        assertEquals(MAEventType.FINPERIODO, only(server, "20032030"));
        // the server's month replaced the cached one
        assertFalse(server.containsKey("25032030"));
        // The server's month has been written back into the cache both per day and per month.
        assertEquals(MAEventType.MENSTRUACION, db.loadLocalEventsForDay("05032030").get(0).getType());
        // The cached month now has exactly the server's days, so the locally saved 25th is gone.
        assertEquals(server.keySet(), db.loadLocalEventsForMonth("032030").keySet());
    }

    @Test
    public void refusedOrFailedFetchDeliversNullAfterTheCache() throws Exception {
        signedIn("Lia");
        // a month the server refuses: nothing cached, so only the failure comes
        load(13, 2030);
        // With nothing cached for this month, the single delivery is the null failure.
        waitFor(() -> delivered.size() == 1);
        assertNull(delivered.get(0));
        delivered.clear();

        MujerAlertaDataBase.getInstance(app).saveEvent(event(25, 3, 2030, MAEventType.OTRO));
        // Binding port 0 and closing the socket leaves a port that nothing listens on, so the next
        // fetch fails to connect.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        System.setProperty(WSConfiguration.BASE_URL_PROPERTY, "http://127.0.0.1:" + closedPort + "/json/");

        load(3, 2030);
        waitFor(() -> delivered.size() == 2);
        // The cached 25th still arrives first; the failed fetch follows as null.
        assertTrue(delivered.get(0).containsKey("25032030"));
        assertNull(delivered.get(1));
    }

    @Test
    public void eventJsonKeepsDateTypeAndCommentAndRejectsUnknownTypes() throws Exception {
        // Code 8 is left out on purpose; it is checked below as a type fromJSON rejects.
        int[] codes = {1, 2, 3, 4, 5, 6, 7, 9, 10};
        for (int code : codes) {
            MAEvent e = event(31, 12, 2030, MAEventType.withType(code));
            e.setData("note " + code);
            MAEvent back = MAEvent.fromJSON(e.toJSON());
            assertEquals(code, back.getType().getType());
            assertEquals("31122030", back.getDate());
            assertEquals("note " + code, back.getData());
            // getKey is the month without padding, a dash and the year. For example, 31 December
            // 2030 gives "12-2030".
            assertEquals("12-2030", back.getKey());
        }
        assertNull(MAEvent.fromJSON(new JSONObject().put("type", 8).put("date", "31122030")));
        // without a type the event reads as NONE (code 0), which is not a stored type
        assertNull(MAEvent.fromJSON(new JSONObject().put("date", "31122030")));
        // A type without a date is rejected as well.
        assertNull(MAEvent.fromJSON(new JSONObject().put("type", 4)));
        // An event with no date or type serialises to null rather than to an empty object.
        assertNull(new MAEvent().toJSON());
    }
}
