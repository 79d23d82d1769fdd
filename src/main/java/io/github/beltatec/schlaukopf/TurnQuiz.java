/*
 * Runs a spoken-answer quiz in which the host judges each answer by remote action. start builds
 * the entrants, either single players or teams, shuffles them into a turn order and begins the
 * first turn. Each turn runs through the phases SPIN, QUESTION, ANSWER and RESULT. The timed steps
 * are scheduled through ctx.later and kept in the single task field, which cancel clears before
 * anything new is scheduled. Judging sets RESULT, and advance then moves to the next entrant, the
 * next round or OVER. pause and save keep the remaining time so that resume or restore can
 * continue, and state builds a JSON view for each viewer that hides the question until the viewer
 * may see it.
 */
package io.github.beltatec.schlaukopf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Das Wissensroulette: ein Glücksrad dreht sich, auf Wunsch läuft eine
 * 60-Sekunden-Uhr, die Antwort wird laut gegeben und der Quizmaster wertet
 * mit der Fernbedienung. Gespielt wird reihum (vorher ausgelost) oder im
 * Teamspiel gegeneinander.
 */
final class TurnQuiz implements Mode {
    /**
     * Returned by id() and passed to the statistics when a game starts.
     */
    static final String ID = "reihum";

    /** Wie lange das Rad sich dreht, in Millisekunden. */
    static final long SPIN_MS = 4200L;
    /** Wie lange man antworten darf, in Millisekunden. */
    static final long ANSWER_MS = 60000L;
    /** Wie lange das Ergebnis stehen bleibt, in Millisekunden. */
    static final long RESULT_MS = 4000L;
    /** Jede wievielte Runde eine Bildrunde ist. */
    static final int PICTURE_EVERY = 5;
    static final int MAX_TEAMS = 4;

    /**
     * EMPTY means the bank had no category left to draw from, and OVER is set by finish. Only
     * these two phases make ranking return a list and make pause do nothing.
     */
    enum Phase { SPIN, QUESTION, ANSWER, RESULT, OVER, EMPTY }

    private final Context ctx;
    /**
     * Point threshold, checked only when a full round ends; zero or less turns it off.
     */
    private final int target;
    /**
     * When false, QUESTION has no deadline and lasts until the host reveals the answer.
     */
    private final boolean timer;
    /**
     * Number of rounds to play; zero means no limit.
     */
    private final int turns;
    /**
     * Null means every player plays alone.
     */
    private final JSONArray teamSetup;

    /**
     * Turn order, shuffled once in start; turn is an index into this list.
     */
    private final List<Entrant> order = new ArrayList<>();
    private int turn;
    /**
     * Starts at 1 and goes up each time turn wraps back to 0.
     */
    private int round = 1;
    private int asked;
    private Phase phase = Phase.SPIN;

    private String category;
    private Question question;
    private boolean picture;
    /**
     * Absolute ctx.now() time at which the current timed phase ends, or 0 when no deadline runs;
     * the remaining time reported to clients is derived from it.
     */
    private long phaseEnds;
    /**
     * The one pending callback. Every new schedule goes through cancel first, so at most one
     * callback is pending at a time.
     */
    private Scheduler.Task task;
    private boolean paused;
    /**
     * Time still left when pause was called; resume schedules the next callback with it.
     */
    private long pausedLeft;
    /**
     * Set only when the answer clock runs out, not when the host reveals early.
     */
    private boolean timeUp;
    /**
     * The host's rating of the current question; it allows one rating per question and is reset on
     * each new turn or replacement question.
     */
    private String rated;
    /**
     * level is drawn once per round, and levelRound records which round it belongs to, so all
     * entrants in that round get non-picture questions of the same level.
     */
    private int level;
    private int levelRound;
    /**
     * Result of the latest judgement. flip reads the right flag from it to know what to invert.
     */
    private JSONObject last;
    /**
     * Goes up on every judgement and every flip, so each new result carries a new number.
     */
    private int seq;
    private String winner;
    private long startedAt;
    /**
     * Counts the wheel spins; restore adds one to the saved count.
     */
    private int spins;

