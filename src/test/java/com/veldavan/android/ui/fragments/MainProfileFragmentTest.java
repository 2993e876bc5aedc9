/*
 * Exercises the profile tab of the main activity: profile.php fills the form, the toolbar save or
 * leaving the screen posts the changes, and the tests poll profile() until the server shows them.
 * Other tests feed an answer with a null birth date straight into the fragment, check that
 * unanswered questions are not sent, and check that a refused save shows the server's message
 * while an expired token logs out. token, controller and main are shared by the helpers;
 * openProfile sets the last two and must run before text, button or save.
 */
package com.veldavan.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.veldavan.android.AppTestBase;
import com.veldavan.android.R;
import com.veldavan.android.http.MujerAlertaResponse;
import com.veldavan.android.ui.MainTabHostActivity;
import com.veldavan.android.ui.MujerAlertaLoginActivity;
import com.veldavan.android.ui.WelcomeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainProfileFragmentTest extends AppTestBase {

    private String token;
    private ActivityController<MainTabHostActivity> controller;
    private MainTabHostActivity main;

    /** Her profile as the stand-in holds it. */
    private JSONObject profile() {
        try {
            // Posting only the token reads the profile; checked exceptions become AssertionError
            // so the helper can run inside waitFor lambdas.
            return post("profile.php", "session_token", token).getJSONObject("profile");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The main screen with the Profile row chosen, once profile.php has filled in her name. */
    private void openProfile(String nombre) {
        // The controller is kept so a test can pause the activity later.
        controller = Robolectric.buildActivity(MainTabHostActivity.class).setup();
        main = controller.get();
        openMenu(main, 4);
        // Waiting on the name field ties the return to the profile.php answer having filled the
        // form.
        waitFor(() -> nombre.equals(text(R.id.nombre)));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private CompoundButton button(int id) {
        return (CompoundButton) main.findViewById(id);
    }

    private void save() {
        main.findViewById(R.id.my_awesome_toolbar).findViewById(R.id.guardar).performClick();
    }

    /** Profile.php fills the form; the save button sends her changes, shown again on the next load. */
    @Test
    public void profileFillsTheFormAndSaves() throws Exception {
        token = signedIn("Lucia");
        post("profile.php", "session_token", token, "update", "1", "nombre", "Lucia", "apellido", "Paz",
                "dianac", "14", "mesnac", "7", "anonac", "1990", "pais", "mx", "duracionregla", "5",
                "regularidad", "2", "vidasexual", "3", "dadoluz", "4", "anticonceptivos[]", "2");
        openProfile("Lucia");
        assertEquals("Paz", text(R.id.apellido));
        // The form shows month/day/year, while the server keeps day, month and year as separate
        // fields.
        assertEquals("7/14/1990", text(R.id.fechaDeNacimiento));
        // The stored country code is shown as the country's name.
        assertEquals("Mexico", text(R.id.country));
        assertTrue(button(R.id.duracion_5).isChecked());
        assertTrue(button(R.id.periodo_irregular).isChecked());
        assertTrue(button(R.id.relaciones_20).isChecked());
        assertTrue(button(R.id.mama_ambas).isChecked());
        assertTrue(button(R.id.anticonceptivo_pastillas).isChecked());
        assertFalse(button(R.id.anticonceptivo_preservativo).isChecked());

        ((EditText) main.findViewById(R.id.nombre)).setText("Luciana");
        button(R.id.duracion_3).setChecked(true);
        button(R.id.anticonceptivo_pastillas).setChecked(false);
        button(R.id.anticonceptivo_otras).setChecked(true);
        save();
        waitFor(() -> "Luciana".equals(profile().optString("nombre")));
        JSONObject saved = profile();
        assertEquals("3", saved.getString("duracionregla"));
        // Unticking one contraceptive and ticking another leaves only the checked one in the saved
        // array.
        assertEquals("[\"3\"]", saved.getJSONArray("anticonceptivos").toString());
        assertEquals("14/7/1990", saved.getString("dianac") + "/" + saved.getString("mesnac") + "/" + saved.getString("anonac"));
        assertEquals("mx", saved.getString("pais"));
        assertEquals("4", saved.getString("dadoluz"));
        // The saved name also updates the profile name shown outside the form.
        assertEquals("Luciana", ((TextView) main.findViewById(R.id.profile_name)).getText().toString());

        // Reopening builds a new activity, replacing controller and main, so the checks read the
        // reloaded form.
        openProfile("Luciana");
        assertTrue(button(R.id.duracion_3).isChecked());
        assertTrue(button(R.id.anticonceptivo_otras).isChecked());
        assertFalse(button(R.id.anticonceptivo_pastillas).isChecked());
    }

    /** A birth date the server sends as null leaves the date empty and the rest of the form filled. */
    @Test
    public void unreadableBirthDateStillFillsTheForm() throws Exception {
        token = signedIn("Rosa");
        openProfile("Rosa");
        Loader<MujerAlertaResponse> profileLoader = new Loader<MujerAlertaResponse>(app);
        // A bare Loader registered under the profile loader's ordinal gets that id, so
        // onLoadFinished can tell from the loader which answer it is receiving.
        profileLoader.registerListener(MainCalendarFragment.Loaders.LOADER_PROFILE.ordinal(), (l, d) -> { });
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainProfileFragment) {
                ((MainProfileFragment) f).onLoadFinished(profileLoader, new MujerAlertaResponse("{\"success\":true,"
                        + "\"profile\":{\"nombre\":\"Rosa\",\"apellido\":\"Gil\",\"dianac\":null,\"mesnac\":null,"
                        + "\"anonac\":null,\"regularidad\":\"1\"}}", 200));
            }
        }
        // Runs the work posted to the main looper so the form is updated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Gil", text(R.id.apellido));
        // Regularity "1" checks the regular-period button even though the date fields are null.
        assertTrue(button(R.id.periodo_regular).isChecked());
    }

    /** Unanswered questions are left out of the save; the contraceptives go as "1,3". */
    @Test
    public void unansweredFieldsLeftOutAndContraceptivesSentAsList() throws Exception {
        token = signedIn("Nora");
        openProfile("Nora");
        button(R.id.anticonceptivo_preservativo).setChecked(true);
        button(R.id.anticonceptivo_otras).setChecked(true);
        save();
        waitFor(() -> profile().optJSONArray("anticonceptivos").length() > 0);
        JSONObject saved = profile();
        // Checking two boxes sends both values, stored in the order "1" then "3".
        assertEquals("[\"1\",\"3\"]", saved.getJSONArray("anticonceptivos").toString());
        for (String key : new String[] {"duracionregla", "regularidad", "vidasexual", "dadoluz", "pais", "dianac"}) {
            // Every unanswered question is stored as an empty string; the key is the message,
            // naming the field that failed.
            assertEquals(key, "", saved.getString(key));
        }
    }

    /** Leaving the screen after a change saves it. */
    @Test
    public void leavingAfterAChangeSaves() throws Exception {
        token = signedIn("Olga");
        openProfile("Olga");
        ((EditText) main.findViewById(R.id.apellido)).setText("Ruiz");
        // Pausing alone triggers the save, with no click on the toolbar button.
        controller.pause();
        waitFor(() -> "Ruiz".equals(profile().optString("apellido")));
    }

    /** A refused save shows the stand-in's message; "Unauthorized" logs her out. */
    @Test
    public void refusedSaveShowsMessageAndUnauthorizedLogsOut() throws Exception {
        token = signedIn("Pia");
        openProfile("Pia");
        ((EditText) main.findViewById(R.id.nombre)).setText("");
        save();
        // An empty name is refused, the server's message is shown as a toast and the stored name
        // stays unchanged.
        waitFor(() -> "Please enter your name.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Pia", profile().getString("nombre"));

        ((EditText) main.findViewById(R.id.nombre)).setText("Pilar");
        // A token the server does not know makes the next save answer Unauthorized.
        app.getSharedPreferences("SESSION", 0).edit().putString("TOKEN", "expired").commit();
        save();
        // peek rather than get, so polling does not consume the intent read on the next line.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertNull(MujerAlertaLoginActivity.getAccessToken(app));
        assertTrue(main.isFinishing());
    }
}
