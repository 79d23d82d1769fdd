/*
 * Runs a quiz mode in which a riddle's clues appear one by one on a clue clock, players or teams
 * buzz in, and the host reveals and judges the answer. start() builds the entrants and draws the
 * first riddle. Each riddle then moves INTRO → CLUES → BUZZED → ANSWER → RESULT through tasks
 * scheduled on the context and through host actions. nextRiddle loops until the round limit gives
 * OVER or the pool runs dry and gives EMPTY. The clue clock (clueDone plus clueFrom) is separate
 * from the wall-clock deadline (phaseEnds, pausedLeft), so buzzes and pauses freeze it. Scores
 * live in Entrant objects in order, which judging, flip corrections, save/restore and the
 * per-viewer state snapshot all share.
 */
package io.github.beltatec.schlaukopf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inkognito: Ein Rätsel wird in bis zu sieben Hinweisen aufgedeckt, der erste
 * sofort, alle neun Sekunden einer mehr. Wer die Lösung weiß, buzzert, und der
 * Host entscheidet. Frühe Treffer bringen mehr Punkte, ein Fehler kostet zwei.
 */
final class Incognito implements Mode {

    static final String ID = "inkognito";
    /** Anzahl der Hinweise je Rätsel. */
    static final int CLUES = 7;
    /**
     * Interval between clues on the clue clock; with CLUES = 7 the seventh clue opens at 6 × 9 s =
     * 54 s.
     */
    static final long CLUE_MS = 9_000L;
    /** Vor dem ersten Hinweis: das Rätsel steht im Raum. */
    static final long INTRO_MS = 3_000L;
    /** Zeit nach dem letzten Hinweis bis zur Auflösung. */
    static final long TAIL_MS = 10_000L;
    /** Ohne Buzz endet das Rätsel hier. */
    static final long CLUES_END_MS = (CLUES - 1) * CLUE_MS + TAIL_MS;
    /** Zeit auf der Auflösung, bevor das nächste Rätsel kommt. */
    static final long RESULT_MS = 8_000L;
    /** Abstand, ab dem ein zweiter Buzz nur „knapp“ ist. */
    static final long PHOTO_FINISH_MS = 300L;
    /** Abzug für eine falsche Antwort, unabhängig vom Zeitpunkt. */
    static final int WRONG_POINTS = -2;

    /**
     * Sichtbare Hinweise nach {@code ms} Millisekunden Uhrzeit: einer sofort,
     * alle {@code CLUE_MS} einer mehr, höchstens {@code CLUES}.
     */
    static int cluesAt(final long ms) {
        // Integer division gives the step count, and +1 makes the first clue visible at 0 ms: 0 →
        // 1, 8 999 → 1, 9 000 → 2, 54 000 → 7, and 63 000 is capped to 7.
        return (int) Math.min(CLUES, ms / CLUE_MS + 1L);
    }

    /**
     * Returned by start() instead of starting when the riddle pool is empty.
     */
    private static final String EXCUSE =
            "Die Inhalte sind noch nicht geladen. Ist der Fernseher im Internet?";

    /** Punkte für Antworten nach {@code shown} Hinweisen. */
    static int pointsFor(final int shown) {
        // Clamps shown into 1..7 and counts down from 7: one clue is worth 7 points, three are
        // worth 5, and seven are worth 1. A shown of 0 is treated as 1.
        return CLUES + 1 - Math.max(1, Math.min(CLUES, shown));
    }

    /** Ein Buzzer: ein einzelner Spieler oder ein Team, mit seinem Ergebnis. */
    static final class Entrant {

        final String id;
        /**
         * 0 for a solo entrant, whose id is then the player id; otherwise the 1-based team number
         * that state() turns into "Team n" and colour 100 + n.
         */
        final int team;
        /**
         * Player ids that buzz for this entrant; entrantOf searches these lists, so a player
         * should sit in at most one of them.
         */
        final List<String> members = new ArrayList<>();
        /**
         * Sum of every gained value, including WRONG_POINTS, so it can go negative.
         */
        int points;
        int right;
        int wrong;
        /**
         * Current run of right answers; note() resets it to 0 on a wrong answer.
         */
        int streak;
        int bestStreak;
        /** Schnellster richtiger Buzz in Millisekunden Uhrzeit. */
        long fastMs;
        /** Summe der Hinweise bei richtigen Antworten. */
        int clueSum;
        /** Werte vor der letzten Entscheidung, damit eine Korrektur sie zurückstellt. */
        int streakBefore;
        int bestBefore;
        long fastBefore;

        /**
         * Counters start at zero; fastMs 0 means no fast buzz has been recorded yet.
         */
        Entrant(final String id, final int team) {
            this.id = id;
            this.team = team;
        }
    }

