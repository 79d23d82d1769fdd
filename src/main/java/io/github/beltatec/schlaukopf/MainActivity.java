/*
 * Shows the TV page from the app's local server in a full-screen WebView and keeps the screen on.
 * The page talks back through the TvBridge registered as "Android", while the back, escape and
 * menu keys become calls to the page's tvKey function. install runs an app update through
 * Updater's static fields: it checks the version and the permission, downloads on App.background
 * while reporting progress, and then starts the installer on the main thread, calling
 * App.room.touch() after each visible change.
 */
package io.github.beltatec.schlaukopf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

/**
 * Der Bildschirm für den Fernseher: hält den Bildschirm an und zeigt die
 * Oberfläche im randlosen Browserfenster. Zurück- und Menütaste der
 * Fernbedienung gehen an die Seite.
 */
public final class MainActivity extends Activity {

    private WebView web;
    /**
     * Tied to the main looper so that delayed reloads run on the thread that owns the WebView.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#0D1030")); // kein weißer Blitz
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false); // Sounds und Musik
        s.setTextZoom(100);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE); // kein Stand in alter Fassung
        web.addJavascriptInterface(new TvBridge(this), "Android");
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Seite nicht erreichbar: kurz warten und nochmal laden.
                if (req.isForMainFrame()) {
                    // Each failed main-frame load schedules another one after 800 ms, so retries
                    // go on until the server answers; failures of sub-resources don't cause a
                    // reload.
                    handler.postDelayed(() -> load(), 800);
                }
            }
        });
        setContentView(web);
        load();
        web.requestFocus();
    }

    private void load() {
        // Der Schlüssel kommt über das Fragment des Links.
        web.loadUrl("http://127.0.0.1:" + App.server.port() + "/tv#k=" + App.key);
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
        web.requestFocus();
        App.checkSoon(getApplication(), false); // im Hintergrund nach Updates schauen
    }

    @Override
    protected void onPause() {
        web.onPause();
        App.room.touch();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pending reloads are removed first so that none of them calls loadUrl on a destroyed
        // WebView.
        handler.removeCallbacksAndMessages(null);
        web.destroy();
        super.onDestroy();
    }

    /**
     * Zurück und Menü gehen an die Seite, alles andere nimmt den normalen
     * Weg (die Pfeiltasten regelt die Seite selbst über ihren Fokus).
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int code = e.getKeyCode();
        String action = null;
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
            action = "back";
        }
        if (code == KeyEvent.KEYCODE_MENU) {
            action = "menu";
        }
        if (action == null) {
            return super.dispatchKeyEvent(e);
        }
        // Back and menu are consumed on both down and up events, so the activity never handles
        // back itself; only the first down event is forwarded, so holding a key gives one action.
        if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
            // The window.tvKey check turns the call into a no-op while the page has not yet
            // defined the function.
            web.evaluateJavascript("window.tvKey && tvKey('" + action + "')", null);
        }
        return true;
    }

    /** Zieht das nächste Update: herunterladen und dem Installer geben. */
    void install() {
        // Does nothing while a download is running or when the latest known version is not newer
        // than the installed one.
        if (Updater.busy || Updater.latest <= Updater.installedVersion(this)) {
            return;
        }
        if (!Updater.mayInstall(this)) {
            Updater.message = "Schlaukopf darf noch keine Apps installieren. Bitte in den "
                    + "Android-Einstellungen „Apps aus unbekannten Quellen installieren“ für "
                    + "Schlaukopf erlauben (je nach Gerät unter Sicherheit, Apps oder "
                    + "Entwickleroptionen), dann nochmal auf Update drücken.";
            App.room.touch();
            try {
                startActivity(Updater.permissionIntent(this));
            } catch (ActivityNotFoundException ignored) { }
            return;
        }
        // busy is set before the task is queued, so a second press during the download returns
        // early.
        Updater.busy = true;
        Updater.percent = -1; // noch keine Zahl angekommen
        Updater.message = "Update wird geladen …";
        App.room.touch();
        App.background.execute(() -> {
            try {
                File apk = Updater.download(this, p -> {
                    Updater.percent = p;
                    Updater.message = p < 0 ? "Update wird geladen …"
                            : "Update wird geladen … " + p + " %";
                    // Unknown progress arrives as a negative p, and since -1 % 5 is -1 in Java
                    // such calls never touch the room; only exact multiples of five do.
                    if (p % 5 == 0) App.room.touch(); // nur alle 5 % senden
                });
                Updater.message = "Update wird installiert …";
                // Den Installer auf dem Hauptthread starten.
                runOnUiThread(() -> {
                    try {
                        startActivity(Updater.installIntent(this, apk));
                    } catch (ActivityNotFoundException e) {
                        Updater.message = "Dieses Gerät kann keine Apps installieren";
                    }
                });
            } catch (Exception e) {
                Updater.message = "Update fehlgeschlagen: " + e.getMessage();
            } finally {
                // The finally block runs once the installer start has been posted, not after it
                // completes, so busy is cleared while the installer may still be open.
                Updater.busy = false;
                Updater.percent = -1;
                App.room.touch();
            }
        });
    }
}
