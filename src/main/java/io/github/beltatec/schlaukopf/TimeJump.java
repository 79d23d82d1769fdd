/*
 * Runs a turn-based timeline game for single players or for teams, who take turns in a shuffled
 * order. On its turn an entrant picks a face-down card from the pile, moves an insertion slot
 * along the timeline and places the card. A fitting card joins the timeline and scores, while a
 * wrong card or an expired timer drops the entrant out. A reveal phase follows each turn, then
 * carryOn hands the turn on or ends the game. One scheduled task drives the INTRO, turn and REVEAL
 * timers, and every phase change cancels the old task first. save and restore round-trip the game
 * through JSON, and state builds a per-viewer snapshot that hides the years of unplaced cards.
 */
package io.github.beltatec.schlaukopf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.github.beltatec.schlaukopf.Events.Event;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Zeitsprung: reihum ein Ereignis in den Zeitstrahl legen — passt es chronologisch, gibt es einen Punkt. 40 Sekunden pro Zug. Wer falsch legt oder die Zeit verstreichen lässt, scheidet aus. */
final class TimeJump implements Mode {

    /**
     * Also the key passed to the statistics when a game starts.
     */
    static final String ID = "zeitsprung";

    /**
     * All durations are milliseconds; clients are shown TURN_MS, but the turn timer actually fires
     * GRACE_MS later.
     */
    static final long TURN_MS = 40_000L;
    static final long INTRO_MS = 6_000L;
    static final long REVEAL_MS = 7_000L;
    /** Toleranz nach Ablauf der Zugzeit, ehe die Zeit als abgelaufen gilt. */
    static final long GRACE_MS = 1_000L;

    /**
     * Supplies clock, random source, players, events, statistics and the scheduler; every timing
     * read goes through ctx.now().
     */
    private final Mode.Context ctx;
    /**
     * Null means a single-player game; an empty array is treated the same as no array.
     */
    private final JSONArray teamSetup;

    /** Die Teilnehmer in Spielreihenfolge — Spieler einzeln oder Teams, einheitlich. */
    private final List<Entrant> order = new ArrayList<>();

    /**
     * Normal flow is INTRO, then PICK and PLACE (switchable both ways via pick/unpick), then
     * REVEAL, then PICK for the next entrant, until OVER.
     */
    enum Phase { INTRO, PICK, PLACE, REVEAL, OVER }
    /**
     * Serves both as the outcome shown in a reveal and as the reason an entrant dropped out.
     */
    enum Kind { RIGHT, WRONG, TIME }

    private Phase phase = Phase.INTRO;
    /** Wer an der Reihe ist (ID), oder null falls niemand dran ist. */
    private String turn;
    /** Zeitstrahl, chronologisch steigend. */
    private final List<Event> timeline = new ArrayList<>();
    /** Verdeckter Stapel in Ziehreihenfolge. */
    private final List<Event> pile = new ArrayList<>();
    /** Das im Zug gezogene Ereignis. */
    private Event picked;
    /** Wo im Stapel es ursprünglich lag — für Zurücklegen und Spielerweggang. */
    private int pickedFrom;
    /** Einfügeposition 0..timeline.size() (0 = ganz links "älter als alles", n = ganz rechts). */
    private int slot;
    /**
     * Set only by showReveal and cleared when a new turn begins or the game ends.
     */
    private Reveal reveal;
    /**
     * Pile size right after the deal; it stays fixed while cards are drawn, so progress() can
     * count drawn cards against it.
     */
    private int pileSize;
    /**
     * Running count of drop-outs; each dropped entrant gets the next number as its out value.
     */
    private int outs;
    /**
     * Entrant count at start; only saved and restored here.
     */
    private int startedWith;
    private long startedAt;
    /**
     * Absolute deadline of the current phase, or 0 when no clock runs; "left" in save and state is
     * derived from it.
     */
    private long phaseEnds;
    /**
     * The single pending timer; anything that schedules a new one cancels this one first.
     */
    private Scheduler.Task task;
    private boolean paused;
    /**
     * Milliseconds that were left when pausing, replayed by resume.
     */
    private long pausedLeft;

