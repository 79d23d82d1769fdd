/*
 * Runs a map-guessing game: each round draws a place, players tap a map position on their phones,
 * and after the guess phase each entrant (one player or a team) scores by the distance of its
 * closest tip. Control moves INTRO → GUESS → REVEAL through tasks from the context: nextRound
 * schedules beginGuess, which schedules reveal. Leaving REVEAL takes a host "skip", because reveal
 * schedules nothing. The entrant list `order`, the tip map and the deadline fields
 * phaseEnds/pausedLeft are shared by the action handlers, by pause/resume, by save/restore and by
 * the state view sent to phones, TV and host.
 */
package io.github.beltatec.schlaukopf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Wo war das?" – jede Runde wird ein Ort gezeigt, jeder Spieler tippt ihn auf seinem Handy
 * auf der Karte an. Der nächste Tipp einer Einheit (Spieler oder Team) bringt ihr Punkte nach
 * der Entfernung. Rangliste: erst Punkte, bei Gleichstand die kleinere Gesamtdistanz.
 *
 * <p>Tipps lassen sich bis zum Einloggen korrigieren; haben alle eingeloggt, wird gleich
 * aufgelöst, sonst nach der Tippzeit plus Nachlauf. Der Host kann pausieren, weiterspringen
 * und einen Ort melden, der dann aus dem Spiel genommen wird.
 *
 * <p>Wer beitritt, wird eingereiht und ist direkt dabei.
 */
final class WhereWasIt implements Mode {

    /**
     * Serves as the mode id and as the key passed to the stats on game start.
     */
    static final String ID = "wo-war-das";

    /** Nachlauf nach der Tippzeit, damit späte Tipps noch ankommen. */
    static final long GRACE_MS = 1500;

    /**
     * Phase lengths in milliseconds; INTRO_MS and GUESS_MS drive scheduled tasks.
     */
    static final long INTRO_MS = 5000;
    static final long GUESS_MS = 60000;
    /**
     * Schedules nothing; it only bounds the resolving window after a reveal, which decides whether
     * a skip ends the animation or moves on.
     */
    static final long REVEAL_MS = 10000;
    /** Erlaubte Rundenzahlen; eine Runde = ein Ort. */
    static final int[] ROUND_CHOICES = {5, 10, 15, 20};

    /**
     * EMPTY is set when no place could be drawn for the first round, OVER when the draw fails
     * later or the host skips past the last round.
     */
    enum Phase { INTRO, GUESS, REVEAL, OVER, EMPTY }

    /** Ein Tipp: Kartenposition + Wertung; best = der Punktetipp der Einheit. */
    static final class Tip {
        final String player;
        /**
         * Map coordinates, clamped to the map area when set.
         */
        double x, y;
        boolean locked;
        /**
         * Stays -1 until reveal computes the distance.
         */
        double km = -1;
        int points;
        boolean best;
        /** Nächster Punkt des gesuchten Landes bzw. der Ort selbst, in Grad. */
        double nearLat, nearLon;

        Tip(String player) {
            this.player = player;
        }

        JSONObject save() throws JSONException {
            return new JSONObject()
                    .put("player", player).put("x", x).put("y", y)
                    .put("locked", locked).put("km", km).put("points", points)
                    .put("best", best).put("nearLat", nearLat).put("nearLon", nearLon);
        }

        static Tip restore(JSONObject o) throws JSONException {
            Tip t = new Tip(o.getString("player"));
            t.x = o.getDouble("x");
            t.y = o.getDouble("y");
            t.locked = o.optBoolean("locked");
            t.km = o.optDouble("km", -1);
            t.points = o.optInt("points");
            t.best = o.optBoolean("best");
            t.nearLat = o.optDouble("nearLat", 0);
            t.nearLon = o.optDouble("nearLon", 0);
            return t;
        }
    }

