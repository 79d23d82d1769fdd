package io.github.beltatec.schlaukopf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Die App, wie Android sie startet: App aus dem Manifest, dann MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startServesTheRoomAndShowsTheTvPage() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String url = "http://127.0.0.1:" + App.server.port() + "/tv#k=" + App.key;
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        JSONObject state = new JSONObject(Http.get(
                "http://127.0.0.1:" + App.server.port() + "/api/state?k=" + App.key + "&v=0"));
        assertTrue(state.has("modes"));
        assertEquals(Updater.label(100), state.getJSONObject("app").getString("version"));
    }

    @Test
    public void updaterKnowsItsVersionAndHandsTheApkToTheInstaller() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertEquals(100, Updater.installedVersion(app));
        File apk = new File(new File(app.getCacheDir(), "updates"), Updater.APK);
        Intent intent = Updater.installIntent(app, apk);
        assertEquals("content", intent.getData().getScheme());
        assertEquals("io.github.beltatec.schlaukopf.updates", intent.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
