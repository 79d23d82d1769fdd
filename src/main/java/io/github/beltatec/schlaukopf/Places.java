/*
 * Places parses a JSON index that names place files, each bound to one GeoMap, checks every place
 * and builds an unmodifiable Catalog. set() installs that catalog and indexes its places by id.
 * Play state is loaded from the optional Storage at construction and written back by draw, report,
 * unreport and resetPlayed: the used ids, the reported ids and a play counter. randomLevel weights
 * a level by the places still available, and draw picks from a level chain, freeing the map's used
 * ids once nothing is left. Every instance method that reads or changes this state is
 * synchronized.
 */
package io.github.beltatec.schlaukopf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
 * Die Orte für das Kartenspiel: Katalog, Spielstand und Ziehen.
 */
public final class Places {

    /**
     * Used with String.matches, so the whole trimmed id must fit: one of the three prefixes, a
     * hyphen and exactly four digits, as in "de-0042".
     */
    static final String ID = "(welt|eu|de)-\\d{4}";

    // Dateinamen für den Spielstand.
    static final String USED = "orte-gespielt.txt";
    static final String REPORTED = "orte-gemeldet.txt";
    static final String PLAYS = "orte-gezaehlt.txt";

    /** Ein Ort auf einer Karte, mit Frage und Antwort. */
    public static final class Place {
        public final String id, text, answer, info, country;
        public final GeoMap map;
        public final double lat, lon;
        /** Schwierigkeit 1 … 3. */
        public final int level;

        Place(String id, GeoMap map, String text, String answer, String info,
                double lat, double lon, int level, String country) {
            this.id = id;
            this.map = map;
            this.text = text;
            this.answer = answer;
            this.info = info;
            this.lat = lat;
            this.lon = lon;
            this.level = level;
            this.country = country;
        }
    }

    /** Ein frisch eingelesener Katalog, noch ohne Spielstand. */
    public static final class Catalog {
        public final int version;
        public final List<String> files;
        public final List<Place> places;

        Catalog(int version, List<String> files, List<Place> places) {
            this.version = version;
            this.files = Collections.unmodifiableList(files);
            this.places = Collections.unmodifiableList(places);
        }
    }

    /**
     * Version 0 and no places; it is the catalog in use until set is called.
     */
    static final Catalog EMPTY = new Catalog(
            0, new ArrayList<String>(), new ArrayList<Place>());

    /**
     * Kept in catalog order, so pools and counts walk the places in the order the files list them.
     */
    private Catalog catalog = EMPTY;
    private final Map<String, Place> byId = new LinkedHashMap<>();
    /**
     * Both sets may hold ids the current catalog lacks; such ids are kept and written back, but
     * byId never yields them.
     */
    private final Set<String> used = new LinkedHashSet<>();
    private final Set<String> reported = new LinkedHashSet<>();
    private Map<String, Geo.Country> countries = new HashMap<>();

    /** Die Version eines Index, gelesen wie beim Fragenkatalog. */
    static int version(String json) {
        return io.github.beltatec.schlaukopf.Catalog.version(json);
    }

    /**
     * Liest die Ortslisten, die der Index nennt. Jeder Ort muss auf der Karte liegen,
     * die seine Datei nennt.
     */
    static Catalog parse(String indexJson, io.github.beltatec.schlaukopf.Catalog.Files files)
            throws IOException {
        try {
            JSONObject index = new JSONObject(indexJson);
            int version = index.getInt("version");
            JSONArray fileList = index.getJSONArray("dateien");
            List<String> names = new ArrayList<>();
            List<Place> places = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (int f = 0; f < fileList.length(); f++) {
                String name = fileList.getString(f);
                // Only lowercase letters, digits, underscore and hyphen before ".json" pass, so no
                // path separator reaches files.read.
                if (!name.matches("[a-z0-9_-]+\\.json")) {
                    throw new IOException("Ungültiger Dateiname " + name);
                }
                names.add(name);
                String fileJson = files.read(name);
                // A null from the reader means the listed file is missing and stops the whole
                // parse.
                if (fileJson == null) {
                    throw new IOException(name + " fehlt");
                }
                JSONObject file = new JSONObject(fileJson);
                GeoMap map = GeoMap.byId(file.getString("karte"));
                if (map == null) {
                    throw new IOException(name + ": unbekannte Karte " + file.getString("karte"));
                }
                JSONArray list = file.getJSONArray("orte");
                for (int i = 0; i < list.length(); i++) {
                    Place place = place(list.getJSONObject(i), map);
                    // seen spans all files, so an id repeated in a second file is rejected as
                    // well.
                    if (!seen.add(place.id)) {
                        throw new IOException("Die ID " + place.id + " gibt es doppelt");
                    }
                    places.add(place);
                }
            }
            return new Catalog(version, names, places);
        } catch (JSONException exc) {
            throw new IOException("Ortsliste ist kaputt: " + exc.getMessage());
        }
    }

