/*
 * String constants for web-service request parameter keys and their fixed values.
 */
package com.veldavan.android.webservice.request.params;

public interface RequestParams {
    /**
     * Interface fields are implicitly public, static and final, so each one is a compile-time
     * constant that the compiler copies into the code that uses it.
     */
    String USERNAME = "username";
    String PASSWORD = "password";
    String TIMESTAMP = "ts";
    String PLATFORM = "platform";
    String ACCESS_TOKEN = "session_token";
    String FB_TOKEN = "fbtoken";
    String APPVERSION = "version";
    String LOCALE = "locale";
    String SIGNUP = "signup";
    String EMAIL = "email";
    String RESET = "reset";
    String ACTION = "action";
    String ACTION_LIST = "list";
    String ACTION_ADD = "add";
    String ACTION_EDIT = "add";
    String ACTION_DELETE = "del";
    String EVENT_DAY = "day";
    String EVENT_MONTH = "month";
    String EVENT_YEAR = "year";
    String EVENT_TYPE = "type";
    String COMMENT = "data";
    String TYC = "terminoscondiciones";
}
