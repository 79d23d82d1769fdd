// Stand-in für den Inhalts-Server (Net.CDN): liefert die Dateien eines Ordners, hier
// stubs/inhalt/, an 127.0.0.1 aus. Nur zum Testen und zum Starten auf diesem Rechner.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Ein kleiner statischer HTTP-Server: 200 mit der Datei oder 404. Die Anfrage (?t=…) zählt
 * nicht, nur der Pfad.
 */
public final class ContentServer {
    /** Der laufende Server dieser JVM, oder null. */
    private static HttpServer running;

    private ContentServer() {
    }

    /** Startet den Server über {@code folder} auf {@code port}; läuft er schon, bleibt es dabei. */
    public static synchronized void start(int port, File folder) throws IOException {
        if (running != null) {
            return;
        }
        Path root = folder.toPath().toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, root));
        server.start();
        running = server;
    }

    private static void answer(HttpExchange exchange, Path root) throws IOException {
        try {
            // getPath ist schon ohne Anfrage und dekodiert.
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", type(file.toString()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private static String type(String name) {
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    /** Allein starten: {@code java stubs/server/ContentServer.java ORDNER PORT}. */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[1]);
        start(port, new File(args[0]));
        System.out.println("Inhalts-Server: http://127.0.0.1:" + port + "/ über " + args[0]);
    }
}
