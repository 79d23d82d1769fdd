/*
 * Checks that checkUpdate on the object the TV page sees as Android finds the newer app offered by
 * the local content server. The result must show in the app part of /api/state. App.updates runs
 * its tasks one after another. Submitting an empty task and waiting on it therefore waits for
 * everything queued before it: first the check at startup, then the one checkUpdate queues.
 */
package io.github.beltatec.schlaukopf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ContentServer;

/** Was die Seite des Fernsehers über das Objekt Android auslöst. */
@RunWith(RobolectricTestRunner.class)
public class TvBridgeTest {

    /** Der Stand-in des Inhalts-Servers (stubs/) kennt die neueste App. */
    @BeforeClass
    public static void content() throws IOException {
        // Serves stubs/inhalt on the port from the content.port property. start returns at once if
        // a server already runs in this JVM.
        ContentServer.start(Integer.getInteger("content.port"), new File("stubs/inhalt"));
    }

    @Test
    public void checkUpdateFindsTheNewVersion() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        TvBridge bridge = (TvBridge) shadowOf(web).getJavascriptInterface("Android");
        // Die Prüfung beim Start zuerst abwarten; die Warteschlange läuft der Reihe nach.
        App.updates.submit(() -> { }).get(20, TimeUnit.SECONDS);
        // Clearing what the startup check left behind makes the assertions prove that checkUpdate
        // itself found version 102.
        Updater.latest = 0;
        Updater.message = "";

        bridge.checkUpdate();
        App.updates.submit(() -> { }).get(20, TimeUnit.SECONDS);

        JSONObject app = new JSONObject(Http.get("http://127.0.0.1:" + App.server.port()
                + "/api/state?k=" + App.key + "&v=0")).getJSONObject("app");
        assertEquals("Neue Version 1.2 ist da.", app.getString("message"));
        assertEquals(102, app.getInt("latest"));
        assertTrue(app.getBoolean("updateAvailable"));
    }
}
