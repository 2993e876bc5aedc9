/*
 * Shows one saved calendar event and lets the user change its comment or delete it through the web
 * service. The event type, date, access token, local key and comment come from the launching
 * intent, or from the bundle written by onSaveInstanceState when the activity is recreated. The
 * save and delete buttons build a request bundle with WSHelper and restart a loader whose id is a
 * MainCalendarFragment.Loaders ordinal. onCreateLoader turns that bundle into a POST HttpLoader,
 * and onLoadFinished uses the loader id to update or delete the matching CalendarProvider row
 * before closing. Banner and interstitial ads are shown only to users whose stored membership is
 * not premium.
 */
package com.veldavan.android.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

public class ViewEventActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<MujerAlertaResponse> {

    /**
     * These keys are used both for the intent extras read in onCreate and for the saved-state
     * bundle; the access token uses the literal "TOKEN" instead.
     */
    public static final String EVENT_TYPE = "EVENT_TYPE";
    public static final String DATE = "DATE";
    public static final String COMMENT = "COMMENT";
    public static final String KEY = "KEY";

    /**
     * MAEventType code; it holds NONE until the intent or the saved bundle supplies a value.
     */
    private int eventType;
    private String accessToken;
    private Date date;
    private String comment;
    private ActivityIndicator activityIndicator;

    /**
     * Matched against the event column of CalendarProvider rows when the local copy is updated or
     * deleted; onCreate closes the screen when it is null.
     */
    private String key;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    RelativeLayout con_av_main;
    /**
     * Display height in pixels, taken from DisplayMetrics in onCreate; the banner is shown only
     * when it is at least 800 and the user is not premium.
     */
    int height=0;
    EditText eventText;
    ImageView img_titulo;
    private SharedPreferences Session;


    int visiblePublicidad=0;
    String membresia="";

