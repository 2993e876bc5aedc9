// Stand-in for the Facebook Android SDK's AppEventsLogger (no network): app events are not sent
// anywhere; the calls do nothing.
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