    /**
     * A negative turns value is clamped to 0, and an empty team array counts as individual play.
     */
    TurnQuiz(Context ctx, int target, boolean timer, JSONArray teams, int turns) {
        this.ctx = ctx;
        this.target = target;
        this.timer = timer;
        this.turns = Math.max(0, turns);
        this.teamSetup = teams == null || teams.length() <= 0 ? null : teams;
    }

    TurnQuiz(Context ctx, int target, boolean timer, JSONArray teams) {
        this(ctx, target, timer, teams, 0);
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
        // A non-null return is an error message, and null means the game started.
        if (ctx.bank().total() == 0) return "Die Inhalte sind noch nicht geladen. Ist der Fernseher im Internet?";

        List<Room.Player> players = ctx.players();
        if (teams()) {
            // Team number n gets the id "team-n", numbered by position from 1. Single players get
            // team 0, which state uses to tell the two kinds of entrant apart.
            List<List<String>> built = Teams.build(teamSetup, ctx);
            if (built.size() < 2) return "Für ein Teamspiel braucht es mindestens zwei Teams mit Spielern";
            for (List<String> members : built) {
                Entrant entrant = new Entrant("team-" + (order.size() + 1), order.size() + 1);
                entrant.members.addAll(members);
                order.add(entrant);
            }
        } else {
            for (Room.Player player : players) {
                Entrant entrant = new Entrant(player.id, 0);
                entrant.members.add(player.id);
                order.add(entrant);
            }
        }
        // Reihum ist ausgelost, nicht vorgegeben.
        Collections.shuffle(order, ctx.random());

        startedAt = ctx.now();
        // The game start is counted in the statistics only outside party rounds.
        if (!ctx.partyRound()) ctx.stats().gameStarted(ID);
        beginTurn();
        return null;
    }

    /** Wer am wenigsten Mitglieder hat, kriegt den nächsten Spieler. */
    private Entrant smallestTeam() {
        Entrant best = order.get(0);
        for (Entrant entrant : order) {
            if (entrant.members.size() < best.members.size()) best = entrant;
        }
        return best;
    }

    /**
     * Returns null when the player belongs to no entrant.
     */
    private Entrant entrantOf(String player) {
        for (Entrant entrant : order) {
            if (entrant.members.contains(player)) return entrant;
        }
        return null;
    }

    private Entrant byId(String id) {
        for (Entrant entrant : order) {
            if (entrant.id.equals(id)) return entrant;
        }
        return null;
    }

    /** Jede fünfte Runde ist eine Bildrunde. */
    boolean pictureRound() {
        // Rounds 5, 10, 15 and so on are picture rounds; for example, 10 % 5 == 0.
        return round % PICTURE_EVERY == 0;
    }

    // ---- Ablauf -----------------------------------------------------------

    private void cancel() {
        if (task != null) task.cancel();
        task = null;
        phaseEnds = 0;
        paused = false;
    }

    private void beginTurn() {
        // Clears everything left over from the previous turn before a new question is drawn.
        cancel();
        timeUp = false;
        question = null;
        picture = false;
        category = null;
        rated = null;

        // category is set inside the condition. If no picture category exists or its draw gives
        // null, the code falls through to a normal question.
        if (pictureRound() && (category = ctx.bank().randomCategory(true)) != null) {
            question = ctx.bank().draw(category, true);
            picture = true;
        }
        if (question == null) {
            // Without any normal category the game cannot go on and stops in EMPTY without
            // scheduling anything.
            if ((category = ctx.bank().randomCategory(false)) == null) {
                phase = Phase.EMPTY;
                return;
            }
            // Ein Level gilt für die ganze Runde.
            if (levelRound != round || level == 0) {
                level = ctx.bank().randomLevel();
                levelRound = round;
            }
            question = ctx.bank().draw(category, false, level);
        }

        spins++;
        phase = Phase.SPIN;
        phaseEnds = ctx.now() + SPIN_MS;
        // After SPIN_MS the wheel stops and showQuestion reveals the question.
        task = ctx.later(this::showQuestion, SPIN_MS);
    }

    private void showQuestion() {
        // Ignores a callback that arrives after the phase has already moved on.
        if (phase != Phase.SPIN) return;
        phase = Phase.QUESTION;
        startClock();
    }

    private void startClock() {
        cancel();
        // Without the timer, cancel has already set phaseEnds to 0, so the remaining time reads as
        // 0.
        if (!timer) return;
        phaseEnds = ctx.now() + ANSWER_MS;
        task = ctx.later(this::timeIsUp, ANSWER_MS);
    }

