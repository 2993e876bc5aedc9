// Stand-in for the OneSignal push service's OneSignal (no network): tags are kept in memory for
// the run instead of being sent.
package com.onesignal;

import java.util.HashMap;
import java.util.Map;

public final class OneSignal {

    private static final Map<String, String> TAGS = new HashMap<>();

    private OneSignal() {
    }

    public static synchronized void sendTag(String key, String value) {
        TAGS.put(key, value);
    }
}
