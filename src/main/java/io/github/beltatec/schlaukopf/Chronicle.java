/*
 * Records quiz evenings and keeps a lasting chronicle in chronik.json through Storage, holding a
 * game list, player profiles, records, party totals and at most one captured evening. Callers feed
 * observe the current Mode state again and again; while a game runs it adds rows to an in-memory
 * score curve (line, lineIds), and when the game ends it builds a pending record with entrants,
 * curve and awards, saved under "offen". commit, called from begin or when a new "wer-weiss-mehr"
 * game starts, adds the pending evening to profiles, rivalries, records and party totals, then
 * stores it without the curve. All non-private methods are synchronized because they share these
 * fields.
 */
package io.github.beltatec.schlaukopf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profilbuch und Spielchronik (chronik.json).
 *
 * Zeichnet einen Abend auf, solange er läuft, und schreibt ihn erst beim nächsten Wechsel endgültig in die
 * Chronik. Geschrieben wird er fertig, mit Urkunden und Zwischenständen.
 *
 * Mitspieler werden über den Namen wiedererkannt, unabhängig von Groß- und Kleinschreibung; Teams werden
 * in ihre Mitglieder zerlegt.
 */
final class Chronicle {

    /**
     * Name of the single document that the constructor reads and save writes.
     */
    static final String FILE = "chronik.json";
    /** Es bleiben die letzten sechzig Spiele. */
    static final int MAX_GAMES = 60;
    /** Höchstzahl der Zwischenstände; darüber wird jede zweite Zeile verworfen. */
    static final int MAX_LINE = 80;
    /**
     * Cap on the award list; awards added later in awards() are cut first.
     */
    static final int MAX_AWARDS = 5;

    /**
     * May be null; then nothing is read or written and the chronicle lives only in memory.
     */
    private final Storage store;
    /**
     * Top-level sections of the saved document, written under "spiele", "spieler", "rekorde" and
     * "party"; players maps key(name) to a profile holding "modes" and "vs".
     */
    private JSONArray games = new JSONArray();
    private JSONObject players = new JSONObject();
    private JSONObject records = new JSONObject();
    private JSONObject party = new JSONObject();

    /** Der erfasste, noch nicht endgültig geschriebene Abend. */
    private JSONObject pending;
    /**
     * Time base of the curve, in the same unit as the now values passed in; 0 means not yet set,
     * and observe then takes the first observed time.
     */
    private long startedAt;
    /**
     * Curve rows: row[0] is the time since startedAt, row[c + 1] the value of the entrant
     * lineIds[c].
     */
    private final List<long[]> line = new ArrayList<>();
    /**
     * Column order, fixed by the first scores tracked after begin; entrants who appear later get
     * no column and are left out of record.
     */
    private final List<String> lineIds = new ArrayList<>();
    /** Joker der laufenden Party-Runde, Schlüssel "runde:team". */
    private final Map<String, String> jokers = new HashMap<>();

    Chronicle(final Storage store) {
        this.store = store;
        // A missing file or missing store leaves every section empty.
        final String raw = store == null ? null : store.read(FILE);
        if (raw == null) return;
        try {
            final JSONObject data = new JSONObject(raw);
            // Each section replaces its default only if it is present with the right JSON type.
            if (data.optJSONArray("spiele") != null) games = data.getJSONArray("spiele");
            if (data.optJSONObject("spieler") != null) players = data.getJSONObject("spieler");
            if (data.optJSONObject("rekorde") != null) records = data.getJSONObject("rekorde");
            if (data.optJSONObject("party") != null) party = data.getJSONObject("party");
            // Restoring the captured evening lets the next begin or commit still count an evening
            // caught before a restart.
            pending = data.optJSONObject("offen");
        } catch (final JSONException ignored) {
            // beschädigte Chronik: mit dem bisher gelesenen Stand weiter
        }
    }

