/*
 * Shows the user's report. It posts the stored session token to the reports endpoint, writes four
 * summary texts as HTML and fills five expandable lists, one for each JSON array in the reply.
 * DatosReport empties the five shared lists, sends the request and refills them in the response
 * listener; llenarData then attaches fresh adapters. onCreateView sends the first request,
 * onHiddenChanged sends another whenever the fragment is shown, and onResume sends one when the
 * fragment is visible and has a view, after logging out if no token is stored. rl_load is hidden
 * one second after a successful reply, or at once on a parse or network failure.
 */
package com.veldavan.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView;
import com.veldavan.android.R;
import com.veldavan.android.adapter.AdapterListCitas;
import com.veldavan.android.adapter.AdapterListGeneral;
import com.veldavan.android.model.MACitas;
import com.veldavan.android.model.MAGeneral;
import com.veldavan.android.ui.MujerAlertaLoginActivity;
import com.veldavan.android.ui.WelcomeActivity;
import com.veldavan.android.ui.helpers.ActivityIndicator;
import com.veldavan.android.ui.helpers.AnimationHelper;
import com.veldavan.android.webservice.VolleySingleton;
import com.veldavan.android.webservice.WSConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the parsed rows in five lists that outlive each request; every DatosReport call reuses
 * them rather than reallocating them.
 */
public class MainReportFragment extends Fragment {

