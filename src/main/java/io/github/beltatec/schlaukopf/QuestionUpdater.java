package io.github.beltatec.schlaukopf;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lädt den Fragenkatalog und die Bilder der Bildfragen aus dem Netz und legt sie im
 * Speicher ab.
 */
final class QuestionUpdater {

    static final String BASE = Net.CDN + "fragen/";

    /** Relativ zum Speicher. */
    static final String DIR = "fragen/";

    /** Läuft schon eine Prüfung? Ein Doppelklick soll nicht zwei starten. */
    static volatile boolean busy;

    /** Läuft das Bilderladen schon? */
    static volatile boolean loadingPictures;

    /** Was der Bildschirm zur Fragenprüfung zeigt. */
    static volatile String status = "";

    /** Fortschritt beim Bilderladen. */
    static volatile String pictureStatus = "";

    /** Welche Bilder schon im Ordner liegen; von {@link #scan} gefüllt. */
    private static final Set<String> present = Collections.synchronizedSet(new HashSet<>());

    private QuestionUpdater() {
    }

    /** Der gespeicherte Katalog, oder ein leerer. */
    static Catalog load(Storage storage) {
        // Null means no catalog has been stored yet.
        String json = storage.read(DIR + "index.json");
        if (json == null) {
            return Catalog.EMPTY;
        }
        try {
            // RuntimeException is caught as well, so any parse failure leads to the empty catalog.
            return Catalog.parse(json, name -> storage.read(DIR + name));
        } catch (IOException | RuntimeException exc) {
            // Kaputt gespeichert: leerer Katalog statt Absturz beim Start.
            return Catalog.EMPTY;
        }
    }

    /** Liest, welche Bilder schon im Ordner liegen. */
    static void scan(Storage storage) {
        // Cleared first, so files deleted since the last scan no longer count.
        present.clear();
        String[] files = storage.file(DIR + "bilder").list();
        // File.list gives null when the folder does not exist yet.
        if (files == null) {
            return;
        }
        for (String name : files) {
            if (!name.endsWith(".tmp")) {  // halb geschriebene Datei
                present.add(name);
            }
        }
    }

    /** Liegt das Bild schon im Ordner? */
    static boolean has(String name) {
        return present.contains(name);
    }

    /** Lädt die Bilder, die der Ordner noch nicht hat. */
    static void pictures(Storage storage, QuestionBank bank, Room room) {
        if (loadingPictures) {
            return;
        }
        loadingPictures = true;
        try {
            List<String> missing = bank.missingPictures();
            int total = bank.picturesTotal();
            // Starts at the images already there. Example: 40 in total with 25 missing shows "15
            // von 40" first.
            int have = total - missing.size();
            for (String name : missing) {
                pictureStatus = "Lade Bilder für die Bildfragen … " + have + " von " + total;
                // A repaint is triggered on every tenth image, not on each one.
                if (have % 10 == 0) {
                    room.touch();   // damit der Bildschirm nicht stehenbleibt
                }
                storage.writeBytes(DIR + "bilder/" + name, Net.bytes(BASE + "bilder/" + name));
                // Marked right after each write, so images loaded before a failed download still
                // count.
                present.add(name);
                have++;
            }
            // Stays empty if nothing was missing.
            pictureStatus = missing.isEmpty() ? "" : "✓ Alle " + total + " Bilder geladen";
        } catch (Exception exc) {
            // Bildfragen gibt es dann einfach noch keine — das Spiel bleibt brauchbar.
            pictureStatus = "Bilder: keine Verbindung. „Alles aktualisieren“ lädt den Rest.";
        } finally {
            loadingPictures = false;
            room.touch();
        }
    }

    /** Prüft, ob es einen neueren Katalog gibt, und holt dann jede Datei, die der Index nennt. */
    static void check(Storage storage, QuestionBank bank, Room room) {
        if (busy) {
            return;
        }
        busy = true;
        status = "Suche nach neuen Fragen …";
        room.touch();
        try {
            // Minute resolution: the URL stays the same within a minute and changes after it.
            // Index and lists use the same value.
            String cacheBuster = "?t=" + System.currentTimeMillis() / 60_000;
            String indexJson = Net.text(BASE + "index.json" + cacheBuster);
            // Only a strictly higher version triggers a download; an equal or lower one keeps the
            // stored catalog.
            if (Catalog.version(indexJson) > bank.version()) {
                // Zuerst ganz holen, dann erst speichern: ein halber Stand beim Absturz
                // mittendrin wäre schlimmer als gar keiner.
                Map<String, String> seen = new LinkedHashMap<>();
                // parse fetches each list through this lambda and the text is kept. Nothing is
                // written unless the whole parse succeeds.
                Catalog catalog = Catalog.parse(indexJson, name -> {
                    String text = Net.text(BASE + name + cacheBuster);
                    seen.put(name, text);
                    return text;
                });
                for (Map.Entry<String, String> entry : seen.entrySet()) {
                    storage.write(DIR + entry.getKey(), entry.getValue());
                }
                // The index is written last, after every list file it names.
                storage.write(DIR + "index.json", indexJson);
                // The bank switches only after everything is stored.
                bank.setCatalog(catalog);
                status = "✓ Neue Fragen geladen (Version "
                        + catalog.version + ", " + catalog.questions.size() + " Fragen)";
            } else {
                status = "✓ Du hast die neuesten Fragen (Version " + bank.version() + ")";
            }
        } catch (Exception exc) {
            status = "Keine Verbindung – ist der Fernseher im Internet?";
        } finally {
            busy = false;
            room.touch();
        }
    }
}
