package io.github.beltatec.schlaukopf;

import android.webkit.JavascriptInterface;

/** Schnittstelle, über die die Web-Oberfläche auf dem Fernseher Updates und das Beenden auslöst. */
public final class TvBridge {
    private final MainActivity activity;

    TvBridge(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * WebView calls these methods from its own background thread, not the UI thread.
     */
    @JavascriptInterface
    public void checkUpdate() {
        App.checkSoon(activity.getApplication(), true);
    }

    @JavascriptInterface
    public void installUpdate() {
        // Activity calls are posted to the UI thread.
        activity.runOnUiThread(activity::install);
    }

    @JavascriptInterface
    public void quit() {
        activity.runOnUiThread(activity::finishAffinity);
    }
}
