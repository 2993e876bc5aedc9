// Stand-in for the Facebook Android SDK's sign-in screen (no network). It returns at once with
// RESULT_OK and a fixed stand-in access token that stands for one Facebook user (the backend
// stand-in maps it to a user), and finishes. Declared in the app's manifest.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookActivity extends Activity {

    /** The request code LoginManager starts this screen with. */
    public static final int REQUEST_CODE = 0xFB01;
    /** Result extra: the access token string. */
    public static final String EXTRA_ACCESS_TOKEN = "com.facebook.standin.ACCESS_TOKEN";
    /** Result extra: an error message; with RESULT_OK it makes the login fail. */
    public static final String EXTRA_ERROR_MESSAGE = "com.facebook.standin.ERROR_MESSAGE";
    /** The token of the one stand-in Facebook user. */
    public static final String STANDIN_TOKEN = "standin-facebook-token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra(EXTRA_ACCESS_TOKEN, STANDIN_TOKEN);
        setResult(RESULT_OK, result);
        finish();
    }
}
