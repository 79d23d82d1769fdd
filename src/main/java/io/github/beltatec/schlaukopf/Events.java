package io.github.beltatec.schlaukopf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Das Reservoir der Zeitstrahl-Ereignisse: der geprüfte Bestand aus dem
 * Zwischenspeicher, die gespielten und gemeldeten Ereignisse und das
 * Auspacken der Runden.
 */
public final class Events {

    /**
     * A round needs 1 start card plus PILE = 16 free events. MIX (5 + 6 + 4) adds up to exactly
     * PILE.
     */
    static final int PILE = 15;
    static final int MIN_YEAR = 1800;
    static final int MAX_YEAR = 2100;
    /**
     * Used with matches(), so the whole ID must fit: "zs-0001" and "zs-12345" pass, "zs-12" does
     * not.
     */
    static final String ID = "zs-[0-9]{4,}";
    static final List<String> CATEGORIES =
            Collections.unmodifiableList(Arrays.asList(
                    "politik", "wissenschaft", "kultur", "sport", "technik"));

    /** Wie viele Karten der Stufen 1, 2 und 3 in den Stapel kommen. */
    static final int[] MIX = {5, 6, 4};

    static final String USED = "zeit-gespielt.txt";
    static final String PLAYS = "zeit-gezaehlt.txt";
    static final String REPORTED = "zeit-gemeldet.txt";

    /** Ein Ereignis aus dem Bestand. */
    public static final class Event {
        public final String id;        // "zs-0001"
        public final String category;
        public final String text;      // die Sache, ohne Jahr
        public final int year;
        public final int level;        // Stufe 1 bis 3

        Event(String id, String category, String text, int year, int level) {
            this.id = id;
            this.category = category;
            this.text = text;
            this.year = year;
            this.level = level;
        }
    }

    /** Der geprüfte Bestand: Version, die Dateien und alle Ereignisse. */
    public static final class Catalog {
        public final int version;
        public final List<String> files;
        public final List<Event> events;

        Catalog(int version, List<String> files, List<Event> events) {
            this.version = version;
            this.files = Collections.unmodifiableList(files);
            this.events = Collections.unmodifiableList(events);
        }
    }

    /**
     * Eine Runde: die Startkarte und der Stapel.
     */
    public static final class Deal {
        public final Event start;
        public final List<Event> pile;

        Deal(Event start, List<Event> pile) {
            this.start = start;
            this.pile = Collections.unmodifiableList(pile);
        }
    }

    /** Die Version ohne den vollen Einlese-Lauf. */
    static int version(String indexJson) {
        // Fully qualified because the nested Catalog class hides the package class of the same
        // name.
        return io.github.beltatec.schlaukopf.Catalog.version(indexJson);
    }

    /**
     * Liest Index und Kategorie-Dateien und prüft sie - restlos, oder gar
     * nicht.
     */
    static Catalog parse(String indexJson, io.github.beltatec.schlaukopf.Catalog.Files files) throws IOException {
        try {
            JSONObject index = new JSONObject(indexJson);
            int version = index.getInt("version");
            JSONArray fileList = index.getJSONArray("dateien");
            List<String> names = new ArrayList<>();
            List<Event> events = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            for (int f = 0; f < fileList.length(); f++) {
                String name = fileList.getString(f);
                // Only lowercase letters, digits, "_" and "-" before ".json". A name can hold no
                // "/" and no further dot, so DIR + name stays in DIR.
                if (!name.matches("[a-z0-9_-]+\\.json")) {
                    throw new IOException("Ungültiger Dateiname " + name);
                }
                names.add(name);
                String body = files.read(name);
                if (body == null) {
                    throw new IOException(name + " fehlt");
                }
                JSONObject doc = new JSONObject(body);
                String category = doc.getString("kategorie");
                if (!CATEGORIES.contains(category)) {
                    throw new IOException(name + ": unbekannte Kategorie " + category);
                }
                JSONArray list = doc.getJSONArray("ereignisse");
                for (int e = 0; e < list.length(); e++) {
                    Event event = event(list.getJSONObject(e), category);
                    // IDs must be unique across all files, not just within one file.
                    if (!ids.add(event.id)) {
                        throw new IOException("Die ID " + event.id + " gibt es doppelt");
                    }
                    events.add(event);
                }
            }
            return new Catalog(version, names, events);
        } catch (JSONException e) {
            // Every JSON error becomes an IOException, so one catch covers both format and content
            // errors.
            throw new IOException("Ereignisliste ist kaputt: " + e.getMessage());
        }
    }

