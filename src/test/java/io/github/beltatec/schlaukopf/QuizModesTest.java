/*
 * Drives each quiz mode through its phases the way the TV and the phones do. The TV sends start,
 * reveal and correct through f.host, and phones buzz through f.act. Time moves only through
 * f.clock.advance, so each timed phase change happens exactly when the test advances by that
 * mode's own constant. game() picks the game object out of a state, and row() picks a player's
 * score row. The last test builds a second Fixture over the same folder and checks that players
 * and a running game come back, with the game paused.
 */
package io.github.beltatec.schlaukopf;

import static io.github.beltatec.schlaukopf.Fixture.game;
import static io.github.beltatec.schlaukopf.Fixture.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Der Fernseher startet und spielt über /api/host, die Handys buzzern über /api/action, wie tv.js und phone.js. */
public class QuizModesTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void wissensrouletteStartsOnlyWithPlayersAndScoresARevealedRightAnswer() throws Exception {
        Fixture.content(dir.getRoot());
        Fixture f = new Fixture(dir.getRoot());
        // With no players, start is refused with a reason and the reply carries a null game.
        JSONObject refused = f.host("start", new JSONObject().put("mode", "reihum").put("settings", new JSONObject()));
        assertFalse(refused.getBoolean("ok"));
        assertEquals("Erst muss mindestens ein Spieler mitmachen", refused.getString("why"));
        assertTrue(refused.isNull("game"));

        f.join("anna0001", "Anna");
        // Reihum opens in SPIN. Advancing by exactly TurnQuiz.SPIN_MS moves it to QUESTION with a
        // question text.
        assertEquals("SPIN", f.start("reihum", new JSONObject().put("target", 10).put("timer", true)).getString("phase"));
        f.clock.advance(TurnQuiz.SPIN_MS);
        JSONObject g = game(f.tv());
        assertEquals("QUESTION", g.getString("phase"));
        assertTrue(g.getJSONObject("question").has("text"));

        // Reveal moves QUESTION to ANSWER and adds the answer. Correct then moves to RESULT and
        // gives Anna, the only player, 1 point.
        g = game(f.host("reveal", new JSONObject()));
        assertEquals("ANSWER", g.getString("phase"));
        assertTrue(g.getJSONObject("question").has("answer"));
        g = game(f.host("correct", new JSONObject()));
        assertEquals("RESULT", g.getString("phase"));
        assertTrue(g.getJSONObject("last").getBoolean("right"));
        assertEquals(1, row(g, "anna0001").getInt("points"));
    }

    @Test
    public void schnappschussBuzzRevealCorrectScoresTheBuzzer() throws Exception {
        Fixture f = Fixture.withAnnaAndBen(dir.getRoot());
        // Wer-ist-das opens in COUNTDOWN and switches to SHOW after WhoIsIt.COUNTDOWN_MS. The
        // shown person's image must be served under /person/.
        assertEquals("COUNTDOWN", f.start("wer-ist-das", new JSONObject().put("reveal", "direct")).getString("phase"));
        f.clock.advance(WhoIsIt.COUNTDOWN_MS);
        JSONObject g = game(f.tv());
        assertEquals("SHOW", g.getString("phase"));
        assertNotEquals("Nicht gefunden", f.text("/person/" + g.getJSONObject("person").getString("image")));

        // Ben's buzz turns SHOW into BUZZED and records him as the buzzer. The later correct
        // scores only him: Ben 1, Anna 0.
        assertTrue(f.act("ben00002", "buzz", new JSONObject()).getBoolean("ok"));
        g = game(f.tv());
        assertEquals("BUZZED", g.getString("phase"));
        assertEquals("ben00002", g.getJSONObject("buzz").getString("player"));
        g = game(f.host("reveal", new JSONObject()));
        assertTrue(g.getJSONObject("person").has("name"));
        g = game(f.host("correct", new JSONObject()));
        assertEquals("RESULT", g.getString("phase"));
        assertEquals(1, row(g, "ben00002").getInt("points"));
        assertEquals(0, row(g, "anna0001").getInt("points"));
    }

    @Test
    public void inkognitoBuzzAfterTwoCluesIsWorthSixPoints() throws Exception {
        Fixture f = Fixture.withAnnaAndBen(dir.getRoot());
        assertEquals("INTRO", f.start("inkognito", new JSONObject().put("rounds", 3)).getString("phase"));
        // INTRO_MS plus one CLUE_MS leaves two clues open: hints 0 and 1 are set, hint 2 is still
        // null, and the riddle is worth 6.
        f.clock.advance(Incognito.INTRO_MS + Incognito.CLUE_MS);
        JSONObject g = game(f.tv());
        assertEquals("CLUES", g.getString("phase"));
        JSONArray hints = g.getJSONObject("riddle").getJSONArray("hints");
        assertFalse(hints.isNull(1));
        assertTrue(hints.isNull(2));
        assertEquals(6, g.getInt("worth"));

        assertTrue(f.act("anna0001", "buzz", new JSONObject()).getBoolean("ok"));
        assertEquals("BUZZED", game(f.tv()).getString("phase"));
        g = game(f.host("reveal", new JSONObject()));
        assertTrue(g.getJSONObject("riddle").has("name"));
        g = game(f.host("correct", new JSONObject()));
        assertEquals("RESULT", g.getString("phase"));
        // Anna buzzed while the riddle was worth 6, and correct awards exactly those 6 points.
        assertEquals(6, row(g, "anna0001").getInt("points"));
    }

    @Test
    public void aRoomBuiltAgainBringsBackPlayersAndTheGamePaused() throws Exception {
        Fixture f = Fixture.withAnnaAndBen(dir.getRoot());
        f.start("reihum", new JSONObject());
        f.clock.advance(TurnQuiz.SPIN_MS);
        String question = game(f.tv()).getJSONObject("question").getString("id");

        // A new Fixture over the same folder is built like a restart. It lists the players in join
        // order and restores the same mode, phase and question, with the game paused.
        JSONObject tv = new Fixture(dir.getRoot()).tv();
        assertEquals(2, tv.getJSONArray("players").length());
        assertEquals("Anna", tv.getJSONArray("players").getJSONObject(0).getString("name"));
        JSONObject g = game(tv);
        assertEquals("reihum", g.getString("mode"));
        assertEquals("QUESTION", g.getString("phase"));
        assertTrue(g.getBoolean("paused"));
        assertEquals(question, g.getJSONObject("question").getString("id"));
    }
}
