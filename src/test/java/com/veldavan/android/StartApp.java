/*
 * Starts a BackendServer and points the veldavan.baseUrl property at its address. It then looks up
 * this package's launcher activity through Robolectric's package manager, builds it with that
 * launcher intent and prints the visible text of its window. The server is stopped in the finally
 * block, so a failed lookup or launch still shuts it down. print walks the decor view depth-first
 * and emits one line per visible labelled or clickable view.
 */
package com.veldavan.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/**
 * The start (not part of the default test run; see README): brings up the backend stand-in on
 * loopback, points the app at it, launches the launcher activity under Robolectric as Android
 * would and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(0);
        // The property is set before any activity is built, so the launched screen sees the
        // server's address from its first request on.
        System.setProperty("veldavan.baseUrl", server.baseUrl());
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage("com.veldavan.android");
            // Android signs every installed app; the host's package record gets a certificate too.
            Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .getInternalMutablePackageInfo("com.veldavan.android").signatures =
                    new Signature[] {new Signature("0123456789abcdef")};
            // Only activities of this package whose manifest declares MAIN and LAUNCHER match. If
            // none does, get(0) throws IndexOutOfBoundsException; if several do, the first one
            // returned is launched.
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launcher, 0);
            String name = found.get(0).activityInfo.name;
            // Naming the class makes the intent explicit, as a launcher's intent is, before it is
            // handed to the activity.
            launcher.setClassName("com.veldavan.android", name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            // setup() drives the activity through create, start, resume and visible, so its layout
            // is inflated and attached before the view tree is printed.
            Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
            System.out.println("Backend stand-in: " + server.baseUrl());
            System.out.println("Screen: " + name);
            print(activity.getWindow().getDecorView(), "  ");
        } finally {
            server.stop();
        }
    }

    /**
     * Prints a view, then its children in order, all at the same indent, so the output is flat
     * rather than nested. A TextView prints its text, or its hint when the text is empty, prefixed
     * "[button] " when it is clickable. Other clickable views print their id's entry name only if
     * they have an id.
     */
    private static void print(View view, String indent) {
        // Both INVISIBLE and GONE return here, so nothing inside a hidden group is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = view.isClickable() ? "[button] " : "";
            // An empty text falls back to the hint. The hint may be null, which the next check
            // handles.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println(indent + kind + shown);
            }
        } else if (view.isClickable() && view.getId() != View.NO_ID) {
            // getResourceEntryName gives only the entry part of the id's name, without package or
            // type, so the line reads like the layout's id.
            System.out.println(indent + "[button] " + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
