package io.github.beltatec.schlaukopf;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import server.ContentServer;

/**
 * Ein Raum mit seinem WebServer, verbunden wie in App.onCreate, über dem Speicher in
 * {@code dir}; die Uhr läuft nur auf Zuruf. Die Anfragen gehen über HTTP wie die der Seiten.
 */
final class Fixture {
    static final String KEY = "fernseher-schluessel";

    final Storage storage;
    final ManualScheduler clock = new ManualScheduler();
    final Room room;
    final WebServer server;
    final String base;

    Fixture(File dir) throws IOException {
        storage = new Storage(dir);
        Random random = new Random(7);
        QuestionBank bank = new QuestionBank(storage, random);
        bank.setCatalog(QuestionUpdater.load(storage));
        Topics topics = new Topics(storage, random);
        topics.set(TopicUpdater.load(storage));
        Riddles riddles = new Riddles(storage, random);
        riddles.set(RiddleUpdater.load(storage));
        Events events = new Events(storage, random);
        events.set(EventUpdater.load(storage));
        Places places = new Places(storage, random);
        places.set(PlaceUpdater.load(storage));
        File countries = new File("src/main/assets/karten/laender.json");
        if (countries.isFile()) {
            try (InputStream in = new FileInputStream(countries)) {
                places.setCountries(Geo.countries(Storage.readAll(in)));
            }
        }
        QuestionUpdater.scan(storage);
        bank.setPictures(QuestionUpdater::has);
        room = new Room(clock, bank, new Stats(storage), random, storage, topics, places, riddles, events);
        server = new WebServer(p -> new FileInputStream(new File("src/main/assets", p)), room,
                new WebServer.Host() {
                    @Override public JSONObject appInfo() {
                        return new JSONObject();
                    }
                    @Override public void checkQuestions() { }
                    @Override public void loadPeople() { }
                    @Override public InputStream openImage(String name) throws IOException {
                        return new FileInputStream(storage.file("fragen/bilder/" + name));
                    }
                    @Override public InputStream openPerson(String name) throws IOException {
                        return new FileInputStream(storage.file("personen/bilder/" + name));
                    }
                }, KEY);
        server.start();
        base = "http://127.0.0.1:" + server.port();
    }

    /**
     * Holt alle Inhalte vom Stand-in des Inhalts-Servers (stubs/inhalt) in den frischen Ordner
     * {@code dir}, wie die Inhaltsprüfung (App.checkContent) und „Bildpaket laden“ sie ablegen;
     * danach hat {@code new Fixture(dir)} jeden Bestand. Gibt den Raum zurück, der geprüft hat.
     */
    static Room content(File dir) throws Exception {
        ContentServer.start(Integer.getInteger("content.port"), new File("stubs/inhalt"));
        App.storage = new Storage(dir);
        App.bank = new QuestionBank(App.storage, new Random());
        QuestionUpdater.scan(App.storage);
        App.bank.setPictures(QuestionUpdater::has);
        App.room = new Room(new ManualScheduler(), App.bank, new Stats(App.storage), new Random());
        App.checkContent();
        // Dieselbe Warteschlange: läuft nach allen Prüfungen, get() wartet darauf.
        App.background.submit(() -> PersonPack.install(App.storage, App.room.people(),
                PersonPack.CLOUDFLARE, App.room)).get();
        return App.room;
    }

    /** Ein Raum mit allen Inhalten (stubs/inhalt), Anna (anna0001) und Ben (ben00002) sind da. */
    static Fixture withAnnaAndBen(File dir) throws Exception {
        content(dir);
        Fixture f = new Fixture(dir);
        f.join("anna0001", "Anna");
        f.join("ben00002", "Ben");
        return f;
    }

    /** Der Fernseher startet einen Modus; gibt dessen Spielstand zurück. */
    JSONObject start(String mode, JSONObject settings) throws Exception {
        JSONObject tv = host("start", new JSONObject().put("mode", mode).put("settings", settings));
        assertTrue(tv.optString("why"), tv.getBoolean("ok"));
        return tv.getJSONObject("game");
    }

    static JSONObject game(JSONObject tv) throws Exception {
        return tv.getJSONObject("game");
    }

    /** Die Zeile einer Einheit in den Punkten des Spielstands. */
    static JSONObject row(JSONObject game, String id) throws Exception {
        JSONArray scores = game.getJSONArray("scores");
        for (int i = 0; i < scores.length(); i++) {
            if (scores.getJSONObject(i).getString("id").equals(id)) return scores.getJSONObject(i);
        }
        throw new AssertionError("keine Zeile für " + id);
    }

    String text(String path) throws IOException {
        return Http.get(base + path);
    }

    JSONObject get(String path) throws Exception {
        return new JSONObject(Http.get(base + path));
    }

    JSONObject post(String path, JSONObject body) throws Exception {
        return new JSONObject(Http.post(base + path, body.toString()));
    }

    /** Was der Fernseher sieht. */
    JSONObject tv() throws Exception {
        return get("/api/state?k=" + KEY + "&v=0");
    }

    /** Was dieses Handy sieht. */
    JSONObject phone(String id) throws Exception {
        return get("/api/state?v=0&id=" + URLEncoder.encode(id, StandardCharsets.UTF_8));
    }

    JSONObject join(String id, String name) throws Exception {
        return post("/api/join", new JSONObject().put("id", id).put("name", name));
    }

    /** Eine Aktion des Fernsehers, wie tv.js sie schickt. */
    JSONObject host(String action, JSONObject data) throws Exception {
        return post("/api/host", data.put("k", KEY).put("action", action));
    }

    /** Eine Aktion eines Handys, wie phone.js sie schickt. */
    JSONObject act(String id, String action, JSONObject data) throws Exception {
        return post("/api/action", data.put("id", id).put("action", action));
    }
}
