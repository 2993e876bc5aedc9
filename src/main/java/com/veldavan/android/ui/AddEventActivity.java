/*
 * Lets the user pick one of six event types for a date, add a comment and save it. The choice is
 * posted through a loader, and on a successful reply the same event is also written into the local
 * calendar content provider. The date and access token come from intent extras or saved state.
 * Each onResume queries the provider for every type on that date and dims the buttons of types
 * already recorded, setting int flags that the click handlers check before accepting a choice. The
 * chosen type lives in eventType, which the click handlers, updateChecks, sendForm and
 * onLoadFinished all share. A banner and an interstitial ad are shown unless the stored membership
 * is premium.
 */
package com.veldavan.android.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.veldavan.android.R;
import com.veldavan.android.http.HttpLoader;
import com.veldavan.android.http.MujerAlertaResponse;
import com.veldavan.android.model.MAEventType;
import com.veldavan.android.ui.fragments.MainCalendarFragment;
import com.veldavan.android.ui.helpers.ActivityIndicator;
import com.veldavan.android.ui.helpers.AnimationHelper;
import com.veldavan.android.webservice.WSHelper;
import com.daldelor.extendedcalendarview.CalendarProvider;
import com.daldelor.extendedcalendarview.Event;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEventActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<MujerAlertaResponse>{

    /**
     * Key used three ways: for the incoming date extra (epoch millis), for the saved-state entry
     * and for the result intent extra.
     */
    public static final String DATE = "DATE";
    /**
     * Saved state stores the enum name under this key, while the result intent stores the int from
     * getType() under it.
     */
    public static final String EVENT_TYPE = "EVENT_TYPE";
    public static final int ADD_EVENT = 301;

    private ActivityIndicator activityIndicator;
    /**
     * Read from the "TOKEN" intent extra or saved-state entry and passed unchanged to
     * WSHelper.addEvent when the form is sent.
     */
    private String accessToken;
    /**
     * Stays null unless a positive millis value is supplied; while null, onResume disables every
     * type button.
     */
    private Date date;
    /**
     * Set only by the type buttons' click handlers; null means nothing is chosen yet, which
     * isValidForm rejects.
     */
    private MAEventType eventType;

    EditText eventText;

    ImageView img_titulo;

    private AdView mAdView;
    private InterstitialAd mInterstitialAd;

    /**
     * Each flag is 1 while its type can be chosen and becomes 0 in the matching disable method;
     * click handlers act only when their flag is 1.
     */
    int disableMestruacion= 1;
    int disableRelaciones= 1;
    int disableCita= 1;
    int disableDolores= 1;
    int disableOtro= 1;
    int disableFinPeriodo= 1;

    /**
     * Screen height in pixels, measured in onCreate; the banner is shown only when this is at
     * least 800 and the user is not premium.
     */
    int height = 0;
    /**
     * Set to 1 the first time the comment field is touched.
     */
    int visiblePublicidad = 0;

    RelativeLayout con_av_main;

    private SharedPreferences Session;
    /**
     * Holds the value read by the most recent isPremium call; onLoadFinished checks this field
     * directly instead of reading preferences again.
     */
    String membresia="";


    /**
     * Each value is written only when present. On restore an absent string reads as null and an
     * absent long as 0, which onCreate treats as "no date".
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (eventType != null) {
            outState.putString(EVENT_TYPE, eventType.name());
        }

        if (date != null) {
            outState.putLong(DATE, date.getTime());
        }

        if (accessToken != null) {
            outState.putString("TOKEN", accessToken);
        }
    }



    /**
     * Runs on every return to the foreground, so button availability is recomputed from the
     * calendar provider each time rather than only once in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();


        // The banner loads only for tall screens and non-premium users; otherwise it is removed
        // from layout with GONE.
        if(height >= 800 && !isPremium()) {
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }else{
            mAdView.setVisibility(View.GONE);
        }

        findViewById(R.id.eventText).requestFocus();

        // The date label is refreshed, then the date is split into parts for the lookups. Month
        // gets +1 because Calendar months are zero-based, while the lookup keys use 1 to 12.
        if (date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy");
            ((TextView)findViewById(R.id.eventDate)).setText(sdf.format(date));

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH)+1;
            int day = cal.get(Calendar.DAY_OF_MONTH);

            // The disable methods set the dimmed look and the flag, but the enable methods only
            // set visibility. So once a type is dimmed here it stays unselectable while the
            // activity lives.
            if (hasCitaEvent(day,month,year)) {
                disableCitaGinecologicaEvent();
            }else{
                enableCitaGinecologicaEvent();
            }

            if (hasMenstruacionEvent(day,month,year)) {
                disableMenstruacionEvent();
                disableFinPeriodoEvent();
            }else{
                enableMenstruacionEvent();
                enableFinPeriodoEvent();
            }

            // This check and the previous one drive the same two buttons. A stored record of
            // either menstruation start or end therefore dims both of them.
            if (hasFinPeriodoEvent(day,month,year)) {
                disableMenstruacionEvent();
                disableFinPeriodoEvent();
            }else{
                enableMenstruacionEvent();
                enableFinPeriodoEvent();
            }

            if (hasOtroEvent(day,month,year)) {
                disableOtroEvent();
            }else{
                enableOtroEvent();
            }

            // Relaciones and Dolores are only ever disabled; nothing in this class enables
            // them again.
            if (hasRelacionesEvent(day,month,year)) {
                disableRelacionesEvent();
            }

            if (hasDoloresEvent(day,month,year)) {
                disableDoloresEvent();
            }
        } else {
            // Without a date no lookup is possible, so every type is disabled; isValidForm then
            // cannot pass because no type can be chosen.
            disableMenstruacionEvent();
            disableCitaGinecologicaEvent();
            disableOtroEvent();
            disableFinPeriodoEvent();
            disableRelacionesEvent();
            disableDoloresEvent();
        }
    }

    /**
     * Only makes the button visible; the icon, text color, alpha and disableMestruacion are left
     * as they are.
     */
    private void enableMenstruacionEvent(){
        findViewById(R.id.menstruacion_button).setVisibility(View.VISIBLE);
    }

    /**
     * Swaps in the disabled icon, recolors the label and halves the alpha. It clears
     * disableMestruacion so the click handler ignores taps. The cast requires menstruacion_button
     * to be a RippleView in the layout.
     */
    private void disableMenstruacionEvent(){
        ((ImageView) findViewById(R.id.icon1)).setImageResource(R.drawable.menstruacion_disable);
        ((TextView) findViewById(R.id.tx_menstruacion)).setTextColor(Color.parseColor("#4a4242"));
        ((RippleView) findViewById(R.id.menstruacion_button)).setAlpha(0.5f);
        disableMestruacion=0;
    }

    private void enableOtroEvent(){
        findViewById(R.id.otro_button).setVisibility(View.VISIBLE);
    }

    /**
     * Same dimming as the other disable methods, for the "other" type; this button is cast to
     * RelativeLayout.
     */
    private void disableOtroEvent(){
        ((ImageView) findViewById(R.id.icon3)).setImageResource(R.drawable.otro_icon_disable);
        ((TextView) findViewById(R.id.tx_otros)).setTextColor(Color.parseColor("#4a4242"));
        ((RelativeLayout) findViewById(R.id.otro_button)).setAlpha(0.5f);
        disableOtro=0;
    }

    private void enableCitaGinecologicaEvent(){
        findViewById(R.id.ginecologo_button).setVisibility(View.VISIBLE);
    }

    /**
     * Dims the gynecologist appointment button and clears disableCita so its click handler stops
     * setting eventType.
     */
    private void disableCitaGinecologicaEvent(){
        ((ImageView) findViewById(R.id.icon2)).setImageResource(R.drawable.citaginecologica_disable);
        ((TextView) findViewById(R.id.tx_cita)).setTextColor(Color.parseColor("#4a4242"));
        ((RelativeLayout) findViewById(R.id.ginecologo_button)).setAlpha(0.5f);
        disableCita=0;
    }

    /**
     * Dims the relaciones button and clears its flag. No method here sets the flag back to 1.
     */
    private void disableRelacionesEvent(){
        ((ImageView) findViewById(R.id.icon4)).setImageResource(R.drawable.relaciones_disable);
        ((TextView) findViewById(R.id.tx_relaciones)).setTextColor(Color.parseColor("#4a4242"));
        ((RelativeLayout) findViewById(R.id.relaciones_button)).setAlpha(0.5f);
        disableRelaciones=0;
    }

    /**
     * Dims the dolores button and clears its flag. No method here sets the flag back to 1.
     */
    private void disableDoloresEvent(){
        ((ImageView) findViewById(R.id.icon5)).setImageResource(R.drawable.dolores_disable);
        ((TextView) findViewById(R.id.tx_dolores)).setTextColor(Color.parseColor("#4a4242"));
        ((RelativeLayout) findViewById(R.id.dolores_button)).setAlpha(0.5f);
        disableDolores=0;
    }

    private void enableFinPeriodoEvent(){
        findViewById(R.id.finperiodo_button).setVisibility(View.VISIBLE);
    }

    /**
     * Reuses the menstruation disabled icon for the end-of-period button, which like
     * menstruacion_button is cast to RippleView.
     */
    private void disableFinPeriodoEvent(){
        ((ImageView) findViewById(R.id.icon1b)).setImageResource(R.drawable.menstruacion_disable);
        ((TextView) findViewById(R.id.tx_finperiodo)).setTextColor(Color.parseColor("#4a4242"));
        ((RippleView) findViewById(R.id.finperiodo_button)).setAlpha(0.5f);
        disableFinPeriodo=0;
    }

    /**
     * Loads the next interstitial. It is called once from onCreate and again each time an ad is
     * closed, so one is ready for the next back press or successful save.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }


    /**
     * The interstitial is shown only if it has finished loading and the user is not premium. Back
     * handling then proceeds normally, so the activity finishes under the ad with a slide-out
     * animation.
     */
    @Override
    public void onBackPressed() {
        if (mInterstitialAd.isLoaded() && !isPremium()) {
            mInterstitialAd.show();
        }

        super.onBackPressed();
        AnimationHelper.slideOut(this);

    }

    /**
     * Reads "membresia" from the app's private preferences, defaulting to an empty string, and
     * caches it in membresia. Only the exact value "premium" counts as premium.
     */
    private boolean isPremium(){
        Session = getSharedPreferences("com.veldavan.android", MODE_PRIVATE);
        membresia= Session.getString("membresia", "");
        System.out.println("Membresia es:"+membresia);
        return membresia.equals("premium");
    }

    /**
     * Lays out the screen, restores or reads the date and token, wires the six type buttons and
     * the add button, then sets up the banner and interstitial ads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_event_activity);

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect; both
        // need API 21 or newer.
        if(android.os.Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.LOLLIPOP){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.rosado_top));
        }

        activityIndicator = new ActivityIndicator(this);

        // Both start as null so that a missing extra or state entry leaves them unset rather than
        // keeping older values.
        accessToken = null;
        date = null;

        eventText = (EditText) findViewById(R.id.eventText);
        img_titulo = (ImageView) findViewById(R.id.img_titulo);
        img_titulo.setImageResource(R.drawable.titulo);


        // Saved state takes precedence over the intent, so a recreated activity keeps the values
        // it had instead of re-reading the launching intent.
        if (savedInstanceState != null) {

            // A saved GINECOLOGO or MENSTRUACION name is mapped back to its constant here.
            String t = savedInstanceState.getString(EVENT_TYPE);
            if (MAEventType.GINECOLOGO.name().equals(t)) {
               eventType = MAEventType.GINECOLOGO;
            } else if (MAEventType.MENSTRUACION.name().equals(t)) {
               eventType = MAEventType.MENSTRUACION;
            }

            accessToken = savedInstanceState.getString("TOKEN");

            // A stored 0 means no date was saved, so only positive millis produce a Date.
            if (savedInstanceState.getLong(DATE, 0) > 0) {
                date = new Date(savedInstanceState.getLong(DATE));
            }
        } else if ((getIntent() != null)) {
            accessToken = getIntent().getStringExtra("TOKEN");
            long dt = getIntent().getLongExtra(DATE, 0);
            if (dt > 0) {
                date = new Date(dt);
            }
        }


        // Each type button follows the same pattern. It does nothing while its disable flag is 0;
        // otherwise it records the type, swaps the comment hint and calls updateChecks so exactly
        // that type shows a checked box.
        findViewById(R.id.menstruacion_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(disableMestruacion == 1) {
                    eventType = MAEventType.MENSTRUACION;

                    eventText.setHint("Write down any details related to your Cycle you don't want to forget. Write about how you feel today.");

                    updateChecks();
                }
            }
        });

        findViewById(R.id.otro_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(disableOtro == 1) {
                    eventType = MAEventType.OTRO;

                    eventText.setHint("Write down any details and comments on the reminder you'd like to keep.");

                    updateChecks();
                }
            }
        });

        findViewById(R.id.ginecologo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(disableCita == 1) {
                    eventType = MAEventType.GINECOLOGO;

                    eventText.setHint("Write down information on your Doctor's appointment. For example, where it is, when it takes place, and so on.");

                    updateChecks();
                }
            }
        });

        findViewById(R.id.relaciones_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(disableRelaciones == 1) {
                    eventType = MAEventType.RELACIONES;

                    eventText.setHint("Write down details on your special event. Did you use protection? Any comments are kept private at all times.");

                    updateChecks();
                }
            }
        });

        findViewById(R.id.dolores_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(disableDolores == 1) {
                    eventType = MAEventType.DOLORES;

                    eventText.setHint("Write down details on how you feel. Any pain you may be experiencing. Describe how you feel.");

                    updateChecks();
                }
            }
        });

        findViewById(R.id.finperiodo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(disableFinPeriodo == 1) {
                    eventType = MAEventType.FINPERIODO;

                    eventText.setHint("Write down details on how you feel now that your period ended.");

                    updateChecks();
                }
            }
        });

        // Sending is allowed only once a type is chosen; otherwise a toast explains what is
        // missing.
        findViewById(R.id.addEvent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValidForm()) {
                    sendForm();
                } else {
                    showFormError();
                }
            }
        });

        // Shows the date in the default locale, for example a short weekday, short month, day and
        // four-digit year.
        if (date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy");
            ((TextView)findViewById(R.id.eventDate)).setText(sdf.format(date));
        }


        // Initialises the ads SDK before the banner and interstitial below are created.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = (AdView) findViewById(R.id.listener_av_main);
        // The banner starts hidden and is shown only when the height and membership checks pass.
        mAdView.setVisibility(View.GONE);

        if(height >= 800 && !isPremium()) {
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }


        // The interstitial is created here but loaded only by requestNewInterstitial at the end of
        // onCreate.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Measures the display height in pixels, which the height checks in onResume use to decide
        // on the banner.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        height = metrics.heightPixels;

        eventText = (EditText) findViewById(R.id.eventText);
        con_av_main = (RelativeLayout) findViewById(R.id.con_av_main);

        // Returning false lets the EditText still handle the touch, so focus and cursor placement
        // work as usual.
        eventText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                visiblePublicidad = 1;
                return false;
            }
        });

        // Each closed interstitial triggers a new load so a fresh ad is available next time.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });

        requestNewInterstitial();
    }

    /**
     * Sets the check_on image on the box of the current eventType and the plain check image on the
     * other five, so at most one box appears checked.
     */
    private void updateChecks() {
        ((ImageView) findViewById(R.id.check_menstruacion)).setImageResource(eventType == MAEventType.MENSTRUACION ? R.drawable.check_on : R.drawable.check);
        ((ImageView) findViewById(R.id.check_finperiodo)).setImageResource(eventType == MAEventType.FINPERIODO ? R.drawable.check_on : R.drawable.check);
        ((ImageView) findViewById(R.id.check_ginecologo)).setImageResource(eventType == MAEventType.GINECOLOGO ? R.drawable.check_on : R.drawable.check);
        ((ImageView) findViewById(R.id.check_otro)).setImageResource(eventType == MAEventType.OTRO ? R.drawable.check_on : R.drawable.check);
        ((ImageView) findViewById(R.id.check_relaciones)).setImageResource(eventType == MAEventType.RELACIONES ? R.drawable.check_on : R.drawable.check);
        ((ImageView) findViewById(R.id.check_dolores)).setImageResource(eventType == MAEventType.DOLORES ? R.drawable.check_on : R.drawable.check);
    }

    /**
     * True for any of the six types the buttons can set; false while eventType is null.
     */
    private boolean isValidForm() {
        return eventType == MAEventType.GINECOLOGO || eventType == MAEventType.MENSTRUACION || eventType == MAEventType.FINPERIODO || eventType == MAEventType.OTRO || eventType == MAEventType.DOLORES || eventType == MAEventType.RELACIONES;
    }

    /**
     * Reads the typed comment and the type's int code, then hands both with the stored token and
     * date to makeRequest. The comment may be empty.
     */
    private void sendForm() {
        String comment = ((EditText) findViewById(R.id.eventText)).getText().toString();

        int event = eventType.getType();

        System.out.println(event+" s");

        makeRequest(accessToken, date, event, comment);
    }

    /**
     * When reached from the add button, eventType is none of the six accepted types, so this
     * condition holds and the toast is shown.
     */
    private void showFormError() {
        if (eventType != MAEventType.GINECOLOGO && eventType != MAEventType.MENSTRUACION) {
            Toast.makeText(this, "Please, select one type of event (eg: Cycle Start, Doctor's appointment, ...)", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Splits the date into day, 1-based month and year, shows a cancelable progress indicator, and
     * starts the add-event loader. onLoadFinished receives the result.
     */
    private void makeRequest(String accessToken, Date date, int event, String comment) {
        Locale currentLocale = Locale.getDefault();

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH)+1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        activityIndicator.setCancelable(true);
        activityIndicator.show();

        // WSHelper.addEvent builds the loader arguments; onCreateLoader expects them to hold
        // WSHelper.ARGS_URI and WSHelper.ARGS_PARAMS.
        Bundle args = WSHelper.addEvent(accessToken, day, month, year, event, comment, currentLocale);
        // restartLoader discards any earlier loader with this id and starts a new one with these
        // args, so each tap on add sends its own request.
        getSupportLoaderManager().restartLoader(MainCalendarFragment.Loaders.LOADER_ADD_EVENT.ordinal(), args, this);

    }

    /**
     * Returns true when the calendar provider holds at least one menstruation event for the given
     * day, month and year. The cursor is closed on both the found and not-found paths.
     */
    private boolean hasMenstruacionEvent(int day, int month, int year) {
        // The key is the type code, an asterisk, then zero-padded day and month and the year. For
        // day 5 of month 3 the part after the asterisk starts "05-03-" and ends with the year.
        // onLoadFinished writes events with the same key shape.
        String queryMenstruacion = MAEventType.MENSTRUACION.getType() + "*" + (day < 10 ? "0" : "") + day+"-"+(month < 10 ? "0" : "") + month+"-"+year;

        String[] mEventProjection = new String[] {
                "event",
                "description",
                "color",
                "start",
                "_id"
        };

        // The pattern contains no % or _ wildcards, so LIKE matches only the whole key; SQLite's
        // LIKE ignores ASCII case.
        Cursor mCursorMenstruacion = getContentResolver().query(
                CalendarProvider.CONTENT_URI,    // The content URI of the events table
                mEventProjection,                // The columns to return for each row
                "event Like ? ",              // Selection criteria
                new String[] { queryMenstruacion },                     // Selection criteria
                null);                           // The sort order for the returned rows

        // A null cursor from the resolver is treated the same as no matching row.
        if(mCursorMenstruacion != null){
            if (mCursorMenstruacion.moveToNext()) {
                String event = mCursorMenstruacion.getString(0);
                String description = mCursorMenstruacion.getString(1);
                int color = mCursorMenstruacion.getInt(2);
                long start = mCursorMenstruacion.getLong(3);
                mCursorMenstruacion.close();
                return true;
            } else {
                mCursorMenstruacion.close();
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * Same lookup as hasMenstruacionEvent, keyed by the FINPERIODO type code; a match dims both
     * period buttons in onResume.
     */
    private boolean hasFinPeriodoEvent(int day, int month, int year) {
        String queryFinPeriodo = MAEventType.FINPERIODO.getType() + "*" + (day < 10 ? "0" : "") + day+"-"+(month < 10 ? "0" : "") + month+"-"+year;

        String[] mEventProjection = new String[] {
                "event",
                "description",
                "color",
                "start",
                "_id"
        };

        Cursor mCursorFinPeriodo = getContentResolver().query(
                CalendarProvider.CONTENT_URI,    // The content URI of the events table
                mEventProjection,                // The columns to return for each row
                "event Like ? ",              // Selection criteria
                new String[] { queryFinPeriodo },                     // Selection criteria
                null);                           // The sort order for the returned rows

        if(mCursorFinPeriodo != null){
            if (mCursorFinPeriodo.moveToNext()) {
                String event = mCursorFinPeriodo.getString(0);
                String description = mCursorFinPeriodo.getString(1);
                int color = mCursorFinPeriodo.getInt(2);
                long start = mCursorFinPeriodo.getLong(3);
                mCursorFinPeriodo.close();
                return true;
            } else {
                mCursorFinPeriodo.close();
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * Same lookup as hasMenstruacionEvent, keyed by the DOLORES type code; a match dims the
     * dolores button.
     */
    private boolean hasDoloresEvent(int day, int month, int year) {
        String queryDolores = MAEventType.DOLORES.getType() + "*" + (day < 10 ? "0" : "") + day+"-"+(month < 10 ? "0" : "") + month+"-"+year;

        String[] mEventProjection = new String[] {
                "event",
                "description",
                "color",
                "start",
                "_id"
        };

        Cursor mCursorDolores = getContentResolver().query(
                CalendarProvider.CONTENT_URI,    // The content URI of the events table
                mEventProjection,                // The columns to return for each row
                "event Like ? ",              // Selection criteria
                new String[] { queryDolores },                     // Selection criteria
                null);                           // The sort order for the returned rows

        if(mCursorDolores != null){
            if (mCursorDolores.moveToNext()) {
                String event = mCursorDolores.getString(0);
                String description = mCursorDolores.getString(1);
                int color = mCursorDolores.getInt(2);
                long start = mCursorDolores.getLong(3);
                mCursorDolores.close();
                return true;
            } else {
                mCursorDolores.close();
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * Same lookup as hasMenstruacionEvent, keyed by the RELACIONES type code; a match dims the
     * relaciones button.
     */
    private boolean hasRelacionesEvent(int day, int month, int year) {
        String queryRelaciones = MAEventType.RELACIONES.getType() + "*" + (day < 10 ? "0" : "") + day+"-"+(month < 10 ? "0" : "") + month+"-"+year;

        String[] mEventProjection = new String[] {
                "event",
                "description",
                "color",
                "start",
                "_id"
        };

        Cursor mCursorRelaciones = getContentResolver().query(
                CalendarProvider.CONTENT_URI,    // The content URI of the events table
                mEventProjection,                // The columns to return for each row
                "event Like ? ",              // Selection criteria
                new String[] { queryRelaciones },                     // Selection criteria
                null);                           // The sort order for the returned rows

        if(mCursorRelaciones != null){
            if (mCursorRelaciones.moveToNext()) {
                String event = mCursorRelaciones.getString(0);
                String description = mCursorRelaciones.getString(1);
                int color = mCursorRelaciones.getInt(2);
                long start = mCursorRelaciones.getLong(3);
                mCursorRelaciones.close();
                return true;
            } else {
                mCursorRelaciones.close();
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * Same lookup as hasMenstruacionEvent, keyed by the OTRO type code; a match dims the "other"
     * button.
     */
    private boolean hasOtroEvent(int day, int month, int year) {
        String queryOtro = MAEventType.OTRO.getType() + "*" + (day < 10 ? "0" : "") + day+"-"+(month < 10 ? "0" : "") + month+"-"+year;

        String[] mEventProjection = new String[] {
                "event",
                "description",
                "color",
                "start",
                "_id"
        };

        Cursor mCursorOtro = getContentResolver().query(
                CalendarProvider.CONTENT_URI,    // The content URI of the events table
                mEventProjection,                // The columns to return for each row
                "event Like ? ",              // Selection criteria
                new String[] { queryOtro },                     // Selection criteria
                null);                           // The sort order for the returned rows

        if(mCursorOtro != null){
            if (mCursorOtro.moveToNext()) {
                String event = mCursorOtro.getString(0);
                String description = mCursorOtro.getString(1);
                int color = mCursorOtro.getInt(2);
                long start = mCursorOtro.getLong(3);
                mCursorOtro.close();
                return true;
            } else {
                mCursorOtro.close();
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * Same lookup as hasMenstruacionEvent, keyed by the GINECOLOGO type code; a match dims the
     * appointment button.
     */
    private boolean hasCitaEvent(int day, int month, int year) {
        String queryCita = MAEventType.GINECOLOGO.getType() + "*" + (day < 10 ? "0" : "") + day+"-"+(month < 10 ? "0" : "") + month+"-"+year;

        String[] mEventProjection = new String[] {
                "event",
                "description",
                "color",
                "start",
                "_id"
        };

        Cursor mCursorCita = getContentResolver().query(
                CalendarProvider.CONTENT_URI,    // The content URI of the events table
                mEventProjection,                // The columns to return for each row
                "event Like ? ",              // Selection criteria
                new String[] { queryCita },                     // Selection criteria
                null);                           // The sort order for the returned rows

        if(mCursorCita != null){
            if (mCursorCita.moveToNext()) {
                String event = mCursorCita.getString(0);
                String description = mCursorCita.getString(1);
                int color = mCursorCita.getInt(2);
                long start = mCursorCita.getLong(3);
                mCursorCita.close();
                return true;
            } else {
                mCursorCita.close();
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * Builds a POST HttpLoader from the URI and params that WSHelper put in the bundle. If the
     * bundle is null or lacks ARGS_URI, it returns null.
     */
    @Override
    public Loader<MujerAlertaResponse> onCreateLoader(int i, Bundle bundle) {
        HttpLoader loader = null;

        if (bundle != null && bundle.containsKey(WSHelper.ARGS_URI)) {
            Uri action = bundle.getParcelable(WSHelper.ARGS_URI);
            Bundle params = bundle.getParcelable(WSHelper.ARGS_PARAMS);
            loader = new HttpLoader(this, HttpLoader.HTTPVerb.POST, action, params, true);
        }

        return loader;
    }

    /**
     * Handles the server reply to the add-event request. Success writes the event locally and
     * closes the screen, a server-side error shows the message and closes the screen, and a JSON
     * parse failure shows a generic error but keeps the screen open.
     */
    @Override
    public void onLoadFinished(Loader<MujerAlertaResponse> loader, MujerAlertaResponse data) {

        activityIndicator.hide();

        // Only RESULT_OK is processed. Any other code just hides the indicator and leaves the form
        // open for another try.
        int code = data.getCode();
        if(code == HttpLoader.RESULT_OK){
            try {

                final JSONObject json = new JSONObject(data.getData());
                if (json != null) {

                    // The error text may be an object whose "Error" field holds the message, or a
                    // plain top-level "error" string. If the object lacks "Error", the top-level
                    // "error" value is read as a string instead.
                    boolean success = json.optBoolean("success", false);
                    JSONObject error_dic = json.optJSONObject("error");
                    String error = null;
                    if(error_dic != null){
                        error = error_dic.optString("Error", null);
                        if(error == null){
                            error =  json.optString("error", null);
                        }
                    }else{
                        error = json.optString("error", null);
                    }

                    // The event is stored locally only after the server confirms it, using the
                    // text currently in the field and the selected type.
                    if (success) {
                        String comment = ((EditText) findViewById(R.id.eventText)).getText().toString();
                        String tipoalerta = eventType.getType()+"";

                        // The key uses the same type*dd-MM-yyyy shape the has* lookups query, so
                        // the next onResume for this date finds it and dims that type.
                        SimpleDateFormat spf = new SimpleDateFormat("dd-MM-yyyy");
                        String datewtime = spf.format(date);

                        String event = tipoalerta+"*"+datewtime;
                        // Maps the type code string to a calendar color constant; a code not
                        // listed leaves the color at 0.
                        int colorcalendario = 0;
                        if("4".equals(tipoalerta)){
                            colorcalendario = Event.GINECOLOGO;
                        }else if("1".equals(tipoalerta)){
                            colorcalendario = Event.MENSTRUACION;
                        }else if("2".equals(tipoalerta)){
                            colorcalendario = Event.PROXIMO_CICLO;
                        }else if("3".equals(tipoalerta)){
                            colorcalendario = Event.OVULACION;
                        }else if("5".equals(tipoalerta)){
                            colorcalendario = Event.OTRO;
                        }else if("6".equals(tipoalerta)){
                            colorcalendario = Event.DOLORES;
                        }else if("7".equals(tipoalerta)){
                            colorcalendario = Event.RELACIONES;
                        }else if("9".equals(tipoalerta)){
                            colorcalendario = Event.SANGRADO;
                        }else if("10".equals(tipoalerta)){
                            colorcalendario = Event.FINPERIODO;
                        }

                        // Splits the formatted date back at its two dashes. For "05-03-" plus a
                        // year, diax is "05", mesx is "03" and anoX is the year, and parseInt
                        // turns them into 5, 3 and the year.
                        int index1 = datewtime.indexOf("-");
                        String diax = datewtime.substring(0, index1);
                        int index3 = datewtime.indexOf("-", index1 + 1);
                        String mesx = datewtime.substring(index1+1, index3);
                        String anoX = datewtime.substring(index3+1);

                        ContentValues eventosNuevo = new ContentValues();
                        eventosNuevo.put("color", colorcalendario);
                        eventosNuevo.put("description", comment);
                        eventosNuevo.put("event", event);

                        // Starts from the current instant and overwrites day, month (zero-based,
                        // hence the -1), year and a 12:00:00 time of day.
                        Calendar calIni = Calendar.getInstance();
                        calIni.set(Calendar.DAY_OF_MONTH, Integer.parseInt(diax));
                        calIni.set(Calendar.MONTH, Integer.parseInt(mesx) - 1);
                        calIni.set(Calendar.YEAR, Integer.parseInt(anoX));
                        calIni.set(Calendar.HOUR_OF_DAY, 12);
                        calIni.set(Calendar.MINUTE, 0);
                        calIni.set(Calendar.SECOND, 0);

                        TimeZone tz = TimeZone.getDefault();
                        calIni.getTime();

                        // The event starts at noon and lasts five minutes
                        eventosNuevo.put("start", calIni.getTimeInMillis());
                        // getJulianDay takes the UTC millis plus the zone offset in seconds at
                        // that instant, so the day number follows local time, including daylight
                        // saving.
                        int startday = Time.getJulianDay(calIni.getTimeInMillis(), TimeUnit.MILLISECONDS.toSeconds(tz.getOffset(calIni.getTimeInMillis())));
                        eventosNuevo.put("start_day", startday);
                        // Adds 5 * 60 * 1000 = 300000 ms. Starting at noon keeps the end on the
                        // same local day, so end_day matches start_day.
                        calIni.setTime(new Date(calIni.getTimeInMillis() + (5 * 60 * 1000)));
                        int endday = Time.getJulianDay(calIni.getTimeInMillis(), TimeUnit.MILLISECONDS.toSeconds(tz.getOffset(calIni.getTimeInMillis())));
                        eventosNuevo.put("end", calIni.getTimeInMillis());
                        eventosNuevo.put("end_day", endday);

                        // Writes the row into the same provider URI the has* methods query.
                        getContentResolver().insert(CalendarProvider.CONTENT_URI, eventosNuevo);

                        Toast.makeText(getApplicationContext(), "Event successfully added", Toast.LENGTH_SHORT).show();

                        // The result carries the int type code and the date millis under the
                        // EVENT_TYPE and DATE keys.
                        Intent data2 = new Intent();
                        data2.putExtra(EVENT_TYPE, this.eventType.getType());
                        data2.putExtra(DATE, date.getTime());

                        setResult(RESULT_CANCELED, data2);

                        // Relies on membresia set by an earlier isPremium call; that field starts
                        // as an empty string, which counts as non-premium.
                        if (mInterstitialAd.isLoaded() && !membresia.equals("premium")) {
                            mInterstitialAd.show();
                        }

                        // Closes the screen with the slide-out animation once the local insert and
                        // toast are done.
                        finish();
                        AnimationHelper.slideOut(this);
                    }else{

                        // Used when the reply reports failure but carries no error text.
                        if (error == null) {
                            error =  "Connection problem - We were unable to retrieve your data. Please try again!";
                        }

                        try {

                            // The first replacement covers a break tag whose slash is still
                            // escaped as in JSON source; both self-closing forms become newlines,
                            // while plain break tags are removed.
                            error = error.replace("<br\\/>", "\n");
                            error = error.replace("<br/>", "\n");
                            error = error.replace("<br>", "");

                            // Decodes HTML entities such as &amp; for display in the toast. Any
                            // exception here is ignored, so the text as processed so far is still
                            // shown.
                            error = StringEscapeUtils.unescapeHtml4(error);
                        } catch (Exception ex) {

                        }

                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();

                        // The screen closes on a server-reported failure too, so the user returns
                        // to the previous screen after the toast.
                        finish();
                        AnimationHelper.slideOut(this);

                    }

                }

            } catch (JSONException e) {
                // Unparsable reply text ends up here. The generic message is shown and the
                // activity stays open, since finish is not called on this path.
                String errorMsg = getString(R.string.generic_server_error);
                Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

    }

    /**
     * Nothing from the loader is kept in fields, so there is nothing to release when it resets.
     */
    @Override
    public void onLoaderReset(Loader<MujerAlertaResponse> loader) {

    }
}
