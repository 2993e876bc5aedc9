/*
 * Password recovery screen. It prefills the e-mail field from shared preferences, and on a tap it
 * sends the trimmed address as a POST request through a support Loader. When the response arrives
 * it shows the server's message. A tap leads to recoverPassword, then makeRequest (which shows the
 * blocking indicator and restarts the loader), then onCreateLoader (which builds the HttpLoader),
 * then onLoadFinished (which hides the indicator, reads the JSON and closes the screen when
 * success is true).
 */
package com.veldavan.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.veldavan.android.R;
import com.veldavan.android.http.HttpLoader;
import com.veldavan.android.http.MujerAlertaResponse;
import com.veldavan.android.ui.helpers.ActivityIndicator;
import com.veldavan.android.ui.helpers.AnimationHelper;
import com.veldavan.android.webservice.WSHelper;

import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<MujerAlertaResponse> {

    /**
     * Name of the private preferences file and the key from which a previously saved address is
     * read to prefill the field.
     */
    public static final String MUJER_ALERTA_PREFS = "MujerAlertaPrefs";
    public static final String EMAIL = "email";

    /** Class contains the Loaders id. */
    public static enum Loaders {
        /**
         * Only the ordinal of this constant is used, as the loader id.
         */
        LOADER_RECOVER
    }

    private ActivityIndicator activityIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            // enable status bar tint
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // set a custom tint color for statusbar
            getWindow().setStatusBarColor(getResources().getColor(R.color.rosado_top));

        }

        activityIndicator = new ActivityIndicator(this);

        SharedPreferences prefs = getSharedPreferences(MUJER_ALERTA_PREFS,
                Context.MODE_PRIVATE);
        // The empty default leaves the field blank when no address has been saved.
        String email = prefs.getString(EMAIL, "");



        EditText e = (EditText) findViewById(R.id.emailTextView);
        e.setText(email);

        View recoverButton = findViewById(R.id.recoverButton);
        recoverButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recoverPassword();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AnimationHelper.slideOut(this);
    }

    private void recoverPassword() {

        EditText e = (EditText) findViewById(R.id.emailTextView);

        String email = e.getText().toString();

        email = email.trim();

        makeRequest(email);
    }

    private void makeRequest(String email) {

        // start the blocking progress bar
        activityIndicator.show();

        Locale currentLocale = Locale.getDefault();
        Bundle args = WSHelper.recoverPassword(email,
                currentLocale);
        // restartLoader discards any earlier loader with the same id, so each tap runs a fresh
        // request with the new arguments. initLoader would hand back the existing loader and its
        // last result.
        getSupportLoaderManager().restartLoader(
                Loaders.LOADER_RECOVER.ordinal(), args, this);

    }

    @Override
    public void onLoaderReset(Loader<MujerAlertaResponse> loaderResponseLoader) {

    }

    @Override
    public Loader<MujerAlertaResponse> onCreateLoader(int id, Bundle args) {

        // Stays null when the arguments carry no URI, and that null is what is returned to the
        // LoaderManager.
        Loader<MujerAlertaResponse> loader = null;

        if (args != null
                && args.containsKey(WSHelper.ARGS_URI)) {
            Uri action = args.getParcelable(WSHelper.ARGS_URI);
            Bundle params = args.getParcelable(WSHelper.ARGS_PARAMS);

            loader = new HttpLoader(this, HttpLoader.HTTPVerb.POST, action, params, true);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<MujerAlertaResponse> loaderResponseLoader, MujerAlertaResponse loaderResponse) {

        // stop blocking progress bar
        activityIndicator.hide();

        // The body is parsed only for RESULT_OK. For any other code, only the indicator is hidden
        // and the button enabled, and no message is shown.
        if (loaderResponse.getCode() == HttpLoader.RESULT_OK) {
            // success
            try {
                JSONObject data = new JSONObject(loaderResponse.getData());

                if (data != null) {

                    boolean success = data.optBoolean("success", false);


                    // The message is looked up first as "Error" inside an "error" object, then as
                    // a top-level "error" string, then, on failure, replaced by a fixed connection text.
                    JSONObject error_dic = data.optJSONObject("error");
                    String error;
                    if (error_dic!=null) {
                        error = error_dic.optString("Error", null);
                        if (error==null)
                            error = data.optString("error", null);
                    }else{
                        error = data.optString("error", null);
                    }
                    
                    // Example: {"success":false} carries no message, so the fixed connection text
                    // is shown. {"success":true} with no message keeps error null.
                    if (error == null && !success) {
                        error = "Connection error - We were unable to retrieve your data. Please try again!";
                    }
                    // When error is still null, the first replace throws. The catch swallows it,
                    // so error stays null and no toast appears below.
                    try {

                        // Plain text replacement, not a regex. The JSON-escaped form "<br\/>" and
                        // "<br/>" become line breaks, "<br>" is dropped, and HTML entities such as
                        // "&amp;" are then decoded to "&".
                        error = error.replace("<br\\/>", "\n");
                        error = error.replace("<br/>", "\n");
                        error = error.replace("<br>", "");
                        error = StringEscapeUtils.unescapeHtml4(error);
                    } catch (Exception exp) {

                    }

                    if (error != null)
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                    // The message toast is shown before the screen closes, so it stays visible
                    // over the previous screen.
                    if (success) {
                        // on success, close this screen
                        finish();
                        AnimationHelper.slideOut(this);
                    }
                }

            } catch (JSONException e) {
                // An unparseable body shows the generic server error string instead of a server
                // message.
                String errorMsg = getString(R.string.generic_server_error);
                Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

        // Runs after every load result, whether the request succeeded, reported failure or
        // returned unparseable data.
        findViewById(R.id.recoverButton).setEnabled(true);
    }

}
