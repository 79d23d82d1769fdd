/*
 * Wraps HttpURLConnection for plain GET downloads. open sets the timeouts, redirect following and
 * the User-Agent header, and rejects any status other than 200. bytes and text read the whole body
 * through Storage helpers and disconnect afterwards, even when reading fails.
 */
package io.github.beltatec.schlaukopf;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP-Grundlage für alles, was aus dem Internet kommt: Themenkatalog, Orte, Bilderpaket.
 */
final class Net {
    /** Basisadresse der Downloads. */
    static final String CDN = System.getProperty("schlaukopf.cdn", "https://files.example/");
    /** Kennung der App bei Anfragen. */
    static final String USER_AGENT = "SchlaukopfQuiz/1.0 (https://quiz.example)";

    private Net() {
    }

    /** Öffnet eine Verbindung mit Kennung und Fristen; alles außer 200 gilt als Fehler. */
    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Ten seconds to connect and thirty seconds per read; exceeding either throws an
        // IOException.
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        // getResponseCode sends the request, so a bad status fails here, before any caller reads
        // the body.
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            // The caller never receives this connection, so it is closed here before throwing.
            connection.disconnect();
            throw new IOException("Der Server antwortet mit " + status);
        }
        return connection;
    }

    static byte[] bytes(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream()) {
            return Storage.readBytes(in);
        } finally {
            // Runs after the stream is closed, whether or not reading succeeded.
            connection.disconnect();
        }
    }

    static String text(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream()) {
            return Storage.readAll(in);
        } finally {
            connection.disconnect();
        }
    }
}