    TimeJump(Mode.Context ctx, JSONArray teams) {
        this.ctx = ctx;
        // A null or empty team array both turn into null, which is what teams() tests.
        this.teamSetup = (teams != null && teams.length() > 0) ? teams : null;
    }

    @Override public String id() { return ID; }

    boolean teams() { return teamSetup != null; }

    @Override
    public String start() {
        // Checked before building entrants so the error returns early; deal() can still yield null
        // and is checked again below.
        if (!ctx.events().canDeal()) return "Für Zeitsprung sind noch nicht genug Ereignisse geladen.";
        if (teams()) {
            List<List<String>> groups = Teams.build(teamSetup, ctx);
            if (groups.size() < 2) return "Für ein Teamspiel braucht es mindestens zwei Teams mit Spielern";
            for (List<String> g : groups) {
                // Teams are numbered 1..n in build order before the shuffle, so team labels keep
                // their numbers while play order is random.
                Entrant e = new Entrant("team-" + (order.size() + 1), order.size() + 1);
                e.members.addAll(g);
                order.add(e);
            }
        } else {
            for (Room.Player p : ctx.players()) {
                // Team number 0 marks a single-player entrant whose id is the player id.
                Entrant e = new Entrant(p.id, 0);
                e.members.add(p.id);
                order.add(e);
            }
            if (order.size() < 2) return "Beim Zeitsprung spielen mindestens zwei Spieler mit";
        }
        Events.Deal deal = ctx.events().deal();
        if (deal == null) return "Für Zeitsprung sind noch nicht genug Ereignisse geladen.";
        Collections.shuffle(order, ctx.random());
        startedWith = order.size();
        startedAt = ctx.now();
        // Party rounds are not counted in the statistics.
        if (!ctx.partyRound()) ctx.stats().gameStarted(ID);

        // The dealt start card seeds the timeline so the first placement has a reference year.
        timeline.add(deal.start);
        pile.addAll(deal.pile);
        pileSize = pile.size();

        phase = Phase.INTRO;
        // The starting entrant is fixed during INTRO so clients can show it; firstTurn checks it
        // is still present.
        turn = order.get(0).id;
        phaseEnds = ctx.now() + INTRO_MS;
        task = ctx.later(this::firstTurn, INTRO_MS);
        return null;
    }

    // ---------- Hilfen -------------------------------------------------------

    private Entrant entrantOf(String playerId) {
        // Linear scan returning the first entrant whose members contain the player, or null.
        for (Entrant e : order) if (e.members.contains(playerId)) return e;
        return null;
    }

    private Entrant byId(String id) {
        if (id == null) return null;
        for (Entrant e : order) if (e.id.equals(id)) return e;
        return null;
    }

    private Entrant smallestTeam() {
        // Precondition: order is non-empty; on equal sizes the earliest entrant in order wins.
        Entrant best = order.get(0);
        for (Entrant e : order) if (e.members.size() < best.members.size()) best = e;
        return best;
    }

    private int inGame() {
        int n = 0;
        // Entrants with out == 0 are still in the game.
        for (Entrant e : order) if (e.out == 0) n++;
        return n;
    }

    private void cancel() {
        if (task != null) task.cancel();
        task = null;
        // phaseEnds 0 tells pause, save and state that no clock is running.
        phaseEnds = 0;
    }

    private void firstTurn() {
        // Ignores a stale timer or a skip that arrives after the intro has already ended.
        if (phase != Phase.INTRO) return;
        Entrant e = (turn == null) ? null : byId(turn);
        // nextAfter(null, 0) starts scanning at index 0, so the first entrant still in the game
        // gets the turn.
        if (e == null || e.out != 0) e = nextAfter(null, 0);
        if (e != null) beginTurn(e);
    }

    private void beginTurn(Entrant e) {
        cancel();
        phase = Phase.PICK;
        turn = e.id;
        picked = null;
        reveal = null;
        phaseEnds = ctx.now() + TURN_MS;
        // The extra grace second means a place arriving just as the displayed clock reaches zero
        // still counts.
        task = ctx.later(this::timeIsUp, TURN_MS + GRACE_MS);
    }