    private void timeIsUp() {
        // Ignores the callback if the host revealed the answer first.
        if (phase != Phase.QUESTION) return;
        cancel();
        timeUp = true;
        phase = Phase.ANSWER;
    }

    private void judge(boolean right) {
        // Scores the entrant whose turn it is, counting per category index. The streak values from
        // before the answer are kept so that flip can undo this judgement.
        Entrant entrant = order.get(turn);
        int index = Category.index(category);
        entrant.asked[index]++;
        asked++;
        // For example, with streak 3 and bestStreak 3, a right answer gives 4 and 4, and a flip to
        // wrong gives streak 0 and bestStreak max(3, 0) = 3 again.
        entrant.streakBefore = entrant.streak;
        entrant.bestBefore = entrant.bestStreak;
        if (right) {
            entrant.correct[index]++;
            entrant.points++;
            entrant.streak++;
            entrant.bestStreak = Math.max(entrant.bestStreak, entrant.streak);
        } else {
            entrant.streak = 0;
        }
        ctx.stats().answered(category, right);
        ctx.stats().feedback().answered(question.id, right);
        try {
            last = new JSONObject().put("seq", ++seq).put("player", entrant.id).put("right", right);
        } catch (JSONException ignored) {
            // Kann bei diesen Werten nicht auftreten.
        }
        // Stops the answer clock, if one is still running, before the result timer is scheduled.
        cancel();
        phase = Phase.RESULT;
        // Danach rückt der nächste Spieler von selbst nach.
        phaseEnds = ctx.now() + RESULT_MS;
        task = ctx.later(this::advance, RESULT_MS);
    }

    /** Die Antwort war doch anders. */
    private void flip() {
        // Inverts the last judgement for the current entrant, adjusting correct and points by one
        // each way. It rebuilds the streak from the snapshots taken in judge, so flipping twice
        // returns to the first result. asked and the statistics calls are left as they were.
        Entrant entrant = order.get(turn);
        int index = Category.index(category);
        boolean right = !last.optBoolean("right");
        entrant.correct[index] += right ? 1 : -1;
        entrant.points += right ? 1 : -1;
        entrant.streak = right ? entrant.streakBefore + 1 : 0;
        entrant.bestStreak = Math.max(entrant.bestBefore, entrant.streak);
        try {
            last = new JSONObject().put("seq", ++seq).put("player", entrant.id).put("right", right)
                    .put("flipped", true);
        } catch (JSONException ignored) {
            // Kann bei diesen Werten nicht auftreten.
        }
        // Restarts the full RESULT_MS, so the corrected result stays on screen for the whole time
        // again.
        cancel();
        // Das korrigierte Ergebnis bleibt wieder kurz stehen.
        phaseEnds = ctx.now() + RESULT_MS;
        task = ctx.later(this::advance, RESULT_MS);
    }

    private void advance() {
        // With three entrants and turn 2, ++turn gives 3, so turn goes back to 0 and round goes
        // up. The target is checked only at this point, so every entrant gets the same number of
        // turns.
        if (++turn >= order.size()) {
            turn = 0;
            round++;
            if (targetReached()) {
                finish();
                return;
            }
        }
        // Mit fester Rundenzahl endet das Spiel nach der letzten Runde.
        if (turns > 0 && round > turns) {
            finish();
            return;
        }
        beginTurn();
    }

    @Override
    public String progress() {
        // With turns 3 and four entrants, round 2 and turn 1 give total 12 and done 5, so the
        // result is "Frage 6/12". min keeps the number from going past the total.
        if (turns <= 0 || order.isEmpty()) return null;
        int total = turns * order.size();
        int done = (round - 1) * order.size() + turn;
        return "Frage " + Math.min(total, done + 1) + "/" + total;
    }

    private boolean targetReached() {
        if (target <= 0) return false;
        for (Entrant entrant : order) {
            if (entrant.points >= target) return true;
        }
        return false;
    }

    private void finish() {
        cancel();
        // A strict comparison is used, so a tie goes to the entrant earliest in order; winners()
        // then collects everyone with that same score.
        Entrant best = order.get(0);
        for (Entrant entrant : order) {
            if (entrant.points > best.points) best = entrant;
        }
        winner = best.id;
        phase = Phase.OVER;
    }