    /** Einheit: Spieler oder Team; points = Gesamt, last = Punkte dieser Runde. */
    static final class Entrant {
        /**
         * Player id for solo entrants, "team-N" for teams.
         */
        final String id;
        /**
         * 0 for solo entrants, otherwise the 1-based team number; state uses team > 0 to pick team
         * naming and colours.
         */
        final int team;
        final List<String> members = new ArrayList<>();
        int points, last;
        /** Wie nah die Einheit in dieser Runde dran war – ohne Tipp -1. */
        double lastKm = -1;
        /** Statistik: Tipps, Treffer, Distanzsumme und bester Wert. */
        int tips, hits;
        /**
         * minKm stays -1 until the entrant's first scored tip.
         */
        double sumKm, minKm = -1;

        Entrant(String id, int team) {
            this.id = id;
            this.team = team;
        }
    }

    private final Mode.Context ctx;
    private final int rounds;
    /** Nur diese Karte – null mischt alle ein. */
    private final GeoMap only;
    /** Teamzusammenstellung; null = Solo. */
    private final JSONArray teamSetup;
    /**
     * Iteration order here is the order of scores in state and of equal places in ranking.
     */
    private final List<Entrant> order = new ArrayList<>();

    private Phase phase = Phase.INTRO;
    private int round;
    private Places.Place place;
    /**
     * Keyed by player id; LinkedHashMap keeps the order in which players first tipped, which is
     * the order of the reveal list.
     */
    private final Map<String, Tip> tips = new LinkedHashMap<>();

    /**
     * phaseEnds is an absolute deadline on the context clock, 0 meaning no countdown; revealedAt
     * marks the start of REVEAL.
     */
    private long phaseEnds, startedAt, revealedAt;
    private Scheduler.Task task;
    private boolean paused, revealSkipped;
    /**
     * Remaining milliseconds of the phase, captured by pause and consumed by resume.
     */
    private long pausedLeft;

    /**
     * Closest scored tip of the whole game, -1 until any tip is scored.
     */
    private double bestKm = -1;
    private String bestPlayer = "", bestText = "";

    WhereWasIt(Mode.Context ctx, int rounds, GeoMap only, JSONArray teamSetup) {
        this.ctx = ctx;
        // Example: rounds 7 becomes 10, 15 stays 15, 1 stays 1.
        int r = rounds == 1 ? 1 : 10; // eine Runde bleibt eine, sonst nur die Wahlwerte (Standard 10)
        for (int choice : ROUND_CHOICES) {
            if (choice == rounds) r = rounds;
        }
        this.rounds = r;
        this.only = only;
        // An empty team array is treated like null, so the game runs solo.
        this.teamSetup = teamSetup != null && teamSetup.length() > 0 ? teamSetup : null;
    }

    @Override
    public String id() {
        return ID;
    }

    boolean teams() {
        return teamSetup != null;
    }

    @Override
    public String start() {
        // A returned string is the error shown to the host; null means the game started.
        if (ctx.places().total(only) == 0) {
            return "Für diese Karte sind noch keine Orte geladen. Ist der Fernseher im Internet?";
        }
        // Einheiten sammeln: Teams aus dem Setup oder je Spieler eine.
        if (teams()) {
            List<List<String>> made = Teams.build(teamSetup, ctx);
            // Fewer than two non-empty teams is refused before any entrant is created.
            if (made.size() < 2) {
                return "Für ein Teamspiel braucht es mindestens zwei Teams mit Spielern";
            }
            for (List<String> mem : made) {
                // Team numbers follow the order Teams.build returns: 1, 2, 3 …
                Entrant e = new Entrant("team-" + (order.size() + 1), order.size() + 1);
                e.members.addAll(mem);
                order.add(e);
            }
        } else {
            for (Room.Player p : ctx.players()) {
                Entrant e = new Entrant(p.id, 0);
                e.members.add(p.id);
                order.add(e);
            }
        }
        startedAt = ctx.now();
        // Party rounds are not counted in the stats.
        if (!ctx.partyRound()) ctx.stats().gameStarted(ID);
        nextRound();
        return null;
    }

