/*
 * Shows a month calendar of the user's events, loads each month from the server, and keeps the
 * user's premium membership in sync. Each request goes through makeRequest, which restarts a
 * loader that posts to the server. onLoadFinished then fills the message card, rewrites that
 * month's rows in CalendarProvider through processEvents, rebuilds the calendar view and starts a
 * Volley profile check in comprobarMembresia. Month buttons and horizontal flings update
 * MAcurrentMonth and MAcurrentYear before each request, and tapping a day opens either the event
 * list or the add screen. Two preference files hold shared state: "datospt" keeps the rate-dialog
 * counter and "com.veldavan.android" keeps the membership string read by isPremium.
 */
package com.veldavan.android.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.veldavan.android.R;
import com.veldavan.android.http.HttpLoader;
import com.veldavan.android.http.MujerAlertaResponse;
import com.veldavan.android.ui.AcercaDeActivity;
import com.veldavan.android.ui.AddEventActivity;
import com.veldavan.android.ui.ListEventsActivity;
import com.veldavan.android.ui.MainTabHostActivity;
import com.veldavan.android.ui.MujerAlertaLoginActivity;
import com.veldavan.android.ui.WelcomeActivity;
import com.veldavan.android.ui.helpers.ActivityIndicator;
import com.veldavan.android.ui.helpers.AnimationHelper;
import com.veldavan.android.webservice.WSConfiguration;
import com.veldavan.android.webservice.VolleySingleton;
import com.veldavan.android.webservice.WSHelper;
import com.daldelor.extendedcalendarview.CalendarProvider;
import com.daldelor.extendedcalendarview.Day;
import com.daldelor.extendedcalendarview.Event;
import com.daldelor.extendedcalendarview.ExtendedCalendarView;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives loader results typed as MujerAlertaResponse. The month loads started in makeRequest
 * come back through onLoadFinished.
 */
public class MainCalendarFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<MujerAlertaResponse> {

    // Caution: Those enum numbers are for the loader ids so be careful.
    public enum Loaders {
        /**
         * Only LOADER_LIST_EVENTS.ordinal(), which is 0, is used in this class, as the id passed
         * to restartLoader. onCreateLoader builds the same kind of loader whatever the id is.
         */
        LOADER_LIST_EVENTS, //0
        LOADER_PROFILE, //1
        LOADER_SAVE_PROFILE, //2
        LOADER_ADD_EVENT, //3
        LOADER_EDIT_EVENT, //4
        LOADER_DELETE_EVENT; //5
    }

    View v;
    /**
     * Set to the hosting activity in onCreateView. The static methods updateRateCount and
     * ActualizarMembresia read it, so they need onCreateView to have run first.
     */
    static Activity context;
    SharedPreferences Session;
    /**
     * Counts view creations and resumes toward the rate dialog, which is shown only when the count
     * is exactly 6. It is persisted under "contadorPop" in "datospt", and the dialog's neutral
     * button sets it back to 0 in memory.
     */
    static int contadorPop = 0;
    RequestQueue queue;
    private AdView mAdView;

    TextView txt_msjone, txt_msjtwo;
    CardView card_view;
    private ImageView mPremiumMessage;
    private boolean mIsPremium = false;
    private ActivityIndicator activityIndicator;
    /**
     * Holds the displayed month as 1 to 12, the same form that "MM" parsing gives. Every place
     * that reads Calendar.MONTH adds 1 before storing it here.
     */
    private int MAcurrentMonth;
    private int MAcurrentYear;
    public static final String RESTART_APP = "com.veldavan.app.RESTART";
    /**
     * Screen height in pixels, filled in onCreateView and used to hide the bottom messages on
     * screens 800 pixels tall or shorter.
     */
    int height = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        v = inflater.inflate(R.layout.main_calendar_fragment, container, false);

        activityIndicator = new ActivityIndicator(getActivity());
        activityIndicator.setCancelable(true);

