package io.github.beltatec.schlaukopf;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lädt den aktuellen Ereignis-Bestand von der CDN nach und speichert ihn.
 * Die Kategorie-Dateien stehen im Index. Das Neueste wird erst vollständig
 * eingelesen und geprüft, dann gespeichert - bricht die Verbindung ab, bleibt
 * der bisherige Bestand und nichts wird vermischt.
 */
final class EventUpdater {

    static final String BASE = Net.CDN + "zeit/";
    static final String DIR = "zeit/";

    static volatile boolean busy = false;
    static volatile String status = "";

    private EventUpdater() { }

    /** Lädt aus dem Zwischenspeicher, was dort steht. */
    static Events.Catalog load(Storage storage) {
        String index = storage.read(DIR + "index.json");
        if (index == null) {
            return Events.EMPTY;
        }
        try {
            return Events.parse(index, name -> storage.read(DIR + name));
        } catch (IOException | RuntimeException e) {
            return Events.EMPTY;   // kaputter Zwischenspeicher: leerer Bestand
        }
    }

    /** Liefert eine Datei nach ihrem Namen. */
    interface Source {
        String text(String name) throws IOException;
    }

    /** Die CDN, mit Minuten-Zeitstempel gegen Zwischenspeicher. */
    static Source cdn() {
        // Whole minutes since the epoch, e.g. 125000 ms gives "?t=2". Requests within the same
        // minute share a URL and can be served from a cache, and a new minute forces a fresh copy.
        // The stamp is fixed once per cdn() call, so every file of one check uses the same one.
        String cacheBuster = "?t=" + System.currentTimeMillis() / 60000;
        return path -> Net.text(BASE + path + cacheBuster);
    }

    /**
     * Einmal nachsehen. Schreibt nur nach Prüfung - der Bestand vollständig
     * oder gar nicht.
     */
    static void check(Storage storage, Events events, Room room, Source source) {
        if (busy) {
            return;                       // schon am Werk
        }
        busy = true;
        status = "Suche nach neuen Ereignissen …";
        room.touch();
        try {
            String index = source.text("index.json");
            // Only a strictly higher version is downloaded. An equal or lower one keeps the
            // current catalog.
            if (Events.version(index) > events.version()) {
                Map<String, String> files = new LinkedHashMap<>();
                // Each body is kept while parse checks it. A network or validation error throws
                // here, before anything is written.
                Events.Catalog checked = Events.parse(index, name -> {
                    String body = source.text(name);
                    files.put(name, body);
                    return body;
                });
                for (Map.Entry<String, String> entry : files.entrySet()) {
                    storage.write(DIR + entry.getKey(), entry.getValue());   // erst alles, dann der Index
                }
                // The new index reaches storage only after all of its category files have been
                // written.
                storage.write(DIR + "index.json", index);
                events.set(checked);
                status = "✓ Neue Ereignisse geladen (Version " + checked.version
                        + ", " + checked.events.size() + " Ereignisse)";
            } else {
                status = "✓ Du hast die neuesten Ereignisse (Version " + events.version() + ")";
            }
        } catch (Exception e) {
            status = "Keine Verbindung – ist der Fernseher im Internet?";
        } finally {
            // Runs after errors too, so busy never stays stuck and the room always sees the final
            // status.
            busy = false;
            room.touch();
        }
    }
}
