/*
 * Drives the e-mail login form. logIn builds a fresh activity, fills both fields and clicks the
 * button. Afterwards a test waits either for a started activity or for the login button to be
 * enabled again, which marks the end of a server request. Results are read from the SESSION
 * preference token, the user preferences, toasts and the loader manager. The cases are a good
 * login, local validation that never starts the loader, a refused login, skipping the form when a
 * session is stored, and the two link buttons.
 */
package com.veldavan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.veldavan.android.AppTestBase;
import com.veldavan.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** E-mail login. */
public class MujerAlertaLoginActivityTest extends AppTestBase {

    /**
     * Replaced by each logIn call, so assertions always refer to the most recent form.
     */
    private MujerAlertaLoginActivity login;

    private void logIn(String email, String password) {
        login = Robolectric.buildActivity(MujerAlertaLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.emailTextView)).setText(email);
        ((EditText) login.findViewById(R.id.passTextView)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    private String storedToken() {
        return app.getSharedPreferences("SESSION", Context.MODE_PRIVATE).getString("TOKEN", null);
    }

    @Test
    public void goodLoginStoresTheSessionOpensMainAndKeepsTheEmail() throws Exception {
        String email = newAccount("Ana");
        logIn(email, "secret1");
        // The login runs through a loader, so the test polls until the main screen has been
        // started.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(MainTabHostActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        // Only a non-empty token is required, since its value comes from the service.
        assertTrue(storedToken() != null && storedToken().length() > 0);
        SharedPreferences user = app.getSharedPreferences("MujerAlertaPrefs", Context.MODE_PRIVATE);
        assertEquals("Ana", user.getString("nombre", null));
        assertEquals(email, user.getString("email", null));
        // The avatar is stored as a full URL: the backend's base URL followed by the file name
        // "avatar.png".
        assertEquals(backend.baseUrl() + "avatar.png", user.getString("avatar", null));

        // Next time (session gone), the form comes with the e-mail filled in.
        app.getSharedPreferences("SESSION", Context.MODE_PRIVATE).edit().clear().commit();
        MujerAlertaLoginActivity next = Robolectric.buildActivity(MujerAlertaLoginActivity.class).setup().get();
        assertEquals(email, ((EditText) next.findViewById(R.id.emailTextView)).getText().toString());
        // With the e-mail already filled, focus goes to the password field.
        assertTrue(next.findViewById(R.id.passTextView).isFocused());
    }

    @Test
    public void badEmailOrEmptyPasswordIsStoppedBeforeTheServer() throws Exception {
        // An address without '@' is refused locally with a toast.
        logIn("ana.mail.example", "secret1");
        assertEquals("The e-mail is not valid", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.emailTextView)).setText("ana@mail.example");
        ((EditText) login.findViewById(R.id.passTextView)).setText("");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("The password is not valid", ShadowToast.getTextOfLatestToast());

        // No loader under the login id means neither invalid form reached the server, and the
        // button stays enabled, whereas a sent request disables it until the reply comes.
        assertNull(login.getSupportLoaderManager().getLoader(MujerAlertaLoginActivity.Loaders.LOADER_LOGIN.ordinal()));
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
    }

    @Test
    public void refusedLoginShowsTheServersMessageCleaned() throws Exception {
        String email = newAccount("Ana");
        logIn(email, "wrong-password");
        // The button being enabled again marks the end of the refused request.
        waitFor(() -> login.findViewById(R.id.loginButton).isEnabled());

        // The whole toast text is compared, including its line break.
        assertEquals("Wrong e-mail or password.\nPlease try again & check your e-mail", ShadowToast.getTextOfLatestToast());
        assertNull(storedToken());
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void storedSessionSkipsTheForm() throws Exception {
        signedIn("Ana");
        // With a stored session the form starts the main screen during setup, before any input.
        login = Robolectric.buildActivity(MujerAlertaLoginActivity.class).setup().get();
        assertEquals(MainTabHostActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void forgotPasswordAndPrivacyLinks() {
        login = Robolectric.buildActivity(MujerAlertaLoginActivity.class).setup().get();
        login.findViewById(R.id.forgotPassButton).performClick();
        assertEquals(ForgotPasswordActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        login.findViewById(R.id.privacidad).performClick();
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Only the scheme prefix is checked, so both http and https pass.
        assertTrue(browser.getData().getScheme().startsWith("http"));
    }
}