        // The counter is reloaded from "datospt" and raised by one in memory only; onResume is
        // what writes it back. For example, a stored 4 becomes 5 here.
        contadorPop = 0;
        Session = getActivity().getSharedPreferences("datospt",
                Context.MODE_PRIVATE);
        contadorPop = Session.getInt("contadorPop", 0);
        contadorPop++;

        // This shared request queue is the one comprobarMembresia adds its profile request to.
        queue = VolleySingleton.getInstance(getActivity()).getRequestQueue();

        context = getActivity();

        // Borro todos los eventos antes de pedir los del mes actual
        getActivity().getContentResolver().delete(CalendarProvider.CONTENT_URI,null,null);
        // Takes the current month and year by formatting today's date. For example, a day in March
        // formats as "03" and parses to 3, which fits the 1-based MAcurrentMonth.
        Date MAcurrentDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("MM");
        String dateMonth = sdf.format(MAcurrentDate);
        MAcurrentMonth = Integer.parseInt(dateMonth);
        SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");
        String dateYear = sdfYear.format(MAcurrentDate);
        MAcurrentYear = Integer.parseInt(dateYear);
        // The request runs on this thread before the views below are looked up. The results arrive
        // later through onLoadFinished.
        requestEventsForMonthDate(MAcurrentMonth, MAcurrentYear);
        System.out.println("BATMAN: onCreate - Llamado requestEventsForMonthDate! - o sea, pedido actualizar el Calendario");

        txt_msjtwo = (TextView) v.findViewById(R.id.txt_msjtwo);
        txt_msjone = (TextView) v.findViewById(R.id.txt_msjone);
        card_view = (CardView) v.findViewById(R.id.card_view);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        // Only the height is kept. It decides below whether the bottom message block stays
        // visible.
        height = dm.heightPixels;

        ExtendedCalendarView calendarView = (ExtendedCalendarView)v.findViewById(R.id.calendar_view);
        calendarView.setOnDayClickListener(new ExtendedCalendarView.OnDayClickListener() {
            @Override
            public void onDayClicked(AdapterView<?> adapter, View view, int position, long id, Day day) {
                // A day with no events opens the add screen, and so does a day whose only event is
                // SANGRADO. Any other day opens the list for that date.
                List<Event> events = day.getEvents();
                Boolean displayEvents = true;
                if (events == null || events.size() <= 0) {
                    displayEvents = false;
                } else if (events.size() == 1 && events.get(0).getColor() == Event.SANGRADO) {
                    //TODO: improve this code. Is not good looking for "color = 9"
                    displayEvents = false;
                }
                if (displayEvents) {
                    listEventsForDate(day.getDate());
                } else {
                    showAddEventAlertForDate(day.getDate());
                }
            }

            @Override
            public void onPrevMonthClicked(int m, int y) {
                // The m given by the view is treated as zero-based, so it is stored and requested
                // as m + 1. For example, m = 0 (January) becomes month 1. Only the data is
                // requested here, because the view changes its own displayed month for button
                // clicks.
                MainCalendarFragment.this.MAcurrentMonth = m + 1;
                MainCalendarFragment.this.MAcurrentYear = y;
                makeRequest(MujerAlertaLoginActivity.getAccessToken(getActivity().getApplicationContext()), m + 1, y);

            }

            @Override
            public void onNextMonthClicked(int m, int y) {
                // Works the same way as the previous-month button: the zero-based m becomes a
                // 1-based month for both the stored field and the request.
                MainCalendarFragment.this.MAcurrentMonth = m + 1;
                MainCalendarFragment.this.MAcurrentYear = y;
                makeRequest(MujerAlertaLoginActivity.getAccessToken(getActivity().getApplicationContext()), m + 1, y);
            }
        });

