/*
 * Loads, shows and saves the signed-in user's profile form. onCreateView wires listeners that set
 * huboCambio on edits, then makeRequest starts a loader whose reply onLoadFinished spreads over
 * the widgets through the actualizar* helpers. Saving happens on a click of guardar, or in onPause
 * when huboCambio is set and the fragment is visible: guardarData reads the widgets through the
 * get*Option helpers into a JSONObject and starts a second loader. Birth date state lives in
 * static fields shared with the nested DatePickerFragment, which reads them to prefill the dialog
 * and writes the picked date back. An "Unauthorized" error in either reply, or a missing token on
 * resume, clears the session and returns to WelcomeActivity.
 */
package com.veldavan.android.ui.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Toast;

import com.countrypicker.Country;
import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.veldavan.android.R;
import com.veldavan.android.http.HttpLoader;
import com.veldavan.android.http.MujerAlertaResponse;
import com.veldavan.android.ui.MujerAlertaLoginActivity;
import com.veldavan.android.ui.WelcomeActivity;
import com.veldavan.android.ui.helpers.ActivityIndicator;
import com.veldavan.android.ui.helpers.AnimationHelper;
import com.veldavan.android.webservice.WSHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, used only for guardar, and as the callbacks for both the load
 * and the save loaders, which are told apart by loader id in onLoadFinished.
 */
public class MainProfileFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<MujerAlertaResponse> {

    /**
     * Save button, found in onCreateView; its clicks reach onClick, which runs guardarData.
     */
    public static ImageView guardar = null;
    /**
     * Host activity, captured in onCreateView before anything else uses it; static so the nested
     * DatePickerFragment can build its dialog and find the date field through it.
     */
    public static FragmentActivity actiProfile;
    /**
     * Lower-cased country code, set from a server reply by actualizarPais or from the picker; null
     * or empty means guardarData leaves "pais" out of the request.
     */
    String countryCode = null;
    /**
     * Numeric birth year; with mesNac and diaNac it is -1 until a date is parsed or picked, and is
     * only sent when fechaNacSet is true.
     */
    static int anoNac = -1;
    /**
     * Month held 1-based (March is 3), because onDateSet adds 1 to the picker's 0-based month and
     * the server values are parsed as they come.
     */
    static int mesNac = -1;
    static int diaNac = -1;
    /**
     * Gate for the three date keys in guardarData; set by a successful parse in actualizarFechaNac
     * or by onDateSet.
     */
    static boolean fechaNacSet = false;
    /**
     * Set by every text and check listener and read in onPause to decide on an automatic save.
     * Filling the name fields from a reply also fires the text watcher, so a load that carries a
     * profile leaves this true.
     */
    boolean huboCambio;
    ActivityIndicator activityIndicator;
    /**
     * Birth date field; onDateSet looks it up again through actiProfile before writing to it.
     */
    public static EditText nacTextView = null;
    /**
     * Raw date strings from the last profile reply, kept so DatePickerFragment can prefill; each
     * becomes null when the reply lacks its key.
     */
    static String dianac = "";
    static String mesnac = "";
    static String anonac = "";
    int largoPeriodo = 4;