    @Override
    public List<Mode.Rank> ranking() {
        // There is no ranking while the game is still running.
        if (phase != Phase.OVER && phase != Phase.EMPTY) return null;
        List<String> ids = new ArrayList<>();
        List<Integer> score = new ArrayList<>();
        for (Entrant entrant : order) {
            ids.add(entrant.id);
            score.add(entrant.points);
        }
        return Mode.Rank.byPoints(ids, score, "richtig", "richtig");
    }

    // ---- Aktionen ---------------------------------------------------------

    private void report() {
        // A picture question is replaced by another picture question drawn with level 0, and a
        // normal one by a question of the same level. If that fails it tries a normal question,
        // and if nothing is left it starts a fresh spin.
        ctx.bank().report(question.id);
        // Ersatzfrage aus derselben Kategorie; ohne Ersatz beginnt der Zug neu.
        Question next = ctx.bank().draw(category, picture, picture ? 0 : level);
        if (next == null) next = ctx.bank().draw(category, false, level);
        if (next == null) {
            beginTurn();
            return;
        }
        question = next;
        // Takes the picture flag from the question itself, since the fallback draw may not be a
        // picture.
        picture = next.hasImage();
        rated = null;
        timeUp = false;
        phase = Phase.QUESTION;
        // The replacement question gets a full new answer clock.
        startClock();
    }

    private void pause() {
        // Does nothing when already paused or when the game has ended. ANSWER has no deadline, so
        // pausing it stores 0.
        if (paused || phase == Phase.OVER || phase == Phase.EMPTY) return;
        pausedLeft = phaseEnds > 0 ? Math.max(0, phaseEnds - ctx.now()) : 0;
        if (task != null) task.cancel();
        task = null;
        paused = true;
    }

    /**
     * Schedules again the callback that belongs to the current phase. ANSWER and a QUESTION
     * without timer have no deadline.
     */
    private void resume() {
        if (!paused) return;
        paused = false;
        if (phase == Phase.SPIN) {
            phaseEnds = ctx.now() + pausedLeft;
            task = ctx.later(this::showQuestion, pausedLeft);
        } else if (phase == Phase.RESULT) {
            phaseEnds = ctx.now() + pausedLeft;
            task = ctx.later(this::advance, pausedLeft);
        } else if (phase == Phase.QUESTION && timer) {
            phaseEnds = ctx.now() + pausedLeft;
            task = ctx.later(this::timeIsUp, pausedLeft);
        } else {
            phaseEnds = 0;
        }
    }

    @Override
    public String hostAction(String action, JSONObject params) {
        // Pausing is the only action that does not resume first.
        if (action.equals("pause")) {
            pause();
            return null;
        }
        // Alle anderen Aktionen heben die Pause auf.
        resume();
        switch (action) {
            case "skip":
                // In RESULT, skip moves on at once; in SPIN it stops the wheel early. showQuestion
                // then calls cancel, which drops the pending spin callback.
                if (phase == Phase.RESULT) {
                    advance();
                    return null;
                }
                if (phase != Phase.SPIN) return "Gerade nicht möglich";
                showQuestion();
                return null;
            case "report":
                if (phase != Phase.QUESTION && phase != Phase.ANSWER) return "Gerade nicht möglich";
                report();
                return null;
            case "resume":
                // The resume above already did the work.
                return null;
            case "rate":
                return rate(params);
            case "reveal":
                if (phase != Phase.QUESTION) return "Gerade nicht möglich";
                // Revealing early stops the clock and leaves timeUp false.
                cancel();
                phase = Phase.ANSWER;
                return null;
            case "flip":
                if (phase != Phase.RESULT || last == null || paused) return "Gerade nicht möglich";
                flip();
                return null;
            case "correct":
            case "wrong":
                // A judgement needs the answer revealed, either by the host or because time ran
                // out.
                if (phase != Phase.ANSWER) return "Erst die Antwort aufdecken";
                judge(action.equals("correct"));
                return null;
            default:
                return "Unbekannte Aktion";
        }
    }