    /** Einheit, zu der der Spieler gehört. */
    private Entrant entrantOf(String playerId) {
        for (Entrant e : order) {
            if (e.members.contains(playerId)) return e;
        }
        return null;
    }

    /**
     * Strict comparison keeps the earliest team on ties; e.g. sizes 2, 1, 1 picks the second team.
     */
    private Entrant smallestTeam() {
        Entrant best = order.get(0);
        for (Entrant e : order) if (e.members.size() < best.members.size()) best = e;
        return best;
    }

    /**
     * Clearing phaseEnds makes state report 0 seconds left.
     */
    private void cancel() {
        if (task != null) task.cancel();
        task = null;
        phaseEnds = 0;
    }

    /** Nächste Runde; ist kein Ort mehr da, ist das Spiel zu Ende. */
    private void nextRound() {
        // Stops the previous timer so a pending beginGuess or reveal cannot fire into the new
        // round.
        cancel();
        paused = false;
        tips.clear();
        revealSkipped = false;
        // Incremented before the draw so round equals the number of places shown; undone when no
        // place is left.
        round++;
        // Draws at a random level; this method does not check the round limit, only the REVEAL
        // branch of the host skip does.
        Places.Place p = ctx.places().draw(only, ctx.places().randomLevel(only));
        if (p == null) {
            round--;
            phase = round == 0 ? Phase.EMPTY : Phase.OVER;
            return;
        }
        place = p;
        phase = Phase.INTRO;
        phaseEnds = ctx.now() + INTRO_MS;
        task = ctx.later(this::beginGuess, INTRO_MS);
    }

    private void beginGuess() {
        // Makes stale timer callbacks and skips in other phases do nothing.
        if (phase != Phase.INTRO) return;
        cancel();
        phase = Phase.GUESS;
        phaseEnds = ctx.now() + GUESS_MS;
        // The timer fires GRACE_MS after the shown deadline: the countdown ends at 60000 ms,
        // reveal runs at 61500 ms.
        task = ctx.later(this::reveal, GUESS_MS + GRACE_MS);
    }

    /** Haben alle Spieler aller Einheiten eingeloggt (und gibt es mindestens einen)? */
    private boolean allLocked() {
        // Without `any`, zero members would count as all locked; an empty game therefore never
        // auto-reveals.
        boolean any = false;
        for (Entrant e : order) {
            for (String m : e.members) {
                Tip t = tips.get(m);
                if (t == null || !t.locked) return false;
                any = true;
            }
        }
        return any;
    }

    /** Entfernungen berechnen, Punkte verteilen und auflösen. */
    private void reveal() {
        // Guard makes reveal run once per round, although it is reached from the timer, a lock, a
        // skip and a player removal.
        if (phase != Phase.GUESS) return;
        cancel();
        GeoMap map = place.map;
        Geo.Country country = ctx.places().country(place.country);
        // Punkte richten sich nach echten Kilometern, umgerechnet je Karte.
        for (Tip tip : tips.values()) {
            // Converts the tapped map position to {lat, lon} for the distance calculation.
            double[] near = map.toGeo(tip.x, tip.y);
            // Bei einem Land zählt der nächste Punkt des Landes, sonst der Ort selbst.
            if (country != null) {
                double[] hit = country.nearest(near[0], near[1]); // {lat, lon, km}
                tip.nearLat = hit[0];
                tip.nearLon = hit[1];
                tip.km = hit[2];
            } else {
                tip.nearLat = place.lat;
                tip.nearLon = place.lon;
                tip.km = Geo.km(near[0], near[1], place.lat, place.lon);
            }
            // Each map turns kilometres into points with its own scale.
            tip.points = map.points(tip.km);
        }
        for (Entrant e : order) {
            // The closest tip wins; on equal distance the earlier member in the list keeps it.
            Tip top = null; // die Runde zählt der beste Tipp der Einheit
            for (String m : e.members) {
                // Members without a tip are ignored; a member who only aimed still counts, since
                // aimed tips are scored too.
                Tip t = tips.get(m);
                if (t != null && (top == null || t.km < top.km)) top = t;
            }
            // An entrant without any tip scores 0 this round.
            e.last = top == null ? 0 : top.points;
            // immer schreiben, damit keine Distanz der vorigen Runde stehen bleibt
            e.lastKm = top == null ? -1 : top.km;
            e.points += e.last;
            if (top != null) {
                top.best = true;
                e.tips++;
                e.sumKm += top.km;
                if (e.minKm < 0 || top.km < e.minKm) e.minKm = top.km;
                // A hit is a best tip within the map's hitKm radius.
                if (top.km <= map.hitKm) e.hits++;
                // Strict comparison keeps the earlier best on equal distance.
                if (bestKm < 0 || top.km < bestKm) {
                    bestKm = top.km;
                    Room.Player bp = ctx.player(top.player);
                    bestPlayer = bp == null ? "" : bp.name;
                    bestText = place.text;
                }
            }
        }
        phase = Phase.REVEAL;
        revealedAt = ctx.now();
    }