    /**
     * Rewrites the whole document on each call; "offen" is written only while an evening is
     * pending, and JSON errors skip the write.
     */
    private void save() {
        if (store == null) return;
        try {
            final JSONObject out = new JSONObject()
                    .put("spiele", games)
                    .put("spieler", players)
                    .put("rekorde", records)
                    .put("party", party);
            if (pending != null) out.put("offen", pending);
            store.writeQuietly(FILE, out.toString());
        } catch (final JSONException ignored) {
        }
    }

    /** Löscht die gesamte Chronik. */
    synchronized void reset() {
        games = new JSONArray();
        players = new JSONObject();
        records = new JSONObject();
        party = new JSONObject();
        // The pending evening is dropped without being counted; the in-memory curve is left as it
        // is.
        pending = null;
        save();
    }

    /** Beginnt die Aufzeichnung eines neuen Abends. */
    synchronized void begin(final long now) {
        // Must run before the curve is cleared, so a pending evening is counted before the new one
        // starts; commit uses only the stored record, not the curve.
        commit(); // ein liegengebliebener Abend kommt vorher noch in die Bilanz
        startedAt = now;
        line.clear();
        lineIds.clear();
        jokers.clear();
    }

    /** Der erfasste, noch nicht geschriebene Abend oder null. */
    synchronized JSONObject pending() {
        return pending;
    }

    /**
     * Example: an entry with both "points" 7 and "right" 4 yields 7; an entry with none of the
     * four keys yields 0.
     */
    private static int value(final JSONObject s) {
        // Wert eines Eintrags: Punkte, sonst Funde, sonst richtige Antworten
        if (s.has("points")) return s.optInt("points");
        if (s.has("totalFound")) return s.optInt("totalFound");
        if (s.has("found")) return s.optInt("found");
        return s.optInt("right");
    }

    /**
     * Nimmt den aktuellen Spielstand zur Kenntnis und zeichnet ihn auf; ist das Spiel zu Ende, wird der
     * Abend als offen erfasst.
     */
    synchronized void observe(final Mode mode, final long now) {
        // A null mode or a failing state or ranking call skips this observation entirely.
        if (mode == null) return;
        final JSONObject state;
        final List<Mode.Rank> ranking;
        try {
            state = mode.state(null, true);
            ranking = mode.ranking();
        } catch (final JSONException | RuntimeException e) {
            return;
        }
        final String id = mode.id();
        final String phase = state.optString("phase");
        final JSONArray scores = state.optJSONArray("scores");
        if (scores == null) return;
        // Observing without a prior begin still gets a time base.
        if (startedAt == 0) startedAt = now;
        // Party: genutzte Joker je Runde und Team merken
        if (id.equals("party")) {
            final JSONObject got = state.optJSONObject("got");
            if (got != null) {
                final Iterator<String> keys = got.keys();
                while (keys.hasNext()) {
                    final String teamId = keys.next();
                    jokers.put(state.optInt("round") + ":" + teamId, got.optString(teamId));
                }
            }
        }
        // This mode ends at REVEAL of its last topic, for example topicNo 5 of topics 5; missing
        // fields default to 1, so a REVEAL without them counts as the last topic.
        final boolean lastTopic = id.equals("wer-weiss-mehr") && phase.equals("REVEAL")
                && state.optInt("topicNo", 1) >= state.optInt("topics", 1);
        // "EMPTY" counts as an end only when the mode supplies a ranking.
        final boolean ended = phase.equals("OVER") || lastTopic || (phase.equals("EMPTY") && ranking != null);

        if (!ended) {
            // läuft wieder ein Spiel, wird der offene Abend geschrieben (Wer weiß mehr) oder verworfen
            if (pending != null) {
                // begin commits the pending evening and clears curve and jokers; in every other
                // mode the pending evening is discarded uncounted, and the curve keeps growing.
                if (id.equals("wer-weiss-mehr")) begin(now);
                else {
                    pending = null;
                    save();
                }
            }
            track(scores, now);
            return;
        }
        // Repeated observations of a finished game neither rebuild nor replace the captured
        // record.
        if (pending != null) return; // ein bereits erfasster Abend wird nicht neu bewertet
        track(scores, now); // der Schlussstand gehört in die Kurve
        try {
            // If building fails, pending stays null, so the next finished observation tries again.
            pending = record(id, state, scores, ranking, now);
            save();
        } catch (JSONException ignored) {
        }
    }