    private static Event event(JSONObject item, String category) throws JSONException, IOException {
        // Trimmed before the checks, so surrounding spaces do not fail the pattern.
        String id = item.getString("id").trim();
        String text = item.getString("t").trim();
        int year = item.getInt("j");
        // A missing or non-numeric "s" gives level 2.
        int level = item.optInt("s", 2);
        if (!id.matches(ID)) {
            throw new IOException("Ungültige ID " + id);
        }
        if (text.isEmpty()) {
            throw new IOException(id + ": Text fehlt");
        }
        // Counted after trimming: 80 characters pass, 81 fail.
        if (text.length() > 80) {
            throw new IOException(id + ": Text ist zu lang");
        }
        if (year < MIN_YEAR || year > MAX_YEAR) {
            throw new IOException(id + ": ungültiges Jahr " + year);
        }
        if (level < 1 || level > 3) {
            throw new IOException(id + ": ungültige Stufe");
        }
        return new Event(id, category, text, year, level);
    }

    /**
     * Starts at version 0, so any index with version 1 or higher counts as newer.
     */
    private Catalog catalog = EMPTY;
    static final Catalog EMPTY = new Catalog(0, new ArrayList<>(), new ArrayList<>());

    private final Map<String, Event> byId = new LinkedHashMap<>();
    private final Set<String> used = new LinkedHashSet<>();       // schon gespielt
    private final Set<String> reported = new LinkedHashSet<>();   // zur Sache gemeldet

    private final Storage storage;
    private final Random random;
    private int plays;

    public Events(Storage storage, Random random) {
        this.storage = storage;
        this.random = random;
        if (storage != null) {
            used.addAll(storage.lines(USED));
            plays = storage.number(PLAYS, used.size());
            reported.addAll(storage.lines(REPORTED));
        }
    }

    /** Setzt einen geprüften Bestand ein. Der Status bleibt. */
    public synchronized void set(Catalog fresh) {
        // used and reported are kept. IDs missing from the new catalog stay in them but are
        // ignored, because every count and pick goes through byId.
        catalog = fresh;
        byId.clear();
        for (Event event : fresh.events) {
            byId.put(event.id, event);
        }
    }

    public synchronized int version() {
        return catalog.version;
    }

    /** Wie viele Ereignisse im Bestand, minus die gemeldeten. */
    public synchronized int total() {
        int n = 0;
        for (String id : byId.keySet()) {
            if (!reported.contains(id)) {
                n++;
            }
        }
        return n;
    }

    /** Wie viele ohne die gespielten dieses Durchgangs noch ziehbar - minus die gemeldeten. */
    public synchronized int remaining() {
        int n = 0;
        for (String id : byId.keySet()) {
            if (!reported.contains(id) && !used.contains(id)) {
                n++;
            }
        }
        return n;
    }

    /** Passt noch eine komplette Runde in den Topf, notfalls nach neuem Mischen? */
    public synchronized boolean canDeal() {
        if (pick(false) != null) {
            return true;
        }
        // Test run with a fresh pass. used is restored before returning, and the lock keeps other
        // threads from seeing it empty.
        Set<String> saved = new LinkedHashSet<>(used);   // Probelauf mit frischem Durchgang, danach zurück
        used.clear();
        boolean fits = pick(false) != null;
        used.addAll(saved);
        return fits;
    }

