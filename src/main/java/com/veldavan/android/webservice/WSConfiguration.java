/*
 * Builds absolute web-service endpoint URLs by joining a base URL with a fixed script name. The
 * base is looked up on every call rather than cached, so setting the system property changes the
 * endpoints that later calls return, with no restart.
 */
package com.veldavan.android.webservice;

public class WSConfiguration {

    /**
     * The base URL comes from this Java system property, read on every call, with
     * DEFAULT_BASE_URL when it is not set. Every endpoint getter prefixes it, so it must keep its
     * trailing slash for the joins to form a valid path.
     */
    public static final String BASE_URL_PROPERTY = "veldavan.baseUrl";
    /**
     * Ends in a slash because each script name below is joined to it with no separator.
     */
    private static final String DEFAULT_BASE_URL = "https://www.app-service.example/json/";

    /**
     * Script names are relative, with no leading slash; the base URL supplies the directory.
     */
    private static final String LOGIN_SERVICE = "authenticate.php";
    private static final String VERIFY_SERVICE = "session.php";
    private static final String FB_LOGIN_SERVICE = "fbauth.php";
    private static final String REGISTER_SERVICE = "signup.php";
    private static final String RECOVER_PASSWORD_SERVICE = "forgotpass.php";
    private static final String ALERTS_SERVICE = "alerts.php";
    private static final String CAL_EVENTS_SERVICE = "calevents.php";
    private static final String REPORTS_SERVICE = "reports.php";
    private static final String PROFILE_SERVICE = "profile.php";
    private static final String DEBUG_SERVICE = "d3bug.php";
    private static final String NOTIFICATIONS_SERVICE = "notifications.php";

    /**
     * With the property unset this returns DEFAULT_BASE_URL, so getLoginEndpoint gives that base
     * followed by authenticate.php.
     */
    public static String getBaseURL() {
        return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
    }

    public static String getLoginEndpoint() {
        return getBaseURL() + LOGIN_SERVICE;
    }



    public static String getCalEventsEndpoint() {
        return getBaseURL() +CAL_EVENTS_SERVICE;
    }

    public static String getVerifyEndpoint() {
        return getBaseURL() + VERIFY_SERVICE;
    }

    public static String getRegisterEndpoint() {
        return getBaseURL() + REGISTER_SERVICE;
    }

    public static String getAlertsEndpoint() {
        return getBaseURL() +ALERTS_SERVICE;
    }

    public static String getReportsEndpoint() {
        return getBaseURL() +REPORTS_SERVICE;
    }

    public static String getProfileEndpoint() {
        return getBaseURL() +PROFILE_SERVICE;
    }

    public static String getRecoverPasswordEndpoint() {
        return getBaseURL() + RECOVER_PASSWORD_SERVICE;
    }

    /**
     * Builds exactly the same URL as getProfileEndpoint, because both append PROFILE_SERVICE.
     */
    public static String getSaveProfileEndpoint() {
        return getBaseURL() + PROFILE_SERVICE;
    }

    public static String getFBLoginEndpoint() {
        return getBaseURL() + FB_LOGIN_SERVICE;
    }

    public static String getNotificationsEndpoint() {
        return getBaseURL() + NOTIFICATIONS_SERVICE;
    }
}
