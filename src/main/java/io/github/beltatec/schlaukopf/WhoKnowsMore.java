/*
 * Runs one or more topics of a turn-based naming game. Entrants are single players or shuffled
 * teams, and they take turns naming items of a drawn topic. A right answer claims the item in
 * foundBy, while a wrong, repeated, passed or timed-out turn drops the entrant out. Each topic
 * moves from INTRO through TURN and DECIDE to REVEAL, or to EMPTY when the draw yields nothing. A
 * single scheduled task, held in `task`, drives these phases and is cancelled and replaced as the
 * phase changes. The host can pause, skip, overrule the latest logged answer or report a topic,
 * and save/restore turn the whole state into JSON and back, resuming paused.
 */
package io.github.beltatec.schlaukopf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wer weiß mehr: Einzeln oder in Teams nennen die Mannschaften reihum Begriffe
 * zu einem Thema. Wer falsch antwortet, einen Begriff doppelt nennt, passt oder
 * zu lange braucht, scheidet aus.
 *
 * Der Host kann die letzte Antwort nachträglich werten: „akzeptieren“ lässt sie
 * gelten (auch Begriffe, die nicht in der Liste stehen), „ablehnen“ nimmt einen
 * Treffer zurück. Ein zu schweres Thema lässt sich am Ende vermerken, ein
 * fehlerhaftes melden.
 */
final class WhoKnowsMore implements Mode {

    static final String ID = "wer-weiss-mehr";

    /**
     * Clients see this as the turn length through phaseEnds, but the timeout task fires GRACE_MS
     * later, so a turn actually ends after 31 seconds.
     */
    static final long TURN_MS = 30_000;
    /** Erst Thema, dann wird gespielt — Zeit, um die Aufgabe zu lesen. */
    static final long INTRO_MS = 6_000;
    /** Ein kurzes Atemholen zwischen letzter Nennung und Auflösung. */
    static final long DECIDE_MS = 8_000;
    /** Längere Eingaben werden auf so viele Zeichen gekürzt. */
    static final int MAX_ANSWER = 60;
    /** So viele Einträge stehen im Verlauf. */
    static final int LOG = 5;
    /** Nachlauf nach der Zugzeit, bevor die Zeit als abgelaufen gilt. */
    static final long GRACE_MS = 1_000;

    /**
     * INTRO waits INTRO_MS before the first turn, and TURN is a running turn. DECIDE waits
     * DECIDE_MS once the topic is settled, REVEAL shows every item, and EMPTY means the topic draw
     * returned null.
     */
    enum Phase { INTRO, TURN, DECIDE, REVEAL, EMPTY }
    /**
     * How a logged answer was judged; every kind except RIGHT is also stored as outKind when an
     * entrant drops out.
     */
    enum Kind { RIGHT, WRONG, TWICE, PASS, TIME }

    private final Context ctx;
    /**
     * Null means solo mode; the constructor maps an empty array to null as well, and teams() only
     * tests for null.
     */
    private final JSONArray teamSetup;

    /** Eine Mannschaft; alleine ist sie ein Team aus einer*m. */
    static final class Entrant {
        /**
         * In solo mode this is the player id, in team mode "team-N".
         */
        final String id;
        /**
         * A 1-based team number, or 0 for solo entrants; state() branches on team > 0 to choose
         * team naming and colours.
         */
        final int team;
        final List<String> members = new ArrayList<>();
        /**
         * Counts turns begun for this entrant; beginTurn picks members[next % size] as typist, so
         * members rotate and the rotation carries across topics.
         */
        int next;
        /**
         * 0 while the entrant is still playing, otherwise its 1-based position in this topic's
         * sequence of dropouts; comeBack and playerRemoved renumber so the values stay
         * consecutive.
         */
        int out;
        Kind outKind;
        /**
         * Items credited in the current topic, including host-accepted extras.
         */
        int found;
        /**
         * Sum of per-topic places from finished topics, added when the host skips past a reveal;
         * foundSum does the same for found.
         */
        int placeSum;
        int foundSum;

        Entrant(String id, int team) {
            this.id = id;
            this.team = team;
        }
    }

    /** Die Zugreihenfolge; wird zu Spielbeginn ausgelost. */
    private final List<Entrant> order = new ArrayList<>();
    /**
     * Entrant count at game start; decided() and the "solo" flag use it to tell a one-entrant game
     * apart.
     */
    private int startedWith;
    /**
     * How many entrants are out in this topic; the next dropout receives outs + 1 as its out
     * value.
     */
    private int outs;

    /**
     * Null only in EMPTY; restore throws if the topic is missing in any other phase.
     */
    private Topics.Topic topic;
    /** Pro Begriff die Id der Entrant*in, die ihn fand; null = offen; "" = Finder*in hat das Spiel verlassen. */
    private String[] foundBy = new String[0];
    /** Vom Host akzeptierte Begriffe, die nicht in der Liste standen. */
    static final class Extra {
        final String text;
        /**
         * Id of the entrant whose answer the host accepted.
         */
        final String entrant;
        Extra(String text, String entrant) { this.text = text; this.entrant = entrant; }
    }
    /**
     * Answer.extra indexes into this list, so entries are only appended during a topic and cleared
     * with it.
     */
    private final List<Extra> extras = new ArrayList<>();
    /**
     * 1-based number of the current topic; it can exceed topics only in display, which progress()
     * caps.
     */
    private int topicNo = 1;
    private final int topics;