    private static Place place(JSONObject o, GeoMap map) throws JSONException, IOException {
        String id = o.getString("id").trim();
        if (!id.matches(ID)) {
            throw new IOException("Ungültige ID " + id);
        }
        String text = o.getString("f").trim(), answer = o.getString("a").trim();
        if (text.isEmpty() || answer.isEmpty()) {
            throw new IOException(id + ": Frage oder Antwort fehlt");
        }
        double lat = o.getDouble("lat"), lon = o.getDouble("lon");
        // Comparisons with NaN are always false, so the range checks alone would let NaN through.
        if (Double.isNaN(lat) || lat < -90 || lat > 90
                || Double.isNaN(lon) || lon < -180 || lon > 180) {
            throw new IOException(id + ": ungültige Koordinaten");
        }
        if (!map.shows(lat, lon)) {
            throw new IOException(id + ": liegt nicht auf der Karte " + map.name);
        }
        // A missing "s" means level 2, but a given value outside 1 to 3 is rejected rather than
        // clamped.
        int level = o.optInt("s", 2);
        if (level < 1 || level > 3) {
            throw new IOException(id + ": Schwierigkeit muss 1, 2 oder 3 sein");
        }
        // The country is optional; an empty string is kept, otherwise exactly three capital
        // letters are required.
        String country = o.optString("land", "").trim();
        if (!country.isEmpty() && !country.matches("[A-Z]{3}")) {
            throw new IOException(id + ": ungültiges Land " + country);
        }
        return new Place(id, map, text, answer,
                o.optString("i", "").trim(), lat, lon, level, country);
    }

    private final Storage storage;   // darf null sein
    private final Random random;

    /** Lädt den Spielstand, falls ein Speicher da ist. */
    public Places(Storage storage, Random random) {
        this.storage = storage;
        this.random = random;
        // Without a storage the state starts empty and nothing is ever written.
        if (storage != null) {
            used.addAll(storage.lines(USED));
            plays = storage.number(PLAYS, used.size());
            reported.addAll(storage.lines(REPORTED));
        }
    }

    /**
     * Used and reported ids survive a catalog change; only the id index is rebuilt.
     */
    public synchronized void set(Catalog catalog) {
        this.catalog = catalog;
        byId.clear();
        for (Place place : catalog.places) {
            byId.put(place.id, place);
        }
    }

    /** Die Länder, nach Code. */
    public synchronized void setCountries(Map<String, Geo.Country> countries) {
        this.countries = countries;
    }

    /** Das Land zu einem Code; null ohne Code oder für ein unbekanntes Land. */
    public synchronized Geo.Country country(String code) {
        return code == null || code.isEmpty() ? null : countries.get(code);
    }

    public synchronized int version() {
        return catalog.version;
    }

    /**
     * A null map means any map counts.
     */
    private boolean available(Place place, GeoMap map) {
        return !used.contains(place.id) && !reported.contains(place.id)
                && (map == null || place.map == map);
    }

    /** Alle Orte ohne die gemeldeten. */
    public synchronized int total() {
        return total(null);
    }

