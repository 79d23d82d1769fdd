package io.github.beltatec.schlaukopf;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lädt den Rätselkatalog aus dem Speicher und zieht neuere aus dem Netz nach.
 */
final class RiddleUpdater {

    static final String BASE = Net.CDN + "raetsel/";

    static final String DIR = "raetsel/";

    /** Läuft schon eine Prüfung? */
    static volatile boolean busy;

    /** Was der Update-Bildschirm gerade zeigt. */
    static volatile String status = "";

    private RiddleUpdater() {
    }

    /** Der gespeicherte Katalog, oder ein leerer. */
    static Riddles.Catalog load(Storage storage) {
        // Same as for questions: no stored index or a broken one gives the empty catalog.
        String json = storage.read(DIR + "index.json");
        if (json == null) {
            return Riddles.EMPTY;
        }
        try {
            return Riddles.parse(json, name -> storage.read(DIR + name));
        } catch (IOException | RuntimeException exc) {
            return Riddles.EMPTY;
        }
    }

    /** Woher {@link #check} die Dateien holt. */
    interface Source {
        /**
         * Lets check read from somewhere other than the net.
         */
        String text(String name) throws IOException;
    }

    /** Die echte Quelle im Netz; der Zeitstempel wechselt jede Minute und umgeht Caches. */
    static Source cdn() {
        // Computed once per cdn() call, so all files of one check share the same timestamp.
        String cacheBuster = "?t=" + System.currentTimeMillis() / 60_000;
        return name -> Net.text(BASE + name + cacheBuster);
    }

    /** Prüft, ob es einen neueren Katalog gibt, und holt dann jede Datei, die der Index nennt. */
    static void check(Storage storage, Riddles riddles, Room room, Source source) {
        if (busy) {
            return;
        }
        busy = true;
        status = "Suche nach neuen Rätseln …";
        room.touch();
        try {
            String indexJson = source.text("index.json");
            // Only a strictly higher version triggers a download.
            if (Riddles.version(indexJson) > riddles.version()) {
                // Erst alles vorhalten, dann speichern: ein halber Stand beim Absturz
                // mittendrin wäre schlimmer als gar keiner.
                Map<String, String> seen = new LinkedHashMap<>();
                // Files are only gathered during parse; nothing is written if any file or entry
                // fails.
                Riddles.Catalog catalog = Riddles.parse(indexJson, name -> {
                    String text = source.text(name);
                    seen.put(name, text);
                    return text;
                });
                for (Map.Entry<String, String> entry : seen.entrySet()) {
                    storage.write(DIR + entry.getKey(), entry.getValue());
                }
                // The index is written last, after every file it names.
                storage.write(DIR + "index.json", indexJson);
                riddles.set(catalog);
                status = "✓ Neue Rätsel geladen (Version "
                        + catalog.version + ", " + catalog.riddles.size() + " Themen)";
            } else {
                status = "✓ Du hast die neuesten Rätsel (Version " + riddles.version() + ")";
            }
        } catch (Exception exc) {
            status = "Keine Verbindung – ist der Fernseher im Internet?";
        } finally {
            busy = false;
            room.touch();
        }
    }
}
