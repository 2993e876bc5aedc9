// Stand-in for the Facebook Android SDK's LoginManager (no network). A login starts the stand-in
// sign-in screen (com.facebook.FacebookActivity) for result; the activity passes that result to
// CallbackManager.onActivityResult, which calls the callback registered here.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;

import java.util.Collection;

public final class LoginManager {

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setLoginCallback(callback);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * The behaviour is ignored here; the SDK uses it to choose how the login is shown.
     */
    public void setLoginBehavior(LoginBehavior loginBehavior) {
    }

    /**
     * The permissions are not used: the stand-in user grants all.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class), FacebookActivity.REQUEST_CODE);
    }
}
