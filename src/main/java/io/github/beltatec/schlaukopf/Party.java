/*
 * Runs a party evening in which units (single players, or teams built from the settings) play a
 * planned number of rounds. In each round a randomly drawn game mode runs as a sub-game, its
 * placings become 10 to 2 points plus the effects of jokers, and the units trailing on points draw
 * new jokers. After the last round a finale picks the winner: a ladder answered in turn, a race
 * that everyone answers at once, or a two-unit duel with doubt coins. The single phase field
 * drives all of it: timer callbacks, host actions and player actions each check the phase first,
 * and at most one scheduled task holds the next wake-up. A running sub-game sees the evening only
 * through a SubContext, and every event it produces is routed back through afterSub, which turns
 * its final ranking into round scoring; save and restore carry the whole state, and a restored
 * evening starts paused.
 */
package io.github.beltatec.schlaukopf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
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
 * Der Party-Abend: mehrere Runden aus wechselnden Spielmodi, die das Rad
 * auslost, dazu Joker für die Hinterherliegenden. Nach der letzten Runde
 * entscheidet das Finale – als Leiter, als Jagd oder als Duell.
 */
final class Party implements Mode {
    /**
     * Mode id, also the key under which game starts are counted in the stats.
     */
    static final String ID = "party";
    /**
     * Ladder lifelines run from MIN_RINGS up to MIN_RINGS + MORE_RINGS, so 1 to 3; see rings().
     */
    static final int MIN_RINGS = 1;
    /**
     * Top rung of the ladder: a right answer while standing on it sets top instead of climbing
     * further.
     */
    static final int STEPS = 10;
    static final int MORE_RINGS = 2;
    /**
     * Finish field of the race; raceMove clamps positions to 0..GOAL and raceNext ends the race
     * once any unit reaches it.
     */
    static final int GOAL = 18;
    /**
     * Added to every question timer but taken off phaseEnds, so the countdown clients see ends
     * before the callback actually fires.
     */
    static final long GRACE_MS = 800;
    /**
     * How long a ladder verdict stays on screen before next() moves the turn on.
     */
    static final long VERDICT_MS = 3500;
    /**
     * Deadline for choosing a joker target; after it chooseForThem picks at random.
     */
    static final long CHOOSE_MS = 20_000;
    /**
     * Largest race start field, given to the evening leader by startField().
     */
    static final int HEAD_START = 4;
    /**
     * Upper bound for plan(), unless there are more modes than this, because every mode must run
     * at least once.
     */
    static final int MAX_ROUNDS = 20;
    // Duell: wer 5 Pluspunkte hat und vorn liegt, gewinnt; nach höchstens
    // 25 Fragen ist Schluss.
    static final int DUEL_GOAL = 5;
    /**
     * Compared against raceNo, which duelAsk increments once per duel question.
     */
    static final int DUEL_MAX = 25;
    /**
     * Coins for doubting; goLadder gives them only to the challenger, the first unit in finale
     * order.
     */
    static final int COINS = 3;

    /** Stufe der n-ten Jagd-Frage. */
    static final int[] RACE_STEPS = {1, 2, 4, 7, 5, 7, 8, 9, 5, 10, 8, 9, 8, 10, 8};
    /** Wie lange das Rad dreht. */
    static final long WHEEL_MS = 5500;

    // Namen der Finalarten.
    static final String RACE = "jagd";
    /**
     * Also the bank key passed to ctx.finale() when ladder questions are drawn and judged.
     */
    static final String LADDER = "leiter";
    static final String DUEL = "duell";

    /**
     * Answer time for a ladder question; open questions are then judged by the host.
     */
    static final long ANSWER_MS = 30_000;
    /**
     * Answer time for typed answers, used by race questions of the open kind and by every duel
     * question.
     */
    static final long TYPE_MS = 30_000;
    /**
     * Answer time for race questions with options (true/false or choice).
     */
    static final long RACE_MS = 20_000;
    /** Bedenkzeit des Herausforderers, ob er zweifelt. */
    static final long DOUBT_MS = 45_000;
    /** Zielzeit des Abends in Minuten je Länge. */
    static final int[] MINUTES = {45, 60, 90};
    /**
     * Indexes line up with MINUTES; the constructor falls back to index 1 when the setting names
     * no known length.
     */
    static final String[] LENGTHS = {"kurz", "mittel", "lang"};

    /**
     * The room's context; sub-games get a filtered SubContext around it instead.
     */
    private final Mode.Context ctx;
    /**
     * Ids of the modes still in the pot, in Modes.ALL order; beginRound drops a mode whose start
     * fails.
     */
    private final List<String> modes = new ArrayList<>();
    /**
     * One entry per player or team; a unit is removed once its last member leaves.
     */
    private final List<Unit> units = new ArrayList<>();
    /**
     * Null when playing without teams; teams() tests exactly this.
     */
    private final JSONArray teamSetup;
    /** Finale als Jagd. */
    private boolean race;
    /**
     * Only becomes an actual duel in goLadder if exactly two units remain; otherwise the finale
     * turns into a race.
     */
    private final boolean duelWanted;
    private final int length; // 0 kurz · 1 mittel · 2 lang

    /**
     * Initial value only; start() calls startRound, which sets CHOOSE or WHEEL itself.
     */
    private Phase phase = Phase.WHEEL;
    private int rounds;
    private int round;
    /**
     * Absolute time the current countdown ends (without the grace), or 0 when no timer runs; pause
     * and state derive the remaining time from it.
     */
    private long phaseEnds;
    /**
     * Remaining time captured by pause(); resume() rearms the phase's timer with it.
     */
    private long pausedLeft;
    private boolean paused;
    /**
     * At most one pending wake-up: after() cancels the previous task before scheduling.
     */
    private Scheduler.Task task;
    /**
     * The running sub-game, or null between rounds; while set, player and host actions are
     * forwarded to it.
     */
    private Mode sub;
    private SubContext subCtx;
    /**
     * Mode id and settings of the running sub-game, kept so save() can rebuild it.
     */
    private String subMode;
    private JSONObject subSettings;
    /**
     * subHeld: the sub-game has finished but waits for the host's skip; subGone: it ended itself
     * without reporting places.
     */
    private boolean subHeld, subGone;
    /**
     * Modes the wheel has already landed on, used by candidates() to get every mode in before the
     * rounds run out.
     */
    private final Set<String> playedModes = new LinkedHashSet<>();
    private long startedAt;
    /**
     * spins counts wheel spins and is sent to clients as "spin"; seq numbers ladder verdicts so
     * each new verdict is recognisable.
     */
    private int spins, seq;
    /**
     * modeNow is the mode the wheel settled on; prevMode is the last one that started successfully
     * and is kept off the next spin.
     */
    private String modeNow, prevMode;
    /** Der Wunsch dieser Runde. */
    private String wished;
    /**
     * Score lines of the last finished round, sorted by place.
     */
    private final List<Line> lines = new ArrayList<>();
    /**
     * Jokers drawn at the end of the last round, by unit id, for the result screen.
     */
    private final Map<String, Joker> got = new LinkedHashMap<>();
    /** Id im Unter-Spiel → Einheit. */
    private final Map<String, String> subIds = new LinkedHashMap<>();

    // Finale ---------------------------------------------------------------
    private final List<String> order = new ArrayList<>();
    /**
     * turn indexes order in the ladder; picked is the option a unit chose on an automatic ladder
     * question, -1 for none.
     */
    private int turn, finaleRound, picked = -1;
    private long finaleStart;
    /**
     * question is the current finale question as sent-ready JSON; verdict describes the last
     * ladder answer.
     */
    private JSONObject question, verdict;
    /**
     * rated holds the host's one rating of the current question and is cleared whenever a new
     * question is asked.
     */
    private String rated, tieNote, winner;
    /**
     * Unit ids in the current ladder tiebreak, so finishTiebreak and restore know who is involved.
     */
    private final List<String> tie = new ArrayList<>();
    /**
     * Winner first, then the rest as sorted by win(); ranking() and the awards read it.
     */
    private final List<String> finalOrder = new ArrayList<>();
    private JSONArray awards;
    /**
     * Challenger's coins before the doubt decision; duelScore always recomputes the coins from it.
     */
    private int coinsBefore;
    private boolean duel, doubted;
    /**
     * Number of the current race or duel question, counted from 1; it picks the race step and caps
     * the duel.
     */
    private int raceNo;
    /** Wie viel Zeit die aktuelle Frage bekommt. */
    private long raceMs = RACE_MS;
    /**
     * At most one reply per unit for the current race or duel question, keyed by unit id.
     */
    private final Map<String, Reply> replies = new LinkedHashMap<>();
    /**
     * Ids of questions already posed in the race or duel, excluded from further draws.
     */
    private final Set<String> asked = new LinkedHashSet<>();

    Party(Mode.Context ctx, JSONObject s) {
        this.ctx = ctx;
        // race and duelWanted come from the same setting, so at most one of them is true.
        race = RACE.equals(s.optString("finale"));
        duelWanted = DUEL.equals(s.optString("finale"));
        // Default length index 1 unless the setting matches one of LENGTHS.
        int l = 1;
        for (int i = 0; i < LENGTHS.length; i++) {
            if (LENGTHS[i].equals(s.optString("length"))) l = i;
        }
        length = l;
        // Without a "modes" list every available mode with party support goes into the pot; with a
        // list only those ids in it.
        JSONArray chosen = s.optJSONArray("modes");
        for (Modes.Info m : Modes.ALL) {
            if (m.party == null || !m.available) continue;
            boolean on = chosen == null;
            for (int i = 0; !on && i < chosen.length(); i++) {
                on = m.id.equals(chosen.optString(i));
            }
            if (on) modes.add(m.id);
        }
        JSONArray t = s.optJSONArray("teams");
        // An empty team list counts as no teams, so the evening is played by single players.
        teamSetup = t != null && t.length() > 0 ? t : null;
    }

    @Override public String id() { return ID; }
    boolean teams() { return teamSetup != null; }

    /**
     * Builds the units, plans the rounds and starts the first one; returns an error text, or null
     * on success.
     */
    @Override
    public String start() {
        if (modes.isEmpty()) return "Wähle mindestens einen Spielmodus";
        if (teams()) {
            List<List<String>> made = Teams.build(teamSetup, ctx);
            if (made.size() < 2) return "Für ein Teamspiel braucht es mindestens zwei Teams mit Spielern";
            for (List<String> m : made) {
                // Team units get ids "team-1", "team-2" … and their team number by position;
                // beginSub relies on these positions.
                Unit u = new Unit("team-" + (units.size() + 1), units.size() + 1);
                u.members.addAll(m);
                units.add(u);
            }
        } else {
            for (Room.Player p : ctx.players()) {
                // Single players get their player id as unit id and team 0, which later marks the
                // unit as a non-team.
                Unit u = new Unit(p.id, 0);
                u.members.add(p.id);
                units.add(u);
            }
            if (units.size() < 2) return "Beim Party-Abend spielen mindestens zwei Spieler mit";
        }
        // Race and duel finales use the flat finale allowance in plan; the ladder's allowance
        // grows with the unit count.
        rounds = plan(MINUTES[length], units.size(), modes, race || duelWanted);
        round = 1;
        startedAt = ctx.now();
        ctx.stats().gameStarted(ID);
        startRound();
        return null;
    }

    /**
     * Shortcut for planning with a ladder finale.
     */
    static int plan(int minutes, int count, List<String> modes) { return plan(minutes, count, modes, false); }

    /** Wie viele Runden passen in die Zielzeit? Abgezogen werden das Finale
     *  (Jagd oder Duell pauschal 10 Minuten) und 4 Minuten Puffer; jeder
     *  Modus läuft mindestens einmal, höchstens gibt es 20 Runden. */
    static int plan(int minutes, int count, List<String> modes, boolean flatFinale) {
        // Example: 60 minutes, 4 units, ladder finale, average mode length 8 minutes: wrap =
        // min(18, 4·3+3) = 15, (60 − 15 − 4) / 8 = 5.125 → 5 rounds, then clamped to at least
        // max(2, mode count) and at most 20 unless the mode count is higher.
        double sum = 0;
        for (String id : modes) {
            Modes.Info info = Modes.byId(id);
            sum += info.party.minutes(count);
        }
        // Math.max guards the division when no modes are given.
        double mean = sum / Math.max(1, modes.size());
        int wrap = flatFinale ? 10 : Math.min(18, count * 3 + 3);
        int got = (int) Math.round((minutes - wrap - 4.0) / mean);
        return Math.max(Math.max(2, modes.size()), Math.min(MAX_ROUNDS, got));
    }

    /**
     * Linear lookup by id; null once the unit has been removed, which callers use to skip departed
     * units.
     */
    private Unit unit(String id) {
        for (Unit u : units) if (u.id.equals(id)) return u;
        return null;
    }

    /**
     * Null for a player who is in no unit, for example one who joined after start.
     */
    private Unit unitOf(String playerId) {
        for (Unit u : units) if (u.members.contains(playerId)) return u;
        return null;
    }

    // ----- Timer ---------------------------------------------------------

    private void cancel() {
        // Resetting phaseEnds to 0 makes state report no countdown until after() sets a new one.
        if (task != null) task.cancel();
        task = null;
        phaseEnds = 0;
    }

    /**
     * Replaces any pending wake-up, so phases never have two timers.
     */
    private void after(Runnable r, long delay) {
        cancel();
        phaseEnds = ctx.now() + delay;
        task = ctx.later(r, delay);
    }

