package io.github.beltatec.schlaukopf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Der Bestand der Personenquiz: das Verzeichnis aus {@code personen.json} und welche
 * Gesichter in dieser Runde schon drangekommen sind.
 *
 * {@value #REPORTED} listet Gesichter, die gemeldet wurden und nicht mehr gelost werden.
 */
public final class People {
    /** Dateien im Speicherordner des Fernsehers. */
    static final String USED = "personen-gespielt.txt";

    /**
     * Stores the total number of draws as text.
     */
    static final String PLAYS = "personen-gezaehlt.txt";

    /**
     * Stores one reported id per line; this list survives round resets.
     */
    static final String REPORTED = "personen-gemeldet.txt";

    /** Bereits gelost. Erst wenn jedes sichtbare dran war, startet die nächste Runde. */
    private final Set<String> used = new LinkedHashSet<>();
    /** Anzahl aller Ziehungen; bleibt beim Runden-Reset erhalten. */
    private int plays;

    /** Gemeldete Gesichter – dauerhaft, unabhängig von der Runden-Liste. */
    private final Set<String> reported = new LinkedHashSet<>();

    public static final class Person {
        public final String id;
        public final String name;
        public final String info;
        /** Dateiname im Bilderpaket. */
        public final String image;
        /** Bildnachweis. */
        public final String credit;

        Person(String id, String name, String info, String image, String credit) {
            this.id = id;
            this.name = name;
            this.info = info;
            this.image = image;
            this.credit = credit;
        }
    }

    private final Map<String, Person> byId = new LinkedHashMap<>();
    private final Storage storage;
    private final Random random;
    private int version;

    public People(Storage storage, Random random) {
        this.storage = storage;
        this.random = random;
        // Without storage, everything stays in memory and nothing is written.
        if (storage != null) {
            used.addAll(storage.lines(USED));
            // If no count is saved yet, plays starts at the number of already used faces.
            plays = storage.number(PLAYS, used.size());
            reported.addAll(storage.lines(REPORTED));
        }
    }

    /**
     * Liest ein Verzeichnis. Einträge ohne Pflichtfeld, mit ungültigem Bildnamen oder mit
     * doppelter Kennung fallen still weg; die übrigen bleiben erhalten.
     */
    static List<Person> parse(String text) throws JSONException {
        JSONArray array = new JSONObject(text).getJSONArray("personen");
        List<Person> out = new ArrayList<>();
        Set<String> ids = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            String id = entry.optString("id");
            String name = entry.optString("name").trim();
            String image = entry.optString("b");
            String credit = entry.optString("q").trim();
            // Only name and credit are trimmed, not id. The image pattern allows only lowercase
            // letters, digits, _ and -, so there is no folder part. With a duplicate id, the first
            // entry wins, because ids.add returns false for later ones.
            if (id.isEmpty() || name.isEmpty() || credit.isEmpty()
                    || !image.matches(Catalog.IMAGE_NAME) || !ids.add(id)) {
                continue;
            }
            out.add(new Person(id, name, entry.optString("info"), image, credit));
        }
        return out;
    }

    static int version(String text) throws JSONException {
        return new JSONObject(text).optInt("version");
    }

    /**
     * Übernimmt einen geprüften Bestand. Runden-Liste, Zähler und Sperrliste bleiben erhalten.
     */
    public synchronized void set(List<Person> people, int version) {
        // Used and reported ids not in the new set stay stored, but every count and draw ignores
        // them.
        byId.clear();
        for (Person person : people) {
            byId.put(person.id, person);
        }
        this.version = version;
    }

    public synchronized boolean installed() {
        return !byId.isEmpty();
    }

    public synchronized int version() {
        return version;
    }

    public synchronized int total() {
        int count = 0;
        for (String id : byId.keySet()) {
            if (!reported.contains(id)) count++;
        }
        return count;
    }

    public synchronized int remaining() {
        int count = 0;
        for (String id : byId.keySet()) {
            if (!reported.contains(id) && !used.contains(id)) count++;
        }
        return count;
    }

    /**
     * Lost eine noch nicht gespielte, nicht gemeldete Person. Sind alle durch, beginnt eine
     * neue Runde; ohne verfügbare Person ergibt sich null.
     */
    public synchronized Person draw() {
        List<Person> candidates = new ArrayList<>();
        for (Person person : byId.values()) {
            if (!used.contains(person.id) && !reported.contains(person.id)) candidates.add(person);
        }
        // Every visible face was used, so a new round starts. Reported faces stay excluded, and if
        // all are reported the result is null even though used was cleared.
        if (candidates.isEmpty()) {
            used.clear();
            for (Person person : byId.values()) {
                if (!reported.contains(person.id)) candidates.add(person);
            }
            if (candidates.isEmpty()) return null;
        }
        // The list is non-empty here, so nextInt gets a positive bound.
        Person drawn = candidates.get(random.nextInt(candidates.size()));
        used.add(drawn.id);
        plays++;
        if (storage != null) {
            // Saved after every draw so the round and the counter survive a restart.
            storage.writeLines(USED, used);
            storage.writeQuietly(PLAYS, Integer.toString(plays));
        }
        return drawn;
    }

    public synchronized int plays() {
        return plays;
    }

    public synchronized Person byId(String id) {
        return id == null ? null : byId.get(id);
    }

    /** Nimmt ein Gesicht dauerhaft aus dem Umlauf. */
    public synchronized void report(String id) {
        // add returns false for an id already reported, so the file is written only when something
        // changes.
        if (reported.add(id) && storage != null) {
            storage.writeLines(REPORTED, reported);
        }
    }

    /** Nimmt eine Sperre zurück. */
    public synchronized void unreport(String id) {
        if (reported.remove(id) && storage != null) {
            storage.writeLines(REPORTED, reported);
        }
    }

    /**
     * Lists only reported ids that exist in the current set.
     */
    public synchronized List<Person> reported() {
        List<Person> out = new ArrayList<>();
        for (String id : reported) {
            Person person = byId.get(id);
            if (person != null) out.add(person);
        }
        return Collections.unmodifiableList(out);
    }

    /** Setzt die Runde zurück; die Sperrliste bleibt. */
    public synchronized void resetPlayed() {
        used.clear();
        if (storage != null) storage.writeLines(USED, used);
    }
}
