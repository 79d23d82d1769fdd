/*
 * Manages the riddle game: parse turns a manifest and the files it names into a checked Catalog,
 * set installs that catalog and indexes its riddles by id, and draw picks random riddles that are
 * neither played nor reported. The played, reported and too-hard id collections and the play
 * counter live in memory and, when a Storage is given, are read in the constructor and rewritten
 * after every change. All instance methods are synchronized on the same object, so draws, reports
 * and catalog swaps do not interleave.
 */
package io.github.beltatec.schlaukopf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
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
 * Verwaltet die Rätsel: lädt den Katalog, zieht zufällig ungespielte Rätsel und merkt sich
 * gespielte, gemeldete und als zu schwer markierte Rätsel im Speicher.
 */
public final class Riddles {
    /** Anzahl der Hinweise, die jedes Rätsel haben muss. */
    static final int CLUES = 7;
    /**
     * Pattern an id must match completely after trimming, e.g. "ink-0042" or "ink-12345";
     * "ink-123" fails because it has only three digits.
     */
    static final String ID = "ink-[0-9]{4,}";
    /**
     * Names under which the Storage keeps played ids, the play counter, reported ids and too-hard
     * reports.
     */
    static final String USED = "raetsel-gespielt.txt";
    static final String PLAYS = "raetsel-gezaehlt.txt";
    static final String REPORTED = "raetsel-gemeldet.txt";
    static final String TOO_HARD = "raetsel-zu-schwer.txt";
    /**
     * Catalog in use until set is called: version 0, no files, no riddles, so total and remaining
     * return 0 and draw returns null.
     */
    static final Catalog EMPTY = new Catalog(0, new ArrayList<>(), new ArrayList<>());

    private final Storage storage;
    private final Random random;
    private final Map<String, Riddle> byId = new LinkedHashMap<>();
    private final Set<String> used = new LinkedHashSet<>();
    /**
     * Counts every draw and is not reset when a round starts over or when resetPlayed clears the
     * played ids.
     */
    private int plays;
    private final Set<String> reported = new LinkedHashSet<>();
    /** Ein Eintrag pro Meldung; Mehrfachmeldungen bleiben erhalten und werden gezählt. */
    private final List<String> tooHard = new ArrayList<>();
    private Catalog catalog = EMPTY;

    /**
     * With a null storage nothing is loaded or saved, and all state lives only as long as this
     * object.
     */
    public Riddles(Storage storage, Random random) {
        this.storage = storage;
        this.random = random;
        if (storage != null) {
            used.addAll(storage.lines(USED));
            plays = storage.number(PLAYS, used.size());
            reported.addAll(storage.lines(REPORTED));
            tooHard.addAll(storage.lines(TOO_HARD));
        }
    }

    /**
     * Built only by riddle(), which passes fresh lists, so the unmodifiable views cannot be
     * changed through another reference.
     */
    public static final class Riddle {
        public final String id, category, answer, info;
        public final List<String> also, clues;

        /** Schwierigkeitsstufe von 1 bis 3. */
        public final int level;

        Riddle(String id, String category, String answer, List<String> also,
               List<String> clues, String info, int level) {
            this.id = id;
            this.category = category;
            this.answer = answer;
            this.also = Collections.unmodifiableList(also);
            this.clues = Collections.unmodifiableList(clues);
            this.info = info;
            this.level = level;
        }
    }

    public static final class Catalog {
        public final int version;
        public final List<String> files;
        public final List<Riddle> riddles;

        Catalog(int version, List<String> files, List<Riddle> riddles) {
            this.version = version;
            this.files = Collections.unmodifiableList(files);
            this.riddles = Collections.unmodifiableList(riddles);
        }
    }

    static int version(String manifest) {
        return io.github.beltatec.schlaukopf.Catalog.version(manifest);
    }