    /** Nächster noch Dabeiseiender nach {@code afterId}; Fallback nach Position {@code pos}. */
    private Entrant nextAfter(String afterId, int pos) {
        int start = -1;
        // If afterId is not in order (removed or null), start falls back to pos - 1, so the first
        // step lands on index pos.
        for (int i = 0; i < order.size(); i++) if (order.get(i).id.equals(afterId)) start = i;
        if (start < 0) start = pos - 1;
        for (int step = 1; step <= order.size(); step++) {
            // Example with four entrants and afterId at index 3: step 1 wraps to index 0; the
            // double modulo keeps the index within 0..size-1.
            Entrant e = order.get(((start + step) % order.size() + order.size()) % order.size());
            if (e.out == 0) return e;
        }
        // Reached when nobody is left in the game or order is empty.
        return null;
    }

    private boolean decided() {
        // The game is over once at most one entrant remains or no card is left to draw.
        return inGame() <= 1 || pile.isEmpty();
    }

    /** Spielt den Zug weiter — mit dem nächsten oder, falls schon entschieden, mit der Auflösung. */
    private void carryOn(String afterId, int pos) {
        // Checked before choosing the next entrant, so the reveal of the final card leads straight
        // to OVER.
        if (decided()) { over(); return; }
        Entrant next = nextAfter(afterId, pos);
        if (next == null) { over(); return; }
        beginTurn(next);
    }

    private void over() {
        cancel();
        // Order, outs and timeline are kept so ranking() and state() can report results.
        phase = Phase.OVER;
        turn = null;
        picked = null;
        reveal = null;
    }

    private void dropOut(Entrant e, Kind kind) {
        // An entrant who is already out keeps its first drop-out number.
        if (e.out != 0) return;
        e.out = ++outs;
        e.outKind = kind;
    }

    // ---------- Die Regel ------------------------------------------------------

    /** Passt das Ereignis an die Stelle {@code slot} im chronologischen Strahl? */
    static boolean fits(List<Event> timeline, Event ev, int slot) {
        // Equal years fit on either side. Example: years [1800, 1900], card 1850: slot 1 passes
        // both checks, while slot 0 fails because 1800 > 1850 is false but 1850 > 1800 is true.
        if (slot > 0 && timeline.get(slot - 1).year > ev.year) return false;
        if (slot < timeline.size() && ev.year > timeline.get(slot).year) return false;
        return true;
    }

    private void showReveal(Reveal r) {
        cancel();
        reveal = r;
        phase = Phase.REVEAL;
        phaseEnds = ctx.now() + REVEAL_MS;
        task = ctx.later(this::afterReveal, REVEAL_MS);
    }

    private void afterReveal() {
        if (phase != Phase.REVEAL) return;
        Entrant e = byId(turn);
        // The current entrant's index is the fallback position; if the turn entrant is gone (turn
        // null), scanning starts from the front.
        carryOn(turn, e == null ? 0 : order.indexOf(e));
    }

    private void timeIsUp() {
        // Stale timer guard: the turn may already have ended by place, skip or removal.
        if (phase != Phase.PICK && phase != Phase.PLACE) return;
        Entrant e = byId(turn);
        if (e == null) return;
        // During PICK the card is null and the reveal shows only the timeout; a card drawn in
        // PLACE is not put back into the pile.
        Event card = picked;
        int s = slot;
        picked = null;
        dropOut(e, Kind.TIME);
        showReveal(new Reveal(card, Kind.TIME, s));
    }

    // ---------- Aktionen -------------------------------------------------------

    private String pick(String cardId) {
        if (phase != Phase.PICK) return "Gerade wird nichts gewählt";
        int idx = -1;
        // Matches by card id; the card is removed from the pile for the rest of the turn.
        for (int i = 0; i < pile.size(); i++) if (pile.get(i).id.equals(cardId)) idx = i;
        if (idx < 0) return "Dieses Ereignis ist nicht mehr im Stapel";
        picked = pile.remove(idx);
        pickedFrom = idx;
        // Example: a timeline of 3 cards starts at slot 2, a single card starts at slot 1, right
        // of it.
        slot = (timeline.size() + 1) / 2; // mittig starten
        phase = Phase.PLACE;
        return null;
    }

