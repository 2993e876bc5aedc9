/*
 * Sends the request bundles built by WSHelper, each holding a URI and a params Bundle, to the
 * backend. It uses two routes: HttpLoader.loadInBackground, called on the test thread, and
 * HttpIntentService.onHandleIntent, called directly. The tests cover endpoint URIs,
 * add/edit/delete of a type-4 event, UTF-8 form data, GET query parameters, and a restarted loader
 * handing back the same result object. Non-200 replies and refused connections both yield code
 * 666, and a refused connection also posts a toast.
 */
package com.veldavan.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.veldavan.android.AppTestBase;
import com.veldavan.android.webservice.WSConfiguration;
import com.veldavan.android.webservice.WSHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The request bundles, HttpLoader GET and POST against the stand-in, code 666 on failures. */
public class RequestsTest extends AppTestBase {

    /**
     * Calling loadInBackground directly runs the request synchronously and bypasses any
     * LoaderManager.
     */
    private MujerAlertaResponse load(HttpLoader.HTTPVerb verb, Bundle request) {
        Uri uri = request.getParcelable(WSHelper.ARGS_URI);
        Bundle params = request.getParcelable(WSHelper.ARGS_PARAMS);
        return new HttpLoader(app, verb, uri, params, true).loadInBackground();
    }

    private JSONObject answer(Bundle request) throws Exception {
        MujerAlertaResponse response = load(HttpLoader.HTTPVerb.POST, request);
        assertEquals(200, response.getCode());
        return new JSONObject(response.getData());
    }

    /** The comment of the type-4 event on day 5 of March 2030, or null when there is none. */
    private String doctorNoteOnMarch5(String token) throws Exception {
        // The request zero-pads the month ("03"), while the reply keys the month list as "3-2030"
        // without padding.
        Bundle list = WSHelper.getEventsForMonthAndYear(token, 3, 2030);
        assertEquals("03", list.getBundle(WSHelper.ARGS_PARAMS).getString("month"));
        JSONArray items = answer(list).getJSONObject("events").getJSONArray("3-2030");
        for (int i = 0; i < items.length(); i++) {
            JSONObject e = items.getJSONObject(i);
            if ("5".equals(e.getString("dia")) && "4".equals(e.getString("tipoalerta"))) {
                // Comments come back form-encoded, with spaces as '+', which is why the assertions
                // expect "first+note".
                return e.getString("data");
            }
        }
        return null;
    }

    @Test
    public void screenBundlesReachTheirEndpointsThroughPostLoader() throws Exception {
        String email = newAccount("Eva");
        Bundle login = WSHelper.login(email, "secret1", Locale.US);
        assertEquals(WSConfiguration.getLoginEndpoint(), login.getParcelable(WSHelper.ARGS_URI).toString());
        JSONObject session = answer(login);
        assertTrue(session.getBoolean("success"));
        String token = session.getString("session_token");

        Bundle add = WSHelper.addEvent(token, 5, 3, 2030, 4, "first note", Locale.US);
        assertEquals(WSConfiguration.getCalEventsEndpoint(), add.getParcelable(WSHelper.ARGS_URI).toString());
        assertTrue(answer(add).getBoolean("success"));
        assertEquals("first+note", doctorNoteOnMarch5(token));

        assertTrue(answer(WSHelper.editEvent(token, 5, 3, 2030, 4, "second note", Locale.US)).getBoolean("success"));
        assertEquals("second+note", doctorNoteOnMarch5(token));

        // After the delete there is no type-4 entry on the 5th, so the lookup returns null.
        assertTrue(answer(WSHelper.deleteEvent(token, 5, 3, 2030, 4, Locale.US)).getBoolean("success"));
        assertNull(doctorNoteOnMarch5(token));
    }

    /** A service as the app would subclass it: keeps each response and reads the session of a 200 one. */
    private static class SessionService extends HttpIntentService {
        /**
         * Records every response handleResponse receives, in order, including the failure it is
         * handed after throwing.
         */
        final List<MujerAlertaResponse> responses = new ArrayList<MujerAlertaResponse>();