        final GestureDetector gesture = new GestureDetector(getActivity(),
                new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onDown(MotionEvent e) {
                        // Returning true from onDown lets the detector keep receiving the rest of
                        // the gesture, so onFling can fire at all.
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                                           float velocityX, float velocityY) {

                        // The month shown, moved by the swipe below. Calendar.MONTH is zero-based,
                        // which is why the request adds 1.
                        Calendar cal = Calendar.getInstance();
                        // The Calendar rolls the year over when adding a month. For example, month
                        // 12 of year Y is set as MONTH 11, add(1) gives MONTH 0 of Y+1, and the
                        // fields become 1 and Y+1.
                        cal.set(MAcurrentYear, MAcurrentMonth - 1, 1);
                        int month = cal.get(Calendar.MONTH);
                        int year = cal.get(Calendar.YEAR);

                        System.out.println("onFling has been called!");
                        final int SWIPE_MIN_DISTANCE = 120;
                        final int SWIPE_MAX_OFF_PATH = 250;
                        final int SWIPE_THRESHOLD_VELOCITY = 200;
                        try {
                            // A swipe that moves more than 250 pixels vertically is treated as not
                            // horizontal, so it changes nothing.
                            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                                return false;
                            // right to left swipe
                            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                                System.out.println("Right to Left");
                                // A right-to-left swipe needs more than 120 pixels of travel and
                                // more than 200 pixels per second. It moves one month forward.
                                cal.add(Calendar.MONTH, 1);
                                month = cal.get(Calendar.MONTH);
                                year = cal.get(Calendar.YEAR);

                                MainCalendarFragment.this.MAcurrentMonth = month +1;
                                MainCalendarFragment.this.MAcurrentYear = year;

                                makeRequest(MujerAlertaLoginActivity.getAccessToken(getActivity().getApplicationContext()), month +1 , year);
                                // The request only loads data, so the view itself is stepped with
                                // nextMonth to stay on the same month as the fields.
                                ExtendedCalendarView calendarView = (ExtendedCalendarView) v.findViewById(R.id.calendar_view);
                                calendarView.nextMonth();

                            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                                System.out.println("Left to Right");
                                // Going back from month 1 of year Y gives MONTH 11 of Y-1, which
                                // is stored as 12 and Y-1.
                                cal.add(Calendar.MONTH, -1);
                                month = cal.get(Calendar.MONTH);
                                year = cal.get(Calendar.YEAR);

                                MainCalendarFragment.this.MAcurrentMonth = month +1;
                                MainCalendarFragment.this.MAcurrentYear = year;

                                makeRequest(MujerAlertaLoginActivity.getAccessToken(getActivity().getApplicationContext()), month +1 , year);
                                ExtendedCalendarView calendarView = (ExtendedCalendarView) v.findViewById(R.id.calendar_view);
                                // This mirrors the forward case: the view is moved back so it
                                // matches the month just requested.
                                calendarView.previousMonth();

                            }
                        } catch (Exception e) {
                            // nothing
                        }
                        // Any exception above, for example a null first event, is swallowed. The
                        // method then returns the base listener's result, which is false for
                        // SimpleOnGestureListener.
                        return super.onFling(e1, e2, velocityX, velocityY);
                    }
                });

        // Touches on the root view are passed to the detector, and its result decides whether the
        // touch is consumed.
        v.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gesture.onTouchEvent(event);
            }
        });

        // The Mobile Ads SDK is initialized with the app id before the banner view is looked up.
        MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");

        Display display = context.getWindowManager().getDefaultDisplay();
        int WIDTH_CELL = display.getWidth();
        double DENSITY = 300;
        double ratio_px = (float) WIDTH_CELL / DENSITY;
        int maHeightPx = (int) (50 * ratio_px);

        mAdView = (AdView) v.findViewById(R.id.listener_av_main);
        // The banner starts hidden, and nothing in this class makes it visible.
        mAdView.setVisibility(View.GONE);

        if (height<=800){
            v.findViewById(R.id.msjs_bottom).setVisibility(View.GONE);
        }

        // The membership comes from the stored preference and is not confirmed by the server until
        // comprobarMembresia runs after the first load.
        mIsPremium = isPremium();

        if (mIsPremium)
        {
            ActualizarMembresia("premium"); //Aseguro que se guarde la membresia en caso de que no se haya justo agregado pero el usuario ean premium.
            //Ocultar banner publicitario
            mAdView.setVisibility(View.GONE);
            // These static members of MainTabHostActivity are read directly, so they need to hold
            // values when the premium branch runs.
            MainTabHostActivity.adsMenuOption(true);
            MainTabHostActivity.bg_nav_header_ma.setImageResource(R.drawable.bg_mujer_alerta_premium);
            MainTabHostActivity.adapter_menu.notifyDataSetChanged();
        }

        return v;
    }

    /*
     * Leo el SharedPreferences "com.veldavan.android"
     * y me fijo si tiene guardada la membresia
     * y si es "premium" retorno TRUE
     * y si es "normal" retorno FALSE
     */
    private boolean isPremium()
    {
        // A missing key gives "", so any value other than exactly "premium" counts as not premium.
        SharedPreferences prefs = getActivity().getSharedPreferences("com.veldavan.android", Context.MODE_PRIVATE);
        String membresia = prefs.getString("membresia", "");
        return (membresia.equals("premium"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    private void goToAbout() {
        Intent about = new Intent(getActivity(), AcercaDeActivity.class);
        startActivity(about);
        AnimationHelper.slideIn(getActivity());
    }

    /**
     * The dialog is built on every call but shown only when contadorPop is exactly 6. onResume
     * calls this before raising the counter, so counts above 6 never show it again unless the
     * neutral button has reset the counter.
     */
    public static void showRateDialogForRate(final Activity context) {
        System.out.println("Batman: aca adentro e showRateDialogForRate");
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                context, R.style.MARateDialog
        ))
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (context != null) {

                            Uri uri = Uri.parse("market://details?id=" +
                                    context.getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            // NO_HISTORY keeps the store screen out of the back stack, and
                            // MULTIPLE_TASK together with NEW_DOCUMENT open it as a separate task.
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            try {
                                context.startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=" +
                                                context.getPackageName())));
                            }
                        }
                    }
                })
                .setNeutralButton(R.string.rate_dialog_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (context != null) {
                            // Resetting to 0 lets the counter climb back to 6, so the dialog can
                            // appear again after later resumes.
                            contadorPop = 0;
                        }
                    }
                })
                .setNegativeButton(R.string.rate_dialog_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (context != null) {
                        }
                    }
                });
        System.out.println("Batman: aca adentro e showRateDialogForRate - contadorPop es: "+contadorPop);
        if (contadorPop==6)
            builder.show();
    }

    public static void updateRateCount(){
        // Uses the static context, so onCreateView must have set it.
        SharedPreferences preferencias=context.getSharedPreferences("datospt",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencias.edit();
        editor.putInt("contadorPop", contadorPop);
        // On commit, clear() is applied before any put, whatever the call order. So "datospt" ends
        // up holding only contadorPop, and commit writes it synchronously.
        editor.clear();
        editor.commit();
    }

    /**
     * This method is called the first time from onCreateView and we load the data here.
     */
    private void makeRequest(String token, int month, int year) {

        System.out.println("Batman: en makeRequest, llamando a WSHelper.getEventsForMonthAndYear");
        // WSHelper builds the Bundle that onCreateLoader expects, carrying ARGS_URI and
        // ARGS_PARAMS.
        Bundle args = WSHelper.getEventsForMonthAndYear(token, month, year);
        FragmentActivity activity = this.getActivity();
        // restartLoader with id 0 replaces any load already running under that id, so only the
        // last month requested is delivered. It calls onCreateLoader with these args.
        activity.getSupportLoaderManager().restartLoader(Loaders.LOADER_LIST_EVENTS.ordinal(), args, this);
    }

    /*
     * Loader part (goes down to onLoaderReset)
     */

    @Override
    public void onLoaderReset(Loader<MujerAlertaResponse> loaderResponseLoader) {
    }

    @Override
    public Loader<MujerAlertaResponse> onCreateLoader(int id, Bundle args) {

        /*
         * Some info about the "id". This can be one of the values:
         * LOADER_LIST_EVENTS = 0
         * LOADER_PROFILE = 1
         * LOADER_SAVE_PROFILE = 2
         * LOADER_ADD_EVENT = 3
         * LOADER_EDIT_EVENT = 4
         * LOADER_DELETE_EVENT = 5
         */

        Loader<MujerAlertaResponse> loader = null;

        // Without ARGS_URI, no loader is created and null is returned. Every id with args gets the
        // same POST HttpLoader.
        if (null != args && args.containsKey(WSHelper.ARGS_URI)) {

            /*
             * The "loader" object is made with:
             * 1. The context from where the loader is called.
             * 2. The kind of http method to execute.
             * 3. The basic url.
             * 4. A Bundle of params to be executed in the url.
             * 5. A boolean flag for the loader.
             */
            Uri action = args.getParcelable(WSHelper.ARGS_URI);
            // The params Bundle travels inside args as a parcelable and is passed unchanged to
            // HttpLoader.
            Bundle params = args.getParcelable(WSHelper.ARGS_PARAMS);

            loader = new HttpLoader(getActivity(), HttpLoader.HTTPVerb.POST,
                    action, params, true);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<MujerAlertaResponse> loaderResponseLoader,
                               MujerAlertaResponse loaderResponse) {
        System.out.println("Batman: onLoadFinished wasap");
        // A CONNECTION_ERROR response is ignored, and so is any code other than RESULT_OK. In
        // those cases the calendar keeps its current rows.
        int code = loaderResponse.getCode();
        if (HttpLoader.CONNECTION_ERROR == code) {
            // Do nothing.
        } else if (HttpLoader.RESULT_OK == code) {


            try {
                JSONObject data = new JSONObject(loaderResponse.getData());
                if (null != data) {

                    // The error text can be the "Error" key of a nested "error" object or a
                    // top-level "error" string. If "error" is a string, optJSONObject returns null
                    // and the else branch reads it. Either {"error":{"Error":"Unauthorized"}} or
                    // {"error":"Unauthorized"} with success false leads to sessionExpired.
                    boolean success = data.optBoolean("success", false);
                    JSONObject error_dic = data.optJSONObject("error");
                    String error = null;
                    if(error_dic != null ){
                        error = error_dic.optString("Error", null);
                        if (error ==null){
                            error = data.optString("error", null);
                        }
                    }else {
                        error = data.optString("error", null);
                    }

                    // Both conditions are needed: an "Unauthorized" error alongside success true
                    // is processed as normal data.
                    if ("Unauthorized".equals(error) && !success) {
                        sessionExpired();
                    } else {
                        System.out.println("Batman: Aca llegamos perfecto, que pasa despues?");
                        // Actualiza los mensajes del calendario; si ambos estan vacios
                        // se esconde el cuadro de mensajes.
                       if (data.has("messages")){

                           // get throws if message1 or message2 is missing. The JSONException is
                           // caught below and shows the generic error toast. The texts are
                           // rendered as HTML.
                           JSONObject mensaje = data.getJSONObject("messages");
                           txt_msjone.setText(Html.fromHtml(mensaje.get("message1").toString()));
                           txt_msjtwo.setText(Html.fromHtml(mensaje.get("message2").toString()));

                           // The card is hidden only when both messages are empty strings, and
                           // shown again as soon as either has text.
                           if(mensaje.get("message1").toString().equals("") && mensaje.get("message2").toString().equals("")){
                               card_view.setVisibility(View.GONE);
                           } else {
                               card_view.setVisibility(View.VISIBLE);
                           }


                       }

                        // A missing or non-object "events" value gives null, which processEvents
                        // skips.
                        JSONObject events = data.optJSONObject("events");
                        processEvents(events);

                        // The profile check runs after every successful month load and updates the
                        // membership state on its own.
                        comprobarMembresia();

                        // getView returns null once the view is destroyed, so the rebuild is
                        // skipped in that case. The rows inserted above are still stored.
                        View v = getView();
                        if (v != null) {
                            // Refresco el Calendario
                            if (v.findViewById(R.id.calendar_view) != null) {
                                System.out.println("OK los eventos - haciendo rebuildCalendar()!");
                                ((ExtendedCalendarView) v.findViewById(R.id.calendar_view)).rebuildCalendar();
                            }
                        }
                    }
                }

            } catch (JSONException e) {

                // Any parse failure, including one thrown inside processEvents, ends processing
                // and shows one toast. Rows already inserted for earlier months stay.
                String errorMsg = getString(R.string.generic_server_error);
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    // Private Methods //

    private void processEvents(JSONObject events) throws JSONException {
        if (null != events) {
            // Each key names a month as month, then "-", then the year. Each value is that month's
            // event array.
            Iterator<String> iter = events.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // The delete for this month still happens when the value is not an array. In that
                // case the month ends up with no rows.
                JSONArray e = events.optJSONArray(key);

                // Left-padding to seven characters makes a one-digit month two digits. For
                // example, "3-" plus a four-digit year becomes "03-" plus the year, which matches
                // the end of every eventKey built below.
                while (null != key && key.length() < 7){
                    key = "0" + key;
                }

                //Borro solo los eventos del mes que me esta llegando la informacion, asi no afecto los demas
                getActivity().getContentResolver().delete(CalendarProvider.CONTENT_URI,"event Like ? ", new String[]{"%"+key});

                if (null != e) {
                    synchronized (this) {

                        //ADD & UPDATE EVENTS
                        for (int i = 0; i < e.length(); i++) {
                            // An alert type not listed below is skipped with continue, so it
                            // inserts nothing. A missing "tipoalerta" throws and ends the whole
                            // load.
                            int eventType = 0;
                            JSONObject anEvent = e.getJSONObject(i);

                            //Grab the event values
                            String tipoalerta = anEvent.getString("tipoalerta");
                            String desc = anEvent.optString("data", "");

                            //Set the color number depending in the event name
                            if ("4".equals(tipoalerta)) {
                                eventType = Event.GINECOLOGO;
                            } else if ("1".equals(tipoalerta)) {
                                eventType = Event.MENSTRUACION;
                            } else if ("10".equals(tipoalerta)) {
                                eventType = Event.FINPERIODO;
                            } else if ("2".equals(tipoalerta)) {
                                eventType = Event.PROXIMO_CICLO;
                            } else if ("3".equals(tipoalerta)) {
                                eventType = Event.OVULACION;
                            } else if ("5".equals(tipoalerta)) {
                                eventType = Event.OTRO;
                            } else if ("9".equals(tipoalerta)) {
                                eventType = Event.SANGRADO;
                            } else if ("6".equals(tipoalerta)) {
                                eventType = Event.DOLORES;
                            } else if ("7".equals(tipoalerta)) {
                                eventType = Event.RELACIONES;
                            } else {
                                continue;
                            }

                            //Different values depending on the event
                            String year = key.substring(key.indexOf("-") + 1);
                            // The month and year come from the padded key, so the month is already
                            // two digits and the month padding below leaves it as it is.
                            String month = key.substring(0, key.indexOf("-"));
                            // getString also turns a numeric "dia" into text. For example, 5
                            // becomes "5", which the loop pads to "05".
                            String day = anEvent.getString("dia");

                            while (null != day && day.length() < 2){
                                day = "0" + day;
                            }

                            while (null != month && month.length() < 2){
                                month = "0" + month;
                            }

                            // For example, type "1" on day 05 of month 03 gives "1*05-03-"
                            // followed by the year. The month-wide delete above matches this
                            // through its "%" prefix.
                            String eventKey = tipoalerta + "*" + day + "-" + month + "-" + year;

                            try {
                                // If decoding fails, the exception is logged and the undecoded
                                // text is stored.
                                desc = URLDecoder.decode(desc, "UTF-8");
                            } catch (Exception e1) {
                                Log.i("Mujeralerta", e1.getMessage());
                            }

                            ContentValues values = new ContentValues();
                            values.put("color", eventType);
                            values.put("description", desc);
                            values.put("event", eventKey);

                            // The event is placed at noon, local time, on its day.
                            Calendar cal = Calendar.getInstance();
                            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
                            cal.set(Calendar.MONTH, Integer.parseInt(month) - 1);
                            cal.set(Calendar.YEAR, Integer.parseInt(year));
                            cal.set(Calendar.HOUR_OF_DAY, 12);
                            cal.set(Calendar.MINUTE, 00);
                            cal.set(Calendar.SECOND, 0);
                            TimeZone tz = TimeZone.getDefault();
                            cal.getTime();
                            values.put("start",cal.getTimeInMillis());
                            // The Julian day uses the default time zone's offset at that instant,
                            // turned into seconds. This makes start_day the local calendar day.
                            values.put("start_day",Time.getJulianDay(cal.getTimeInMillis(),
                                    TimeUnit.MILLISECONDS.toSeconds(tz.getOffset(cal.getTimeInMillis()))));

                            // The end is 300000 milliseconds, five minutes, after the start.
                            // Starting at noon, end_day therefore always equals start_day.
                            cal.setTime(new Date(cal.getTimeInMillis() + (1000 * 60 * 5)));

                            int endDayJulian = Time.getJulianDay(cal.getTimeInMillis(),TimeUnit.MILLISECONDS.toSeconds(tz.getOffset(cal.getTimeInMillis())));
                            values.put("end",cal.getTimeInMillis());
                            values.put("end_day",endDayJulian);

                            // One provider row is inserted per known event. The rows hold color,
                            // description, event key, start and end times, and start and end
                            // Julian days.
                            getActivity().getContentResolver().insert(CalendarProvider.CONTENT_URI, values);

                        }
                    }
                }
            }
        }
    }


    private void sessionExpired() {
        // A toast tells the user the session expired, and then logout clears the login state.
        Toast.makeText(getActivity().getApplicationContext(), "Su sesión ha expirado.", Toast.LENGTH_LONG).show();
        logout();
    }

    private void logout() {
        //Eliminar de la sesion de verdad los datos
        MujerAlertaLoginActivity.removeAccessToken(getActivity().getApplicationContext());
        FacebookSdk.clearLoggingBehaviors();
        LoginManager.getInstance().logOut();
        Intent i = new Intent(getActivity(), WelcomeActivity.class);
        startActivity(i);
        // finishAffinity closes this activity and those below it in the task, so Back cannot
        // return past WelcomeActivity.
        ActivityCompat.finishAffinity(getActivity());
        AnimationHelper.slideOut(getActivity());
    }

    @Override
    public void onResume() {
        System.out.println("onResume BATMAN - Cuantas veces me llaman?");
        super.onResume();

        // The dialog check uses the counter before the increment, and the new value is persisted
        // right after.
        showRateDialogForRate(getActivity());
        contadorPop++;
        updateRateCount();


        // isVisible is false while the fragment is hidden or has no attached view, so no reload
        // happens then.
        if (isVisible()) {

            mIsPremium = isPremium();

            String token = MujerAlertaLoginActivity.getAccessToken(getActivity().getApplicationContext());
            // A missing token logs the user out instead of sending the request.
            if (null == token){
                sessionExpired();
            }
            else
            {
                // On first display this repeats the request made in onCreateView. Because
                // restartLoader replaces the earlier load, the month is only processed once per
                // result. Returning from the list or add screen also comes through here and
                // reloads the shown month.
                requestEventsForMonthDate(MAcurrentMonth, MAcurrentYear);
                System.out.println("onResume - Llamado requestEventsForMonthDate! - o sea, pedido actualizar el Calendario");
            }
        }
    }

    private void requestEventsForMonthDate(final int m, final int y) {

        Thread t = new Thread(new Runnable() {
            public void run() {
                makeRequest(MujerAlertaLoginActivity.getAccessToken(getActivity().getApplicationContext()), m, y);
            }
        });

        // Calling run() directly runs the Runnable on the calling thread, so makeRequest has
        // finished before this method returns.
        t.run();
    }

    private void listEventsForDate(Date date) {
        Intent intent = new Intent(getActivity().getApplicationContext(), ListEventsActivity.class);
        // The day is sent as milliseconds under "DATE", and the session token under "TOKEN".
        intent.putExtra("DATE", date.getTime());
        String token = MujerAlertaLoginActivity.getAccessToken(getActivity().getApplicationContext());
        intent.putExtra("TOKEN", token);
        startActivityForResult(intent, ListEventsActivity.LIST_EVENT);
        AnimationHelper.slideIn(getActivity());
    }

    private void showAddEventAlertForDate(Date date) {
        Intent intent = new Intent(getActivity().getApplicationContext(), AddEventActivity.class);
        intent.putExtra("DATE", date.getTime());
        String token = MujerAlertaLoginActivity.getAccessToken(getActivity().getApplicationContext());
        intent.putExtra("TOKEN", token);
        // The add screen gets the same extras as the list screen, but is started with
        // AddEventActivity.ADD_EVENT as the request code.
        startActivityForResult(intent, AddEventActivity.ADD_EVENT);
        AnimationHelper.slideIn(getActivity());
    }

    /*
        Obtengo los datos de perfil del usuario.
     */
    private void comprobarMembresia()
    {
        String url = WSConfiguration.getProfileEndpoint();
        String token = MujerAlertaLoginActivity.getAccessToken(getActivity().getApplicationContext());
        // The token and fixed platform and language values are sent in the query string of a POST
        // that has no body parameters.
        final String postData = url+"?session_token="+token+"&platform=android&lang=en";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, postData,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String response){
                        try {
                            JSONObject j = new JSONObject(response);
                            boolean success = j.getBoolean("success");
                            // Only a change is acted on: a server premium flag that differs from
                            // mIsPremium rewrites the preference and updates the navigation
                            // drawer. A matching flag, success false or any parse exception leaves
                            // everything as it is.
                            if (success){
                                // Actualizar Membresia
                                JSONObject profile = j.getJSONObject("profile");
                                boolean premium = profile.optBoolean("premium", false);
                                // A missing "premium" key counts as false, so a premium user whose
                                // profile lacks the key is switched to "normal".
                                if (!premium && mIsPremium)
                                {
                                    mIsPremium = false;
                                    ActualizarMembresia("normal");
                                    MainTabHostActivity.adsMenuOption(false);
                                    //Cambiar la imagen del header del navigation drawer
                                    MainTabHostActivity.bg_nav_header_ma.setImageResource(R.drawable.bg_mujer_alerta);
                                    MainTabHostActivity.adapter_menu.notifyDataSetChanged();
                                }
                                else if (premium && !mIsPremium)
                                {
                                    mIsPremium = true;
                                    ActualizarMembresia("premium");
                                    mAdView.setVisibility(View.GONE);
                                    MainTabHostActivity.adsMenuOption(true);
                                    //Cambiar la imagen del header del navigation drawer
                                    MainTabHostActivity.bg_nav_header_ma.setImageResource(R.drawable.bg_mujer_alerta_premium);
                                    MainTabHostActivity.adapter_menu.notifyDataSetChanged();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("MujerAlerta", error.toString());
            }
        });
        // The timeout is 10000 milliseconds per attempt, using Volley's default retry count and
        // backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(stringRequest);
    }

    private void ActualizarMembresia(String valor){
        // Writes the key that isPremium reads. It uses the static context, so onCreateView must
        // have run, and commit saves synchronously.
        SharedPreferences prefs = context.getSharedPreferences("com.veldavan.android", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("membresia", valor);
        editor.commit();
    }

}