    /**
     * Played places still count here; only reported ones are left out.
     */
    public synchronized int total(GeoMap map) {
        int result = 0;
        for (Place place : byId.values()) {
            if (!reported.contains(place.id) && (map == null || place.map == map)) {
                result++;
            }
        }
        return result;
    }

    public synchronized int remaining() {
        return remaining(null);
    }

    public synchronized int remaining(GeoMap map) {
        int result = 0;
        for (Place place : byId.values()) {
            if (available(place, map)) {
                result++;
            }
        }
        return result;
    }

    /** Zufällige Stufe, gewichtet nach den noch verfügbaren Orten dieser Karte. */
    public synchronized int randomLevel(GeoMap map) {
        // Index 0 stays unused; parse only admits levels 1 to 3.
        int[] counts = new int[4];
        for (Place place : byId.values()) {
            if (available(place, map)) {
                counts[place.level]++;
            }
        }
        int total = counts[1] + counts[2] + counts[3];
        if (total == 0) {
            return 2;
        }
        // Example: counts 2, 5 and 3 give total 10; pick 6 fails level 1 (6 ≥ 2), becomes 4, and 4
        // < 5 returns level 2.
        int pick = random.nextInt(total);
        for (int level = 1; level <= 3; level++) {
            if (pick < counts[level]) {
                return level;
            }
            pick -= counts[level];
        }
        // pick is always below total, so the loop returns before this line.
        return 2;
    }

    /** Liefert einen Ort dieser Karte, bevorzugt diese Stufe; wiederholt erst nach Durchlauf. */
    public synchronized Place draw(GeoMap map, int level) {
        List<Place> pool = pool(map, level);
        if (pool.isEmpty()) {
            // Starts a new round only for this map's places, or for all catalog places when map is
            // null; reported places stay out, so the pool can still be empty.
            used.removeIf(id -> byId.containsKey(id)
                    && (map == null || byId.get(id).map == map));
            pool = pool(map, level);
            if (pool.isEmpty()) {
                return null;
            }
        }
        Place picked = pool.get(random.nextInt(pool.size()));
        // The draw is persisted at once, so a restart keeps the used set and counter.
        used.add(picked.id);
        plays++;
        if (storage != null) {
            storage.writeLines(USED, used);
            storage.writeQuietly(PLAYS, Integer.toString(plays));
        }
        return picked;
    }

    private List<Place> pool(GeoMap map, int level) {
        List<Place> pool = new ArrayList<>();
        // Level 2 tries 2, 1, 3; level 1 tries 1, 2, 3; level 3 tries 3, 2, 1; any other value
        // becomes the single entry 0, which matches every level.
        int[] levels = level == 2 ? new int[] {2, 1, 3}
                : level == 1 || level == 3 ? new int[] {level, 2, 4 - level} : new int[] {0};
        for (int wanted : levels) {
            for (Place place : byId.values()) {
                if (available(place, map) && (wanted == 0 || place.level == wanted)) {
                    pool.add(place);
                }
            }
            // The first level with any available place wins; later levels are not added.
            if (!pool.isEmpty()) {
                break;
            }
        }
        return pool;
    }

    private int plays;

    public synchronized int plays() {
        return plays;
    }

    public synchronized Place byId(String id) {
        return id == null ? null : byId.get(id);
    }

    /** Gemeldete Orte kommen nicht mehr dran. */
    public synchronized void report(String id) {
        // Only a real change is written, so reporting the same id twice writes once.
        if (reported.add(id) && storage != null) {
            storage.writeLines(REPORTED, reported);
        }
    }

    public synchronized void unreport(String id) {
        if (reported.remove(id) && storage != null) {
            storage.writeLines(REPORTED, reported);
        }
    }

    /**
     * Reported ids missing from the current catalog are skipped.
     */
    public synchronized List<Place> reported() {
        List<Place> result = new ArrayList<>();
        for (String id : reported) {
            Place place = byId.get(id);
            if (place != null) {
                result.add(place);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Clears the used ids of every map, but plays keeps its count.
     */
    public synchronized void resetPlayed() {
        used.clear();
        if (storage != null) {
            storage.writeLines(USED, used);
        }
    }
}