        SessionService() {
            super("session");
        }

        @Override
        public void handleResponse(MujerAlertaResponse response) throws JSONException {
            responses.add(response);
            if (response.getCode() == 200) {
                // The parsed value is discarded. The call exists only to throw JSONException when
                // a 200 reply lacks session_token.
                new JSONObject(response.getData()).getString("session_token");
            }
        }

        /**
         * Runs the service's handler on the test thread. The intent carries the URI as its data
         * and the whole request bundle as an extra.
         */
        void send(Bundle request) {
            onHandleIntent(new Intent().setData((Uri) request.getParcelable(WSHelper.ARGS_URI))
                    .putExtra(WSHelper.ARGS_PARAMS, request));
        }
    }

    @Test
    public void intentServicePostsUtf8AndHandsOnAFailedResponse() throws Exception {
        String email = newEmail();
        SessionService service = new SessionService();
        // The name and surname contain non-ASCII letters. Reading them back through the login
        // reply shows the POST body was sent as UTF-8.
        service.send(WSHelper.register(new JSONObject().put("nombre", "Inés").put("apellido", "Peña")
                .put("email", email).put("password", "secret1").put("password2", "secret1"), Locale.US));
        JSONObject login = post("authenticate.php", "username", email, "password", "secret1");
        assertEquals("Inés", login.getJSONObject("data").getString("nombre"));

        // a refused login is a 200 reply without a session: handleResponse throws, then hears of the failure
        service.responses.clear();
        service.send(WSHelper.login(email, "wrong", Locale.US));
        // Two calls: first the 200 reply, for which handleResponse threw, then a CONNECTION_ERROR
        // response.
        assertEquals(2, service.responses.size());
        assertEquals(HttpLoader.CONNECTION_ERROR, service.responses.get(1).getCode());
    }

    @Test
    public void restartedLoaderHandsBackItsResult() throws Exception {
        Bundle request = WSHelper.login(newAccount("Eva"), "secret1", Locale.US);
        HttpLoader loader = new HttpLoader(app, HttpLoader.HTTPVerb.POST, (Uri) request.getParcelable(WSHelper.ARGS_URI),
                request.getBundle(WSHelper.ARGS_PARAMS), true);
        List<MujerAlertaResponse> delivered = new ArrayList<MujerAlertaResponse>();
        loader.registerListener(0, (l, data) -> delivered.add(data));
        loader.startLoading();
        waitFor(() -> delivered.size() == 1);
        // After stop and start, the loader delivers the result it already holds synchronously, as
        // the same object and without a new request.
        loader.stopLoading();
        loader.startLoading();
        assertEquals(2, delivered.size());
        assertSame(delivered.get(0), delivered.get(1));
    }

    @Test
    public void getLoaderSendsParamsInTheQuery() throws Exception {
        String email = newAccount("Eva");
        // a GET has no body: the stand-in can only read the login from the query string
        MujerAlertaResponse response = load(HttpLoader.HTTPVerb.GET, WSHelper.login(email, "secret1", Locale.US));
        assertEquals(200, response.getCode());
        assertTrue(new JSONObject(response.getData()).has("session_token"));
    }

    @Test
    public void non200AndFailuresGiveCode666() throws Exception {
        MujerAlertaResponse missing = new HttpLoader(app, HttpLoader.HTTPVerb.POST,
                Uri.parse(WSConfiguration.getBaseURL() + "nothing.php"), new Bundle(), false).loadInBackground();
        assertEquals(666, missing.getCode());
        assertEquals("", missing.getData());

        // Binding port 0 and closing the socket yields a port that refuses connections.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        System.setProperty(WSConfiguration.BASE_URL_PROPERTY, "http://127.0.0.1:" + closedPort + "/json/");
        MujerAlertaResponse refused = load(HttpLoader.HTTPVerb.POST, WSHelper.login("a@b.example", "x", Locale.US));
        assertEquals(666, refused.getCode());
        // The toast is posted asynchronously, so its text is awaited before it is compared.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Internet connection lost. Please try again!", ShadowToast.getTextOfLatestToast());
    }
}
