/*
 * Static helpers that set the enter and exit animations for an activity's next transition, using
 * platform slide and fade animations plus two slide animations from the app's resources.
 */
package com.veldavan.android.ui.helpers;

import android.app.Activity;

import com.veldavan.android.R;

public class AnimationHelper {

    public static void slideOut(Activity fromActivity) {
        fromActivity.overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
    }

    /**
     * Uses the app's own R.anim resources rather than the android.R ones, so both animations must
     * exist in the app's res/anim folder.
     */
    public static void slideIn(Activity fromActivity) {
        fromActivity.overridePendingTransition(R.anim.slide_in_right,
                R.anim.slide_out_left);
    }

    public static void fade(Activity fromActivity) {
        fromActivity.overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }
}