    /** Zeichnet den Zwischenstand auf, nur bei echter Bewegung und beschränkt auf MAX_LINE Zeilen. */
    private void track(final JSONArray scores, final long now) {
        // Columns are taken only when the list is empty, that is after begin or at first use.
        if (lineIds.isEmpty()) {
            for (int i = 0; i < scores.length(); i++) lineIds.add(scores.optJSONObject(i).optString("id"));
        }
        // Entrants without an entry in scores keep the value 0 in their column.
        final long[] row = new long[lineIds.size() + 1];
        row[0] = now - startedAt;
        for (int i = 0; i < scores.length(); i++) {
            final JSONObject s = scores.optJSONObject(i);
            final int column = lineIds.indexOf(s.optString("id"));
            if (column >= 0) row[column + 1] = value(s);
        }
        // Only score columns are compared, not the time, so each kept row marks a change in some
        // score; the first row is always kept.
        if (!line.isEmpty()) {
            final long[] last = line.get(line.size() - 1);
            boolean same = true;
            for (int i = 1; i < row.length; i++) if (last[i] != row[i]) same = false;
            if (same) return; // niemand hat sich bewegt, die Zeile wäre überflüssig
        }
        line.add(row);
        // At 81 rows, indices 79, 77, … 1 are removed from the top down so the lower indices stay
        // valid, leaving the 41 rows 0, 2, … 80; the first and the newest row survive.
        if (line.size() > MAX_LINE) {
            for (int i = line.size() - 2; i > 0; i -= 2) line.remove(i);
        }
    }

