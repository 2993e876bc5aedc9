/*
 * Signs a user in against a web service and keeps session state in two SharedPreferences files:
 * the user's profile in MUJER_ALERTA_PREFS, and the token and other session values in "SESSION".
 * onCreate wires the buttons, initializes the database and goes straight to the main screen when a
 * non-blank token is already stored. Otherwise login() checks the form, and makeRequest() restarts
 * the login loader, which onCreateLoader turns into an HTTP POST loader built from the bundle
 * WSHelper produced. onLoadFinished parses the JSON reply: a true success flag with a non-empty
 * session token stores the token and profile and moves on, and any other parsed reply shows an
 * error toast. Static helpers let other screens read or clear the stored token, e-mail, last
 * notification time and "parse-reg" string.
 */
package com.veldavan.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.veldavan.android.R;
import com.veldavan.android.database.MujerAlertaDataBase;
import com.veldavan.android.http.HttpLoader;
import com.veldavan.android.http.MujerAlertaResponse;
import com.veldavan.android.ui.helpers.ActivityIndicator;
import com.veldavan.android.ui.helpers.AnimationHelper;
import com.veldavan.android.webservice.WSHelper;

import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MujerAlertaLoginActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<MujerAlertaResponse> {

	/**
	 * EMAIL, NOMBRE and AVATAR are keys in the MUJER_ALERTA_PREFS file, while LAST_NOTIFICATION
	 * and ACCESS_TOKEN are stored in the separate "SESSION" file.
	 */
	public static final String EMAIL = "email";
	public static final String NOMBRE = "nombre";
	public static final String AVATAR = "avatar";
	public static final String LAST_NOTIFICATION = "last-notification";
	public static final String ACCESS_TOKEN = "TOKEN";
	public static final String MUJER_ALERTA_PREFS = "MujerAlertaPrefs";
	
    /**
     * Progress dialog for the login request; login() makes it non-cancelable and onLoadFinished
     * hides it before looking at the reply.
     */
    private ActivityIndicator activityIndicator;
    
    private EditText emailTextView;
    private EditText passTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.loginlayout);
		
		  // setStatusBarColor exists only from API 21, so older devices keep the default status
		  // bar.
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		        getWindow().setStatusBarColor(getResources().getColor(R.color.rosado_top));
		    }
	    activityIndicator = new ActivityIndicator(this);
		emailTextView = (EditText)findViewById(R.id.emailTextView);
		passTextView = (EditText)findViewById(R.id.passTextView);
		findViewById(R.id.forgotPassButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				forgotPassword();
			}
		});
		
		findViewById(R.id.privacidad).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				privacidad();
			}
		});	
		
		findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				login();
			}
		});
		

		
		// The database is initialized before the login check, so it runs even when the screen
		// forwards at once.
		MujerAlertaDataBase.getInstance(getApplicationContext()).init();
		
		// goToMainActivity finishes this task's activities, but the rest of onCreate still runs
		// and fills the form below.
		if (isLoggedIn()) {
			goToMainActivity();
		}
		
		// saveUserInfo writes EMAIL after each successful login, so a returning user gets the
		// address prefilled and focus moves to the password field.
		SharedPreferences pref = getSharedPreferences(MUJER_ALERTA_PREFS, Context.MODE_PRIVATE);
		String mail = pref.getString(EMAIL, null);
		
		if(mail != null && mail.length() > 0) {
			((EditText)findViewById(R.id.emailTextView)).setText(mail);
			findViewById(R.id.passTextView).requestFocus();
		}
		else {
			((EditText)findViewById(R.id.emailTextView)).setText("");
			findViewById(R.id.emailTextView).requestFocus();
		}
	}
	
	private void privacidad() {
		openBrowserWith("https://www.app-site.example/privacy.html");
	}

 
	private void forgotPassword() {
		Intent i = new Intent(this, ForgotPasswordActivity.class);
		startActivity(i);
		AnimationHelper.slideIn(this);
	}
	
	private void openBrowserWith(String url) {	
		Intent browserIntent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
		AnimationHelper.slideIn(this);
	}

	@Override
	protected void onResume() {
		super.onResume();		
	}	

    /**
     * The e-mail must be non-blank and contain '@' ("ana" fails, "a@b" passes), and the password
     * must be non-empty. The button stays disabled until onLoadFinished re-enables it, so a second
     * tap cannot send a parallel request.
     */
    private void login() {
    	String email = emailTextView.getText().toString();
    	String pass = passTextView.getText().toString();
    	if(email.trim().length() == 0 || email.indexOf("@") < 0) {
    		Toast.makeText(this, "The e-mail is not valid", Toast.LENGTH_LONG).show();
    	}
    	else if(pass.length() == 0) {
    		Toast.makeText(this, "The password is not valid", Toast.LENGTH_LONG).show();
    	}
    	else {
    		findViewById(R.id.loginButton).setEnabled(false);
    		activityIndicator.setCancelable(false);
    		activityIndicator.show();
    		makeRequest();
    	}
    }  
    
    private void makeRequest() {
	    activityIndicator.show();
	    Locale currentLocale = Locale.getDefault();
		// The e-mail is trimmed and lowercased only here, for sending; the password is sent
		// exactly as typed.
		String email = emailTextView.getText().toString().trim().toLowerCase();
		String pass = passTextView.getText().toString();
	    Bundle args = WSHelper.login(email, pass, currentLocale );
	    // restartLoader with the enum ordinal as the ID discards any earlier login result, so each
	    // tap makes a fresh request.
	    getSupportLoaderManager().restartLoader(Loaders.LOADER_LOGIN.ordinal(), args, this);
    }
    
	@Override
	public Loader<MujerAlertaResponse> onCreateLoader(int id, Bundle args) {
		HttpLoader loader = null;

		// Returns null when the bundle lacks ARGS_URI; the only caller in this file is
		// makeRequest, which passes WSHelper.login's bundle.
		if (args != null && args.containsKey(WSHelper.ARGS_URI)) {
			Uri action = args.getParcelable(WSHelper.ARGS_URI);
			Bundle params = args.getParcelable(WSHelper.ARGS_PARAMS);
			loader = new HttpLoader(this, HttpLoader.HTTPVerb.POST, action,
					params, true);
		}
		return loader;	
	}

	@Override
	public void onLoadFinished(Loader<MujerAlertaResponse> loaderResponseLoader, MujerAlertaResponse loaderResponse) {
		activityIndicator.hide();
           // Replies with a non-OK code skip all parsing and only re-enable the button, with no
           // message shown.
           if (loaderResponse.getCode() == HttpLoader.RESULT_OK){
        	   try {
        	    JSONObject data = new JSONObject(loaderResponse.getData());
        	   	if (data != null){
        	   		boolean success = data.optBoolean("success", false);
        	   		String error = null;
        	   		// The message comes from the "Error" field of an "error" object, else from a
        	   		// top-level "error" string. For example, {"error":{"Error":"Bad pass"}} gives
        	   		// "Bad pass" and {"error":"x"} gives "x".
        	   		JSONObject error_dic = data.optJSONObject("error");
        	   		if (error_dic != null) {
        	   			error = error_dic.optString("Error", null);
        	   			if(error == null)
        	   				error = data.optString("error", null);
        	   		}
        	   		else
        	   			error = data.optString("error", null);
        	   	    String access_token = data.optString("session_token", null);
        	   	    JSONObject user = data.optJSONObject("data");
        	   	    // Both conditions are needed: a reply with success true but no token falls
        	   	    // into the error branch.
        	   	    if(success && access_token != null && access_token.length() > 0) {
        	   	    	saveAccessToken(access_token);
           	   	    	String name = "";
           	   	    	String mail = "";
           	   	    	String avatar = "";
           	   	    	// A reply without a "data" object stores empty strings for name, e-mail
           	   	    	// and avatar.
           	   	    	if(user != null) {
               	   	    	name = user.optString("nombre", "");
               	   	    	mail = user.optString("email", "");
               	   	    	avatar = user.optString("avatar", "");
           	   	    	}
           	   			saveUserInfo(name, mail, avatar);
               	   	    goToMainActivity();
         				// Returning here skips re-enabling the button, because the activity is
         				// being finished.
         				return;
        	   	    }
        	   	    else {
          				String errorMsg = error;
          				if( errorMsg == null ) {
              	   	    	errorMsg = "Connection error - We were unable to retrieve your data. Please try again!";
              	   	    }
              	   		try {
              	   			// The first pattern is the literal text <br\/> as it appears with an
              	   			// escaped slash in JSON. Breaks become newlines before entities are
              	   			// decoded, e.g. "Wrong&amp;<br/>retry" becomes "Wrong&" then a newline
              	   			// then "retry".
              	   			errorMsg = errorMsg.replace("<br\\/>", "\n");
              	   			errorMsg = errorMsg.replace("<br/>", "\n");
              	   			errorMsg = errorMsg.replace("<br>", "");
              	   			errorMsg = StringEscapeUtils.unescapeHtml4(errorMsg);
              	   		}
              	   		catch(Exception e) {}
              	   	    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        	   	    }
        	   	}
        	   	
        	   }
        	   catch (JSONException e) {
            	   // A body that is not valid JSON gets the generic server error string instead of
            	   // any server text.
            	   String errorMsg = getString(R.string.generic_server_error);
                   Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                   e.printStackTrace();
               }
           }
    	// Reached on every path except a successful login, so the user can retry.
    	findViewById(R.id.loginButton).setEnabled(true);
	}
    private void goToMainActivity() {
		Intent i = new Intent(this, MainTabHostActivity.class);
		startActivity(i);
		// finishAffinity removes the login screen and any others below it in the task, so Back
		// from the main screen does not return here.
		finishAffinity();
		AnimationHelper.slideIn(this);
	}	
    
    @Override
	public void onBackPressed() {
    	super.onBackPressed();
		AnimationHelper.slideOut(this);
	}

	@Override
	public void onLoaderReset(Loader<MujerAlertaResponse> loaderResponseLoader) {
		
		
	}
	
	private void saveAccessToken(String token) {
		SharedPreferences p = getApplicationContext().getSharedPreferences("SESSION", Context.MODE_PRIVATE);
		// commit() writes synchronously, so isLoggedIn and getAccessToken see the token as soon as
		// this returns.
		p.edit().putString(ACCESS_TOKEN, token).commit();
	}
	
	public static String getAccessToken(Context context) {
		return context.getSharedPreferences("SESSION", Context.MODE_PRIVATE).getString(ACCESS_TOKEN, null);
	}
	
	public static String getEMail(Context context) {
		// Returns an empty string, not null, when no e-mail has been saved.
		return context.getSharedPreferences(MUJER_ALERTA_PREFS, Context.MODE_PRIVATE).getString(EMAIL, "");
	}
	
	public static void removeAccessToken(Context context) {
		SharedPreferences p = context.getSharedPreferences("SESSION", Context.MODE_PRIVATE);
		// Removing the token makes isLoggedIn false, so the next onCreate shows the form instead
		// of forwarding.
		p.edit().remove(ACCESS_TOKEN).commit();
	}
	
	public static void saveLastNotification(Context context, long timestamp) {
		SharedPreferences p = context.getApplicationContext().getSharedPreferences("SESSION", Context.MODE_PRIVATE);
		p.edit().putLong(LAST_NOTIFICATION, timestamp).commit();
	}
	
	public static long getLastNotification(Context context) {
		// Returns 0 when no timestamp was ever saved.
		return context.getSharedPreferences("SESSION", Context.MODE_PRIVATE).getLong(LAST_NOTIFICATION, 0);
	}
	
	public static void clearUserInfo(Context c) {
		SharedPreferences pref = c.getSharedPreferences(MUJER_ALERTA_PREFS, Context.MODE_PRIVATE);
		// EMAIL is left in place so the login form can still prefill it after logout.
		pref.edit().remove(NOMBRE).remove(AVATAR).commit();
	}
	
	private void saveUserInfo(String name, String mail, String avatar) {
		SharedPreferences pref = getSharedPreferences(MUJER_ALERTA_PREFS, Context.MODE_PRIVATE);
		mail  = mail != null ? mail : "";
		name  = name != null ? name : "";
		// Name and e-mail are replaced by empty strings when null; avatar is stored as given, and
		// onLoadFinished always passes a non-null default.
		pref.edit().putString(NOMBRE, name).putString(EMAIL, mail).putString(AVATAR, avatar).commit();
	}
	
	public static String getParseReg(Context context) {
		return context.getSharedPreferences("SESSION", Context.MODE_PRIVATE).getString("parse-reg", null);
	}
	
	public static void saveParseReg(Context context, String reg) {
		SharedPreferences p = context.getSharedPreferences("SESSION", Context.MODE_PRIVATE);
		// A null argument removes the key, so getParseReg returns null again.
		if( reg == null )
			p.edit().remove("parse-reg").commit();
		else
			p.edit().putString("parse-reg", reg).commit();
	}
	
	public boolean isLoggedIn() {
		SharedPreferences p = getSharedPreferences("SESSION", Context.MODE_PRIVATE);
		// The token must be non-null and contain non-whitespace characters; a stored "  " counts
		// as logged out.
		return p.getString(ACCESS_TOKEN, null) != null && p.getString(ACCESS_TOKEN, null).trim().length() > 0;
	}

	/**
	 * The ordinal of LOADER_LOGIN is used as the loader ID in makeRequest.
	 */
	public enum Loaders {
		LOADER_LOGIN
	}

}