    private String unpick() {
        if (phase != Phase.PLACE) return "Es ist kein Ereignis gewählt";
        // Reinserts at the original index, clamped because the pile could have shrunk meanwhile.
        pile.add(Math.min(pickedFrom, pile.size()), picked);
        picked = null;
        phase = Phase.PICK;
        return null;
    }

    private String move(JSONObject v) {
        if (phase != Phase.PLACE) return "Erst ein Ereignis wählen";
        // "slot" sets an absolute position; otherwise "dir" steps one left when negative and one
        // right otherwise, including when missing. Example: slot 2 with dir -1 gives 1.
        int target = (v.has("slot")) ? v.optInt("slot") : slot + (v.optInt("dir") < 0 ? -1 : 1);
        // Clamped to 0..timeline.size(), so moving past either end stays at the edge.
        slot = Math.max(0, Math.min(timeline.size(), target));
        return null;
    }

    private String place() {
        if (phase != Phase.PLACE) return "Erst ein Ereignis wählen";
        Entrant e = byId(turn);
        if (e == null) return "Gerade ist niemand dran";
        Event card = picked;
        int s = slot;
        picked = null;
        // Either way the card has already left the pile; only a fitting card enters the timeline,
        // and a wrong one is discarded.
        if (fits(timeline, card, s)) {
            timeline.add(s, card);
            e.right++;
            showReveal(new Reveal(card, Kind.RIGHT, s));
        } else {
            dropOut(e, Kind.WRONG);
            showReveal(new Reveal(card, Kind.WRONG, s));
        }
        return null;
    }

    // ---------- Steuerung ----------------------------------------------------

    private void pause() {
        if (paused || phase == Phase.OVER) return;
        // phaseEnds is left stale while paused; state and save read pausedLeft instead, and resume
        // rebuilds phaseEnds.
        pausedLeft = (phaseEnds > 0) ? Math.max(0, phaseEnds - ctx.now()) : 0;
        if (task != null) task.cancel();
        task = null;
        paused = true;
    }

    private void resume() {
        if (!paused) return;
        paused = false;
        // The phase clock restarts from the stored remainder; turn timers again get the grace
        // second on top.
        phaseEnds = ctx.now() + pausedLeft;
        long left = pausedLeft;
        switch (phase) {
            case INTRO: task = ctx.later(this::firstTurn, left); break;
            case PICK: case PLACE: task = ctx.later(this::timeIsUp, left + GRACE_MS); break;
            case REVEAL: task = ctx.later(this::afterReveal, left); break;
            // OVER has no timer, so the clock is cleared.
            default: phaseEnds = 0;
        }
    }

    private String act(String action, JSONObject value) {
        // Host actions reach here only after hostAction has resumed, so this blocks player
        // actions.
        if (paused) return "Das Spiel ist gerade pausiert";
        switch (action) {
            case "pick": return pick(value.optString("card"));
            case "unpick": return unpick();
            case "move": return move(value);
            case "place": return place();
        }
        return "Unbekannte Aktion";
    }

    @Override
    public String hostAction(String action, JSONObject value) {
        // Pause is handled before the resume below, which any other host action triggers.
        if (action.equals("pause")) { pause(); return null; }
        // Jede andere Aktion der Spielleitung hebt eine Pause auf.
        resume();
        if (action.equals("resume")) return null;
        switch (action) {
            case "skip":
                // Skipping calls the timer callbacks directly; they cancel the pending task
                // through beginTurn or over.
                if (phase == Phase.INTRO) { firstTurn(); return null; }
                if (phase == Phase.REVEAL) { afterReveal(); return null; }
                return "Gerade nicht möglich";
            case "report":
                // Reports the revealed event to the event source, only while a reveal with a card
                // is shown.
                if (phase == Phase.REVEAL && reveal != null && reveal.card != null) {
                    ctx.events().report(reveal.card.id);
                    return null;
                }
                return "Erst nach dem Aufdecken";
            default:
                // The host can pick, move and place on behalf of whoever is on turn, without the
                // turn check players face.
                return act(action, value);
        }
    }