    /** Erfasst den beendeten Abend mit Teilnehmern, Verlauf und Urkunden. */
    private JSONObject record(final String id, final JSONObject state, final JSONArray scores,
                               final List<Mode.Rank> ranking, final long now) throws JSONException {
        // Without mode info the display name falls back to the mode id.
        final Modes.Info info = Modes.byId(id);
        final JSONObject rec = new JSONObject()
                .put("t", now)
                .put("mode", id)
                .put("name", info == null ? id : info.name)
                .put("ms", Math.max(0, now - startedAt));
        final Map<String, Mode.Rank> ranks = new HashMap<>();
        if (ranking != null) for (final Mode.Rank r : ranking) ranks.put(r.entrant, r);
        final JSONArray entrants = new JSONArray();
        boolean teams = false;
        // Entrants follow column order; if several score entries share an id, the last one wins.
        for (final String entrantId : lineIds) {
            JSONObject s = null;
            for (int i = 0; i < scores.length(); i++) {
                if (scores.optJSONObject(i).optString("id").equals(entrantId)) {
                    s = scores.optJSONObject(i);
                }
            }
            if (s == null) continue; // Mitspieler, der inzwischen gegangen ist
            final Mode.Rank r = ranks.get(entrantId);
            // Precedence: ranking place, then "totalPlace", then "place", then "rank" with default
            // 1; for example, without a ranking and with "place" 3 the place is 3.
            final int place = r != null ? r.place : s.has("totalPlace") ? s.optInt("totalPlace")
                    : s.has("place") ? s.optInt("place") : s.optInt("rank", 1);
            final JSONObject e = new JSONObject()
                    .put("id", entrantId)
                    .put("name", s.optString("name"))
                    .put("team", s.optInt("team"))
                    .put("color", s.opt("color"))
                    .put("avatar", s.opt("avatar"))
                    .put("place", place)
                    .put("value", value(s));
            if (r != null) e.put("score", r.score);
            final JSONArray names = new JSONArray();
            final JSONArray members = s.optJSONArray("members");
            // A team entry with members lists every member name, and one such entry marks the
            // whole evening as a team game.
            if (s.optInt("team") > 0 && members != null) {
                // bei Teams die Namen aller Mitglieder
                for (int j = 0; j < members.length(); j++) names.put(members.optJSONObject(j).optString("name"));
                teams = true;
            } else {
                names.put(s.optString("name"));
            }
            e.put("names", names);

            // Antworten je Kategorie dazuzählen
            int right = s.optInt("right"), wrong = s.optInt("wrong");
            final JSONArray categories = s.optJSONArray("categories");
            if (categories != null) {
                for (int c = 0; c < categories.length(); c++) {
                    right += categories.optJSONObject(c).optInt("correct");
                    wrong += categories.optJSONObject(c).optInt("asked") - categories.optJSONObject(c).optInt("correct");
                }
            }
            // "hits" replaces the right count, including category sums, while wrong keeps its sum.
            if (s.has("hits")) right = s.optInt("hits"); // Treffer zählen als richtige Antworten
            e.put("right", right).put("wrong", wrong);
            // Optional values are stored only when meaningful: streak and fastMs above 0, bestKm
            // from 0, since a 0 km tip is valid, and avgClue above 0.
            if (s.optInt("bestStreak") > 0) e.put("streak", s.optInt("bestStreak"));
            if (s.optLong("fastMs") > 0) e.put("fastMs", s.optLong("fastMs"));
            if (s.optDouble("bestKm", -1) >= 0) e.put("bestKm", s.optDouble("bestKm"));
            if (s.optDouble("avgClue", 0) > 0) e.put("avgClue", s.optDouble("avgClue"));
            if (s.optBoolean("top")) e.put("top", true);
            entrants.put(e);
        }
        rec.put("teams", teams).put("entrants", entrants);

        // The curve goes into the pending record, where clients can read it through pending();
        // commit strips it before storing.
        final JSONArray line = new JSONArray();
        for (final long[] row : this.line) {
            final JSONArray r = new JSONArray();
            for (final long v : row) r.put(v);
            line.put(r);
        }
        rec.put("line", line);

        if (id.equals("party")) {
            final JSONObject jokers = new JSONObject();
            // Counts each round-and-team entry once per joker kind: "1:a" to x and "2:b" to x give
            // {"x": 2}.
            for (final String used : this.jokers.values()) jokers.put(used, jokers.optInt(used) + 1);
            rec.put("jokers", jokers);
        }
        rec.put("awards", awards(entrants));
        return rec;
    }

    /**
     * Builds one award entry naming the entrant by id and display name.
     */
    private static JSONObject award(final String id, final String title, final JSONObject who, final String because)
            throws JSONException {
        return new JSONObject()
                .put("id", id).put("title", title)
                .put("who", who.optString("id")).put("name", who.optString("name"))
                .put("text", because);
    }