    /** Ablauf eines Rätsels. */
    enum Phase {
        /** Rätsel steht im Raum, noch kein Hinweis. */
        INTRO,
        /** Die Uhr tickt, Hinweise wachsen. */
        CLUES,
        /** Jemand hat gebuzzert, der Host deckt auf. */
        BUZZED,
        /** Aufgedeckt, der Host entscheidet. */
        ANSWER,
        /** Auflösung, kurze Pause bis zum nächsten Rätsel. */
        RESULT,
        /** Letzter Punktestand, aber keine neue Runde. */
        OVER,
        /** Nichts zu spielen — Rätsel fehlen. */
        EMPTY
    }

    private final Mode.Context ctx;
    /**
     * 0 means unlimited: nextRiddle only ends the game when rounds > 0.
     */
    private final int rounds;
    /**
     * Null in solo play; teams() reads team mode from whether this is null.
     */
    private final JSONArray teamSetup;
    /**
     * Entrants in join order; over() and smallestTeam() break ties in favour of the earlier entry.
     */
    private final List<Entrant> order = new ArrayList<>();
    private Phase phase = Phase.INTRO;
    /**
     * Number of riddles drawn so far, including the current one; "report" steps it back so that a
     * replacement keeps the same number.
     */
    private int number;
    private Riddles.Riddle riddle;
    /**
     * Entrant id that holds the current buzz; judge, flip and state find the score through it.
     */
    private String buzzEntrant;
    /**
     * Id of the individual player who pressed, used for names and for ignoring repeated taps.
     */
    private String buzzPlayer;
    /** Bisher gelaufene Uhrzeit der Hinweise, ohne den laufenden Abschnitt. */
    private long clueDone;
    /** Start der laufenden Uhr; 0, wenn sie steht. */
    private long clueFrom;
    /** Wann der Buzz landete — nur für knappe zweite Züge. */
    private long buzzedAt;
    /** Zweiter Buzz innerhalb der Messlatte. */
    private String closePlayer;
    /** Wie knapp, in Millisekunden. */
    private long closeMs = -1;
    /**
     * Clues visible at the moment of the buzz; it fixes the points of the judgement, even when the
     * judgement is later flipped.
     */
    private int shownAtBuzz;
    /** Uhrzeit der Hinweise beim Buzz. */
    private long buzzMs;
    /**
     * Set when a riddle ends with no buzz; "flip" is refused in that case.
     */
    private boolean nobody;
    /** Punkte der letzten Entscheidung, negativ bei Fehlversuch. */
    private int gained;
    /** Die letzte Auflösung, später umkehrbar. */
    private JSONObject last;
    /**
     * Incremented for every entry written to last, so clients can tell a new or flipped decision
     * from one they have already shown.
     */
    private int seq;
    private long startedAt;
    /**
     * Id of the first top scorer, set only by over(); winners() widens it to every tie.
     */
    private String winner;
    /**
     * Wall-clock time when the current timed phase ends, or 0 when no timer runs. cancel() clears
     * it.
     */
    private long phaseEnds;
    /**
     * Remaining timer captured by pause() and used again by resume().
     */
    private long pausedLeft;
    private boolean paused;
    /**
     * Stops "tooHard" from reporting the same riddle twice; nextRiddle clears it.
     */
    private boolean markedHard;
    /**
     * The single pending timer; it is cancelled before a new one is set, so at most one callback
     * is queued.
     */
    private Scheduler.Task task;

    Incognito(final Mode.Context ctx, final int roundCount, final JSONArray teamSetup) {
        this.ctx = ctx;
        // Negative round counts become 0, which means unlimited.
        rounds = Math.max(0, roundCount);
        // An empty team array is treated like none, so the game runs in solo mode.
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
        // Returns an error text instead of starting; null at the end means the start succeeded.
        if (ctx.riddles().total() == 0) {
            return EXCUSE;
        }
        if (teams()) {
            final List<List<String>> teams = Teams.build(teamSetup, ctx);
            // Teams.build may return fewer teams than the setup lists, so the count is checked
            // after building.
            if (teams.size() < 2) {
                return "Für ein Teamspiel braucht es mindestens zwei Teams mit Spielern";
            }
            for (List<String> members : teams) {
                // The entrant id and the team number both come from the position in order: the
                // first team is "team-1" with number 1, the second is "team-2" with number 2.
                final Entrant entrant = new Entrant("team-" + (order.size() + 1), order.size() + 1);
                entrant.members.addAll(members);
                order.add(entrant);
            }
        } else {
            for (Room.Player player : ctx.players()) {
                final Entrant entrant = new Entrant(player.id, 0);
                entrant.members.add(player.id);
                order.add(entrant);
            }
        }
        // Taken before the first riddle so that playedMs and save's elapsed cover the whole game.
        startedAt = ctx.now();
        // Party rounds are not counted in the game statistics.
        if (!ctx.partyRound()) {
            ctx.stats().gameStarted(ID);
        }
        nextRiddle();
        return null;
    }

