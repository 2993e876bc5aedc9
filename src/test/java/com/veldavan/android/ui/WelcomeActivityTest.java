/*
 * Drives the welcome screen: its buttons to the login and registration forms, the skip to the main
 * screen when a session is stored, and the Facebook login. The Facebook login is simulated by
 * capturing the intent for FacebookActivity and feeding a result back with receiveResult. A token
 * extra leads to a service session in SESSION, filled user preferences and a started main screen,
 * while a cancel or an error extra leaves the user on welcome. SESSION and the user preferences
 * are the state shared between the activity and the assertions.
 */
package com.veldavan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.FacebookActivity;
import com.veldavan.android.AppTestBase;
import com.veldavan.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The welcome screen and the Facebook login. */
public class WelcomeActivityTest extends AppTestBase {

    private static String startedClass(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so successive calls see successive
        // started activities.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private SharedPreferences userPrefs() {
        return app.getSharedPreferences("MujerAlertaPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void loginAndRegisterOpenTheirScreens() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // With no stored session, the welcome screen stays open.
        assertFalse(welcome.isFinishing());

        welcome.findViewById(R.id.loginButton).performClick();
        assertEquals(MujerAlertaLoginActivity.class.getName(), startedClass(welcome));
        welcome.findViewById(R.id.registerTextLink).performClick();
        assertEquals(MujerAlertaRegistrationActivity.class.getName(), startedClass(welcome));
    }

    @Test
    public void storedSessionGoesStraightToMain() throws Exception {
        signedIn("Ana");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(MainTabHostActivity.class.getName(), startedClass(welcome));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void facebookLoginStoresTheSessionAndOpensMain() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.facebookLoginButton).performClick();
        Intent facebook = shadowOf(welcome).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());

        shadowOf(welcome).receiveResult(facebook, Activity.RESULT_OK,
                new Intent().putExtra(FacebookActivity.EXTRA_ACCESS_TOKEN, FacebookActivity.STANDIN_TOKEN));
        // That exchange runs asynchronously, so the test polls until the main screen is started.
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);

        assertEquals(MainTabHostActivity.class.getName(), startedClass(welcome));
        assertTrue(welcome.isFinishing());
        String token = app.getSharedPreferences("SESSION", Context.MODE_PRIVATE).getString("TOKEN", null);
        assertTrue(token != null && token.length() > 0);
        // Only prefixes and suffixes are checked, because the service generates the name, e-mail
        // and avatar.
        assertTrue(userPrefs().getString("nombre", "").startsWith("Facebook user"));
        assertTrue(userPrefs().getString("email", "").endsWith("@facebook.example"));
        assertTrue(userPrefs().getString("avatar", "").startsWith(backend.baseUrl()));

        // a live Facebook session counts as logged in, even without the service's token
        app.getSharedPreferences("SESSION", Context.MODE_PRIVATE).edit().remove("TOKEN").commit();
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(MainTabHostActivity.class.getName(), startedClass(again));
    }

    @Test
    public void facebookCancelAndErrorLeaveTheUserOnWelcome() {
        // An earlier user is stored first, so the clearing done by the button can be seen.
        userPrefs().edit().putString("nombre", "Old").putString("email", "old@mail.example").commit();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        welcome.findViewById(R.id.facebookLoginButton).performClick();
        Intent facebook = shadowOf(welcome).getNextStartedActivity();
        // The button clears the cached user before the Facebook screen opens.
        assertNull(userPrefs().getString("email", null));
        // A cancel with no data starts nothing and shows no toast.
        shadowOf(welcome).receiveResult(facebook, Activity.RESULT_CANCELED, null);
        settle();
        assertNull(shadowOf(welcome).peekNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());

        welcome.findViewById(R.id.facebookLoginButton).performClick();
        facebook = shadowOf(welcome).getNextStartedActivity();
        // RESULT_OK alone is not a success: the error extra makes the login fail, and its message
        // is shown as the toast.
        shadowOf(welcome).receiveResult(facebook, Activity.RESULT_OK,
                new Intent().putExtra(FacebookActivity.EXTRA_ERROR_MESSAGE, "Facebook is not reachable"));
        settle();
        assertEquals("Facebook is not reachable", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(welcome).peekNextStartedActivity());
        // No session token is stored after the failed attempt.
        assertNull(app.getSharedPreferences("SESSION", Context.MODE_PRIVATE).getString("TOKEN", null));
        assertFalse(welcome.isFinishing());
    }
}
