/*
 * Builds the HTTP client and the request parameters for the app's JSON web service. Each API
 * method fills an Android Bundle with that call's arguments plus shared fields such as session
 * token, platform, version, timestamp and locale. It then hands a request class and that Bundle to
 * one shared RequestFactory and returns the Bundle the factory produces. getClient,
 * attachUriWithQuery and paramsToList handle transport: a configured Apache HttpClient, and
 * turning a Bundle into query parameters or name-value pairs.
 */
package com.veldavan.android.webservice;

import android.net.Uri;
import android.os.Bundle;

import com.veldavan.android.webservice.request.AddEventRequest;
import com.veldavan.android.webservice.request.FBLoginRequest;
import com.veldavan.android.webservice.request.GetAlertsRequest;
import com.veldavan.android.webservice.request.GetProfileRequest;
import com.veldavan.android.webservice.request.ListEventsRequest;
import com.veldavan.android.webservice.request.LoginRequest;
import com.veldavan.android.webservice.request.RecoverPasswordRequest;
import com.veldavan.android.webservice.request.RegisterRequest;
import com.veldavan.android.webservice.request.RequestFactory;
import com.veldavan.android.webservice.request.SaveProfileRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class WSHelper {

    public static final String ARGS_URI = "com.everypost.android.arg.uri";

    public static final String ARGS_PARAMS = "com.everypost.android.arg.params";

    public static final String APP_VERSION = "1.0.1";

    public static final String ANDROID = "android";

    /**
     * One factory instance is created when the class loads and is shared by every API method.
     */
    private static final RequestFactory factoryInstance = new RequestFactory();

    /**
     * Each call builds a new client with its own connection manager, so callers that want pooled
     * connections must keep and reuse the returned instance.
     */
    public static DefaultHttpClient getClient() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf-8");
        // Turns off the Expect: 100-continue handshake, so request bodies are sent at once instead
        // of waiting for an interim server reply.
        params.setBooleanParameter("http.protocol.expect-continue", false);

        // 10000 ms, so a connection attempt fails after 10 seconds.
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
        // Also 10 seconds, but this limit covers waiting for data on an open socket, not
        // connecting.
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(params, timeoutSocket);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        registry.register(new Scheme("https", sslSocketFactory, 443));

        // The thread-safe manager lets one returned client serve requests from several threads.
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
        return new DefaultHttpClient(manager, params);
    }

    public static void attachUriWithQuery(HttpRequestBase request, Uri uri, Bundle params) {
        try {
            if (params == null) {
                // No params, just set the base URI and exit
                request.setURI(new URI(uri.toString()));
                return;
            }

            Uri.Builder uriBuilder = uri.buildUpon();
            // Parameters appear in the order of the Bundle's key set, which is not guaranteed to
            // match insertion order.
            for (BasicNameValuePair param : paramsToList(params)) {
                uriBuilder.appendQueryParameter(param.getName(), param.getValue());
            }

            uri = uriBuilder.build();
            request.setURI(new URI(uri.toString()));

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * params must not be null, since size() is called on it first. Each value is turned into text
     * with toString, e.g. a Long 42 becomes "42" and a Boolean true becomes "true"; null values
     * are dropped, so the list can be shorter than the Bundle.
     */
    public static List<BasicNameValuePair> paramsToList(Bundle params) {
        ArrayList<BasicNameValuePair> formList = new ArrayList<BasicNameValuePair>(params.size());
        for (String key : params.keySet()) {
            Object value = params.get(key);

            // Skip null values
            if (value == null) continue;

            BasicNameValuePair param = new BasicNameValuePair(key, value.toString());
            formList.add(param);
        }

        return formList;
    }

    public static Bundle login(String email, String password, Locale locale) {
        Bundle params = new Bundle();
        params.putString("username", email);
        params.putString("password", password);
        // ts is the current time in epoch milliseconds, so the value changes on every call.
        params.putLong("ts", System.currentTimeMillis());
        params.putString("platform", ANDROID);
        params.putString("version", APP_VERSION);
        // Locale.toString joins language and country with an underscore, e.g. Spanish in Mexico
        // gives "es_MX".
        params.putString("locale", locale.toString());
        return factoryInstance.createAPI(LoginRequest.class, params);
    }

    public static Bundle loginWithFBToken(String token, Locale locale) {
        Bundle params = new Bundle();
        params.putString("fbtoken", token);
        params.putLong("ts", System.currentTimeMillis());
        params.putString("platform", ANDROID);
        params.putString("version", APP_VERSION);
        params.putString("locale", locale.toString());
        return factoryInstance.createAPI(FBLoginRequest.class, params);
    }
    /**
     * Copies every key of the JSON object as a string first; opt returns JSONObject.NULL for JSON
     * nulls, so those are sent as the text "null".
     */
    public static Bundle register(JSONObject jo,Locale locale) {
        Bundle params = new Bundle();

        Iterator<String> iterator = jo.keys();
        while(iterator.hasNext()){
            String key = iterator.next();
            params.putString(key,""+ jo.opt(key));
        }

        // These fixed keys are written after the JSON copy, so they replace any JSON field of the
        // same name.
        params.putBoolean("terminoscondiciones", true);
        params.putBoolean("signup", true);
        params.putLong("ts", System.currentTimeMillis());
        params.putString("platform", ANDROID);
        params.putString("version", APP_VERSION);
        params.putString("locale", locale.toString());
        return factoryInstance.createAPI(RegisterRequest.class, params);
    }

    public static Bundle getProfile(String accessToken,Locale locale) {
        Bundle params = new Bundle();
        params.putString("session_token", accessToken);
        params.putString("locale", locale.toString());
        return factoryInstance.createAPI(GetProfileRequest.class, params);
    }

    public static Bundle getAlerts(String accessToken,Locale locale) {
        Bundle params = new Bundle();
        params.putString("session_token", accessToken);
        params.putString("locale", locale.toString());
        return factoryInstance.createAPI(GetAlertsRequest.class, params);
    }

    public static Bundle recoverPassword(String email,Locale locale) {
        Bundle params = new Bundle();
        params.putString("email", email);
        params.putBoolean("reset", true);
        params.putString("locale", locale.toString());
        return factoryInstance.createAPI(RecoverPasswordRequest.class, params);
    }

    public static Bundle addEvent(String accessToken,int day, int month, int year, int event, String comment,Locale locale) {
        Bundle params = new Bundle();
        params.putString("session_token", accessToken);
        // %02d pads to at least two digits, so day 3 becomes "03" and 12 stays "12".
        params.putString("day", String.format("%02d",day));
        params.putString("month", String.format("%02d",month));
        // Two-digit padding leaves a four-digit year unchanged, e.g. 2024 stays "2024".
        params.putString("year", String.format("%02d",year));
        params.putInt("type", event);
        params.putString("action", "add");
        params.putBoolean("UTF8",true);
        params.putString("data", comment);
        params.putLong("ts", System.currentTimeMillis());
        params.putString("platform", ANDROID);
        params.putString("version", APP_VERSION);
        params.putString("locale", locale.toString());
        return factoryInstance.createAPI(AddEventRequest.class, params);
    }

    /**
     * Builds the same keys and values as addEvent, including action "add", and passes the same
     * AddEventRequest class.
     */
    public static Bundle editEvent(String accessToken,int day, int month, int year, int event, String comment,Locale locale) {
        Bundle params = new Bundle();
        params.putString("session_token", accessToken);
        params.putString("day", String.format("%02d",day));
        params.putString("month", String.format("%02d",month));
        params.putString("year", String.format("%02d",year));
        params.putBoolean("UTF8",true);
        params.putInt("type", event);
        params.putString("action", "add");
        params.putString("data", comment);
        params.putLong("ts", System.currentTimeMillis());
        params.putString("platform", ANDROID);
        params.putString("version", APP_VERSION);
        params.putString("locale", locale.toString());
        return factoryInstance.createAPI(AddEventRequest.class, params);
    }

    /**
     * Same date and type fields as addEvent, but with action "del" and no data or UTF8 entries.
     */
    public static Bundle deleteEvent(String accessToken,int day, int month, int year, int event,Locale locale) {
        Bundle params = new Bundle();
        params.putString("session_token", accessToken);
        params.putString("day", String.format("%02d",day));
        params.putString("month", String.format("%02d",month));
        params.putString("year", String.format("%02d",year));
        params.putInt("type", event);
        params.putString("action", "del");
        params.putLong("ts", System.currentTimeMillis());
        params.putString("platform", ANDROID);
        params.putString("version", APP_VERSION);
        params.putString("locale", locale.toString());
        return factoryInstance.createAPI(AddEventRequest.class, params);
    }

    public static Bundle getEventsForMonthAndYear(String accessToken,int month, int year) {
        Bundle params = new Bundle();
        params.putString("session_token", accessToken);
        params.putString("platform", ANDROID);
        params.putString("version", APP_VERSION);
        params.putLong("ts", System.currentTimeMillis());
        // Takes the device default locale rather than a caller-supplied one.
        params.putString("locale", Locale.getDefault().toString());
        // Four-digit padding, so year 24 would be sent as "0024".
        params.putString("year", String.format("%04d",year));
        params.putString("month", String.format("%02d",month));
        params.putString("action", "list");
        return factoryInstance.createAPI(ListEventsRequest.class, params);
    }


    /**
     * Fixed fields are written first and the profile keys after them, so a profile field named
     * like session_token or locale replaces the fixed value, which is the reverse of register.
     */
    public static Bundle saveProfile(String accessToken, JSONObject profile, Locale currentLocale) {
        Bundle params = new Bundle();
        params.putString("session_token", accessToken);
        params.putString("platform", ANDROID);
        params.putString("version", APP_VERSION);
        params.putLong("ts", System.currentTimeMillis());
        params.putString("locale", currentLocale.toString());
        params.putInt("update",1);

        Iterator<String> keys = profile.keys();
        while(keys != null && keys.hasNext()){
            String key = keys.next();
            try{
                // A key whose value cannot be read is skipped silently and left out of the
                // request, while the remaining keys are still copied.
                String utfvalue = "" + profile.get(key);
                params.putString(key, utfvalue);
            }catch(Exception e){

            }
        }
        return factoryInstance.createAPI(SaveProfileRequest.class, params);
    }
}