    private String rate(JSONObject params) {
        // A missing level becomes an empty string and is rejected like any other unknown rating.
        String rating = params.optString("level");
        if (!rating.equals("easy") && !rating.equals("hard")) return "Unbekannte Bewertung";
        if (question == null || (phase != Phase.ANSWER && phase != Phase.RESULT)) return "Erst die Antwort aufdecken";
        if (rated != null) return "Diese Frage ist schon bewertet";
        rated = rating;
        ctx.stats().feedback().rate(question.id, rating);
        return null;
    }

    @Override
    public String playerAction(Room.Player player, String action, JSONObject params) {
        // Players never act in this mode, so every player action is refused.
        return "Beim Wissensroulette antwortest du laut, der Quizmaster wertet mit der Fernbedienung";
    }

    // ---- Leben im Raum ----------------------------------------------------

    @Override
    public void playerJoined(Room.Player player) {
        // Players who are already placed, for example on rejoining, are ignored. In teams they
        // join the smallest team; alone they are added at the end of the order.
        if (entrantOf(player.id) != null) return;
        if (teams()) {
            smallestTeam().members.add(player.id);
        } else {
            Entrant entrant = new Entrant(player.id, 0);
            entrant.members.add(player.id);
            order.add(entrant);
        }
    }

    @Override
    public void playerRemoved(Room.Player player) {
        // The entrant stays in the game as long as it has any member left.
        Entrant entrant = entrantOf(player.id);
        if (entrant == null) return;
        entrant.members.remove(player.id);
        if (!entrant.members.isEmpty()) return;

        int index = order.indexOf(entrant);
        boolean wasTurn = index == turn;
        order.remove(index);
        if (order.isEmpty()) {
            cancel();
            ctx.endGame();
            return;
        }
        // Keeps turn on the same entrant. For example, with order A, B, C and turn 2 (C), removing
        // A leaves turn 1, which is still C.
        if (index < turn) turn--;
        // When the game is over, only the index needs to stay valid.
        if (phase == Phase.OVER || phase == Phase.EMPTY) {
            if (turn >= order.size()) turn = 0;
            return;
        }
        // If the removed entrant was on turn, the next entrant now sits at the same index, so the
        // turn begins without an increment. It wraps into a new round only if the removed entrant
        // was the last. The target is not checked on this path.
        if (!wasTurn) return;
        // beginTurn clears paused through cancel, so a pause that was active is set again
        // afterwards.
        boolean wasPaused = paused;
        if (turn >= order.size()) {
            turn = 0;
            round++;
        }
        if (turns > 0 && round > turns) {
            finish();
            return;
        }
        beginTurn();
        if (wasPaused) pause();
    }

    @Override
    public void stop() {
        cancel();
    }

    @Override
    public JSONObject save() throws JSONException {
        JSONObject data = new JSONObject();
        JSONArray order = new JSONArray();
        for (Entrant entrant : this.order) {
            JSONArray asked = new JSONArray();
            JSONArray correct = new JSONArray();
            for (int i = 0; i < Category.ALL.size(); i++) {
                asked.put(entrant.asked[i]);
                correct.put(entrant.correct[i]);
            }
            order.put(new JSONObject().put("id", entrant.id).put("team", entrant.team)
                    .put("members", new JSONArray(entrant.members)).put("points", entrant.points)
                    .put("asked", asked).put("correct", correct)
                    .put("streak", entrant.streak).put("bestStreak", entrant.bestStreak));
        }
        data.put("order", order);
        data.put("turn", turn).put("round", round).put("asked", asked).put("phase", phase.name());
        data.put("level", level).put("levelRound", levelRound);
        data.put("category", category == null ? "" : category)
                .put("question", question == null ? "" : question.id)
                .put("timeUp", timeUp).put("winner", winner == null ? "" : winner)
                .put("elapsed", ctx.now() - startedAt).put("seq", seq)
                .put("spins", spins)
                .put("left", paused ? pausedLeft : (phaseEnds > 0 ? Math.max(0, phaseEnds - ctx.now()) : 0));
        return data;
    }

