/*
 * Runs a buzzer quiz in which photos of famous people are drawn from ctx.people() and shown either
 * after a countdown or sharpened gradually over PIXEL_MS. Players buzz, the host uncovers the name
 * and judges the answer, and the buzzing entrant (a single player or a team) gains or loses one
 * point. Scheduled tasks chain the phases: nextPerson, then show, then buzz, then timeIsUp or
 * uncover, then judge, then RESULT, then nextPerson again. The game reaches OVER at the target
 * score or after the photo limit, and EMPTY when no photo can be drawn. Pause and resume freeze
 * timers by storing the remaining time, save and restore store durations relative to now, and
 * state builds a separate view for each viewer.
 */
package io.github.beltatec.schlaukopf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wer ist das? — Fotos von Berühmten erraten.
 * Teamwahl über {@link Teams} oder Jeder für sich; mit oder ohne
 * Pixelverlauf. Richtig bedeutet +1, falsch -1.
 */
final class WhoIsIt implements Mode {
    /**
     * Returned as the mode id and passed to the stats when a non-party game starts.
     */
    static final String ID = "wer-ist-das";

    /** Countdown vor dem Foto. */
    static final long COUNTDOWN_MS = 5_000;
    /** Dauer, bis das Pixelbild ganz scharf ist. */
    static final long PIXEL_MS = 15_000;
    /** Zeit nach dem Buzz, bis der Name aufgedeckt wird. */
    static final long ANSWER_MS = 5_000;
    /** Anzeige des Ergebnisses, dann kommt das nächste Foto. */
    static final long RESULT_MS = 4_000;

    /** Wer höchstens so lange nach dem ersten Buzz drückt, gilt als
     *  knapp zu spät. */
    static final long PHOTO_FINISH_MS = 300;

    /** Punkte, Treffer-Serie und schnellster Tipp je Mitspieler oder Team. */
    static final class Entrant {
        /**
         * Either "team-N" for a team or the player id in solo play, where state() looks the player
         * up by this id.
         */
        final String id;
        /**
         * Team number starting at 1, or 0 in solo play; state() uses a value above 0 to pick team
         * labels and colours.
         */
        final int team;
        final List<String> members = new ArrayList<>();
        /**
         * Points can go below zero; flip moves right and wrong between each other.
         */
        int points, right, wrong;
        int streak, bestStreak;
        /**
         * Fastest recognition time of a right answer; 0 means none yet.
         */
        long fastMs;
        // Zustand vor der letzten Entscheidung — für Drehen & Korrigieren.
        int streakBefore, bestBefore;
        long fastBefore;

        Entrant(String id, int team) {
            this.id = id;
            this.team = team;
        }
    }

    /**
     * COUNTDOWN occurs only without pixel mode; SHOW and ANSWER have no timer, BUZZED ends after
     * ANSWER_MS and RESULT after RESULT_MS.
     */
    enum Phase { COUNTDOWN, SHOW, BUZZED, ANSWER, RESULT, OVER, EMPTY }

    private final Context ctx;
    private final boolean pixel;
    /**
     * Null means every player plays alone; the constructor treats an empty array as null.
     */
    private final JSONArray teamSetup;
    /** Wie viele Fotos das Spiel geht, 0 = bis zur Siegmarke. */
    private final int persons;
    /** Wer zuerst so viele Punkte hat, gewinnt — 0 für keine Siegmarke. */
    private final int target;

    /**
     * Entrants in creation order; when scores tie, the earliest entrant wins a game that ended by
     * photo count.
     */
    private final List<Entrant> order = new ArrayList<>();
    private Phase phase = Phase.COUNTDOWN;
    private People.Person person;
    private int number;            // wievieltes Foto der Runde
    private String winner;         // Entrant-Id des Gewinners
    // Buzz-Zustand (null = niemand gerade)
    private String buzzEntrant, buzzPlayer;
    private long buzzedAt;         // ctx.now() des Drucks
    private long buzzMs;           // Erkennungszeit des Tipps
    private long revealFrom;       // 0 = Verlauf pausiert; sonst Startzeit
    private long revealDone;       // bereits abgelaufene Verlaufszeit
    // Wer knapp nach dem ersten Buzz gedrückt hat
    private String closePlayer;
    /**
     * -1 means nobody was close.
     */
    private long closeMs = -1;
    private long showAt;         // ctx.now() der Aufdeckung
    private Scheduler.Task task;
    private long phaseEnds;      // absolute ctx.now(); 0 = unbegrenzt
    private long startedAt;

