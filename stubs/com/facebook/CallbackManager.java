// Stand-in for the Facebook Android SDK's CallbackManager (no network). It takes the result of the
// stand-in sign-in screen (FacebookActivity, started by LoginManager.logInWithReadPermissions) and
// hands it to the callback registered through LoginManager.registerCallback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public final class CallbackManager {

    private FacebookCallback<LoginResult> loginCallback;

    private CallbackManager() {
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /**
     * Called by LoginManager.registerCallback.
     */
    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        this.loginCallback = callback;
    }

    /**
     * Handles only the stand-in login's request code: RESULT_OK with an error message gives
     * onError, RESULT_OK with a token makes it the current token and gives onSuccess, anything else
     * gives onCancel. Returns whether the request code was the login's.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FacebookActivity.REQUEST_CODE) {
            return false;
        }
        String error = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_ERROR_MESSAGE);
        String token = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_ACCESS_TOKEN);
        if (resultCode == Activity.RESULT_OK && error != null) {
            if (loginCallback != null) {
                loginCallback.onError(new FacebookException(error));
            }
        } else if (resultCode == Activity.RESULT_OK && token != null && token.length() > 0) {
            AccessToken accessToken = new AccessToken(token);
            AccessToken.setCurrentAccessToken(accessToken);
            if (loginCallback != null) {
                loginCallback.onSuccess(new LoginResult(accessToken));
            }
        } else {
            if (loginCallback != null) {
                loginCallback.onCancel();
            }
        }
        return true;
    }
}