    /** Vergibt bis zu MAX_AWARDS Urkunden aus Verlauf und Einzelwerten. */
    private JSONArray awards(final JSONArray entrants) throws JSONException {
        final JSONArray out = new JSONArray();
        final int n = entrants.length();
        // With fewer than two entrants no award is given.
        if (n < 2) return out;

        int winners = 0;
        JSONObject winner = null;
        // Several first places leave winners above 1; then the curve awards and the close-finish
        // award are skipped, and winner is the last of them.
        for (int i = 0; i < n; i++) if (entrants.optJSONObject(i).optInt("place") == 1) {
            winners++;
            winner = entrants.optJSONObject(i);
        }

        final int rows = line.size();
        if (winners == 1 && rows >= 4) {
            // The winner came from lineIds, so w is at least 1.
            final int w = lineIds.indexOf(winner.optString("id")) + 1;
            // The middle row, for example row 3 of 7 rows.
            final long[] half = line.get(rows / 2);
            boolean lead = true, comeback = true;
            // Row 0 is skipped; lead is lost only when someone is strictly ahead of the winner in
            // a later row, so ties keep it.
            for (int r = 1; r < rows; r++) {
                final long[] row = line.get(r);
                for (int c = 1; c < row.length; c++) {
                    if (c != w && row[c] > row[w]) lead = false;
                }
            }
            // The comeback needs every other column strictly above the winner at half time: winner
            // 2 against 3 and 5 qualifies, against 2 and 5 it does not.
            for (int c = 1; c < half.length; c++) if (c != w && half[c] <= half[w]) comeback = false;
            // A start-to-finish win takes precedence over a comeback.
            if (lead) out.put(award("start-ziel", "Start-Ziel-Sieg", winner, "lag vom ersten Punkt an nie zurück"));
            else if (comeback) out.put(award("aufholjagd", "Aufholjagd", winner, "war zur Halbzeit noch ganz hinten"));
        }
        if (winners == 1 && rows >= 2) {
            // genau ein Punkt Vorsprung vor dem Zweitbesten
            long afterMe = Long.MIN_VALUE;
            for (int i = 0; i < n; i++) {
                // Compares by reference, which works because winner is one of these same objects.
                if (entrants.optJSONObject(i) != winner) {
                    afterMe = Math.max(afterMe, entrants.optJSONObject(i).optInt("value"));
                }
            }
            // Example: winner value 10, others 8 and 9, so 10 − 9 = 1 and the award is given.
            if (winner.optInt("value") - afterMe == 1) {
                out.put(award("knapp", "Herzschlagfinale", winner, "gewann mit nur einem Punkt Vorsprung"));
            }
        }
        if (rows >= 6) {
            // größter Zugewinn zwischen Halbzeit und Schluss, sofern nicht beim Sieger
            final long[] half = line.get(rows / 2);
            final long[] last = line.get(rows - 1);
            // late is a curve column, so lineIds.get(late − 1) gives its entrant.
            int late = -1;
            long gain = 0;
            for (int c = 1; c < last.length; c++) {
                final long got = last[c] - half[c];
                // Only positive gains count, and ties keep the earlier column: half [t, 4, 6, 5]
                // and last [t, 9, 8, 10] give gains 5, 2, 5, so column 1 is chosen.
                if (got > gain) {
                    gain = got;
                    late = c;
                }
            }
            final JSONObject runner = late < 0 ? null : byId(entrants, lineIds.get(late - 1));
            // The late-riser award goes only to a non-winner with a gain of at least 2.
            if (runner != null && runner.optInt("place") != 1 && gain >= 2) {
                out.put(award("spaet", "Spätzünder", runner, "holte in der zweiten Hälfte " + gain + " Punkte"));
            }
        }

        JSONObject fast = null, precise = null, streak = null, sharp = null, errant = null;
        for (int i = 0; i < n; i++) {
            final JSONObject s = entrants.optJSONObject(i);
            final int right = s.optInt("right"), wrong = s.optInt("wrong");
            // Sharpshooter candidates need at least three answers and one right; a tie in quota
            // keeps the earlier entrant, as in the other checks here.
            if (right + wrong >= 3 && right > 0 && (sharp == null || quota(s) > quota(sharp))) sharp = s;
            if (wrong >= 2 && (errant == null || wrong > errant.optInt("wrong"))) errant = s;
            if (s.optInt("streak") >= 3 && (streak == null || s.optInt("streak") > streak.optInt("streak"))) streak = s;
            if (s.has("fastMs") && (fast == null || s.optLong("fastMs") < fast.optLong("fastMs"))) fast = s;
            if (s.has("bestKm") && (precise == null || s.optDouble("bestKm") < precise.optDouble("bestKm"))) precise = s;
        }
        if (streak != null) {
            out.put(award("serie", "Serientäter", streak, streak.optInt("streak") + " richtige Antworten am Stück"));
        }
        if (fast != null) {
            out.put(award("blitz", "Blitzbuzzer", fast, "richtig nach " + seconds(fast.optLong("fastMs"))));
        }
        if (precise != null) {
            out.put(award("tipp", "Punktlandung", precise, "bester Tipp: " + km(precise.optDouble("bestKm")) + " daneben"));
        }
        // The minimum is 0.6; 3 right of 5 is just enough.
        if (sharp != null && quota(sharp) >= 0.6) {
            out.put(award("scharf", "Scharfschütze", sharp, sharp.optInt("right") + " von "
                    + (sharp.optInt("right") + sharp.optInt("wrong")) + " richtig"));
        }
        // The unlucky-player award skips the entrant who already got the sharpshooter award; if
        // sharp is null, errant always qualifies.
        if (errant != null && (errant != sharp || quota(sharp) < 0.6)) {
            out.put(award("pech", "Pechvogel", errant, errant.optInt("wrong") + "-mal danebengelegen"));
        }
        // Up to eight awards can be added, in this order: start-to-finish or comeback, close
        // finish, late riser, streak, buzzer, tip, sharpshooter, unlucky; the cut keeps the first
        // five.
        return part(out, 0, Math.min(out.length(), MAX_AWARDS));
    }