    /**
     * Members who are no longer in the room are dropped, entrants left without members are dropped
     * too, and if nobody remains it throws.
     */
    void restore(JSONObject data) throws JSONException {
        JSONArray order = data.getJSONArray("order");
        for (int i = 0; i < order.length(); i++) {
            JSONObject o = order.getJSONObject(i);
            Entrant entrant = new Entrant(o.getString("id"), o.optInt("team"));
            JSONArray members = o.getJSONArray("members");
            for (int j = 0; j < members.length(); j++) {
                if (ctx.player(members.getString(j)) != null) entrant.members.add(members.getString(j));
            }
            entrant.points = o.optInt("points");
            entrant.streak = o.optInt("streak");
            entrant.bestStreak = o.optInt("bestStreak");
            JSONArray asked = o.getJSONArray("asked");
            JSONArray correct = o.getJSONArray("correct");
            // Bounded by both the current category count and the saved array length, so saved
            // arrays of a different size load without an index error.
            for (int k = 0; k < Category.ALL.size() && k < asked.length(); k++) {
                entrant.asked[k] = asked.optInt(k);
                entrant.correct[k] = correct.optInt(k);
            }
            if (!entrant.members.isEmpty()) this.order.add(entrant);
        }
        if (this.order.isEmpty()) throw new JSONException("Niemand mehr da");

        // Clamped so that turn still points into the order when entrants were dropped.
        turn = Math.min(data.optInt("turn"), this.order.size() - 1);
        round = Math.max(1, data.optInt("round", 1));
        level = data.optInt("level");
        levelRound = data.optInt("levelRound");
        asked = data.optInt("asked");
        phase = Phase.valueOf(data.getString("phase"));
        category = data.optString("category", "");
        if (category.isEmpty()) category = null;
        // The question is looked up by id and may be null; that case leads to a fresh turn further
        // down.
        question = ctx.bank().byId(data.optString("question"));
        picture = question != null && question.hasImage();
        timeUp = data.optBoolean("timeUp");
        winner = data.optString("winner", "");
        if (winner.isEmpty()) winner = null;
        startedAt = ctx.now() - data.optLong("elapsed");
        seq = data.optInt("seq");
        spins = data.optInt("spins") + 1;

        // In RESULT the judgement is already counted, so it moves to the next turn and pauses
        // there. If advance finishes the game, pause does nothing because the phase is OVER.
        if (phase == Phase.RESULT) {
            advance();
            pause();
        } else if (phase != Phase.SPIN && phase != Phase.QUESTION && phase != Phase.ANSWER) {
            // Spiel vorbei oder keine Fragen mehr: es läuft nichts weiter.
        } else if (question == null || category == null) {
            beginTurn();
            pause();
        } else {
            // Otherwise the game stays in the saved phase, paused until the host's next non-pause
            // action. SPIN time is clamped between 1000 ms and SPIN_MS, so 200 becomes 1000 and
            // 9000 becomes 4200. A timed QUESTION gets at least 1000 ms, and ANSWER gets 0.
            long left = data.optLong("left");
            pausedLeft = phase == Phase.SPIN ? Math.max(1000, Math.min(SPIN_MS, left))
                    : phase == Phase.QUESTION && timer ? Math.max(1000, left) : 0;
            paused = true;
        }
    }

    // ---- Fernseher --------------------------------------------------------

