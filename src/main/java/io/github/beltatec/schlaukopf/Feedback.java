package io.github.beltatec.schlaukopf;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rückmeldungen zu Fragen: wie oft gestellt, wie oft richtig beantwortet,
 * wie oft als leicht oder schwer bewertet. Nach jeder Änderung gespeichert.
 */
public final class Feedback {

    static final String FILE = "rueckmeldungen.json";

    /** Die Stimmen zu einer Frage. */
    public static final class Entry {
        /** Wie oft sie gestellt wurde, wie oft richtig geraten. */
        public int asked;
        public int right;

        /** Für wie leicht / wie schwer gehalten. */
        public int easy;
        public int hard;
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final Storage storage;

    public Feedback(Storage storage) {
        this.storage = storage;
        // Nicht lesbar heißt leere Liste.
        String text = storage.read(FILE);
        if (text == null) {
            return;
        }
        try {
            JSONObject file = new JSONObject(text);
            Iterator<String> ids = file.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                // Throws if a value is not an object. Entries read before that point stay and the
                // rest are dropped.
                JSONObject stored = file.getJSONObject(id);
                Entry entry = new Entry();
                // Missing keys read as 0. The short keys g, r, l and s must match those written in
                // save().
                entry.asked = stored.optInt("g");
                entry.right = stored.optInt("r");
                entry.easy = stored.optInt("l");
                entry.hard = stored.optInt("s");
                entries.put(id, entry);
            }
        } catch (JSONException e) {
            // Eine kaputte Datei wird übergangen.
        }
    }

    private Entry entry(String id) {
        Entry entry = entries.get(id);
        if (entry == null) {
            entry = new Entry();
            entries.put(id, entry);
        }
        return entry;
    }

    /** Eine Antwort: gestellt und, wenn richtig, richtig gezählt. */
    public synchronized void answered(String id, boolean wasRight) {
        Entry entry = entry(id);
        entry.asked++;
        if (wasRight) {
            entry.right++;
        }
        // Every answer rewrites the whole file.
        save();
    }

    /** Eine Stimme: "easy" oder "hard"; anderes zählt nicht. */
    public synchronized void rate(String id, String votedFor) {
        Entry entry = entry(id);
        // Case-sensitive: "Easy" counts nothing, yet the entry is still created and saved with
        // zeros.
        if ("easy".equals(votedFor)) {
            entry.easy++;
        }
        if ("hard".equals(votedFor)) {
            entry.hard++;
        }
        save();
    }

    /** Eine Kopie der Liste, damit der Aufrufer nichts am Bestand dreht. */
    public synchronized Map<String, Entry> all() {
        // The map is new, but the Entry objects in it are the same mutable instances.
        return new LinkedHashMap<>(entries);
    }

    public synchronized int ratings() {
        int total = 0;
        for (Entry entry : entries.values()) {
            total += entry.easy + entry.hard;
        }
        return total;
    }

    public synchronized void reset() {
        entries.clear();
        save();
    }

    private void save() {
        try {
            JSONObject file = new JSONObject();
            for (Map.Entry<String, Entry> mapped : entries.entrySet()) {
                Entry entry = mapped.getValue();
                file.put(mapped.getKey(), new JSONObject()
                        .put("g", entry.asked)
                        .put("r", entry.right)
                        .put("l", entry.easy)
                        .put("s", entry.hard));
            }
            storage.writeQuietly(FILE, file.toString());
        } catch (JSONException e) {
            // Tritt bei ganzen Zahlen nicht ein.
        }
    }
}
