/*
 * Shows three alert switches and a text field, seeds them from the local MujerAlertaDataBase
 * store, then overwrites them with the server result delivered to loadFromWS. The prediction
 * switch is saved at once and flips itself back if the listener reports failure, while the mobile
 * switch writes straight to the store. The avisar switch only records its state in static fields;
 * that state and the field's text are persisted later when GuardarAlertas is called with the
 * hosting activity, which then restarts MainTabHostActivity and finishes the task.
 */
package com.veldavan.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.kyleduo.switchbutton.SwitchButton;
import com.veldavan.android.R;
import com.veldavan.android.database.MujerAlertaDataBase;
import com.veldavan.android.ui.MainTabHostActivity;
import com.veldavan.android.ui.MujerAlertaLoginActivity;
import com.veldavan.android.ui.WelcomeActivity;
import com.veldavan.android.ui.helpers.ActivityIndicator;
import com.veldavan.android.ui.helpers.AnimationHelper;

import org.json.JSONObject;

public class MainAlarmFragment extends Fragment {

	/**
	 * Set true once a server response has been applied; while it is false a failed load shows the
	 * connection-error toast, and after a success later failures stay silent until onCreateView
	 * resets it.
	 */
	boolean bandera = false;
	
	/**
	 * These static fields are shared by every instance and read by the static save path, so the
	 * most recently created view's values are the ones saved.
	 */
	static EditText avisar_edittext;
	boolean prediccionValue;
	static boolean huboCambioEnAvisar;
	boolean actualizarValue;
	static boolean avisarValue;
	static String avisarText;
	private ActivityIndicator activityIndicator;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A new view starts with no pending avisar change.
		huboCambioEnAvisar = false;
		
		// Alert 1 is the prediction alert and alert 2 the avisar alert in every getAlerta and
		// cambioEnAlerta call here.
		prediccionValue = MujerAlertaDataBase.getInstance(getActivity()).getAlerta(1);
		
		avisarValue = MujerAlertaDataBase.getInstance(getActivity()).getAlerta(2);
		avisarText = MujerAlertaDataBase.getInstance(getActivity()).getAlertaValue(2);

		View v = inflater.inflate(R.layout.alarms_fragment, container, false);
		
		bandera=false;
		
		activityIndicator = new ActivityIndicator(getActivity());
		activityIndicator.setCancelable(true);
		
		//rellenamos valor de alerta
		((EditText) v.findViewById(R.id.avisar_edittext)).setText(avisarText);
		
	View.OnFocusChangeListener ofcListener = new View.OnFocusChangeListener() {    

	@Override
	  public void onFocusChange(View v, boolean hasFocus) {
	   // Hides the keyboard only when the avisar field is the view losing focus.
	   if (v!= null && v.getId()==R.id.avisar_edittext && !hasFocus) {
		    //hide virtual keyboard
	        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
	       }
	   }
	};   
		((EditText) v.findViewById(R.id.avisar_edittext)).setOnFocusChangeListener(ofcListener);
		
		// Looked up through the activity rather than in v; guardarCambioEnAvisar repeats the
		// lookup before reading the text.
		avisar_edittext = (EditText) getActivity().findViewById(R.id.avisar_edittext);
		
