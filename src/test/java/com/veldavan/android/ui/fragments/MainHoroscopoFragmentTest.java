/*
 * Checks the horoscope fragment inside the main activity: the birth date text, the day's texts and
 * the sign image, which is identified by comparing the centre pixel of the ImageView's drawable
 * with the centre pixel of the PNG read from the resource folder. The second test also points the
 * service base URL, through a system property, at a local HttpServer answering with a sign the app
 * has no image for, and checks that the placeholder stays.
 */
package com.veldavan.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.veldavan.android.AppTestBase;
import com.veldavan.android.R;
import com.veldavan.android.ui.MainTabHostActivity;
import com.veldavan.android.webservice.WSConfiguration;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MainHoroscopoFragmentTest extends AppTestBase {

    /** The colour at the centre of an image: each sign PNG has its own. */
    private static int centre(Drawable d) {
        // Assumes a BitmapDrawable; any other drawable type throws ClassCastException here.
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static int centreOfPng(String name) throws Exception {
        // The path is relative, so the test must run with the module root as working directory.
        BufferedImage png = ImageIO.read(new File("src/main/res/drawable/" + name + ".png"));
        // getRGB packs ARGB the same way as Bitmap.getPixel, so the two ints compare directly.
        return png.getRGB(png.getWidth() / 2, png.getHeight() / 2);
    }

    private static String text(MainTabHostActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The hidden horoscope fragment shows her birth date, the day's texts and her sign's image. */
    @Test
    public void horoscopeShowsHerSign() throws Exception {
        String t = signedIn("Gema");
        // The birth date is sent as separate day, month and year fields.
        post("profile.php", "session_token", t, "update", "1", "nombre", "Gema", "dianac", "1", "mesnac", "6",
                "anonac", "1992");
        MainTabHostActivity main = Robolectric.buildActivity(MainTabHostActivity.class).setup().get();
        ImageView img = (ImageView) main.findViewById(R.id.img_horoscopo);
        int geminis = centreOfPng("geminis");

        // The image changing from the placeholder is the signal that the horoscope answer was
        // applied.
        waitFor(() -> centre(img.getDrawable()) == geminis);
        assertEquals("June 1, 1992", text(main, R.id.tx_fecha));
        assertTrue(text(main, R.id.tx_hoy).contains("G\u00e9minis"));
        assertTrue(text(main, R.id.tx_amor).length() > 0);
        assertTrue(text(main, R.id.tx_dinero).length() > 0);
    }

    /** No birth date: the stand-in refuses and the placeholder stays; an unknown sign keeps it too. */
    @Test
    public void placeholderStaysWithoutAKnownSign() throws Exception {
        signedIn("Ines");
        MainTabHostActivity main = Robolectric.buildActivity(MainTabHostActivity.class).setup().get();
        ImageView img = (ImageView) main.findViewById(R.id.img_horoscopo);
        int placeholder = centreOfPng("cara_mujer");
        settle();
        // Without a birth date the request is refused, so the date stays empty and the placeholder
        // stays.
        assertEquals("", text(main, R.id.tx_fecha));
        assertEquals(placeholder, centre(img.getDrawable()));

        // a service answering with a sign the app does not know
        byte[] body = new JSONObject().put("success", true).put("data", new JSONObject().put("signo", "Ofiuco")
                .put("fechanac", "December 5, 1990").put("general", "g").put("amor", "a").put("dinero", "d"))
                .toString().getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port, read back through getAddress().getPort().
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/", exchange -> {
            // The declared length equals the body's bytes, and the stream is closed by
            // try-with-resources to end the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        service.start();
        try {
            // The property is changed only around the direct DatosHoroscopo call and put back at
            // once, so this relies on the call taking its URL before the property is restored.
            System.setProperty(WSConfiguration.BASE_URL_PROPERTY, "http://127.0.0.1:" + service.getAddress().getPort() + "/");
            main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MainHoroscopoFragment)
                    .forEach(f -> ((MainHoroscopoFragment) f).DatosHoroscopo());
            System.setProperty(WSConfiguration.BASE_URL_PROPERTY, backend.baseUrl());
            waitFor(() -> "December 5, 1990".equals(text(main, R.id.tx_fecha)));
            assertEquals(placeholder, centre(img.getDrawable()));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            service.stop(0);
        }
    }
}
