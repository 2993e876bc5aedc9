/*
 * Entry screen that sends an already signed-in user straight to MainTabHostActivity, or offers
 * email login, registration and Facebook login. After a Facebook login, its access token goes to
 * the web service through WSHelper and an HttpLoader. onLoadFinished then stores the returned
 * session token in the "SESSION" preferences and the user's name, email and avatar in
 * MujerAlertaPrefs, and opens the main screen. The static getAccessToken and removeAccessToken
 * read and clear the same token that isLoggedIn checks. onActivityResult has to pass results to
 * the CallbackManager, because that is how the Facebook SDK reaches the registered login callback.
 */
package com.veldavan.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.veldavan.android.R;
import com.veldavan.android.http.HttpLoader;
import com.veldavan.android.http.MujerAlertaResponse;
import com.veldavan.android.ui.helpers.ActivityIndicator;
import com.veldavan.android.ui.helpers.AnimationHelper;
import com.veldavan.android.webservice.WSHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<MujerAlertaResponse> {

    /**
     * Preference file and keys for the user's profile data written by saveUserInfo and removed by
     * clearUserInfo.
     */
    public static final String MUJER_ALERTA_PREFS = "MujerAlertaPrefs";
    public static final String NOMBRE = "nombre";
    public static final String EMAIL = "email";
    public static final String AVATAR = "avatar";
    public static final String ACCESS_TOKEN = "TOKEN";

    /**
     * The ordinal is used as the loader id; there is only one loader here.
     */
    public enum Loaders {
        FB_LOADER_LOGIN
    }

    ActivityIndicator activityIndicator;
    private CallbackManager callbackManager;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is set up before the layout and before LoginManager is used below.
        FacebookSdk.sdkInitialize(getApplicationContext());
        FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");

        setContentView(R.layout.welcome_layout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.rosado_top));
        }

        this.activityIndicator = new ActivityIndicator(this);

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), MujerAlertaLoginActivity.class);
                startActivity(i);
                AnimationHelper.slideIn(WelcomeActivity.this);
            }

        });

        findViewById(R.id.registerTextLink).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), MujerAlertaRegistrationActivity.class);
                startActivity(i);
                AnimationHelper.slideIn(WelcomeActivity.this);
            }

        });

        // Print out the key hash
        try {
            // A failed package lookup or a missing digest algorithm is ignored, so startup
            // continues.
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.veldavan.android",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String sign = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.e("MY KEY HASH:", sign);
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {

        }


        // On success the Facebook token is passed to makeRequest; a cancel is only logged, and an
        // error is also shown as a toast.
        callbackManager = CallbackManager.Factory.create();
        final WelcomeActivity activity = this;
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d("Facebook", "onSuccess");
                        String token = loginResult.getAccessToken().getToken();
                        makeRequest(token);
                    }

                    @Override
                    public void onCancel() {
                        Log.d("Facebook", "onCancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d("Facebook", "onError " + exception.toString());
                        Toast.makeText(activity, exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });

        // Each tap logs out of Facebook and clears the stored profile first, so the login starts
        // fresh. It asks only for the email read permission, using the native app with fallback
        // behaviour.
        findViewById(R.id.facebookLoginButton).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logOut();
                clearUserInfo();
                ArrayList<String> permissions = new ArrayList<>();
                permissions.add("email");
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
                LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
            }
        });


        // A stored session or a valid Facebook token skips the welcome screen.
        if (isLoggedIn()) {
            goToMainActivity();
        }



    }

    /**
     * Shows the indicator and restarts the login loader, so each attempt sends a new request
     * instead of returning a cached result.
     */
    private void makeRequest(String token) {
        activityIndicator.show();

        Locale currentLocale = Locale.getDefault();
        Bundle b = WSHelper.loginWithFBToken(token, currentLocale);
        getSupportLoaderManager().restartLoader(Loaders.FB_LOADER_LOGIN.ordinal(), b, this);
    }


    /**
     * Same construction as the other screens: a POST HttpLoader from WSHelper's URI and
     * parameters, or null when ARGS_URI is missing.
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


    @Override
    public void onLoaderReset(Loader<MujerAlertaResponse> loader) {

    }

    /**
     * commit() writes synchronously, so the token is stored before goToMainActivity runs.
     */
    private void saveAccessToken(String token) {
        SharedPreferences prefs = getSharedPreferences("SESSION", Context.MODE_PRIVATE);
        prefs.edit().putString("TOKEN", token).commit();
    }

    /**
     * Returns null when no token has been saved.
     */
    public static String getAccessToken(Context context) {
        return context.getSharedPreferences("SESSION", Context.MODE_PRIVATE).getString("TOKEN", null);
    }

    public static void removeAccessToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SESSION", Context.MODE_PRIVATE);
        prefs.edit().remove("TOKEN").commit();
    }

    /**
     * Login needs success true and a non-empty session_token. A missing data object saves empty
     * profile fields. A failed login shows the server message formatted like the event screen's,
     * and a response code other than RESULT_OK shows nothing.
     */
    @Override
    public void onLoadFinished(Loader<MujerAlertaResponse> loader, MujerAlertaResponse response) {
        activityIndicator.hide();
        if (response.getCode() == HttpLoader.RESULT_OK) {
            try {
                JSONObject response_json = new JSONObject(response.getData());
                if(response_json != null) {
                    boolean success = response_json.optBoolean("success", false);
                    String error = null;
                    JSONObject error_dic = response_json.optJSONObject("error");
                    if(error_dic != null) {
                        error = error_dic.optString("Error", null);
                        if(error == null)
                            error = response_json.optString("error", null);

                    } else {
                        error = response_json.optString("error", null);
                    }
                    String access_token = response_json.optString("session_token", null);
                    JSONObject user = response_json.optJSONObject("data");
                    if(success && access_token != null && access_token.length() > 0) {
                        //login!!
                        saveAccessToken(access_token);


                        String name = "", mail = "", avatar = "";
                        if(user != null) {
                            name = user.optString("nombre", "");
                            mail = user.optString("email", "");
                            avatar = user.optString("avatar", "");
                        }
                        saveUserInfo(name, mail, avatar);

                        goToMainActivity();
                        return;
                    } else {
                        // Falls back to a fixed text when the server sent none; <br/> forms become
                        // newlines, <br> is removed and HTML entities are decoded.
                        if(error == null) error = "Connection error - We were unable to retrieve your data. Please try again!";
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
            } catch (JSONException e) {

                // Only JSON parsing errors are caught here; they show the generic server message.
                String errorMsg = getString(R.string.generic_server_error);
                Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
        // Reached on every path except a successful login, which returns earlier.
        findViewById(R.id.loginButton).setEnabled(true);
    }

    private void clearUserInfo() {
        SharedPreferences pref = getSharedPreferences(MUJER_ALERTA_PREFS, Context.MODE_PRIVATE);
        pref.edit().remove(NOMBRE).remove(EMAIL).remove(AVATAR).commit();
    }

    /**
     * A null name or email is stored as ""; the avatar is stored as given.
     */
    private void saveUserInfo(String name, String mail, String avatar) {
        SharedPreferences pref = getSharedPreferences(MUJER_ALERTA_PREFS, Context.MODE_PRIVATE);
        if(mail == null) mail = "";
        if(name == null) name = "";
        pref.edit().putString(NOMBRE, name).putString(EMAIL, mail).putString(AVATAR, avatar).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result on so the Facebook SDK can finish the login and call the registered
        // callback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with deactivateApp in onPause, so app activation events cover only the time this
        // screen is in the foreground.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    /**
     * Either a session token that is not blank after trimming or a non-empty, unexpired Facebook
     * token counts as logged in. && binds tighter than ||, so a blank stored token with a valid
     * Facebook token still returns true.
     */
    public boolean isLoggedIn() {
        boolean loggedIn = false;
        String FBToken = null;
        if(AccessToken.getCurrentAccessToken() != null) {
            FBToken = AccessToken.getCurrentAccessToken().getToken();
        }

        SharedPreferences prefs = getSharedPreferences("SESSION", Context.MODE_PRIVATE);


        // This flag is true only when the Facebook token is present and not expired.
        boolean fbLoggedIn = FBToken != null && FBToken.length() > 0 && !AccessToken.getCurrentAccessToken().isExpired();
        loggedIn = prefs.getString("TOKEN", null) != null && prefs.getString("TOKEN", null).trim().length() > 0 || fbLoggedIn;

        return loggedIn;
    }

    /**
     * Starts the main screen, then finishes the activities of this task so Back does not return
     * here. Each finishAffinity call is wrapped so an exception from it is ignored.
     */
    private void goToMainActivity() {
        Intent i = new Intent(this, MainTabHostActivity.class);
        startActivity(i);
        try {
            finishAffinity();
        } catch (Exception e) {

        }

        try {
            ActivityCompat.finishAffinity(this);
        } catch (Exception e) {

        }
        AnimationHelper.slideIn(this);
    }
}