    public static final String ACCESS_TOKEN = "TOKEN";
    private ActivityIndicator activityIndicator;
    RequestQueue queue;
    TextView tx_ultimo, tx_inicio, tx_promedio, tx_citas;
    ExpandableHeightListView lgeneral, lhistorial, lsintomas, lrelaciones, lotros;
    AdapterListGeneral adapterGeneral;
    /**
     * One adapter type serves four lists, because citas, sintomas, relaciones and otros rows share
     * the same two-value shape.
     */
    AdapterListCitas adapterCitas, adapterSintomas, adapterRelaciones, adapterOtros;
    /**
     * llenarData gives new adapters their own copies of these lists. They are cleared at the start
     * of every DatosReport, so they only hold the latest response.
     */
    List<MAGeneral> dataGeneral = new ArrayList<MAGeneral>();
    /**
     * Each of these four lists holds rows built from a two-value array [fecha, descripcion].
     * dataCitas feeds lhistorial; the others feed the list with the matching name.
     */
    List<MACitas> dataCitas = new ArrayList<MACitas>();
    List<MACitas> dataSintomas = new ArrayList<MACitas>();
    List<MACitas> dataRelaciones = new ArrayList<MACitas>();
    List<MACitas> dataOtros = new ArrayList<MACitas>();
    Activity context;
    /**
     * Loading layer. Both the success path and the failure paths hide it, but a reply whose
     * success is false leaves it as it is.
     */
    RelativeLayout rl_load;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.report_fragment, container, false);
        activityIndicator = new ActivityIndicator(getActivity());
        activityIndicator.setCancelable(true);
        queue = VolleySingleton.getInstance(getActivity()).getRequestQueue();
        // Kept so the response callbacks, which run later, can reach the activity for toasts,
        // adapters and the scroll view.
        context = getActivity();
        tx_ultimo   =(TextView) v.findViewById(R.id.tx_ultimo);
        tx_inicio   =(TextView) v.findViewById(R.id.tx_inicio);
        tx_promedio =(TextView) v.findViewById(R.id.tx_promedio);
        tx_citas    =(TextView) v.findViewById(R.id.tx_citas);
        lgeneral    =(ExpandableHeightListView) v.findViewById(R.id.lgeneral);
        lhistorial  =(ExpandableHeightListView) v.findViewById(R.id.lhistorial);
        lsintomas   =(ExpandableHeightListView) v.findViewById(R.id.lsintomas);
        lrelaciones   =(ExpandableHeightListView) v.findViewById(R.id.lrelaciones);
        lotros   =(ExpandableHeightListView) v.findViewById(R.id.lotros);

        rl_load     =(RelativeLayout)v.findViewById(R.id.rl_load);

        // Sends the first request once every view the listener writes to has been found; the token
        // is not checked on this path.
        DatosReport();
        System.out.println("Batman: estoy en onCreateView de Reporte");

        return v;
    }

    /**
     * Shows the toast first, then logs out, which finishes every activity in the task.
     */
    private void sessionExpired()
    {
        Toast.makeText(getActivity().getApplicationContext(), "Su sesión ha expirado.", Toast.LENGTH_LONG).show();
        logout();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        System.out.println("Batman: estoy en MainReportFragment, onHiddenChanged llamado.");
        // Reloads on every show, clearing the lists first; the token is not checked here.
        if(hidden == false)
        {

            System.out.println("Batman: MainReportFragment ahora es visible");
            DatosReport();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Solo recarga si el fragment está visible
        if (isVisible()) {

            // No stored token means the session is over, so logout runs instead of a request.
            String tokenSaved = MujerAlertaLoginActivity.getAccessToken(getActivity().getApplicationContext());
            if (tokenSaved == null) {
                sessionExpired();
            }
            else
            {
                View v = getView();
                // DatosReport writes to the views found in onCreateView, so the reload runs only
                // once a view exists; with no view, nothing happens.
                if (v == null) {
                } else {
                    DatosReport();
                }
            }
        }
    }

    /**
     * The token and the Facebook session are cleared before WelcomeActivity starts. finishAffinity
     * then closes the whole task below it, so Back cannot return to the report.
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

    /**
     * Fetches the report and rebuilds all five lists. The lists are emptied before the request is
     * sent, so a failed or unsuccessful response leaves them empty; the adapters already on screen
     * keep their own copies until llenarData sets new ones.
     */
    public void DatosReport()
    {
        // The listener only appends, so the lists are cleared before each request; without this,
        // two loads of 3 cycles would show 6 rows.
        dataGeneral.clear();
        dataCitas.clear();
        dataSintomas.clear();
        dataRelaciones.clear();
        dataOtros.clear();
        String url = WSConfiguration.getReportsEndpoint();

        String accessToken = MujerAlertaLoginActivity.getAccessToken(getActivity().getApplicationContext());
        // Parameters ride in the URL with the token appended as is; this endpoint takes locale
        // where the horoscope request uses lang.
        String postData = url +  "?session_token=" + accessToken + "&platform=android&locale=en_US";
        System.out.println(url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, postData,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {

                        try
                        {
                            JSONObject j 	= new JSONObject(response);
                            // If success is missing or false, nothing below runs: rl_load and the
                            // indicator stay as they were, and the lists stay empty.
                            if (j.optBoolean("success", false)) {
                                JSONObject data 	= j.getJSONObject("data");
                                // "general" must have at least four entries, in this order: last,
                                // start, average and appointments. Each entry is rendered as HTML;
                                // fewer entries throw, and the catch shows the server error.
                                JSONArray general        = data.getJSONArray("general");
                                // Html.fromHtml turns tags in each entry into styled text, so
                                // markup from the server shows as formatting rather than as raw
                                // tags.
                                tx_ultimo.setText(Html.fromHtml(general.get(0).toString()));
                                tx_inicio.setText(Html.fromHtml(general.get(1).toString()));
                                tx_promedio.setText(Html.fromHtml(general.get(2).toString()));
                                tx_citas.setText(Html.fromHtml(general.get(3).toString()));
                                // One counter is shared by all five loops and reset to 0 in each.
                                int i;
                                JSONArray Jciclos       = data.getJSONArray("ciclos");
                                for (i = 0; i < Jciclos.length(); i++) {
                                    // Each cycle is itself an array of at least four values, read
                                    // by position. Non-string values go through toString, so the
                                    // number 28 becomes the text "28".
                                    JSONArray obj1 = Jciclos.getJSONArray(i);
                                    MAGeneral item = new MAGeneral();
                                    item.setFecha(obj1.get(0).toString());
                                    item.setDuracion(obj1.get(1).toString());
                                    item.setPeriodo(obj1.get(2).toString());
                                    item.setObservaciones(obj1.get(3).toString());
                                    dataGeneral.add(item);
                                }
                                // From here on, a missing key or a short row throws after the
                                // earlier lists are filled. llenarData is then skipped, so those
                                // rows are never shown, and they stay until the next DatosReport
                                // clears them.
                                JSONArray Jcitas         = data.getJSONArray("citas");
                                for (i = 0; i < Jcitas.length(); i++) {
                                    // A row with fewer than two values throws; values past the
                                    // second are ignored.
                                    JSONArray objC = Jcitas.getJSONArray(i);
                                    MACitas item = new MACitas();
                                    item.setFecha(objC.get(0).toString());
                                    item.setdescripcion(objC.get(1).toString());

                                    dataCitas.add(item);
                                }

                                JSONArray Jsintomas      = data.getJSONArray("sintomas");
                                for (i = 0; i < Jsintomas.length(); i++) {
                                    JSONArray objS = Jsintomas.getJSONArray(i);
                                    MACitas item = new MACitas();
                                    item.setFecha(objS.get(0).toString());
                                    item.setdescripcion(objS.get(1).toString());

                                    dataSintomas.add(item);
                                }

                                JSONArray Jrelaciones    = data.getJSONArray("relaciones");
                                for (i = 0; i < Jrelaciones.length(); i++) {
                                    JSONArray objR = Jrelaciones.getJSONArray(i);
                                    MACitas item = new MACitas();
                                    item.setFecha(objR.get(0).toString());
                                    item.setdescripcion(objR.get(1).toString());

                                    dataRelaciones.add(item);
                                }

                                JSONArray Jotros        = data.getJSONArray("otros");
                                for (i = 0; i < Jotros.length(); i++) {
                                    JSONArray objO = Jotros.getJSONArray(i);
                                    MACitas item = new MACitas();
                                    item.setFecha(objO.get(0).toString());
                                    item.setdescripcion(objO.get(1).toString());

                                    dataOtros.add(item);
                                }

                                // Runs only after all five arrays have parsed, so the screen gets
                                // either a full new set of adapters or none.
                                llenarData();

                                // Tras la espera, vuelve al inicio del scroll y oculta la capa de carga
                                int SPLASH_DISPLAY_LENGTH = 1000;
                                new Handler().postDelayed(new Runnable(){
                                    public void run() {
                                        // Looks up the scroll view in the whole activity rather
                                        // than in the fragment's view; it may be absent, hence the
                                        // null check.
                                        ScrollView sv = (ScrollView) context.findViewById(R.id.scrl);
                                        if (sv != null) {
                                            // Both calls bring the scroll view back to its top
                                            // after the lists have been refilled.
                                            sv.fullScroll(View.FOCUS_UP);
                                            sv.smoothScrollTo(0, 0);
                                        }
                                        rl_load.setVisibility(View.GONE);
                                    }
                                }, SPLASH_DISPLAY_LENGTH);

                                // Hidden right away, while rl_load stays up until the delayed
                                // runnable runs.
                                activityIndicator.hide();


                            }
                        }
                        catch (Exception e)
                        {
                            // Any parse failure ends here, including a general array with fewer
                            // than four entries or a short row, and the user sees the generic
                            // server error.
                            rl_load.setVisibility(View.GONE);
                            Toast.makeText(context, R.string.generic_server_error, Toast.LENGTH_LONG).show();
                        }


                    }

                },

                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // Reached after the retry policy gives up or on an HTTP error. The lists
                        // were already cleared, but the adapters already attached stay on screen.
                        Log.e("MujerAlerta", error.toString());
                        rl_load.setVisibility(View.GONE);
                        Toast.makeText(context, R.string.generic_server_error, Toast.LENGTH_LONG).show();
                    }

                });

        // The first attempt waits 10000 ms; with Volley's single default retry and a multiplier of
        // 1.0, the retry waits 20000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));

        // Returns at once; the listeners fire later on the main thread.
        queue.add(stringRequest);
    }

    /**
     * Builds new adapters from copies of the shared lists on every load and expands each list to its
     * full height, so the outer scroll view scrolls the whole report.
     */
    private void llenarData()
    {
        // Each call replaces all five adapters, passing the same list objects that DatosReport
        // refills; the previous adapters are dropped.
        adapterGeneral = new AdapterListGeneral(context, dataGeneral);
        lgeneral.setAdapter(adapterGeneral);
        lgeneral.setExpanded(true);

        adapterCitas = new AdapterListCitas(context, dataCitas);
        // The citas rows go to lhistorial, not to a list named after them.
        lhistorial.setAdapter(adapterCitas);
        lhistorial.setExpanded(true);

        adapterSintomas = new AdapterListCitas(context, dataSintomas);
        lsintomas.setAdapter(adapterSintomas);
        lsintomas.setExpanded(true);

        adapterRelaciones = new AdapterListCitas(context, dataRelaciones);
        lrelaciones.setAdapter(adapterRelaciones);
        lrelaciones.setExpanded(true);

        adapterOtros = new AdapterListCitas(context, dataOtros);
        lotros.setAdapter(adapterOtros);
        lotros.setExpanded(true);
    }
}
