/*
 * Receives a Context at construction and, for each request, its URI and parsed
 * MujerAlertaResponse.
 */
package com.veldavan.android.webservice;

import android.content.Context;

import com.veldavan.android.http.MujerAlertaResponse;

public class LoaderResponseHandler {

    public LoaderResponseHandler(Context context) {
    }

    public void handleResponse(String uri, MujerAlertaResponse response) {
    }
}