    /** Der Verlauf — die letzten paar Nennungen: wer war dran, was kam, was galt. */
    static final class Answer {
        /**
         * Handed out by record(); seq is never reset in newTopic, so numbers keep rising across
         * topics.
         */
        final int seq;
        final String entrant;
        /**
         * Id of the typist, possibly null for a time-out without typist; toJson writes null as ""
         * and fromJson maps "" back to null.
         */
        final String player;
        final String text;
        /**
         * Not final because host rulings rewrite it to RIGHT or WRONG.
         */
        Kind kind;
        /**
         * Index into topic.items, or a negative matcher code; pass and time-out use -1.
         */
        final int item;
        /**
         * Set once the host accepted or rejected, or the entrant left the game; a ruled answer
         * cannot be ruled again.
         */
        boolean ruled;
        /** Wenn der Host akzeptiert hat: wo der Begriff unter den Extras eingereiht wurde. */
        int extra = -1;

        Answer(int seq, String entrant, String player, String text, Kind kind, int item) {
            this.seq = seq;
            this.entrant = entrant;
            this.player = player;
            this.text = text;
            this.kind = kind;
            this.item = item;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("seq", seq).put("entrant", entrant).put("player", player == null ? "" : player)
                    .put("text", text).put("kind", kind.name()).put("item", item)
                    .put("ruled", ruled).put("extra", extra);
        }

        /**
         * Missing "text" becomes "" and a missing "item" or "extra" becomes -1, matching what
         * toJson would have written for an unmatched answer.
         */
        static Answer fromJson(JSONObject o) throws JSONException {
            String p = o.optString("player", "");
            Answer a = new Answer(o.getInt("seq"), o.getString("entrant"),
                    p.isEmpty() ? null : p, o.optString("text"),
                    Kind.valueOf(o.getString("kind")), o.optInt("item", -1));
            a.ruled = o.optBoolean("ruled");
            a.extra = o.optInt("extra", -1);
            return a;
        }
    }

    /** Das Logbuch — nur die letzten {@link #LOG} Nennungen. */
    private final List<Answer> log = new ArrayList<>();
    /**
     * The last sequence number handed out; record pre-increments it, so the first answer gets 1.
     */
    private int seq;

    private String turn;   // die Mannschaft, die gerade dran ist
    private String typing; // wer ihre Sache sagt
    private Phase phase = Phase.INTRO;
    /**
     * Absolute end time of the current phase for the countdown; 0 means no countdown runs.
     */
    private long phaseEnds;
    /**
     * The one pending scheduler callback; cancel() and pause() clear it so a stale timer cannot
     * fire.
     */
    private Scheduler.Task task;
    private boolean paused;
    /**
     * Remaining milliseconds captured by pause(), used by resume and by save.
     */
    private long pausedLeft;
    private boolean ratedHard;
    /**
     * Restore rebuilds it from the saved elapsed time so the elapsed clock continues.
     */
    private long startedAt;

    WhoKnowsMore(Context ctx, JSONArray teamSetup) {
        // Plays a single topic.
        this(ctx, teamSetup, 1);
    }

    /** {@code topics} = 1 für einen einzelnen Durchgang, größer für eine ganze Runde. */
    WhoKnowsMore(Context ctx, JSONArray teamSetup, int topics) {
        this.ctx = ctx;
        // Values below 1 become 1, so topics = 0 still plays one topic.
        this.topics = Math.max(1, topics);
        this.teamSetup = teamSetup == null || teamSetup.length() <= 0 ? null : teamSetup;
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
        // Returns an error message and leaves the mode unstarted if no topics are loaded; start
        // returns null on success.
        if (ctx.topics().total() == 0) {
            return "Die Inhalte sind noch nicht geladen. Ist der Fernseher im Internet?";
        }
        if (teams()) {
            List<List<String>> built = Teams.build(teamSetup, ctx);
            // Teams.build yields one member list per team; fewer than two lists refuse a team
            // game.
            if (built.size() < 2) return "Für ein Teamspiel braucht es mindestens zwei Teams mit Spielern";
            for (List<String> members : built) {
                // Ids and numbers follow build order and are assigned before the order shuffle, so
                // team-2 is always Team 2 whatever its seat.
                Entrant e = new Entrant("team-" + (order.size() + 1), order.size() + 1);
                e.members.addAll(members);
                // Shuffling the members decides who types first for that team.
                Collections.shuffle(e.members, ctx.random());
                order.add(e);
            }
        } else {
            for (Room.Player p : ctx.players()) {
                Entrant e = new Entrant(p.id, 0);
                e.members.add(p.id);
                order.add(e);
            }
        }
        // This shuffle fixes the turn order for the whole game.
        Collections.shuffle(order, ctx.random());
        startedWith = order.size();

        startedAt = ctx.now();
        // Party rounds leave the stats untouched.
        if (!ctx.partyRound()) ctx.stats().gameStarted(ID);
        // draw() may return null, which newTopic turns into EMPTY.
        newTopic(ctx.topics().draw());
        return null;
    }