    /**
     * Inflates the form, attaches change listeners and pickers, then issues the first profile
     * request, so the widgets exist before any reply fills them.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.profile_fragment, container, false);

        actiProfile = getActivity();
        // A new view starts with no pending edits.
        huboCambio = false;
        activityIndicator = new ActivityIndicator(actiProfile);
        activityIndicator.setCancelable(true);

        guardar = (ImageView) v.findViewById(R.id.guardar);
        guardar.setOnClickListener(this);
        nacTextView = (EditText)v.findViewById(R.id.fechaDeNacimiento);

        // One watcher shared by both name fields; any text change marks the form as edited.
        TextWatcher textWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                huboCambio = true;
            }

            public void afterTextChanged(Editable s) {

            }
        };

        ((EditText) v.findViewById(R.id.nombre)).addTextChangedListener(textWatcher);
        ((EditText) v.findViewById(R.id.apellido)).addTextChangedListener(textWatcher);

        // Both check listeners only set the flag. In a radio group a switch fires for the button
        // turned off as well as the one turned on, which only sets the flag twice.
        CompoundButton.OnCheckedChangeListener ch1 = new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                huboCambio = true;
            }
        };

        CompoundButton.OnCheckedChangeListener ch2 = new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                huboCambio = true;
            }
        };

        NumberPicker.OnValueChangeListener np1 = new NumberPicker.OnValueChangeListener() {

            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                huboCambio = true;
            }
        };

        ((RadioButton) v.findViewById(R.id.duracion_3)).setOnCheckedChangeListener(ch1);
        ((RadioButton) v.findViewById(R.id.duracion_4)).setOnCheckedChangeListener(ch1);
        ((RadioButton) v.findViewById(R.id.duracion_5)).setOnCheckedChangeListener(ch1);
        ((RadioButton) v.findViewById(R.id.duracion_6)).setOnCheckedChangeListener(ch1);
        ((RadioButton) v.findViewById(R.id.duracion_7)).setOnCheckedChangeListener(ch1);

        ((RadioButton) v.findViewById(R.id.relaciones_nohetenido)).setOnCheckedChangeListener(ch1);
        ((RadioButton) v.findViewById(R.id.relaciones_15)).setOnCheckedChangeListener(ch1);
        ((RadioButton) v.findViewById(R.id.relaciones_20)).setOnCheckedChangeListener(ch1);
        ((RadioButton) v.findViewById(R.id.relaciones_mas20)).setOnCheckedChangeListener(ch1);

        ((RadioButton) v.findViewById(R.id.mama_cesarea)).setOnCheckedChangeListener(ch1);
        ((RadioButton) v.findViewById(R.id.mama_ambas)).setOnCheckedChangeListener(ch1);
        ((RadioButton) v.findViewById(R.id.mama_natural)).setOnCheckedChangeListener(ch1);
        ((RadioButton) v.findViewById(R.id.mama_no)).setOnCheckedChangeListener(ch1);

        ((RadioButton) v.findViewById(R.id.periodo_regular)).setOnCheckedChangeListener(ch1);
        ((RadioButton) v.findViewById(R.id.periodo_irregular)).setOnCheckedChangeListener(ch1);
        ((RadioButton) v.findViewById(R.id.periodo_nose)).setOnCheckedChangeListener(ch1);

        ((CheckBox) v.findViewById(R.id.anticonceptivo_otras)).setOnCheckedChangeListener(ch2);
        ((CheckBox) v.findViewById(R.id.anticonceptivo_pastillas)).setOnCheckedChangeListener(ch2);
        ((CheckBox) v.findViewById(R.id.anticonceptivo_preservativo)).setOnCheckedChangeListener(ch2);

        // Date picker.
        v.findViewById(R.id.nacimientoLayout).setOnClickListener(new View.OnClickListener() {
            // This entry point shows the dialog under the tag "datePicker"; editFechaNacimiento
            // shows the same dialog under "DATE_PICKER".
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(actiProfile.getSupportFragmentManager(), "datePicker");
            }
        });


        // The country picker reports its choice through a listener set in editPaisProfile.
        v.findViewById(R.id.elegirPais).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editPaisProfile(v);
            }
        });

        v.findViewById(R.id.editFechaNacimiento).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editFechaNacimiento(v);
            }
        });

        // Started last so the reply always finds the listeners and widgets in place.
        makeRequest();

        return v;
    }


    /**
     * Builds the request bundle from the stored token and the default locale and hands it to
     * onCreateLoader. restartLoader is used rather than initLoader so every call sends a fresh
     * request instead of reusing a cached result for the id. The id is an ordinal of
     * MainCalendarFragment.Loaders on the activity's LoaderManager, so it must stay distinct from
     * the other loaders of that activity.
     */
    private void makeRequest() {

        Locale currentLocale = Locale.getDefault();

        String accessToken = MujerAlertaLoginActivity.getAccessToken(actiProfile);

        Bundle args = WSHelper.getProfile(accessToken, currentLocale);

        actiProfile.getSupportLoaderManager().restartLoader(MainCalendarFragment.Loaders.LOADER_PROFILE.ordinal(), args, this);
    }


