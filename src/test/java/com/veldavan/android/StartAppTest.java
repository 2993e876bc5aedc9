/*
 * Walks a new user through the app under Robolectric, starting from the launcher intent. She goes
 * from the welcome screen to registration, confirms the result dialog, goes back to the welcome
 * screen to log in, and ends on the main tab host. Each screen change is followed by reading the
 * intent the previous activity started and building that activity with it. waitFor and settle let
 * background requests finish between steps. An event added directly on the server for day 1 of the
 * current month, with type 4, must then appear on the calendar grid with colour 4.
 */
package com.veldavan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.daldelor.extendedcalendarview.Day;
import com.daldelor.extendedcalendarview.ExtendedCalendarView;
import com.veldavan.android.ui.MainTabHostActivity;
import com.veldavan.android.ui.MujerAlertaLoginActivity;
import com.veldavan.android.ui.MujerAlertaRegistrationActivity;
import com.veldavan.android.ui.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/** From the launcher, as a new user: register, log in, and see her events on the calendar. */
public class StartAppTest extends AppTestBase {

    /**
     * getNextStartedActivity removes the intent from the queue, so each start can be followed only
     * once. The class check makes a wrong navigation fail here, not later with a cast error.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Fails with ClassCastException if the id does not belong to an EditText.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void registerThenLogInThenSeeHerEvents() throws Exception {
        // The same address is used to register and then to log in, so both steps act on one
        // account.
        String email = newEmail();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();

        welcome.findViewById(R.id.registerTextLink).performClick();
        MujerAlertaRegistrationActivity register = next(welcome, MujerAlertaRegistrationActivity.class);
        type(register, R.id.nombre, "Lucia");
        type(register, R.id.apellido, "Test");
        type(register, R.id.email, email);
        type(register, R.id.password, "secret1");
        type(register, R.id.repeatPassword, "secret1");
        register.findViewById(R.id.registerButton).performClick();
        // Registration first shows a ProgressDialog. The wait ends only when the latest dialog is
        // a different, non-null one: the result dialog whose positive button is pressed next. The
        // null check is needed because instanceof is false for null.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's click handler must run before the registration screen can report that it is
        // finishing.
        settle();
        assertTrue(register.isFinishing());

        welcome.findViewById(R.id.loginButton).performClick();
        MujerAlertaLoginActivity login = next(welcome, MujerAlertaLoginActivity.class);
        type(login, R.id.emailTextView, email);
        type(login, R.id.passTextView, "secret1");
        login.findViewById(R.id.loginButton).performClick();
        // peek leaves the intent queued, so next(login, ...) below can still take it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        // The token the login stored under SESSION/TOKEN is used to add the event on the server
        // before the main screen is built. Its first calendar load should therefore already
        // include it.
        String token = app.getSharedPreferences("SESSION", Context.MODE_PRIVATE).getString("TOKEN", null);
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1. For example, January gives month 1.
        post("calevents.php", "session_token", token, "action", "add", "day", "1",
                "month", "" + (today.get(Calendar.MONTH) + 1), "year", "" + today.get(Calendar.YEAR), "type", "4",
                "data", "Check-up");
        MainTabHostActivity main = next(login, MainTabHostActivity.class);
        // The day grid is taken as child index 2 of ExtendedCalendarView, so this breaks if that
        // view changes the order of its children.
        GridView grid = (GridView) ((ExtendedCalendarView) main.findViewById(R.id.calendar_view)).getChildAt(2);
        waitFor(() -> {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                Day day = (Day) grid.getAdapter().getItem(i);
                // Cells may hold null. The first day-1 cell that has events decides the result;
                // returning false keeps waitFor polling.
                if (day != null && day.getDay() == 1 && !day.getEvents().isEmpty()) {
                    return day.getEvents().get(0).getColor() == 4;
                }
            }
            return false;
        });
    }
}