    /** Sitzt man mit am Tisch? Zuschauer buzzern nicht. */
    private Entrant entrantOf(final String playerId) {
        // Linear scan; the first entrant whose members contain the player wins, and null means the
        // caller is a spectator.
        for (Entrant entrant : order) {
            if (entrant.members.contains(playerId)) {
                return entrant;
            }
        }
        return null;
    }

    private Entrant byId(final String entrantId) {
        if (entrantId == null) {
            return null;
        }
        for (Entrant entrant : order) {
            if (entrant.id.equals(entrantId)) {
                return entrant;
            }
        }
        return null;
    }

    /** Neue Spieler kommen ins kleinste Team. */
    private Entrant smallestTeam() {
        // Assumes order is not empty. The strict < keeps the earliest team on ties, so with sizes
        // 2, 1, 1 the newcomer joins the second team.
        Entrant smallest = order.get(0);
        for (Entrant entrant : order) {
            if (entrant.members.size() < smallest.members.size()) {
                smallest = entrant;
            }
        }
        return smallest;
    }

    /**
     * Besides stopping the task, clears phaseEnds, so state() reports no countdown until a new
     * deadline is set.
     */
    private void cancel() {
        if (task != null) {
            task.cancel();
        }
        task = null;
        phaseEnds = 0;
    }

    private void nextRiddle() {
        // Clears every per-riddle field before the round check, so OVER and EMPTY also start from
        // a clean buzz and clue state.
        cancel();
        paused = false;
        buzzPlayer = null;
        buzzEntrant = null;
        closePlayer = null;
        closeMs = -1;
        clueFrom = 0;
        clueDone = 0;
        shownAtBuzz = 0;
        nobody = false;
        gained = 0;
        markedHard = false;
        // With rounds = 5, the sixth call finds number = 5 and ends the game without drawing.
        if (rounds > 0 && number >= rounds) {
            over();
            return;
        }
        riddle = ctx.riddles().draw();
        if (riddle == null) {
            /* Keine Rätsel mehr: leiser Zustand statt Absturz */
            phase = Phase.EMPTY;
            return;
        }
        // Counted only after a riddle was drawn, so an empty pool does not advance the round
        // number.
        number++;
        phase = Phase.INTRO;
        phaseEnds = ctx.now() + INTRO_MS;
        // After INTRO_MS the clue clock starts by itself; "skip" can start it earlier.
        task = ctx.later(this::startClues, INTRO_MS);
    }

    private void over() {
        // Assumes order is not empty. Strict > means the earliest entrant in order wins a tie;
        // winners() then adds the others.
        Entrant leader = order.get(0);
        for (Entrant entrant : order) {
            if (entrant.points > leader.points) {
                leader = entrant;
            }
        }
        winner = leader.id;
        riddle = null;
        phase = Phase.OVER;
    }

    private void startClues() {
        cancel();
        phase = Phase.CLUES;
        // The clue clock restarts at zero for each riddle; clueFrom being non-zero marks it as
        // running.
        clueDone = 0;
        clueFrom = ctx.now();
        scheduleTick();
    }

    private long elapsed() {
        // Adds the running segment only while clueFrom is set. After stopClock the value stays
        // frozen at clueDone.
        return clueDone + (clueFrom > 0 ? ctx.now() - clueFrom : 0);
    }

    private void stopClock() {
        if (clueFrom > 0) {
            // Folds the running segment into clueDone before clearing clueFrom, so a later restart
            // continues from the same clue time.
            clueDone += ctx.now() - clueFrom;
        }
        clueFrom = 0;
    }

    /** Bis zum nächsten Hinweis ticken, danach nur noch die Frist auslaufen lassen. */
    private void scheduleTick() {
        // Cancels the task directly, without cancel(), so phaseEnds keeps its value.
        if (task != null) {
            task.cancel();
        }
        final long now = elapsed();
        long next = CLUES_END_MS;
        // Finds the next multiple of CLUE_MS after now. At now = 10 000 that is stage 2, so the
        // tick fires in 8 000 ms. From 54 000 on, no stage qualifies and next stays at
        // CLUES_END_MS = 64 000.
        for (int stage = 1; stage < CLUES; stage++) {
            if (stage * CLUE_MS > now) {
                next = stage * CLUE_MS;
                break;
            }
        }
        // At least 1 ms, so a clock already at or past 64 000 still schedules one tick, which then
        // resolves the riddle.
        task = ctx.later(this::tick, Math.max(1L, next - now));
    }