    /** Liest das Manifest und alle darin genannten Dateien und prüft jedes Rätsel. */
    static Catalog parse(String manifest, io.github.beltatec.schlaukopf.Catalog.Files files) throws IOException {
        // Every JSONException from missing keys or wrong types becomes an IOException, so callers
        // handle only one exception type.
        try {
            JSONObject m = new JSONObject(manifest);
            int version = m.getInt("version");
            JSONArray index = m.getJSONArray("dateien");
            List<String> names = new ArrayList<>();
            List<Riddle> riddles = new ArrayList<>();
            // Collects ids across all files, so a clash between two different files is caught as
            // well.
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < index.length(); i++) {
                String name = index.getString(i);
                // Only lowercase letters, digits, underscores and hyphens may come before ".json":
                // "tiere_1.json" passes, "Tiere.json" and "a/b.json" fail.
                if (!name.matches("[a-z0-9_-]+\\.json")) throw new IOException("Ungültiger Dateiname " + name);
                names.add(name);
                String text = files.read(name);
                if (text == null) throw new IOException(name + " fehlt");
                JSONObject file = new JSONObject(text);
                String category = file.getString("kategorie");
                if (Category.byId(category) == null) throw new IOException(name + ": unbekannte Kategorie " + category);
                JSONArray entries = file.getJSONArray("raetsel");
                for (int e = 0; e < entries.length(); e++) {
                    Riddle riddle = riddle(entries.getJSONObject(e), category);
                    // Any invalid entry stops the whole parse, so no partial catalog is ever
                    // returned.
                    if (!ids.add(riddle.id)) throw new IOException("Die ID " + riddle.id + " gibt es doppelt");
                    riddles.add(riddle);
                }
            }
            return new Catalog(version, names, riddles);
        } catch (JSONException e) {
            throw new IOException("Rätselliste ist kaputt: " + e.getMessage());
        }
    }

    /**
     * Short keys: "a" answer, "i" info sentence, "s" level (2 when absent), "h" clues, "w"
     * optional alternative answers. Values are trimmed before the checks, so whitespace-only text
     * counts as empty.
     */
    private static Riddle riddle(JSONObject r, String category) throws JSONException, IOException {
        String id = r.getString("id").trim();
        String answer = r.getString("a").trim();
        String info = r.optString("i", "").trim();
        int level = r.optInt("s", 2);
        if (!id.matches(ID)) throw new IOException("Ungültige ID " + id);
        if (answer.isEmpty()) throw new IOException(id + ": Lösung fehlt");
        if (info.isEmpty()) throw new IOException(id + ": Satz zum Weiterwissen fehlt");
        if (level < 1 || level > 3) throw new IOException(id + ": ungültige Stufe");
        JSONArray hints = r.getJSONArray("h");
        if (hints.length() != CLUES) throw new IOException(id + ": " + hints.length()
                + " Hinweise, es müssen " + CLUES + " sein");
        List<String> clues = new ArrayList<>();
        for (int i = 0; i < hints.length(); i++) {
            String clue = hints.getString(i).trim();
            if (clue.isEmpty()) throw new IOException(id + ": Hinweis " + (i + 1) + " ist leer");
            clues.add(clue);
        }
        List<String> also = new ArrayList<>();
        JSONArray variants = r.optJSONArray("w");
        // Unlike clues, empty alternative answers are silently dropped instead of failing.
        for (int i = 0; variants != null && i < variants.length(); i++) {
            String variant = variants.getString(i).trim();
            if (!variant.isEmpty()) also.add(variant);
        }
        return new Riddle(id, category, answer, also, clues, info, level);
    }

    /**
     * Played, reported and too-hard ids are kept across catalog swaps, so ids the new catalog
     * lacks stay stored but are ignored by the counting and drawing methods.
     */
    public synchronized void set(Catalog catalog) {
        this.catalog = catalog;
        byId.clear();
        for (Riddle riddle : catalog.riddles) byId.put(riddle.id, riddle);
    }

    public synchronized int version() { return catalog.version; }
    /** Zählt die nicht gemeldeten Rätsel. */
    public synchronized int total() {
        int n = 0;
        // Only catalog ids are counted, so reported ids unknown to the catalog do not lower the
        // total.
        for (String id : byId.keySet()) if (!reported.contains(id)) n++;
        return n;
    }
    /** Zählt die nicht gemeldeten Rätsel, die noch nicht gespielt wurden. */
    public synchronized int remaining() {
        int n = 0;
        for (String id : byId.keySet()) if (!reported.contains(id) && !used.contains(id)) n++;
        return n;
    }

    /** Zieht zufällig ein ungespieltes, nicht gemeldetes Rätsel; sind alle gespielt, beginnt die Runde von vorn. */
    public synchronized Riddle draw() {
        List<Riddle> open = new ArrayList<>();
        for (Riddle r : byId.values()) {
            if (!used.contains(r.id) && !reported.contains(r.id)) open.add(r);
        }
        if (open.isEmpty()) {
            used.clear();
            for (Riddle r : byId.values()) if (!reported.contains(r.id)) open.add(r);
            if (open.isEmpty()) return null;
        }
        // Here open is never empty, so nextInt gets a positive bound.
        Riddle pick = open.get(random.nextInt(open.size()));
        used.add(pick.id);
        plays++;
        // The played set and the counter are saved after every draw, so a restart continues the
        // current round.
        if (storage != null) {
            storage.writeLines(USED, used);
            storage.writeQuietly(PLAYS, Integer.toString(plays));
        }
        return pick;
    }

    public synchronized int plays() { return plays; }
    public synchronized Riddle byId(String id) { return id == null ? null : byId.get(id); }

    /** Nimmt das Rätsel aus dem Spiel. */
    public synchronized void report(String id) {
        // The file is rewritten only when the set actually changed, so reporting the same id twice
        // writes once.
        if (reported.add(id) && storage != null) storage.writeLines(REPORTED, reported);
    }

    public synchronized void unreport(String id) {
        if (reported.remove(id) && storage != null) storage.writeLines(REPORTED, reported);
    }

    /**
     * Results follow the order in which riddles were reported, since the set keeps insertion
     * order.
     */
    public synchronized List<Riddle> reported() {
        List<Riddle> out = new ArrayList<>();
        for (String id : reported) {
            Riddle r = byId.get(id);
            // Rätsel, die der Katalog nicht mehr kennt, werden übersprungen.
            if (r != null) out.add(r);
        }
        return Collections.unmodifiableList(out);
    }

    /** Merkt eine Meldung „zu schwer"; jede Meldung zählt einzeln. */
    public synchronized void tooHard(String id) {
        // Duplicates are kept on purpose, and the file is rewritten with the full list after every
        // report.
        tooHard.add(id);
        if (storage != null) storage.writeLines(TOO_HARD, tooHard);
    }

    /** Je Rätsel id, Lösung (oder id, falls unbekannt) und Anzahl, absteigend nach Anzahl. */
    public synchronized List<String[]> tooHard() {
        Map<String, Integer> count = new LinkedHashMap<>();
        for (String id : tooHard) count.merge(id, 1, Integer::sum);
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(count.entrySet());
        sorted.sort((a, b) -> b.getValue() - a.getValue());
        List<String[]> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : sorted) {
            Riddle r = byId.get(e.getKey());
            // Each array is {id, answer or id when the catalog no longer knows it, count as text}.
            out.add(new String[]{e.getKey(), r == null ? e.getKey() : r.answer, String.valueOf(e.getValue())});
        }
        return out;
    }

    public synchronized void clearTooHard() {
        tooHard.clear();
        if (storage != null) storage.writeLines(TOO_HARD, tooHard);
    }

    /** Vergisst, welche Rätsel gespielt wurden; der Spielzähler bleibt. */
    public synchronized void resetPlayed() {
        used.clear();
        if (storage != null) storage.writeLines(USED, used);
    }
}