    /**
     * Collects the form into a JSONObject, adding an optional field only when it has a value (an
     * option helper returning 0 means nothing is chosen), caches nombre in preferences, then
     * starts the save loader. Any exception while building the payload shows a toast and returns
     * before the indicator or the request.
     */
    private void guardarData() {
        System.out.println("dentro de guardarData al inicio");
        JSONObject profile = new JSONObject();
        String nombre;
        String apellido;
        View v = getView();

        // Once the view is gone there are no widgets to read, so nothing is sent.
        if (v != null) {

            try {
                System.out.println("dentro de guardarData antes del try");
                EditText t = (EditText) v.findViewById(R.id.nombre);
                EditText t2 = (EditText) v.findViewById(R.id.apellido);

                nombre = t.getText().toString();
                apellido = t2.getText().toString();

                profile.put("nombre", nombre);
                profile.put("apellido", apellido);

                System.out.println("en guardarData, que onda?");

                // The date goes out as three integers only after a valid parse or a pick, so a
                // missing date is never sent as -1.
                if (fechaNacSet) {
                    System.out.println("en guardarData, fechaNacSet. (diaNac: "+ diaNac+" mesNac: "+mesNac+" anoNac"+anoNac);
                    profile.put("dianac", diaNac);
                    profile.put("mesnac", mesNac);
                    profile.put("anonac", anoNac);
                }

                if (countryCode != null && countryCode.length() > 0) {
                    profile.put("pais", countryCode.toLowerCase());
                }

                int relacionesOption = getRelacionesOption();
                if (relacionesOption > 0) {
                    profile.put("vidasexual", relacionesOption);
                }

                int partoOption = getPartoOption();
                if (partoOption > 0) {
                    profile.put("dadoluz", partoOption);
                }

                int periodoOption = getPeriodoOption();
                if (periodoOption > 0) {
                    profile.put("regularidad", periodoOption);
                }

                int duracionOption = getDuracionReglaOption();
                if (duracionOption > 0) {
                    profile.put("duracionregla", duracionOption);
                }

                List<String> anticonceptivosOption = getAnticonceptivosOption();
                if (anticonceptivosOption != null && anticonceptivosOption.size() > 0) {
                    // The list prints as "[1, 3]", and the three replaces turn that into "1,3",
                    // sent as one string under "anticonceptivos[]".
                    profile.put("anticonceptivos[]", anticonceptivosOption.toString().replace("[", "").replace("]", "").replace(", ", ","));
                }

                SharedPreferences pref = getActivity().getSharedPreferences("MujerAlertaPrefs", Context.MODE_PRIVATE);
                // commit writes synchronously; only nombre is cached locally, the other fields
                // live on the server.
                pref.edit().putString("nombre", nombre).commit();
                System.out.println("Batman: Actualizado shared preferences en save");

            } catch (Exception e) {
                Toast.makeText(actiProfile,"An unexpected error has occured. " +e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
                return;
            }

            // The indicator is shown only after the payload was built, and the save branch of
            // onLoadFinished hides it.
            activityIndicator.setTemporalMessage("Saving profile..");
            activityIndicator.show();

            Locale currentLocale = Locale.getDefault();

            String accessToken = MujerAlertaLoginActivity.getAccessToken(actiProfile);

            Bundle args = WSHelper.saveProfile(accessToken, profile, currentLocale);

            actiProfile.getSupportLoaderManager().restartLoader(MainCalendarFragment.Loaders.LOADER_SAVE_PROFILE.ordinal(), args, this);

        }


    }


    /**
     * Reloads the profile each time the fragment resumes while visible, so edits made elsewhere
     * show up. With no stored token the user is sent out instead of making a request.
     */
    @Override
    public void onResume() {
        super.onResume();
        System.out.println("BATMAN: onResume de ProfileFragment");
        // Double check to reload data only if fragment is visible.
        if (isVisible()) {
            System.out.println("BATMAN: onResume ProfileFragment es visible, reload data.");
            if (MujerAlertaLoginActivity.getAccessToken(actiProfile.getApplicationContext()) == null) {
                sessionExpired();
            } else {
                makeRequest();
            }
        }
    }

    /**
     * Tells the user, then runs logout, which leaves this screen.
     */
    private void sessionExpired() {
        Toast.makeText(actiProfile.getApplicationContext(), "Your session has expired.", Toast.LENGTH_LONG).show();
        logout();
    }

    /**
     * Clears the stored token and the Facebook login, starts WelcomeActivity, then closes this
     * activity and those under it in its task. The new activity is started before finishAffinity
     * so the app still has a screen to show.
     */
    private void logout() {

        MujerAlertaLoginActivity.removeAccessToken(actiProfile.getApplicationContext());

        FacebookSdk.clearLoggingBehaviors();
        LoginManager.getInstance().logOut();

        Intent intent = new Intent(actiProfile, WelcomeActivity.class);
        startActivity(intent);
        ActivityCompat.finishAffinity(actiProfile);
        AnimationHelper.slideOut(actiProfile);
    }

    /**
     * Maps the checked button to a code, testing in a fixed order and taking the first checked
     * one: relaciones_nohetenido 1, relaciones_15 2, relaciones_20 3, relaciones_mas20 4. Returns
     * 0 with no view or nothing checked. The codes must match those read back in
     * actualizarVidaSexual; for example, relaciones_20 checked gives 3.
     */
    public int getRelacionesOption() {
        int option = 0;
        View v = getView();
        if (v != null) {
            RadioButton b0 = (RadioButton) v.findViewById(R.id.relaciones_nohetenido);
            if (b0.isChecked()) {
                option = 1;
            } else {
                RadioButton b1 = (RadioButton) v.findViewById(R.id.relaciones_15);
                if (b1.isChecked()) {
                    option = 2;
                } else {
                    RadioButton b2 = (RadioButton) v.findViewById(R.id.relaciones_20);
                    if (b2.isChecked()) {
                        option = 3;
                    } else {
                        RadioButton b3 = (RadioButton) v.findViewById(R.id.relaciones_mas20);
                        if (b3.isChecked()) {
                            option = 4;
                        }
                    }
                }
            }
        }

        return option;
    }

    /**
     * Codes are mama_no 1, mama_cesarea 2, mama_natural 3, mama_ambas 4; this follows the listener
     * wiring order in onCreateView and must match actualizarHijos. 0 means no choice.
     */
    public int getPartoOption() {
        int option = 0;
        View v = getView();
        if (v != null) {
            RadioButton b0 = (RadioButton) v.findViewById(R.id.mama_no);
            if (b0.isChecked()) {
                option = 1;
            } else {
                RadioButton b1 = (RadioButton) v.findViewById(R.id.mama_cesarea);
                if (b1.isChecked()) {
                    option = 2;
                } else {
                    RadioButton b2 = (RadioButton) v.findViewById(R.id.mama_natural);
                    if (b2.isChecked()) {
                        option = 3;
                    } else {
                        RadioButton b3 = (RadioButton) v.findViewById(R.id.mama_ambas);
                        if (b3.isChecked()) {
                            option = 4;
                        }
                    }
                }
            }
        }

        return option;
    }

    /**
     * Unlike the other helpers the code is the count in the id, 3 to 7 (duracion_5 gives 5),
     * matching the strings compared in actualizarDuracionRegla; 0 means no choice.
     */
    public int getDuracionReglaOption() {
        int option = 0;
        View v = getView();
        if (v != null) {
            RadioButton b0 = (RadioButton) v.findViewById(R.id.duracion_3);
            if (b0.isChecked()) {
                option = 3;
            } else {
                RadioButton b1 = (RadioButton) v.findViewById(R.id.duracion_4);
                if (b1.isChecked()) {
                    option = 4;
                } else {
                    RadioButton b2 = (RadioButton) v.findViewById(R.id.duracion_5);
                    if (b2.isChecked()) {
                        option = 5;
                    } else {
                        RadioButton b3 = (RadioButton) v.findViewById(R.id.duracion_6);
                        if (b3.isChecked()) {
                            option = 6;
                        } else {
                            RadioButton b4 = (RadioButton) v.findViewById(R.id.duracion_7);
                            if (b4.isChecked()) {
                                option = 7;
                            }
                        }
                    }
                }
            }
        }

        return option;
    }

    /**
     * periodo_regular 1, periodo_irregular 2, periodo_nose 3, the same codes actualizarRegularidad
     * reads; 0 means no choice.
     */
    public int getPeriodoOption() {
        int option = 0;
        View v = getView();
        if (v != null) {
            RadioButton b0 = (RadioButton) v.findViewById(R.id.periodo_regular);
            if (b0.isChecked()) {
                option = 1;
            } else {
                RadioButton b1 = (RadioButton) v.findViewById(R.id.periodo_irregular);
                if (b1.isChecked()) {
                    option = 2;
                } else {
                    RadioButton b2 = (RadioButton) v.findViewById(R.id.periodo_nose);
                    if (b2.isChecked()) {
                        option = 3;
                    }
                }
            }
        }

        return option;
    }

    /**
     * Returns the codes of the checked boxes as strings, always in the order 1, 2, 3 whatever
     * order they were ticked in, and an empty list rather than null when there is no view or
     * nothing is checked. An exception stops the scan and keeps the codes found so far.
     */
    public List<String> getAnticonceptivosOption() {
        List<String> anti = new ArrayList<String>();
        View v = getView();
        if (v != null) {
            try {
                CheckBox c = (CheckBox) v.findViewById(R.id.anticonceptivo_preservativo);
                if (c.isChecked()) {
                    anti.add("1");
                }

                c = (CheckBox) v.findViewById(R.id.anticonceptivo_pastillas);
                if (c.isChecked()) {
                    anti.add("2");
                }

                c = (CheckBox) v.findViewById(R.id.anticonceptivo_otras);
                if (c.isChecked()) {
                    anti.add("3");
                }
            } catch (Exception e) {
                //nothing
            }
        }

        return anti;
    }

    /**
     * Only guardar is routed here; the other clickable views have their own anonymous listeners.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.guardar: {
                guardarData();
                break;
            }
        }
    }

    /**
     * The fragment keeps nothing from loader results, so there is nothing to release.
     */
    public void onLoaderReset(Loader<MujerAlertaResponse> loaderResponseLoader) {
    }

    /**
     * Both the load and the save request are sent as POST to the URI and parameters that WSHelper
     * put in the bundle. Without a URI in the bundle no loader is created and null is returned.
     */
    public Loader<MujerAlertaResponse> onCreateLoader(int id, Bundle args) {
        HttpLoader mLoader = null;
        if (args != null && args.containsKey(WSHelper.ARGS_URI)) {
            Uri action = args.getParcelable(WSHelper.ARGS_URI);
            Bundle params = args.getParcelable(WSHelper.ARGS_PARAMS);
            mLoader = new HttpLoader(actiProfile, HttpLoader.HTTPVerb.POST, action, params, false);
        }
        return mLoader;
    }

    /**
     * Saves automatically when leaving the screen, but only while visible and after an edit. The
     * flag is cleared once the request has started, not when the server confirms it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (huboCambio && isVisible()) {
            guardarData();
            huboCambio = false;
        }
    }

    /**
     * onLoadFinished
     *
     * Handle a response from the loader.
     *
     * @param loaderResponseLoader The loader that completed.
     * @param loaderResponse       The data generated by the loader.
     */
    public void onLoadFinished(Loader<MujerAlertaResponse> loaderResponseLoader, MujerAlertaResponse loaderResponse) {
        // Only RESULT_OK replies for the two known loader ids are handled; any other code or id
        // passes through both branches with no effect.
        int code = loaderResponse.getCode();
        int id = loaderResponseLoader.getId();

        if (code == HttpLoader.RESULT_OK && id == MainCalendarFragment.Loaders.LOADER_PROFILE.ordinal()
                ) {
            try {
                JSONObject data = new JSONObject(loaderResponse.getData());
                if (data != null) {
                    boolean success = data.optBoolean("success", false);

                    JSONObject error_dic;
                    String error;
                    // The message is read from an "error" object's "Error" key and otherwise from
                    // "error" itself. For example, {"error":{"Error":"Unauthorized"}} and
                    // {"error":"Unauthorized"} both give "Unauthorized".
                    error_dic = data.optJSONObject("error");
                    if (error_dic != null) {
                        error = error_dic.optString("Error", null);
                        if (error == null) {
                            error = data.optString("error", null);
                        }
                    } else {
                        error = data.optString("error", null);
                    }

                    if (error != null) {
                        try {
                            // Turns the JSON-escaped and plain self-closing break tags into
                            // newlines, drops bare "<br>", then decodes HTML entities, so "A<br/>B
                            // &amp; C" becomes "A", a newline and "B & C".
                            error = error.replace("<br\\/>", "\n");
                            error = error.replace("<br/>", "\n");
                            error = error.replace("<br>", "");
                            error = StringEscapeUtils.unescapeHtml4(error);
                        } catch (Exception E) {
                            // Nothing
                        }
                    }
                    // Only the exact text "Unauthorized" on a failed reply ends the session; other
                    // load errors are not shown to the user.
                    if ("Unauthorized".equals(error) && !success) {
                        sessionExpired();
                    } else {
                        // The form is filled only on success with a "profile" object; otherwise
                        // the widgets keep what they hold.
                        if (success && data.optJSONObject("profile") != null) {
                            JSONObject profile = data.getJSONObject("profile");
                            String nombre = profile.optString("nombre", "");
                            String apellido = profile.optString("apellido", "");
                            // Kept in the static fields for the date dialog; optString with a null
                            // fallback yields null when a key is absent.
                            dianac = profile.optString("dianac", null);
                            mesnac = profile.optString("mesnac", null);
                            anonac = profile.optString("anonac", null);

                            String pais = profile.optString("pais", "");
                            String diasregla = profile.optString("duracionregla", "");
                            String regularidad = profile.optString("regularidad", "");
                            String vidasexual = profile.optString("vidasexual", "");
                            String dadoluz = profile.optString("dadoluz", "");
                            // The contraceptive codes come as an array, unlike the other answers,
                            // which are read as strings.
                            JSONArray anticonceptivos = profile.optJSONArray("anticonceptivos");

                            // Text fields and the duration and checkbox widgets are set right
                            // away; actualizarRegularidad, actualizarVidaSexual and
                            // actualizarHijos post their changes to run after this method returns.
                            actualizarText(R.id.nombre, nombre);
                            actualizarText(R.id.apellido, apellido);
                            actualizarPais(pais);
                            actualizarFechaNac(dianac, mesnac, anonac);
                            actualizarRegularidad(regularidad);
                            actualizarVidaSexual(vidasexual);
                            actualizarHijos(dadoluz);
                            actualizarAnticonceptivos(anticonceptivos);
                            actualizarDuracionRegla(diasregla);
                        }
                    }
                }

            } catch (JSONException e) {
                // A body that is not valid JSON gives a generic toast, and the indicator below is
                // still hidden.
                String errorMsg = getString(R.string.generic_server_error);
                Toast.makeText(actiProfile, errorMsg, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
            activityIndicator.hide();
        } else if (code == HttpLoader.RESULT_OK && id == MainCalendarFragment.Loaders.LOADER_SAVE_PROFILE.ordinal()
                ) {
            // Invoked after saving profile.
            try {
                // The save reply is parsed the same way, but a successful save is silent and the
                // form is not reloaded.
                JSONObject data = new JSONObject(loaderResponse.getData());
                if (data != null) {
                    boolean success = data.optBoolean("success", false);

                    JSONObject error_dic;
                    String error;
                    error_dic = data.optJSONObject("error");
                    if (error_dic != null) {
                        error = error_dic.optString("Error", null);
                        if (error == null) {
                            error = data.optString("error", null);
                        }
                    } else {
                        error = data.optString("error", null);
                    }

                    if (error != null) {
                        try {
                            error = error.replace("<br\\/>", "\n");
                            error = error.replace("<br/>", "\n");
                            error = error.replace("<br>", "");
                            error = StringEscapeUtils.unescapeHtml4(error);
                        } catch (Exception E) {
                            // Nothing
                        }
                    }
                    if ("Unauthorized".equals(error) && !success) {
                        sessionExpired();
                    } else {
                        // Any failure with a message other than "Unauthorized" is shown as a long
                        // toast.
                        if (error != null && !success) {
                            Toast.makeText(actiProfile, error, Toast.LENGTH_LONG).show();
                        }
                    }
                }

            } catch (JSONException e) {
                String errorMsg = getString(R.string.generic_server_error);
                Toast.makeText(actiProfile, errorMsg, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
            activityIndicator.hide();
        }
    }

    /**
     * Checks the button whose number equals the string; any other value, empty included, leaves
     * the current selection as it is. It runs immediately, unlike the posted helpers.
     */
    private void actualizarDuracionRegla(String diasRegla) {
        View v = getView();
        if (v == null) return;
        if("3".equals(diasRegla)) {
            RadioButton b = (RadioButton) v.findViewById(R.id.duracion_3);
            b.setChecked(true);
        } else if("4".equals(diasRegla)) {
            RadioButton b = (RadioButton) v.findViewById(R.id.duracion_4);
            b.setChecked(true);
        } else if("5".equals(diasRegla)) {
            RadioButton b = (RadioButton) v.findViewById(R.id.duracion_5);
            b.setChecked(true);
        } else if("6".equals(diasRegla)) {
            RadioButton b = (RadioButton) v.findViewById(R.id.duracion_6);
            b.setChecked(true);
        } else if("7".equals(diasRegla)) {
            RadioButton b = (RadioButton) v.findViewById(R.id.duracion_7);
            b.setChecked(true);
        }

    }

    /**
     * All three boxes are cleared first so the form shows exactly the server's set, then each
     * known code is checked. Unknown codes are skipped and repeats are harmless. optString also
     * turns numbers into text, so [1, 3] and ["1", "3"] both tick preservativo and otras.
     */
    private void actualizarAnticonceptivos(JSONArray anticonceptivos) {
        View v = getView();
        if (v == null) return;
        CheckBox c = (CheckBox) v.findViewById(R.id.anticonceptivo_preservativo);
        c.setChecked(false);

        c = (CheckBox) v.findViewById(R.id.anticonceptivo_pastillas);
        c.setChecked(false);

        c = (CheckBox) v.findViewById(R.id.anticonceptivo_otras);
        c.setChecked(false);

        if(anticonceptivos == null || anticonceptivos.length() == 0) return;
        for(int i=0; i<anticonceptivos.length(); i++) {
            String k = anticonceptivos.optString(i, null);
            if(k == null) continue;
            if("1".equals(k)) {
                c = (CheckBox) v.findViewById(R.id.anticonceptivo_preservativo);
                c.setChecked(true);
            } else if("2".equals(k)) {
                c = (CheckBox) v.findViewById(R.id.anticonceptivo_pastillas);
                c.setChecked(true);
            } else if("3".equals(k)) {
                c = (CheckBox) v.findViewById(R.id.anticonceptivo_otras);
                c.setChecked(true);
            }
        }
    }

    /**
     * The check is posted to the view's message queue and runs after the current callback; the
     * view and value are captured as finals for the Runnable. A code outside 1 to 4 changes
     * nothing.
     */
    private void actualizarHijos(final String dadoluz) {
        final View v = getView();
        if (v == null) return;

        v.post(new Runnable() {
            public void run() {
                if("1".equals(dadoluz)){
                    RadioButton b = (RadioButton) v.findViewById(R.id.mama_no);
                    b.setChecked(true);
                } else if("2".equals(dadoluz)){
                    RadioButton b = (RadioButton) v.findViewById(R.id.mama_cesarea);
                    b.setChecked(true);
                } else if("3".equals(dadoluz)){
                    RadioButton b = (RadioButton) v.findViewById(R.id.mama_natural);
                    b.setChecked(true);
                } else if("4".equals(dadoluz)){
                    RadioButton b = (RadioButton) v.findViewById(R.id.mama_ambas);
                    b.setChecked(true);
                }
            }
        });
    }



    /**
     * Posted like actualizarHijos, using the same codes 1 to 4 that getRelacionesOption produces.
     */
    private void actualizarVidaSexual(final String vidasexual){

        final View v = getView();
        if (v == null) return;

        v.post(new Runnable() {
            public void run() {
                if("1".equals(vidasexual)){
                    RadioButton b = (RadioButton) v.findViewById(R.id.relaciones_nohetenido);
                    b.setChecked(true);
                } else if("2".equals(vidasexual)){
                    RadioButton b = (RadioButton) v.findViewById(R.id.relaciones_15);
                    b.setChecked(true);
                } else if("3".equals(vidasexual)){
                    RadioButton b = (RadioButton) v.findViewById(R.id.relaciones_20);
                    b.setChecked(true);
                } else if("4".equals(vidasexual)){
                    RadioButton b = (RadioButton) v.findViewById(R.id.relaciones_mas20);
                    b.setChecked(true);
                }
            }
        });
    }

    /**
     * Posted like actualizarHijos; codes 1 to 3 match getPeriodoOption, and anything else keeps
     * the current choice.
     */
    private void actualizarRegularidad(final String regularidad) {

        final View v = getView();
        if (v == null) return;

        v.post(new Runnable() {
            public void run() {
                if("1".equals(regularidad)){
                    RadioButton b = (RadioButton) v.findViewById(R.id.periodo_regular);
                    b.setChecked(true);
                } else if("2".equals(regularidad)){
                    RadioButton b = (RadioButton) v.findViewById(R.id.periodo_irregular);
                    b.setChecked(true);
                } else if("3".equals(regularidad)){
                    RadioButton b = (RadioButton) v.findViewById(R.id.periodo_nose);
                    b.setChecked(true);
                }
            }
        });
    }

    /**
     * The parameters shadow the static string fields of the same names. The text is built from the
     * raw strings, so "03", "07" and "1990" show as 03/07/1990 while the stored integers are 3, 7
     * and 1990.
     */
    private void actualizarFechaNac(String dianac, String mesnac, String anonac) {

        // The flag is cleared before validating, so an incomplete date from the server stops the
        // old date from being saved again. A non-numeric part counts as no date too.
        fechaNacSet = false;
        if (anonac == null || dianac == null || mesnac == null || getView() == null || "".equals(anonac) || "".equals(mesnac) || "".equals(dianac))
            return;
        try {
            diaNac = Integer.parseInt(dianac);
            mesNac = Integer.parseInt(mesnac);
            anoNac = Integer.parseInt(anonac);
        } catch (NumberFormatException e) {
            return;
        }

        fechaNacSet = true;
        String text = mesnac + "/" + dianac + "/" + anonac;
        actualizarText(R.id.fechaDeNacimiento, text);
    }


    /**
     * countryCode is cleared first, so a code the picker library does not know is not sent back on
     * save. Only a code that resolves to a Country sets countryCode and the display name;
     * otherwise the country field keeps its old text.
     */
    private void actualizarPais(String pais) {
        countryCode = null;
        if (pais == null || getView() == null) return;
        Country c = CountryPicker.countryWithCode(pais, actiProfile);
        if (c != null) {
            countryCode = pais.toLowerCase();
            actualizarText(R.id.country, c.getName());
        }
    }

    /**
     * Silently does nothing when the view or the field with this id is missing.
     */
    private void actualizarText(final int id, final String value) {
        if (getView() == null) return;
        EditText e = (EditText) getView().findViewById(id);
        if (e != null) {
            e.setText(value);
        }
    }


    /**
     * Static nested dialog with no reference to the fragment instance; it shares state only
     * through the outer static fields actiProfile, anonac, mesnac, dianac and the numeric date.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year;
            int month;
            int day;
            try {
                // Prefills from the last loaded strings, moving the month to 0-based for the
                // dialog, so "3" opens on March. A null or non-numeric part throws and the dialog
                // opens on today instead.
                year = Integer.parseInt(anonac);
                month = Integer.parseInt(mesnac) - 1;
                day = Integer.parseInt(dianac);
            } catch (NumberFormatException e) {
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);
            }

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(actiProfile, DatePickerDialog.THEME_HOLO_LIGHT, this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Store the chosen date and show it.
            anoNac = year;
            // Converts the picker's 0-based month back to 1-based. Picking 7 March 1990 gives
            // month 2, so mesNac becomes 3 and the field shows 3/7/1990.
            mesNac = month + 1;
            diaNac = day;
            fechaNacSet = true;
            String text = mesNac + "/" + diaNac + "/" + anoNac;
            // The field is found through the activity because this dialog has no link to the
            // fragment's view; when it is missing the date is still stored and only the display is
            // skipped.
            nacTextView = (EditText) actiProfile.findViewById(R.id.fechaDeNacimiento);
            if (nacTextView == null) {
                System.out.println("Quitting, not found textview!");
                return;
            }
            nacTextView.setText(text);

        }
    }

    /**
     * Opens the same birth date dialog as the nacimientoLayout click, under its own tag.
     */
    public void editFechaNacimiento(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(actiProfile.getSupportFragmentManager(), "DATE_PICKER");
    }


    /**
     * Shows the country list as an untitled dialog. The listener writes the chosen name into the
     * country field, keeps the lower-cased code for the next save and closes the picker. Neither
     * this choice nor a date pick sets huboCambio, so on their own they are sent only by a click
     * on guardar or a save started by another edit.
     */
    public void editPaisProfile(View v) {
        final CountryPicker picker =
                CountryPicker.newInstance("Seleccionar país");  // dialog title
        picker.setStyle(DialogFragment.STYLE_NO_TITLE,R.style.MADialog);
        picker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(String name, String code) {
                View v = getView();
                if (v != null) {
                    EditText txt = (EditText) v.findViewById(R.id.country);
                    txt.setText(name);
                }
                countryCode = code.toLowerCase();
                picker.dismiss();
            }
        });

        // Show
        picker.show(getActivity().getSupportFragmentManager(), "COUNTRY_PICKER");
    }


}
