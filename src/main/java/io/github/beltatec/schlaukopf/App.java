/*
 * Builds the quiz state once the app starts and keeps it in static fields that the rest of the
 * code reaches through this class. onCreate loads each kind of stored content into its collection
 * and hands them all to a Room. It then starts the WebServer with a fresh key and a Host of
 * callbacks. Background work runs on two single-thread executors. Content checks and downloads go
 * to one, and app update checks and people installs go to the other, so tasks on each run one at a
 * time in queue order.
 */
package io.github.beltatec.schlaukopf;

import android.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application, holding the shared quiz state and the web server the remote
 * talks to.
 */
public final class App extends Application {

    /**
     * These four fields, and key, are assigned only in onCreate and are null before it runs, so
     * checkContent and the Host callbacks rely on onCreate having finished.
     */
    static Storage storage;
    static QuestionBank bank;
    static Room room;
    static WebServer server;
    /** Random key handed to the web server, new on every start. */
    static String key;

    /** Content checks and downloads. */
    static final ExecutorService background = Executors.newSingleThreadExecutor();
    /** App update checks and people pack installs. */
    static final ExecutorService updates = Executors.newSingleThreadExecutor();

    /** Time of the last automatic check. */
    private static volatile long lastCheck = 0;

    /**
     * Checks for an app update right away when forced; otherwise at most every half
     * hour, and then also for new content and people.
     */
    static void checkSoon(Application app, boolean force) {
        // The cast requires that the passed application is this App class.
        App a = (App) app;
        // A forced call only checks for an app update. It neither moves lastCheck nor queues
        // content or people checks.
        if (force) {
            updates.execute(a::checkForUpdate);
            return;
        }
        // 30 minutes is 1,800,000 ms. Because lastCheck starts at 0, the first unforced call
        // always gets through.
        if (System.currentTimeMillis() - lastCheck < 30L * 60 * 1000) return;
        lastCheck = System.currentTimeMillis();
        updates.execute(a::checkForUpdate);
        checkContent();
        // Being queued on the content executor after checkContent's tasks, the people pack check
        // runs only after all of them.
        background.execute(() -> PersonPack.check(
                PersonPack.CLOUDFLARE, room));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        storage = new Storage(new File(getFilesDir(), "daten"));
        bank = new QuestionBank(storage, new Random());
        // Starts with the catalogue stored last.
        bank.setCatalog(QuestionUpdater.load(storage));
        Topics topics = new Topics(storage, new Random());
        topics.set(TopicUpdater.load(storage));

        Riddles riddles = new Riddles(storage, new Random());
        riddles.set(RiddleUpdater.load(storage));
        Events events = new Events(storage, new Random());
        events.set(EventUpdater.load(storage));
        Places places = new Places(storage, new Random());
        places.set(PlaceUpdater.load(storage));
        // The countries come from the bundled assets.
        try {
            places.setCountries(Geo.countries(
                    readAsset("karten/laender.json")));
        } catch (IOException e) {
            // The places then stay without countries.
        }
        QuestionUpdater.scan(storage);
        // The bank asks QuestionUpdater whether a picture file is present.
        bank.setPictures(QuestionUpdater::has);
        room = new Room(new Scheduler.Real(), bank, new Stats(storage),
                new Random(), storage, topics, places, riddles, events);
        // The key must exist before the server is built, because the server receives it. A new one
        // is drawn on each start.
        key = randomKey();
        // The server opens bundled files through this asset lambda and reaches back into the app
        // through the Host callbacks.
        server = new WebServer(p -> getAssets().open(p), room, new WebServer.Host() {
            @Override public JSONObject appInfo() throws JSONException {
                return App.this.appInfo();
            }
            @Override public void checkQuestions() { App.checkContent(); }
            @Override public InputStream openImage(String name) throws IOException {
                return new FileInputStream(storage.file("fragen/bilder/" + name));
            }
            @Override public InputStream openPerson(String name) throws IOException {
                return new FileInputStream(storage.file("personen/bilder/" + name));
            }
            @Override public void loadPeople() {
                // Installing people on the updates executor keeps it from overlapping an app
                // update check.
                updates.execute(() -> PersonPack.install(storage, room.people(),
                        PersonPack.CLOUDFLARE, room));
            }
        }, key);
        server.start();
        // The first automatic check happens at startup, subject to the half-hour limit.
        checkSoon(this, false);
    }

    /**
     * Queues checks for new questions, topics, places, riddles, events, the finale
     * and the question pictures.
     */
    static void checkContent() {
        // Since the content executor has a single thread, these seven tasks run in this order, so
        // the picture download follows the question catalogue check.
        background.execute(() -> QuestionUpdater.check(storage, bank, room));
        background.execute(() -> TopicUpdater.check(storage, room.topics(), room,
                TopicUpdater.cdn()));
        background.execute(() -> PlaceUpdater.check(storage, room.places(), room,
                PlaceUpdater.cdn()));
        background.execute(() -> RiddleUpdater.check(storage, room.riddles(), room,
                RiddleUpdater.cdn()));
        background.execute(() -> EventUpdater.check(storage, room.events(), room,
                EventUpdater.cdn()));
        background.execute(() -> FinaleUpdater.check(storage, room, FinaleUpdater.cdn()));
        background.execute(() -> QuestionUpdater.pictures(storage, bank, room));
    }

    /** Looks up the newest app version and sets the status message accordingly. */
    void checkForUpdate() {
        // The busy flag makes a second call return at once while a check is running. The finally
        // block clears it even when the lookup throws, so it cannot stay set.
        if (Updater.busy) return;
        Updater.busy = true;
        Updater.message = "Suche nach Updates …";
        room.touch();
        try {
            Updater.latest = Updater.latestVersion();
            // An update counts as available only when the latest version number is strictly
            // greater than the installed one.
            Updater.message = Updater.latest > Updater.installedVersion(this)
                    ? "Neue Version " + Updater.label(Updater.latest) + " ist da."
                    : "✓ Du hast die neueste Version.";
        } catch (Exception e) {
            Updater.message = "Keine Verbindung – ist der Fernseher im Internet?";
        } finally {
            Updater.busy = false;
            room.touch();
        }
    }

    /** The installed version and the update status. */
    JSONObject appInfo() throws JSONException {
        // updateAvailable uses the same strict comparison as checkForUpdate.
        int installed = Updater.installedVersion(this);
        return new JSONObject()
                .put("version", Updater.label(installed))
                .put("installed", installed)
                .put("latest", Updater.latest)
                .put("latestLabel", Updater.label(Updater.latest))
                .put("updateAvailable", Updater.latest > installed)
                .put("busy", Updater.busy)
                .put("percent", Updater.percent)
                .put("message", Updater.message);
    }

    private String readAsset(String path) throws IOException {
        // The try-with-resources block closes the asset stream even if reading fails.
        try (InputStream in = getAssets().open(path)) {
            return Storage.readAll(in);
        }
    }

    private static String randomKey() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        // Masking with 0xff prints each byte as two unsigned hex digits, for example -1 as "ff",
        // so 16 bytes always give 32 characters.
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