    @Override
    public JSONObject state(String player, boolean host) throws JSONException {
        JSONObject s = new JSONObject();
        long now = ctx.now();
        // turn is clamped so the lookup cannot go past the end of the order.
        Entrant turnEntrant = order.isEmpty() ? null : order.get(Math.min(turn, order.size() - 1));

        s.put("phase", phase.name());
        s.put("round", round);
        s.put("target", target);
        s.put("timer", timer);
        s.put("teams", teams());
        boolean pictures = ctx.bank().remainingPictures() > 0;
        s.put("pictures", pictures);
        // Shows a picture round only if the current question is a picture or pictures are still
        // left to draw.
        s.put("pictureRound", pictureRound() && (picture || pictures));
        s.put("pictureEvery", PICTURE_EVERY);
        s.put("asked", asked);
        s.put("spin", spins);
        s.put("startedAt", startedAt);
        s.put("elapsed", now - startedAt);
        s.put("turn", turnEntrant == null ? JSONObject.NULL : turnEntrant.id);
        s.put("category", category == null ? JSONObject.NULL : category);
        s.put("picture", picture);
        s.put("paused", paused);
        s.put("rated", rated == null ? JSONObject.NULL : rated);
        s.put("left", paused ? pausedLeft : (phaseEnds > 0 ? Math.max(0, phaseEnds - now) : 0));
        s.put("timeUp", timeUp);
        s.put("winner", winner == null ? JSONObject.NULL : winner);
        s.put("winners", new JSONArray(winners()));
        s.put("remaining", ctx.bank().remaining());
        if (last != null) s.put("last", last);

        // True when the viewer is a member of the entrant whose turn it is.
        boolean own = turnEntrant != null && turnEntrant.members.contains(player);
        boolean open = phase == Phase.QUESTION || phase == Phase.ANSWER || phase == Phase.RESULT;
        boolean revealed = phase == Phase.ANSWER || phase == Phase.RESULT;
        // While the question is open, the host and the entrant on turn see the text. After the
        // reveal everyone sees it, together with the answer, the info and any image credit. During
        // SPIN nobody sees the question, not even the host.
        if (question != null && open && (host || own || revealed)) {
            JSONObject q = new JSONObject().put("id", question.id).put("text", question.text);
            if (question.hasImage()) q.put("image", question.image);
            if (revealed) {
                q.put("answer", question.answer).put("info", question.info);
                if (question.hasImage()) q.put("credit", question.credit);
            }
            s.put("question", q);
        }

        JSONArray scores = new JSONArray();
        for (Entrant entrant : order) {
            JSONArray categories = new JSONArray();
            for (int i = 0; i < Category.ALL.size(); i++) {
                categories.put(new JSONObject().put("id", Category.ALL.get(i).id)
                        .put("asked", entrant.asked[i]).put("correct", entrant.correct[i]));
            }
            // Ein Team ist eine Nummer, die Namen sagen, wer es stellt.
            JSONArray members = new JSONArray();
            StringBuilder names = new StringBuilder();
            for (String id : entrant.members) {
                Room.Player p = ctx.player(id);
                // Members who have left the room are skipped in both the list and the names.
                if (p == null) continue;
                members.put(new JSONObject().put("id", p.id).put("name", p.name)
                        .put("color", p.color).put("avatar", p.avatar));
                if (names.length() > 0) names.append(" & ");
                names.append(p.name);
            }
            JSONObject record = new JSONObject().put("id", entrant.id).put("team", entrant.team)
                    .put("points", entrant.points).put("bestStreak", entrant.bestStreak)
                    .put("categories", categories).put("members", members);
            // A team is shown as "Team n" with colour 100 + n and the digit as its avatar. A
            // single player is looked up by the entrant id, and "?" is shown if that player is
            // gone.
            if (entrant.team > 0) {
                record.put("name", "Team " + entrant.team).put("names", names.toString())
                        .put("color", 100 + entrant.team).put("avatar", String.valueOf(entrant.team));
            } else {
                Room.Player p = ctx.player(entrant.id);
                record.put("name", p == null ? "?" : p.name)
                        .put("names", p == null ? "?" : p.name)
                        .put("color", p == null ? 0 : p.color)
                        .put("avatar", p == null ? "" : p.avatar);
            }
            scores.put(record);
        }
        s.put("scores", scores);
        return s;
    }

    /**
     * Returns every entrant with the winner's score. For example, with A 5, B 5 and C 3 and winner
     * A, it returns A and B.
     */
    private List<String> winners() {
        List<String> winners = new ArrayList<>();
        if (winner == null) return winners;
        int best = Integer.MIN_VALUE;
        for (Entrant e : order) {
            if (e.id.equals(winner)) best = e.points;
        }
        for (Entrant e : order) {
            if (e.points == best) winners.add(e.id);
        }
        return winners;
    }

    /** Ein Mitspieler oder, im Teamspiel, ein ganzes Team. */
    static final class Entrant {
        final String id;
        final int team;
        final List<String> members = new ArrayList<>();
        int points;
        /**
         * Indexed by Category.index and sized to Category.ALL.
         */
        final int[] asked = new int[Category.ALL.size()];
        final int[] correct = new int[Category.ALL.size()];
        int streak;
        int bestStreak;
        /**
         * Copies of streak and bestStreak made in judge before the answer counts, which flip
         * restores from.
         */
        int streakBefore;
        int bestBefore;

        Entrant(String id, int team) {
            this.id = id;
            this.team = team;
        }
    }
}
