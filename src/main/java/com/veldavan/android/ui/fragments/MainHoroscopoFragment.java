/*
 * Shows the signed-in user's horoscope. It posts the stored session token to the horoscope
 * endpoint and fills a date, three texts and a sign image from the reply. onCreateView finds the
 * views and sends the first request. onHiddenChanged sends another request each time the fragment
 * is shown. onResume sends one when the fragment is visible, but if no token is stored it sends
 * the user to the welcome screen instead. Replies come back through the shared Volley queue, and
 * only a reply whose success is true changes the screen; parse and network failures are only
 * logged.
 */
package com.veldavan.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.veldavan.android.R;
import com.veldavan.android.ui.MujerAlertaLoginActivity;
import com.veldavan.android.ui.WelcomeActivity;
import com.veldavan.android.ui.helpers.ActivityIndicator;
import com.veldavan.android.ui.helpers.AnimationHelper;
import com.veldavan.android.webservice.VolleySingleton;
import com.veldavan.android.webservice.WSConfiguration;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

/**
 * Keeps no data between requests beyond the views found in onCreateView, and each DatosHoroscopo
 * reply overwrites them.
 */
public class MainHoroscopoFragment extends Fragment {

    public static final String ACCESS_TOKEN = "TOKEN";
    private ActivityIndicator activityIndicator;

