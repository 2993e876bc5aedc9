/*
 * Base type for request builders, each of which turns a parameter bundle into a bundle ready to
 * send.
 */
package com.veldavan.android.webservice.request;

import android.os.Bundle;

import org.json.JSONException;

public abstract class Request {

    protected abstract Bundle createRequest(Bundle data) throws JSONException;

}
