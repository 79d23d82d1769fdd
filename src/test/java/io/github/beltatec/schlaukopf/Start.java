package io.github.beltatec.schlaukopf;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ContentServer;

/**
 * Startet das Programm unter Robolectric wie Android: die App aus dem Manifest, dann
 * MainActivity. Läuft, bis man es abbricht; kein Test, nur der Start aus der README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Der Stand-in des Inhalts-Servers (stubs/), bevor App.onCreate die Inhalte prüft. */
    @BeforeClass
    public static void content() throws IOException {
        ContentServer.start(Integer.getInteger("content.port"), new File("stubs/inhalt"));
        System.out.println("Inhalte:    http://127.0.0.1:" + Integer.getInteger("content.port") + "/");
    }

    @Test
    public void serve() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Handy:      http://127.0.0.1:" + App.server.port() + "/");
        System.out.println("Fernseher:  " + shadowOf(web).getLastLoadedUrl());
        // Was andere Threads auf den Hauptthread legen (TvBridge), läuft hier.
        while (!activity.isFinishing()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(200);
        }
    }
}
