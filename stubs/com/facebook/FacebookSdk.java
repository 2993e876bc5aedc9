// Stand-in for the Facebook Android SDK's FacebookSdk (no network): a sign-in service that cannot
// be had here. Set-up calls are accepted and do nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }

    public static void setApplicationId(String applicationId) {
    }

    public static void clearLoggingBehaviors() {
    }
}