    /**
     * While set, task is null and pausedLeft holds the time that was left on the phase timer.
     */
    private boolean paused;
    private long pausedLeft;

    /** Letzte Entscheidung — lässt sich per "flip" drehen. */
    private JSONObject last;
    /**
     * Increases with each judge or flip, so screens can tell a new decision from one they have
     * already seen.
     */
    private int seq;

    WhoIsIt(Context ctx, int target, boolean pixel, JSONArray teams, int persons) {
        this.ctx = ctx;
        this.target = target;
        this.pixel = pixel;
        this.teamSetup = teams != null && teams.length() > 0 ? teams : null;
        // A negative photo count is clamped to 0, which means no photo limit.
        this.persons = Math.max(0, persons);
    }

    WhoIsIt(Context ctx, int target, boolean pixel, JSONArray teams) {
        // Variant without a photo limit.
        this(ctx, target, pixel, teams, 0);
    }

    @Override public String id() { return ID; }
    boolean teams() { return teamSetup != null; }

    /**
     * Returns an error text, or null once entrants exist and the first photo is drawn. Team
     * entrants are numbered from 1 in the order Teams.build returns the groups, and at least two
     * groups are required; in solo play each current player becomes one entrant.
     */
    @Override public String start() {
        if (!ctx.people().installed()) return "Erst das Bildpaket laden";
        if (ctx.people().total() == 0) return "Das Bildpaket ist noch nicht geladen.";
        if (teams()) {
            List<List<String>> groups = Teams.build(teamSetup, ctx);
            if (groups.size() < 2) return "Für ein Teamspiel braucht es mindestens zwei Teams mit Spielern";
            for (List<String> members : groups) {
                Entrant e = new Entrant("team-" + (order.size() + 1), order.size() + 1);
                e.members.addAll(members);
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
        if (!ctx.partyRound()) ctx.stats().gameStarted(ID);
        nextPerson();
        return null;
    }

    private Entrant entrantOf(String playerId) {
        // Returns the first entrant that lists the player, or null.
        for (Entrant e : order) if (e.members.contains(playerId)) return e;
        return null;
    }

    private Entrant byId(String entrantId) {
        for (Entrant e : order) if (e.id.equals(entrantId)) return e;
        return null;
    }

    private Entrant smallestTeam() {
        // Ties go to the earliest team because only a strictly smaller team replaces the current
        // choice; order must not be empty.
        Entrant best = order.get(0);
        for (Entrant e : order) if (e.members.size() < best.members.size()) best = e;
        return best;
    }

    private void cancel() {
        if (task != null) task.cancel();
        task = null;
        // With phaseEnds at 0, state reports no time left.
        phaseEnds = 0;
    }

    // ── Ablauf ──────────────────────────────────────────────────────

    private void nextPerson() {
        // Clears all buzz and reveal state for the previous photo first, so no stale buzz or close
        // call carries over.
        cancel();
        paused = false;
        buzzEntrant = null;
        buzzPlayer = null;
        closePlayer = null;
        closeMs = -1;
        revealFrom = 0;
        revealDone = 0;
        // The limit is checked before drawing; with persons 10, number is 10 after the tenth
        // photo, so the next call ends the game.
        if (persons > 0 && number >= persons) {
            // Genug Fotos geschaut — wer dann am meisten Punkte hat, gewinnt
            Entrant best = order.get(0);
            for (Entrant e : order) if (e.points > best.points) best = e;
            winner = best.id;
            person = null;
            phase = Phase.OVER;
            return;
        }
        person = ctx.people().draw();
        // When the pack has no photo left, the game stops in EMPTY with no timer.
        if (person == null) { phase = Phase.EMPTY; return; }
        number++;
        // Pixel mode skips the countdown, because the blurred picture itself builds up the
        // tension.
        if (pixel) {
            show();
        } else {
            phase = Phase.COUNTDOWN;
            phaseEnds = ctx.now() + COUNTDOWN_MS;
            task = ctx.later(this::show, COUNTDOWN_MS);
        }
    }

    private void show() {
        cancel();
        phase = Phase.SHOW;
        // showAt is the base for recognition time in direct mode; pixel mode also starts the
        // reveal clock here.
        showAt = ctx.now();
        if (pixel) revealFrom = ctx.now();
    }

    /** Wie scharf die Verlaufsanzeige gerade ist, 0 bis 1. */
    double sharpness() {
        // Direct mode reports 0 during the countdown and 1 otherwise.
        if (!pixel) return phase == Phase.COUNTDOWN ? 0 : 1;
        if (phase == Phase.ANSWER || phase == Phase.RESULT || phase == Phase.OVER) return 1;
        // Finished reveal time plus the running stretch, if any; for example, 6000 ms spent gives
        // 0.4. While paused, revealFrom is 0, so only revealDone counts.
        long spent = revealDone + (revealFrom > 0 ? ctx.now() - revealFrom : 0);
        return Math.min(1, spent / (double) PIXEL_MS);
    }

    /** Bisher abgelaufene Verlaufszeit festhalten und den Verlauf anhalten. */
    private void stopReveal() {
        // Adds the running stretch, capped at PIXEL_MS; calling it again when already stopped
        // changes nothing.
        if (revealFrom > 0) revealDone = Math.min(PIXEL_MS, revealDone + ctx.now() - revealFrom);
        revealFrom = 0;
    }

    /** Abstand zum ersten Buzz, auf Hundertstel. */
    String closeGap() {
        // With German formatting, closeMs 120 gives "0,12 s".
        return String.format(Locale.GERMAN, "%.2f s", closeMs / 1000.0);
    }

    private void buzz(Room.Player who) {
        // Callers make sure the player belongs to an entrant.
        Entrant e = entrantOf(who.id);
        stopReveal();
        cancel();
        buzzEntrant = e.id;
        buzzPlayer = who.id;
        buzzedAt = ctx.now();
        // Pixel mode takes the reveal time accumulated so far, which leaves out paused stretches;
        // direct mode takes wall time since showAt, so a photo shown at 10000 and buzzed at 13250
        // gives 3250.
        buzzMs = pixel ? revealDone : ctx.now() - showAt;
        closePlayer = null;
        closeMs = -1;
        phase = Phase.BUZZED;
        phaseEnds = ctx.now() + ANSWER_MS;
        task = ctx.later(this::timeIsUp, ANSWER_MS);
    }

    /** Antwortzeit abgelaufen — Name aufdecken. */
    private void timeIsUp() {
        // A task that fires after the host has already uncovered or the phase has changed does
        // nothing.
        if (phase != Phase.BUZZED) return;
        uncover();
    }

    /** Name aufdecken. */
    private void uncover() {
        stopReveal();
        cancel();
        phase = Phase.ANSWER;
    }

    private void judge(boolean right) {
        // The entrant may be null if it left; the decision is still recorded in last. note runs
        // first and uses buzzMs for the fastest time.
        Entrant e = byId(buzzEntrant);
        note(e, right, false);
        if (e != null) {
            if (right) { e.points += 1; e.right++; }
            else { e.points -= 1; e.wrong++; }   // darf ins Minus gehen
        }
        try {
            last = new JSONObject().put("seq", ++seq).put("player", buzzEntrant)
                    .put("right", right);
        } catch (JSONException ignore) {}
        cancel();
        // Only a right answer can end the game; with target 5, going from 4 to 5 points ends it.
        if (right && e != null && target > 0 && e.points >= target) {
            winner = e.id;
            phase = Phase.OVER;
        } else {
            phase = Phase.RESULT;
            phaseEnds = ctx.now() + RESULT_MS;
            task = ctx.later(this::nextPerson, RESULT_MS);
        }
    }

    /** Dreht die letzte Entscheidung um. */
    private void flip() {
        // Undoes the previous decision and applies the opposite one in one step, so points move by
        // 2; for example, a wrong judgment that took 3 to 2 becomes right and gives 4.
        Entrant e = byId(last.optString("player"));
        boolean right = !last.optBoolean("right");
        note(e, right, true);
        if (e != null) {
            if (right) { e.points += 2; e.wrong--; e.right++; }
            else { e.points -= 2; e.right--; e.wrong++; }
        }
        try {
            // The same player stays in last, so a second flip reverts again; note keeps the
            // snapshot taken before the original decision.
            last = new JSONObject().put("seq", ++seq).put("player", last.optString("player"))
                    .put("right", right).put("flipped", true);
        } catch (JSONException ignore) {}
        cancel();
        // A flip from right to wrong on the winning answer clears the winner and continues with
        // RESULT.
        winner = null;
        if (right && e != null && target > 0 && e.points >= target) {
            winner = e.id;
            phase = Phase.OVER;
        } else {
            phase = Phase.RESULT;
            phaseEnds = ctx.now() + RESULT_MS;
            task = ctx.later(this::nextPerson, RESULT_MS);
        }
    }

    /** Treffer-Serie und Bestzeit mitführen. Beim Drehen wird zuerst der
     *  Stand vor der Entscheidung wiederhergestellt. */
    private void note(Entrant e, boolean right, boolean undo) {
        if (e == null) return;
        // Undo restores the snapshot taken by the original decision; a fresh decision takes a new
        // snapshot before changing anything.
        if (undo) {
            e.streak = e.streakBefore;
            e.bestStreak = e.bestBefore;
            e.fastMs = e.fastBefore;
        } else {
            e.streakBefore = e.streak;
            e.bestBefore = e.bestStreak;
            e.fastBefore = e.fastMs;
        }
        if (right) {
            e.streak++;
            e.bestStreak = Math.max(e.bestStreak, e.streak);
            // Only a positive time that beats the record or fills an empty record counts.
            if (buzzMs > 0 && (e.fastMs == 0 || buzzMs < e.fastMs)) e.fastMs = buzzMs;
        } else {
            e.streak = 0;
        }
    }

    private void pause() {
        // A finished or empty game cannot be paused, and pausing twice is ignored.
        if (paused || phase == Phase.OVER || phase == Phase.EMPTY) return;
        // Phases without a timer (SHOW, ANSWER) store 0.
        pausedLeft = phaseEnds > 0 ? Math.max(0, phaseEnds - ctx.now()) : 0;
        stopReveal();   // bereits abgelaufene Verlaufszeit mitnehmen
        if (task != null) task.cancel();
        task = null;
        paused = true;
    }

    private void resume() {
        if (!paused) return;
        paused = false;
        // Rebuilds the phase timer from the stored remainder; in pixel mode SHOW restarts the
        // reveal clock instead, and other phases keep no timer.
        phaseEnds = pausedLeft > 0 ? ctx.now() + pausedLeft : 0;
        switch (phase) {
            case COUNTDOWN: task = ctx.later(this::show, pausedLeft); break;
            case SHOW: if (pixel) revealFrom = ctx.now(); break;   // bleibt offen bis zum Buzz
            case BUZZED: task = ctx.later(this::timeIsUp, pausedLeft); break;
            case RESULT: task = ctx.later(this::nextPerson, pausedLeft); break;
            default: phaseEnds = 0;
        }
    }

    @Override public String progress() {
        // Clamped to 1..persons; before the first photo number is 0 and shows "Foto 1/10", and
        // after the last it stays at 10/10.
        return persons > 0 ? "Foto " + Math.max(1, Math.min(number, persons)) + "/" + persons : null;
    }

    @Override public List<Mode.Rank> ranking() {
        // Only finished or empty games have a ranking.
        if (phase != Phase.OVER && phase != Phase.EMPTY) return null;
        List<String> ids = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (Entrant e : order) { ids.add(e.id); scores.add(e.points); }
        return Mode.Rank.byPoints(ids, scores, "Punkt", "Punkte");
    }

    // ── Aktionen ────────────────────────────────────────────────────

    @Override public String hostAction(String action, JSONObject data) {
        // Pause is handled first; any other action resumes first, so a "skip" while paused also
        // restarts the timers.
        if (action.equals("pause")) { pause(); return null; }
        // Jede andere Host-Aktion setzt ein pausiertes Spiel fort
        resume();
        switch (action) {
            case "resume": break;
            case "skip":
                // RESULT or an ANSWER without a buzzer (reached by "reveal" or by the buzzer
                // leaving) moves on to the next photo.
                if (phase == Phase.COUNTDOWN) { show(); return null; }
                if (phase == Phase.RESULT
                        || (phase == Phase.ANSWER && buzzEntrant == null)) {
                    nextPerson(); return null;
                }
                return "Gerade nicht möglich";
            case "reveal":
                if (phase != Phase.SHOW && phase != Phase.BUZZED)
                    return "Gerade nicht möglich";
                // The host may uncover without anybody having buzzed.
                uncover();
                break;
            case "correct":
            case "wrong":
                if (phase != Phase.ANSWER) return "Erst den Namen aufdecken";
                if (buzzEntrant == null) return "Niemand hat gebuzzert";
                judge(action.equals("correct"));
                return null;
            case "flip":
                // Flipping is allowed in RESULT, and in OVER only when the last decision was
                // right, that is, when it ended the game.
                if (paused || last == null || last.optString("player").isEmpty()
                        || !(phase == Phase.RESULT || (phase == Phase.OVER
                                && last.optBoolean("right"))))
                    return "Gerade nicht möglich";
                flip();
                return null;
            case "report":
                if (person == null || phase == Phase.RESULT || phase == Phase.OVER
                        || phase == Phase.EMPTY) return "Gerade nicht möglich";
                // Flags the current photo and draws the next one without scoring.
                ctx.people().report(person.id);
                nextPerson();
                return null;
            default: return "Unbekannte Aktion";
        }
        return null;
    }

    @Override public String playerAction(Room.Player who, String action, JSONObject data) {
        if (!action.equals("buzz")) return "Unbekannte Aktion";
        if (paused) return "Das Spiel ist gerade pausiert";
        // Later presses during BUZZED only return feedback and never take over the buzz.
        if (phase == Phase.BUZZED) {
            // Der eigene Buzz zählt schon.
            if (who.id.equals(buzzPlayer)) return null;
            // Knapp zu spät ist nur der Erste aus einem anderen Team, der
            // innerhalb von PHOTO_FINISH_MS nach dem Buzz drückt.
            Entrant e = entrantOf(who.id);
            // For example, a first buzz at 20000 and a press at 20180 give 180 ms, which is within
            // 300 ms, so that player gets "Knapp! 0,18 s zu spät". Teammates of the buzzer never
            // count as close.
            long ms = ctx.now() - buzzedAt;
            if (closePlayer == null && e != null && !e.id.equals(buzzEntrant)
                    && ms <= PHOTO_FINISH_MS) {
                closePlayer = who.id;
                closeMs = ms;
            }
            // The close player gets the same message on every further press.
            if (who.id.equals(closePlayer)) return "Knapp! " + closeGap() + " zu spät";
            Room.Player buzzed = ctx.player(buzzPlayer);
            return (buzzed == null ? "Jemand" : buzzed.name) + " war schneller";
        }
        if (phase != Phase.SHOW) return "Gerade kannst du nicht buzzern";
        if (entrantOf(who.id) == null) return "Du spielst nicht mit";
        buzz(who);
        return null;
    }

    @Override public void playerJoined(Room.Player who) {
        // Known players are ignored; in team games a newcomer joins the smallest team, and in solo
        // play gets a new entrant.
        if (entrantOf(who.id) != null) return;
        if (teams()) {
            smallestTeam().members.add(who.id);
        } else {
            Entrant e = new Entrant(who.id, 0);
            e.members.add(who.id);
            order.add(e);
        }
    }

    @Override public void playerRemoved(Room.Player who) {
        Entrant e = entrantOf(who.id);
        if (e == null) return;
        e.members.remove(who.id);
        // If the buzzing player leaves, the buzz is dropped and the photo reopens; the pixel
        // reveal continues unless the game is paused.
        if (who.id.equals(buzzPlayer) && phase == Phase.BUZZED) {
            buzzEntrant = null;
            buzzPlayer = null;
            cancel();
            phase = Phase.SHOW;
            if (pixel && !paused) revealFrom = ctx.now();
        }
        // An entrant without members is removed, and the game ends when no entrant remains.
        if (!e.members.isEmpty()) return;
        order.remove(e);
        if (e.id.equals(buzzEntrant)) { buzzEntrant = null; buzzPlayer = null; }
        if (order.isEmpty()) { cancel(); ctx.endGame(); }
    }

    @Override public void stop() {
        cancel();
    }

    // ── Speichern / Wiederherstellen ────────────────────────────────

    @Override public JSONObject save() throws JSONException {
        // Times are stored as durations relative to now so that restore can base them on the
        // current clock; streaks, fastest times and the close call are not stored.
        JSONObject o = new JSONObject();
        JSONArray entrants = new JSONArray();
        for (Entrant e : order) {
            entrants.put(new JSONObject().put("id", e.id).put("team", e.team)
                    .put("members", new JSONArray(e.members))
                    .put("points", e.points).put("right", e.right).put("wrong", e.wrong));
        }
        o.put("order", entrants)
                .put("phase", phase.name())
                .put("number", number)
                .put("person", person == null ? "" : person.id)
                .put("buzzEntrant", buzzEntrant == null ? "" : buzzEntrant)
                .put("buzzPlayer", buzzPlayer == null ? "" : buzzPlayer)
                .put("reveal", revealDone + (revealFrom > 0 ? ctx.now() - revealFrom : 0))
                .put("shown", ctx.now() - showAt)
                .put("winner", winner == null ? "" : winner)
                .put("seq", seq)
                .put("elapsed", ctx.now() - startedAt)
                .put("left", paused ? pausedLeft : (phaseEnds > 0 ? Math.max(0, phaseEnds - ctx.now()) : 0));
        return o;
    }

    void restore(JSONObject o) throws JSONException {
        // Only members still present are kept, entrants left without members are dropped, and
        // restore fails if none remain.
        JSONArray entrants = o.getJSONArray("order");
        for (int i = 0; i < entrants.length(); i++) {
            JSONObject item = entrants.getJSONObject(i);
            Entrant e = new Entrant(item.getString("id"), item.optInt("team"));
            JSONArray members = item.getJSONArray("members");
            for (int k = 0; k < members.length(); k++) {
                if (ctx.player(members.getString(k)) != null) e.members.add(members.getString(k));
            }
            e.points = item.optInt("points");
            e.right = item.optInt("right");
            e.wrong = item.optInt("wrong");
            if (!e.members.isEmpty()) order.add(e);
        }
        if (order.isEmpty()) throw new JSONException("Niemand mehr da");
        phase = Phase.valueOf(o.getString("phase"));
        number = o.optInt("number");
        // An unknown photo id yields a null person, which is handled below by drawing a new photo.
        person = ctx.people().byId(o.optString("person"));
        buzzEntrant = o.optString("buzzEntrant", "");
        buzzPlayer = o.optString("buzzPlayer", "");
        // A buzz whose entrant is gone is dropped.
        if (buzzEntrant.isEmpty() || byId(buzzEntrant) == null) {
            buzzEntrant = null;
            buzzPlayer = null;
        }
        revealDone = Math.min(PIXEL_MS, Math.max(0, o.optLong("reveal")));
        showAt = ctx.now() - o.optLong("shown");
        winner = o.optString("winner", "");
        if (winner.isEmpty()) winner = null;
        seq = o.optInt("seq");
        startedAt = ctx.now() - o.optLong("elapsed");
        if (phase == Phase.OVER || phase == Phase.EMPTY) return;
        // A new photo is drawn and paused; if drawing ends the game, pause's own guard leaves it
        // unpaused.
        if (phase == Phase.RESULT || person == null) {
            nextPerson();
            pause();   // neues Foto, pausiert bis der Host fortsetzt
            return;
        }
        if (phase == Phase.BUZZED && buzzEntrant == null) phase = Phase.SHOW;
        long saved = o.optLong("left");
        long left = 0;
        // Countdown and answer timers come back between 1000 ms and the phase length; a saved
        // value of 300 or 0 becomes 1000, and other phases get 0. The game stays paused until the
        // host resumes, which also starts the pixel reveal because revealFrom is still 0.
        if (phase == Phase.COUNTDOWN) left = Math.max(1000, Math.min(COUNTDOWN_MS, saved));
        else if (phase == Phase.BUZZED) left = Math.max(1000, Math.min(ANSWER_MS, saved));
        pausedLeft = left;
        paused = true;
    }

    // ── Zustand für die Bildschirme ─────────────────────────────────

    @Override public JSONObject state(String playerId, boolean host) throws JSONException {
        // Builds the view for one viewer; the host sees the image, players never do, and the name
        // appears only after it is uncovered.
        JSONObject o = new JSONObject();
        long now = ctx.now();
        o.put("phase", phase.name());
        o.put("target", target);
        o.put("reveal", pixel ? "pixel" : "direct");
        o.put("teams", teams());
        o.put("number", number);
        o.put("paused", paused);
        o.put("left", paused ? pausedLeft
                : (phaseEnds > 0 ? Math.max(0, phaseEnds - now) : 0));
        o.put("countdownMs", COUNTDOWN_MS).put("pixelMs", PIXEL_MS).put("answerMs", ANSWER_MS);
        o.put("sharp", sharpness());
        // True only while the reveal clock runs in SHOW and the picture is not yet fully sharp.
        o.put("sharpening", pixel && phase == Phase.SHOW && revealFrom > 0 && !paused
                && sharpness() < 1);
        o.put("startedAt", startedAt).put("elapsed", now - startedAt);
        o.put("winner", winner == null ? JSONObject.NULL : winner);
        // Lists every entrant tied with the winner's points.
        o.put("winners", new JSONArray(winners()));
        o.put("remaining", ctx.people().remaining());
        if (last != null) o.put("last", last);

        Entrant mine = playerId == null ? null : entrantOf(playerId);
        // The host can never buzz, only a player with an entrant in SHOW while not paused.
        o.put("canBuzz", !host && mine != null
                && phase == Phase.SHOW && !paused);
        // Knapp zu spät: Name für alle, Abstand und ob man es selbst war.
        if (closePlayer != null) {
            Room.Player close = ctx.player(closePlayer);
            o.put("close", close == null ? "?" : close.name)
                    .put("closeGap", closeGap())
                    .put("closeMe", playerId != null && playerId.equals(closePlayer));
        }
        if (buzzEntrant != null) {
            Room.Player buzzed = ctx.player(buzzPlayer);
            o.put("buzz", new JSONObject()
                    .put("entrant", buzzEntrant)
                    .put("player", buzzPlayer == null ? JSONObject.NULL : buzzPlayer)
                    .put("name", buzzed == null ? "?" : buzzed.name)
                    .put("mine", mine != null && mine.id.equals(buzzEntrant))
                    .put("me", playerId != null && playerId.equals(buzzPlayer)));
        }
        boolean revealed = phase == Phase.ANSWER || phase == Phase.RESULT
                || phase == Phase.OVER;
        if (person != null && phase != Phase.EMPTY) {
            JSONObject p = new JSONObject();
            // Foto nur für host, Name erst nach dem Aufdecken.
            if (host) p.put("image", person.image).put("credit", person.credit);
            if (revealed) p.put("name", person.name).put("info", person.info);
            o.put("person", p);
        }

        JSONArray scores = new JSONArray();
        // Members who are no longer in the room are skipped, and the remaining names are joined
        // with " & ".
        for (Entrant e : order) {
            JSONArray members = new JSONArray();
            StringBuilder names = new StringBuilder();
            for (String id : e.members) {
                Room.Player member = ctx.player(id);
                if (member == null) continue;
                members.put(new JSONObject().put("id", member.id).put("name", member.name)
                        .put("color", member.color).put("avatar", member.avatar));
                if (names.length() > 0) names.append(" & ");
                names.append(member.name);
            }
            JSONObject row = new JSONObject().put("id", e.id).put("team", e.team)
                    .put("points", e.points).put("right", e.right).put("wrong", e.wrong)
                    .put("members", members)
                    .put("bestStreak", e.bestStreak).put("fastMs", e.fastMs);
            if (e.team > 0) {
                // Team colours are offset by 100, so team 2 gets 102, and the avatar is the team
                // number as text.
                row.put("name", "Team " + e.team).put("names", names.toString())
                        .put("color", e.team + 100).put("avatar", String.valueOf(e.team));
            } else {
                // In solo play the entrant id is the player id.
                Room.Player p = ctx.player(e.id);
                row.put("name", p == null ? "?" : p.name)
                        .put("names", p == null ? "?" : p.name)
                        .put("color", p == null ? 0 : p.color)
                        .put("avatar", p == null ? "" : p.avatar);
            }
            scores.put(row);
        }
        o.put("scores", scores);
        return o;
    }

    private List<String> winners() {
        List<String> ids = new ArrayList<>();
        if (winner == null) return ids;
        int top = Integer.MIN_VALUE;
        for (Entrant e : order) if (e.id.equals(winner)) top = e.points;
        // For example, a winner with 5 points and another entrant with 5 are both listed.
        for (Entrant e : order) if (e.points == top) ids.add(e.id);
        return ids;
    }
}
