/*
 * Serves the phone page, the TV page, fixed static assets, question and person images, built-in
 * map JSON, a generated QR-code SVG and a small JSON API, all over hand-parsed HTTP/1.1 on one
 * ServerSocket. An acceptor thread passes each connection to a pool thread. There, handle reads
 * the request line, headers, body and query, and route dispatches on method and path. Every reply
 * goes through send with "Connection: close", so each connection carries exactly one request. The
 * TV learns of changes by long polling GET /api/state, which waits in room.awaitChange. Host-only
 * operations require the key given to the constructor.
 */
package io.github.beltatec.schlaukopf;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Liefert HTTP-Seiten und unser kleines API-Protokoll aus. Spricht rohes HTTP
 * über einen ServerSocket.
 *
 * Lange Abfragen ("long polling") sorgen dafür, dass der Fernseher ohne
 * WebSockets sofort von Änderungen erfährt.
 */
public final class WebServer {

    /** Schnittstelle zur App. */
    public interface Host {
        /**
         * Both triggers are called from a pool thread while a POST /api/host request is handled,
         * and hostAction reports success as soon as they return.
         */
        void loadPeople();
        void checkQuestions();
        JSONObject appInfo() throws JSONException;

        /** Personenbild. */
        InputStream openPerson(String file) throws IOException;

        /** Fragenbild. */
        InputStream openImage(String file) throws IOException;
    }

    /**
     * Handler threads come from this cached pool. Each waiting long poll holds one thread for up
     * to WAIT_MS, so the pool grows with the number of waiting clients.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();

    /**
     * Stays null until start binds a port, and stays null for good if all ten candidate ports
     * fail; url() then returns null.
     */
    private ServerSocket server;

    /**
     * Still 0 until start succeeds; url() guards against that case by checking server.
     */
    private int port;

    /** Zugriff auf die Assets. */
    public interface Assets {
        /**
         * Takes a relative asset name without a leading slash, for example "tv.css" or
         * "karten/welt.json".
         */
        InputStream open(String file) throws IOException;
    }

    /**
     * start tries this port and the nine after it, so 8080 to 8089.
     */
    private static final int FIRST_PORT = 8080;
    /**
     * Upper bound for one long poll in state before it answers with the unchanged state.
     */
    private static final long WAIT_MS = 20_000;

    /**
     * Whitelist of static paths, each mapped to its Content-Type. route serves only these names
     * from the assets, after stripping the leading slash.
     */
    private static final Map<String, String> FILES = new HashMap<>();
    static {
        FILES.put("/common.css", "text/css; charset=utf-8");
        FILES.put("/common.js", "application/javascript; charset=utf-8");
        FILES.put("/tv.css", "text/css; charset=utf-8");
        FILES.put("/tv.js", "application/javascript; charset=utf-8");
        FILES.put("/phone.js", "application/javascript; charset=utf-8");
        FILES.put("/karte.js", "application/javascript; charset=utf-8");
        FILES.put("/nunito.woff2", "font/woff2");
        FILES.put("/icon.svg", "image/svg+xml");
    }

    /** Wird unter diesem Namen wirklich ausgeliefert? */
    static boolean serves(String path) { return FILES.containsKey(path); }

    private final Assets assets;
    /**
     * Shared game state, used at the same time by every handler thread.
     */
    private final Room room;
    private final Host host;
    /** Schlüssel des Fernsehers. Nur wer ihn schickt, darf die Regeln setzen. */
    private final String key;

    /**
     * key must not be null, because isHost calls equals on it.
     */
    public WebServer(Assets assets, Room room, Host host, String key) {
        this.assets = assets;
        this.room = room;
        this.host = host;
        this.key = key;
    }

    /**
     * A missing "k" parameter gives null, and equals(null) is false, so requests without a key are
     * rejected.
     */
    private boolean isHost(String candidate) {
        return key.equals(candidate);
    }