    /**
     * Packt eine Runde aus. Hat der Durchgang nicht mehr genug, wird neu
     * gemischt - ganz oder gar nicht, nie eine halbe Runde.
     */
    public synchronized Deal deal() {
        // First from the current pass. If that fails, used is cleared and a new pass tried. If
        // that fails too, null is returned and used stays empty.
        Deal deal = pick(true);
        if (deal == null) {
            used.clear();
            deal = pick(true);
            if (deal == null) {
                return null;   // Bestand reicht nicht für eine Runde
            }
        }
        used.add(deal.start.id);
        for (Event event : deal.pile) {
            used.add(event.id);
        }
        // Counts cards, start included: 15 + 1 = 16 per round.
        plays += deal.pile.size() + 1;
        if (storage != null) {
            storage.writeLines(USED, used);
            storage.writeQuietly(PLAYS, Integer.toString(plays));
        }
        return deal;
    }

    public synchronized int plays() {
        return plays;
    }

    /** Zieht eine Runde ohne sie zu markieren. shuffle aus = Reihenfolge, wie sie ist. */
    private Deal pick(boolean shuffle) {
        List<Event> free = new ArrayList<>();
        for (Event event : byId.values()) {
            if (!used.contains(event.id) && !reported.contains(event.id)) {
                free.add(event);
            }
        }
        // Enough events is necessary but not sufficient. The year rule below can still leave the
        // pile short.
        if (free.size() < 1 + PILE) {
            return null;
        }
        if (shuffle) {
            Collections.shuffle(free, random);
        }

        // Die Startkarte: die erste, die nicht schwer ist (Stufe 1 oder 2).
        Set<Integer> years = new HashSet<>();
        Event start = null;
        for (Event event : free) {
            if (event.level <= 2) {
                start = event;
                break;
            }
        }
        if (start == null) {
            start = free.get(0);   // nur schwere Ereignisse übrig
        }
        // The start year is reserved, so all 16 cards of a round have different years.
        years.add(start.year);

        List<Event> pile = new ArrayList<>();
        Set<String> inPile = new HashSet<>();
        inPile.add(start.id);
        // Quotas 5, 6 and 4 for levels 1 to 3. Which events fill them depends on the order of
        // free, which is shuffled for a real deal.
        for (int level = 1; level <= 3; level++) {     // die Stufen nach MIX, jedes Jahr nur einmal
            int quota = MIX[level - 1];
            for (Event event : free) {
                if (quota == 0) {
                    break;
                }
                if (event.level != level || inPile.contains(event.id) || years.contains(event.year)) {
                    continue;
                }
                pile.add(event);
                inPile.add(event.id);
                years.add(event.year);
                quota--;
            }
        }
        // The top-up ignores level but keeps the distinct-year rule.
        for (Event event : free) {
            if (pile.size() >= PILE) {
                break;
            }
            if (inPile.contains(event.id) || years.contains(event.year)) {
                continue;
            }
            pile.add(event);                       // reichen die Quoten nicht, stockt der Rest auf
            inPile.add(event.id);
            years.add(event.year);
        }
        // Many events sharing few years can make this fail even with 16 or more free events.
        if (pile.size() < PILE) {
            return null;
        }
        if (shuffle) {
            // Without this the pile would be ordered by level, with level 1 first.
            Collections.shuffle(pile, random);
        }
        return new Deal(start, pile);
    }

    /** Das Ereignis zu einer ID, sonst null. */
    public synchronized Event byId(String id) {
        return id == null ? null : byId.get(id);
    }

    /** Die Sache zu einem Ereignis melden. */
    public synchronized void report(String id) {
        // Writes only when the set changed, so a repeated report costs no file write.
        if (reported.add(id) && storage != null) {
            storage.writeLines(REPORTED, reported);
        }
    }

    /** Die Meldung zu einem Ereignis zurücknehmen. */
    public synchronized void unreport(String id) {
        if (reported.remove(id) && storage != null) {
            storage.writeLines(REPORTED, reported);
        }
    }

    /** Die gemeldeten Ereignisse, die im Bestand stehen. */
    public synchronized List<Event> reported() {
        List<Event> result = new ArrayList<>();
        // Reported IDs missing from the current catalog are skipped but stay reported.
        for (String id : reported) {
            Event event = byId.get(id);
            if (event != null) {
                result.add(event);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /** Die Liste der gespielten Ereignisse löschen (die gemeldeten bleiben gemeldet). */
    public synchronized void resetPlayed() {
        used.clear();
        if (storage != null) {
            storage.writeLines(USED, used);
        }
    }
}