    @Override
    public String playerAction(Room.Player p, String action, JSONObject value) {
        if (paused) return "Das Spiel ist gerade pausiert";
        // Checks run in order: pause, phase, membership, then turn; the first failure's message is
        // returned.
        if (phase != Phase.PICK && phase != Phase.PLACE) return "Gerade ist niemand dran";
        Entrant e = entrantOf(p.id);
        if (e == null) return "Du spielst nicht mit";
        if (!e.id.equals(turn)) return "Du bist nicht dran";
        return act(action, value);
    }

    @Override
    public void playerJoined(Room.Player p) {
        if (entrantOf(p.id) != null) return;
        // In team games a newcomer joins the smallest team, even mid-game; single players are
        // appended with a fresh entrant that enters the rotation unless the game is over.
        if (teams()) { smallestTeam().members.add(p.id); }
        else {
            if (phase == Phase.OVER) return;
            Entrant e = new Entrant(p.id, 0);
            e.members.add(p.id);
            order.add(e);
        }
    }

    @Override
    public void playerRemoved(Room.Player p) {
        Entrant e = entrantOf(p.id);
        if (e == null) return;
        // Index taken before removal so that nextAfter's fallback lands on the entrant that slides
        // into this place.
        int pos = order.indexOf(e);
        e.members.remove(p.id);
        // A team that still has members keeps playing unchanged.
        if (!e.members.isEmpty()) return;

        order.remove(e);
        if (e.out != 0) {
            // Keeps drop-out numbers contiguous. Example: outs 3 and the removed entrant had out
            // 2, so out 3 becomes 2 and outs becomes 2.
            for (Entrant other : order) if (other.out > e.out) other.out--;
            outs--;
        }
        // The game ends when no entrant is left.
        if (order.isEmpty()) { cancel(); ctx.endGame(); return; }
        if (phase == Phase.OVER) return;

        // In der Auflösung muss niemand nachrücken.
        boolean wasTurn = e.id.equals(turn);
        // During a reveal afterReveal will pick the next entrant, so nobody is advanced here.
        if (phase == Phase.REVEAL) return;
        // Beyond here either the leaving entrant had the turn or the game is now decided.
        if (!wasTurn && !decided()) return;

        // Mitten im Ziehen/Einsortieren: das Ereignis fällt zurück in den Stapel.
        boolean paused = this.paused;
        // Unpausing lets carryOn schedule its timer; pausing again afterwards stores the full turn
        // time in pausedLeft.
        this.paused = false;
        if (picked != null) {
            pile.add(Math.min(pickedFrom, pile.size()), picked);
            picked = null;
        }
        // The else branch is reached only when decided() holds, so carryOn ends the game there.
        if (wasTurn) carryOn(null, pos);
        else carryOn(turn, 0);
        if (paused) pause();
    }

    @Override
    public void stop() { cancel(); }

    // ---------- Persistenz -----------------------------------------------------

    private static JSONObject cardJson(Event e) throws JSONException {
        // Short keys c, t, j, s for category, text, year and level; card() reads the same keys
        // back.
        return new JSONObject().put("id", e.id).put("c", e.category).put("t", e.text)
                .put("j", e.year).put("s", e.level);
    }

    private static Event card(JSONObject v) throws JSONException {
        // A missing level defaults to 2.
        return new Event(v.getString("id"), v.getString("c"), v.getString("t"), v.getInt("j"), v.optInt("s", 2));
    }

