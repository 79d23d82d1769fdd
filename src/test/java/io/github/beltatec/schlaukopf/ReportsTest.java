/*
 * Checks the TV's overview at /api/info and the report flow. /api/info with a wrong key answers ok
 * false with a reason. Without a key it carries no bank. With Fixture.KEY it carries bank and
 * chronicle. The second test reports the current question and rates its replacement. It then
 * checks that /gemeldet, /api/reported and /api/info list the reported question until the TV
 * unreports it.
 */
package io.github.beltatec.schlaukopf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Die Übersicht des Fernsehers (/api/info) und die Seite /gemeldet. */
public class ReportsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void infoOnlyForTheTv() throws Exception {
        Fixture f = new Fixture(dir.getRoot());
        JSONObject refused = f.get("/api/info?k=falsch");
        assertFalse(refused.getBoolean("ok"));
        assertEquals("Nur der Fernseher darf das", refused.getString("why"));
        // With no key at all, the test only checks that the bank is left out.
        assertFalse(f.get("/api/info").has("bank"));

        JSONObject info = f.get("/api/info?k=" + Fixture.KEY);
        assertTrue(info.has("bank"));
        assertTrue(info.has("chronicle"));
    }

    @Test
    public void reportedQuestionShowsOnTheReportPageUntilUnreported() throws Exception {
        Fixture.content(dir.getRoot());
        Fixture f = new Fixture(dir.getRoot());
        f.join("anna0001", "Anna");
        assertTrue(f.host("start", new JSONObject().put("mode", "reihum")).getBoolean("ok"));
        f.clock.advance(TurnQuiz.SPIN_MS);
        String id = f.tv().getJSONObject("game").getJSONObject("question").getString("id");
        // Reporting replaces the current question, so the id shown afterwards must differ.
        assertTrue(f.host("report", new JSONObject()).getBoolean("ok"));
        String next = f.tv().getJSONObject("game").getJSONObject("question").getString("id");
        assertFalse(id.equals(next));
        f.host("reveal", new JSONObject());
        // The rating goes to the question now shown, so the feedback entry carries next with hard
        // counted once.
        assertTrue(f.host("rate", new JSONObject().put("level", "hard")).getBoolean("ok"));

        String page = f.text("/gemeldet");
        assertTrue(page.contains("/api/reported"));
        JSONObject reported = f.get("/api/reported");
        JSONObject question = reported.getJSONArray("items").getJSONObject(0);
        assertEquals(id, question.getString("id"));
        assertFalse(question.getString("answer").isEmpty());
        assertTrue(question.has("info"));
        // The reported question shows only in items. The reported lists of all four decks stay
        // empty.
        for (String deck : new String[] {"topics", "places", "riddles", "events"}) {
            assertEquals(deck, 0, reported.getJSONObject(deck).getJSONArray("reported").length());
        }
        JSONObject rated = reported.getJSONArray("feedback").getJSONObject(0);
        assertEquals(next, rated.getString("id"));
        assertEquals(1, rated.getInt("hard"));
        JSONArray info = f.get("/api/info?k=" + Fixture.KEY).getJSONArray("reported");
        assertEquals(id, info.getJSONObject(0).getString("id"));

        // Unreport takes the question id and empties both the report page's items and the list in
        // /api/info.
        assertTrue(f.host("unreport", new JSONObject().put("question", id)).getBoolean("ok"));
        assertEquals(0, f.get("/api/reported").getJSONArray("items").length());
        assertEquals(0, f.get("/api/info?k=" + Fixture.KEY).getJSONArray("reported").length());
    }
}
