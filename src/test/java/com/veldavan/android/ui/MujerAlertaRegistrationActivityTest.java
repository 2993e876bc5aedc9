/*
 * Drives the registration form, which openForm builds fresh before each test. fill types the name,
 * surname, e-mail and both passwords; pickBirthDate and the country picker work through dialog
 * fragments found by tag; and the register button sends the form. Success shows a message dialog,
 * which messageDialog tells apart from the progress dialog, while failure shows up as the register
 * button being enabled again. After a success the tests log in through authenticate.php and read
 * profile.php to check what the server stored, with the birth date in separate day, month and year
 * fields and the country as a code.
 */
package com.veldavan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.veldavan.android.AppTestBase;
import com.veldavan.android.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** Registration. */
public class MujerAlertaRegistrationActivityTest extends AppTestBase {

    /**
     * Replaced in the test that finishes one form and builds another.
     */
    private MujerAlertaRegistrationActivity form;

    @Before
    public void openForm() {
        form = Robolectric.buildActivity(MujerAlertaRegistrationActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }

    /** The latest AlertDialog other than the progress dialog (a ProgressDialog is one too). */
    private static AlertDialog messageDialog() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Returning null while the progress dialog is the latest keeps waitFor polling until the
        // result dialog replaces it.
        return latest instanceof ProgressDialog ? null : latest;
    }

    private void pickBirthDate(int year, int month, int day) {
        form.findViewById(R.id.fechaDeNacimiento).performClick();
        settle();
        // The picker is looked up by its tag after settle, once the fragment added by the click is
        // attached.
        DialogFragment datePicker = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("DATE_PICKER");
        DatePickerDialog dateDialog = (DatePickerDialog) datePicker.getDialog();
        // The month is zero-based here, as in DatePicker: 2 means March.
        dateDialog.updateDate(year, month, day);
        dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void fill(String email, String password, String repeat) {
        type(R.id.nombre, "Lucia");
        type(R.id.apellido, "Perez");
        type(R.id.email, email);
        type(R.id.password, password);
        type(R.id.repeatPassword, repeat);
    }

    @Test
    public void registerWithBirthDateAndCountryThenBack() throws Exception {
        String email = newEmail();
        fill(email, "secret1", "secret1");

        pickBirthDate(1990, 2, 15);
        // The picked date 1990, 2, 15 is shown month first and with the month plus one, giving
        // "3/15/1990".
        assertEquals("3/15/1990", text(R.id.fechaDeNacimiento));

        form.findViewById(R.id.country).performClick();
        settle();
        DialogFragment countryPicker = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        ListView countries = (ListView) countryPicker.getView();
        // The expected name comes from the default locale's display of "MX", so the check follows
        // the locale the test runs in.
        String mexico = new Locale("", "MX").getDisplayCountry();
        int row = 0;
        // The rows are walked until the adapter item equals that display name; its position is
        // then used as both position and id.
        while (!mexico.equals(countries.getAdapter().getItem(row))) {
            row++;
        }
        countries.performItemClick(null, row, row);
        settle();
        assertEquals(mexico, text(R.id.country));

        form.findViewById(R.id.registerButton).performClick();
        waitFor(() -> messageDialog() != null);
        AlertDialog done = messageDialog();
        assertTrue(done.isShowing());
        // Confirming the success dialog and idling the looper is what finishes the form.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());

        // The stand-in now has her account with the birth date and country she picked.
        String token = post("authenticate.php", "username", email, "password", "secret1").getString("session_token");
        JSONObject profile = post("profile.php", "session_token", token).getJSONObject("profile");
        assertEquals("Lucia", profile.getString("nombre"));
        // The server keeps day, month and year apart; joined day first they read "15/3/1990", with
        // the month as 3 and not 03.
        assertEquals("15/3/1990", profile.getString("dianac") + "/" + profile.getString("mesnac") + "/" + profile.getString("anonac"));
        // The country is stored as the lowercase code "mx", not as the display name that was
        // picked.
        assertEquals("mx", profile.getString("pais"));
    }

    @Test
    public void aLaterFormSendsNoBirthDatePickedOnAnEarlierOne() throws Exception {
        // A date is picked on a form that is then finished, and the next form never picks one, so
        // any birth field that reaches the server could only come from the earlier form.
        pickBirthDate(2001, 1, 28);
        form.finish();
        form = Robolectric.buildActivity(MujerAlertaRegistrationActivity.class).setup().get();
        String email = newEmail();
        fill(email, "secret1", "secret1");
        form.findViewById(R.id.registerButton).performClick();
        waitFor(() -> messageDialog() != null);

        String token = post("authenticate.php", "username", email, "password", "secret1").getString("session_token");
        JSONObject profile = post("profile.php", "session_token", token).getJSONObject("profile");
        // All three birth fields joined must be empty.
        assertEquals("", profile.getString("dianac") + profile.getString("mesnac") + profile.getString("anonac"));
    }

    @Test
    public void theCountryRowOpensTheCountryPicker() {
        // A click on the surrounding row, not only on the country field, opens the picker.
        form.findViewById(R.id.countryLayout).performClick();
        settle();
        assertNotNull(form.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER"));
    }

    @Test
    public void passwordsThatDifferAreStoppedBeforeTheServer() {
        fill(newEmail(), "secret1", "secret2");
        form.findViewById(R.id.registerButton).performClick();
        assertEquals("The passwords you have entered do not match.", ShadowToast.getTextOfLatestToast());
        // No loader under the register id means the mismatch was caught before any request.
        assertNull(form.getSupportLoaderManager().getLoader(MujerAlertaRegistrationActivity.Loaders.LOADER_REGISTER.ordinal()));
        assertTrue(form.findViewById(R.id.registerButton).isEnabled());
    }

    @Test
    public void takenEmailShowsTheServersMessage() throws Exception {
        // newAccount returns the e-mail of an existing account, so the server refuses the
        // registration.
        fill(newAccount("Ana"), "secret1", "secret1");
        form.findViewById(R.id.registerButton).performClick();
        waitFor(() -> form.findViewById(R.id.registerButton).isEnabled());

        assertEquals("This e-mail is already registered.\nDid you forget your password?", ShadowToast.getTextOfLatestToast());
        // The refusal is a toast only; no message dialog appears and the form stays open.
        assertNull(messageDialog());
        assertFalse(form.isFinishing());
    }
}