    @Override
    public JSONObject save() throws JSONException {
        JSONObject v = new JSONObject();
        JSONArray ord = new JSONArray();
        for (Entrant e : order) {
            // A missing drop-out kind is written as an empty string, which restore reads back as
            // null.
            ord.put(new JSONObject().put("id", e.id).put("team", e.team)
                    .put("members", new JSONArray(e.members))
                    .put("out", e.out).put("outKind", e.outKind == null ? "" : e.outKind.name()).put("right", e.right));
        }
        v.put("order", ord);

        // Ein gezogenes Ereignis wird an seiner alten Stelle im Stapel mitgespeichert.
        List<Event> deckAll = new ArrayList<>(pile);
        // The drawn card goes back to its old pile index, clamped to the pile size, matching the
        // PICK phase saved below.
        if (picked != null) deckAll.add(Math.min(pickedFrom, deckAll.size()), picked);
        JSONArray tl = new JSONArray();
        for (Event e : timeline) tl.put(cardJson(e));
        JSONArray ps = new JSONArray();
        for (Event e : deckAll) ps.put(cardJson(e));
        v.put("timeline", tl).put("pile", ps).put("pileSize", pileSize);

        // PLACE wird als PICK gespeichert; das gezogene Ereignis liegt dafür wieder im Stapel.
        v.put("phase", (phase == Phase.PLACE ? Phase.PICK : phase).name())
                .put("turn", turn != null ? turn : "")
                .put("outs", outs).put("startedWith", startedWith);

        if (reveal != null) {
            JSONObject r = new JSONObject().put("kind", reveal.kind.name()).put("slot", reveal.slot);
            if (reveal.card != null) r.put("card", cardJson(reveal.card));
            v.put("reveal", r);
        }

        // Elapsed time rather than the start instant is stored, so restore can rebase it on the
        // current clock.
        v.put("elapsed", ctx.now() - startedAt);
        // Computed like the clock in state(): the paused remainder, or the time until phaseEnds,
        // or 0.
        long left = paused ? pausedLeft : (phaseEnds > 0 ? Math.max(0, phaseEnds - ctx.now()) : 0);
        return v.put("left", left);
    }

    void restore(JSONObject v) throws JSONException {
        // Expects a fresh instance: lists are appended to, not cleared.
        phase = Phase.valueOf(v.getString("phase"));
        JSONArray ord = v.getJSONArray("order");
        for (int i = 0; i < ord.length(); i++) {
            JSONObject o = ord.getJSONObject(i);
            Entrant e = new Entrant(o.getString("id"), o.optInt("team"));
            JSONArray mem = o.getJSONArray("members");
            for (int j = 0; j < mem.length(); j++) {
                // Only members the context still knows are kept; an entrant left with no members
                // is dropped.
                if (ctx.player(mem.getString(j)) != null) e.members.add(mem.getString(j));
            }
            e.out = o.optInt("out");
            String kind = o.optString("outKind", "");
            e.outKind = kind.isEmpty() ? null : Kind.valueOf(kind);
            e.right = o.optInt("right");
            if (!e.members.isEmpty()) order.add(e);
        }
        // Fails if nobody from the saved game is present.
        if (order.isEmpty()) throw new JSONException("Niemand mehr da");

        JSONArray tl = v.getJSONArray("timeline");
        JSONArray ps = v.getJSONArray("pile");
        for (int i = 0; i < tl.length(); i++) timeline.add(card(tl.getJSONObject(i)));
        for (int i = 0; i < ps.length(); i++) pile.add(card(ps.getJSONObject(i)));
        if (timeline.isEmpty()) throw new JSONException("Zeitstrahl fehlt");
        pileSize = v.optInt("pileSize", pile.size());
        outs = v.optInt("outs");
        // Never below 1; defaults to the restored entrant count.
        startedWith = Math.max(1, v.optInt("startedWith", order.size()));
        turn = v.optString("turn", "");
        if (turn.isEmpty()) turn = null;
        // Rebases the start instant so that elapsed time continues from the saved value.
        startedAt = ctx.now() - v.optLong("elapsed");

        JSONObject r = v.optJSONObject("reveal");
        if (r != null) {
            reveal = new Reveal(r.has("card") ? card(r.getJSONObject("card")) : null,
                    Kind.valueOf(r.getString("kind")), r.optInt("slot"));
        }
        if (phase == Phase.OVER) return;

        long left = v.optLong("left");
        if (phase == Phase.PICK) {
            // Der Zug beginnt mit voller Zeit neu, startet aber erst nach der Pause.
            Entrant e = byId(turn);
            // If the saved turn entrant is gone or out, the scan starts from the front of the
            // order.
            if (e == null || e.out != 0) e = nextAfter(turn, 0);
            if (e == null) { over(); return; }
            beginTurn(e);
            // beginTurn sets up the turn but its timer is cancelled at once; the turn only runs
            // after the host resumes.
            cancel();
            left = TURN_MS;
        } else if (phase == Phase.REVEAL && byId(turn) == null) {
            // As when the entrant leaves during a running reveal: afterReveal then starts from the
            // front of the order, so the first remaining entrant is not skipped.
            turn = null;
        }
        // Clamps the restored remainder: intro between 1 and 6 seconds, reveal between 2 and 7
        // seconds. Example: a reveal saved with 500 ms left resumes with 2000.
        if (phase == Phase.INTRO) left = Math.max(1000, Math.min(INTRO_MS, left));
        else if (phase == Phase.REVEAL) left = Math.max(2000, Math.min(REVEAL_MS, left));

        pausedLeft = left;
        // Every restored game comes back paused until a host action resumes it.
        paused = true;
    }