    private void tick() {
        // A tick that fires after a buzz or a host reveal does nothing.
        if (phase != Phase.CLUES) {
            return;
        }
        if (elapsed() >= CLUES_END_MS) {
            resolveNobody();
            return;
        }
        // Each tick schedules the next one, so a tick falls on every clue boundary and then on the
        // end of the tail time.
        scheduleTick();
    }

    /** So viele Hinweise sind gerade offen. */
    private int shown() {
        return switch (phase) {
            case INTRO -> 0;
            case CLUES -> cluesAt(elapsed());
            // Frozen at the buzz, so the host sees the clue count that set the points.
            case BUZZED, ANSWER -> shownAtBuzz;
            case RESULT, OVER, EMPTY -> CLUES;
        };
    }

    /** Was jetzt ein Buzzer bringt. */
    private int worth() {
        // Only worth something while buzzing is possible: 7 points at the first clue, down to 1
        // after 54 s.
        return phase == Phase.CLUES ? pointsFor(shown()) : 0;
    }

    /** Knapper Abstand als Text in Sekunden. */
    String closeGap() {
        // The German locale gives a decimal comma: closeMs = 120 becomes "0,12 s".
        return String.format(Locale.GERMAN, "%.2f s", closeMs / 1000d);
    }

    private void buzz(final Room.Player player) {
        // The caller has already checked that the player belongs to an entrant; entrant.id is read
        // without a null check.
        final Entrant entrant = entrantOf(player.id);
        // Both values are read before stopClock, while the clock segment is still running; after
        // the stop, elapsed() returns the same frozen value.
        shownAtBuzz = cluesAt(elapsed());
        buzzMs = elapsed();
        stopClock();
        cancel();
        buzzEntrant = entrant.id;
        buzzPlayer = player.id;
        // Wall-clock time of the buzz, used by playerAction to measure how late a second buzz
        // came.
        buzzedAt = ctx.now();
        closePlayer = null;
        closeMs = -1;
        phase = Phase.BUZZED;
    }

    private void uncover() {
        // No timer in ANSWER: the phase waits for "correct" or "wrong".
        cancel();
        phase = Phase.ANSWER;
    }

    private void resolveNobody() {
        stopClock();
        cancel();
        nobody = true;
        buzzPlayer = null;
        buzzEntrant = null;
        phase = Phase.RESULT;
        // The result stays on screen for RESULT_MS, then the next riddle is drawn.
        phaseEnds = ctx.now() + RESULT_MS;
        task = ctx.later(this::nextRiddle, RESULT_MS);
    }

    private void judge(final boolean right) {
        final Entrant who = byId(buzzEntrant);
        // Points depend only on shownAtBuzz: a right buzz at 2 clues gives 6, and any wrong answer
        // gives -2.
        gained = right ? pointsFor(shownAtBuzz) : WRONG_POINTS;
        // Runs before the counters change, so note saves the streak and best time from before this
        // decision for a possible flip.
        note(who, right, false);
        if (who != null) {
            who.points += gained;
            if (right) {
                who.right++;
                who.clueSum += shownAtBuzz;
            } else {
                who.wrong++;
            }
        }
        try {
            // last records the decision for clients and for flip(); seq is incremented first, so
            // each decision has a new number.
            last = new JSONObject().put("seq", ++seq).put("player", buzzEntrant).put("right", right).put("points",
                    gained);
        } catch (final JSONException ignored) {
        }
        cancel();
        phase = Phase.RESULT;
        phaseEnds = ctx.now() + RESULT_MS;
        task = ctx.later(this::nextRiddle, RESULT_MS);
    }

    /** Die letzte Entscheidung war ein Irrtum: Punkte und Zähler werden umgekehrt. */
    private void flip() {
        final Entrant who = byId(buzzEntrant);
        // The reversal is based on the stored decision, so a second flip restores the first one.
        final boolean right = !last.optBoolean("right");
        final int gained = right ? pointsFor(shownAtBuzz) : WRONG_POINTS;
        // With correction = true, note starts again from the values saved at the original
        // judgement, so the streak and best time are not counted twice.
        note(who, right, true);
        if (who != null) {
            // Applies only the difference: a wrong answer (-2) flipped to right at 3 clues adds 5
            // - (-2) = 7 points; flipping back subtracts 7.
            who.points += gained - this.gained;
            // Keeps clueSum in step with right, so the average clue count in state() stays right.
            who.clueSum += right ? shownAtBuzz : -shownAtBuzz;
            if (right) {
                who.right++;
                who.wrong--;
            } else {
                who.wrong++;
                who.right--;
            }
        }
        this.gained = gained;
        try {
            last = new JSONObject().put("seq", ++seq).put("player", buzzEntrant).put("right", right)
                    .put("points", gained).put("flipped", true);
        } catch (final JSONException ignored) {
        }
        // The phase stays RESULT, but its countdown restarts for a full RESULT_MS after the
        // correction.
        cancel();
        phaseEnds = ctx.now() + RESULT_MS;
        task = ctx.later(this::nextRiddle, RESULT_MS);
    }