    /**
     * Copies the elements from index from up to index to, excluding to, into a new array; used to
     * cut the awards and the game list.
     */
    private static JSONArray part(final JSONArray in, final int from, final int to) {
        final JSONArray out = new JSONArray();
        for (int i = from; i < to; i++) out.put(in.opt(i));
        return out;
    }

    private static double quota(final JSONObject s) {
        final int total = s.optInt("right") + s.optInt("wrong");
        // An entrant with no answers scores 0 rather than dividing by zero.
        return total == 0 ? 0 : (double) s.optInt("right") / total;
    }

    static String seconds(final long ms) {
        // German number format with a decimal comma: 1234 ms gives "1,2 s".
        return String.format(Locale.GERMAN, "%.1f s", ms / 1000.0);
    }

    /** Unter 10 km mit einer Nachkommastelle, sonst gerundet mit Tausenderpunkten. */
    static String km(final double km) {
        // For example 3.4 gives "3,4 km" and 12345.6 gives "12.346 km".
        if (km < 10) return String.format(Locale.GERMAN, "%.1f km", km);
        return String.format(Locale.GERMAN, "%,d km", Math.round(km));
    }

    /**
     * Returns the first entrant with this id, or null.
     */
    private static JSONObject byId(final JSONArray entrants, final String id) {
        for (int i = 0; i < entrants.length(); i++) {
            if (entrants.optJSONObject(i).optString("id").equals(id)) return entrants.optJSONObject(i);
        }
        return null;
    }

    /** Der Name, unter dem ein Mitspieler in der Chronik geführt wird. */
    static String key(final String name) {
        // Trims and lowercases, so " Rot " and "rot" share one profile; null gives "", which count
        // skips.
        return name == null ? "" : name.trim().toLowerCase(Locale.GERMAN);
    }

    /** Schreibt den offenen Abend endgültig in die Chronik. */
    synchronized void commit() {
        // pending is cleared before counting, so an evening is never counted twice, even if
        // counting fails partway.
        final JSONObject rec = pending;
        if (rec == null) return;
        pending = null;
        try {
            count(rec);
            // Copied through its text, so removing the curve leaves the object that pending() may
            // have handed out unchanged.
            final JSONObject kept = new JSONObject(rec.toString());
            kept.remove("line"); // der Verlauf wird nicht dauerhaft gespeichert
            games.put(kept);
            // Keeps the newest sixty: with 61 games, indices 1 to 60 stay.
            if (games.length() > MAX_GAMES) games = part(games, games.length() - MAX_GAMES, games.length());
        } catch (JSONException ignored) {
        } // schlimmstenfalls ist dieser eine Abend ungezählt
        // Saves even after a failure, so the cleared "offen" reaches the file.
        save();
    }

