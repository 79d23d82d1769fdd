package io.github.beltatec.schlaukopf;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holt die Finalfragen von der CDN: ein Bestand wird nur übernommen, wenn
 * seine Versionsnummer neuer ist.
 */
final class FinaleUpdater {

    static final String BASE = Net.CDN + "finale/";

    /** Wahr, solange eine Nachschau läuft. */
    static volatile boolean busy = false;

    /** Lesbarer Stand der letzten Nachschau. */
    static volatile String status = "";

    private FinaleUpdater() { }

    /** Die Versionsnummer eines Finalfragen-Blocks. 0 ohne oder bei Schrott. */
    static int version(String json) {
        // Null, malformed JSON and a missing "version" all give 0, which is never newer than a
        // loaded bank.
        if (json == null) {
            return 0;
        }
        try {
            return new JSONObject(json).optInt("version");
        } catch (JSONException e) {
            return 0;
        }
    }

    /** Die CDN, mit Minuten-Zeitstempel gegen Zwischenspeicher. */
    static TopicUpdater.Source cdn() {
        // The same minute stamp as the event files, so requests within one minute share a URL.
        String cacheBuster = "?t=" + System.currentTimeMillis() / 60000;
        return name -> Net.text(BASE + name + cacheBuster);
    }

    /**
     * Prüft jeden Finalbestand. Bleibt nach dem Laden einer neueren Fassung
     * keine gültige Frage übrig, wird der gespeicherte Bestand wieder geladen.
     */
    static void check(Storage storage, Room room, TopicUpdater.Source source) {
        if (busy) {
            return;               // schon am Werk
        }
        busy = true;
        status = "Suche nach neuen Finalfragen …";
        room.touch();
        try {
            int failed = 0;
            int updated = 0;
            for (String mode : Room.FINALES) {
                FinalBank finale = room.finale(mode);
                String file = Room.finaleFile(mode);
                String json;
                try {
                    json = source.text(mode + ".json");
                } catch (IOException e) {
                    failed++;
                    continue;
                }
                // Equal versions are skipped. A bank at version 0 takes any positive version.
                if (version(json) <= finale.version()) {
                    continue;
                }
                finale.load(json);
                // load() leaves total 0 when nothing valid is left. The stored copy is reloaded
                // and not overwritten.
                if (finale.total() == 0) {
                    finale.load(storage.read(file));   // gespeicherten Bestand wieder laden
                } else {
                    storage.write(file, json);
                    updated++;
                }
            }
            // Every bank unreachable is treated as no connection at all.
            if (failed == Room.FINALES.length) {
                status = "Keine Verbindung – ist der Fernseher im Internet?";
            } else if (updated > 0) {
                status = "✓ Neue Finalfragen geladen" + (failed > 0 ? " (nicht alle erreichbar)" : "");
            } else if (failed > 0) {
                status = "Finalfragen: nicht alle erreichbar";
            } else {
                status = "✓ Du hast die neuesten Finalfragen";
            }
        } catch (Exception e) {
            status = "Keine Verbindung – ist der Fernseher im Internet?";
        } finally {
            busy = false;
            room.touch();
        }
    }
}