    /** Führt Serie und Bestzeit nach; eine Korrektur stellt zuerst die alten Werte zurück. */
    private void note(final Entrant who, final boolean right, final boolean correction) {
        if (who == null) {
            return;
        }
        // A correction first rolls back to the values from before the judgement; a first judgement
        // saves those values instead.
        if (correction) {
            who.streak = who.streakBefore;
            who.bestStreak = who.bestBefore;
            who.fastMs = who.fastBefore;
        } else {
            who.streakBefore = who.streak;
            who.bestBefore = who.bestStreak;
            who.fastBefore = who.fastMs;
        }
        if (right) {
            who.streak++;
            who.bestStreak = Math.max(who.bestStreak, who.streak);
            // A buzz at clue-clock time 0 is not recorded, and fastMs 0 counts as "none yet", so
            // the first positive buzzMs always sets it.
            if (buzzMs > 0 && (who.fastMs == 0 || buzzMs < who.fastMs)) {
                who.fastMs = buzzMs;
            }
        } else {
            who.streak = 0;
        }
    }

    @Override
    public List<Mode.Rank> ranking() {
        // Only the final states have a ranking; null while the game runs.
        if (phase != Phase.OVER && phase != Phase.EMPTY) {
            return null;
        }
        final List<String> ids = new ArrayList<>();
        final List<Integer> points = new ArrayList<>();
        for (Entrant entrant : order) {
            ids.add(entrant.id);
            points.add(entrant.points);
        }
        // Passes ids and points in matching positions, plus the singular and plural unit words.
        return Mode.Rank.byPoints(ids, points, "Punkt", "Punkte");
    }

    @Override
    public String progress() {
        // Clamped so it never shows "0/5" before the first draw, nor more than the limit; null in
        // unlimited games.
        return rounds > 0 ? "Rätsel " + Math.max(1, Math.min(number, rounds)) + "/" + rounds : null;
    }

    private void pause() {
        // Pausing twice or after the end changes nothing, so pausedLeft is not overwritten.
        if (paused || phase == Phase.OVER || phase == Phase.EMPTY) {
            return;
        }
        // Stores the remaining wall time of the timed phase, or 0 in untimed phases such as BUZZED
        // and ANSWER.
        pausedLeft = phaseEnds > 0 ? Math.max(0, phaseEnds - ctx.now()) : 0;
        stopClock();
        if (task != null) {
            task.cancel();
        }
        task = null;
        paused = true;
    }

    private void resume() {
        if (!paused) {
            return;
        }
        paused = false;
        // Sets the deadline again from the stored rest; the restarted task below uses the same
        // amount, at least 1 ms.
        phaseEnds = pausedLeft > 0 ? ctx.now() + pausedLeft : 0;
        switch (phase) {
            case INTRO -> task = ctx.later(this::startClues, Math.max(1L, pausedLeft));
            case CLUES -> {
                // The clue clock continues from clueDone; scheduleTick finds the next clue
                // boundary from that value.
                clueFrom = ctx.now();
                scheduleTick();
            }
            case RESULT -> task = ctx.later(this::nextRiddle, Math.max(1L, pausedLeft));
            default -> phaseEnds = 0;          /* BUZZED/ANSWER: wartet auf den Host */
        }
    }

    @Override
    public String hostAction(final String action, final JSONObject data) {
        if (action.equals("pause")) {
            pause();
            return null;
        }
        // Every action other than "pause" resumes a paused game first; "resume" relies on this and
        // does nothing else.
        resume();
        switch (action) {
            case "reveal" -> {
                if (phase == Phase.CLUES) {
                    /* noch kein Buzz: Auflösung ohne Gewinner */
                    resolveNobody();
                    return null;
                }
                if (phase != Phase.BUZZED) {
                    return "Gerade nicht möglich";
                }
                uncover();
            }
            case "correct" -> {
                if (phase != Phase.ANSWER) {
                    return "Erst die Lösung aufdecken";
                }
                if (buzzEntrant == null) {
                    return "Niemand hat gebuzzert";
                }
                judge(true);
            }
            case "wrong" -> {
                if (phase != Phase.ANSWER) {
                    return "Erst die Lösung aufdecken";
                }
                if (buzzEntrant == null) {
                    return "Niemand hat gebuzzert";
                }
                judge(false);
            }
            case "skip" -> {
                if (phase == Phase.INTRO) {
                    startClues();
                } else if (phase == Phase.RESULT) {
                    nextRiddle();
                } else {
                    return "Gerade nicht möglich";
                }
            }
            case "tooHard" -> {
                if (riddle == null || (phase != Phase.RESULT && phase != Phase.ANSWER)) {
                    return "Gerade nicht möglich";
                }
                if (!markedHard) {
                    markedHard = true;
                    // Reported at most once per riddle through markedHard, even if the host
                    // presses it again.
                    ctx.riddles().tooHard(riddle.id);
                }
            }
            case "report" -> {
                if (riddle == null || phase == Phase.RESULT || phase == Phase.OVER
                        || phase == Phase.EMPTY) {
                    return "Gerade nicht möglich";
                }
                ctx.riddles().report(riddle.id);
                /* Das gemeldete Rätsel zählt nicht in diese Runde */
                number--;
                nextRiddle();
            }
            case "flip" -> {
                // Flip needs a judged result whose buzzing entrant still exists; a riddle that
                // ended with no buzz has nothing to reverse.
                if (phase != Phase.RESULT || paused || nobody || last == null || byId(buzzEntrant) == null) {
                    return "Gerade nicht möglich";
                }
                flip();
            }
            case "resume" -> {
            }
            default -> {
                return "Unbekannte Aktion";
            }
        }
        return null;
    }

