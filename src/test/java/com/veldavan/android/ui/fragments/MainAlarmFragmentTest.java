/*
 * Drives the alerts screen of the main activity under Robolectric against the backend reached
 * through post, checking that the prediction, avisar and mobile switches and the avisar e-mail are
 * filled from alerts.php, that each change is kept locally and sent back, and that a reopened
 * screen shows what the server holds. Each test signs in first and stores the session token in the
 * token field that alerts() reads, so alerts() only works after signedIn. openAlerts returns only
 * once the e-mail field matches, which is how the tests know the load has reached the views before
 * they read any switch.
 */
package com.veldavan.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.veldavan.android.AppTestBase;
import com.veldavan.android.R;
import com.veldavan.android.database.MujerAlertaDataBase;
import com.veldavan.android.ui.MainTabHostActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MainAlarmFragmentTest extends AppTestBase {

    /**
     * Session token of the user signed in by the current test; alerts() sends it on every poll.
     */
    private String token;

    /** Her alert settings as the stand-in holds them. */
    private JSONObject alerts() {
        try {
            // Posting only the token, with no update flag, reads the settings back; checked
            // exceptions are rethrown as AssertionError so the helper can run inside the lambdas
            // given to waitFor.
            return post("alerts.php", "session_token", token).getJSONObject("profile");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The main screen with the Alerts row chosen, once alerts.php has filled in her avisar e-mail. */
    private MainTabHostActivity openAlerts(Intent intent, String email) {
        MainTabHostActivity main = Robolectric.buildActivity(MainTabHostActivity.class, intent).setup().get();
        openMenu(main, 3);
        // Waiting on the e-mail text instead of a fixed delay ties the return to the alerts.php
        // answer having been applied to the form.
        waitFor(() -> email.equals(((TextView) main.findViewById(R.id.avisar_edittext)).getText().toString()));
        return main;
    }

    private static SwitchButton switchOf(MainTabHostActivity main, int id) {
        return (SwitchButton) main.findViewById(id);
    }

    private static View saveButton(MainTabHostActivity main) {
        // The save action sits in the toolbar, so it is looked up inside the toolbar view.
        return main.findViewById(R.id.my_awesome_toolbar).findViewById(R.id.guardar);
    }

    /** Switches and e-mail come from alerts.php; each switch and the save button keep her change. */
    @Test
    public void alertsLoadSaveAndShowAgain() throws Exception {
        token = signedIn("Alma");
        // A cycle start is added first so that turning prediction on is accepted;
        // refusedPredictionAlertRevertsItsSwitch leaves it out and sees the switch fall back.
        post("calevents.php", "session_token", token, "action", "add", "year", "2024", "month", "3", "day", "4",
                "type", "1", "data", "");
        // Server side starts with avisar on and a CC address, so the form should open with avisar
        // checked and prediction unchecked.
        post("alerts.php", "session_token", token, "update", "1", "type", "2", "enable", "1", "email", "cc@mail.example");
        MainTabHostActivity main = openAlerts(null, "cc@mail.example");
        assertEquals(View.VISIBLE, saveButton(main).getVisibility());
        assertFalse(switchOf(main, R.id.prediccion_switch).isChecked());
        assertTrue(switchOf(main, R.id.avisar_switch).isChecked());
        assertTrue(switchOf(main, R.id.mobile_switch).isChecked());

        switchOf(main, R.id.prediccion_switch).performClick();
        // A switch click alone sends the change; the poll re-reads alerts.php until the flag reads
        // "1".
        waitFor(() -> "1".equals(alerts().optString("alerta_prediccion")));
        switchOf(main, R.id.mobile_switch).performClick();
        // The mobile switch is checked only against the local database, with no server poll, so
        // its change is stored on the device at once.
        assertFalse(MujerAlertaDataBase.getInstance(app).getAlertaMobile());

        ((EditText) main.findViewById(R.id.avisar_edittext)).setText("new@mail.example");
        // Saving sends the edited address as alerta_prediccioncc, then the activity finishes and
        // starts a fresh MainTabHostActivity, whose intent is reused below.
        saveButton(main).performClick();
        waitFor(() -> "new@mail.example".equals(alerts().optString("alerta_prediccioncc")));
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainTabHostActivity.class.getName(), next.getComponent().getClassName());

        // the next screen shows what the stand-in keeps, not the local copy of the switches
        app.getSharedPreferences("Database", 0).edit().remove("ALERTA1").remove("ALERTA2").remove("ALERTA2VALUE").commit();
        MainTabHostActivity again = openAlerts(next, "new@mail.example");
        assertTrue(switchOf(again, R.id.prediccion_switch).isChecked());
        assertTrue(switchOf(again, R.id.avisar_switch).isChecked());
        assertFalse(switchOf(again, R.id.mobile_switch).isChecked());
    }

    /** Enabling prediction with no cycle start is refused: the stored value and the switch go back off. */
    @Test
    public void refusedPredictionAlertRevertsItsSwitch() throws Exception {
        token = signedIn("Bea");
        post("alerts.php", "session_token", token, "update", "1", "type", "2", "enable", "1", "email", "cc@mail.example");
        MainTabHostActivity main = openAlerts(null, "cc@mail.example");
        MujerAlertaDataBase db = MujerAlertaDataBase.getInstance(app);

        switchOf(main, R.id.prediccion_switch).performClick();
        // The local flag turns on at once, before the server answers; the wait then sees it
        // cleared when the refusal arrives, so these two checks must stay in this order.
        assertTrue(db.getAlerta(1));
        waitFor(() -> !db.getAlerta(1));
        assertFalse(switchOf(main, R.id.prediccion_switch).isChecked());
        // getString rather than optString, so a missing key fails the test as well as a wrong
        // value.
        assertEquals("0", alerts().getString("alerta_prediccion"));
    }

    /** The avisar e-mail goes to the stand-in only while the switch is on; turning it off clears it. */
    @Test
    public void avisarEmailSentOnlyWhenEnabled() throws Exception {
        token = signedIn("Carla");
        post("alerts.php", "session_token", token, "update", "1", "type", "2", "enable", "1", "email", "cc@mail.example");
        MainTabHostActivity main = openAlerts(null, "cc@mail.example");

        // Avisar starts on from the server, so this click turns it off before the new address is
        // typed.
        switchOf(main, R.id.avisar_switch).performClick();
        ((EditText) main.findViewById(R.id.avisar_edittext)).setText("other@mail.example");
        saveButton(main).performClick();
        // With avisar off the save must clear the CC on the server, so the typed address is never
        // stored; isNull is true both for a missing key and for a JSON null.
        waitFor(() -> alerts().isNull("alerta_prediccioncc"));
        assertFalse(MujerAlertaDataBase.getInstance(app).getAlerta(2));
    }
}