		((SwitchButton) v.findViewById(R.id.prediccion_switch)).setChecked(prediccionValue);
		((SwitchButton) v.findViewById(R.id.prediccion_switch)).setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
		        SwitchButton s = (SwitchButton) v;
		        boolean checked = s.isChecked();
		        // The prediction state is saved immediately, unlike the avisar state.
		        cambioEnPrediccion(checked);        
		    }
		});
		
		//alerta avisar
		((SwitchButton) v.findViewById(R.id.avisar_switch)).setChecked(avisarValue);

		((SwitchButton) v.findViewById(R.id.avisar_switch)).setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
		        SwitchButton s = (SwitchButton) v;
		        boolean checked = s.isChecked();
		        // Only recorded in the static fields; nothing is persisted until GuardarAlertas
		        // runs.
		        cambioEnAvisar(checked);
		    }
		  });
		
		//mobile alertas switch 
		((SwitchButton) v.findViewById(R.id.mobile_switch)).setChecked(MujerAlertaDataBase.getInstance(getActivity().getApplicationContext()).getAlertaMobile());
		((SwitchButton) v.findViewById(R.id.mobile_switch)).setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
		        SwitchButton s = (SwitchButton) v;
		        boolean checked = s.isChecked();
		        // Written directly to the store with no callback, so a failed write leaves the
		        // switch as the user set it.
		        MujerAlertaDataBase.getInstance(getActivity().getApplicationContext()).setAlertaMobile(checked);
		    }
		  });
		
		// Every newly created view refreshes from the server after showing the stored values.
		loadFromWS();
		
		return v;
	}

	
	
	/**
	 * Requires the given activity to contain avisar_edittext, since the save reads its text; after
	 * saving, it starts MainTabHostActivity, finishes every activity in the task and plays the
	 * slide-out animation.
	 */
	public static void GuardarAlertas(Activity actividad) {
		
		// Guardamos el cambio de avisar
			
			guardarCambioEnAvisar(actividad);
			
			
			// Cleared after every save, whether or not the avisar switch actually changed.
			huboCambioEnAvisar = false;
		
		//cerrar actividad
		Intent i = new Intent(actividad, MainTabHostActivity.class);
		actividad.startActivity(i);
    	actividad.finishAffinity();
		AnimationHelper.slideOut(actividad);
	}
	
	private void cambioEnPrediccion(boolean checked) {
		
		View v = getView();
		// Moving focus to fakeText takes it off the avisar field if that field had it, which
		// triggers the focus listener that hides the keyboard.
		if (v!= null && v.findViewById(R.id.fakeText) != null) {
			
			EditText et = (EditText) v.findViewById(R.id.fakeText);
			et.requestFocus();
		}
		
		MujerAlertaDataBase.getInstance(getActivity()).cambioEnAlerta(1, checked , null, new MujerAlertaDataBase.AlertSavedListener() {

			@Override
			public void onAlarmSaved(int tipo, boolean value, boolean saved) {
				// On failure value is the requested state, so the switch is set to its opposite;
				// e.g. turning it on and failing returns it to off.
				if(!saved) {
					
					View v = getView();
					if (v!= null && v.findViewById(R.id.prediccion_switch) != null) {
						SwitchButton s = (SwitchButton) v.findViewById(R.id.prediccion_switch);
						s.setChecked(!value);
						
					}
				}
				
			}
		}, true);
		// Shown as soon as the request is issued, before the listener reports the outcome.
		Toast.makeText(getActivity(), "Saving changes...", Toast.LENGTH_SHORT).show();
	}
	
	private void cambioEnAvisar(boolean checked) {
		// cuando cambia el estado del swich de avisar
		huboCambioEnAvisar = true;
		avisarValue = checked;
		
        // cerrando teclado y deseleccionando el avisar
		getActivity().runOnUiThread(new Runnable() {
	       
			public void run() {
				
				// Turning avisar on moves focus to its text field with the keyboard asked to hide;
				// turning it off sends focus to fakeText instead.
				View v = getView();
				if (v!= null && v.findViewById(R.id.avisar_edittext) != null && avisarValue) {
						
						// deseleccionando el fakeText
						EditText et = (EditText) v.findViewById(R.id.fakeText);
						et.clearFocus();
						
						// cerrando el teclado
						EditText avisarEdit = (EditText) v.findViewById(R.id.avisar_edittext);
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(avisarEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
						
						avisarEdit.requestFocus();
				}
				else if (v!= null && v.findViewById(R.id.fakeText) != null) {
						
						// seleccionando el fakeText
						EditText et = (EditText) v.findViewById(R.id.fakeText);
						et.requestFocus();
				}
			}
		});
	}
	
	private static void guardarCambioEnAvisar(Activity actividad) {
		
		/* guardamos siempre el texto del edittext */
		
		avisar_edittext = (EditText) actividad.findViewById(R.id.avisar_edittext);
		// The text is read and saved on every call, with a null listener, so a failed save is not
		// reported back here.
		avisarText = avisar_edittext.getText().toString();
		MujerAlertaDataBase.getInstance(actividad).cambioEnAlerta(2, avisarValue, avisarText, null, true);
		
		Toast.makeText(actividad, "Saving changes...", Toast.LENGTH_SHORT).show();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		//recargamos datos si estamos en esta pestaña
		if (isVisible()) {
			loadFromWS();
		}
	}
	
	private void loadFromWS() {
		
		MujerAlertaDataBase.getInstance(getActivity()).alarmsFromServer(new MujerAlertaDataBase.AlarmsFromServerListener() {
			
			@Override
			public void onGotAlarmsStatus(JSONObject j) {
				
				// j arrives null when the server data could not be fetched; v is null once the
				// view has been destroyed, in which case nothing is touched.
				View v = getView();
				
				if (j!= null && v!= null) {
					
					bandera = true;
					
					String prediccionAlerta = j.optString("alerta_prediccion", "");
					// A JSON null for alerta_prediccioncc becomes an empty text rather than the
					// string "null".
					avisarText = j.isNull("alerta_prediccioncc") ? "" : j.optString("alerta_prediccioncc", "");
					String actualizarAlerta = j.optString("alerta_desactualizado", "");
					
					// Any non-empty value other than "0" turns the alert on; e.g. "1" gives true,
					// while "0" or a missing key gives false.
					if (prediccionAlerta != null && !"".equals(prediccionAlerta) && !"0".equals(prediccionAlerta)) {
						prediccionValue = true;
					}
					else {
						prediccionValue = false;
					} 
					
					if ( actualizarAlerta != null && !"".equals(actualizarAlerta) && !"0".equals(actualizarAlerta)) {
						actualizarValue = true;
					}
					else {
						actualizarValue = false;
					}
					
					// Server values are copied into the local store before the switches are
					// updated.
					MujerAlertaDataBase.getInstance(getActivity()).cambioEnAlerta(1, prediccionValue, null, null, false);
					
					((SwitchButton) v.findViewById(R.id.prediccion_switch)).setChecked(prediccionValue);

					// Avisar is on exactly when the server text is non-empty; e.g. "" leaves it
					// off and any other text turns it on.
					avisarValue = false;
					
					if (avisarText != null && avisarText.length() > 0) {
						avisarValue = true;
					} 
					
					if (avisarText == null) avisarText = "";
					MujerAlertaDataBase.getInstance(getActivity()).cambioEnAlerta(2, avisarValue, avisarText, null, false);
					
					((SwitchButton) v.findViewById(R.id.avisar_switch)).setChecked(avisarValue);
					((EditText) v.findViewById(R.id.avisar_edittext)).setText(avisarText);
					
				} else if (j == null && v!= null) {
					
					if(!bandera) {
						
						String error = "Connection error - We were unable to retrieve your data. Please try again!";
						Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
					}
				}
				
				// cuando terminó el loading
				if (activityIndicator!= null) {activityIndicator.hide();}
			}
		});
	}
	
	
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Removes the stored access token, clears the Facebook SDK logging behaviours and logs out of
	 * Facebook, then opens WelcomeActivity and finishes every activity in the task.
	 */
	private void logout() {
		
		MujerAlertaLoginActivity.removeAccessToken(getActivity().getApplicationContext());

		FacebookSdk.clearLoggingBehaviors();

		LoginManager.getInstance().logOut();
		
		Intent i = new Intent(getActivity(), WelcomeActivity.class);
		startActivity(i);
		
		ActivityCompat.finishAffinity(getActivity());
		AnimationHelper.slideOut(getActivity());
	}
	
	
}