    @Override
    public String playerAction(final Room.Player player, final String action, final JSONObject data) {
        if (!action.equals("buzz")) {
            return "Unbekannte Aktion";
        }
        if (paused) {
            return "Das Spiel ist gerade pausiert";
        }
        // During BUZZED every other buzz only gets feedback; the first buzz stays in place.
        if (phase == Phase.BUZZED) {
            if (player.id.equals(buzzPlayer)) {
                return null;    /* Doppeltipp */
            }
            final Entrant second = entrantOf(player.id);
            final long gap = ctx.now() - buzzedAt;
            // Only the first late buzz from a different entrant within 300 ms is recorded. A
            // teammate of the buzzer, or anyone slower, gets "… war schneller" instead.
            if (closePlayer == null && second != null && !second.id.equals(buzzEntrant)
                    && gap <= PHOTO_FINISH_MS) {
                closePlayer = player.id;
                closeMs = gap;
            }
            // The recorded close player keeps getting the "Knapp!" message on repeated taps.
            if (player.id.equals(closePlayer)) {
                return "Knapp! " + closeGap() + " zu spät";
            }
            final Room.Player first = ctx.player(buzzPlayer);
            return (first == null ? "Jemand" : first.name) + " war schneller";
        }
        if (phase != Phase.CLUES) {
            return "Gerade kannst du nicht buzzern";
        }
        // Players without an entrant, such as spectators, cannot buzz.
        if (entrantOf(player.id) == null) {
            return "Du spielst nicht mit";
        }
        buzz(player);
        return null;
    }

    @Override
    public void playerJoined(final Room.Player player) {
        // Rejoining players keep their place and score.
        if (entrantOf(player.id) != null) {
            return;
        }
        if (teams()) {
            // In team games, newcomers join an existing team instead of creating a new entrant.
            smallestTeam().members.add(player.id);
        } else {
            final Entrant entrant = new Entrant(player.id, 0);
            entrant.members.add(player.id);
            order.add(entrant);
        }
    }

    @Override
    public void playerRemoved(final Room.Player player) {
        final Entrant entrant = entrantOf(player.id);
        if (entrant == null) {
            return;
        }
        // The entrant keeps its points while other members remain.
        entrant.members.remove(player.id);
        /* wer mitten im Buzz den Raum verlässt, blockiert nichts mehr */
        if (player.id.equals(buzzPlayer) && phase == Phase.BUZZED) {
            buzzPlayer = null;
            buzzEntrant = null;
            cancel();
            phase = Phase.CLUES;
            if (!paused) {
                clueFrom = ctx.now();
                scheduleTick();
            }
        }
        // An entrant with no members left is removed completely, together with its score.
        if (!entrant.members.isEmpty()) {
            return;
        }
        order.remove(entrant);
        if (entrant.id.equals(buzzEntrant)) {
            buzzPlayer = null;
            buzzEntrant = null;
        }
        // With no entrants left, the game is ended through the context instead of continuing with
        // no one.
        if (order.isEmpty()) {
            cancel();
            ctx.endGame();
        }
    }

    @Override
    public void stop() {
        cancel();
    }