    private void newTopic(Topics.Topic t) {
        // Cancels first so a timer from the previous topic cannot fire into the new one.
        cancel();
        paused = false;
        topic = t;
        ratedHard = false;
        extras.clear();
        log.clear();
        outs = 0;
        typing = null;
        turn = null;
        // Only per-topic values are reset; next, placeSum and foundSum survive, keeping typist
        // rotation and round totals.
        for (Entrant e : order) {
            e.out = 0;
            e.outKind = null;
            e.found = 0;
        }
        if (t == null) {
            foundBy = new String[0];
            phase = Phase.EMPTY;
            return;
        }
        // One slot per item, all null, meaning still open.
        foundBy = new String[t.items.size()];
        phase = Phase.INTRO;
        phaseEnds = ctx.now() + INTRO_MS;
        task = ctx.later(this::firstTurn, INTRO_MS);
    }

    // — Lookup ——————————————————————————————————————————————————————————————————

    private Entrant entrantOf(String player) {
        // Returns the first entrant listing the player; playerJoined refuses to add a player who
        // already has one.
        for (Entrant e : order) if (e.members.contains(player)) return e;
        return null;
    }

    private Entrant byId(String id) {
        // Turn is null outside TURN, so callers get null instead of a scan.
        if (id == null) return null;
        for (Entrant e : order) if (e.id.equals(id)) return e;
        return null;
    }

    /** Das Team mit den wenigsten Mitgliedern; dorthin kommen Nachzügler. */
    private Entrant smallestTeam() {
        // Requires a non-empty order; the strict comparison keeps the earlier entrant on ties.
        Entrant best = order.get(0);
        for (Entrant e : order) if (e.members.size() < best.members.size()) best = e;
        return best;
    }

    private int inGame() {
        int n = 0;
        for (Entrant e : order) if (e.out == 0) n++;
        return n;
    }

    /**
     * Entries set to "" by playerRemoved still count as found.
     */
    private int foundCount() {
        int n = 0;
        for (String f : foundBy) if (f != null) n++;
        return n;
    }

    private void cancel() {
        if (task != null) task.cancel();
        task = null;
        // Zeroing phaseEnds makes state() report no remaining time.
        phaseEnds = 0;
    }

    // — Ablauf ——————————————————————————————————————————————————————————————————

    private void firstTurn() {
        // The guard makes a stale callback harmless once the phase has moved on, e.g. after the
        // host skip already called it.
        if (phase != Phase.INTRO) return;
        Entrant first = null;
        // Picks the first entrant in order that is still in.
        for (Entrant e : order) if (e.out == 0) { first = e; break; }
        if (first == null) return;
        beginTurn(first);
    }

    private void beginTurn(Entrant e) {
        cancel();
        phase = Phase.TURN;
        turn = e.id;
        // Example: members [a, b, c] with next = 4 gives 4 % 3 = 1, so b types.
        typing = e.members.isEmpty() ? null : e.members.get(e.next % e.members.size());
        e.next++;
        phaseEnds = ctx.now() + TURN_MS;
        // The grace second lets an answer sent at the last moment arrive before the time-out.
        task = ctx.later(this::timeIsUp, TURN_MS + GRACE_MS);
    }

    /** Die nächste Mannschaft im Kreis, die noch mitspielt; ist {@code id} unbekannt, geht es ab Position {@code skipped} weiter. */
    private Entrant nextAfter(String id, int skipped) {
        // If the id is absent (entrant removed, or null), the search starts at skipped - 1 so the
        // first candidate is index skipped. Example: order [A, B, C], B at 1 leaves, giving [A,
        // C]; at = 0 and step 1 lands on C.
        int at = -1;
        for (int i = 0; i < order.size(); i++) if (order.get(i).id.equals(id)) at = i;
        if (at < 0) at = skipped - 1;
        // Walks at most size steps, wrapping with floorMod; the last step reaches the current
        // entrant itself, so a sole survivor keeps taking turns.
        for (int step = 1; step <= order.size(); step++) {
            Entrant next = order.get(Math.floorMod(at + step, order.size()));
            if (next.out == 0) return next;
        }
        return null; // alle draußen
    }

    /**
     * True when every item is found, when nobody is still in, or, with more than one starter, when
     * a single remaining entrant has already beaten every dropped-out one.
     */
    private boolean decided() {
        if (foundCount() == foundBy.length) return true;
        int left = inGame();
        if (left == 0) return true;
        // In a one-starter game this branch is skipped, so a lone player continues until out or
        // done.
        if (startedWith > 1 && left <= 1) {
            // Only one entrant is left in the game at all, so nothing can change the result.
            if (order.size() == 1) return true;
            // entschieden, sobald die einzige Übriggebliebene mehr gefunden hat
            // als jede ausgeschiedene Mannschaft
            int bestOut = 0;
            Entrant last = null;
            for (Entrant e : order) {
                if (e.out == 0) last = e;
                else bestOut = Math.max(bestOut, e.found);
            }
            // Left is exactly 1 here, so last is set. Example: dropped-out entrants found 3 and 5;
            // the survivor with 6 decides, with 5 it keeps playing.
            return last.found > bestOut;
        }
        return false;
    }

    private void carryOn(String current, int skipped) {
        // Once decided, the game waits DECIDE_MS so the host can still overrule the last answer
        // before reveal.
        if (decided()) {
            cancel();
            typing = null;
            turn = null;
            phase = Phase.DECIDE;
            phaseEnds = ctx.now() + DECIDE_MS;
            task = ctx.later(this::reveal, DECIDE_MS);
            return;
        }
        Entrant next = nextAfter(current, skipped);
        if (next == null) { // niemand mehr im Spiel
            reveal();
            return;
        }
        beginTurn(next);
    }

    /**
     * Nothing is scheduled afterwards; only a host skip moves on to the next topic.
     */
    private void reveal() {
        cancel();
        typing = null;
        turn = null;
        phase = Phase.REVEAL;
    }