    /** Überträgt einen Abend in Profile, Rivalitäten, Rekorde und die Party-Statistik. */
    private void count(final JSONObject rec) throws JSONException {
        final String mode = rec.optString("mode");
        final JSONArray entrants = rec.optJSONArray("entrants");
        final long now = rec.optLong("t");
        // Each member of a team entrant gets the entrant's place, so every member is credited with
        // a team win.
        for (int ti = 0; ti < entrants.length(); ti++) {
            final JSONObject e = entrants.optJSONObject(ti);
            final JSONArray names = e.optJSONArray("names");
            final boolean individual = e.optInt("team") == 0;
            for (int i = 0; i < names.length(); i++) {
                final String name = names.optString(i);
                final String key = key(name);
                if (key.isEmpty()) continue;
                JSONObject p = players.optJSONObject(key);
                if (p == null) {
                    // New profiles get "modes" and "vs", which the getJSONObject calls below rely
                    // on.
                    p = new JSONObject().put("modes", new JSONObject()).put("vs", new JSONObject());
                    players.put(key, p);
                }
                final boolean won = e.optInt("place") == 1;
                // The stored name follows the latest spelling; "last" is the time of the record.
                p.put("name", name).put("games", p.optInt("games") + 1)
                        .put("wins", p.optInt("wins") + (won ? 1 : 0)).put("last", now);
                // Team entries add only games, wins, tops and mode counts; colour, figure, answers
                // and personal bests come from individual play only.
                if (individual) {
                    // Farbe und Figur nur aus Einzelwertungen
                    p.put("color", e.opt("color")).put("avatar", e.opt("avatar"));
                }
                if (individual) {
                    p.put("right", p.optInt("right") + e.optInt("right"))
                            .put("wrong", p.optInt("wrong") + e.optInt("wrong"));
                    if (e.optInt("streak") > p.optInt("streak")) p.put("streak", e.optInt("streak"));
                    if (e.has("fastMs") && (!p.has("fastMs") || e.optLong("fastMs") < p.optLong("fastMs"))) {
                        p.put("fastMs", e.optLong("fastMs"));
                    }
                    if (e.has("bestKm") && (!p.has("bestKm") || e.optDouble("bestKm") < p.optDouble("bestKm"))) {
                        p.put("bestKm", e.optDouble("bestKm"));
                    }
                }
                if (e.optBoolean("top")) p.put("tops", p.optInt("tops") + 1);

                // Statistik je Spielmodus
                final JSONObject modes = p.getJSONObject("modes");
                JSONObject m = modes.optJSONObject(mode);
                if (m == null) {
                    m = new JSONObject();
                    modes.put(mode, m);
                }
                m.put("games", m.optInt("games") + 1).put("wins", m.optInt("wins") + (won ? 1 : 0));
                // A mode's best value also comes only from individual play, and only a strictly
                // higher value replaces it.
                if (individual && (!m.has("best") || e.optInt("value") > m.optInt("best"))) {
                    m.put("best", e.optInt("value"));
                }

                // Bilanz gegen jeden anderen Mitspieler
                final JSONObject vs = p.getJSONObject("vs");
                // Skipping the own entrant keeps teammates out of each other's tally; a lower
                // place number counts as ahead, so place 1 against place 3 adds one to "ahead".
                for (int oi = 0; oi < entrants.length(); oi++) {
                    if (oi == ti) continue;
                    final JSONObject other = entrants.optJSONObject(oi);
                    final JSONArray onames = other.optJSONArray("names");
                    for (int j = 0; j < onames.length(); j++) {
                        final String otherKey = key(onames.optString(j));
                        if (otherKey.isEmpty() || otherKey.equals(key)) continue;
                        JSONObject rival = vs.optJSONObject(otherKey);
                        if (rival == null) {
                            rival = new JSONObject();
                            vs.put(otherKey, rival);
                        }
                        final String rank = e.optInt("place") < other.optInt("place") ? "ahead"
                                : e.optInt("place") > other.optInt("place") ? "behind" : "equal";
                        rival.put(rank, rival.optInt(rank) + 1);
                    }
                }
            }
            // A team's value is never a record, since it is not one person's result.
            if (individual) {
                // Rekorde kennen nur Leistungen, die ein Mensch allein erbracht hat
                record("punkte:" + mode, e.optInt("value"), true, e, rec);
                // Points and streak count when higher; buzzer time and tip distance count when
                // lower.
                if (e.optInt("streak") > 0) record("serie", e.optInt("streak"), true, e, rec);
                if (e.has("fastMs")) record("buzzer", e.optLong("fastMs"), false, e, rec);
                if (e.has("bestKm")) record("tipp", e.optDouble("bestKm"), false, e, rec);
            }
        }
        if (mode.equals("party")) {
            party.put("evenings", party.optInt("evenings") + 1);
            final JSONObject jo = party.optJSONObject("jokers");
            final JSONObject used = rec.optJSONObject("jokers");
            // Creates the jokers object when it is missing; put returns the party object itself,
            // so optJSONObject returns the new object.
            final JSONObject out = jo == null ? party.put("jokers", new JSONObject()).optJSONObject("jokers") : jo;
            if (used != null) {
                final Iterator<String> it = used.keys();
                while (it.hasNext()) {
                    final String kind = it.next();
                    out.put(kind, out.optInt(kind) + used.optInt(kind));
                }
            }
        }
    }