    @Override
    public JSONObject save() throws JSONException {
        final JSONObject out = new JSONObject();
        final JSONArray entrants = new JSONArray();
        for (Entrant entrant : order) {
            // Only points and the right/wrong counters are saved; the streak, fastest buzz and
            // clue sum start again from zero after a restore.
            entrants.put(new JSONObject().put("id", entrant.id).put("team", entrant.team).put("members",
                            new JSONArray(entrant.members)).put("points", entrant.points).put("right", entrant.right)
                    .put("wrong", entrant.wrong));
        }
        // Missing ids are saved as empty strings; restore reads empty strings back as null.
        out.put("order", entrants).put("phase", phase.name()).put("number", number).put("riddle",
                riddle == null ? "" : riddle.id).put("buzzEntrant", buzzEntrant == null ? "" : buzzEntrant).put(
                "buzzPlayer", buzzPlayer == null ? "" : buzzPlayer).put("clock", elapsed()).put("shownAtBuzz",
                shownAtBuzz).put("nobody", nobody).put("gained", gained).put("winner", winner == null ? "" : winner)
                .put("seq", seq).put("elapsed", ctx.now() - startedAt);
        // Remaining wall time, computed the same way as in state().
        out.put("left", paused ? pausedLeft : phaseEnds > 0 ? Math.max(0, phaseEnds - ctx.now()) : 0);
        return out;
    }

    /**
     * Expects a fresh instance with an empty order; the game comes back paused, so the host's next
     * action resumes it.
     */
    void restore(final JSONObject data) throws JSONException {
        final JSONArray entrants = data.getJSONArray("order");
        for (int i = 0; i < entrants.length(); i++) {
            final JSONObject src = entrants.getJSONObject(i);
            final Entrant entrant = new Entrant(src.getString("id"), src.optInt("team"));
            final JSONArray members = src.getJSONArray("members");
            for (int j = 0; j < members.length(); j++) {
                // Members no longer in the room are dropped, and entrants left without members are
                // skipped.
                if (ctx.player(members.getString(j)) != null) {
                    entrant.members.add(members.getString(j));
                }
            }
            entrant.points = src.optInt("points");
            entrant.right = src.optInt("right");
            entrant.wrong = src.optInt("wrong");
            if (!entrant.members.isEmpty()) {
                order.add(entrant);
            }
        }
        if (order.isEmpty()) {
            // Fails the restore when nobody from the saved game is present.
            throw new JSONException("Niemand mehr da");
        }
        phase = Phase.valueOf(data.getString("phase"));
        number = data.optInt("number");
        riddle = ctx.riddles().byId(data.optString("riddle"));
        buzzEntrant = data.optString("buzzEntrant", "");
        buzzPlayer = data.optString("buzzPlayer", "");
        // A buzz whose entrant did not survive the restore is dropped entirely.
        if (buzzEntrant.isEmpty() || byId(buzzEntrant) == null) {
            buzzEntrant = null;
            buzzPlayer = null;
        }
        // Clamped into 0..64 000, so a restored clock never goes past the end of the clues.
        clueDone = Math.min(CLUES_END_MS, Math.max(0, data.optLong("clock")));
        // Clamped into 1..7 so that pointsFor stays in 7..1.
        shownAtBuzz = Math.max(1, Math.min(CLUES, data.optInt("shownAtBuzz", 1)));
        nobody = data.optBoolean("nobody");
        gained = data.optInt("gained");
        winner = data.optString("winner", "");
        if (winner.isEmpty()) {
            winner = null;
        }
        seq = data.optInt("seq");
        // Shifts the start time back by the saved play time, so playedMs continues from where it
        // was.
        startedAt = ctx.now() - data.optLong("elapsed");
        if (phase == Phase.OVER || phase == Phase.EMPTY) {
            return;
        }
        // A saved result screen, or a missing riddle, goes straight to the next riddle, which is
        // then paused; nextRiddle may also end the game.
        if (phase == Phase.RESULT || riddle == null) {
            nextRiddle();
            pause();
            return;
        }
        if ((phase == Phase.BUZZED || phase == Phase.ANSWER) && buzzEntrant == null) {
            /* Buzzer weg, die Uhr läuft wieder */
            phase = Phase.CLUES;
        }
        final long left = data.optLong("left");
        // Only INTRO gets a timer again, between 1 and 3 seconds. Other phases resume from the
        // clue clock or wait for the host.
        pausedLeft = phase == Phase.INTRO ? Math.max(1_000L, Math.min(INTRO_MS, left)) : 0;
        // clueFrom is still 0, so the clue clock stays frozen until resume sets it.
        paused = true;
    }

