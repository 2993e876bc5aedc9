// Stand-in for the Facebook Android SDK's FacebookCallback (no network): what a login ends with.
package com.facebook;

public interface FacebookCallback<T> {

    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
