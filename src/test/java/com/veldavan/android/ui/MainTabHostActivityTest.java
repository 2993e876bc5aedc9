/*
 * Drives the main screen: it opens it after a sign-in, reads the drawer's header row and clicks
 * drawer rows to switch between its fragments. The tests check when the toolbar's save button
 * shows, how Back first returns to the calendar and then finishes, what a recreate leaves in the
 * fragment manager, and what the exit button clears. shown() walks the fragment manager's list and
 * fails if more than one fragment is not hidden, so every switch also checks that no earlier
 * screen is left visible. After clicks the tests idle the main looper so that the posted fragment
 * transactions have run before they look.
 */
package com.veldavan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedDrawable;
import com.makeramen.roundedimageview.RoundedImageView;
import com.veldavan.android.AppTestBase;
import com.veldavan.android.R;
import com.veldavan.android.ui.fragments.MainAlarmFragment;
import com.veldavan.android.ui.fragments.MainCalendarFragment;
import com.veldavan.android.ui.fragments.MainProfileFragment;
import com.veldavan.android.ui.fragments.MainPublicidad;
import com.veldavan.android.ui.fragments.MainReportFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The main screen's drawer, menu, save button, Back and logout. */
public class MainTabHostActivityTest extends AppTestBase {

    /**
     * Set by open() or by the recreate test; every helper reads the activity from here, so it must
     * be set before they run.
     */
    private MainTabHostActivity main;

    private SharedPreferences userPrefs() {
        // These user preferences hold the name, e-mail and avatar that the drawer header shows.
        return app.getSharedPreferences("MujerAlertaPrefs", Context.MODE_PRIVATE);
    }

    private void open() {
        main = Robolectric.buildActivity(MainTabHostActivity.class).setup().get();
        settle();
    }

    /** The one screen of the main screen's own that is showing. */
    private Class<?> shown() {
        // Stays null if every fragment is hidden; the assertion inside fails as soon as a second
        // visible fragment turns up.
        Class<?> shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                assertNull("two screens shown", shown);
                shown = f.getClass();
            }
        }
        return shown;
    }

    private void clickMenu(int position) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // The adapter's own id for the row is passed, so the listener gets the same arguments as
        // from a real tap.
        drawer.performItemClick(null, position, drawer.getItemIdAtPosition(position));
        // Without idling, the fragment transaction posted by the click would not have run, and
        // shown() would still report the previous screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean saveVisible() {
        return main.findViewById(R.id.guardar).getVisibility() == View.VISIBLE;
    }

    @Test
    public void drawerHeaderShowsNameMailAndAvatar() throws Exception {
        signedIn("Ana");
        String email = userPrefs().getString("email", null);
        // The avatar comes from the data object of the authenticate.php reply and is stored before
        // open(), so the header loads it on creation.
        String avatar = post("authenticate.php", "username", email, "password", "secret1")
                .getJSONObject("data").getString("avatar");
        userPrefs().edit().putString("avatar", avatar).commit();
        open();

        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Position 0 of the drawer adapter is this header row, so the menu entries start at
        // position 1.
        View header = drawer.getAdapter().getView(0, null, drawer);
        assertEquals("Ana", ((TextView) header.findViewById(R.id.profile_name)).getText().toString());
        assertEquals(email, ((TextView) header.findViewById(R.id.profile_mail)).getText().toString());
        RoundedImageView picture = (RoundedImageView) header.findViewById(R.id.profile_avatar);
        // The stand-in serves a 16 px square; the layout's placeholder is bigger.
        waitFor(() -> picture.getDrawable() instanceof RoundedDrawable
                && ((RoundedDrawable) picture.getDrawable()).getSourceBitmap().getWidth() == 16);
        // The picture view must be visible once the image has loaded, not only have a drawable.
        assertEquals(View.VISIBLE, picture.getVisibility());
    }

    @Test
    public void menuSwitchesScreensAndSaveShowsOnAlertsAndProfile() throws Exception {
        signedIn("Ana");
        open();
        assertEquals(MainCalendarFragment.class, shown());
        assertFalse(saveVisible());

        // Only rows 3 and 4 show the save button; rows 2 and 5 hide it again, so each switch
        // checks both directions.
        clickMenu(2);
        assertEquals(MainReportFragment.class, shown());
        assertFalse(saveVisible());
        clickMenu(3);
        assertEquals(MainAlarmFragment.class, shown());
        assertTrue(saveVisible());
        clickMenu(5);
        assertEquals(MainPublicidad.class, shown());
        assertFalse(saveVisible());
        clickMenu(4);
        assertEquals(MainProfileFragment.class, shown());
        assertTrue(saveVisible());

        // The first Back from the profile screen goes to the calendar and leaves the activity
        // running; idling lets that transaction finish.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainCalendarFragment.class, shown());
        assertFalse(saveVisible());
        assertFalse(main.isFinishing());
        // A second Back, now on the calendar, finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void recreatedMainHoldsEachScreenOnceAndShowsOne() throws Exception {
        signedIn("Ana");
        ActivityController<MainTabHostActivity> controller = Robolectric.buildActivity(MainTabHostActivity.class).setup();
        main = controller.get();
        clickMenu(2);
        // recreate destroys and rebuilds the activity, and the fragment manager restores its
        // fragments.
        main = controller.recreate().get();
        settle();
        // Six means each screen is present once, with none added again on top of the restored
        // ones, and the report screen picked before the recreate is no longer the one shown.
        assertEquals(6, main.getSupportFragmentManager().getFragments().size());
        assertEquals(MainCalendarFragment.class, shown());
    }

    @Test
    public void exitLogsOutToWelcomeAndKeepsTheEmailForTheLoginForm() throws Exception {
        signedIn("Ana");
        String email = userPrefs().getString("email", null);
        open();

        // Exit removes the session token and the stored name but keeps the e-mail, which the login
        // form reads back further down.
        main.findViewById(R.id.exit_button).performClick();
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(app.getSharedPreferences("SESSION", Context.MODE_PRIVATE).getString("TOKEN", null));
        assertNull(userPrefs().getString("nombre", null));

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // No started activity means the welcome screen found no session to skip to.
        assertNull(shadowOf(welcome).peekNextStartedActivity());
        MujerAlertaLoginActivity login = Robolectric.buildActivity(MujerAlertaLoginActivity.class).setup().get();
        assertEquals(email, ((EditText) login.findViewById(R.id.emailTextView)).getText().toString());
    }
}
