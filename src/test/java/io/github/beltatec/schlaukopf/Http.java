package io.github.beltatec.schlaukopf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Anfragen an den WebServer, wie die Seiten sie schicken. */
final class Http {
    private Http() {
    }

    static String get(String url) throws IOException {
        return send("GET", url, null);
    }

    static String post(String url, String json) throws IOException {
        return send("POST", url, json);
    }

    /** Die Antwort als Text, auch bei einem Fehlerstatus. */
    static String send(String method, String url, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        try (InputStream body = in) {
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