    /** Der Weckruf der aktuellen Phase – für das Fortsetzen nach einer Pause. */
    private Runnable timed() {
        // Phases that wait for the host or for a sub-game (ROUND, RESULT, LADDER, ANSWER,
        // TIEBREAK, REVEAL, SHOW, OVER) have no wake-up and yield null.
        switch (phase) {
            case CHOOSE: return this::chooseForThem;
            case WHEEL: return this::beginRound;
            case ASK: return this::timeIsUp;
            case RACE: return this::raceTimeUp;
            case DUEL: return this::duelTimeUp;
            case DOUBT: return () -> settle(false);
            case VERDICT: return this::next;
            default: return null;
        }
    }

    /**
     * While a sub-game runs the pause is forwarded to it and the evening's own paused flag stays
     * untouched.
     */
    private void pause() {
        if (sub != null) {
            sub.hostAction("pause", new JSONObject());
            return;
        }
        if (paused || phase == Phase.OVER) return;
        // Saves the remaining time; phaseEnds is not cleared so nothing else changes while paused.
        pausedLeft = phaseEnds > 0 ? Math.max(0, phaseEnds - ctx.now()) : 0;
        if (task != null) task.cancel();
        task = null;
        paused = true;
    }

    /**
     * Resuming a sub-game may let it finish at once, so afterSub checks right after.
     */
    private void resume() {
        if (sub != null) {
            sub.hostAction("resume", new JSONObject());
            afterSub();
            return;
        }
        if (!paused) return;
        paused = false;
        Runnable run = timed();
        if (run == null) {
            phaseEnds = 0;
            return;
        }
        // Phases without a question rearm with exactly the remaining time.
        if (phase != Phase.ASK && phase != Phase.RACE && phase != Phase.DUEL) {
            after(run, pausedLeft);
            return;
        }
        // Bei Fragen läuft eine Schonfrist mit, die nicht zur angezeigten
        // Zeit zählt.
        after(run, pausedLeft + GRACE_MS);
        phaseEnds -= GRACE_MS;
    }

    // ----- Rad und Joker --------------------------------------------------

    /** Die Modi, die das Rad treffen darf: nicht der eben gespielte (außer es
     *  gibt nur einen), und noch ungespielte zuerst, sobald die übrigen
     *  Runden sonst nicht mehr für alle reichen. */
    private List<String> candidates(String last, int at) {
        // Excludes the last mode unless it is the only one, so the same mode never comes twice in
        // a row.
        List<String> ok = new ArrayList<>();
        for (String id : modes) {
            if (id.equals(last) && modes.size() != 1) continue;
            ok.add(id);
        }
        List<String> fresh = new ArrayList<>();
        for (String id : ok) if (!playedModes.contains(id)) fresh.add(id);
        int notYet = 0;
        for (String id : modes) if (!playedModes.contains(id)) notYet++;
        // Example: 6 rounds, now round 5, 2 modes still unplayed: 6 − 5 + 1 = 2 ≤ 2, so only
        // unplayed modes are offered and both still get their turn.
        if (!fresh.isEmpty() && rounds - at + 1 <= notYet) return fresh;
        return ok;
    }

    /** Runden-Übergang: Joker ausspielen, bevor das nächste Rad dreht. */
    private void startRound() {
        // A new round starts with no result lines, no freshly drawn jokers and no wish.
        lines.clear();
        got.clear();
        wished = null;
        for (Unit u : units) {
            // The joker held since the end of the last round becomes the one played in this round;
            // held is freed for new draws.
            u.played = u.held;
            u.held = null;
            u.target = null;
        }
        // Wer nur eine Wahl hat, muss nicht wählen.
        for (Unit u : units) {
            if (!needs(u)) continue;
            List<String> opts = options(u);
            if (opts.size() == 1) {
                // A single option needs no choice and is set directly.
                setTarget(u, opts.get(0));
            } else if (opts.isEmpty()) {
                // Without any option, for example no opponent left to challenge, the joker is
                // lost.
                u.played = null; // verpufft
            }
        }
        // Anyone still needing a target gets CHOOSE_MS; otherwise the wheel spins at once.
        if (needsChoice()) {
            phase = Phase.CHOOSE;
            after(this::chooseForThem, CHOOSE_MS);
            return;
        }
        spin();
    }

    /** Duell und Wunschrunde brauchen vor der Runde ein Ziel. */
    private static boolean needs(Unit u) {
        // Only DUEL and WISH have targets; the other jokers act on their own when the round is
        // scored.
        return (u.played == Joker.DUEL || u.played == Joker.WISH) && u.target == null;
    }

    private boolean needsChoice() {
        for (Unit u : units) if (needs(u)) return true;
        return false;
    }

    private List<String> options(Unit u) {
        // A wish offers the same candidate list spin() will use, so a valid wish is always
        // honoured.
        if (u.played == Joker.WISH) return candidates(prevMode, round);
        List<String> out = new ArrayList<>();
        for (Unit o : units) {
            if (o == u) continue;
            // Wer schon zum Duell gefordert ist, kann nicht noch einmal
            // gefordert werden.
            boolean taken = false;
            // Example with three units: if B already challenges C, then A can only challenge B.
            for (Unit v : units) {
                if (v != u && v.played == Joker.DUEL && o.id.equals(v.target)) taken = true;
            }
            if (!taken) out.add(o.id);
        }
        return out;
    }

    private void setTarget(Unit u, String target) {
        u.target = target;
        // Setting a wish target also fixes the mode for this round's spin.
        if (u.played == Joker.WISH) wished = target;
    }

    private void chooseForThem() {
        // Ignores a stale timer or a host skip that arrives after the phase has moved on.
        if (phase != Phase.CHOOSE) return;
        for (Unit u : units) {
            if (!needs(u)) continue;
            List<String> opts = options(u);
            // Without options the joker is dropped, as in startRound.
            if (opts.isEmpty()) { u.played = null; continue; }
            setTarget(u, pick(opts));
        }
        spin();
    }

    private String choose(Unit mine, JSONObject o) {
        // Also rejects units whose target is already set, so each unit chooses once.
        if (phase != Phase.CHOOSE || !needs(mine)) return "Gerade gibt es nichts zu wählen";
        if (paused) return "Pause – gleich geht es weiter";
        String target = o.optString("target");
        // The target must be one of the options computed now, so an opponent or mode that has
        // dropped out is refused.
        if (!options(mine).contains(target)) {
            return mine.played == Joker.WISH ? "Diesen Modus gibt es in dieser Runde nicht"
                    : "Gegen diesen Gegner geht es nicht";
        }
        setTarget(mine, target);
        // The wheel spins as soon as the last pending choice comes in, without waiting for the
        // timer.
        if (!needsChoice()) spin();
        return null;
    }

    /** Der Modus steht schon fest, wenn das Rad zu drehen beginnt. */
    private void spin() {
        // Cancels the CHOOSE timer if choices ended early.
        cancel();
        List<String> ok = candidates(prevMode, round);
        // A wish counts only while the mode is still a candidate; otherwise the wheel draws at
        // random.
        String settled = wished != null && ok.contains(wished) ? wished : pick(ok);
        modeNow = settled;
        // Marked as played at spin time, so a later candidates() call already sees it.
        playedModes.add(settled);
        spins++;
        phase = Phase.WHEEL;
        // The wheel animation runs WHEEL_MS; beginRound then starts the settled mode.
        after(this::beginRound, WHEEL_MS);
    }

    private String pick(List<String> ok) {
        // All random draws use the room's shared Random.
        return ok.get(ctx.random().nextInt(ok.size()));
    }

    private void beginRound() {
        // Guards against a late wheel timer after a host skip has started the round.
        if (phase != Phase.WHEEL) return;
        cancel();
        Modes.Info mode = Modes.byId(modeNow);
        String err;
        // Set before the start, so that a sub-game decided or ended at start() is scored at once.
        phase = Phase.ROUND;
        try {
            // Each mode supplies its own party settings for the current unit count.
            err = beginSub(modeNow, units, mode.party.settings(units.size()));
        } catch (JSONException e) {
            err = "Fehler";
        }
        if (err != null) {
            // Der Modus fällt aus dem Topf, die Joker bleiben erhalten.
            for (Unit u : units) { u.held = u.played; u.played = null; u.target = null; }
            // The failing mode leaves the pot for the rest of the evening and no longer counts as
            // played.
            modes.remove(modeNow);
            playedModes.remove(modeNow);
            // With no modes left the evening goes straight to the finale setup.
            if (modes.isEmpty()) { goLadder(); return; }
            startRound();
            return;
        }
        // Only a mode that started successfully becomes prevMode and is kept off the next spin.
        prevMode = modeNow;
    }

    // ----- Unter-Spiele ---------------------------------------------------

    /** Startet einen Spielmodus für die gegebenen Einheiten; im Teamspiel
     *  bekommt er die Teams vorgegeben. Liefert eine Fehlermeldung oder null. */
    private String beginSub(String mode, List<Unit> among, JSONObject s) throws JSONException {
        // Only members of the given units may act in the sub-game.
        Set<String> playing = new LinkedHashSet<>();
        for (Unit u : among) playing.addAll(u.members);
        SubContext sctx = new SubContext(playing);
        // Copies the settings through their text form so the added "teams" key does not change the
        // caller's object.
        JSONObject settings = new JSONObject(s.toString());
        // In team play the sub-game reports entrants as "team-1" … by their position in among;
        // subIds maps these back, so in a tiebreak "team-1" can stand for unit "team-3". Single
        // players map to themselves.
        subIds.clear();
        if (teams()) {
            JSONArray teams = new JSONArray();
            for (int i = 0; i < among.size(); i++) {
                teams.put(new JSONArray(among.get(i).members));
                subIds.put("team-" + (i + 1), among.get(i).id);
            }
            settings.put("teams", teams);
        } else {
            for (Unit u : among) subIds.put(u.id, u.id);
        }
        Mode m = Modes.create(mode, settings, sctx);
        if (m == null) return "Diesen Modus gibt es nicht";
        // Set before start(), because timers and endGame of the sub compare against this identity.
        sctx.mode = m;
        sub = m;
        subCtx = sctx;
        subGone = false;
        subHeld = false;
        // A failed start leaves no sub-game behind; the caller gets the error.
        String err = m.start();
        if (err != null) {
            sub = null;
            subCtx = null;
            return err;
        }
        subMode = mode;
        subSettings = settings;
        // A sub-game may already be decided after start(), so it is checked at once.
        afterSub();
        return null;
    }

    private void endSub() {
        // Once sub is cleared, SubContext timers of the old game no longer fire and its endGame
        // calls are ignored.
        if (sub != null) sub.stop();
        sub = null;
        subCtx = null;
        subHeld = false;
        subGone = false;
    }

    /** Nach jeder Regung des Unter-Spiels: ist die Runde schon entschieden? */
    private void afterSub() {
        // Also the common exit for events that arrive between rounds.
        if (sub == null) return;
        if (subGone) {
            // Das Spiel hat sich beendet, ohne Plätze zu melden: alle landen
            // gleichauf.
            List<Mode.Rank> none = new ArrayList<>();
            // An empty ranking makes places() put every unit on place 1.
            if (phase == Phase.ROUND) finishRound(none);
            else if (phase == Phase.TIEBREAK) finishTiebreak(none);
            return;
        }
        List<Mode.Rank> ranks = sub.ranking();
        // No ranking yet: the game is still running, and any earlier hold no longer applies.
        if (ranks == null) { subHeld = false; return; }
        if (phase == Phase.ROUND) {
            // Spiele, die einen Abspann brauchen, halten ihn bis zum Host.
            Modes.Info mode = Modes.byId(subMode);
            // Modes whose party info asks for a hold keep their closing screen until the host's
            // "skip".
            if (mode != null && mode.party != null && mode.party.hold()) {
                subHeld = true;
                return;
            }
            finishRound(ranks);
        } else if (phase == Phase.TIEBREAK) {
            finishTiebreak(ranks);
        }
    }

