package com.veldavan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.ListView;

import backend.BackendServer;

import com.facebook.login.LoginManager;
import com.veldavan.android.database.MujerAlertaDataBase;
import com.veldavan.android.webservice.WSConfiguration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up for the app's tests: the backend stand-in on loopback with the app pointed at it,
 * a fresh app state per test, and a wait that idles the main looper while loaders and Volley work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Started once and shared by every test in the JVM, so accounts made by earlier tests stay;
     * newEmail keeps new ones unique.
     */
    protected static BackendServer backend;
    private static final AtomicInteger users = new AtomicInteger();

    protected Application app;

    @Before
    public void setUpApp() throws Exception {
        if (backend == null) {
            backend = BackendServer.start(0);
        }
        System.setProperty(WSConfiguration.BASE_URL_PROPERTY, backend.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // Android signs every installed app; the host's package record gets a certificate too.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
        // The database singleton keeps the first context it is given: start each test afresh.
        java.lang.reflect.Field instance = MujerAlertaDataBase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The static field is set to null, so the next use builds the database on this test's
        // context.
        instance.set(null, null);
        // Clears any Facebook login left by an earlier test.
        LoginManager.getInstance().logOut();
    }

    /** Idles the main looper until the condition holds (loaders and Volley answer on it). */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives up after 15 seconds with an AssertionError.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling before the check runs work already posted, so a condition that is met after
            // one pass returns without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The pause lets background threads, such as Volley's network threads, finish and
                // post their results to the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets work already under way finish: idles the main looper for a short while. */
    protected static void settle() {
        // Always takes the full 1.5 seconds, even when nothing is pending.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A new unique e-mail for this run. */
    protected static String newEmail() {
        return "user" + users.incrementAndGet() + "." + System.nanoTime() + "@mail.example";
    }

    /** Posts straight to the backend stand-in (test set-up only); key/value pairs. */
    protected static JSONObject post(String file, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        // params must come in key/value pairs; an odd count fails on params[i + 1] with
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + file).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws an IOException here on an error status, so a failed request
        // ends the test.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            // The reply must be a JSON object, or JSONObject throws.
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    /** Makes an account on the stand-in and returns its e-mail; the password is "secret1". */
    protected static String newAccount(String nombre) throws Exception {
        String email = newEmail();
        post("signup.php", "nombre", nombre, "apellido", "Test", "email", email, "password", "secret1",
                "password2", "secret1", "terminoscondiciones", "true", "signup", "true");
        return email;
    }

    /** A stored session for a new account, as the login screen leaves it; returns the token. */
    protected String signedIn(String nombre) throws Exception {
        String email = newAccount(nombre);
        JSONObject login = post("authenticate.php", "username", email, "password", "secret1");
        String token = login.getString("session_token");
        // commit writes at once, so the session is stored before any activity reads it.
        app.getSharedPreferences("SESSION", Context.MODE_PRIVATE).edit().putString("TOKEN", token).commit();
        app.getSharedPreferences("MujerAlertaPrefs", Context.MODE_PRIVATE).edit()
                .putString("nombre", nombre).putString("email", email).commit();
        return token;
    }

    /** Clicks a row of the main screen's drawer menu as the user does (row 0 is its header). */
    protected static void openMenu(Activity main, int row) {
        ListView menu = (ListView) main.findViewById(R.id.left_drawer);
        // getChildAt counts only the views laid out, so row must be on screen while the list is
        // unscrolled.
        menu.performItemClick(menu.getChildAt(row), row, menu.getItemIdAtPosition(row));
    }

    /** Noon of the given day of this month, as the calendar hands a day over. */
    protected static Calendar noon(int day) {
        Calendar c = Calendar.getInstance();
        // Calendar is lenient: a day past this month's end rolls into the next month.
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** "dd-MM-yyyy", the end of the key the calendar stores a day's events under. */
    protected static String ddMMyyyy(Calendar day) {
        // Formats in the default time zone, with day and month zero-padded to two digits.
        return new SimpleDateFormat("dd-MM-yyyy").format(day.getTime());
    }
}
