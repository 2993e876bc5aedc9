/*
 * Exercises the calendar tab of the main activity: events are posted to calevents.php, the
 * activity is opened, and the tests read the grid's Day cells and the CalendarProvider rows the
 * fragment writes. Further tests feed a list answer straight into the fragment to check how it
 * replaces stored rows for one month and hides empty messages, and cover premium membership
 * trimming the menu, the rate dialog's resume counter and logout when a month load is refused.
 * openMain sets the main, fragment and calendar fields that every grid helper reads, so it must
 * run before any of them.
 */
package com.veldavan.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.daldelor.extendedcalendarview.CalendarProvider;
import com.daldelor.extendedcalendarview.Day;
import com.daldelor.extendedcalendarview.Event;
import com.daldelor.extendedcalendarview.ExtendedCalendarView;
import com.veldavan.android.AppTestBase;
import com.veldavan.android.R;
import com.veldavan.android.http.MujerAlertaResponse;
import com.veldavan.android.ui.AddEventActivity;
import com.veldavan.android.ui.ListEventsActivity;
import com.veldavan.android.ui.MainTabHostActivity;
import com.veldavan.android.ui.MujerAlertaLoginActivity;
import com.veldavan.android.ui.WelcomeActivity;
import com.veldavan.android.ui.models.MenuM;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The calendar screen of the main screen against the backend stand-in. */
public class MainCalendarFragmentTest extends AppTestBase {

    private MainTabHostActivity main;
    private MainCalendarFragment fragment;
    private ExtendedCalendarView calendar;