    private void dropOut(Entrant by, Kind why) {
        // Repeated calls keep the first out number. Example: the first dropout gets 1, the second
        // gets 2.
        if (by.out != 0) return;
        outs++;
        by.out = outs;
        by.outKind = why;
    }

    /** Holt eine ausgeschiedene Mannschaft zurück; später Ausgeschiedene rücken auf. */
    private void comeBack(Entrant e) {
        // Example: A = 1, B = 2, C = 3 out; comeBack(B) moves C to 2, outs goes from 3 to 2 and B
        // is back in.
        if (e.out == 0) return;
        for (Entrant other : order) if (other.out > e.out) other.out--;
        outs--;
        e.out = 0;
        e.outKind = null;
    }

    private Answer record(Entrant by, String player, String text, Kind kind, int item) {
        Answer a = new Answer(++seq, by.id, player, text, kind, item);
        // The log is trimmed from the front, keeping only the newest LOG entries.
        log.add(a);
        while (log.size() > LOG) log.remove(0);
        return a;
    }

    private Answer last() {
        return log.isEmpty() ? null : log.get(log.size() - 1);
    }

    /**
     * Returns an error message without using up the turn for an empty or ambiguous answer,
     * otherwise null.
     */
    private String answer(Room.Player player, String raw) {
        Entrant now = byId(turn);
        // Collapses every whitespace run to one space and trims; an overlong text is cut to
        // MAX_ANSWER and trimmed again.
        String text = raw == null ? "" : raw.replaceAll("\\s+", " ").trim();
        if (text.length() > MAX_ANSWER) text = text.substring(0, MAX_ANSWER).trim();
        // The matcher gives an item index or a negative code; negative codes other than EMPTY and
        // AMBIGUOUS fall through and count as wrong.
        int item = AnswerMatcher.match(topic, text);
        switch (item) {
            case AnswerMatcher.EMPTY: return "Bitte gib eine Antwort ein";
            case AnswerMatcher.AMBIGUOUS: return "Das passt zu mehreren – bitte genauer";
        }
        // Captured before dropOut; carryOn only falls back to it if the entrant's id is no longer
        // in order.
        int position = order.indexOf(now);

        // An open item is credited. An item already found, including one marked "" after its
        // finder left, counts as TWICE, and no match counts as WRONG.
        if (item >= 0 && foundBy[item] == null) {
            foundBy[item] = now.id;
            now.found++;
            record(now, player.id, text, Kind.RIGHT, item);
        } else {
            Kind kind = item >= 0 ? Kind.TWICE : Kind.WRONG;
            record(now, player.id, text, kind, item);
            dropOut(now, kind);
        }
        carryOn(now.id, position);
        return null;
    }

    /**
     * playerAction has already checked the phase, the turn and the typist.
     */
    private void pass(Room.Player player) {
        Entrant now = byId(turn);
        int position = order.indexOf(now);
        record(now, player.id, "", Kind.PASS, -1);
        dropOut(now, Kind.PASS);
        carryOn(now.id, position);
    }

    private void timeIsUp() {
        // The guard ignores a time-out that fires after the phase changed.
        if (phase != Phase.TURN) return;
        Entrant now = byId(turn);
        if (now == null) return;
        int position = order.indexOf(now);
        // Logged under the current typist, which may be null for a team without members.
        record(now, typing, "", Kind.TIME, -1);
        dropOut(now, Kind.TIME);
        carryOn(now.id, position);
    }

    // — Wertung durch den Host ——————————————————————————————————————————————————

    /** Lässt die letzte Antwort doch gelten: die Mannschaft kehrt zurück, ein
     *  nicht gelisteter Begriff zählt als Extra. */
    private String accept() {
        // Reinstates the entrant of the last unruled, non-RIGHT answer via comeBack. A WRONG or
        // TWICE text also becomes an extra, adds one to found and is passed to topics().accept;
        // PASS and TIME only bring the entrant back.
        Answer last = last();
        if (last == null || last.ruled) return "Keine Antwort zum Werten";
        Entrant by = byId(last.entrant);
        // A null entrant means it has left, and its log entries are already ruled.
        if (last.kind == Kind.RIGHT || by == null) return "Die letzte Antwort hat schon gezählt";

        last.ruled = true;
        comeBack(by);
        if ((last.kind == Kind.WRONG || last.kind == Kind.TWICE) && !last.text.isEmpty()) {
            extras.add(new Extra(last.text, by.id));
            last.extra = extras.size() - 1;
            by.found++;
            ctx.topics().accept(topic.id, last.text);
        }
        last.kind = Kind.RIGHT;
        // In DECIDE the comeback may undo the decision, and carryOn then continues with the
        // entrant after the returner. During TURN the current turn keeps running.
        if (phase == Phase.DECIDE) carryOn(by.id, order.indexOf(by));
        return null;
    }