    RequestQueue queue;
    TextView tx_fecha, tx_hoy, tx_amor, tx_dinero;
    ImageView img_horoscopo;
    /**
     * The hosting activity, saved in onCreateView and used later as the Picasso context inside the
     * response callback.
     */
    Activity context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.horoscopo_fragment, container, false);
        // The app's one Volley queue; DatosHoroscopo posts its requests to it.
        queue = VolleySingleton.getInstance(getActivity()).getRequestQueue();

        activityIndicator = new ActivityIndicator(getActivity());
        context         = getActivity();
        tx_fecha        =(TextView) v.findViewById(R.id.tx_fecha);
        tx_hoy          =(TextView) v.findViewById(R.id.tx_hoy);
        tx_amor         =(TextView) v.findViewById(R.id.tx_amor);
        tx_dinero       =(TextView) v.findViewById(R.id.tx_dinero);
        img_horoscopo   =(ImageView) v.findViewById(R.id.img_horoscopo);

        // Sends the first request once every view the listener writes to has been found; this path
        // does not check for a stored token.
        DatosHoroscopo();
        System.out.println("Batman: estoy en onCreateView de Horoscopo");

    return v;
    }

    /**
     * Tells the user the session is over and then logs out. It needs the fragment to be attached,
     * because both steps call getActivity().
     */
    private void sessionExpired()
    {
        Toast.makeText(getActivity().getApplicationContext(), "Su sesión ha expirado.", Toast.LENGTH_LONG).show();
        logout();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        System.out.println("Batman: estoy en MainReportFragment, onHiddenChanged llamado.");
        // Reloads only when the fragment is being shown, not when it is hidden; unlike onResume,
        // this path never checks the token first.
        if(hidden == false)
        {

            System.out.println("Batman: MainHoroscopoFragment ahora es visible");
            DatosHoroscopo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        System.out.println("BATMAN: onResume de HoroscopoFragment");
        // Solo recarga si el fragment está visible
        if (isVisible()) {
            System.out.println("BATMAN: onResume HoroscopoFragment es visible, reload data.");

            // A missing token counts as an expired session, so the fragment logs out instead of
            // requesting data.
            String tokenSaved = MujerAlertaLoginActivity.getAccessToken(getActivity().getApplicationContext());
            if (tokenSaved == null) {
                sessionExpired();
            } else {
                DatosHoroscopo();
            }
        }
    }

    /**
     * The stored token and the Facebook session are cleared before WelcomeActivity starts.
     * finishAffinity then closes this activity and every one below it in the same task, so Back
     * cannot return to the signed-in screens.
     */
    private void logout() {
        MujerAlertaLoginActivity.removeAccessToken(getActivity().getApplicationContext());
        FacebookSdk.clearLoggingBehaviors();
        LoginManager.getInstance().logOut();

        Intent i = new Intent(getActivity(), WelcomeActivity.class);
        startActivity(i);
        ActivityCompat.finishAffinity(getActivity());

        // finishAffinity only marks the activity to finish, so getActivity() still returns it
        // here.
        AnimationHelper.slideOut(getActivity());
    }

    /**
     * Sends one POST whose parameters travel in the URL query string, not in a body. Each call
     * adds a new request and nothing cancels earlier ones, so quick show and resume cycles apply
     * their replies in the order they arrive.
     */
    public void DatosHoroscopo()
    {
        String url = WSConfiguration.getBaseURL() + "horoscope.php";

        String accessToken = MujerAlertaLoginActivity.getAccessToken(getActivity().getApplicationContext());
        // The token is appended as is, without URL encoding, followed by fixed parameters; for
        // example, the token abc gives base +
        // horoscope.php?session_token=abc&platform=android&lang=en_US.
        String postData = url +  "?session_token=" + accessToken + "&platform=android&lang=en_US";

        System.out.println("Batman: en DatosHoroscopo a punto de pedir el horoscopo");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, postData,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {

                        try
                        {
                            // Volley calls this listener on the main thread, so the views can be
                            // set directly; a body that is not a JSON object throws here, and only
                            // the catch below runs.
                            JSONObject j 	= new JSONObject(response);

                            System.out.println("Batman: recibida respuesta de Horoscopo");
                            // A missing success is treated as false; then nothing changes on
                            // screen and nothing is logged.
                            if (j.optBoolean("success", false)) {
                                int imageHoroscopo = R.drawable.cara_mujer;
                                // getJSONObject and getString throw if data or a key is missing.
                                // Fields are read in order, so a missing amor leaves fecha and hoy
                                // already updated and stops before dinero and the image.
                                JSONObject data 	= j.getJSONObject("data");
                                String signo = data.getString("signo");
                                tx_fecha.setText(data.getString("fechanac"));
                                tx_hoy.setText(data.getString("general"));
                                tx_amor.setText(data.getString("amor"));
                                tx_dinero.setText(data.getString("dinero"));

                                // ARIES TAURO GEMINIS CANCER LEO VIRGO LIBRA ESCORPIO SAGITARIO CAPRICORNIO ACUARIO PISCIS

                                if(signo.equals("Aries")){
                                    // Matching is exact and case-sensitive, including the accents
                                    // in Géminis and Cáncer; for example, "aries" or "Geminis"
                                    // matches nothing.
                                    imageHoroscopo = R.drawable.aries;
                                }
                                else if(signo.equals("Tauro")){
                                    imageHoroscopo = R.drawable.tauro;
                                }
                                else if(signo.equals("Géminis")){
                                    imageHoroscopo = R.drawable.geminis;
                                }
                                else if(signo.equals("Cáncer")){
                                    imageHoroscopo = R.drawable.cancer;
                                }
                                else if(signo.equals("Leo")){
                                    imageHoroscopo = R.drawable.leo;
                                }
                                else if(signo.equals("Virgo")){
                                    imageHoroscopo = R.drawable.virgo;
                                }
                                else if(signo.equals("Libra")){
                                    imageHoroscopo = R.drawable.libra;
                                }
                                else if(signo.equals("Escorpio")){
                                    imageHoroscopo = R.drawable.escorpio;
                                }
                                else if(signo.equals("Sagitario")){
                                    imageHoroscopo = R.drawable.sagitario;
                                }
                                else if(signo.equals("Capricornio")){
                                    imageHoroscopo = R.drawable.capricornio;
                                }
                                else if(signo.equals("Acuario")){
                                    imageHoroscopo = R.drawable.acuario;
                                }
                                else if(signo.equals("Piscis")){
                                    imageHoroscopo = R.drawable.piscis;
                                }


                                System.out.println("Batman: Todo Success horoscopo! Que onda?");
                                // An unmatched sign keeps the cara_mujer image.
                                Picasso.with(context)
                                    .load(imageHoroscopo)
                                    .placeholder(R.drawable.cara_mujer)
                                    .error(R.drawable.cara_mujer)
                                    .into(img_horoscopo);

                                // Hidden only after a successful reply; both failure paths leave
                                // the indicator as it is.
                                activityIndicator.hide();

                            }
                        }
                        catch (Exception e)
                        {
                            // Catches JSON errors from a malformed or incomplete reply and only
                            // prints them; views set before the failure stay changed.
                            System.out.println("Batman: Error en Horoscopo" + e.getMessage());
                        }


                    }

                },

                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // Network failures and timeouts end here once the retries are used up;
                        // they are only logged, and the screen keeps its previous content.
                        Log.e("MujerAlerta", error.toString());
                    }

                });

        // The first attempt waits 10000 ms. With DEFAULT_MAX_RETRIES (1 in Volley) and a
        // multiplier of 1.0, the retry waits 10000 + 10000 × 1.0 = 20000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));

        // The queue runs the request on its own threads, so this method returns at once and the
        // listeners above fire later.
        queue.add(stringRequest);
    }

}