    /** Startet den Server auf dem ersten freien Port ab 8080. */
    public void start() {
        // Each ServerSocket binds all interfaces on the candidate port. The first bind that
        // succeeds wins, and the loop stops there.
        for (int candidate = FIRST_PORT; candidate < FIRST_PORT + 10; candidate++) {
            try {
                server = new ServerSocket(candidate);
                port = candidate;
                break;
            } catch (IOException e) {
                // Port belegt, nächsten versuchen.
            }
        }
        // With no free port no acceptor is started, and the server serves nothing.
        if (server == null) return;

        // Accepts connections and hands each one to the pool right away, so a slow client never
        // blocks the next accept. Any IOException from accept, for example after the socket is
        // closed, ends the loop and the thread.
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    pool.execute(() -> handle(socket));
                } catch (IOException e) {
                    return;
                }
            }
        }, "web");
        // As a daemon the acceptor does not keep the JVM alive on its own.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return port;
    }

    /** URL, unter der Handys die Seite finden, oder {@code null}. */
    public String url() {
        String ip = localIp();
        if (ip == null || server == null) return null;
        return "http://" + ip + ":" + port;
    }

    /** Eigene IPv4-Adresse im lokalen Netz. */
    static String localIp() {
        try {
            String fallback = null;
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!(address instanceof Inet4Address) || address.isLoopbackAddress()) continue;
                    String ip = address.getHostAddress();
                    String name = ni.getName();
                    // WLAN und Ethernet bevorzugen, sonst die erste private Adresse.
                    if (name.startsWith("wlan") || name.startsWith("eth")) return ip;
                    if (fallback == null && address.isSiteLocalAddress()) fallback = ip;
                }
            }
            return fallback;
        } catch (Exception e) {
            // Any failure while enumerating interfaces gives null, and url() then returns null as
            // well.
            return null;
        }
    }

    private void handle(Socket socket) {
        // try-with-resources closes the socket once route returns, which matches the "Connection:
        // close" header that send writes.
        try (Socket client = socket) {
            // A client that stops sending for 30 s raises a SocketTimeoutException while its
            // request is read. The catch below swallows it, and no response is sent.
            client.setSoTimeout(30_000);
            InputStream in = new BufferedInputStream(client.getInputStream());

            // A request line such as "GET /api/state?id=a&v=3 HTTP/1.1" splits into the method
            // "GET" and the target "/api/state?id=a&v=3". Lines with fewer than two parts end the
            // connection without a response.
            String requestLine = readLine(in);
            if (requestLine == null) return;
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) return;
            String method = parts[0];
            String path = parts[1];

            // Header lines are read up to the blank line. Only Content-Length is used, and its
            // name is matched case-insensitively. A non-numeric value throws
            // NumberFormatException, which the outer catch swallows, closing the connection
            // without a reply.
            int contentLength = 0;
            String header;
            while ((header = readLine(in)) != null && !header.isEmpty()) {
                int colon = header.indexOf(':');
                if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    contentLength = Integer.parseInt(header.substring(colon + 1).trim());
                }
            }

            // Begrenzen, damit niemand uns den Speicher leerschreibt.
            int length = Math.max(0, Math.min(contentLength, 65536));
            // The clamp above turns a negative length into 0 and cuts anything larger at 65536
            // bytes. Bytes past that limit stay unread.
            byte[] body = new byte[length];
            int read = 0;
            // read may return fewer bytes than asked for, so the loop repeats. If the stream ends
            // early, the loop stops and read holds the number of bytes actually received.
            while (read < length) {
                int n = in.read(body, read, length - read);
                if (n < 0) break;
                read += n;
            }

            // The target is split at the first '?'. Pairs are split at '&' and then at their first
            // '='. Pairs without '=' or with an empty key are dropped, keys stay undecoded, and a
            // repeated key keeps its last value. For example, "?id=a%20b&v=7" gives id="a b" and
            // v="7". A malformed % escape throws, and the outer catch swallows it without a reply.
            Map<String, String> query = new HashMap<>();
            int q = path.indexOf('?');
            if (q >= 0) {
                String qs = path.substring(q + 1);
                path = path.substring(0, q);
                for (String pair : qs.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }

            // Only the bytes actually read are decoded as UTF-8.
            route(client.getOutputStream(), method, path, query, new String(body, 0, read, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Eine kaputte Verbindung soll nie den Server reißen.
        }
    }

    private void route(OutputStream out, String method, String path,
                       Map<String, String> query, String body) throws IOException {
        try {
            // The body is parsed as JSON for every request, GETs included. An empty body becomes
            // an empty object, and a non-JSON body ends in a 400 before any dispatch.
            JSONObject data = body.isEmpty() ? new JSONObject() : new JSONObject(body);

            // Statische Dateien aus den Assets.
            if (method.equals("GET") && FILES.containsKey(path)) {
                // substring(1) drops the leading slash, so "/tv.css" opens the asset "tv.css".
                asset(out, path.substring(1), FILES.get(path));
                return;
            }

            // Everything after the prefix goes to image, which checks the name itself. "/bild/"
            // reads question images and "/person/" reads person images.
            if (method.equals("GET") && path.startsWith("/bild/")) {
                image(out, path.substring("/bild/".length()), false);
                return;
            }

            if (method.equals("GET") && path.startsWith("/person/")) {
                image(out, path.substring("/person/".length()), true);
                return;
            }

            // Eingebaute Karten.
            if (method.equals("GET") && path.matches("/karte/(welt|europa|deutschland|laender)\\.json")) {
                // The regex allows only the four listed map names. For example, "/karte/welt.json"
                // opens the asset "karten/welt.json".
                asset(out, "karten/" + path.substring("/karte/".length()), "application/json; charset=utf-8");
                return;
            }

            // Dispatch on the exact string "METHOD path" with the query already removed, for
            // example "POST /api/join".
            switch (method + " " + path) {
                case "GET /":
                    phonePage(out);
                    return;
                case "GET /tv":
                    asset(out, "tv.html", "text/html; charset=utf-8");
                    return;
                case "GET /gemeldet":
                    // Ohne Schlüssel erreichbar.
                    asset(out, "gemeldet.html", "text/html; charset=utf-8");
                    return;
                // The "d" parameter is encoded into the QR code. If it is missing, qrSvg receives
                // "" and encodes a single space instead.
                case "GET /qr.svg":
                    // Den QR-Code baut der Server selbst als SVG.
                    send(out, 200, "image/svg+xml",
                            qrSvg(query.getOrDefault("d", "")).getBytes(StandardCharsets.UTF_8));
                    return;
                // Long poll: may block this pool thread for up to WAIT_MS before answering.
                case "GET /api/state":
                    state(out, query);
                    return;
                // Without an "avatar" field null is passed, which keeps "absent" apart from an
                // empty string. A missing "color" becomes -1. The reply is the joining player's
                // own view plus ok/why.
                case "POST /api/join": {
                    String id = data.optString("id");
                    String result = room.join(id, data.optString("name"),
                            data.has("avatar") ? data.optString("avatar") : null,
                            data.optInt("color", -1));
                    json(out, withResult(room.state(id, false), result));
                    return;
                }
                // playerAction returns null on success or a message. withResult turns that into
                // "ok" and "why" on the player's view.
                case "POST /api/action": {
                    String id = data.optString("id");
                    String result = room.playerAction(id, data.optString("action"), data);
                    json(out, withResult(room.state(id, false), result));
                    return;
                }
                // For this route the key travels in the JSON body field "k".
                case "POST /api/host": {
                    // Die Regeln setzt nur der Fernseher.
                    if (!isHost(data.optString("k"))) {
                        error(out, 403, "Nur der Fernseher darf das");
                        return;
                    }
                    String result = hostAction(data.optString("action"), data);
                    json(out, withResult(hostState(), result));
                    return;
                }
                // For this route the key travels in the query parameter "k", because a GET has no
                // JSON body here.
                case "GET /api/info":
                    if (!isHost(query.get("k"))) {
                        error(out, 403, "Nur der Fernseher darf das");
                        return;
                    }
                    json(out, info());
                    return;
                // Collects the reports of every bank into one object for the /gemeldet page.
                case "GET /api/reported":
                    // Ohne Schlüssel erreichbar, für die Seite /gemeldet.
                    json(out, new JSONObject().put("items", reported())
                            .put("feedback", feedbackReport()).put("version", room.bank().version())
                            .put("topics", topicsReport()).put("places", placesReport())
                            .put("riddles", riddlesReport())
                            .put("events", eventsReport()));
                    return;
                // Unknown method and path pairs land here, and so does a POST to a static or image
                // path.
                default:
                    send(out, 404, "text/plain; charset=utf-8", "Nicht gefunden".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            // Covers both an unparsable body and a JSONException while a reply is built. The reply
            // is only written after it is complete, so no partial response comes before this 400.
            error(out, 400, "Ungültige Anfrage");
        } catch (InterruptedException e) {
            // Comes from awaitChange. The interrupt flag is set again and no response is written,
            // and handle then closes the socket.
            Thread.currentThread().interrupt();
        }
    }

    /** Hält die Verbindung bis zur nächsten Änderung oder bis zum Zeitlimit. */
    private void state(OutputStream out, Map<String, String> query) throws IOException, JSONException, InterruptedException {
        // A request carrying the TV key gets hostState and is not marked as a present player.
        boolean viaTV = isHost(query.get("k"));
        String id = query.get("id");

        long known;
        try {
            // "v" is the version the client last saw. A missing or non-numeric value counts as 0.
            known = Long.parseLong(query.getOrDefault("v", "0"));
        } catch (NumberFormatException e) {
            known = 0;
        }

        // Wer auf die Aktualisierung wartet, gilt vor und nach dem Warten als anwesend.
        if (!viaTV) room.seen(id);
        // Blocks until Room reports a change past "known" or WAIT_MS runs out.
        room.awaitChange(known, WAIT_MS);
        if (!viaTV) room.seen(id);

        // The state is sent in both cases, changed or timed out, and the client then polls again.
        json(out, viaTV ? hostState() : room.state(id, false));
    }

    /** Der Spielstand plus alles, was nur der Fernseher kennen muss. */
    private JSONObject hostState() throws JSONException {
        // The full host view from room.state(null, true), extended with the join URL, the static
        // progress fields of the updaters and app info.
        JSONObject state = room.state(null, true);
        String url = url();
        // put with a Java null would drop the key, so JSONObject.NULL keeps "joinUrl" present as
        // JSON null.
        state.put("joinUrl", url == null ? JSONObject.NULL : url);
        state.put("questionStatus", QuestionUpdater.status);
        state.put("questionBusy", QuestionUpdater.busy);
        state.put("pictureStatus", QuestionUpdater.pictureStatus);
        state.put("pictureBusy", QuestionUpdater.loadingPictures);
        state.put("pack", new JSONObject()
                .put("busy", PersonPack.busy)
                .put("percent", PersonPack.percent)
                .put("status", PersonPack.status)
                .put("latest", PersonPack.latest));
        state.put("app", host.appInfo());
        return state;
    }

    /** {@code null} bei Erfolg, sonst ein kurzer Satz fürs Handy. */
    private String hostAction(String action, JSONObject data) {
        // Returns null on success or a short message for the phone. The cases that change a bank
        // directly call room.touch() afterwards. start, again, stop, removeAll, remove,
        // loadPeople, checkQuestions and the default branch do not call it here.
        switch (action) {
            case "start":
                // optJSONObject yields null when "settings" is missing or is not an object.
                return room.start(data.optString("mode"), data.optJSONObject("settings"));
            case "again":
                return room.again();
            case "stop":
                room.stop();
                return null;
            case "unreport":
                room.bank().unreport(data.optString("question"));
                room.touch();
                return null;
            case "removeStatPlayer":
                // false means the name was not found in the chronicle, and the message is returned
                // without calling touch.
                if (!room.chronicle().removePlayer(data.optString("player")))
                    return "Diesen Spieler gibt es in der Statistik nicht";
                room.touch();
                return null;
            case "resetFeedback":
                // Resetting feedback also clears the riddles' too-hard list, since both feed the
                // "too hard" reports.
                room.stats().feedback().reset();
                room.riddles().clearTooHard();
                room.touch();
                return null;
            case "resetStats":
                // Stats and chronicle are always reset together.
                room.stats().reset();
                room.chronicle().reset();
                room.touch();
                return null;
            case "unreportRiddle":
                room.riddles().unreport(data.optString("riddle"));
                room.touch();
                return null;
            case "resetRiddles":
                room.riddles().resetPlayed();
                room.touch();
                return null;
            case "unreportTopic":
                room.topics().unreport(data.optString("topic"));
                room.touch();
                return null;
            case "clearAccepted":
                room.topics().clearAccepted();
                room.touch();
                return null;
            case "resetTopics":
                room.topics().resetPlayed();
                room.touch();
                return null;
            case "unreportPerson":
                room.people().unreport(data.optString("person"));
                room.touch();
                return null;
            case "resetPeople":
                room.people().resetPlayed();
                room.touch();
                return null;
            case "loadPeople":
                host.loadPeople();
                return null;
            case "unreportPlace":
                room.places().unreport(data.optString("place"));
                room.touch();
                return null;
            case "resetPlaces":
                room.places().resetPlayed();
                room.touch();
                return null;
            case "unreportEvent":
                room.events().unreport(data.optString("event"));
                room.touch();
                return null;
            case "resetEvents":
                room.events().resetPlayed();
                room.touch();
                return null;
            case "resetPlayed":
                room.bank().resetPlayed();
                room.touch();
                return null;
            case "removeAll":
                return room.removeAll();
            case "checkQuestions":
                host.checkQuestions();
                return null;
            case "remove": {
                // The name is looked up before remove, because afterwards the player is no longer
                // in players(). If several players match, the loop keeps the last name.
                String removedName = null;
                for (Room.Player player : room.players()) {
                    if (player.id.equals(data.optString("player"))) removedName = player.name;
                }
                String error = room.remove(data.optString("player"));
                // The removal is only announced when remove succeeds and the id matched a player.
                if (error == null && removedName != null)
                    room.say(removedName + " wurde entfernt");
                return error;
            }
            default:
                // Any action not listed above goes to room.hostAction, which produces the result.
                return room.hostAction(action, data);
        }
    }

    /** Übersicht über alle Bänke und Statistiken für den Fernseher. */
    private JSONObject info() throws JSONException {
        // Builds the TV's complete overview in one object from the shown banks, reports and
        // updater status fields.
        JSONObject out = new JSONObject();

        QuestionBank bank = room.bank();
        JSONArray categories = new JSONArray();
        // One entry per category in Category.ALL, with remaining and total counts from the
        // question bank.
        for (Category category : Category.ALL) {
            categories.put(new JSONObject()
                    .put("id", category.id)
                    .put("remaining", bank.remaining(category.id))
                    .put("total", bank.total(category.id)));
        }
        // "picturesMissing" is the size of the list of missing pictures, not the list itself.
        out.put("bank", new JSONObject()
                .put("remaining", bank.remaining())
                .put("total", bank.total())
                .put("plays", bank.plays())
                .put("version", bank.version())
                .put("categories", categories)
                .put("picturesTotal", bank.picturesTotal())
                .put("picturesMissing", bank.missingPictures().size()));

        out.put("reported", reported());

        People people = room.people();
        JSONArray peopleReported = new JSONArray();
        for (People.Person person : people.reported()) {
            peopleReported.put(new JSONObject()
                    .put("id", person.id).put("name", person.name).put("image", person.image));
        }
        out.put("people", new JSONObject()
                .put("installed", people.installed())
                .put("remaining", people.remaining())
                .put("total", people.total())
                .put("version", people.version())
                .put("plays", people.plays())
                .put("reported", peopleReported));
        out.put("topics", topicsReport());
        out.put("stats", room.stats().toJson());
        out.put("chronicle", room.chronicle().toJson());
        out.put("feedback", feedbackReport());
        out.put("app", host.appInfo());
        String url = url();
        out.put("reportUrl", url == null ? JSONObject.NULL : url + "/gemeldet");
        out.put("questionStatus", QuestionUpdater.status);
        out.put("questionBusy", QuestionUpdater.busy);
        out.put("pictureStatus", QuestionUpdater.pictureStatus);
        out.put("pictureBusy", QuestionUpdater.loadingPictures);
        out.put("topicStatus", TopicUpdater.status);
        out.put("topicBusy", TopicUpdater.busy);
        out.put("places", placesReport());
        out.put("placeStatus", PlaceUpdater.status);
        out.put("placeBusy", PlaceUpdater.busy);
        out.put("riddles", riddlesReport());
        out.put("riddleStatus", RiddleUpdater.status);
        out.put("riddleBusy", RiddleUpdater.busy);
        out.put("events", eventsReport());
        out.put("eventStatus", EventUpdater.status);
        out.put("eventBusy", EventUpdater.busy);

        JSONObject finales = new JSONObject();
        // One object per finale id, keyed by that id, each with its own counts, version and plays.
        for (String id : Room.FINALES) {
            FinalBank sourceBank = room.finale(id);
            finales.put(id, new JSONObject()
                    .put("total", sourceBank.total())
                    .put("remaining", sourceBank.remaining())
                    .put("version", sourceBank.version())
                    .put("plays", sourceBank.plays()));
        }
        out.put("finale", finales);
        out.put("finaleStatus", FinaleUpdater.status);
        out.put("finaleBusy", FinaleUpdater.busy);
        return out;
    }

    /** Stand der Ereignisse und die gemeldeten Ereignisse. */
    private JSONObject eventsReport() throws JSONException {
        // Reported events carry id, text, year and category next to the bank counters.
        Events events = room.events();
        JSONArray reported = new JSONArray();
        for (Events.Event event : events.reported()) {
            reported.put(new JSONObject()
                    .put("id", event.id)
                    .put("text", event.text)
                    .put("year", event.year)
                    .put("category", event.category));
        }
        return new JSONObject()
                .put("remaining", events.remaining())
                .put("total", events.total())
                .put("version", events.version())
                .put("plays", events.plays())
                .put("reported", reported);
    }

    /** Stand der Rätsel: gemeldete und zu schwere Rätsel. */
    private JSONObject riddlesReport() throws JSONException {
        Riddles riddles = room.riddles();
        JSONArray reported = new JSONArray();
        for (Riddles.Riddle riddle : riddles.reported()) {
            reported.put(new JSONObject()
                    .put("id", riddle.id)
                    .put("answer", riddle.answer)
                    .put("category", riddle.category));
        }
        JSONArray tooHard = new JSONArray();
        // Each row is a string array in the order id, answer, count, and the count is parsed to an
        // int. A non-numeric count throws NumberFormatException, which route does not catch, so
        // the connection closes without a reply.
        for (String[] row : riddles.tooHard()) {
            tooHard.put(new JSONObject()
                    .put("id", row[0]).put("answer", row[1])
                    .put("count", Integer.parseInt(row[2])));
        }
        return new JSONObject()
                .put("remaining", riddles.remaining())
                .put("total", riddles.total())
                .put("version", riddles.version())
                .put("plays", riddles.plays())
                .put("reported", reported)
                .put("tooHard", tooHard);
    }

    /** Stand der Orte, gemeldete Orte und was je Karte noch übrig ist. */
    private JSONObject placesReport() throws JSONException {
        Places places = room.places();
        JSONArray reported = new JSONArray();
        for (Places.Place place : places.reported()) {
            reported.put(new JSONObject()
                    .put("id", place.id).put("text", place.text)
                    .put("answer", place.answer).put("map", place.map.id));
        }
        JSONObject report = new JSONObject()
                .put("remaining", places.remaining())
                .put("total", places.total())
                .put("version", places.version())
                .put("plays", places.plays())
                .put("reported", reported);
        // Adds one key per GeoMap id, holding the places still remaining for that map.
        for (GeoMap map : GeoMap.values()) {
            report.put(map.id, places.remaining(map));
        }
        return report;
    }

    /** Stand der Themen: gemeldete, angenommene und zu schwere Themen. */
    private JSONObject topicsReport() throws JSONException {
        Topics topics = room.topics();
        JSONArray reported = new JSONArray();
        for (Topics.Topic topic : topics.reported()) {
            reported.put(new JSONObject()
                    .put("id", topic.id).put("title", topic.title).put("category", topic.category));
        }
        JSONArray accepted = new JSONArray();
        // Accepted rows are string arrays in the order id, title, answer. Too-hard rows below use
        // the order id, title, count.
        for (String[] row : topics.accepted()) {
            accepted.put(new JSONObject()
                    .put("id", row[0]).put("title", row[1]).put("answer", row[2]));
        }
        JSONArray tooHard = new JSONArray();
        for (String[] row : topics.tooHard()) {
            tooHard.put(new JSONObject()
                    .put("id", row[0]).put("title", row[1])
                    .put("count", Integer.parseInt(row[2])));
        }
        return new JSONObject()
                .put("remaining", topics.remaining())
                .put("total", topics.total())
                .put("version", topics.version())
                .put("plays", topics.plays())
                .put("reported", reported)
                .put("accepted", accepted)
                .put("tooHard", tooHard);
    }

    /** Rückmeldungen zu Fragen: gestellt, richtig, zu leicht, zu schwer. */
    private JSONArray feedbackReport() throws JSONException {
        // Entries with no easy or hard vote that were never asked are skipped, and so are ids the
        // bank no longer knows.
        java.util.List<JSONObject> rows = new java.util.ArrayList<>();
        for (Map.Entry<String, Feedback.Entry> entry
                : room.stats().feedback().all().entrySet()) {
            Feedback.Entry value = entry.getValue();
            if (value.easy + value.hard == 0 && value.asked == 0) continue;
            Question question = room.bank().byId(entry.getKey());
            if (question == null) continue;
            rows.add(new JSONObject()
                    .put("id", question.id)
                    .put("category", question.category)
                    .put("text", question.text)
                    .put("answer", question.answer)
                    .put("asked", value.asked).put("right", value.right)
                    .put("easy", value.easy).put("hard", value.hard));
        }
        // Die meisten Stimmen zuerst.
        rows.sort((a, b) -> (b.optInt("easy") + b.optInt("hard"))
                - (a.optInt("easy") + a.optInt("hard")));
        JSONArray out = new JSONArray();
        for (JSONObject row : rows) out.put(row);
        return out;
    }

    /** Alle gemeldeten Fragen. */
    private JSONArray reported() throws JSONException {
        // One object per reported question, including its "info" field.
        JSONArray out = new JSONArray();
        for (Question question : room.bank().reported()) {
            out.put(new JSONObject()
                    .put("id", question.id)
                    .put("category", question.category)
                    .put("text", question.text)
                    .put("answer", question.answer)
                    .put("info", question.info));
        }
        return out;
    }

    // --- Antworten --------------------------------------------------------

    private static JSONObject withResult(JSONObject state, String why) throws JSONException {
        // Changes the given state in place. "ok" is true exactly when why is null, and "why" is
        // only added on failure.
        state.put("ok", why == null);
        if (why != null) state.put("why", why);
        return state;
    }

    // --- QR-Code als SVG --------------------------------------------------

    /** Baut den QR-Code als SVG. */
    static String qrSvg(String text) {
        try {
            // With margin 0 and a requested size of 0×0, QRCodeWriter returns a matrix with one
            // cell per module and no quiet zone.
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.MARGIN, 0);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix matrix = new QRCodeWriter().encode(
                    text.isEmpty() ? " " : text, BarcodeFormat.QR_CODE, 0, 0, hints);

            int size = matrix.getWidth();
            int height = matrix.getHeight();
            StringBuilder modules = new StringBuilder();
            // Each horizontal run of dark modules becomes one rectangle path. For example, dark
            // cells at x=5,6,7 in row 3 give "M5 3h3v1h-3z". x then jumps to 7, and the loop's
            // increment moves on to 8.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < size; x++) {
                    if (matrix.get(x, y)) {
                        // Waagerechte Liniensegmente – viel kleiner als Punkt für Punkt.
                        int run = 1;
                        while (x + run < size && matrix.get(x + run, y)) run++;
                        modules.append('M').append(x).append(' ').append(y)
                                .append('h').append(run).append("v1h-").append(run).append('z');
                        x += run - 1;
                    }
                }
            }
            // The viewBox equals the module count, so one user unit is one module. crispEdges
            // keeps neighbouring runs from showing seams.
            return String.format(Locale.ROOT,
                    "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 %d %d\" "
                            + "shape-rendering=\"crispEdges\"><path fill=\"#0D1030\" d=\"%s\"/></svg>",
                    size, height, modules);
        } catch (WriterException e) {
            // If encoding fails, an empty 1×1 SVG is returned, so the reply is still valid SVG.
            return "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 1 1\"/>";
        }
    }

    // --- Auslieferung -----------------------------------------------------

    private void asset(OutputStream out, String file, String mime) throws IOException {
        // The whole file is read into memory before any byte is written. A failure to open or read
        // can therefore still be answered with a clean 404.
        byte[] bytes;
        try (InputStream in = assets.open(file)) {
            bytes = Storage.readBytes(in);
        } catch (IOException e) {
            send(out, 404, "text/plain; charset=utf-8", "Nicht gefunden".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(out, 200, mime, bytes);
    }

    /** Die Handy-Seite bekommt den Spielstand schon mit geliefert. */
    private void phonePage(OutputStream out) throws IOException {
        byte[] html;
        try (InputStream in = assets.open("phone.html")) {
            html = Storage.readBytes(in);
        } catch (IOException e) {
            send(out, 404, "text/plain; charset=utf-8", "Nicht gefunden".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String page = new String(html, StandardCharsets.UTF_8);
        try {
            // "</" becomes "<\/" so that a string containing "</script>" cannot end the inline
            // script. "\/" is a valid JSON escape, so the value stays the same.
            String state = room.state(null, false).toString().replace("</", "<\\/");
            // The state is injected right before the common.js tag, so window.SK_INITIAL exists
            // when common.js runs. If that exact tag is not found, replace changes nothing and the
            // page is sent without a start state.
            page = page.replace("<script src=\"/common.js\"></script>",
                    "<script>window.SK_INITIAL = " + state + ";</script>\n"
                            + "<script src=\"/common.js\"></script>");
        } catch (JSONException e) {
            // Seite dann ohne Startzustand ausliefern.
        }
        send(out, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private void image(OutputStream out, String file, boolean person) throws IOException {
        // Nur einfache Dateinamen zulassen, keine Pfade.
        if (!file.matches(Catalog.IMAGE_NAME)) {
            send(out, 404, "text/plain; charset=utf-8", "Nicht gefunden".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The type comes from the extension only, and any other extension is sent as image/jpeg.
        String mime = file.endsWith(".png") ? "image/png"
                : file.endsWith(".webp") ? "image/webp"
                : file.endsWith(".svg") ? "image/svg+xml"
                : "image/jpeg";
        byte[] bytes;
        // The person flag chooses between person images and question images from the host.
        try (InputStream in = person ? host.openPerson(file) : host.openImage(file)) {
            bytes = Storage.readBytes(in);
        } catch (IOException e) {
            send(out, 404, "text/plain; charset=utf-8", "Nicht gefunden".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(out, 200, mime, bytes);
    }

    // --- Kleines HTTP-Protokoll -------------------------------------------

    private static void json(OutputStream out, JSONObject body) throws IOException {
        // Always sends status 200. Failures in the result travel inside the JSON as ok/why.
        send(out, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(OutputStream out, int code, String message) throws IOException {
        JSONObject body = new JSONObject();
        try {
            // "error" and "why" both carry the message and "ok" is false, so clients that read the
            // withResult shape also understand errors.
            body.put("error", message).put("ok", false).put("why", message);
        } catch (JSONException ignored) {
        }
        send(out, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, int code, String mime, byte[] body) throws IOException {
        // The reason phrase is "OK" for 200 and "Error" for any other code. Content-Length is the
        // body's byte count, which the client needs because the connection then closes.
        String head = String.format(Locale.ROOT,
                "HTTP/1.1 %d %s\r\nContent-Type: %s\r\nContent-Length: %d\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n",
                code, code == 200 ? "OK" : "Error", mime, body.length);
        // The header is written as ISO-8859-1. The MIME strings used here are plain ASCII.
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** Liest eine Zeile Byte für Byte, höchstens 8192 Zeichen. */
    private static String readLine(InputStream in) throws IOException {
        // Each byte is cast straight to a char, so header bytes are read as Latin-1. A '\r' is
        // dropped wherever it appears, and '\n' ends the line, so "Host: x\r\n" gives "Host: x".
        // More than 8192 chars throws.
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') return line.toString();
            if (b != '\r') line.append((char) b);
            if (line.length() > 8192) throw new IOException("Zeile zu lang");
        }
        // At end of stream, null only when nothing was read. A partial last line is still
        // returned.
        return line.length() == 0 ? null : line.toString();
    }

}
