/*
 * Keeps a per-month calendar of events and a set of alert switches in one private
 * SharedPreferences file, and syncs both with a web service through a single Volley queue. Callers
 * get the one shared instance and ask for a month: cached days are delivered first, then the
 * server's list replaces that month on disk and is delivered again. Alert switches are written
 * locally before they are optionally pushed, and a server rejection rolls them back. Every request
 * posts the same session, platform and locale fields. An "Unauthorized" reply cancels and stops
 * the queue, and requests only run again after init() restarts it.
 */
package com.veldavan.android.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.veldavan.android.model.MAEvent;
import com.veldavan.android.model.MAEventType;
import com.veldavan.android.ui.MujerAlertaLoginActivity;
import com.veldavan.android.webservice.WSConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MujerAlertaDataBase {

    /**
     * Lazily created singleton; it keeps the Context passed on the first call for its whole life.
     */
    private static MujerAlertaDataBase instance = null;
    private final Context context;
    /**
     * One preferences file holds both kinds of data: day keys such as "01032024" for events, and
     * "ALERTA…" keys for the alert switches.
     */
    private String PREFS = "Database";

    /**
     * Shared by every request, so stopping it in restartApp halts all server traffic until init()
     * starts it again.
     */
    RequestQueue queue;

    /**
     * Set by restartApp and cleared by init().
     */
    boolean restarting;

    private MujerAlertaDataBase(Context context) {
        this.context = context;

        queue = Volley.newRequestQueue(this.context);
        restarting = false;
    }

    /**
     * Later calls return the existing instance and ignore the Context they pass.
     */
    public static synchronized MujerAlertaDataBase getInstance(Context context) {
        if (instance != null) {
            return instance;
        } else {
            synchronized (context) {
                if (instance == null) {
                    instance = new MujerAlertaDataBase(context);
                }
            }
            return instance;
        }
    }

    //region CALENDAR

    public static void loadEventsFor(Context context, int month, int year, final OnEventsFetched onEventsFetched) {
        // Static entry point that lets callers load a month without holding the instance.
        MujerAlertaDataBase db = MujerAlertaDataBase.getInstance(context);
        db.fetchEventsFor(month, year, onEventsFetched);
    }

    private void fetchEventsFor(final int month, final int year, final OnEventsFetched onEventsFetched) {
        // For example, month 3 and year 2024 give "032024", the suffix that
        // loadLocalEventsForMonth prefixes with each day number.
        final String key = keyForDate(month, year);

        // This never returns null; a month with no cached days gives an empty map, which is not
        // delivered.
        HashMap<String, ArrayList<MAEvent>> localEvents = loadLocalEventsForMonth(key);

        // deliver what is cached locally first
        if (localEvents != null && localEvents.size() > 0 && onEventsFetched != null)
            onEventsFetched.onEventsForDate(localEvents, month, year);

        // now fetch the events from the server
        String url = WSConfiguration.getCalEventsEndpoint();
        // The listeners below run when Volley delivers the response, after this method has already
        // returned.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("MujerAlerta", response);
                        try {

                            JSONObject json_res = new JSONObject(response);

                            // The server may send "error" as an object with an "Error" field or as
                            // a plain string. Both shapes are read so that the "Unauthorized"
                            // check below works either way.
                            JSONObject err = json_res.optJSONObject("error");
                            String error = null;
                            if( err != null ) {
                                error = err.optString("Error",null);
                                if( error == null ) {
                                    error = json_res.optString("error",null);
                                }
                            } else
                                error = json_res.optString("error",null);

                            // A missing or non-boolean "success" counts as failure.
                            boolean success = json_res.optBoolean("success",false);

                            if( success ) {
                                // REMOVE ALL PREVIOUS DATA ... WE ARE GONNA REPLACE!
                                removeEventsOnMonth(month, year);

                                // and now lets update
                                // remember: assync way of doing things
                                JSONObject events = json_res.optJSONObject("events");
                                // With no "events" object the month stays cleared, and the
                                // callback still receives the now empty map.
                                if( events != null ) {
                                    Iterator<String> iter = events.keys();
                                    while (iter.hasNext()) {
                                        // The server's key ("M-YYYY") only names the array; the map
                                        // is reloaded below with the month key, as saveEvent stores
                                        // each day under "ddMMyyyy".
                                        String serverKey = iter.next();

                                        JSONArray array = events.optJSONArray(serverKey);
                                        // The loop holds the singleton's lock, which is the same
                                        // monitor saveEvent and loadLocalEventsForDay synchronize
                                        // on, so no other synchronized call can interleave while
                                        // the month is rebuilt.
                                        if (array != null)
                                            synchronized (instance) {
                                                for (int index = 0; index < array.length(); index++) {
                                                    JSONObject anEvent = array.getJSONObject(index);
                                                    // The service does not send month and year with each
                                                    // event, so the requested ones are used.
                                                    MAEvent mae = parseEventFromService(anEvent, month, year);
                                                    if (mae != null)
                                                        saveEvent(mae);
                                                }
                                            }
                                    }
                                }
                                // here we should not need to know if the key was parsed or not
                                // just load the map again and fill all of them, even when the month is now empty
                                HashMap<String, ArrayList<MAEvent>> localEvents = loadLocalEventsForMonth(key);

                                // Here the callback gets a non-null map even when it is empty,
                                // which tells it the month really has no events.
                                if (onEventsFetched != null) {
                                    onEventsFetched.onEventsForDate(localEvents, month, year);
                                }
                            } else if( "Unauthorized".equals(error) ) {
                                // No callback fires in this branch; the queue is stopped instead.
                                restartApp();
                            } else if (onEventsFetched != null) {
                                onEventsFetched.onEventsForDate(null, month, year);
                            }
                        } catch (Exception ex) {
                            // A malformed body or a bad array entry ends up here. The month may
                            // already be partly cleared or rewritten when the callback gets null.
                            if (onEventsFetched != null)
                                onEventsFetched.onEventsForDate(null, month, year);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("MujerAlerta", error.toString());
                        // Network failures and timeouts deliver null without touching the cached
                        // month.
                        if (onEventsFetched != null)
                            onEventsFetched.onEventsForDate(null, month, year);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                // Read when Volley builds the body, not when the request is created, so the
                // current token and timestamp are sent.
                params.put("session_token", MujerAlertaLoginActivity.getAccessToken(context));
                params.put("platform", "android");
                params.put("version","1.0.1");
                params.put("ts", "" + System.currentTimeMillis());
                params.put("locale", Locale.getDefault().toString());

                // The year is zero-padded to four digits, but the month is sent unpadded: month 3
                // goes out as "3", while the local keys use "03".
                params.put("year",String.format("%04d", year));
                params.put("month",String.format("%d", month));
                params.put("action","list");

                return params;
            }
        };

        // Volley waits 10000 ms on the first try. With one retry and a multiplier of 1, the second
        // try's timeout becomes 10000 + 10000 × 1 = 20000 ms, and the error listener runs only
        // after both fail.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                1));

        // If the queue is stopped, the request waits here until init() starts it.
        queue.add(stringRequest);
    }
    //endregion

    public void setAlertaMobile(boolean val) {
        final SharedPreferences pref = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // commit() writes synchronously, so the stored value is in place before the next call
        // runs.
        pref.edit().putBoolean("ALERTA_MOBILE", val).commit();
                // and instantly push
        MujerAlertaLoginActivity.getParseReg(context);
    }

    public boolean getAlertaMobile() {
        final SharedPreferences pref = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The flag defaults to true when it has never been set.
        return pref.getBoolean("ALERTA_MOBILE", true);
    }

    public boolean getAlerta(int tipo) {
        final SharedPreferences pref = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The key is "ALERTA" plus the type, for example "ALERTA2", and it defaults to false.
        return pref.getBoolean("ALERTA" + tipo, false);
    }
    public String getAlertaValue(int tipo) {
        final SharedPreferences pref = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Every type reads the single "ALERTA2VALUE" entry, which cambioEnAlerta writes only for
        // type 2; it is empty when unset.
        return pref.getString("ALERTA2VALUE", "");
    }

    public interface AlarmsFromServerListener {
        void onGotAlarmsStatus(JSONObject data);
    }

    /**
     * Fetches the alarms status from the server
     */
    public void alarmsFromServer(final AlarmsFromServerListener listener) {
        // 1. we do this online ... check if there is any update set by other browser / device
        String url = WSConfiguration.getAlertsEndpoint();
        // This is the same endpoint cambioEnAlerta posts to, but without the "update" field, so it
        // only reads the current state.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("MujerAlertas", response);
                        try {
                            JSONObject json_res = new JSONObject(response);

                            JSONObject err = json_res.optJSONObject("error");
                            String error = null;
                            if( err != null ) {
                                error = err.optString("Error",null);
                                if( error == null ) {
                                    error = json_res.optString("error",null);
                                }
                            } else
                                error = json_res.optString("error",null);

                            boolean success = json_res.optBoolean("success",false);

                            // check verification
                            if( success ) {
                                // On success the listener is called only when a "profile" object
                                // is present; otherwise nothing is delivered.
                                if( listener != null && json_res.optJSONObject("profile") != null)
                                    listener.onGotAlarmsStatus(json_res.getJSONObject("profile"));
                            } else if( "Unauthorized".equals(error) ) {
                                // As in fetchEventsFor, no callback fires; all pending requests
                                // are dropped.
                                restartApp();
                            } else if( listener != null )
                                listener.onGotAlarmsStatus(null);

                        } catch(Exception ex){
                            if( listener != null )
                                listener.onGotAlarmsStatus(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("MujerAlerta", error.toString());
                        if( listener != null )
                            listener.onGotAlarmsStatus(null);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                params.put("session_token",MujerAlertaLoginActivity.getAccessToken(context));
                params.put("platform", "android");
                params.put("version","1.0.1");
                params.put("ts", "" + System.currentTimeMillis());
                params.put("locale", Locale.getDefault().toString());

                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                1));

        queue.add(stringRequest);
    }

    public interface NotificationsFromServerListener {

        void onGotNotifications(JSONArray data);

    }

    /**
     * This fetches the notification list. There is no "Unauthorized" branch, so every failure,
     * including an expired session, reaches the listener as null.
     */
    public void notificationsFromServer(final NotificationsFromServerListener listener) {
        String url = WSConfiguration.getNotificationsEndpoint();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("MujerAlerta", response);
                        try {
                            JSONObject json_res = new JSONObject(response);

                            JSONObject err = json_res.optJSONObject("error");
                            String error = null;
                            if( err != null ) {
                                error = err.optString("Error",null);
                                if( error == null ) {
                                    error = json_res.optString("error",null);
                                }
                            } else
                                error = json_res.optString("error",null);

                            boolean success = json_res.optBoolean("success",false);

                            // check verification
                            if( success ) {
                                // On success with no "notifications" array, the listener is not
                                // called.
                                if( listener != null && json_res.optJSONArray("notifications") != null)
                                    listener.onGotNotifications(json_res.optJSONArray("notifications"));
                            } else if( listener != null )
                                listener.onGotNotifications(null);

                        } catch(Exception ex){
                            if( listener != null )
                                listener.onGotNotifications(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("MujerAlerta", error.toString());
                        if( listener != null )
                            listener.onGotNotifications(null);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                params.put("session_token",MujerAlertaLoginActivity.getAccessToken(context));
                params.put("platform", "android");
                params.put("version","1.0.1");
                params.put("ts", "" + System.currentTimeMillis());
                params.put("locale", Locale.getDefault().toString());

                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                1));

        queue.add(stringRequest);
    }

    public interface OnVerifySession {
        void sessionVerified(boolean isVerified);
    }

    /**
     * Cancels all pending requests and stops the queue once the session is no longer authorized.
     */
    private void restartApp() {
        // The filter accepts every request, so everything queued or in flight is cancelled and its
        // listeners are not called.
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        // Stops the dispatchers, so later queue.add calls sit waiting until init() restarts them.
        queue.stop();

        if( !restarting ) {
            restarting = true;
        }
    }

    //region SMS ALERT

    public interface AlertSavedListener {
        void onAlarmSaved(int type, boolean enable, boolean success);
    }

    /**
     * Must be called after an unauthorized reply, for example once the user logs in again, or no
     * later request will be sent.
     */
    public void init() {
        restarting = false;

        queue.start();
    }

    /**
     * The local write happens first, so the UI sees the new value at once. With push false, the
     * change stays local only.
     */
    public synchronized void cambioEnAlerta(int tipo, boolean value, String extra, final AlertSavedListener listener, final boolean push) {
        // save locally first
        final SharedPreferences pref = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Read before the editor overwrites it, so a rejection can restore the previous email.
        final String oldExtra = pref.getString("ALERTA2VALUE", "");
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean("ALERTA" + tipo, value);
        // Only type 2 carries an extra value. A null extra is stored as "", so the key is always a
        // string.
        if (tipo == 2) {
            if (extra == null)
                editor.putString("ALERTA2VALUE", "");
            else
                editor.putString("ALERTA2VALUE", extra);
        }
        // Committed synchronously before the request is queued, so a later getAlerta already sees
        // the new value.
        editor.commit();

        if (push) {
            String url = WSConfiguration.getAlertsEndpoint();
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i("MujerAlerta", response);
                            try {
                                JSONObject json_res = new JSONObject(response);

                                JSONObject err = json_res.optJSONObject("error");
                                String error = null;
                                if (err != null) {
                                    error = err.optString("Error", null);
                                    if (error == null) {
                                        error = json_res.optString("error", null);
                                    }
                                } else
                                    error = json_res.optString("error", null);

                                boolean success = json_res.optBoolean("success", false);

                                // check verification
                                if (success) {
                                    if (listener != null)
                                        listener.onAlarmSaved(tipo, value, true);
                                } else if ("Unauthorized".equals(error)) {
                                    // Neither the local value is reverted nor is the listener
                                    // called on this path.
                                    restartApp();
                                } else {
                                    // the server rejected the change: revert the local value
                                    final SharedPreferences pref = MujerAlertaDataBase.this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                                    final SharedPreferences.Editor editor = pref.edit();
                                    // The rollback writes the opposite of the sent value. For
                                    // example, enabling type 2 with "a@b" and being rejected
                                    // stores ALERTA2 = false and puts the earlier oldExtra back.
                                    editor.putBoolean("ALERTA" + tipo, !value);
                                    if (tipo == 2)
                                        editor.putString("ALERTA2VALUE", oldExtra);
                                    editor.commit();
                                    if (listener != null) listener.onAlarmSaved(tipo, value, false);
                                }
                            } catch (Exception ex) {
                                // Parse failures and network errors below report failure to the
                                // listener but leave the local change in place.
                                Log.e("MujerAlerta", ex.getMessage());
                                if (listener != null)
                                    listener.onAlarmSaved(tipo, value, false);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("MujerAlerta", error.toString());
                            if (listener != null)
                                listener.onAlarmSaved(tipo, value, false);
                        }
                    }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("session_token", MujerAlertaLoginActivity.getAccessToken(context));
                    params.put("platform", "android");
                    params.put("version", "1.0.1");
                    params.put("ts", "" + System.currentTimeMillis());
                    params.put("locale", Locale.getDefault().toString());

                    params.put("update", "1");
                    params.put("type", "" + tipo);
                    params.put("enable", value ? "1" : "0");
                    // The email is sent only when type 2 is being enabled with a non-null extra;
                    // disabling sends just type and enable.
                    if (tipo == 2 && extra != null && value) {
                        params.put("email", extra);
                    }

                    return params;
                }
            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    1,
                    1));

            queue.add(stringRequest);
        }
    }

    //endregion


    //region PRIVATE

    //region events

    public synchronized void saveEvent(MAEvent mae) {
        // first we need to know if there is already a day for that event
        ArrayList<MAEvent> events = loadLocalEventsForDay(mae.getDate());
        // The day list is read back, appended to, and rewritten in full. Saving the same event
        // twice stores it twice, which is why fetchEventsFor clears the month before saving.
        if( events == null )
            events = new ArrayList<MAEvent>();
        // no matter what, simply add our event to the list of events
        events.add(mae);
        JSONArray jsonArray = new JSONArray();
        for(int i=0;i<events.size();i++){
            MAEvent event = events.get(i);
            jsonArray.put(event.toJSON());
        }
        // save
        final SharedPreferences prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The event's date string is the preferences key, so it must match the "ddMMyyyy" keys
        // that loadLocalEventsForMonth and removeEventsOnMonth build.
        prefs.edit().putString(mae.getDate(), jsonArray.toString()).commit();
    }

    /**
     * This returns an empty list, never null, when the day has no key or its JSON cannot be
     * parsed.
     */
    public synchronized ArrayList<MAEvent> loadLocalEventsForDay(String date) {
        ArrayList<MAEvent> events = new ArrayList<MAEvent>();
        final SharedPreferences prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String jsonStr = prefs.getString(date,null);
        if( jsonStr != null ) {
            try {
                JSONArray jsonArray = new JSONArray(jsonStr);
                // Entries that MAEvent.fromJSON turns into null are skipped, so one bad entry does
                // not drop the rest of the day.
                if( jsonArray != null && jsonArray.length() > 0 ) {
                    for(int i=0;i<jsonArray.length();i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        MAEvent mae = MAEvent.fromJSON(jsonObject);
                        if( mae != null )
                            events.add(mae);
                    }
                }
            } catch(Exception ex) {
                // If the stored string is not valid JSON, the method falls through with an empty
                // list.
                Log.e("MujerAlerta", ex.getMessage());
                ex.printStackTrace();
            }
        }
        return events;
    }

    private void removeEventsOnMonth(int month, int year) {
        // All 31 possible day keys are removed whether or not the month has that many days. For
        // example, month 2 and year 2024 remove "01022024" through "31022024", each with its own
        // commit.
        for(int i=1;i<=31;i++) {
            String date = String.format("%02d%02d%04d", i, month, year);
            removeEventFromDate(date);
        }
    }

    private void removeEventFromDate(String date) {
        final SharedPreferences prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().remove(date).commit();
    }

    private String keyForDate(int month, int year) {
        // The month is padded to two digits and the year to four, so 7 and 2024 give "072024".
        return String.format("%02d%04d", month,year);
    }

    public HashMap<String,ArrayList<MAEvent>> loadLocalEventsForMonth(String key) {
        HashMap<String,ArrayList<MAEvent>> map = new HashMap<String, ArrayList<MAEvent>>();
        // Every day number from 1 to 31 is tried, and only days with at least one event go into
        // the map, keyed by their full date such as "15072024".
        for(int i=1;i<=31;i++) {
            String date = String.format("%02d",i)+key;
            ArrayList<MAEvent> eventsForDay = loadLocalEventsForDay(date);
            if( eventsForDay != null && eventsForDay.size() > 0 )
                map.put(date,eventsForDay);
        }
        return map;
    }

    // Parse event from service
    private MAEvent parseEventFromService(JSONObject anEvent, int month, int year) {
        MAEvent event = null;
        try {
            event = new MAEvent();
            // A missing "dia" gives -1, and a missing type gives the NONE value, so they fail the
            // range check below.
            int day = anEvent.optInt("dia",-1);
            int tipoalerta = anEvent.optInt("tipoalerta", MAEventType.NONE.getType());
            event.setData(anEvent.optString("data",""));
            // The date and type are set only for a day from 1 to 31 and a type accepted by
            // MAEventType.validType; the data string is set in every case.
            if( day >= 1 && day <= 31 && MAEventType.validType(tipoalerta) ) {
                event.setDate(day, month, year);
                event.setType(MAEventType.withType(tipoalerta));
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            event = null;
        }
        return event;
    }

    //endregion

    //endregion
}