    private boolean resolving() {
        // Example: revealedAt 1000, now 8000 gives 7000 < 10000, so still resolving unless
        // skipped.
        return phase == Phase.REVEAL && !revealSkipped && ctx.now() - revealedAt < REVEAL_MS;
    }

    /**
     * Returns an error message or null. `lock` false only moves the aim; `lock` true also fixes
     * the tip.
     */
    private String tip(Room.Player player, JSONObject a, boolean lock) {
        if (paused) return "Das Spiel ist gerade pausiert";
        if (phase != Phase.GUESS) return "Gerade wird nicht getippt";
        if (entrantOf(player.id) == null) return "Du spielst nicht mit";
        // NaN default turns a missing or non-numeric coordinate into an invalid tip.
        double x = a.optDouble("x", Double.NaN), y = a.optDouble("y", Double.NaN);
        if (Double.isNaN(x) || Double.isNaN(y) || Double.isInfinite(x) || Double.isInfinite(y)) {
            return "Ungültiger Tipp";
        }
        Tip tip = tips.get(player.id);
        // Aiming after locking is silently ignored, a second lock is reported.
        if (tip != null && tip.locked) return lock ? "Du hast schon eingeloggt" : null;
        if (tip == null) {
            tip = new Tip(player.id);
            tips.put(player.id, tip);
        }
        // Auf die Kartenfläche klemmen.
        tip.x = Math.max(0, Math.min(GeoMap.WIDTH, x));
        tip.y = Math.max(0, Math.min(place.map.height, y));
        if (lock) {
            tip.locked = true;
            // The last lock reveals at once instead of waiting for the timer.
            if (allLocked()) reveal();
        }
        return null;
    }

    private void pause() {
        if (paused || phase == Phase.OVER || phase == Phase.EMPTY) return;
        // In REVEAL phaseEnds is 0, so pausedLeft becomes 0.
        pausedLeft = phaseEnds > 0 ? Math.max(0, phaseEnds - ctx.now()) : 0;
        // phaseEnds is left as is; while paused, state and save read pausedLeft instead.
        if (task != null) task.cancel();
        task = null;
        paused = true;
    }

    private void resume() {
        if (!paused) return;
        paused = false;
        // Example: paused in GUESS with 20000 ms left, resume shows 20000 ms and reveals after
        // 21500 ms.
        phaseEnds = ctx.now() + pausedLeft;
        if (phase == Phase.INTRO) task = ctx.later(this::beginGuess, pausedLeft);
        else if (phase == Phase.GUESS) task = ctx.later(this::reveal, pausedLeft + GRACE_MS);
        else phaseEnds = 0; // Auflösung/Ende kennt keinen Zeiger
    }

