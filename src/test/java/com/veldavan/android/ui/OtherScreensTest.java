/*
 * Covers two screens: the ads screen of the main screen's drawer, reached by switching from row 4
 * to row 5 and polling until its title is shown, and the about screen's text and title image.
 */
package com.veldavan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavan.android.AppTestBase;
import com.veldavan.android.R;
import com.veldavan.android.ui.fragments.MainPublicidad;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OtherScreensTest extends AppTestBase {

    /** Menu row 5 shows the Remove Ads screen and hides the save button the Profile row showed. */
    @Test
    public void removeAdsRowShowsItsScreenWithoutSaveButton() throws Exception {
        signedIn("Ada");
        MainTabHostActivity main = Robolectric.buildActivity(MainTabHostActivity.class).setup().get();
        // The save button is looked up inside the toolbar, and the same view is checked before and
        // after the switch.
        View save = main.findViewById(R.id.my_awesome_toolbar).findViewById(R.id.guardar);
        // Opening row 4 first means the test sees the save button go from visible to gone, not
        // merely stay hidden.
        openMenu(main, 4);
        assertEquals(View.VISIBLE, save.getVisibility());

        openMenu(main, 5);
        waitFor(() -> main.findViewById(R.id.publicidad_title) != null
                && main.findViewById(R.id.publicidad_title).isShown());
        assertEquals(View.GONE, save.getVisibility());
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only MainPublicidad may be visible; each fragment's simple class name is the failure
            // message.
            assertEquals(f.getClass().getSimpleName(), f instanceof MainPublicidad, f.isVisible());
        }
        assertEquals("Remove Ads", ((TextView) main.findViewById(R.id.publicidad_title)).getText().toString());
    }

    /** The about screen shows its text and the title image. */
    @Test
    public void aboutScreenShowsTextAndTitle() {
        AcercaDeActivity about = Robolectric.buildActivity(AcercaDeActivity.class).setup().get();
        String info = ((TextView) about.findViewById(R.id.acercaDeInfo)).getText().toString();
        assertTrue(info.startsWith("Mujer Alerta"));
        assertTrue(info.endsWith("Release: 1.1 - Junio 2015"));
        ImageView title = (ImageView) about.findViewById(R.id.img_titulo);
        // getCreatedFromResId reports which drawable resource the image was set from.
        assertEquals(R.drawable.titulo, shadowOf(title.getDrawable()).getCreatedFromResId());
    }
}
