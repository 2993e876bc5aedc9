// Stand-in for the Facebook Android SDK's AccessToken (no network). The current token is the one
// the last successful stand-in login brought (see CallbackManager), until LoginManager.logOut().
package com.facebook;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;

    AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Set by CallbackManager after a successful login, cleared (null) by LoginManager.logOut().
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    /**
     * The stand-in's tokens do not expire.
     */
    public boolean isExpired() {
        // Always false here, unlike the SDK's AccessToken, which reports whether its expiry time
        // has passed.
        return false;
    }
}
