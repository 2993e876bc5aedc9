// Stand-in for the Facebook Android SDK's LoginBehavior (no network): the stand-in has one way
// to sign in, so the behaviour is accepted and not used.
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK
}