    /**
     * Writes the same fields that onCreate restores. The comment is read again from the EditText,
     * so text typed but not yet saved survives recreation. The date is written only when it is
     * set, and onCreate treats a missing or zero value as no date.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EVENT_TYPE, eventType);
        if(date != null) {
            outState.putLong(DATE, date.getTime());
        }

        if(accessToken != null) {
            outState.putString("TOKEN", accessToken);
        }

        if(key != null) {
            outState.putString(KEY, key);
        }
        EditText comment = (EditText) findViewById(R.id.editEventComment);
        this.comment = comment.getText().toString();
        if(this.comment != null) {
            outState.putString(COMMENT, this.comment);
        }

    }
    /**
     * Reads the membership from the private preferences file on every call, so a change there is
     * seen at the next onResume or back press. Any value other than exactly "premium", including
     * the "" default when the key is missing, counts as non-premium.
     */
    private boolean isPremium() {
        Session = getSharedPreferences("com.veldavan.android", MODE_PRIVATE);
        membresia=Session.getString("membresia","");
        return membresia.equals("premium");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_event_activity);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.rosado_top));
        }

        this.activityIndicator = new ActivityIndicator(this);

        // Defaults are set first, so the fields have known values whether or not a bundle or an
        // intent supplies them.
        eventType = MAEventType.NONE.getType();
        accessToken = null;
        date = null;
        // Saved state wins over the intent, so a recreated screen keeps the comment as it was when
        // saved, not the one first passed in. A stored date of 0 leaves the date null.
        if(savedInstanceState != null) {
            eventType = savedInstanceState.getInt(EVENT_TYPE);
            accessToken = savedInstanceState.getString("TOKEN");
            if(savedInstanceState.getLong(DATE, 0) > 0) {
                date = new Date(savedInstanceState.getLong(DATE));
            }
            key = savedInstanceState.getString(KEY);
            comment = savedInstanceState.getString(COMMENT);
        } else if(getIntent() != null){
            // Missing extras give type 0, a null token, key and comment, and no date.
            eventType = getIntent().getIntExtra(EVENT_TYPE, 0);
            accessToken = getIntent().getStringExtra("TOKEN");
            long dt = getIntent().getLongExtra(DATE, 0);
            if(dt > 0) {
                date = new Date(dt);
            }
            key = getIntent().getStringExtra(KEY);
            comment = getIntent().getStringExtra(COMMENT);
        }

        final EditText commentText = (EditText) findViewById(R.id.editEventComment);
        commentText.setText(comment);

        // Invalid types and SANGRADO events are not shown here. finish() only schedules the close,
        // so the rest of onCreate still runs.
        if (!MAEventType.validType(eventType) || eventType == MAEventType.SANGRADO.getType()) {
            finish();
        } else {
            ImageView im = (ImageView)findViewById(R.id.eventIcon);
            im.setImageResource(MAEventType.imageResourceFortype(eventType));
            TextView tx = (TextView)findViewById(R.id.eventType);
            tx.setText(MAEventType.nameForType(eventType));
        }

        // Without a key the local row cannot be matched, so the screen closes with the slide-out
        // animation.
        if(this.key == null) {
            finish();
            AnimationHelper.slideOut(this);
        } else {

            if(date != null) {
                // Uses the default locale: abbreviated weekday, abbreviated month, day of month
                // and four-digit year.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy");
                TextView txtEventDate = (TextView) findViewById(R.id.eventDate);
                txtEventDate.setText(sdf.format(date));
            }

            findViewById(R.id.removeEvent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete asks for confirmation first; only Yes sends the request, and No just
                    // closes the dialog.
                    new AlertDialog.Builder(ViewEventActivity.this, R.style.MARateDialog)
                            .setTitle("Remove event")
                            .setMessage("Proceed to delete the event?")
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {

                                }
                            }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // The indicator is made non-cancelable so it cannot be dismissed while
                            // the request runs; onLoadFinished hides it.
                            activityIndicator.setCancelable(false);
                            activityIndicator.show();


                            comment = commentText.getText().toString();
                            makeDeleteRequest(ViewEventActivity.this.accessToken, ViewEventActivity.this.date, ViewEventActivity.this.eventType);
                        }
                    }).show();
                }
            });

            findViewById(R.id.saveEvent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activityIndicator.setCancelable(false);
                    activityIndicator.show();


                    // The text is stored in the field before sending, so onResume puts the same
                    // text back if the screen resumes before the result arrives.
                    comment = commentText.getText().toString();
                    makeEditRequest(ViewEventActivity.this.accessToken, ViewEventActivity.this.date, ViewEventActivity.this.eventType, comment);
                }
            });

            MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
            mAdView = (AdView) findViewById(R.id.listener_av_main);
            mAdView.setVisibility(View.GONE);
            // The banner starts hidden and is shown and loaded only when the height check passes
            // and the user is not premium; onResume repeats this check.
            if ((height >= 800 && !isPremium())) {
                mAdView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }

            // onAdClosed loads a new interstitial after each one is closed, so one can be ready
            // for the next back press.
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                }
            });
            requestNewInterstitial();

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            height = metrics.heightPixels;
            eventText= (EditText) findViewById(R.id.editEventComment);
            con_av_main=(RelativeLayout) findViewById(R.id.con_av_main);
            img_titulo=(ImageView) findViewById(R.id.img_titulo);
            img_titulo.setImageResource(R.drawable.titulo);
            // Returning false lets the EditText still handle the touch itself, such as focus and
            // cursor placement.
            eventText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    visiblePublicidad = 1;

                    return false;
                }
            });


        }

    }

    /**
     * Splits the date into day, month and year for the web service. Calendar.MONTH is zero-based,
     * so 1 is added (January gives 1). date must be non-null, because setTime reads from it.
     * restartLoader replaces any earlier loader with this id, so a repeated save sends a new
     * request instead of returning the old result.
     */
    private void makeEditRequest(String accessToken, Date date, int event, String comment) {
        activityIndicator.setCancelable(false);
        activityIndicator.show();


        Locale currentLocale = Locale.getDefault();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        Bundle b = WSHelper.editEvent(accessToken, day, month, year, event, comment, currentLocale);

        getSupportLoaderManager().restartLoader(MainCalendarFragment.Loaders.LOADER_EDIT_EVENT.ordinal(), b, this);
    }

    /**
     * Uses the same date split as makeEditRequest, but sends no comment and uses the delete loader
     * id, which onLoadFinished uses to choose the local delete branch.
     */
    private void makeDeleteRequest(String accessToken, Date date, int event) {
        activityIndicator.setCancelable(false);
        activityIndicator.show();


        Locale currentLocale = Locale.getDefault();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        Bundle b = WSHelper.deleteEvent(accessToken, day, month, year, event, currentLocale);

        getSupportLoaderManager().restartLoader(MainCalendarFragment.Loaders.LOADER_DELETE_EVENT.ordinal(), b, this);
    }

    /**
     * Builds a POST HttpLoader from the URI and parameters that WSHelper put in the bundle. A
     * bundle without ARGS_URI gives a null loader.
     */
    @Override
    public Loader<MujerAlertaResponse> onCreateLoader(int i, Bundle bundle) {
        Loader<MujerAlertaResponse> loader = null;
        if(bundle != null && bundle.containsKey(WSHelper.ARGS_URI)) {
            Uri action = bundle.getParcelable(WSHelper.ARGS_URI);
            Bundle params = bundle.getParcelable(WSHelper.ARGS_PARAMS);
            loader = new HttpLoader(this, HttpLoader.HTTPVerb.POST, action, params, true);
        }
        return loader;
    }

    /**
     * The indicator is hidden first, so it closes whatever the result. Connection errors and codes
     * other than RESULT_OK end here without any message.
     */
    @Override
    public void onLoadFinished(Loader<MujerAlertaResponse> loader, MujerAlertaResponse response) {
        activityIndicator.hide();


        int code = response.getCode();
        if(code != HttpLoader.CONNECTION_ERROR) {
            if (code == HttpLoader.RESULT_OK) {
                try {
                    JSONObject response_json = new JSONObject(response.getData());
                    if (response_json != null) {
                        boolean success = response_json.optBoolean("success", false);
                        String error = null;
                        // The message is taken from a nested error.Error first and then from a
                        // top-level error string; for {"error":{"Error":"x"}} it is "x".
                        JSONObject error_dic = response_json.optJSONObject("error");
                        if (error_dic != null) {
                            error = error_dic.optString("Error", null);
                            if (error == null)
                                error = response_json.optString("error", null);

                        } else {
                            error = response_json.optString("error", null);
                        }
                        if (success) {
                            // The loader id tells whether the finished request was an edit or a
                            // delete, because both share this callback.
                            if (loader.getId() == MainCalendarFragment.Loaders.LOADER_EDIT_EVENT.ordinal()) {
                                Toast.makeText(this, "Event successfully modified.", Toast.LENGTH_SHORT).show();

                                //Actualizo el evento en la BD local
                                ContentValues values = new ContentValues();
                                // Only the description column of the row whose event equals key is
                                // updated, using the text currently in the field.
                                EditText commentText = (EditText) findViewById(R.id.editEventComment);
                                values.put("description", commentText.getText().toString());
                                getContentResolver().update(CalendarProvider.CONTENT_URI, values, "event=?",
                                        new String[]{ key });

                                finish();
                                AnimationHelper.slideOut(this);
                            } else if (loader.getId() == MainCalendarFragment.Loaders.LOADER_DELETE_EVENT.ordinal()) {
                                Toast.makeText(this, "Event successfully deleted.", Toast.LENGTH_SHORT).show();

                                //Borro el evento de la BD local
                                getContentResolver().delete(CalendarProvider.CONTENT_URI,"event=? ",new String[] { key });

                                finish();
                                AnimationHelper.slideOut(this);
                            }
                        } else {
                            // Uses a fallback text when the server sent none. Both <br/> forms
                            // become newlines, <br> is removed, and HTML entities are decoded, so
                            // "a<br/>b &amp; c" shows as "a", then "b & c" on the next line.
                            if(error == null) error = "Connection problem - We were unable to retrieve your data. Please try again.";
                            try {
                                error = error.replace("<br\\/>", "\n");
                                error = error.replace("<br/>", "\n");
                                error = error.replace("<br>", "");
                                error = StringEscapeUtils.unescapeHtml4(error);

                            } catch (Exception e) {

                            }
                            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                        }
                    }

                } catch (Exception e) {
                    // Any exception while parsing or handling the response, not only a JSON error,
                    // shows the generic server message.
                    Toast.makeText(this, getString(R.string.generic_server_error), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<MujerAlertaResponse> loader) {

    }
    /**
     * Loads the next interstitial; it is called once during setup and again after every close.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .build();
        mInterstitialAd.loadAd(adRequest);
    }
    /**
     * Shows the interstitial only when one is loaded and the user is not premium, then closes as
     * usual with the slide-out animation.
     */
    @Override
    public void onBackPressed() {
        if (mInterstitialAd.isLoaded() && !isPremium()){
            mInterstitialAd.show();
        }
        super.onBackPressed();
        AnimationHelper.slideOut(this);
    }
    /**
     * Checks the banner again against height and membership, puts the stored comment, type icon
     * and name, and date back into the views, and moves focus to the comment field.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if ((height >= 800 && !isPremium())) {
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }
        final EditText commentText = (EditText) findViewById(R.id.editEventComment);
        commentText.setText(comment);

        if (!MAEventType.validType(eventType) || eventType == MAEventType.SANGRADO.getType()) {

        } else {
            ImageView im = (ImageView)findViewById(R.id.eventIcon);
            im.setImageResource(MAEventType.imageResourceFortype(eventType));
            TextView tx = (TextView)findViewById(R.id.eventType);
            tx.setText(MAEventType.nameForType(eventType));
        }
        commentText.requestFocus();

        if(date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy");
            TextView txtEventDate = (TextView) findViewById(R.id.eventDate);
            txtEventDate.setText(sdf.format(date));
        }
    }


}