    // ---------- Rangliste ----------------------------------------------------

    @Override
    public List<Rank> ranking() {
        // Results exist only after the game has ended.
        if (phase != Phase.OVER) return null;
        List<Rank> out = new ArrayList<>();
        for (Entrant e : order) {
            out.add(new Rank(e.id, place(e), e.right + (e.right == 1 ? " Karte richtig" : " Karten richtig")));
        }
        // Sorted by ascending place; entrants sharing a place keep their relative order.
        out.sort((a, b) -> a.place - b.place);
        return out;
    }

    @Override
    public String progress() {
        if (phase == Phase.OVER) return null;
        // Example: pileSize 20 with 17 left means 3 drawn, giving "Karte 4/20"; the min keeps the
        // last card at 20/20.
        int dealt = pileSize - pile.size();
        return "Karte " + Math.min(pileSize, dealt + 1) + "/" + pileSize;
    }

    private int place(Entrant e) {
        // Every entrant still in shares first place.
        if (e.out == 0) return 1;
        // Geblieben = vorn, dann in umgekehrter Reihenfolge des Aussteigens:
        // wer später ausschied, steht höher.
        int ahead = 0;
        for (Entrant other : order) {
            if (other == e) continue;
            // Example: three drop-outs numbered 1 to 3 and one survivor; number 3 has one entrant
            // ahead (place 2), number 1 has three ahead (place 4).
            if (other.out == 0 || other.out > e.out) ahead++;
        }
        return ahead + 1;
    }

    // ---------- Ausgabe ------------------------------------------------------

    /** Eine aufgedeckte Karte, mit Jahr. */
    private static JSONObject faceUp(Event e) throws JSONException {
        // Used for timeline cards and the revealed card, where the year is already public.
        return new JSONObject().put("id", e.id).put("text", e.text)
                .put("year", e.year).put("category", e.category);
    }

    /** Eine verdeckte Karte, ohne Jahr. */
    private static JSONObject faceDown(Event e) throws JSONException {
        // Pile cards and the drawn card are sent without the year, which is what players have to
        // guess.
        return new JSONObject().put("id", e.id).put("text", e.text).put("category", e.category);
    }