    @Override
    public String hostAction(String action, JSONObject a) {
        if (action.equals("pause")) {
            pause();
            return null;
        }
        // Any action other than pause ends a pause first, so skip and report always work on a
        // running timer.
        resume(); // jede andere Aktion hebt eine Pause auf
        switch (action) {
            case "resume":
                return null;
            case "skip":
                // eine Phase weiter
                if (phase == Phase.INTRO) {
                    beginGuess();
                } else if (phase == Phase.GUESS) {
                    reveal();
                } else if (phase == Phase.REVEAL) {
                    // The first skip in REVEAL only ends the resolving window; the next one starts
                    // the next round or ends the game once round reaches rounds.
                    if (resolving()) revealSkipped = true;
                    else if (round >= rounds) {
                        cancel();
                        phase = Phase.OVER;
                    } else nextRound();
                } else {
                    return "Gerade nicht möglich";
                }
                return null;
            case "report":
                // Ort melden; läuft die Runde noch, kommt gleich ein neuer Ort.
                if (place == null || phase == Phase.OVER || phase == Phase.EMPTY) {
                    return "Gerade nicht möglich";
                }
                ctx.places().report(place.id);
                if (phase == Phase.INTRO || phase == Phase.GUESS) {
                    // nextRound increments again, so the replacement place keeps the same round
                    // number.
                    round--; // der gemeldete Ort zählt nicht mit
                    nextRound();
                }
                return null;
            default:
                return "Unbekannte Aktion";
        }
    }

    @Override
    public String playerAction(Room.Player player, String action, JSONObject a) {
        // aim moves the tip, lock also fixes it; both go through the same checks.
        if (action.equals("aim")) return tip(player, a, false);
        if (action.equals("lock")) return tip(player, a, true);
        return "Unbekannte Aktion";
    }

    @Override
    public void playerJoined(Room.Player player) {
        // A returning player who is still in an entrant is not added twice.
        if (entrantOf(player.id) != null) return;
        if (teams()) {
            // Newcomers fill the team with the fewest members.
            smallestTeam().members.add(player.id);
        } else {
            Entrant e = new Entrant(player.id, 0);
            e.members.add(player.id);
            order.add(e);
        }
    }

    @Override
    public void playerRemoved(Room.Player player) {
        Entrant e = entrantOf(player.id);
        if (e == null) return;
        e.members.remove(player.id);
        // Dropping the tip keeps it out of scoring and out of allLocked.
        tips.remove(player.id);
        // An entrant with no members left leaves the ranking.
        if (e.members.isEmpty()) order.remove(e);
        if (order.isEmpty()) {
            cancel();
            // With no entrants left the game is ended through the context.
            ctx.endGame();
            return;
        }
        // Fehlte nur noch der Entfernte, gleich aufdecken.
        if (phase == Phase.GUESS && !paused && allLocked()) reveal();
    }

    @Override
    public void stop() {
        cancel();
    }

    // ---- Sichern und Wiederherstellen ----

    @Override
    public JSONObject save() throws JSONException {
        // Saves durations, not clock times: `elapsed` and `left` let restore rebuild startedAt and
        // the deadline on a different clock.
        JSONObject o = new JSONObject();
        JSONArray oo = new JSONArray();
        for (Entrant e : order) {
            oo.put(new JSONObject().put("id", e.id).put("team", e.team)
                    .put("members", new JSONArray(e.members))
                    .put("points", e.points).put("last", e.last).put("lastKm", e.lastKm)
                    .put("tips", e.tips).put("hits", e.hits)
                    .put("sumKm", e.sumKm).put("minKm", e.minKm));
        }
        JSONArray tt = new JSONArray();
        for (Tip t : tips.values()) tt.put(t.save());
        return o.put("order", oo)
                .put("phase", phase.name())
                .put("round", round)
                .put("place", place == null ? "" : place.id)
                .put("tips", tt)
                .put("elapsed", ctx.now() - startedAt)
                .put("left", paused ? pausedLeft : phaseEnds > 0 ? Math.max(0, phaseEnds - ctx.now()) : 0)
                .put("bestKm", bestKm).put("bestPlayer", bestPlayer).put("bestText", bestText);
    }