    @Override
    public JSONObject state(final String playerId, final boolean host) throws JSONException {
        final JSONObject out = new JSONObject();
        final long now = ctx.now();
        out.put("phase", phase.name());
        out.put("rounds", rounds);
        out.put("teams", teams());
        out.put("number", number);
        out.put("paused", paused);
        out.put("left", paused ? pausedLeft : phaseEnds > 0 ? Math.max(0, phaseEnds - now) : 0);

        out.put("introMs", INTRO_MS).put("clueMs", CLUE_MS).put("tailMs", TAIL_MS).put("endMs", CLUES_END_MS).put(
                "resultMs", RESULT_MS);
        out.put("clues", CLUES);
        out.put("elapsed", elapsed());
        // True only while the clue clock is actually counting, so clients can animate it.
        out.put("running", phase == Phase.CLUES && clueFrom > 0 && !paused);
        final int shown = shown();
        out.put("shown", shown);
        out.put("worth", worth());
        out.put("nobody", nobody);
        out.put("gained", gained);
        out.put("startedAt", startedAt);
        out.put("playedMs", now - startedAt);
        out.put("winner", winner == null ? JSONObject.NULL : winner);
        out.put("winners", new JSONArray(winners()));
        out.put("remaining", ctx.riddles().remaining());
        if (last != null) {
            out.put("last", last);
        }
        final Entrant mine = playerId == null ? null : entrantOf(playerId);
        // The host never gets a buzz button, even if they also sit in an entrant.
        out.put("canBuzz", !host && mine != null && phase == Phase.CLUES && !paused);
        if (closePlayer != null) {
            final Room.Player second = ctx.player(closePlayer);
            out.put("close", second == null ? "?" : second.name)
                    .put("closeGap", closeGap())
                    .put("closeMe", playerId != null && playerId.equals(closePlayer));
        }
        if (buzzEntrant != null) {
            final Room.Player first = ctx.player(buzzPlayer);
            out.put("buzz", new JSONObject().put("entrant", buzzEntrant)
                    .put("player", buzzPlayer == null ? JSONObject.NULL : buzzPlayer)
                    .put("name", first == null ? "?" : first.name)
                    .put("mine", mine != null && mine.id.equals(buzzEntrant))
                    .put("me", playerId != null && playerId.equals(buzzPlayer)));
        }
        // Nothing about the riddle is sent in the final states.
        if (riddle != null && phase != Phase.EMPTY && phase != Phase.OVER) {
            final JSONObject riddleOut = new JSONObject();
            if (host) {
                final JSONArray hints = new JSONArray();
                for (int i = 0; i < CLUES; i++) {
                    // Only the host sees the clue texts; clues not yet shown are sent as null in
                    // their slots.
                    hints.put(i < shown ? riddle.clues.get(i) : JSONObject.NULL);
                }
                riddleOut.put("hints", hints);
            }
            // The answer is added only once it has been revealed.
            if (phase == Phase.ANSWER || phase == Phase.RESULT) {
                riddleOut.put("name", riddle.answer)
                        .put("also", new JSONArray(riddle.also))
                        .put("info", riddle.info)
                        .put("category", riddle.category);
            }
            out.put("riddle", riddleOut);
        }
        final JSONArray scores = new JSONArray();
        for (Entrant entrant : order) {
            final JSONArray members = new JSONArray();
            final StringBuilder names = new StringBuilder();
            for (String memberId : entrant.members) {
                final Room.Player member = ctx.player(memberId);
                if (member != null) {
                    members.put(new JSONObject().put("id", member.id).put("name", member.name).put("color",
                            member.color).put("avatar", member.avatar));
                    if (names.length() > 0) {
                        names.append(" & ");
                    }
                    names.append(member.name);
                }
            }
            final JSONObject score = new JSONObject().put("id", entrant.id).put("team", entrant.team).put("points",
                            entrant.points).put("right", entrant.right).put("wrong", entrant.wrong).put("members",
                            members).put("bestStreak", entrant.bestStreak).put("fastMs", entrant.fastMs)
                    .put("avgClue", entrant.right == 0
                            ? 0.0
                            : (double) entrant.clueSum / entrant.right);
            if (entrant.team > 0) {
                score.put("name", "Team " + entrant.team)
                        .put("names", names.toString())
                        .put("color", 100 + entrant.team)
                        .put("avatar", String.valueOf(entrant.team));
            } else {
                // A solo entrant's id is the player id, so the player supplies the name, colour
                // and avatar.
                final Room.Player solo = ctx.player(entrant.id);
                score.put("name", solo == null ? "?" : solo.name)
                        .put("names", solo == null ? "?" : solo.name)
                        .put("color", solo == null ? 0 : solo.color)
                        .put("avatar", solo == null ? "" : solo.avatar);
            }
            scores.put(score);
        }
        out.put("scores", scores);
        return out;
    }

    /** Wer steht am Ende ganz oben — bei Gleichstand mehrere. */
    private List<String> winners() {
        final List<String> out = new ArrayList<>();
        if (winner == null) {
            return out;
        }
        // Reads the points of the recorded winner and collects every entrant with the same total.
        // With points 9, 9 and 4, the first two are listed.
        int top = Integer.MIN_VALUE;
        for (Entrant entrant : order) {
            if (entrant.id.equals(winner)) {
                top = entrant.points;
            }
        }
        for (Entrant entrant : order) {
            if (entrant.points == top) {
                out.add(entrant.id);
            }
        }
        return out;
    }
}