    @Override
    public JSONObject state(String viewerId, boolean host) throws JSONException {
        JSONObject v = new JSONObject();
        long now = ctx.now();
        boolean over = phase == Phase.OVER;

        v.put("phase", phase.name());
        v.put("teams", teams());
        v.put("paused", paused);
        v.put("left", paused ? pausedLeft : (phaseEnds > 0 ? Math.max(0, phaseEnds - now) : 0));
        v.put("turnMs", TURN_MS).put("introMs", INTRO_MS).put("revealMs", REVEAL_MS);
        v.put("startedAt", startedAt).put("elapsed", now - startedAt);
        // Cards still available in the event source, independent of this game's pile.
        v.put("remaining", ctx.events().remaining());
        v.put("inGame", inGame());
        v.put("pileSize", pileSize);

        JSONArray tl = new JSONArray();
        for (Event e : timeline) tl.put(faceUp(e));
        v.put("timeline", tl);
        JSONArray deck = new JSONArray();
        for (Event e : pile) deck.put(faceDown(e));
        v.put("pile", deck);

        // Das gezogene Ereignis bleibt bis zum Aufdecken ohne Jahr.
        v.put("pick", picked == null ? JSONObject.NULL : faceDown(picked));
        // Sent even outside PLACE, where it still holds the last used value.
        v.put("slot", slot);
        if (reveal != null) {
            JSONObject r = new JSONObject().put("kind", reveal.kind.name())
                    .put("slot", reveal.slot).put("right", reveal.kind == Kind.RIGHT);
            if (reveal.card != null) r.put("card", faceUp(reveal.card));
            v.put("reveal", r);
        }

        Entrant mine = viewerId == null ? null : entrantOf(viewerId);
        Entrant turnEntrant = byId(turn);
        v.put("turn", turn == null ? JSONObject.NULL : turn);
        boolean collecting = phase == Phase.PICK || phase == Phase.PLACE;
        // myTurn also requires a non-host viewer, an active turn phase and no pause, while ourTurn
        // only checks that the viewer belongs to the entrant on turn.
        v.put("myTurn", !host && collecting && !paused && mine != null && mine == turnEntrant);
        v.put("ourTurn", mine != null && mine == turnEntrant);

        JSONArray scores = new JSONArray();
        JSONArray winners = new JSONArray();
        for (Entrant e : order) {
            JSONArray mem = new JSONArray();
            StringBuilder names = new StringBuilder();
            for (String id : e.members) {
                Room.Player p = ctx.player(id);
                // Members unknown to the context are left out of the list and the names.
                if (p == null) continue;
                mem.put(new JSONObject().put("id", p.id).put("name", p.name)
                        .put("color", p.color).put("avatar", p.avatar));
                if (names.length() > 0) names.append(" & ");
                names.append(p.name);
            }
            JSONObject s = new JSONObject()
                    .put("id", e.id).put("team", e.team).put("members", mem)
                    .put("right", e.right)
                    .put("out", e.out != 0)
                    .put("outKind", e.outKind == null ? JSONObject.NULL : e.outKind.name());
            // Drop-outs see their place during play; once the game is over everyone does.
            if (e.out != 0 || over) s.put("place", place(e));
            if (over && e.out == 0) winners.put(e.id);
            if (e.team > 0) {
                // Team entrants get a display identity from their number; for example team 2 gets
                // color 102 and avatar "2".
                s.put("name", "Team " + e.team).put("names", names.toString())
                        .put("color", 100 + e.team).put("avatar", String.valueOf(e.team));
            } else {
                Room.Player p = ctx.player(e.id);
                s.put("name", p == null ? "?" : p.name).put("names", p == null ? "?" : p.name)
                        .put("color", p == null ? 0 : p.color).put("avatar", p == null ? "" : p.avatar);
            }
            scores.put(s);
        }
        v.put("scores", scores);
        v.put("winners", winners);
        // A draw is reported when the pile ran out with more than one entrant still in.
        v.put("draw", over && pile.isEmpty() && winners.length() > 1);
        return v;
    }

    // ---------- Typen --------------------------------------------------------

    static final class Reveal {
        /**
         * Null when the timer ran out before any card was drawn.
         */
        final Event card;
        final Kind kind;
        /**
         * The insertion slot that was tried; for a timeout, the slot value the turn ended with.
         */
        final int slot;

        Reveal(Event card, Kind kind, int slot) {
            this.card = card;
            this.kind = kind;
            this.slot = slot;
        }
    }

    /** Ein Mitspielender — als Spieler einzeln oder als Team. */
    static final class Entrant {
        /**
         * Player id for a single entrant, "team-" plus number for a team; turn and ranking refer
         * to it.
         */
        final String id;
        /**
         * 0 for a single player, 1..n for teams.
         */
        final int team;
        final List<String> members = new ArrayList<>();
        /**
         * 0 while still in the game, otherwise the drop-out number starting at 1; place() ranks
         * later drop-outs higher.
         */
        int out;
        Kind outKind;
        /**
         * Number of cards placed correctly, used in the ranking text.
         */
        int right;

        Entrant(String id, int team) {
            this.id = id;
            this.team = team;
        }
    }
}