    /**
     * Expects a fresh instance, since it adds to order and tips. Throws JSONException when the
     * place is gone during a running phase or no saved member is present any more.
     */
    void restore(JSONObject o) throws JSONException {
        // An unknown phase name makes valueOf throw IllegalArgumentException.
        phase = Phase.valueOf(o.getString("phase"));
        place = ctx.places().byId(o.optString("place"));
        if (place == null && phase != Phase.EMPTY && phase != Phase.OVER) {
            throw new JSONException("Die Frage gibt es nicht mehr");
        }
        round = o.optInt("round");
        JSONArray oo = o.getJSONArray("order");
        for (int i = 0; i < oo.length(); i++) {
            JSONObject eo = oo.getJSONObject(i);
            Entrant e = new Entrant(eo.getString("id"), eo.optInt("team"));
            JSONArray mm = eo.getJSONArray("members");
            for (int j = 0; j < mm.length(); j++) {
                // Members without a current player record are dropped; entrants left empty are
                // skipped below.
                if (ctx.player(mm.getString(j)) != null) e.members.add(mm.getString(j));
            }
            e.points = eo.optInt("points");
            e.last = eo.optInt("last");
            e.lastKm = eo.optDouble("lastKm", -1);
            e.tips = eo.optInt("tips");
            e.hits = eo.optInt("hits");
            e.sumKm = eo.optDouble("sumKm", 0);
            e.minKm = eo.optDouble("minKm", -1);
            if (!e.members.isEmpty()) order.add(e);
        }
        if (order.isEmpty()) throw new JSONException("Niemand mehr da");
        JSONArray tt = o.optJSONArray("tips");
        for (int i = 0; tt != null && i < tt.length(); i++) {
            Tip t = Tip.restore(tt.getJSONObject(i));
            // Tips of players who no longer belong to an entrant are dropped.
            if (entrantOf(t.player) != null) tips.put(t.player, t);
        }
        startedAt = ctx.now() - o.optLong("elapsed");
        bestKm = o.optDouble("bestKm", -1);
        bestPlayer = o.optString("bestPlayer", "");
        bestText = o.optString("bestText", "");
        // Eine laufende Partie steht nach dem Wiederherstellen auf Pause; die Restzeit kommt
        // aus `left`, begrenzt auf die Phasendauer und mit einer Mindestzeit.
        paused = phase != Phase.OVER && phase != Phase.EMPTY;
        // revealedAt is not saved, so a restored REVEAL is treated as already resolved.
        revealSkipped = true;
        if (phase != Phase.REVEAL && phase != Phase.OVER && phase != Phase.EMPTY) {
            // Example: GUESS with 5000 left gives min(60000, 5000) = 5000, then max(20000, 5000) =
            // 20000; INTRO with 8000 left gives 5000. In REVEAL pausedLeft stays 0.
            long left = o.optLong("left");
            if (phase == Phase.INTRO) {
                left = Math.min(INTRO_MS, left);
                pausedLeft = Math.max(1000, left);
            } else {
                left = Math.min(GUESS_MS, left);
                pausedLeft = Math.max(20000, left);
            }
        }
    }

    // ---- Ansicht ----

    @Override
    public String progress() {
        // Clamped to 1…rounds; before the first draw round is 0 and shows "Ort 1".
        return "Ort " + Math.max(1, Math.min(round, rounds)) + "/" + rounds;
    }

