/*
 * Collects a new account's details, sends them as a JSON object to the registration service and
 * reports the outcome. The birth date lives in static fields that DatePickerFragment writes, which
 * onSaveInstanceState and onCreate carry across recreation. The country name and code come from a
 * CountryPicker dialog. registerUser compares the two passwords and builds the JSON, makeRequest
 * restarts the register loader, and onCreateLoader turns its bundle into an HTTP POST loader.
 * onLoadFinished shows a confirmation dialog that closes the screen on success, or otherwise a
 * toast with the server's error text.
 */
package com.veldavan.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;
import com.veldavan.android.R;
import com.veldavan.android.http.HttpLoader;
import com.veldavan.android.http.MujerAlertaResponse;
import com.veldavan.android.ui.helpers.ActivityIndicator;
import com.veldavan.android.ui.helpers.AnimationHelper;
import com.veldavan.android.webservice.WSHelper;

import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MujerAlertaRegistrationActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<MujerAlertaResponse> {

  ActivityIndicator activityIndicator;
 
  /**
   * Set by the country picker; while it is null, "pais" is left out of the request, and it is
   * lowercased before sending.
   */
  String countryCode = null;
 
  @Override
  protected void onSaveInstanceState(Bundle outState) {
  	super.onSaveInstanceState(outState);
	// The date values are saved only when the flag is set, and onCreate reads them back only under
	// that same flag.
	outState.putBoolean("fechaNacSet", fechaNacSet);
	if( fechaNacSet) {
		outState.putInt("anoNac", anoNac);
		outState.putInt("mesNac", mesNac);
		outState.putInt("diaNac", diaNac);
  	}
  }
  
  @Override
  protected void onResume() {
  	super.onResume();
  }

  /**
   * Static reference so the static DatePickerFragment can write the chosen date into the current
   * form. onCreate refreshes it after each recreation and onDestroy lets it go.
   */
  static Activity actividad;

  @Override
  protected void onDestroy() {
  	super.onDestroy();
  	// Clears the reference only if it still points to this instance, so a newer form that already
  	// replaced it keeps its reference.
  	if (actividad == this) actividad = null;
  }
  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.registration_layout);
		// Set before any picker can open, because DatePickerFragment writes its text into whatever
		// activity is stored here.
		actividad = this;
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		        getWindow().setStatusBarColor(getResources().getColor(R.color.rosado_top));
		    }
	    activityIndicator = new ActivityIndicator(this);
	    
		// A new form starts without a birth date; a recreated one takes it back from the bundle.
		fechaNacSet = savedInstanceState != null && savedInstanceState.getBoolean("fechaNacSet");
		if( fechaNacSet) {
			anoNac = savedInstanceState.getInt("anoNac");
			mesNac = savedInstanceState.getInt("mesNac");
			diaNac = savedInstanceState.getInt("diaNac");
		}
		
		findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				registerUser();
			}
		});
		
		
		// Tapping the birth-date row opens the picker; editFechaNacimiento opens the same fragment
		// under a different tag.
		findViewById(R.id.nacimientoLayout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new DatePickerFragment();
			    newFragment.show(getSupportFragmentManager(), "datePicker");
			}
		});
		

		findViewById(R.id.countryLayout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editPais(v);
			}
		});
	}
	
	/**
	 * -1 marks an unset date part. Because these fields are static they outlive an activity, which
	 * is why onCreate resets fechaNacSet for a new form and only the flag decides whether the date
	 * is sent.
	 */
	static int anoNac = -1;
	static int mesNac = -1;
	static int diaNac = -1;
	static boolean fechaNacSet = false;
	
	/**
	 * A static nested class, so it holds no reference to an outer instance; it reaches the form
	 * only through the static fields and actividad.
	 */
	public static class DatePickerFragment extends DialogFragment
		    implements DatePickerDialog.OnDateSetListener {

		    @Override
		    public Dialog onCreateDialog(Bundle savedInstanceState) {
		        // Use the current date as the default date in the picker
		        final Calendar c = Calendar.getInstance();
		        // The picker opens on today's date.
		        int year = c.get(Calendar.YEAR);
		        int month = c.get(Calendar.MONTH);
		        int day = c.get(Calendar.DAY_OF_MONTH);

		        // Create a new instance of DatePickerDialog and return it
		        return new DatePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT, this, year, month, day);
		    }

		    @Override
		    public void onDateSet(DatePicker view, int year, int month, int day) {
		        // Show the chosen date in MM/DD/YYYY format
		    	anoNac = year;
		    	// DatePicker months are zero-based, so 1 is added: picking 5 March 1990 gives
		    	// month 2, so mesNac is 3 and the text is "3/5/1990".
		    	mesNac = month + 1;
		    	diaNac = day;
		    	fechaNacSet = true;
		    	final String t = mesNac + "/" + diaNac + "/" + anoNac;
		    	((EditText)actividad.findViewById(R.id.fechaDeNacimiento)).setText(t);
		    }
	}
	
	
    /**
     * Opens the same picker under the tag "DATE_PICKER".
     */
    public void editFechaNacimiento(View v) {
    	DialogFragment newFragment = new DatePickerFragment();
	    newFragment.show(getSupportFragmentManager(), "DATE_PICKER");
    }

    public void editPais(View v) {
    	// Selecting a country fills the field with its name, keeps its code for the request and
    	// dismisses the dialog.
    	final CountryPicker picker = CountryPicker.newInstance("Seleccionar pa\u00eds");
    	picker.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MADialog);
    	picker.setListener(new CountryPickerListener() {
    		@Override
    		public void onSelectCountry(String name, String code) {
    			((EditText)findViewById(R.id.country)).setText(name);
    			countryCode = code;
    			picker.dismiss();
    		}
    	});
    	picker.show(getSupportFragmentManager(), "COUNTRY_PICKER"); // "COUNTRY_PICKER" is just an identifier
    }

    @Override
	public void onBackPressed() {
    	 super.onBackPressed();
    	 AnimationHelper.slideOut(this);
	 }
    
    public void registerUser() {
    	EditText nombre = (EditText)findViewById(R.id.nombre);
    	EditText apellido = (EditText)findViewById(R.id.apellido);
    	EditText email = (EditText)findViewById(R.id.email);
    	EditText password = (EditText)findViewById(R.id.password);
    	EditText repeatPassword = (EditText)findViewById(R.id.repeatPassword);

    	try {
	    	String p1  = password.getText().toString();
	    	String p2  = repeatPassword.getText().toString();
	    	
	    	// The only check here is that the two passwords match exactly; the other fields are
	    	// sent as typed, even when empty.
	    	if (!p1.equals(p2)) {
	    		Toast.makeText(this, "The passwords you have entered do not match.", Toast.LENGTH_LONG).show();
	    		findViewById(R.id.registerButton).setEnabled(true);
	    	}
	    	else {
	    		JSONObject j = new JSONObject();
	    		j.put("nombre", nombre.getText().toString());
	    		j.put("apellido", apellido.getText().toString());
	    		j.put("email", email.getText().toString());
	    		
	    		// The date is sent as separate day, month and year integers, and only after the
	    		// picker has set it.
	    		if(fechaNacSet) {
	        		j.put("dianac", diaNac);
	        		j.put("mesnac", mesNac);
	        		j.put("anonac", anoNac);
	        	}
	
	        	if(countryCode != null) {
	        		j.putOpt("pais", countryCode.toLowerCase());
	        	}
	        	
	            //POST Both Password Parameters as "password" and "password2"	        	
	        	j.put("password", password.getText());
	        	// The Editable objects themselves are put for both password entries, not strings.
	        	j.put("password2", repeatPassword.getText());
	        	
	    		// The button stays disabled until onLoadFinished re-enables it.
	    		findViewById(R.id.registerButton).setEnabled(false);
	    		makeRequest(j);
	    	}
    	}
    	catch(Exception he) {
    		// A JSONException from building the object is shown as a short toast, and the form
    		// stays usable.
    		Toast.makeText(this,  he.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
    		findViewById(R.id.registerButton).setEnabled(true);
    	}
    }
    
    private void makeRequest(JSONObject j) {
	    activityIndicator.show();
	    Locale currentLocale = Locale.getDefault();
	    Bundle args = WSHelper.register(j, currentLocale );
	    // The enum ordinal is the loader ID; restartLoader drops any earlier registration result.
	    getSupportLoaderManager().restartLoader(Loaders.LOADER_REGISTER.ordinal(), args, this);
    }


	@Override
	public void onLoaderReset(Loader<MujerAlertaResponse> loaderResponseLoader) {
		
		
	}

	@Override
	public Loader<MujerAlertaResponse> onCreateLoader(int id, Bundle args) {
		HttpLoader loader = null;

		// Returns null when the bundle lacks ARGS_URI; the only caller in this file is
		// makeRequest, which passes WSHelper.register's bundle.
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
           // Non-OK replies show nothing and only reach the cleanup lines at the end.
           if (loaderResponse.getCode() == HttpLoader.RESULT_OK){
        	   try {
        	    JSONObject data = new JSONObject(loaderResponse.getData());
        	   	if (data != null){
        	   		boolean success = data.optBoolean("success", false);
        	   		String error = null;
        	   		// The error text is looked up the same way as on the login screen: the "Error"
        	   		// field of an "error" object, else a top-level "error" string.
        	   		JSONObject error_dic = data.optJSONObject("error");
        	   		if (error_dic != null) {
        	   			error = error_dic.optString("Error", null);
        	   			if(error == null)
        	   				error = data.optString("error", null);
        	   		}
        	   		else
        	   			error = data.optString("error", null);
        	   	    // Only the success flag decides the outcome here; no token is expected from
        	   	    // registration.
        	   	    if(success) {
        	   	    	
                    	new AlertDialog.Builder(this, R.style.MARateDialog)
                    	.setTitle("Period Track")
                    	.setMessage("We have sent you an activation e-mail to your Inbox. Please, just in case, check your Spam folder too. Make sure you click on the activation link prior to trying to Log In. Welcome!")
                    	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    		@Override
                    		public void onClick(DialogInterface dialog, int which) { 
		                        // The dialog's button is the path in this code that closes the
		                        // form after a successful registration.
		                        finish();
		                    	AnimationHelper.slideOut(MujerAlertaRegistrationActivity.this);
                    		}
                    	})
                    	.show();   
        	   	    }
        	   	    else {
            	   	    String errorMsg = error;
            	   	    if( errorMsg == null )
            	   	    	errorMsg = "Connection error - We were unable to retrieve your data. Please try again!";
            	   		try {
            	   			// Turns HTML line breaks into newlines, then decodes entities.
            	   			errorMsg = errorMsg.replace("<br\\/>", "\n");
            	   			errorMsg = errorMsg.replace("<br/>", "\n");
            	   			errorMsg = errorMsg.replace("<br>", "");
            	   			errorMsg = StringEscapeUtils.unescapeHtml4(errorMsg);
            	   		}
            	   		catch(Exception e) {}
            	   	    // The toast uses the application context rather than this activity.
            	   	    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
        	   	    }
        	   	}
        	   }
        	   catch (JSONException e) {
            	   // A body that is not valid JSON gets the generic server error string.
            	   String errorMsg = getString(R.string.generic_server_error);
                   Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                   e.printStackTrace();
               }
           }
           // Runs on every path, including after the success dialog appears, so the button is
           // enabled again behind the dialog.
           activityIndicator.hide();
    	findViewById(R.id.registerButton).setEnabled(true);
	}

	/**
	 * The ordinal of LOADER_REGISTER is used as the loader ID in makeRequest.
	 */
	public enum Loaders {
		LOADER_REGISTER
	}

}
