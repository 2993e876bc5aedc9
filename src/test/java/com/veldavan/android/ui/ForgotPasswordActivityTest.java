/*
 * Tests ForgotPasswordActivity. The e-mail field is filled from the "email" entry of the
 * MujerAlertaPrefs preferences, and the recover button asks the server for a reset. A known
 * address shows the confirmation toast and finishes the screen. An unknown one shows a toast
 * naming that address and keeps the screen open.
 */
package com.veldavan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.widget.EditText;

import com.veldavan.android.AppTestBase;
import com.veldavan.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Password recovery. */
public class ForgotPasswordActivityTest extends AppTestBase {

    @Test
    public void savedEmailIsPrefilledAndRecoveryClosesTheScreen() throws Exception {
        String email = newAccount("Ana");
        // commit() writes synchronously, so onCreate of the screen built next reads the saved
        // address.
        app.getSharedPreferences("MujerAlertaPrefs", Context.MODE_PRIVATE).edit().putString("email", email).commit();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        assertEquals(email, ((EditText) forgot.findViewById(R.id.emailTextView)).getText().toString());

        forgot.findViewById(R.id.recoverButton).performClick();
        // The request completes in the background; the screen finishes only after the reply, hence
        // the wait.
        waitFor(forgot::isFinishing);
        assertEquals("We have sent you an e-mail to reset your password.\nPlease check your inbox & your spam folder.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownEmailShowsTheMessageAndStays() {
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        // With no saved address the field starts empty and is filled by hand below.
        assertEquals("", ((EditText) forgot.findViewById(R.id.emailTextView)).getText().toString());
        ((EditText) forgot.findViewById(R.id.emailTextView)).setText("nobody@mail.example");

        forgot.findViewById(R.id.recoverButton).performClick();
        // Robolectric clears toasts between tests, so any non-null text here comes from this
        // request's reply.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("There is no account with the e-mail nobody@mail.example.\nPlease check it & try again.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(forgot.isFinishing());
    }
}
