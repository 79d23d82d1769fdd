package io.github.beltatec.schlaukopf;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Der Ortskatalog unter {@code orte/}.
 *
 * Prüft {@code index.json} und zieht bei neuerer Version alle Teile des Katalogs nach.
 */
final class PlaceUpdater {
    /** Ordner der Ortspakete im Speicher. */
    static final String DIR = "orte/";
    /** Download-Adresse der Ortspakete. */
    static final String BASE = Net.CDN + "orte/";

    static volatile boolean busy;
    static volatile String status = "";

    private PlaceUpdater() {
    }

    static Places.Catalog load(Storage storage) {
        String text = storage.read(DIR + "index.json");
        if (text == null) return Places.EMPTY;
        try {
            // Each part named in the index is read from storage. Any read or parse error yields
            // the empty catalog.
            return Places.parse(text, name -> storage.read(DIR + name));
        } catch (IOException | RuntimeException e) {
            return Places.EMPTY;
        }
    }

    static void check(Storage storage, Places places, Room room, TopicUpdater.Source source) {
        if (busy) return;
        busy = true;
        status = "Suche nach neuen Orten …";
        room.touch();
        try {
            String indexText = source.text("index.json");
            // If the version is not newer, only the index was fetched.
            if (Places.version(indexText) <= places.version()) {
                status = "✓ Du hast die neuesten Orte (Version " + places.version() + ")";
                return;
            }
            Map<String, String> fetched = new LinkedHashMap<>();
            // Parsing downloads each part through the source and keeps its text for saving.
            Places.Catalog catalog = Places.parse(indexText, name -> {
                String text = source.text(name);
                fetched.put(name, text);
                return text;
            });
            /* Erst nachdem alles heruntergeladen und gelesen ist, wird gespeichert – sonst
             bliebe bei einem Abbruch ein halber Katalog auf der Platte. */
            for (Map.Entry<String, String> part : fetched.entrySet()) {
                storage.write(DIR + part.getKey(), part.getValue());
            }
            // The index is written last, after all its parts.
            storage.write(DIR + "index.json", indexText);
            places.set(catalog);
            status = "✓ Neue Orte geladen (Version " + catalog.version + ", "
                    + catalog.places.size() + " Fragen)";
        } catch (Exception e) {
            status = "Keine Verbindung – ist der Fernseher im Internet?";
        } finally {
            busy = false;
            room.touch();
        }
    }

    /** Quelle im CDN; der Minutenstempel wird beim Anlegen der Quelle einmal festgelegt. */
    static TopicUpdater.Source cdn() {
        // One stamp for every file of a check, so all parts are requested with the same query.
        String stamp = "?t=" + System.currentTimeMillis() / 60_000L;
        return name -> Net.text(BASE + name + stamp);
    }
}