    @Override
    public List<Mode.Rank> ranking() {
        // Nur am echten Schluss – unterwegs wächst die Liste noch
        if (!(phase == Phase.OVER || (phase == Phase.EMPTY && round > 0))) return null;
        List<Mode.Rank> out = new ArrayList<>();
        for (Entrant e : order) {
            // Each entrant with more points, or equal points and smaller total distance, pushes
            // this one down a place. Example: A 10 points/300 km, B 10/200 km, C 5 gives B 1, A 2,
            // C 3; fully equal entrants share a place.
            int place = 1; // Punkte, bei Gleichstand die kleinere Gesamtdistanz
            for (Entrant o : order) {
                if (o.points > e.points
                        || (o.points == e.points && o.sumKm < e.sumKm)) place++;
            }
            out.add(new Mode.Rank(e.id, place,
                    e.points + (e.points == 1 ? " Punkt" : " Punkte")));
        }
        // List.sort is stable, so shared places keep the order of `order`.
        out.sort((x, y) -> x.place - y.place);
        return out;
    }

    /** Rang einer Einheit nur nach Punkten; Gleichstand teilt sich den Platz. */
    private int rank(Entrant e) {
        // Unlike ranking, distance does not break ties here; both state's place and the winners
        // list use this.
        int place = 1;
        for (Entrant o : order) {
            if (o.points > e.points) place++;
        }
        return place;
    }

    /**
     * Answer, coordinates and country code are only included when `answer` is true; lat/lon are
     * also converted to map coordinates for drawing.
     */
    private JSONObject question(boolean answer) throws JSONException {
        JSONObject q = new JSONObject()
                .put("id", place.id).put("text", place.text)
                .put("map", place.map.id).put("level", place.level)
                .put("country", !place.country.isEmpty()) // ob ein Land gesucht ist
                .put("projection", new JSONObject().put("height", place.map.height).put("maxZoom", place.map.maxZoom)
                        .put("params", new JSONArray(place.map.params()))); // karte.js rechnet damit
        if (answer) {
            double[] m = place.map.toMap(place.lat, place.lon);
            q.put("answer", place.answer).put("info", place.info)
                    .put("lat", place.lat).put("lon", place.lon)
                    .put("x", m[0]).put("y", m[1]).put("code", place.country);
        }
        return q;
    }