    /** Lässt den letzten Treffer nicht gelten: der Begriff wird wieder frei und
     *  die Mannschaft scheidet aus. */
    private String reject() {
        // Undoes the last unruled RIGHT answer. It frees the item if it is still credited to that
        // entrant, lowers found and drops the entrant out as WRONG.
        Answer last = last();
        if (last == null || last.ruled) return "Keine Antwort zum Werten";
        Entrant by = byId(last.entrant);
        if (last.kind != Kind.RIGHT || by == null) return "Die letzte Antwort hat ohnehin nicht gezählt";

        last.ruled = true;
        last.kind = Kind.WRONG;
        // An accepted extra keeps item -1 and is already ruled, so only listed items reach this
        // branch.
        if (last.item >= 0 && by.id.equals(foundBy[last.item])) {
            foundBy[last.item] = null;
            by.found--;
        }
        dropOut(by, Kind.WRONG);
        // Another entrant's turn is running; it keeps its clock unless the rejection settled the
        // topic.
        if (phase == Phase.TURN && !by.id.equals(turn)) {
            // eine andere Mannschaft ist schon dran: nur weiter, wenn das Thema damit entschieden ist
            if (decided()) carryOn(turn, 0);
            return null;
        }
        // Covers DECIDE, and a TURN still held by the rejected entrant, as when a lone survivor
        // answered.
        carryOn(by.id, order.indexOf(by));
        return null;
    }

    // — Host-Aktionen –——————————————————————————————————————————————————————————

    private void pause() {
        if (paused) return;
        // REVEAL and EMPTY have no timer to hold.
        if (phase == Phase.REVEAL || phase == Phase.EMPTY) return;
        // phaseEnds stays as is; resume overwrites it from pausedLeft.
        pausedLeft = phaseEnds > 0 ? Math.max(0, phaseEnds - ctx.now()) : 0;
        if (task != null) task.cancel();
        task = null;
        paused = true;
    }

    private void resume() {
        if (!paused) return;
        paused = false;
        // Example: paused with 12 s left; resuming sets the end 12 s ahead and a TURN time-out
        // after 13 s.
        phaseEnds = ctx.now() + pausedLeft;
        switch (phase) {
            case INTRO -> task = ctx.later(this::firstTurn, pausedLeft);
            case TURN -> task = ctx.later(this::timeIsUp, pausedLeft + GRACE_MS);
            case DECIDE -> task = ctx.later(this::reveal, pausedLeft);
            default -> phaseEnds = 0;
        }
    }

    @Override
    public String hostAction(String action, JSONObject args) {
        // Every other action first resumes, so accepting or skipping while paused also unpauses
        // the game.
        if (action.equals("pause")) { pause(); return null; }
        resume();
        switch (action) {
            case "resume" -> { return null; }
            case "skip" -> {
                if (phase == Phase.INTRO) { firstTurn(); return null; }
                if (phase == Phase.DECIDE) { reveal(); return null; }
                if (phase == Phase.REVEAL && topicNo < topics) {
                    // Adds this topic's place and found to the totals before newTopic resets them.
                    for (Entrant e : order) {
                        e.placeSum += place(e);
                        e.foundSum += e.found;
                    }
                    topicNo++;
                    newTopic(ctx.topics().draw());
                    return null;
                }
                return "Gerade nicht möglich";
            }
            case "accept", "reject" -> {
                // Rulings are only possible while the answer can still change the outcome, i.e. in
                // TURN or DECIDE.
                if (phase != Phase.TURN && phase != Phase.DECIDE) return "Gerade nicht möglich";
                return action.equals("accept") ? accept() : reject();
            }
            case "tooHard" -> {
                // Only once per topic, after the reveal.
                if (topic == null || phase != Phase.REVEAL) return "Erst am Ende des Spiels";
                if (ratedHard) return "Schon vermerkt";
                ratedHard = true;
                ctx.topics().tooHard(topic.id);
                return null;
            }
            case "report" -> {
                if (topic == null || phase == Phase.EMPTY) return "Gerade nicht möglich";
                ctx.topics().report(topic.id);
                // Outside REVEAL the reported topic is replaced by a fresh draw at once, without
                // advancing topicNo.
                if (phase != Phase.REVEAL) newTopic(ctx.topics().draw());
                return null;
            }
        }
        return "Unbekannte Aktion";
    }

    @Override
    public String playerAction(Room.Player player, String action, JSONObject args) {
        // Unknown actions are refused before the pause and phase checks.
        switch (action) {
            case "answer", "pass" -> { }
            default -> { return "Unbekannte Aktion"; }
        }
        if (paused) return "Das Spiel ist gerade pausiert";
        if (phase != Phase.TURN) return "Gerade ist niemand dran";
        Entrant e = entrantOf(player.id);
        if (e == null) return "Du spielst nicht mit";
        if (!e.id.equals(turn)) return "Du bist nicht dran";
        // Only the member chosen by beginTurn may answer or pass for the team.
        if (!player.id.equals(typing)) {
            Room.Player typist = ctx.player(typing);
            return (typist == null ? "Jemand anders" : typist.name) + " tippt für euch";
        }
        if (action.equals("pass")) { pass(player); return null; }
        // optString yields "" when "text" is missing, which answer() refuses as empty.
        return answer(player, args.optString("text"));
    }

    @Override
    public void playerJoined(Room.Player player) {
        // A player who already has an entrant keeps it.
        if (entrantOf(player.id) != null) return;
        if (teams()) {
            // Latecomers join the team with fewest members.
            smallestTeam().members.add(player.id);
        } else {
            // A new solo entrant is appended unshuffled at the end of order, with out = 0, so it
            // plays in the running topic.
            Entrant e = new Entrant(player.id, 0);
            e.members.add(player.id);
            order.add(e);
        }
    }

