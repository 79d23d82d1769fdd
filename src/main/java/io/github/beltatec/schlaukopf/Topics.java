/*
 * Holds the quiz topics and the per-device records kept about them: topics drawn this round, a
 * play count, reported topics, answers to accept and "too hard" votes. parse reads an index JSON
 * that names category files, validates file names, ids, titles and answer counts, and builds an
 * immutable Catalog of Topic and Item objects; set then indexes that catalog by id. draw picks a
 * random topic that is neither used nor reported, and starts a new round once all are used. Each
 * record is mirrored to its own Storage file after every change, and the public instance methods
 * synchronize on the Topics object.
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

public final class Topics {
    /**
     * Inclusive bounds on how many answers one topic may have, checked in topic().
     */
    static final int MIN_ITEMS = 4, MAX_ITEMS = 60;
    /**
     * Three lowercase letters, then one or more hyphen-separated lowercase alphanumeric segments,
     * e.g. "abc-x1-y"; topic() also requires the id to begin with the file's category and a
     * hyphen.
     */
    static final String ID = "[a-z]{3}-[a-z0-9]+(-[a-z0-9]+)*";
    static final String USED = "themen-gespielt.txt", PLAYS = "themen-gezaehlt.txt",
            REPORTED = "themen-gemeldet.txt", ACCEPTED = "themen-anerkannt.txt",
            TOO_HARD = "themen-zu-schwer.txt";
    /**
     * Version 0 with no files or topics; it is the starting catalog and the fallback when loading
     * fails.
     */
    static final Catalog EMPTY = new Catalog(0, new ArrayList<String>(), new ArrayList<Topic>());

    public static final class Topic {
        public final String id, category, title, context, hint, info, asOf;
        public final List<Item> items; final List<String> excluded; final boolean surnames;
        Topic(String id, String category, String title, String context, String hint,
              String info, String asOf, List<Item> items, List<String> excluded,
              boolean surnames) {
            this.id = id; this.category = category; this.title = title;
            this.context = context; this.hint = hint; this.info = info;
            this.asOf = asOf;
            this.items = Collections.unmodifiableList(items);
            this.excluded = Collections.unmodifiableList(excluded);
            this.surnames = surnames;
        }
    }

    public static final class Catalog {
        public final int version; public final List<String> files; public final List<Topic> topics;
        Catalog(int version, List<String> files, List<Topic> topics) {
            this.version = version;
            this.files = Collections.unmodifiableList(files);
            this.topics = Collections.unmodifiableList(topics);
        }
    }

    /**
     * byId keeps catalog order, so draw's pool and the counts follow file order.
     */
    private Catalog catalog = EMPTY;
    private final Map<String, Topic> byId = new LinkedHashMap<>();
    /**
     * used holds the ids drawn in the current round, reported ids are skipped by draw, total and
     * remaining, and each accepted entry is "id", a tab, then the answer.
     */
    private final Set<String> used = new LinkedHashSet<>(), reported = new LinkedHashSet<>(),
            accepted = new LinkedHashSet<>();
    /**
     * A list rather than a set, so repeated votes for one id are each counted.
     */
    private final List<String> tooHard = new ArrayList<>();
    /**
     * plays counts every draw and is stored in its own file, so it keeps growing when used is
     * cleared.
     */
    private final Storage storage; private final Random random; private int plays;

    /**
     * The fully qualified name refers to the package-level Catalog class, which the nested Catalog
     * would otherwise shadow.
     */
    static int version(String json) { return io.github.beltatec.schlaukopf.Catalog.version(json); }

    /**
     * JSON errors are rethrown as IOException, so callers only handle one exception type.
     */
    static Catalog parse(String index, io.github.beltatec.schlaukopf.Catalog.Files files) throws IOException {
        try {
            JSONObject idx = new JSONObject(index);
            int version = idx.getInt("version"); JSONArray names = idx.getJSONArray("dateien");
            List<String> fileNames = new ArrayList<>(); List<Topic> topics = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (int f = 0; f < names.length(); f++) {
                String name = names.getString(f);
                // The pattern allows only lowercase letters, digits, underscore and hyphen before
                // ".json", so a name cannot contain a slash and stays inside the directory it is
                // appended to.
                if (!name.matches("[a-z0-9_-]+\\.json")) throw new IOException("Ungültiger Dateiname " + name);
                fileNames.add(name);
                String text = files.read(name);
                if (text == null) throw new IOException(name + " fehlt");
                JSONObject root = new JSONObject(text); String cat = root.getString("kategorie");
                if (Category.byId(cat) == null) throw new IOException(name + ": unbekannte Kategorie " + cat);
                JSONArray list = root.getJSONArray("themen");
                for (int i = 0; i < list.length(); i++) {
                    Topic topic = topic(list.getJSONObject(i), cat);
                    // seen spans all files, so an id repeated in two different category files is
                    // rejected too.
                    if (!seen.add(topic.id)) throw new IOException("Die ID " + topic.id + " gibt es doppelt");
                    topics.add(topic);
                }
            }
            return new Catalog(version, fileNames, topics);
        } catch (JSONException e) { throw new IOException("Themenliste ist kaputt: " + e.getMessage()); }
    }
    private static Topic topic(JSONObject json, String cat) throws JSONException, IOException {
        String id = json.getString("id").trim(), title = json.getString("t").trim();
        // In a file whose kategorie is "abc", "abc-flags" passes while "abd-flags" fails the
        // prefix check.
        if (!id.matches(ID) || !id.startsWith(cat + "-")) throw new IOException("Ungültige ID " + id);
        if (title.isEmpty()) throw new IOException(id + ": Titel fehlt");
        boolean surnames = json.optBoolean("nn"); JSONArray answers = json.getJSONArray("l");
        if (answers.length() < MIN_ITEMS || answers.length() > MAX_ITEMS)
            throw new IOException(id + ": " + answers.length() + " Lösungen, erlaubt sind " + MIN_ITEMS + " bis " + MAX_ITEMS);
        List<Item> items = new ArrayList<>();
        // Each answer is an array of spellings; spellings keeps every trimmed text, while forms
        // keeps only the distinct normalized ones.
        for (int a = 0; a < answers.length(); a++) {
            JSONArray answer = answers.getJSONArray(a); List<String> spellings = new ArrayList<>();
            Set<String> forms = new LinkedHashSet<>(); String name = null; String shortName = null;
            for (int n = 0; n < answer.length(); n++) {
                String spelling = answer.getString(n).trim();
                // Only the first spelling may carry "Name|Short": "United Kingdom|UK" gives name
                // "United Kingdom" and shortName "UK", and only the name part is kept as a
                // spelling; without a bar, shortName is "".
                if (n == 0) {
                    int bar = spelling.indexOf('|');
                    name = (bar < 0 ? spelling : spelling.substring(0, bar)).trim();
                    shortName = bar < 0 ? "" : spelling.substring(bar + 1).trim();
                    spelling = name;
                }
                String normal = AnswerMatcher.words(spelling);
                // A spelling that normalizes to nothing fails the whole catalog, with the answer
                // counted from 1 in the message.
                if (normal.isEmpty()) throw new IOException(id + ": leere Schreibweise bei Lösung " + (a + 1));
                spellings.add(spelling); forms.add(normal);
            }
            // name stays null when the answer array is empty.
            if (name == null || name.isEmpty()) throw new IOException(id + ": Lösung " + (a + 1) + " hat keinen Namen");
            if (surnames) { // der Nachname allein zählt auch als Lösung
                // Splits only on spaces; a two-word name adds the normalized second word as an
                // extra form, while a one-word name adds nothing.
                String[] parts = name.split("[ ]+");
                String surname = AnswerMatcher.words(parts[parts.length - 1]);
                if (parts.length > 1 && !surname.isEmpty()) forms.add(surname);
            }
            items.add(new Item(name, shortName, spellings, forms));
        }
        // Excluded words are normalized the same way as answers, and any that come out empty are
        // dropped.
        List<String> excluded = new ArrayList<>(); JSONArray oddOne = json.optJSONArray("x");
        for (int i = 0; oddOne != null && i < oddOne.length(); i++) {
            String word = AnswerMatcher.words(oddOne.getString(i));
            if (!word.isEmpty()) excluded.add(word);
        }
        // The optional fields k, h, i and stand default to "".
        return new Topic(id, cat, title, json.optString("k", "").trim(),
                json.optString("h", "").trim(), json.optString("i", "").trim(),
                json.optString("stand", "").trim(), items, excluded, surnames);
    }
    public Topics(Storage storage, Random random) {
        this.storage = storage; this.random = random;
        // With a null storage everything stays in memory; every later write is guarded the same
        // way.
        if (storage != null) {
            used.addAll(storage.lines(USED)); plays = storage.number(PLAYS, used.size());
            reported.addAll(storage.lines(REPORTED));
            accepted.addAll(storage.lines(ACCEPTED)); tooHard.addAll(storage.lines(TOO_HARD));
        }
    }
    /**
     * Records that name ids missing from the new catalog are kept, but total, remaining, draw and
     * reported() ignore them.
     */
    public synchronized void set(Catalog catalog) {
        this.catalog = catalog; byId.clear();
        for (Topic topic : catalog.topics) byId.put(topic.id, topic);
    }
    public synchronized int version() { return catalog.version; }
    public synchronized int total() {
        // gemeldete Themen zählen nicht mit
        int count = 0;
        for (String id : byId.keySet()) if (!reported.contains(id)) count++;
        return count;
    }
    public synchronized int remaining() {
        int count = 0;
        for (String id : byId.keySet()) if (!reported.contains(id) && !used.contains(id)) count++;
        return count;
    }
    /**
     * Example: 10 topics, 2 reported and the other 8 used leave the pool empty, so used is cleared
     * and the pool refilled with the 8 unreported topics. If every topic is reported, it returns
     * null and used stays cleared.
     */
    public synchronized Topic draw() {
        List<Topic> pool = new ArrayList<>();
        for (Topic topic : byId.values()) if (!used.contains(topic.id) && !reported.contains(topic.id)) pool.add(topic);
        if (pool.isEmpty()) {
            used.clear();
            for (Topic topic : byId.values()) if (!reported.contains(topic.id)) pool.add(topic);
            if (pool.isEmpty()) return null;
        }
        // The drawn id becomes part of this round, and both records are saved right away.
        Topic topic = pool.get(random.nextInt(pool.size())); used.add(topic.id); plays++;
        if (storage != null) {
            storage.writeLines(USED, used);
            storage.writeQuietly(PLAYS, Integer.toString(plays));
        }
        return topic;
    }
    public synchronized int plays() { return plays; }
    public synchronized Topic byId(String id) { return id == null ? null : byId.get(id); }
    /** Meldet ein Thema – gemeldete Themen werden nicht mehr gezogen. */
    public synchronized void report(String id) {
        // The file is rewritten only when the set actually changed, so a repeated report costs
        // nothing.
        if (reported.add(id) && storage != null) storage.writeLines(REPORTED, reported);
    }
    public synchronized void unreport(String id) {
        if (reported.remove(id) && storage != null) storage.writeLines(REPORTED, reported);
    }
    /**
     * The result holds only ids present in the current catalog, in the order they were reported.
     */
    public synchronized List<Topic> reported() {
        List<Topic> list = new ArrayList<>();
        for (String id : reported) { Topic t = byId.get(id); if (t != null) list.add(t); }
        return Collections.unmodifiableList(list);
    }
    /** Merkt sich eine Antwort, die als richtig anerkannt werden soll. */
    public synchronized void accept(String id, String answer) {
        // Runs of tabs and line breaks become one space, so the stored "id\tanswer" line splits at
        // the right tab and stays one line; " Rom\n" becomes "Rom".
        String clean = answer.replaceAll("[\\t\\n\\r]+", " ").trim();
        if (clean.isEmpty()) return;
        if (accepted.add(id + '\t' + clean) && storage != null) storage.writeLines(ACCEPTED, accepted);
    }
    public synchronized List<String[]> accepted() {
        List<String[]> list = new ArrayList<>();
        for (String entry : accepted) {
            // Splits at the first tab and skips entries without one; when the id is no longer in
            // the catalog, the title falls back to the id.
            int tab = entry.indexOf('\t'); if (tab < 0) continue;
            String id = entry.substring(0, tab), answer = entry.substring(tab + 1);
            Topic topic = byId.get(id);
            list.add(new String[] { id, topic == null ? id : topic.title, answer });
        }
        return list;
    }
    /** Jede Meldung «zu schwer» wird gezählt. */
    public synchronized void tooHard(String id) {
        tooHard.add(id);
        if (storage != null) storage.writeLines(TOO_HARD, tooHard);
    }
    /**
     * Votes are counted per id and sorted by count, highest first, with ties kept in the order of
     * their first vote; votes a, b, a give {a, title, "2"} then {b, title, "1"}.
     */
    public synchronized List<String[]> tooHard() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String id : tooHard) counts.merge(id, 1, Integer::sum);
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
        sorted.sort((a, b) -> b.getValue() - a.getValue());
        List<String[]> list = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : sorted) {
            Topic topic = byId.get(entry.getKey());
            list.add(new String[] { entry.getKey(), topic == null ? entry.getKey() : topic.title, String.valueOf(entry.getValue()) });
        }
        return list;
    }
    public synchronized void clearAccepted() {
        // The "too hard" votes are cleared together with the accepted answers.
        accepted.clear(); tooHard.clear();
        if (storage != null) { storage.writeLines(ACCEPTED, accepted); storage.writeLines(TOO_HARD, tooHard); }
    }
    public synchronized void resetPlayed() {
        // Only the round is reset; plays keeps its count.
        used.clear(); if (storage != null) storage.writeLines(USED, used);
    }

    public static final class Item {
        public final String name, shortName; public final List<String> spellings;
        final Set<String> forms, keys;
        Item(String name, String shortName, List<String> spellings,
             Set<String> forms) {
            this.name = name; this.shortName = shortName;
            this.spellings = Collections.unmodifiableList(spellings);
            this.forms = Collections.unmodifiableSet(forms);
            Set<String> collapsed = new LinkedHashSet<>();
            // keys are the forms with every space removed, so the form "new york" gives the key
            // "newyork".
            for (String form : forms) collapsed.add(form.replace(" ", ""));
            this.keys = Collections.unmodifiableSet(collapsed);
        }
    }
}