    /** Platzierungen des Unter-Spiels auf die Einheiten umlegen. Wer nicht
     *  gemeldet wurde, landet hinter dem Letzten. */
    private Map<String, Integer> places(List<Mode.Rank> ranks, List<Unit> among) {
        // Entrants that are not mapped, or whose unit has left, are ignored.
        Map<String, Integer> raw = new LinkedHashMap<>();
        for (Mode.Rank r : ranks) {
            String id = subIds.get(r.entrant);
            if (id != null && unit(id) != null) raw.put(id, r.place);
        }
        int worst = 0;
        for (Integer p : raw.values()) worst = Math.max(worst, p);
        for (Unit u : among) {
            // Example: raw {A:1, B:1, C:3} and D unreported → D gets 4.
            if (!raw.containsKey(u.id)) raw.put(u.id, worst + 1);
        }
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Unit u : among) {
            int better = 0;
            // Counts strictly better units, so gaps are closed and ties shared: raw {A:2, B:5}
            // becomes A 1, B 2; raw {A:1, B:1, C:3} becomes A 1, B 1, C 3.
            for (Unit v : among) if (raw.get(v.id) < raw.get(u.id)) better++;
            out.put(u.id, better + 1);
        }
        return out;
    }

    /** Punkte für einen Platz: 10 für den Ersten bis 2 für den Letzten;
     *  geteilte Plätze bekommen den Schnitt. */
    static int points(int place, int tied, int size) {
        // A lone unit gets the full 10.
        if (size <= 1) return 10;
        double sum = 0;
        for (int p = place; p < place + tied; p++) {
            // Linear from 10 for place 1 to 2 for place size. Example with 4 units: places 1..4
            // give 10, 7.33, 4.67, 2; two units tied on place 1 get round((10 + 7.33) / 2) = 9
            // each.
            sum += 2 + (size - p) * 8.0 / (size - 1);
        }
        return (int) Math.round(sum / tied);
    }

    /**
     * Rundenwertung aus Plätzen, dazu die Wirkung der ausgespielten Joker.
     * Der Durchschnitt der Rundenpunkte ist der Bezugswert für das
     * Schutzschild.
     */
    static List<Line> score(List<Unit> units, Map<String, Integer> places,
            Map<String, String> texts, Set<String> leaders) {
        // Every unit must have an entry in places, or the lookups below fail.
        int n = units.size();
        List<Line> lines = new ArrayList<>();
        Map<String, Line> by = new LinkedHashMap<>();
        // lead is the best place reached by any current leader, Integer.MAX_VALUE if none of the
        // leaders is among units.
        int lastPlace = 0, lead = Integer.MAX_VALUE;
        for (Unit u : units) {
            lastPlace = Math.max(lastPlace, places.get(u.id));
            if (leaders.contains(u.id)) lead = Math.min(lead, places.get(u.id));
        }
        double sum = 0;
        for (Unit u : units) {
            int place = places.get(u.id);
            int tied = 0;
            // Counts the units sharing this place; places() skips the following places
            // accordingly, so the averages line up.
            for (Unit v : units) if (places.get(v.id) == place) tied++;
            Line line = new Line(u.id, place, texts.getOrDefault(u.id, ""));
            line.base = points(place, tied, n);
            sum += line.base;
            lines.add(line);
            by.put(u.id, line);
        }
        // Rounded average of the base points, the shield's reference value; bonuses are not
        // included.
        int average = (int) Math.round(sum / Math.max(1, n));
        for (Unit u : units) {
            Line line = by.get(u.id);
            if (u.played == null) continue;
            switch (u.played) {
                case BOUNTY:
                    // Strictly better than the best-placed leader; a leader holding the bounty can
                    // never beat itself.
                    if (line.place < lead) {
                        line.bonus += 3;
                        line.notes.add("Kopfgeld: +3");
                    } else line.notes.add("Kopfgeld: nicht geschafft");
                    break;
                case TAILWIND:
                    // Not last, or everyone shares place 1, in which case nobody counts as last.
                    if (line.place < lastPlace || lastPlace == 1) {
                        line.bonus += 2;
                        line.notes.add("Rückenwind: +2");
                    } else line.notes.add("Rückenwind: verpufft");
                    break;
                case SHIELD:
                    // Example: bases 10, 7, 5, 2 → average 6; a shield on 2 gets +4 and ends at 6.
                    if (line.base < average) {
                        line.bonus += average - line.base;
                        line.notes.add("Schutzschild: +" + (average - line.base));
                    } else line.notes.add("Schutzschild: nicht gebraucht");
                    break;
                case DOUBLE:
                    if (line.place == 1) {
                        // Place 1 doubles the base; any other place cancels it, so the round
                        // yields 0 apart from other bonuses.
                        line.bonus += line.base;
                        line.notes.add("Doppelt oder nichts: +" + line.base);
                    } else {
                        line.bonus -= line.base;
                        line.notes.add("Doppelt oder nichts: leider nichts");
                    }
                    break;
                case DUEL: {
                    Line other = by.get(u.target);
                    // The target may have left since choosing; then the duel has no effect.
                    if (other == null) break;
                    if (line.place < other.place) {
                        // Each win or loss moves 2 points in both directions, so the duelling
                        // pair's sum is unchanged.
                        line.bonus += 2; other.bonus -= 2;
                        line.notes.add("Duell gewonnen: +2");
                        other.notes.add("Duell verloren: −2");
                    } else if (line.place > other.place) {
                        line.bonus -= 2; other.bonus += 2;
                        line.notes.add("Duell verloren: −2");
                        other.notes.add("Duell gewonnen: +2");
                    } else {
                        line.notes.add("Duell unentschieden");
                        other.notes.add("Duell unentschieden");
                    }
                    break; }
                case WISH:
                    Modes.Info chosen = Modes.byId(u.target);
                    // A wish changes no points, it only leaves a note naming the mode.
                    line.notes.add("Wunschrunde: " + (chosen == null ? "?" : chosen.name));
                    break;
                default:
                    break;
            }
        }
        // Sorted by place only; List.sort is stable, so tied lines keep unit order.
        lines.sort((a, b) -> a.place - b.place);
        return lines;
    }

    private Set<String> leaders() {
        // Every unit with the highest total is a leader; before the first round all are tied at 0,
        // so all lead.
        int best = Integer.MIN_VALUE;
        for (Unit u : units) best = Math.max(best, u.total);
        Set<String> out = new LinkedHashSet<>();
        for (Unit u : units) if (u.total == best) out.add(u.id);
        return out;
    }

    /** Rang = Zahl der Einheiten mit mehr Punkten plus eins; Gleichstand teilt den Rang. */
    private int rank(Unit unit) {
        // Example: totals 20, 15, 15, 8 → ranks 1, 2, 2, 4.
        int better = 0;
        for (Unit other : units) if (other.total > unit.total) better++;
        return better + 1;
    }

    /** Die Runde ist durch: Joker bekommt, wer allein oder gemeinsam hinten liegt. */
    private void finishRound(List<Mode.Rank> ranks) {
        // Keeps each unit's score text from the sub-game for the result lines.
        Map<String, String> texts = new LinkedHashMap<>();
        for (Mode.Rank r : ranks) {
            String u = subIds.get(r.entrant);
            if (u != null) texts.put(u, r.score);
        }
        // The sub-game is stopped before scoring so its timers cannot fire into the result.
        endSub();
        Map<String, Integer> place = places(ranks, units);
        lines.clear();
        // leaders() is computed before totals change, so the bounty aims at whoever led going into
        // the round.
        lines.addAll(score(units, place, texts, leaders()));
        boolean wishWon = false;
        for (Line l : lines) {
            Unit u = unit(l.unit);
            // Totals include joker bonuses, which can be negative, for example a failed double or
            // a lost duel.
            u.total += l.points();
            u.jokerPoints += l.bonus;
            // Every unit sharing place 1 counts a round win.
            if (l.place == 1) u.roundWins++;
        }
        for (Unit u : units) {
            u.played = null;
            u.target = null;
            // Der schlechteste Rang des Abends, für die Aufholjagd.
            u.worstRank = Math.max(u.worstRank, rank(u));
        }
        got.clear();
        // Stehen alle gleich, liegt niemand hinten.
        if (round < rounds) {
            int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
            for (Unit u : units) { low = Math.min(low, u.total); high = Math.max(high, u.total); }
            for (Unit u : units) {
                // Every unit sharing the lowest total gets a joker, unless all totals are equal.
                if (low == high || u.total != low) continue;
                // Die Wunschrunde höchstens einmal pro Runde.
                Joker gained = draw(wishWon);
                if (gained == Joker.WISH) wishWon = true;
                u.held = gained;
                got.put(u.id, gained);
            }
        }
        cancel();
        // RESULT has no timer; the host's "skip" goes on to nextRound.
        phase = Phase.RESULT;
    }

    private Joker draw(boolean wishGone) {
        List<Joker> ok = new ArrayList<>();
        for (Joker j : Joker.values()) {
            // A duel needs more than two units.
            if (j == Joker.DUEL && units.size() <= 2) continue;
            // Wünschen lohnt nur mit Auswahl.
            if (j == Joker.WISH && (wishGone || modes.size() < 3)) continue;
            ok.add(j);
        }
        return ok.get(ctx.random().nextInt(ok.size()));
    }

    private void nextRound() {
        // After the last planned round the finale setup follows.
        if (round >= rounds) {
            goLadder();
            return;
        }
        round++;
        startRound();
    }

    // ----- Finale als Leiter -----------------------------------------------

    /** Rettungsringe für die Leiter: 1 bis 3, je näher am Führenden, desto mehr. */
    static int rings(int total, int best) {
        // Before anyone has scored, every unit gets the full 3 rings.
        if (best <= 0) return MIN_RINGS + MORE_RINGS;
        // Example: best 60, total 30 → round(2·30/60) + 1 = 2; total 60 → 3; total 0 or below → 1.
        return (int) Math.round(MORE_RINGS * Math.max(0, total) / (double) best) + MIN_RINGS;
    }

    /** Art des Finales; vor der Leiter die geplante, danach die tatsächliche. */
    private String kind() {
        // Before the finale it predicts from the current unit count; goLadder fixes duel and race
        // later.
        if (phase.ordinal() < Phase.LADDER.ordinal()) {
            return duelWanted && units.size() == 2 ? DUEL : (race || duelWanted ? RACE : LADDER);
        }
        return duel ? DUEL : (race ? RACE : LADDER);
    }

    /** Aufstellung fürs Finale: aufsteigend nach Punkten, Vorsprung und Ringe
     *  nach dem Punktestand des Abends. */
    private void goLadder() {
        // Ends a sub-game that may still run, for example when the last mode fails.
        endSub();
        cancel();
        order.clear();
        // Ein Duell gibt es nur zu zweit, sonst wird es eine Jagd.
        duel = duelWanted && units.size() == 2;
        if (duelWanted && !duel) race = true;
        int best = Integer.MIN_VALUE;
        for (Unit u : units) best = Math.max(best, u.total);
        List<Unit> climb = new ArrayList<>(units);
        // Ascending totals: the lowest unit comes first in order, so in a duel it is the
        // challenger and the evening leader is the defender.
        climb.sort((a, b) -> a.total - b.total);
        for (Unit u : climb) {
            u.step = 1;
            // Rings and start field both scale with the unit's total relative to the leader,
            // whichever finale is played.
            u.rings = u.ringsStart = rings(u.total, best);
            u.pos = u.posStart = startField(u.total, best);
            u.fast = 0;
            u.caught = 0; u.bluffs = 0; u.duelPts = 0;
            // Münzen bekommt nur der Herausforderer.
            u.coins = duel && order.isEmpty() ? COINS : 0;
            // Jokers left over from the rounds have no effect in the finale.
            u.held = null;
            u.played = null;
            order.add(u.id);
        }
        // LADDER waits for the host's "skip" to call startFinale.
        phase = Phase.LADDER;
    }

    private void startFinale() {
        // Recorded for save(); restore rebases it to the current clock.
        finaleStart = ctx.now();
        finaleRound = 1;
        turn = 0;
        // Duel and race both reset the question counter and the asked set before their first
        // question.
        if (duel) {
            raceNo = 0;
            asked.clear();
            duelAsk();
            return;
        }
        if (race) {
            raceNo = 0;
            asked.clear();
            raceAsk();
            return;
        }
        ask();
    }

    private Unit onTurn() {
        // Null once turn has passed the last unit, or when the unit at turn has left.
        return turn < order.size() ? unit(order.get(turn)) : null;
    }

    private void ask() {
        Unit u = onTurn();
        if (u == null) {
            next();
            return;
        }
        // Reset per question, so a new question never shows the previous choice or rating.
        picked = -1;
        rated = null;
        // The question matches the unit's current rung.
        question = draw(u.step);
        if (question == null) {
            verdict(true); // keine Frage mehr: die Kette darf nicht hängen bleiben
            return;
        }
        phase = Phase.ASK;
        // The grace is added to the task but not to the displayed time, as in resume().
        after(this::timeIsUp, ANSWER_MS + GRACE_MS);
        phaseEnds -= GRACE_MS;
    }

    /** Eine Frage für die Stufe: Bildfragen aus Personen oder Katalog, sonst
     *  aus dem Finale, zuletzt aus dem Katalog. */
    private JSONObject draw(int step) {
        // Any JSONException while building gives null, which ask() treats as no question left.
        try {
            // FinalBank decides per rung which kind of question is asked.
            FinalBank.Kind want = FinalBank.kind(step);
            if (want == FinalBank.Kind.PICTURE) {
                // Picture questions prefer installed people; draw() may still return null.
                People.Person p = ctx.people().installed() ? ctx.people().draw() : null;
                if (p != null) {
                    return new JSONObject().put("kind", "picture").put("source", "person")
                            .put("id", p.id).put("text", "Wer ist das?").put("answer", p.name)
                            .put("info", p.info).put("image", p.image).put("credit", p.credit);
                }
                // Keine Personen: eine Bildfrage aus dem Katalog.
                String cat = ctx.bank().randomCategory(true);
                Question q = cat == null ? null : ctx.bank().draw(cat, true);
                if (q != null) {
                    return new JSONObject().put("kind", "picture").put("source", "bank")
                            .put("id", q.id).put("text", q.text).put("answer", q.answer)
                            .put("info", q.info).put("image", q.image).put("credit", q.credit);
                }
                // With no picture available, the finale bank is asked for an open question
                // instead.
                want = FinalBank.Kind.OPEN;
            }
            // Als zu schwer bewertete Fragen bleiben draußen ...
            Set<String> hard = tooHard();
            // Questions rated too hard are excluded from the finale bank draw.
            FinalBank.Question f = ctx.finale(LADDER).draw(step, want, hard);
            // ... und fehlt die Art, tut es eine offene Frage.
            if (f == null && want != FinalBank.Kind.OPEN) {
                f = ctx.finale(LADDER).draw(step, FinalBank.Kind.OPEN, hard);
            }
            if (f != null) return questionJson(f);
            // Das Finale ist leer: eine offene Frage aus dem Katalog,
            // Schwierigkeit nach Stufe.
            String cat = ctx.bank().randomCategory(false);
            // Catalogue difficulty by rung: steps 1–3 → 1, 4–7 → 2, 8–10 → 3.
            Question q = cat == null ? null : ctx.bank().draw(cat, false,
                    step <= 3 ? 1 : step <= 7 ? 2 : 3);
            if (q == null) return null;
            return new JSONObject().put("kind", "open").put("source", "bank")
                    .put("id", q.id).put("text", q.text).put("answer", q.answer)
                    .put("info", q.info);
        } catch (JSONException e) {
            return null;
        }
    }

    private JSONObject questionJson(FinalBank.Question f) throws JSONException {
        // Fields common to all kinds; "kind" and any options are added below.
        JSONObject o = new JSONObject().put("source", "finale").put("id", f.id)
                .put("text", f.text).put("answer", f.answer).put("info", f.info);
        if (f.kind == FinalBank.Kind.TRUE_FALSE) {
            // Option 0 is "Richtig", so a true statement has correct 0 and a false one 1.
            return o.put("kind", "truefalse").put("options", new JSONArray().put("Richtig").put("Falsch"))
                    .put("correct", f.truth ? 0 : 1);
        }
        if (f.kind == FinalBank.Kind.CHOICE) {
            List<String> opts = new ArrayList<>(f.options);
            // Options are shuffled with the shared Random, and correct is the answer's index after
            // the shuffle.
            Collections.shuffle(opts, ctx.random());
            return o.put("kind", "choice").put("options", new JSONArray(opts))
                    .put("correct", opts.indexOf(f.answer));
        }
        // Every other kind of question is sent as open, to be typed or judged by the host.
        return o.put("kind", "open");
    }

    /** Fragen, die mindestens zweimal und öfter als leicht als zu schwer bewertet wurden. */
    private Set<String> tooHard() {
        // Example: hard 2, easy 1 → excluded; hard 2, easy 2 → kept; hard 1, easy 0 → kept.
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, Feedback.Entry> e : ctx.stats().feedback().all().entrySet()) {
            // Based on the host's easy and hard ratings of each question.
            if (e.getValue().hard >= 2 && e.getValue().hard > e.getValue().easy) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    private boolean automatic() {
        // Without a question nothing counts as automatic.
        String k = question == null ? "" : question.optString("kind");
        // Only true/false and choice questions are scored by the code; open questions need the
        // host.
        return k.equals("truefalse") || k.equals("choice");
    }

    private void timeIsUp() {
        // Ignores a timer that fires after an answer has already produced a verdict.
        if (phase != Phase.ASK) return;
        cancel();
        // Silence on an automatic question counts as wrong; an open question goes to ANSWER for
        // the host to judge.
        if (automatic()) verdict(false);
        else phase = Phase.ANSWER;
    }

    private String answer(Unit mine, JSONObject o) {
        // Only the unit whose turn it is may answer in the ladder.
        if (phase != Phase.ASK || onTurn() != mine) return "Du bist gerade nicht dran";
        if (paused) return "Pause – gleich geht es weiter";
        if (!automatic()) return "Antworte laut, der Quizmaster wertet";
        int choice = o.optInt("choice", -1);
        // The choice must index the question's options; -1, the default when missing, is refused.
        if (choice < 0 || choice >= question.optJSONArray("options").length()) return "Ungültige Antwort";
        picked = choice;
        // The answer is checked against the stored index right away.
        verdict(choice == question.optInt("correct"));
        return null;
    }

    /** Richtig: eine Stufe hoch, auf der obersten ist man oben. Falsch:
     *  erst einen Ring verlieren, dann eine Stufe. */
    private void verdict(boolean right) {
        // A turn whose unit has left skips straight on.
        Unit u = onTurn();
        if (u == null) {
            next();
            return;
        }
        int from = u.step;
        boolean dropped = false;
        if (right) {
            // Streaks and best streaks feed the Gipfelstürmer award.
            u.streak++;
            u.bestStreak = Math.max(u.bestStreak, u.streak);
            // Standing on the top rung, a right answer marks top; the step itself never exceeds
            // STEPS.
            if (u.step >= STEPS) u.top = true;
            else u.step++;
        } else {
            u.streak = 0;
            // On rung 1 a wrong answer costs nothing. Example: step 5 with 1 ring: a first wrong
            // answer costs the ring, the next one drops to step 4.
            if (u.step > 1) {
                if (u.rings > 0) {
                    u.rings--;
                    dropped = true;
                } else u.step--;
            }
        }
        // Answer statistics are kept only for finale bank questions.
        if (question != null && question.optString("source").equals("finale")) {
            ctx.stats().feedback().answered(question.optString("id"), right);
        }
        try {
            // from, to and rings let clients animate the move; seq makes every verdict distinct.
            verdict = new JSONObject().put("seq", ++seq).put("unit", u.id).put("right", right)
                    .put("from", from).put("to", u.step).put("top", u.top)
                    .put("ring", dropped).put("rings", u.rings);
        } catch (JSONException ignored) {
        }
        phase = Phase.VERDICT;
        // The verdict stays VERDICT_MS, then next() moves on.
        after(this::next, VERDICT_MS);
    }

    private void next() {
        // Also reachable through a host skip or a removed player, so the running timer is
        // cancelled first.
        cancel();
        turn++;
        while (turn < order.size() && unit(order.get(turn)) == null) turn++;
        if (turn < order.size()) {
            ask();
            return;
        }
        // Niemand ist oben: nächste Runde der Leiter.
        List<Unit> hit = new ArrayList<>();
        for (Unit u : units) if (u.top) hit.add(u);
        if (hit.isEmpty()) {
            // Nobody at the top yet: a new finale round starts from the first unit.
            finaleRound++;
            turn = 0;
            ask();
            return;
        }
        decide(hit);
    }

    /** Mehrere oben: ein Stechen entscheidet. */
    private void decide(List<Unit> among) {
        // A single unit at the top wins directly; decide() is also re-entered from finishTiebreak
        // with the units still ahead.
        if (among.size() == 1) {
            win(among.get(0));
            return;
        }
        tie.clear();
        for (Unit u : among) tie.add(u.id);
        // TIEBREAK is set before the sub starts, so afterSub routes its result to finishTiebreak.
        phase = Phase.TIEBREAK;
        question = null;
        String err;
        try {
            // The tiebreak is one round of the "wo-war-das" mode among the tied units only.
            err = beginSub("wo-war-das", among, new JSONObject().put("rounds", 1).put("map", "mix"));
        } catch (JSONException e) {
            err = "Fehler";
        }
        if (err != null) {
            // Das Stechen ließ sich nicht starten: das Los entscheidet.
            tieNote = "Das Los hat entschieden";
            // When the tiebreak cannot start, one of the tied units is drawn at random.
            win(among.get(ctx.random().nextInt(among.size())));
        }
    }

    private void finishTiebreak(List<Mode.Rank> ranks) {
        List<Unit> tied = new ArrayList<>();
        // Units that left during the tiebreak drop out of it.
        for (String id : tie) if (unit(id) != null) tied.add(unit(id));
        endSub();
        // With every tied unit gone, the first remaining unit wins.
        if (tied.isEmpty()) {
            List<Unit> left = new ArrayList<>(units);
            if (!left.isEmpty()) win(left.get(0));
            return;
        }
        // Places are computed only among the tied units.
        Map<String, Integer> place = places(ranks, tied);
        // Alle vorn ohne Ergebnis: das Los, nicht die Sitzreihenfolge.
        List<Unit> front = new ArrayList<>();
        for (Unit u : tied) if (place.get(u.id) == 1) front.add(u);
        // An empty ranking puts everyone on place 1; then chance decides instead of seating order.
        if (front.size() > 1 && front.size() == tied.size() && ranks.isEmpty()) {
            tieNote = "Das Los hat entschieden";
            win(front.get(ctx.random().nextInt(front.size())));
            return;
        }
        tieNote = "Die Stechfrage hat entschieden";
        // A single unit in front wins; several still sharing place 1 with a real ranking get
        // another tiebreak.
        decide(front);
    }

    /** Startfeld der Jagd: 0 bis 4, je näher am Führenden, desto weiter vorn. */
    static int startField(int total, int best) {
        // Before anyone has scored, everyone starts at field 0.
        if (best <= 0) return 0;
        // Example: best 60, total 45 → round(4·45/60) = 3; the leader gets 4, a total of 0 or
        // below gets 0.
        return (int) Math.round(HEAD_START * Math.max(0, total) / (double) best);
    }

    /** Wird die Antwort frei eingetippt? */
    private boolean typed() {
        // True only for open questions, including every duel question, which drawDuel forces to
        // open.
        return question != null && question.optString("kind").equals("open");
    }

    // ----- Jagd: alle gleichzeitig, wer richtig ist und wer zuerst, zieht ---

    private void raceAsk() {
        // Also reached from raceNext without a timer, and cancelling is harmless then.
        cancel();
        replies.clear();
        rated = null;
        // raceNo counts up before the draw, so the first race question is number 1.
        question = drawRace(++raceNo);
        if (question == null) {
            // With no question left the race ends with the positions reached so far.
            raceOver();
            return;
        }
        // Remembered so the same question is not drawn again in this finale.
        asked.add(question.optString("id"));
        raceClock();
    }

    private void raceClock() {
        // Open questions get TYPE_MS to type, questions with options RACE_MS.
        raceMs = typed() ? TYPE_MS : RACE_MS;
        phase = Phase.RACE;
        after(this::raceTimeUp, raceMs + GRACE_MS);
        phaseEnds -= GRACE_MS;
    }

    private JSONObject drawRace(int index) {
        Set<String> hard = tooHard();
        hard.addAll(asked);
        // The race follows RACE_STEPS and starts over after 15 questions: index 1 → step 1, index
        // 16 → step 1 again.
        int want = RACE_STEPS[(index - 1) % RACE_STEPS.length];
        FinalBank.Question f = ctx.finale(RACE).draw(want, FinalBank.kind(want), hard);
        // Fehlt die Stufe, der Reihe nach die nächsten versuchen.
        for (int i = 0; f == null && i < RACE_STEPS.length; i++) {
            // Fallback tries the entries after the wanted one in turn, wrapping round: for index 1
            // first step 2, then 4, 7 and so on.
            int s = RACE_STEPS[(index + i) % RACE_STEPS.length];
            f = ctx.finale(RACE).draw(s, FinalBank.kind(s), hard);
        }
        try {
            return f == null ? null : questionJson(f);
        } catch (JSONException e) {
            return null;
        }
    }

    private void raceTimeUp() {
        // Ignores a timer that fires after all replies already forced the reveal.
        if (phase != Phase.RACE) return;
        raceReveal();
    }

    private String duelAnswer(Unit mine, JSONObject o) {
        return typeIn(mine, o, Phase.DUEL);
    }

    private String typeIn(Unit mine, JSONObject o, Phase p) {
        // Shared by race and duel; p is the phase in which answers are accepted.
        if (phase != p || question == null) return "Gerade nicht möglich";
        if (paused) return "Pause – gleich geht es weiter";
        // A unit answers once per question; in team play the first member's answer counts for the
        // team.
        if (replies.containsKey(mine.id)) {
            return mine.team > 0 ? "Euer Team hat schon geantwortet" : "Du hast schon geantwortet";
        }
        Reply r = new Reply();
        if (typed()) {
            String text = o.optString("text").trim();
            // Answers that normalise to nothing are refused, so whitespace or punctuation alone is
            // not accepted.
            if (AnswerMatcher.norm(text).isEmpty()) return "Tippe eine Antwort ein";
            // Stored answers are capped at 60 characters.
            r.text = text.length() > 60 ? text.substring(0, 60) : text;
        } else {
            int choice = o.optInt("choice", -1);
            if (choice < 0 || choice >= question.optJSONArray("options").length()) return "Ungültige Antwort";
            r.choice = choice;
        }
        r.answered = true;
        // Benötigte Zeit seit Beginn der Frage.
        r.ms = Math.max(0, raceMs - Math.max(0, phaseEnds - ctx.now()));
        replies.put(mine.id, r);
        // Haben alle geantwortet, wird sofort aufgelöst.
        for (Unit u : units) if (!replies.containsKey(u.id)) return null;
        if (p == Phase.DUEL) duelJudge(); else raceReveal();
        return null;
    }

    private boolean judge(Reply reply) {
        // An empty reply, or a reply without a question, is always wrong.
        if (!reply.answered || question == null) return false;
        // The fallback -2 can never equal a stored choice, so a question without "correct" is
        // never answered right.
        if (!typed()) return reply.choice == question.optInt("correct", -2);
        // The bank record supplies alternative answers for the free-text matcher; without it only
        // the main answer counts.
        FinalBank.Question source = ctx.finale(duel ? DUEL : (race ? RACE : LADDER)).byId(question.optString("id"));
        return AnswerMatcher.free(reply.text, question.optString("answer"),
                source == null ? null : source.alts);
    }

    /** Auflösung: wer richtig war, zieht. */
    private void raceReveal() {
        // Reached by the timer, by the last reply, or by the host's skip.
        cancel();
        for (Unit u : units) {
            Reply r = replies.get(u.id);
            // Units that did not answer get an empty reply, which judge() scores as wrong.
            if (r == null) replies.put(u.id, r = new Reply());
            // Each reply remembers the position before the move, so raceMove can redo the move
            // after a flip.
            r.from = u.pos;
            r.right = judge(r);
        }
        raceMove();
        // REVEAL waits for the host, who can flip typed answers or skip to raceNext.
        phase = Phase.REVEAL;
    }

    private void raceMove() {
        // Long.MAX_VALUE remains when nobody was right, and then nobody is fastest.
        long fastestMs = Long.MAX_VALUE;
        for (Unit u : units) {
            Reply r = replies.get(u.id);
            if (r != null && r.right) fastestMs = Math.min(fastestMs, r.ms);
        }
        for (Unit u : units) {
            Reply r = replies.get(u.id);
            if (r == null) continue;
            // schnellste = schnellste *richtige* Antwort.
            r.fastest = r.right && r.ms == fastestMs;
            // Fastest right answer +2, other right answers +1, wrong or missing 0; equal times all
            // count as fastest.
            int step = r.right ? (r.fastest ? 2 : 1) : 0;
            // Example: from 17, fastest → min(18, 19) = 18.
            r.to = Math.max(0, Math.min(GOAL, r.from + step));
            // Always computed from the stored from, so repeated calls after flips give the same
            // result.
            u.pos = r.to;
        }
    }

    /** Der Quizmaster kippt die automatische Wertung einer getippten Antwort. */
    private String raceFlip(String unit) {
        Reply r = replies.get(unit);
        // Only typed answers of the current reveal can be flipped, and only real answers.
        if (phase != Phase.REVEAL || !typed() || r == null || !r.answered) {
            return "Gerade nicht möglich";
        }
        r.right = !r.right;
        // Fastest flags and all moves are recomputed, since a flip can change who was fastest.
        raceMove();
        return null;
    }

    private void raceNext() {
        boolean goal = false;
        for (Unit u : units) {
            Reply r = replies.get(u.id);
            if (r != null) {
                // Streak, fastest count and answer statistics are booked only when the host moves
                // on, so flips before that count.
                u.streak = r.right ? u.streak + 1 : 0;
                u.bestStreak = Math.max(u.bestStreak, u.streak);
                if (r.fastest) u.fast++;
                if (r.answered && question != null) {
                    ctx.stats().feedback().answered(question.optString("id"), r.right);
                }
            }
            // Any unit reaching GOAL ends the race after this question.
            if (u.pos >= GOAL) goal = true;
        }
        if (goal) raceOver();
        else raceAsk();
    }

    private void raceOver() {
        int high = 0;
        // The highest position wins, whether the goal was reached or the questions ran out.
        for (Unit u : units) high = Math.max(high, u.pos);
        List<Unit> hit = new ArrayList<>();
        for (Unit u : units) if (u.pos == high) hit.add(u);
        // Empty only if no units are left.
        if (hit.isEmpty()) return;
        if (hit.size() > 1) {
            // Gleichauf: erst die schnellere richtige Antwort, dann der Abend.
            hit.sort((a, b) -> Long.compare(raceTime(a), raceTime(b)) != 0
                    ? Long.compare(raceTime(a), raceTime(b)) : b.total - a.total);
            Unit first = hit.get(0), second = hit.get(1);
            // Only the first two are compared, because the sort has already put the best of the
            // tied units at the front.
            if (raceTime(first) != raceTime(second)) {
                tieNote = "Die schnellere Antwort hat entschieden";
            } else if (first.total != second.total) {
                tieNote = "Der Punktestand des Abends hat entschieden";
            } else {
                // Gleichstand auf ganzer Linie: das Los, nicht die Sitzreihe.
                List<Unit> front = new ArrayList<>();
                for (Unit u : hit) {
                    if (raceTime(u) == raceTime(first) && u.total == first.total) front.add(u);
                }
                // Among units equal in both, one is drawn at random and moved to the front.
                Unit winner = front.get(ctx.random().nextInt(front.size()));
                hit.remove(winner);
                hit.add(0, winner);
                tieNote = "Das Los hat entschieden";
            }
        }
        win(hit.get(0));
    }

    private long raceTime(Unit u) {
        Reply r = replies.get(u.id);
        // A wrong or missing answer counts as infinitely slow, so any right answer beats it.
        return r == null || !r.right ? Long.MAX_VALUE : r.ms;
    }

    // ----- Duell: beide tippen, der Herausforderer darf zweifeln ----------

    private Unit challenger() {
        // The first in order, the lower evening total; null outside a two-unit duel.
        return duel && order.size() == 2 ? unit(order.get(0)) : null;
    }

    private Unit defender() {
        // The second in order, who led or shared the lead on the evening.
        return duel && order.size() == 2 ? unit(order.get(1)) : null;
    }

    private void duelAsk() {
        cancel();
        replies.clear();
        rated = null;
        // Each new question starts without a doubt.
        doubted = false;
        // Counts duel questions toward DUEL_MAX.
        raceNo++;
        question = drawDuel();
        // An empty duel bank ends the duel with the current points.
        if (question == null) {
            duelOver();
            return;
        }
        asked.add(question.optString("id"));
        duelClock();
    }

    private void duelClock() {
        // Duel answers are always typed, so they always get TYPE_MS.
        raceMs = TYPE_MS;
        phase = Phase.DUEL;
        after(this::duelTimeUp, raceMs + GRACE_MS);
        phaseEnds -= GRACE_MS;
    }

    private JSONObject drawDuel() {
        // Schon gestellte Fragen kommen nicht noch einmal.
        Set<String> hard = tooHard();
        hard.addAll(asked);
        // Duel questions have their own step and kind in the duel bank.
        FinalBank.Question f = ctx.finale(DUEL).draw(FinalBank.DUEL_STEP, FinalBank.Kind.DUEL, hard);
        try {
            if (f == null) return null;
            // Forced to open so every duel answer is typed and matched as free text.
            return questionJson(f).put("kind", "open");
        } catch (JSONException e) {
            return null;
        }
    }

    private void duelTimeUp() {
        // Ignores a timer that fires after both replies already triggered judging.
        if (phase == Phase.DUEL) duelJudge();
    }

    /** Beide abgegeben oder die Zeit um: mit Münze darf der Herausforderer
     *  zweifeln, sonst wird gleich aufgelöst. */
    private void duelJudge() {
        cancel();
        Unit l = challenger();
        // Without both sides the duel ends at once.
        if (l == null) {
            duelOver();
            return;
        }
        // Missing replies become empty, wrong replies; from holds the points before this question.
        for (Unit u : units) {
            Reply r = replies.get(u.id);
            if (r == null) replies.put(u.id, r = new Reply());
            r.from = u.duelPts;
            r.right = judge(r);
        }
        // coinsBefore fixes the coin count that duelScore and duelFlip recompute from.
        coinsBefore = l.coins;
        doubted = false;
        if (l.coins <= 0) {
            // Without coins there is nothing to decide, so the question is shown at once without a
            // doubt.
            settle(false);
            return;
        }
        phase = Phase.DOUBT;
        // In DOUBT the challenger's point is already counted, the defender's not yet.
        duelScore();
        // If the challenger does not decide within DOUBT_MS, the defender's answer is accepted.
        after(() -> settle(false), DOUBT_MS);
    }

    private String doubt(Unit mine, JSONObject o) {
        if (phase != Phase.DOUBT) return "Gerade nicht möglich";
        if (paused) return "Pause – gleich geht es weiter";
        // Only the challenger decides about doubting.
        if (mine != challenger()) return "Das entscheidet der Herausforderer";
        // coin false accepts the defender's answer without spending anything.
        boolean yes = o.optBoolean("coin");
        // Doubting needs a coin, but declining never does.
        if (yes && mine.coins <= 0) return "Keine Münze mehr";
        settle(yes);
        return null;
    }

    private void settle(boolean coin) {
        // Also entered from DUEL when the challenger has no coins; ignored in any other phase.
        if (phase != Phase.DOUBT && phase != Phase.DUEL) return;
        cancel();
        doubted = coin;
        phase = Phase.SHOW;
        duelScore();
    }

    /**
     * Punkte und Münzen werden immer aus dem Stand vor der Frage und den
     * aktuellen Wertungen berechnet, damit ein Kippen durch den Quizmaster
     * sofort richtig durchschlägt.
     */
    private void duelScore() {
        // Both units and both replies are needed; otherwise nothing changes.
        Unit l = challenger(), d = defender();
        if (l == null || d == null) return;
        Reply rl = replies.get(l.id), rd = replies.get(d.id);
        if (rl == null || rd == null) return;
        // The challenger scores for a right answer, whether or not he doubts.
        rl.to = rl.from + (rl.right ? 1 : 0);
        l.duelPts = rl.to;
        boolean shown = phase == Phase.SHOW;
        // Der Verteidiger punktet, wenn niemand zweifelt oder er richtig lag.
        rd.to = rd.from + (shown && (!doubted || rd.right) ? 1 : 0);
        d.duelPts = rd.to;
        // Example: 3 coins before, doubt and the defender right → 2 coins and +1 for him; doubt
        // and the defender wrong → still 3 coins and 0 for him.
        l.coins = coinsBefore - (shown && doubted && rd.right ? 1 : 0); // Zweifel zu Unrecht kostet die Münze
    }

    private String duelFlip(String unit) {
        Reply r = replies.get(unit);
        Unit u = unit(unit);
        // The challenger's answer can always be flipped in DOUBT or SHOW; the defender's only
        // after a doubt has revealed it.
        boolean flippable = u != null && (u == challenger() || phase == Phase.SHOW && doubted);
        if ((phase != Phase.DOUBT && phase != Phase.SHOW) || r == null || !r.answered || !flippable) {
            return "Gerade nicht möglich";
        }
        r.right = !r.right;
        // Points and coins are recomputed from the state before the question, so flipping back and
        // forth stays consistent.
        duelScore();
        return null;
    }

    private void duelNext() {
        Unit l = challenger(), d = defender();
        if (l == null || d == null) {
            duelOver();
            return;
        }
        Reply rd = replies.get(d.id);
        // Streaks and answer statistics are booked once per question, after any flips.
        for (Unit u : units) {
            Reply r = replies.get(u.id);
            if (r == null) continue;
            u.streak = r.right ? u.streak + 1 : 0;
            u.bestStreak = Math.max(u.bestStreak, u.streak);
            if (r.answered && question != null) {
                ctx.stats().feedback().answered(question.optString("id"), r.right);
            }
        }
        if (rd != null && !rd.right) {
            // A wrong defender answer counts as caught after a doubt, or as a bluff that still
            // scored.
            if (doubted) l.caught++; else d.bluffs++;
        }
        replies.clear();
        // Weiter, bis einer das Ziel erreicht und vorn liegt, höchstens 25 Fragen.
        if ((l.duelPts >= DUEL_GOAL || d.duelPts >= DUEL_GOAL) && l.duelPts != d.duelPts
                || raceNo >= DUEL_MAX) duelOver();
        else duelAsk();
    }

    private void duelOver() {
        Unit l = challenger(), d = defender();
        if (l == null || d == null) {
            // Without a proper pair the first remaining unit wins.
            if (!units.isEmpty()) win(units.get(0));
            return;
        }
        // Bei Gleichstand gewinnt der Verteidiger, der den Abend angeführt hat.
        if (l.duelPts == d.duelPts) {
            tieNote = "Gleichstand: Wer den Abend angeführt hat, bleibt vorn";
        }
        // On equal points the defender wins.
        win(l.duelPts > d.duelPts ? l : d);
    }

    // ----- Sieger & Auszeichnungen -----------------------------------------

    private void win(Unit u) {
        // Ends any tiebreak sub-game and timer before the result is fixed.
        endSub();
        cancel();
        winner = u.id;
        // Die übrigen nach dem Finale ordnen, bei Gleichstand nach dem Abend.
        finalOrder.clear();
        List<Unit> rest = new ArrayList<>(units);
        rest.remove(u);
        // Duel: by duel points; race: by position; ladder: top first, then rung; evening total
        // breaks each remaining tie.
        if (duel) rest.sort((a, b) -> b.duelPts != a.duelPts ? b.duelPts - a.duelPts : b.total - a.total);
        else if (race) rest.sort((a, b) -> b.pos != a.pos ? b.pos - a.pos : b.total - a.total);
        else rest.sort((a, b) -> a.top != b.top ? (a.top ? -1 : 1)
                : (b.step != a.step ? b.step - a.step : b.total - a.total));
        finalOrder.add(u.id);
        for (Unit r : rest) finalOrder.add(r.id);
        // Awards are computed after finalOrder, because the comeback award and best() read it.
        awards = awards();
        phase = Phase.OVER;
    }

    /** Erst nach dem Finale: die Plätze in der Reihenfolge von win(), der Sieger zuerst. */
    @Override
    public List<Mode.Rank> ranking() {
        // Null until the evening is over, so the room treats the party as still running.
        if (phase != Phase.OVER) return null;
        List<Mode.Rank> out = new ArrayList<>();
        for (String id : finalOrder) {
            Unit u = unit(id);
            // Places follow finalOrder without shared places; the score text shows the evening
            // total with the singular for 1.
            if (u != null) out.add(new Mode.Rank(id, out.size() + 1, u.total + (u.total == 1 ? " Punkt" : " Punkte")));
        }
        return out;
    }

    private JSONArray awards() {
        JSONArray out = new JSONArray();
        try {
            // best() favours the better final place when values tie.
            Unit top = best(u -> u.roundWins);
            if (top != null && top.roundWins > 0) {
                out.put(award("crown", "Rundenkönig", top,
                        top.roundWins == 1 ? "1 Runde gewonnen" : top.roundWins + " Runden gewonnen"));
            }
            // Joker points are net bonuses, so a unit whose jokers mostly failed can end at or
            // below 0 and get no award.
            Unit star = best(u -> u.jokerPoints);
            if (star != null && star.jokerPoints > 0) {
                out.put(award("star", "Jokerkönig", star, "+" + star.jokerPoints + " Punkte durch Joker"));
            }
            Unit fast = best(u -> u.fast);
            // Sprinter needs at least two fastest right answers, and only in a race finale.
            if (race && fast != null && fast.fast >= 2) {
                out.put(award("trend", "Sprinter", fast, fast.fast + "-mal die schnellste richtige Antwort im Finale"));
            }
            Unit bluffer = best(u -> u.bluffs);
            if (duel && bluffer != null && bluffer.bluffs >= 1) {
                // Pokerface counts defender answers that were wrong but scored because nobody
                // doubted.
                out.put(award("shield", "Pokerface", bluffer, bluffer.bluffs + (bluffer.bluffs == 1 ? " Punkt" : " Punkte")
                        + " mit falscher Antwort geholt"));
            }
            Unit eye = best(u -> u.caught);
            if (duel && eye != null && eye.caught >= 1) {
                out.put(award("eye", "Durchschaut", eye, eye.caught + "-mal zu Recht gezweifelt"));
            }
            // Nur im Leiter-Finale.
            Unit streak = best(u -> u.bestStreak);
            // Gipfelstürmer needs a streak of at least two.
            if (!race && !duel && streak != null && streak.bestStreak >= 2) {
                out.put(award("ladder", "Gipfelstürmer", streak,
                        streak.bestStreak + " richtige Antworten in Folge im Finale"));
            }
            // Improvement = worst rank during the rounds minus final place; example: worst 4,
            // final 1 → 3.
            Unit comeback = best(u -> u.worstRank - (finalOrder.indexOf(u.id) + 1));
            if (comeback != null && comeback.worstRank - (finalOrder.indexOf(comeback.id) + 1) > 0) {
                out.put(award("bolt", "Aufholjagd", comeback,
                        "von Platz " + comeback.worstRank + " auf Platz " + (finalOrder.indexOf(comeback.id) + 1)));
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    private interface Measure {
        int of(Unit unit);
    }

    private Unit best(Measure m) {
        // The first unit in finalOrder with a strictly larger value wins ties.
        Unit out = null;
        for (String id : finalOrder) {
            Unit u = unit(id);
            if (u != null && (out == null || m.of(u) > m.of(out))) out = u;
        }
        return out;
    }

    private JSONObject award(String icon, String title, Unit u, String text) throws JSONException {
        return new JSONObject().put("icon", icon).put("title", title)
                .put("unit", u.id).put("text", text);
    }

    private String nameOf(Unit u) {
        // Team units show as "Team n"; a single player by name, or "?" once gone.
        if (u.team > 0) return "Team " + u.team;
        Room.Player p = ctx.player(u.id);
        return p == null ? "?" : p.name;
    }

    // ----- Aktionen --------------------------------------------------------

    @Override
    public String hostAction(String action, JSONObject o) {
        // Pause and resume work in every phase, with or without a sub-game.
        if (action.equals("pause")) {
            pause();
            return null;
        }
        if (action.equals("resume")) {
            resume();
            return null;
        }
        if (sub != null) {
            // Ein gehaltener Abspann wird mit "skip" beendet.
            if (action.equals("skip") && subHeld) {
                resume();
                List<Mode.Rank> ranks = sub.ranking();
                if (ranks != null) finishRound(ranks);
                return null;
            }
            // Every other action goes to the sub-game, followed by the check whether it has
            // finished.
            String err = sub.hostAction(action, o);
            afterSub();
            return err;
        }
        // Any other host action first ends the evening's own pause and restarts the timer.
        resume();
        switch (action) {
            case "reveal":
                // Reveal applies only to open ladder questions; automatic ones reveal themselves.
                if (phase != Phase.ASK || automatic()) return "Gerade nicht möglich";
                cancel();
                phase = Phase.ANSWER;
                return null;
            case "correct":
                // Host judgement is possible only after reveal.
                if (phase != Phase.ANSWER) return "Erst die Antwort aufdecken";
                verdict(true);
                return null;
            case "wrong":
                if (phase != Phase.ANSWER) return "Erst die Antwort aufdecken";
                verdict(false);
                return null;
            case "flip":
                // Flip goes to the duel or race rules depending on the finale.
                return duel ? duelFlip(o.optString("unit")) : raceFlip(o.optString("unit"));
            case "rate": {
                String rating = o.optString("level");
                if (!rating.equals("easy") && !rating.equals("hard")) return "Unbekannte Bewertung";
                // Rating is possible once the answer is visible, and in SHOW.
                if (this.question == null || (phase != Phase.ANSWER && phase != Phase.VERDICT
                        && phase != Phase.REVEAL && phase != Phase.SHOW)) return "Erst die Antwort aufdecken";
                // One rating per question; rated is cleared when the next question is asked.
                if (rated != null) return "Diese Frage ist schon bewertet";
                rated = rating;
                ctx.stats().feedback().rate(this.question.optString("id"), rating);
                return null;
            }
            case "skip":
                // Überspringen heißt: nicht auf den Timer warten.
                if (phase == Phase.CHOOSE) chooseForThem();
                else if (phase == Phase.WHEEL) beginRound();
                else if (phase == Phase.RESULT) nextRound();
                else if (phase == Phase.LADDER) startFinale();
                else if (phase == Phase.VERDICT) next();
                else if (phase == Phase.RACE) raceReveal();
                else if (phase == Phase.REVEAL) raceNext();
                else if (phase == Phase.DUEL) duelJudge();
                else if (phase == Phase.DOUBT) settle(false);
                else if (phase == Phase.SHOW) duelNext();
                else return "Gerade nicht möglich";
                return null;
            case "report":
                // Replaces a faulty question; see report().
                return report();
            default:
                return "Unbekannte Aktion";
        }
    }

    /** Eine fehlerhafte Frage melden und durch eine neue ersetzen. */
    private String report() {
        // In the duel the question is replaced and both replies cleared; raceNo stays, so the
        // replacement does not count toward DUEL_MAX.
        if (phase == Phase.DUEL && question != null) {
            cancel();
            replies.clear();
            question = drawDuel();
            if (question == null) { duelOver(); return null; }
            asked.add(question.optString("id"));
            duelClock();
            return null;
        }
        if (phase == Phase.RACE && question != null) {
            cancel();
            replies.clear();
            // The replacement keeps the same race index; the reported id is already in asked and
            // cannot come again.
            question = drawRace(raceNo);
            if (question == null) { raceOver(); return null; }
            asked.add(question.optString("id"));
            raceClock();
            return null;
        }
        // The ladder replaces only while the question is open or being judged.
        if ((phase != Phase.ASK && phase != Phase.ANSWER) || question == null) {
            return "Gerade nicht möglich";
        }
        String src = question.optString("source");
        String id = question.optString("id");
        // People and catalogue questions are reported to their source; finale bank questions are
        // only redrawn.
        if (src.equals("person")) ctx.people().report(id);
        else if (src.equals("bank")) ctx.bank().report(id);
        // The same unit gets a new question for the same rung.
        ask();
        return null;
    }

    @Override
    public String playerAction(Room.Player p, String action, JSONObject o) {
        if (sub != null) {
            // Während eines Spielmodus spielt nur mit, wer in dieser Runde dabei ist.
            if (!subCtx.allowed.contains(p.id)) return "Du spielst in dieser Runde nicht mit";
            String err = sub.playerAction(p, action, o);
            // Every player move may finish the sub-game.
            afterSub();
            return err;
        }
        Unit mine = unitOf(p.id);
        // Players who joined after the start have no unit and cannot act.
        if (mine == null) return "Du spielst beim Party-Abend nicht mit";
        switch (action) {
            case "choose":
                return choose(mine, o);
            case "answer":
                // Answers follow the finale in play: duel, race or ladder.
                return duel ? duelAnswer(mine, o) : (race ? raceAnswer(mine, o) : answer(mine, o));
            case "doubt":
                return doubt(mine, o);
            default:
                return "Unbekannte Aktion";
        }
    }

    private String raceAnswer(Unit mine, JSONObject o) {
        return typeIn(mine, o, Phase.RACE);
    }

    // ----- Ausscheiden -----------------------------------------------------

    @Override
    public void playerRemoved(Room.Player p) {
        Unit mine = unitOf(p.id);
        if (mine == null) return;
        // Der Platz im Spielmodus endet mit dem Platz im Abend.
        if (sub != null && subCtx.allowed.remove(p.id)) sub.playerRemoved(p);
        mine.members.remove(p.id);
        // A team with members left plays on; only the sub-game needs a check.
        if (!mine.members.isEmpty()) {
            afterSub();
            return;
        }
        // Checked before removal, because afterwards the turn no longer resolves to a unit.
        boolean wasTurn = onTurn() == mine;
        units.remove(mine);
        // When the last unit is gone the whole game ends.
        if (units.isEmpty()) {
            cancel();
            endSub();
            ctx.endGame();
            return;
        }
        // During a sub-game only afterSub reacts; the sub may now be decided.
        if (sub != null) {
            afterSub();
            return;
        }
        // Im Duell gewinnt, wer übrig bleibt.
        if (duel && phase.ordinal() >= Phase.LADDER.ordinal() && phase != Phase.OVER) {
            // Before the duel starts, the finale is set up again; with one unit left it is no
            // longer a duel, and the wished duel becomes a race.
            if (phase == Phase.LADDER) {
                goLadder();
                return;
            }
            paused = false;
            // During the duel the remaining unit wins; the pause flag is cleared first.
            win(units.get(0));
            return;
        }
        if (phase == Phase.RACE || phase == Phase.REVEAL) {
            // The departed unit's reply is dropped, and during reveal the moves are recomputed
            // without it.
            replies.remove(mine.id);
            if (phase == Phase.REVEAL) {
                raceMove();
                return;
            }
            // If everyone still in the race has replied, the question resolves now.
            for (Unit u : units) if (!replies.containsKey(u.id)) return;
            boolean held = paused;
            paused = false;
            raceReveal();
            // A pause active before stays active after the reveal.
            if (held) pause();
            return;
        }
        if (phase == Phase.CHOOSE) {
            // Ein Duell gegen den Ausgeschiedenen braucht ein neues Ziel.
            for (Unit u : units) {
                // Duels aimed at the departed unit need a new target; needs() now reports them
                // again.
                if (mine.id.equals(u.target) && u.played == Joker.DUEL) u.target = null;
            }
            // If nobody needs to choose any more, the wheel spins.
            if (!needsChoice()) spin();
            return;
        }
        if (wasTurn && (phase == Phase.ASK || phase == Phase.ANSWER || phase == Phase.VERDICT)) {
            boolean held = paused;
            paused = false;
            // The departed unit's ladder turn is skipped.
            next();
            if (held) pause();
        }
    }

    @Override
    public void stop() {
        // Stops the evening's timer and any running sub-game.
        cancel();
        if (sub != null) sub.stop();
    }

    // ----- Sichern, laden --------------------------------------------------

    @Override
    public JSONObject save() throws JSONException {
        JSONObject o = new JSONObject();
        JSONArray us = new JSONArray();
        // Jokers are stored by enum name, an empty string meaning none.
        for (Unit u : units) {
            us.put(new JSONObject().put("id", u.id).put("team", u.team).put("members", new JSONArray(u.members))
                    .put("total", u.total).put("held", u.held == null ? "" : u.held.name())
                    .put("played", u.played == null ? "" : u.played.name())
                    .put("target", u.target == null ? "" : u.target)
                    .put("roundWins", u.roundWins).put("jokerPoints", u.jokerPoints)
                    .put("worstRank", u.worstRank).put("step", u.step).put("rings", u.rings)
                    .put("ringsStart", u.ringsStart)
                    .put("streak", u.streak).put("bestStreak", u.bestStreak)
                    .put("top", u.top)
                    .put("pos", u.pos).put("posStart", u.posStart)
                    .put("fast", u.fast).put("duelPts", u.duelPts).put("coins", u.coins)
                    .put("bluffs", u.bluffs).put("caught", u.caught));
        }
        o.put("units", us).put("modes", new JSONArray(modes)).put("played", new JSONArray(playedModes));
        o.put("rounds", rounds).put("round", round).put("phase", phase.name())
                .put("modeNow", modeNow == null ? "" : modeNow)
                .put("prevMode", prevMode == null ? "" : prevMode)
                .put("wish", wished == null ? "" : wished).put("spins", spins)
                .put("elapsed", ctx.now() - startedAt);
        // Remaining time of the current phase, so restore can rearm the timer.
        o.put("left", paused ? pausedLeft : (phaseEnds > 0 ? Math.max(0, phaseEnds - ctx.now()) : 0));
        o.put("lines", linesJson(false));
        JSONObject jokers = new JSONObject();
        for (Map.Entry<String, Joker> e : got.entrySet()) jokers.put(e.getKey(), e.getValue().name());
        o.put("got", jokers);
        o.put("order", new JSONArray(order)).put("turn", turn).put("finaleRound", finaleRound)
                .put("finaleElapsed", finaleStart == 0 ? -1 : ctx.now() - finaleStart)
                .put("rated", rated == null ? "" : rated);
        if (question != null) o.put("question", question);
        o.put("picked", picked).put("seq", seq);
        if (verdict != null) o.put("verdict", verdict);
        o.put("tie", new JSONArray(tie)).put("tieNote", tieNote == null ? "" : tieNote)
                .put("winner", winner == null ? "" : winner).put("finalOrder", new JSONArray(finalOrder));
        if (awards != null) o.put("awards", awards);
        o.put("duel", duel).put("doubted", doubted).put("coinsBefore", coinsBefore);
        // The duel is stored separately in "duel"; here only race or ladder.
        o.put("finaleKind", race ? RACE : LADDER);
        o.put("raceNo", raceNo).put("raceMs", raceMs).put("asked", new JSONArray(asked));
        JSONObject rs = new JSONObject();
        for (Map.Entry<String, Reply> e : replies.entrySet()) {
            Reply r = e.getValue();
            rs.put(e.getKey(), new JSONObject().put("answered", r.answered).put("right", r.right)
                    .put("fastest", r.fastest).put("choice", r.choice).put("text", r.text)
                    .put("ms", r.ms).put("from", r.from).put("to", r.to));
        }
        o.put("replies", rs);
        // A running sub-game is stored with its own state, the id mapping and the allowed players.
        if (sub != null) {
            JSONObject ids = new JSONObject();
            for (Map.Entry<String, String> e : subIds.entrySet()) ids.put(e.getKey(), e.getValue());
            o.put("sub", new JSONObject().put("mode", subMode).put("settings", subSettings)
                    .put("state", sub.save()).put("ids", ids)
                    .put("allowed", new JSONArray(subCtx.allowed)));
        }
        return o;
    }

    void restore(JSONObject o) throws JSONException {
        JSONArray us = o.getJSONArray("units");
        for (int i = 0; i < us.length(); i++) {
            JSONObject ob = us.getJSONObject(i);
            Unit u = new Unit(ob.getString("id"), ob.optInt("team"));
            JSONArray ms = ob.getJSONArray("members");
            for (int j = 0; j < ms.length(); j++) {
                // Only members still in the room are kept.
                if (ctx.player(ms.getString(j)) != null) u.members.add(ms.getString(j));
            }
            u.total = ob.optInt("total");
            u.held = Joker.of(ob.optString("held"));
            // Ältere Stände speicherten eine Liste von Jokern.
            JSONArray old = ob.optJSONArray("jokers");
            for (int j = 0; old != null && j < old.length(); j++) {
                Joker h = Joker.of(old.optString(j));
                if (h != null && u.held == null) u.held = h;
            }
            u.played = Joker.of(ob.optString("played"));
            u.target = ob.optString("target", "");
            if (u.target.isEmpty()) u.target = null;
            u.roundWins = ob.optInt("roundWins");
            u.jokerPoints = ob.optInt("jokerPoints");
            u.worstRank = ob.optInt("worstRank");
            u.step = ob.optInt("step");
            u.rings = ob.optInt("rings");
            u.ringsStart = ob.optInt("ringsStart");
            u.streak = ob.optInt("streak");
            u.bestStreak = ob.optInt("bestStreak");
            u.top = ob.optBoolean("top");
            u.pos = ob.optInt("pos");
            u.posStart = ob.optInt("posStart");
            u.fast = ob.optInt("fast");
            u.duelPts = ob.optInt("duelPts");
            u.coins = ob.optInt("coins");
            u.bluffs = ob.optInt("bluffs");
            u.caught = ob.optInt("caught");
            // Einheiten ohne anwesende Spieler fallen weg.
            if (!u.members.isEmpty()) units.add(u);
        }
        // Without any unit there is nothing to restore, and the load fails.
        if (units.isEmpty()) throw new JSONException("Niemand mehr da");
        JSONArray ms = o.optJSONArray("modes");
        if (ms != null) {
            modes.clear();
            for (int i = 0; i < ms.length(); i++) {
                // Mode ids that no longer exist are dropped.
                if (Modes.byId(ms.getString(i)) != null) modes.add(ms.getString(i));
            }
        }
        JSONArray ps = o.optJSONArray("played");
        for (int i = 0; ps != null && i < ps.length(); i++) playedModes.add(ps.getString(i));
        // Defaults keep a state without these fields usable: 2 rounds, round 1.
        rounds = o.optInt("rounds", 2);
        round = Math.max(1, o.optInt("round", 1));
        String savedPhase = o.getString("phase");
        phase = Phase.valueOf(savedPhase.equals("JOKER") ? "WHEEL" : savedPhase); // alter Phasenname
        modeNow = o.optString("modeNow", "").isEmpty() ? null : o.optString("modeNow");
        prevMode = o.optString("prevMode", "").isEmpty() ? null : o.optString("prevMode");
        wished = o.optString("wish", "").isEmpty() ? null : o.optString("wish");
        spins = o.optInt("spins") + 1;
        // Rebases the start so elapsed evening time stays correct.
        startedAt = ctx.now() - o.optLong("elapsed");
        JSONArray ls = o.optJSONArray("lines");
        for (int i = 0; ls != null && i < ls.length(); i++) {
            JSONObject ob = ls.getJSONObject(i);
            Line line = new Line(ob.getString("unit"), ob.optInt("place"), ob.optString("score"));
            line.base = ob.optInt("base");
            line.bonus = ob.optInt("bonus");
            JSONArray notes = ob.optJSONArray("notes");
            for (int j = 0; notes != null && j < notes.length(); j++) line.notes.add(notes.getString(j));
            lines.add(line);
        }
        JSONObject jokers = o.optJSONObject("got");
        if (jokers != null) {
            for (Iterator<String> keys = jokers.keys(); keys.hasNext(); ) {
                String id = keys.next();
                Joker h = Joker.of(jokers.optString(id));
                if (h != null) got.put(id, h);
            }
        }
        JSONArray order = o.optJSONArray("order");
        for (int i = 0; order != null && i < order.length(); i++) this.order.add(order.getString(i));
        turn = o.optInt("turn");
        finaleRound = o.optInt("finaleRound");
        long elapsed = o.optLong("finaleElapsed", -1);
        // -1 means no finale had started; finaleStart stays 0 then.
        finaleStart = elapsed < 0 ? 0 : ctx.now() - elapsed;
        rated = o.optString("rated", "").isEmpty() ? null : o.optString("rated");
        question = o.optJSONObject("question");
        picked = o.optInt("picked", -1);
        seq = o.optInt("seq");
        verdict = o.optJSONObject("verdict");
        JSONArray tie = o.optJSONArray("tie");
        for (int i = 0; tie != null && i < tie.length(); i++) this.tie.add(tie.getString(i));
        tieNote = o.optString("tieNote", "").isEmpty() ? null : o.optString("tieNote");
        winner = o.optString("winner", "").isEmpty() ? null : o.optString("winner");
        JSONArray fo = o.optJSONArray("finalOrder");
        for (int i = 0; fo != null && i < fo.length(); i++) finalOrder.add(fo.getString(i));
        awards = o.optJSONArray("awards");
        // Without a stored finale kind the setting from the constructor remains.
        if (o.has("finaleKind")) race = RACE.equals(o.optString("finaleKind"));
        duel = o.optBoolean("duel");
        doubted = o.optBoolean("doubted");
        coinsBefore = o.optInt("coinsBefore");
        raceNo = o.optInt("raceNo");
        raceMs = o.optLong("raceMs", RACE_MS);
        JSONArray asked = o.optJSONArray("asked");
        for (int i = 0; asked != null && i < asked.length(); i++) this.asked.add(asked.getString(i));
        JSONObject reps = o.optJSONObject("replies");
        if (reps != null) {
            for (Iterator<String> keys = reps.keys(); keys.hasNext(); ) {
                String id = keys.next();
                JSONObject ob = reps.getJSONObject(id);
                // Wer nicht mehr da ist, zählt nicht mehr.
                if (unit(id) == null) continue;
                Reply r = new Reply();
                r.answered = ob.optBoolean("answered");
                r.right = ob.optBoolean("right");
                r.fastest = ob.optBoolean("fastest");
                r.choice = ob.optInt("choice", -1);
                r.text = ob.optString("text");
                r.ms = ob.optLong("ms");
                r.from = ob.optInt("from");
                r.to = ob.optInt("to");
                replies.put(id, r);
            }
        }
        // If the winner has left, the finale is decided again with the first remaining unit.
        if (phase == Phase.OVER && unit(winner) == null) win(units.get(0));
        // Ein laufendes Unter-Spiel wird mit seinem Stand fortgesetzt.
        JSONObject sj = o.optJSONObject("sub");
        // A sub-game is restored only while a round or tiebreak is running.
        if (sj != null && (phase == Phase.ROUND || phase == Phase.TIEBREAK)) {
            JSONArray allow = sj.optJSONArray("allowed");
            List<String> playing = new ArrayList<>();
            for (int i = 0; allow != null && i < allow.length(); i++) playing.add(allow.getString(i));
            SubContext sctx = new SubContext(playing);
            JSONObject sid = sj.optJSONObject("ids");
            if (sid != null) {
                for (Iterator<String> keys = sid.keys(); keys.hasNext(); ) {
                    String id = keys.next();
                    subIds.put(id, sid.getString(id));
                }
            }
            JSONObject settings = sj.optJSONObject("settings");
            Mode m = Modes.restore(sj.optString("mode"),
                    settings == null ? new JSONObject() : settings, sj.getJSONObject("state"), sctx);
            if (m != null) {
                sctx.mode = m;
                sub = m;
                subCtx = sctx;
                subMode = sj.optString("mode");
                subSettings = settings;
                // The restored sub-game may already be decided; the evening itself is not paused.
                afterSub();
                return;
            }
        }
        // Ohne Unter-Spiel: die Runde beginnt mit dem Rad neu, ein Stechen
        // wird neu entschieden.
        if (phase == Phase.ROUND) phase = Phase.WHEEL;
        else if (phase == Phase.TIEBREAK) {
            List<Unit> among = new ArrayList<>();
            for (String id : this.tie) if (unit(id) != null) among.add(unit(id));
            if (among.isEmpty()) among.addAll(units);
            // Without a sub-game the tiebreak is decided again; pause() then holds a new sub-game,
            // or does nothing if chance has already decided.
            decide(among);
            pause();
            return;
        }
        // Unvollständige Finale-Stände gehen zur Auflösung weiter.
        if (duel && (phase == Phase.DUEL || phase == Phase.DOUBT || phase == Phase.SHOW)
                && (question == null || challenger() == null || defender() == null
                || phase != Phase.DUEL && replies.size() < 2)) {
            // Incomplete duel states go to SHOW with no replies, and the host's skip goes on from
            // there.
            replies.clear();
            phase = Phase.SHOW;
        }
        if (phase == Phase.RACE && question == null) {
            replies.clear();
            // A race without a question goes to an empty reveal, whose skip draws the next
            // question.
            phase = Phase.REVEAL;
        }
        if ((phase == Phase.ASK || phase == Phase.ANSWER) && (question == null || onTurn() == null)) {
            // A ladder question without a question or a unit on turn goes to the verdict, whose
            // timer moves on.
            phase = Phase.VERDICT;
        }
        // With no valid turn, turn points at the last entry, so next() ends the finale round.
        if (phase == Phase.VERDICT && onTurn() == null) turn = Math.max(0, this.order.size() - 1);
        // Nach dem Laden steht der Abend in der Pause.
        paused = true;
        // At least 1 s remains for phases with a timer, so nothing fires right at resume. Example:
        // 300 ms saved → 1000 ms.
        pausedLeft = timed() != null ? Math.max(1000, o.optLong("left")) : 0;
    }

    private JSONArray linesJson(boolean full) throws JSONException {
        JSONArray a = new JSONArray();
        for (Line l : lines) {
            // Like save(), but with the summed points for display.
            a.put(new JSONObject().put("unit", l.unit).put("place", l.place).put("score", l.score)
                    .put("base", l.base).put("bonus", l.bonus).put("points", l.points())
                    .put("notes", new JSONArray(l.notes)));
        }
        return a;
    }

    private JSONObject unitJson(Unit u) throws JSONException {
        JSONArray ms = new JSONArray();
        StringBuilder names = new StringBuilder();
        // Members who have left the room are not listed.
        for (String m : u.members) {
            Room.Player p = ctx.player(m);
            if (p == null) continue;
            ms.put(new JSONObject().put("id", p.id).put("name", p.name).put("color", p.color)
                    .put("avatar", p.avatar));
            if (names.length() > 0) names.append(" & ");
            names.append(p.name);
        }
        // rank and choosing are derived on every call, so they are always current.
        JSONObject o = new JSONObject().put("id", u.id).put("team", u.team).put("members", ms)
                .put("total", u.total).put("points", u.total).put("rank", rank(u))
                .put("joker", u.held == null ? JSONObject.NULL : u.held.name())
                .put("played", u.played == null ? JSONObject.NULL : u.played.name())
                .put("target", u.target == null ? JSONObject.NULL : u.target)
                .put("choosing", needs(u))
                // Finale-Felder.
                .put("step", u.step).put("top", u.top).put("rings", u.rings).put("ringsStart", u.ringsStart)
                .put("pos", u.pos).put("posStart", u.posStart)
                .put("fast", u.fast).put("duel", u.duelPts).put("coins", u.coins);
        if (u.team > 0) {
            // Team units get colour 100 + team number and the team number as avatar.
            o.put("name", "Team " + u.team).put("names", names.toString())
                    .put("color", 100 + u.team).put("avatar", String.valueOf(u.team));
        } else {
            Room.Player p = ctx.player(u.id);
            o.put("name", p == null ? "?" : p.name)
                    .put("names", p == null ? "?" : p.name)
                    .put("color", p == null ? 0 : p.color)
                    .put("avatar", p == null ? "" : p.avatar);
        }
        return o;
    }

    private JSONObject modeJson(String id) throws JSONException {
        // Null for unknown or missing ids.
        Modes.Info m = id == null ? null : Modes.byId(id);
        return m == null ? null : new JSONObject().put("id", m.id).put("name", m.name);
    }

    @Override
    public JSONObject state(String playerId, boolean host) throws JSONException {
        JSONObject o = new JSONObject();
        long now = ctx.now();
        o.put("phase", phase.name());
        o.put("paused", paused);
        // While paused the frozen remaining time is sent, otherwise the live one.
        o.put("left", paused ? pausedLeft : (phaseEnds > 0 ? Math.max(0, phaseEnds - now) : 0));
        o.put("round", round).put("rounds", rounds).put("length", LENGTHS[length]).put("spin", spins).put("startedAt", startedAt).put("teams", teams())
                .put("wheelMs", WHEEL_MS).put("chooseMs", CHOOSE_MS)
                .put("answerMs", phase == Phase.DOUBT ? DOUBT_MS
                        : (race || duel ? raceMs : ANSWER_MS))
                .put("finaleKind", kind())
                // Fortschritt des laufenden Spielmodus.
                .put("progress", sub == null || sub.progress() == null ? JSONObject.NULL : sub.progress());
        JSONArray ms = new JSONArray();
        for (String id : modes) ms.put(modeJson(id));
        o.put("modes", ms);
        o.put("current", modeNow == null ? JSONObject.NULL : modeJson(modeNow));
        o.put("wish", wished == null ? JSONObject.NULL : wished);
        JSONArray jokers = new JSONArray();
        for (Joker h : Joker.values()) {
            jokers.put(new JSONObject().put("id", h.name()).put("name", h.title).put("text", h.text));
        }
        o.put("jokers", jokers);
        JSONArray scores = new JSONArray();
        for (Unit u : units) scores.put(unitJson(u));
        o.put("scores", scores);
        // Null for spectators and for players without a unit.
        Unit mine = playerId == null ? null : unitOf(playerId);
        o.put("me", mine == null ? JSONObject.NULL : mine.id);
        // The host counts as taking part even without a unit.
        o.put("inParty", host || mine != null);
        o.put("leaders", new JSONArray(leaders()));
        // Only the choosing unit sees its options: units as opponents by name, otherwise modes.
        if (phase == Phase.CHOOSE && mine != null && needs(mine)) {
            JSONArray opts = new JSONArray();
            for (String id : options(mine)) {
                Unit t = unit(id);
                opts.put(t != null ? new JSONObject().put("id", id).put("name", nameOf(t)) : modeJson(id));
            }
            o.put("options", opts);
        }
        o.put("lines", linesJson(true));
        JSONObject gotJson = new JSONObject();
        for (Map.Entry<String, Joker> e : got.entrySet()) gotJson.put(e.getKey(), e.getValue().name());
        o.put("got", gotJson);
        // Finale data is sent from LADDER on, which relies on the order of Phase.
        if (phase.ordinal() >= Phase.LADDER.ordinal()) {
            JSONObject fj = new JSONObject();
            fj.put("order", new JSONArray(order)).put("round", finaleRound)
                    .put("rated", rated == null ? JSONObject.NULL : rated);
            Unit turnUnit = onTurn();
            fj.put("kind", kind()).put("target", DUEL_GOAL).put("coinsStart", COINS).put("goal", GOAL)
                    .put("headStart", HEAD_START).put("number", raceNo);
            // Race and duel have no turn, so no unit is marked as on turn.
            if (race || duel) turnUnit = null; // Jagd und Duell kennen keine Reihenfolge
            Unit ch = challenger(), df = defender();
            fj.put("challenger", ch == null ? JSONObject.NULL : ch.id)
                    .put("defender", df == null ? JSONObject.NULL : df.id);
            fj.put("turn", turnUnit == null || phase == Phase.LADDER || phase == Phase.TIEBREAK
                    || phase == Phase.OVER ? JSONObject.NULL : turnUnit.id);
            JSONArray kinds = new JSONArray();
            // The kind of question on each rung, for displaying the ladder.
            for (int s = 1; s <= STEPS; s++) kinds.put(FinalBank.kind(s).name());
            fj.put("kinds", kinds);
            if (question != null && (phase == Phase.ASK || phase == Phase.ANSWER || phase == Phase.VERDICT)) {
                // Answers and their details are hidden while the question is still open.
                boolean open = phase != Phase.ASK;
                JSONObject q = new JSONObject().put("kind", question.optString("kind")).put("text", question.optString("text"))
                        .put("id", question.optString("id")).put("source", question.optString("source"));
                if (question.has("options")) q.put("options", question.getJSONArray("options"));
                // Personenbilder sieht während der Frage nur der Host.
                if (question.has("image") && (host || !question.optString("source").equals("person"))) {
                    q.put("image", question.optString("image"));
                    if (open) q.put("credit", question.optString("credit"));
                }
                if (open) {
                    q.put("answer", question.optString("answer")).put("info", question.optString("info"));
                    if (question.has("correct")) q.put("correct", question.optInt("correct"));
                }
                q.put("picked", picked);
                fj.put("question", q);
                // Tells a client whether its own unit is on turn.
                fj.put("mine", mine != null && mine == turnUnit);
            }
            if (question != null && (phase == Phase.RACE || phase == Phase.REVEAL)) {
                // Race answers and results are sent only after the reveal.
                boolean open = phase == Phase.REVEAL;
                JSONObject q = new JSONObject().put("kind", question.optString("kind")).put("text", question.optString("text"))
                        .put("id", question.optString("id")).put("source", question.optString("source"));
                if (question.has("options")) q.put("options", question.getJSONArray("options"));
                if (open) {
                    q.put("answer", question.optString("answer")).put("info", question.optString("info"));
                    if (question.has("correct")) q.put("correct", question.optInt("correct"));
                }
                fj.put("question", q);
                JSONArray rs = new JSONArray();
                for (Unit u : units) {
                    Reply r = replies.get(u.id);
                    JSONObject ob = new JSONObject().put("unit", u.id).put("answered", r != null && r.answered);
                    // Fremde Antworten erst nach der Auflösung.
                    if (r != null && (open || u == mine)) ob.put("choice", r.choice).put("text", r.text);
                    if (r != null && open) {
                        ob.put("right", r.right).put("fastest", r.fastest)
                                .put("from", r.from).put("to", r.to).put("ms", r.ms);
                    }
                    rs.put(ob);
                }
                fj.put("replies", rs);
            }
            if (question != null && (phase == Phase.DUEL || phase == Phase.DOUBT || phase == Phase.SHOW)) {
                // Duel answers are hidden until judging.
                boolean open = phase != Phase.DUEL;
                JSONObject q = new JSONObject().put("kind", "open").put("text", question.optString("text"))
                        .put("id", question.optString("id")).put("source", question.optString("source"));
                if (open) {
                    q.put("answer", question.optString("answer")).put("info", question.optString("info"));
                }
                fj.put("question", q);
                if (phase == Phase.SHOW) fj.put("doubted", doubted).put("coinless", coinsBefore <= 0);
                JSONArray rs = new JSONArray();
                // Offen gezeigt wird die Antwort des Herausforderers, die des
                // Verteidigers nur nach einem Zweifel.
                for (Unit u : units) {
                    Reply r = replies.get(u.id);
                    // The challenger's answer is revealed once judged; the defender's only after a
                    // doubt.
                    boolean revealed = open && (u == ch || phase == Phase.SHOW && doubted);
                    JSONObject ob = new JSONObject().put("unit", u.id).put("answered", r != null && r.answered)
                            .put("shown", revealed);
                    if (r != null && (revealed || u == mine)) ob.put("text", r.text);
                    // Right or wrong is sent only for revealed answers or the viewer's own.
                    if (r != null && open && (revealed || u == mine)) ob.put("right", r.right);
                    // Points before and after are visible to everyone once judged.
                    if (r != null && open) ob.put("from", r.from).put("to", r.to);
                    rs.put(ob);
                }
                fj.put("replies", rs);
            }
            if (verdict != null) fj.put("verdict", verdict);
            fj.put("tie", new JSONArray(tie)).put("tieNote", tieNote == null ? JSONObject.NULL : tieNote);
            o.put("finale", fj);
        }
        // winner, finalOrder and awards are sent only at the end.
        if (phase == Phase.OVER) o.put("winner", winner).put("finalOrder", new JSONArray(finalOrder))
                .put("awards", awards == null ? new JSONArray() : awards);
        if (sub != null && (phase == Phase.ROUND || phase == Phase.TIEBREAK)) {
            // The sub-game's own state, plus whether this player takes part in it.
            o.put("sub", sub.state(playerId, host).put("mode", subMode)
                    .put("inParty", subCtx.allowed.contains(playerId) || host));
            o.put("held", subHeld);
        }
        return o;
    }

    /**
     * Players who join later get no unit and only watch.
     */
    @Override
    public void playerJoined(Room.Player p) {
    }

    /** Kontext eines Unter-Spiels: sieht nur seine Mitspieler. */
    private final class SubContext implements Mode.Context {
        /**
         * Player ids the sub-game may see and that may act in it; playerRemoved shrinks it.
         */
        final Set<String> allowed;
        /**
         * Identity the sub-game is compared with; timers and endGame of a replaced sub-game are
         * ignored.
         */
        Mode mode;

        SubContext(Collection<String> among) {
            // Copies the players so later changes to the source do not affect it.
            allowed = new LinkedHashSet<>(among);
        }

        public long now() {
            return ctx.now();
        }

        public Scheduler.Task later(Runnable run, long delay) {
            // Every timer of the sub-game is wrapped so its effects are checked by afterSub.
            return ctx.later(() -> {
                // Ein beendetes Unter-Spiel wird nicht mehr geweckt.
                if (Party.this.sub != mode) return;
                run.run();
                Party.this.afterSub();
            }, delay);
        }

        public List<Room.Player> players() {
            List<Room.Player> left = new ArrayList<>();
            // Only allowed players, in room order.
            for (Room.Player p : ctx.players()) if (allowed.contains(p.id)) left.add(p);
            return left;
        }

        public Room.Player player(String id) {
            // Other players look absent to the sub-game.
            return allowed.contains(id) ? ctx.player(id) : null;
        }

        public QuestionBank bank() {
            return ctx.bank();
        }

        public People people() {
            return ctx.people();
        }

        public Topics topics() {
            return ctx.topics();
        }

        public Places places() {
            return ctx.places();
        }

        public Riddles riddles() {
            return ctx.riddles();
        }

        public Events events() {
            return ctx.events();
        }

        public FinalBank finale(String kind) {
            return ctx.finale(kind);
        }

        public Stats stats() {
            return ctx.stats();
        }

        public Random random() {
            return ctx.random();
        }

        public boolean partyRound() {
            return true;
        }

        public void endGame() {
            // Das Spielende wird erst in afterSub() zur Rundenwertung.
            if (Party.this.sub == mode) subGone = true;
        }
    }

    /**
     * One result line: base points from the place, bonus from jokers, which can be negative.
     */
    static final class Line {
        final String unit, score;
        final int place;
        int base, bonus;
        final List<String> notes = new ArrayList<>();
        Line(String unit, int place, String score) {
            this.unit = unit;
            this.place = place;
            this.score = score;
        }
        /**
         * Points added to the unit's total after the round.
         */
        int points() {
            return base + bonus;
        }
    }

    /**
     * A single player or team; the same object carries round scores and every finale's fields.
     */
    static final class Unit {
        final String id;
        final int team;
        final List<String> members = new ArrayList<>();
        /**
         * worstRank starts at 0 and is raised after each round.
         */
        int total, roundWins, jokerPoints, worstRank;
        /**
         * held is the joker kept for the next round; played is the one active in the current
         * round.
         */
        Joker held, played;
        /**
         * Opponent's unit id for a duel joker, mode id for a wish.
         */
        String target;
        // Finale.
        int step, rings, ringsStart, streak, bestStreak;
        /**
         * pos is the race field 0..GOAL; fast counts fastest right answers.
         */
        int pos, posStart, fast;
        int duelPts, coins, bluffs, caught;
        /**
         * Set when a right answer is given on the top rung of the ladder.
         */
        boolean top;
        Unit(String id, int team) { this.id = id; this.team = team; }
    }

    /**
     * Declaration order matters: kind(), state and playerRemoved compare ordinals against LADDER.
     */
    enum Phase { CHOOSE, WHEEL, ROUND, RESULT, LADDER, ASK, ANSWER, VERDICT, TIEBREAK, RACE, REVEAL, DUEL, DOUBT, SHOW, OVER }

    /**
     * One unit's answer to a race or duel question.
     */
    static final class Reply {
        /**
         * answered false marks an empty reply created for units that did not answer.
         */
        boolean answered, right, fastest;
        String text = "";
        /**
         * Time from question start to answer, capped at the answer time.
         */
        long ms;
        /**
         * Race positions, or duel points, before and after this question.
         */
        int from, to;
        /**
         * -1 when no option was chosen, for example on typed questions.
         */
        int choice = -1;
    }

    /**
     * Names and texts are sent to clients in state; save() stores the enum names.
     */
    enum Joker {
        DUEL("Duell", "Wähle einen Gegner. Wer in der Runde besser abschneidet, nimmt dem anderen 2 Punkte ab."),
        DOUBLE("Doppelt oder nichts", "Platz 1 in der Runde: doppelte Punkte. Sonst gibt es keine."),
        SHIELD("Schutzschild", "Du bekommst in der Runde mindestens den Durchschnitt der Rundenpunkte."),
        WISH("Wunschrunde", "Du bestimmst den Modus der nächsten Runde."),
        TAILWIND("Rückenwind", "+2 Punkte, wenn du in der Runde nicht Letzter wirst."),
        BOUNTY("Kopfgeld", "+3 Punkte, wenn du in der Runde vor dem Führenden landest.");

        final String title;
        final String text;

        Joker(String title, String text) {
            this.title = title;
            this.text = text;
        }

        /**
         * Null for unknown or empty names, which save() writes when there is no joker.
         */
        static Joker of(String s) {
            for (Joker j : values()) {
                if (j.name().equals(s)) return j;
            }
            return null;
        }
    }
}