    private void record(final String id, final double value, final boolean higherWins,
                        final JSONObject e, final JSONObject rec) throws JSONException {
        final JSONObject current = records.optJSONObject(id);
        if (current != null) {
            final double old = current.optDouble("value");
            // Only a strict improvement replaces a record, so on a tie the older holder keeps it.
            if (higherWins ? value <= old : value >= old) return;
        }
        // Also applies when no record exists yet, so a score of 0 never opens a higher-wins
        // record.
        if (higherWins && value <= 0) return; // keine Rekordhalterin durch bloßes Dabeisein
        records.put(id, new JSONObject()
                .put("value", value).put("name", e.optString("name"))
                .put("t", rec.optLong("t")).put("mode", rec.optString("mode")));
    }

    /** Streicht Profil und Spuren eines Mitspielers. */
    synchronized boolean removePlayer(final String key) {
        // Expects a key as made by key(), not a raw name; an unknown key changes nothing and
        // returns false.
        if (players.optJSONObject(key) == null) return false;
        players.remove(key);
        try {
            final Iterator<String> it = players.keys();
            while (it.hasNext()) {
                // Removes the player from every other profile's rivalry tally.
                final JSONObject vs = players.getJSONObject(it.next()).optJSONObject("vs");
                if (vs != null) vs.remove(key);
            }
            final List<String> stale = new ArrayList<>();
            final Iterator<String> rit = records.keys();
            while (rit.hasNext()) {
                final String id = rit.next();
                // Records are linked by holder name, so the records of anyone whose name gives the
                // same key go too; stored games keep their entries.
                if (key(records.getJSONObject(id).optString("name")).equals(key)) stale.add(id);
            }
            for (final String id : stale) records.remove(id);
        } catch (JSONException ignored) {
        }
        save();
        return true;
    }

    synchronized JSONObject player(final String name) {
        // Returns the stored profile itself, not a copy.
        return players.optJSONObject(key(name));
    }

    synchronized JSONObject toJson() throws JSONException {
        final JSONArray list = new JSONArray();
        final Iterator<String> keys = players.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // Each profile is copied before "key" is added, so the stored profiles stay unchanged.
            list.put(new JSONObject(players.getJSONObject(key).toString()).put("key", key));
        }
        return new JSONObject().put("games", games).put("players", list).put("records", records).put("party", party);
    }
}