    @Override
    public void playerRemoved(Room.Player player) {
        Entrant e = entrantOf(player.id);
        if (e == null) return;
        // Recorded before any removal so nextAfter can continue with the successor at this index.
        int position = order.indexOf(e);
        e.members.remove(player.id);
        boolean wasMyTurn = player.id.equals(typing) && phase == Phase.TURN;

        // The team goes on; if the leaver was typing, the next member types with a fresh 30 s
        // clock, and a pause set before is restored afterwards.
        if (!e.members.isEmpty()) {
            if (wasMyTurn) {
                boolean wasPaused = paused;
                paused = false;
                beginTurn(e); // die Nächste im Team tippt; die Uhr beginnt neu
                if (wasPaused) pause();
            }
            return;
        }

        // Now empty, the entrant is removed from order.
        order.remove(e);
        // ihre Treffer bleiben gefunden, sind aber niemandem mehr zugeordnet
        for (Answer a : log) if (a.entrant.equals(e.id)) a.ruled = true;
        // "" keeps these items found for foundCount without naming a finder.
        for (int i = 0; i < foundBy.length; i++) if (e.id.equals(foundBy[i])) foundBy[i] = "";
        // Renumbers the dropouts the same way comeBack does.
        if (e.out != 0) {
            for (Entrant other : order) if (other.out > e.out) other.out--;
            outs--;
        }
        if (order.isEmpty()) { // die letzte Mannschaft ist weg
            cancel();
            ctx.endGame();
            return;
        }
        // Only a running turn needs follow-up here.
        if (phase != Phase.TURN) return;
        boolean holdsTurn = e.id.equals(turn);
        // If the leaver did not hold the turn and the topic is still open, the current turn goes
        // on.
        if (!(holdsTurn || decided())) return;

        boolean wasPaused = paused;
        paused = false;
        if (holdsTurn) {
            // A null id makes nextAfter start at the vacated position, i.e. with the successor.
            carryOn(null, position);
        } else {
            carryOn(turn, 0);
        }
        // Re-pausing captures the new timer so a host pause survives the departure.
        if (wasPaused) pause();
    }

    // — Zustand –————————————————————————————————————————————————————————————————

    @Override
    public void stop() {
        cancel();
    }