    /** Kompletter Zustand für Spieler, Fernseher und Host. */
    @Override
    public JSONObject state(String playerId, boolean forHost) throws JSONException {
        JSONObject o = new JSONObject();
        // One clock reading for all time values in this state.
        long now = ctx.now();
        // Beim Auflösen und nach dem Ende mit Antwort und Rundenpunkten.
        boolean reveal = phase == Phase.REVEAL || phase == Phase.OVER;
        o.put("phase", phase.name()).put("teams", teams()).put("paused", paused);
        o.put("left", paused ? pausedLeft : phaseEnds > 0 ? Math.max(0, phaseEnds - now) : 0);
        // Dauern der Phasen – der Fernseher zieht die Bögen nach, ohne Annahmen über Konstanten.
        o.put("introMs", INTRO_MS).put("guessMs", GUESS_MS).put("revealMs", REVEAL_MS);
        // Example: revealedAt 1000, now 4000 gives 7000 ms of resolving left.
        o.put("revealLeft", resolving() ? REVEAL_MS - (now - revealedAt) : 0L);
        o.put("round", round).put("rounds", rounds).put("only", only == null ? "mix" : only.id);
        o.put("startedAt", startedAt).put("elapsed", now - startedAt);
        o.put("remaining", ctx.places().remaining(only));
        if (place != null) o.put("question", question(reveal));
        // eingeloggte Spieler und wie viele insgesamt tippen
        JSONArray locked = new JSONArray();
        int expected = 0;
        for (Entrant e : order) {
            for (String m : e.members) {
                // Counts every member, locked or not, so `locked` / `expected` shows progress.
                expected++;
                Tip t = tips.get(m);
                if (t != null && t.locked) locked.put(m);
            }
        }
        o.put("locked", locked).put("expected", expected);
        // eigener Tipp (zum Korrigieren auf dem Handy)
        Tip mine = playerId == null ? null : tips.get(playerId);
        o.put("mine", mine == null ? JSONObject.NULL
                : new JSONObject().put("x", mine.x).put("y", mine.y).put("locked", mine.locked));
        // Alle Tipps mit Positionen nur beim Auflösen
        JSONArray allTips = new JSONArray();
        // Other players' positions are only sent in REVEAL; `auto` marks tips that were scored
        // from the last aim without a lock.
        if (phase == Phase.REVEAL && place != null) {
            for (Tip t : tips.values()) {
                Room.Player p = ctx.player(t.player);
                Entrant e = entrantOf(t.player);
                JSONObject to = new JSONObject()
                        .put("player", t.player).put("entrant", e == null ? "" : e.id)
                        .put("name", p == null ? "?" : p.name)
                        .put("color", p == null ? 0 : p.color)
                        .put("avatar", p == null ? "" : p.avatar)
                        .put("x", t.x).put("y", t.y)
                        .put("km", t.km).put("points", t.points).put("best", t.best)
                        .put("auto", !t.locked);
                // The nearest point of the target is mapped back to map coordinates for drawing.
                double[] nm = place.map.toMap(t.nearLat, t.nearLon);
                to.put("nx", nm[0]).put("ny", nm[1]);
                allTips.put(to);
            }
        }
        o.put("tips", allTips);
        // Punktestand je Einheit, mit ihren Mitgliedern
        JSONArray sc = new JSONArray();
        for (Entrant e : order) {
            JSONArray members = new JSONArray();
            StringBuilder nm = new StringBuilder();
            int lockedMembers = 0;
            for (String m : e.members) {
                Room.Player p = ctx.player(m);
                // Members without a player record are skipped in the list and in the joined names.
                if (p == null) continue;
                Tip t = tips.get(m);
                boolean ok = t != null && t.locked;
                if (ok) lockedMembers++;
                members.put(new JSONObject().put("id", p.id).put("name", p.name)
                        .put("color", p.color).put("avatar", p.avatar).put("locked", ok));
                if (nm.length() > 0) nm.append(" & ");
                nm.append(p.name);
            }
            JSONObject so = new JSONObject().put("id", e.id).put("team", e.team)
                    .put("members", members)
                    .put("points", e.points).put("place", rank(e))
                    .put("lockedMembers", lockedMembers)
                    .put("hits", e.hits).put("tips", e.tips)
                    .put("avgKm", e.tips == 0 ? -1 : e.sumKm / e.tips)
                    .put("bestKm", e.minKm);
            // Round points and distance only in REVEAL and OVER.
            if (reveal) so.put("last", e.last).put("lastKm", e.lastKm);
            if (e.team > 0) {
                so.put("name", "Team " + e.team).put("names", nm.toString())
                        .put("color", 100 + e.team).put("avatar", String.valueOf(e.team));
            } else {
                // A solo entrant's id is its player id.
                Room.Player p = ctx.player(e.id);
                so.put("name", p == null ? "?" : p.name).put("names", p == null ? "?" : p.name)
                        .put("color", p == null ? 0 : p.color)
                        .put("avatar", p == null ? "" : p.avatar);
            }
            sc.put(so);
        }
        o.put("scores", sc);
        if (phase == Phase.OVER || phase == Phase.EMPTY) {
            List<String> winners = new ArrayList<>();
            // Winners come from rank, so entrants equal on points all win.
            for (Entrant e : order) if (rank(e) == 1) winners.add(e.id);
            o.put("winners", new JSONArray(winners));
            o.put("best", bestKm < 0 ? JSONObject.NULL
                    : new JSONObject().put("km", bestKm).put("name", bestPlayer).put("text", bestText));
        }
        return o;
    }

    List<Entrant> entrants() {
        // Read-only view; changes still come only through this class.
        return Collections.unmodifiableList(order);
    }
}