    /**
     * setup runs create, start and resume; the fragments are read only afterwards, when they are
     * attached.
     */
    private void openMain(ActivityController<MainTabHostActivity> controller) {
        main = controller.setup().get();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainCalendarFragment) {
                fragment = (MainCalendarFragment) f;
            }
        }
        // If no attached fragment is a MainCalendarFragment, fragment stays null and this line
        // throws.
        calendar = (ExtendedCalendarView) fragment.getView().findViewById(R.id.calendar_view);
    }

    private static void addEvent(String token, Calendar month, int day, String type, String comment) throws Exception {
        // Month goes out 1-based because Calendar.MONTH counts from 0: March is MONTH 2 and is
        // sent as "3".
        post("calevents.php", "session_token", token, "action", "add", "day", "" + day,
                "month", "" + (month.get(Calendar.MONTH) + 1), "year", "" + month.get(Calendar.YEAR),
                "type", type, "data", comment);
    }

    /** "type*dd-MM-yyyy", the key the calendar stores each event under. */
    private static String key(String type, int day, Calendar month) {
        // Example: type "4", day 3, November 2030 gives "4*03-11-2030", with day and month padded
        // to two digits.
        return String.format("%s*%02d-%02d-%04d", type, day, month.get(Calendar.MONTH) + 1, month.get(Calendar.YEAR));
    }

    private Set<String> storedKeys() {
        Set<String> keys = new HashSet<String>();
        // Reads only the event column of every stored row; the set drops duplicates and order.
        Cursor c = app.getContentResolver().query(CalendarProvider.CONTENT_URI, new String[] {"event"}, null, null, null);
        while (c.moveToNext()) {
            keys.add(c.getString(0));
        }
        c.close();
        return keys;
    }

    private GridView grid() {
        // Child 2 of the calendar view is used as the day grid; child 0 is the header whose third
        // child is clicked as next-month below, and child 1 is the weekday row that fling targets.
        return (GridView) calendar.getChildAt(2);
    }

    private int position(int day) {
        // Returns the first position whose day number matches and skips null items; cell then also
        // reports the month, so a padding day from a neighbouring month is told apart.
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            Day d = (Day) grid().getAdapter().getItem(i);
            if (d != null && d.getDay() == day) {
                return i;
            }
        }
        throw new AssertionError("no day " + day);
    }

    /** The shown month's day cell: its month (0-based) and the types marked on it. */
    private String cell(int day) {
        Day d = (Day) grid().getAdapter().getItem(position(day));
        List<Integer> types = new ArrayList<Integer>();
        for (Event e : d.getEvents()) {
            types.add(e.getColor());
        }
        // The colour of each event is reported as its type; a day in April holding one event of
        // colour 1 gives "3:[1]".
        return d.getMonth() + ":" + types;
    }

    private Intent tap(int day) {
        // No view is passed and the position doubles as the id; the started activity is then read
        // from the shadow, or null if the tap started none.
        grid().performItemClick(null, position(day), position(day));
        return shadowOf(main).getNextStartedActivity();
    }

    /** A horizontal fling over the weekday names, which take no touches themselves. */
    private void fling(float fromX, float toX) {
        View row = calendar.getChildAt(1);
        // y is the middle of the weekday row in the parent's coordinates: the calendar's top plus
        // the row's top within the calendar.
        float y = calendar.getTop() + row.getTop() + row.getHeight() / 2f;
        View root = (View) calendar.getParent();
        long t = SystemClock.uptimeMillis();
        // Down, a midpoint move and up over 100 ms make one swipe; fromX below toX moves to the
        // right, which the test expects to show the previous month.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void monthLoadsOntoTheGridAndDaysOpenTheirScreens() throws Exception {
        String token = signedIn("Ana");
        Calendar now = Calendar.getInstance();
        Calendar prev = (Calendar) now.clone();
        // Pinned to day 1 so adding months never clamps a day such as the 31st; prev is the month
        // before now and next, two months after prev, is the month after now.
        prev.set(Calendar.DAY_OF_MONTH, 1);
        prev.add(Calendar.MONTH, -1);
        Calendar next = (Calendar) prev.clone();
        next.add(Calendar.MONTH, 2);
        addEvent(token, now, 10, "1", "First day");
        addEvent(token, prev, 8, "5", "");
        addEvent(token, next, 12, "4", "Doctor");
        openMain(Robolectric.buildActivity(MainTabHostActivity.class));

        int month = now.get(Calendar.MONTH);
        // Waits until the posted event for the 10th appears, which means the current month's
        // answer has been applied to the grid.
        waitFor(() -> cell(10).equals(month + ":[1]"));
        // the stand-in's period days (after the start) and ovulation (14 days before the prediction)
        assertEquals(month + ":[9]", cell(11));
        assertEquals(month + ":[3]", cell(24));
        assertTrue(storedKeys().containsAll(Arrays.asList(key("1", 10, now), key("9", 13, now), key("3", 24, now))));
        TextView message = (TextView) fragment.getView().findViewById(R.id.txt_msjone);
        assertTrue(message.getText().toString().startsWith("Your next cycle"));

        // Only the 10th, which holds a posted event, opens the event list with the token and that
        // day's time in millis; the 11th, carrying only a period mark, and the empty 2nd open the
        // add screen.
        Intent list = tap(10);
        assertEquals(ListEventsActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(token, list.getStringExtra("TOKEN"));
        Calendar tapped = Calendar.getInstance();
        tapped.setTimeInMillis(list.getLongExtra("DATE", 0));
        assertEquals(10, tapped.get(Calendar.DAY_OF_MONTH));
        assertEquals(AddEventActivity.class.getName(), tap(11).getComponent().getClassName());
        assertEquals(AddEventActivity.class.getName(), tap(2).getComponent().getClassName());

        fling(60, 260);
        // The swipe loads the previous month, and its event is both drawn and stored under its
        // padded key.
        waitFor(() -> cell(8).equals(prev.get(Calendar.MONTH) + ":[5]"));
        assertTrue(storedKeys().contains(key("5", 8, prev)));

        View nextButton = ((ViewGroup) calendar.getChildAt(0)).getChildAt(2);
        // Two clicks from the previous month land on next, one month after now.
        nextButton.performClick();
        nextButton.performClick();
        waitFor(() -> cell(12).equals(next.get(Calendar.MONTH) + ":[4]"));
        assertTrue(storedKeys().contains(key("4", 12, next)));
        // the next cycle is predicted 28 days after the start on the 10th
        Calendar predicted = (Calendar) now.clone();
        predicted.set(Calendar.DAY_OF_MONTH, 10);
        // 10 + 28 exceeds any month's length, so the prediction always falls in the month after
        // now: from the 10th of a 30-day month it lands on the 8th of next.
        predicted.add(Calendar.DAY_OF_MONTH, 28);
        assertEquals(next.get(Calendar.MONTH) + ":[2]", cell(predicted.get(Calendar.DAY_OF_MONTH)));
    }

    @Test
    public void listAnswerPadsTheMonthKeyAndHidesEmptyMessages() throws Exception {
        signedIn("Ana");
        openMain(Robolectric.buildActivity(MainTabHostActivity.class));
        TextView message = (TextView) fragment.getView().findViewById(R.id.txt_msjone);
        // Waits for the first month load's message before inserting rows, so that load cannot
        // overwrite them afterwards.
        waitFor(() -> message.getText().length() > 0);
        for (String stored : new String[] {"4*03-01-2030", "4*03-11-2030"}) {
            ContentValues row = new ContentValues();
            row.put("event", stored);
            row.put("color", 4);
            app.getContentResolver().insert(CalendarProvider.CONTENT_URI, row);
        }

        // Calling onLoadFinished directly with a null loader hands the fragment a list answer
        // whose month key "1-2030" is unpadded.
        fragment.onLoadFinished(null, new MujerAlertaResponse("{\"success\":true,"
                + "\"events\":{\"1-2030\":[{\"dia\":\"5\",\"tipoalerta\":\"6\",\"data\":\"a%20b\"}]},"
                + "\"messages\":{\"message1\":\"\",\"message2\":\"\"}}", 200));

        Set<String> keys = storedKeys();
        // January's old row is replaced; November ("...11-2030" also ends in "1-2030") is kept
        assertFalse(keys.contains("4*03-01-2030"));
        assertTrue(keys.contains("4*03-11-2030"));
        // The new row is stored under the padded key built from day "5", type "6" and the January
        // key.
        assertTrue(keys.contains("6*05-01-2030"));
        // Both messages are empty, so the message card is hidden.
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.card_view).getVisibility());

        // a later month with a message shows the card again
        fragment.onLoadFinished(null, new MujerAlertaResponse("{\"success\":true,\"events\":{},"
                + "\"messages\":{\"message1\":\"Hello\",\"message2\":\"\"}}", 200));
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.card_view).getVisibility());
    }

    @Test
    public void premiumMembershipIsStoredAndRemovesTheAdsRow() throws Exception {
        signedIn("Ana");
        String email = app.getSharedPreferences("MujerAlertaPrefs", Context.MODE_PRIVATE).getString("email", null);
        // Premium is set on the backend for the e-mail saved at sign-in, before the activity opens
        // and asks for it.
        backend.setPremium(email, true);
        openMain(Robolectric.buildActivity(MainTabHostActivity.class));

        waitFor(() -> "premium".equals(app.getSharedPreferences("com.veldavan.android", Context.MODE_PRIVATE)
                .getString("membresia", "")));
        // settle lets the menu rebuild after the membership is stored; listMenu is static, so it
        // is read only after that.
        settle();
        assertEquals(4, MainTabHostActivity.listMenu.size());
        for (MenuM row : MainTabHostActivity.listMenu) {
            assertFalse("Remove Ads".equals(row.name));
        }
    }

    /**
     * Counts dialogs that are still showing and whose title matches the rate string; other alert
     * dialogs are not counted.
     */
    private int rateDialogsShown() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && app.getString(R.string.rate_dialog_title).equals(shadowOf((AlertDialog) d).getTitle().toString())) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void rateDialogShowsOnTheSixthResume() throws Exception {
        signedIn("Ana");
        ActivityController<MainTabHostActivity> controller = Robolectric.buildActivity(MainTabHostActivity.class);
        openMain(controller);
        // setup gives the first resume and these four pause-resume pairs bring it to five; no
        // dialog shows yet though the stored counter already reads 6, and the next resume shows
        // it.
        for (int resume = 2; resume <= 5; resume++) {
            controller.pause().resume();
        }
        assertEquals(0, rateDialogsShown());
        assertEquals(6, app.getSharedPreferences("datospt", Context.MODE_PRIVATE).getInt("contadorPop", 0));
        controller.pause().resume();
        assertEquals(1, rateDialogsShown());
    }

    @Test
    public void unauthorizedMonthLogsOut() throws Exception {
        signedIn("Ana");
        openMain(Robolectric.buildActivity(MainTabHostActivity.class));
        settle();
        // Clears activities started so far, so the check below sees only the one started by the
        // logout.
        shadowOf(main).clearNextStartedActivities();
        // the session ends on the server's side: the next month's list answers "Unauthorized"
        app.getSharedPreferences("SESSION", Context.MODE_PRIVATE).edit().putString("TOKEN", "stale").commit();
        ((ViewGroup) calendar.getChildAt(0)).getChildAt(2).performClick();

        // A refused month load finishes the activity, opens the welcome screen and leaves no
        // access token.
        waitFor(() -> main.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(MujerAlertaLoginActivity.getAccessToken(app));
    }
}