    @Override
    public JSONObject save() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray entrants = new JSONArray();
        for (Entrant e : order) entrants.put(new JSONObject()
                .put("id", e.id).put("team", e.team).put("members", new JSONArray(e.members))
                .put("next", e.next).put("out", e.out).put("outKind", e.outKind == null ? "" : e.outKind.name())
                .put("found", e.found).put("placeSum", e.placeSum).put("foundSum", e.foundSum));
        json.put("order", entrants)
                .put("phase", phase.name())
                .put("topic", topic == null ? "" : topic.id)
                .put("topicNo", topicNo);
        JSONArray found = new JSONArray();
        // JSON null marks open items and stays distinct from "" for items whose finder left.
        for (String f : foundBy) found.put(f == null ? JSONObject.NULL : f);
        json.put("found", found);
        JSONArray extra = new JSONArray();
        for (Extra x : extras) extra.put(new JSONObject().put("text", x.text).put("entrant", x.entrant));
        json.put("extras", extra);
        JSONArray log = new JSONArray();
        for (Answer a : this.log) log.put(a.toJson());
        json.put("log", log);
        json.put("ratedHard", ratedHard);
        json.put("turn", turn == null ? "" : turn)
                .put("outs", outs)
                .put("startedWith", startedWith)
                .put("seq", seq);
        json.put("elapsed", ctx.now() - startedAt);
        // Remaining time is the paused value, or the live countdown, or 0 when none runs.
        long left = paused ? pausedLeft : (phaseEnds > 0 ? Math.max(0, phaseEnds - ctx.now()) : 0);
        return json.put("left", left);
    }

    /**
     * Meant for a fresh instance, since lists are appended to. It throws JSONException when the
     * topic is gone outside EMPTY or when no entrant keeps any member.
     */
    void restore(JSONObject json) throws JSONException {
        topic = ctx.topics().byId(json.optString("topic"));
        topicNo = Math.max(1, json.optInt("topicNo", 1));
        phase = Phase.valueOf(json.getString("phase"));
        if (topic == null && phase != Phase.EMPTY) throw new JSONException("Das Thema gibt es nicht mehr");

        JSONArray entrants = json.getJSONArray("order");
        for (int i = 0; i < entrants.length(); i++) {
            JSONObject o = entrants.getJSONObject(i);
            Entrant e = new Entrant(o.getString("id"), o.optInt("team"));
            JSONArray members = o.getJSONArray("members");
            for (int j = 0; j < members.length(); j++) {
                // Members unknown to ctx.player are dropped, and an entrant left without members
                // is skipped.
                if (ctx.player(members.getString(j)) != null) e.members.add(members.getString(j));
            }
            e.next = o.optInt("next");
            e.out = o.optInt("out");
            String kind = o.optString("outKind", "");
            e.outKind = kind.isEmpty() ? null : Kind.valueOf(kind);
            e.found = o.optInt("found");
            e.placeSum = o.optInt("placeSum");
            e.foundSum = o.optInt("foundSum");
            if (!e.members.isEmpty()) order.add(e);
        }
        if (order.isEmpty()) throw new JSONException("Niemand mehr da");

        // Sized from the restored topic; saved entries beyond the item count are ignored and
        // missing ones stay open.
        foundBy = new String[topic == null ? 0 : topic.items.size()];
        JSONArray found = json.optJSONArray("found");
        for (int i = 0; found != null && i < found.length() && i < foundBy.length; i++) {
            if (!found.isNull(i)) foundBy[i] = found.getString(i);
        }
        JSONArray extra = json.optJSONArray("extras");
        for (int i = 0; extra != null && i < extra.length(); i++) {
            extras.add(new Extra(extra.getJSONObject(i).getString("text"), extra.getJSONObject(i).getString("entrant")));
        }
        JSONArray log = json.optJSONArray("log");
        for (int i = 0; log != null && i < log.length(); i++) this.log.add(Answer.fromJson(log.getJSONObject(i)));
        outs = json.optInt("outs");
        // fehlt der Wert, gilt die jetzige Zahl der Mannschaften
        startedWith = Math.max(1, json.optInt("startedWith", order.size()));
        seq = json.optInt("seq");
        ratedHard = json.optBoolean("ratedHard");
        startedAt = ctx.now() - json.optLong("elapsed");

        // Phases without a timer are restored as they are.
        if (phase == Phase.REVEAL || phase == Phase.EMPTY) return;
        long left = json.optLong("left");
        if (phase == Phase.TURN) {
            // ist die Mannschaft am Zug weg oder draußen, ist die nächste dran
            Entrant now = byId(json.optString("turn"));
            // An absent id makes nextAfter start at index 0.
            if (now == null || now.out != 0) now = nextAfter(json.optString("turn"), 0);
            if (now == null) { reveal(); return; }
            now.next = Math.max(0, now.next - 1); // beginTurn zählt gleich wieder hoch
            beginTurn(now);
            cancel();                   // die Uhr läuft erst nach dem Fortsetzen
            // The resumed turn gets a full turn time, not the saved remainder.
            left = TURN_MS;
        }
        // Clamps INTRO to 1–6 s and DECIDE to 3–8 s. Example: a saved INTRO of 0 becomes 1000, and
        // a DECIDE of 12000 becomes 8000.
        if (phase == Phase.INTRO) left = Math.max(GRACE_MS, Math.min(INTRO_MS, left));
        if (phase == Phase.DECIDE) left = Math.max(3_000, Math.min(DECIDE_MS, left));
        pausedLeft = left;
        paused = true;       // bleibt pausiert, bis der Host fortsetzt
    }

    // — Wertung —————————————————————————————————————————————————————————————————

    /**
     * Der Platz der Mannschaft: zuerst zählt die Ausbeute; bei Gleichstand steht
     * vorn, wer länger mitgespielt hat. Wer auch darin gleich ist, teilt den Platz.
     */
    private int place(Entrant e) {
        // Counts entrants ranked strictly ahead. Example: A found 5 and is in, B found 5 and went
        // out second, C found 3; A gets place 1, B 2, C 3.
        int ahead = 0;
        for (Entrant other : order) {
            if (other == e) continue;
            if (other.found > e.found || (other.found == e.found && stayed(other) > stayed(e))) ahead++;
        }
        return ahead + 1;
    }

    /** Wer bis zuletzt mitspielt, steht vor denen, die zuerst daneben lagen. */
    private static int stayed(Entrant e) {
        // A still-active entrant ranks ahead of every dropout, and a later dropout (higher out)
        // ranks ahead of an earlier one.
        return e.out == 0 ? Integer.MAX_VALUE : e.out;
    }

    /** Summe der Plätze über alle Themen; das laufende zählt erst, wenn es aufgedeckt ist. */
    private int placeTotal(Entrant e) {
        // Earlier topics count through placeSum; the running one is added only during REVEAL.
        return e.placeSum + (phase == Phase.REVEAL ? place(e) : 0);
    }

    /**
     * A lower place sum wins, and ties go to more items found across topics. Example: sums A = 3
     * and B = 3 with found 10 and 8 give A place 1 and B place 2; the entrant itself is never
     * counted as ahead.
     */
    private int totalPlace(Entrant e) {
        int ahead = 0;
        for (Entrant other : order) {
            int totalOther = placeTotal(other);
            int totalE = placeTotal(e);
            int foundOther = other.foundSum + other.found;
            int foundE = e.foundSum + e.found;
            if (totalOther < totalE
                    || (totalOther == totalE && foundOther > foundE)) ahead++;
        }
        return ahead + 1;
    }

    @Override
    public List<Rank> ranking() {
        // Over when the last topic is revealed, or when the draw ran dry after the first topic;
        // otherwise there is no ranking yet.
        boolean over = (phase == Phase.REVEAL && topicNo >= topics)
                || (phase == Phase.EMPTY && topicNo > 1);
        if (!over) return null;
        List<Rank> ranks = new ArrayList<>();
        for (Entrant e : order) {
            ranks.add(new Rank(e.id, totalPlace(e), (e.foundSum + e.found) + " gefunden"));
        }
        // Ascending, so place 1 comes first.
        ranks.sort((a, b) -> a.place - b.place);
        return ranks;
    }

    @Override
    public String progress() {
        // Example: "Thema 2/5"; Math.min keeps the display within the topic count.
        return topics > 1 ? "Thema " + Math.min(topicNo, topics) + "/" + topics : null;
    }

    // — Ansicht ————————————————————————————————————————————————————————————————

    @Override
    public JSONObject state(String playerId, boolean host) throws JSONException {
        JSONObject json = new JSONObject();
        long now = ctx.now();
        boolean open = phase == Phase.REVEAL;

        json.put("phase", phase.name())
                .put("topicNo", topicNo).put("topics", topics)
                .put("teams", teams())
                .put("solo", startedWith <= 1)
                .put("paused", paused)
                .put("left", paused ? pausedLeft : (phaseEnds > 0 ? Math.max(0, phaseEnds - now) : 0))
                .put("turnMs", TURN_MS).put("introMs", INTRO_MS).put("decideMs", DECIDE_MS)
                .put("startedAt", startedAt).put("elapsed", now - startedAt)
                .put("remaining", ctx.topics().remaining())
                .put("inGame", inGame())
                .put("ratedHard", ratedHard);

        if (topic != null) {
            JSONObject t = new JSONObject()
                    .put("id", topic.id).put("title", topic.title)
                    .put("context", topic.context).put("hint", topic.hint)
                    .put("category", topic.category)
                    .put("count", topic.items.size());
            // Quelle und Stand werden erst bei der Auflösung gezeigt
            if (open) t.put("info", topic.info).put("asOf", topic.asOf);
            json.put("topic", t);

            // Begriffe erscheinen erst, wenn sie gefunden sind oder aufgelöst wird
            JSONArray items = new JSONArray();
            for (int i = 0; i < foundBy.length; i++) {
                boolean done = foundBy[i] != null;
                JSONObject item = new JSONObject();
                if (done || open) {
                    Topics.Item it = topic.items.get(i);
                    item.put("name", it.name);
                    if (!it.shortName.isEmpty()) item.put("short", it.shortName);
                }
                if (done && !foundBy[i].isEmpty()) item.put("by", foundBy[i]); // "" = Finder*in hat das Spiel verlassen
                if (done) item.put("found", true);
                items.put(item);
            }
            json.put("items", items);
            json.put("found", foundCount());
        }

        JSONArray extras = new JSONArray();
        for (Extra x : this.extras) {
            extras.put(new JSONObject().put("name", x.text).put("by", x.entrant));
        }
        json.put("extras", extras);

        Entrant me = playerId == null ? null : entrantOf(playerId);
        // The typist's name is looked up live, so it is "" once they have left.
        Room.Player typist = typing == null ? null : ctx.player(typing);
        json.put("turn", turn == null ? JSONObject.NULL : turn)
                .put("typing", typing == null ? JSONObject.NULL : typing)
                .put("typingName", typist == null ? "" : typist.name)
                // nur wer selbst tippen soll und nicht zuschaut:
                .put("myTurn", !host && phase == Phase.TURN && !paused
                        && playerId != null && playerId.equals(typing))
                // die eigene Mannschaft ist dran:
                .put("ourTurn", me != null && me.id.equals(turn));

        JSONArray log = new JSONArray();
        for (Answer a : this.log) {
            Room.Player p = a.player == null ? null : ctx.player(a.player);
            JSONObject e = a.toJson().put("name", p == null ? "" : p.name);
            // ist der genannte Begriff gefunden, steht seine Lösung mit im Verlauf
            if (a.item >= 0 && foundBy[a.item] != null) e.put("solution", topic.items.get(a.item).name);
            log.put(e);
        }
        json.put("log", log);

        // nur die letzte, noch ungewertete Antwort darf der Host werten
        Answer lastAnswer = last();
        boolean judgeable = lastAnswer != null && !lastAnswer.ruled && (phase == Phase.TURN || phase == Phase.DECIDE);
        // These flags mirror the preconditions of accept and reject so the host only sees possible
        // rulings.
        json.put("canReject", judgeable && lastAnswer.kind == Kind.RIGHT)
                .put("canAccept", judgeable && lastAnswer.kind != Kind.RIGHT);

        JSONArray scores = new JSONArray();
        for (Entrant e : order) {
            JSONArray members = new JSONArray();
            StringBuilder names = new StringBuilder();
            for (String m : e.members) {
                Room.Player p = ctx.player(m);
                if (p == null) continue;
                members.put(new JSONObject().put("id", p.id).put("name", p.name).put("color", p.color).put("avatar", p.avatar));
                if (names.length() > 0) names.append(" & ");
                names.append(p.name);
            }
            JSONObject s = new JSONObject()
                    .put("id", e.id).put("team", e.team)
                    .put("members", members)
                    .put("found", e.found)
                    .put("out", e.out != 0)
                    .put("outKind", e.outKind == null ? JSONObject.NULL : e.outKind.name());
            // einen Platz gibt es für Ausgeschiedene, in der Entscheidung und bei der Auflösung
            if (e.out != 0 || open || phase == Phase.DECIDE) s.put("place", place(e));
            // bei mehreren Themen auch die Gesamtwertung
            if (topics > 1) {
                // The running total, the total found and the overall place across topics.
                s.put("total", placeTotal(e))
                        .put("totalFound", e.foundSum + e.found)
                        .put("totalPlace", totalPlace(e));
            }
            if (e.team > 0) {
                s.put("name", "Team " + e.team)
                        .put("names", names.toString())
                        .put("color", 100 + e.team)
                        .put("avatar", String.valueOf(e.team));
            } else {
                // A solo entrant's id is its player id, so the player's own name, colour and
                // avatar are shown.
                Room.Player p = ctx.player(e.id);
                s.put("name", p == null ? "?" : p.name)
                        .put("names", p == null ? "?" : p.name)
                        .put("color", p == null ? 0 : p.color)
                        .put("avatar", p == null ? "" : p.avatar);
            }
            scores.put(s);
        }
        json.put("scores", scores);
        return json;
    }
}
