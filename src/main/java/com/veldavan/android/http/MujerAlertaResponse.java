package com.veldavan.android.http;

/**
 * One server reply as the loaders hand it to the screens: the response body and a code, which is
 * the HTTP status (200) on success or HttpLoader.CONNECTION_ERROR on any failure.
 */
public class MujerAlertaResponse {

    private String data;
    private int code;

    /**
     * A failed reply: no body and the code HttpLoader.CONNECTION_ERROR, so callers checking for
     * 200 treat it as an error.
     */
    public MujerAlertaResponse() {
        // The body is the empty string, not null, so a failure built here never gives null from
        // getData.
        this("", HttpLoader.CONNECTION_ERROR);
    }

    public MujerAlertaResponse(String data, int code) {
        this.data = data;
        this.code = code;
    }

    public String getData() {
        return data;
    }

    public int getCode() {
        return code;
    }
}
