package io.github.beltatec.schlaukopf;

import static io.github.beltatec.schlaukopf.Fixture.game;
import static io.github.beltatec.schlaukopf.Fixture.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Listenkönig, Punktlandung, Zeitsprung und der Party-Abend, gespielt über /api/host wie tv.js
 * und über /api/action wie phone.js.
 */
public class ListMapTimelinePartyTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static String other(String id) {
        return id.equals("anna0001") ? "ben00002" : "anna0001";
    }

    @Test
    public void listenkoenigAnswerThenPassDecidesAndRevealsTheTopic() throws Exception {
        Fixture f = Fixture.withAnnaAndBen(dir.getRoot());
        assertEquals("INTRO", f.start("wer-weiss-mehr", new JSONObject().put("topics", 1)).getString("phase"));
        f.clock.advance(WhoKnowsMore.INTRO_MS);
        JSONObject g = game(f.tv());
        assertEquals("TURN", g.getString("phase"));
        String first = g.getString("typing");
        Topics.Topic topic = f.room.topics().byId(g.getJSONObject("topic").getString("id"));

        assertTrue(f.act(first, "answer", new JSONObject().put("text", topic.items.get(0).name)).getBoolean("ok"));
        g = game(f.tv());
        JSONObject item = g.getJSONArray("items").getJSONObject(0);
        assertEquals(topic.items.get(0).name, item.getString("name"));
        assertEquals(first, item.getString("by"));
        assertEquals(other(first), g.getString("typing"));
        assertTrue(g.getBoolean("canReject"));

        assertTrue(f.act(other(first), "pass", new JSONObject()).getBoolean("ok"));
        g = game(f.tv());
        assertEquals("DECIDE", g.getString("phase"));
        assertTrue(g.getBoolean("canAccept"));
        g = game(f.host("skip", new JSONObject()));
        assertEquals("REVEAL", g.getString("phase"));
        assertEquals(1, row(g, first).getInt("place"));
        assertEquals(2, row(g, other(first)).getInt("place"));
        assertEquals("PASS", row(g, other(first)).getString("outKind"));
        assertEquals(topic.info, g.getJSONObject("topic").getString("info"));
        JSONArray items = g.getJSONArray("items");
        assertEquals(topic.items.size(), items.length());
        for (int i = 0; i < items.length(); i++) assertTrue(items.getJSONObject(i).has("name"));
    }

    @Test
    public void punktlandungRevealsWhenAllLockedAndTheSecondSkipMovesOn() throws Exception {
        Fixture f = Fixture.withAnnaAndBen(dir.getRoot());
        f.start("wo-war-das", new JSONObject().put("rounds", 5).put("map", "welt"));
        JSONObject g = game(f.host("skip", new JSONObject()));
        assertEquals("GUESS", g.getString("phase"));
        assertEquals(2, g.getInt("expected"));

        f.act("anna0001", "lock", new JSONObject().put("x", 500).put("y", 200));
        g = game(f.tv());
        assertEquals("GUESS", g.getString("phase"));
        assertEquals(new JSONArray().put("anna0001").toString(), g.getJSONArray("locked").toString());
        f.act("ben00002", "lock", new JSONObject().put("x", 100).put("y", 300));
        g = game(f.tv());
        assertEquals("REVEAL", g.getString("phase"));
        assertTrue(g.getLong("revealLeft") > 0);
        assertTrue(g.getJSONObject("question").has("answer"));
        JSONArray tips = g.getJSONArray("tips");
        assertEquals(2, tips.length());
        for (int i = 0; i < tips.length(); i++) {
            JSONObject tip = tips.getJSONObject(i);
            assertTrue(tip.has("nx") && tip.getDouble("km") >= 0);
            assertEquals(tip.getInt("points"), row(g, tip.getString("player")).getInt("last"));
            assertEquals(tip.getInt("points"), row(g, tip.getString("player")).getInt("points"));
        }

        // Der erste Druck zeigt gleich alles, erst der zweite geht zum nächsten Ort.
        g = game(f.host("skip", new JSONObject()));
        assertEquals("REVEAL", g.getString("phase"));
        assertEquals(0, g.getLong("revealLeft"));
        g = game(f.host("skip", new JSONObject()));
        assertEquals("INTRO", g.getString("phase"));
        assertEquals(2, g.getInt("round"));
    }

    @Test
    public void zeitsprungTheTvPicksMovesAndPlacesACardForThePlayerOnTurn() throws Exception {
        Fixture f = Fixture.withAnnaAndBen(dir.getRoot());
        f.start("zeitsprung", new JSONObject());
        JSONObject g = game(f.host("skip", new JSONObject()));
        assertEquals("PICK", g.getString("phase"));
        String turn = g.getString("turn");
        JSONObject card = g.getJSONArray("pile").getJSONObject(0);
        assertFalse(card.has("year"));

        g = game(f.host("pick", new JSONObject().put("card", card.getString("id"))));
        assertEquals("PLACE", g.getString("phase"));
        assertEquals(card.getString("id"), g.getJSONObject("pick").getString("id"));
        assertEquals(1, g.getInt("slot"));
        // Die Karte gehört vor oder hinter die Startkarte.
        boolean before = f.room.events().byId(card.getString("id")).year
                <= g.getJSONArray("timeline").getJSONObject(0).getInt("year");
        if (before) g = game(f.host("move", new JSONObject().put("dir", -1)));
        assertEquals(before ? 0 : 1, g.getInt("slot"));

        g = game(f.host("place", new JSONObject()));
        assertEquals("REVEAL", g.getString("phase"));
        JSONObject reveal = g.getJSONObject("reveal");
        assertTrue(reveal.getBoolean("right"));
        assertTrue(reveal.getJSONObject("card").has("year"));
        assertEquals(2, g.getJSONArray("timeline").length());
        assertEquals(1, row(g, turn).getInt("right"));
        g = game(f.host("skip", new JSONObject()));
        assertEquals("PICK", g.getString("phase"));
        assertEquals(other(turn), g.getString("turn"));
    }

    @Test
    public void aPartyEveningOfTwoRunsThroughItsRoundsToADuelAndEnds() throws Exception {
        Fixture f = Fixture.withAnnaAndBen(dir.getRoot());
        JSONObject g = f.start("party", new JSONObject().put("length", "kurz").put("finale", "duell")
                .put("modes", new JSONArray().put("wo-war-das")));
        assertEquals("WHEEL", g.getString("phase"));
        assertEquals("wo-war-das", g.getJSONObject("current").getString("id"));
        int rounds = g.getInt("rounds");

        // Weiter drückt der Quizmaster: Rad, jede Phase der Runden (an die Punktlandung
        // weitergereicht), Wertung, Aufstellung und jede Frage des Duells. Nur Anna tippt auf die
        // Karte und führt den Abend an; im Duell antwortet nur Ben, der Quizmaster gibt ihm die
        // Antwort, und Ben zweifelt an Annas.
        boolean sub = false, result = false;
        for (int i = 0; i < 500 && !g.getString("phase").equals("OVER"); i++) {
            JSONObject s = g.optJSONObject("sub");
            sub |= s != null && s.getString("mode").equals("wo-war-das");
            result |= g.getString("phase").equals("RESULT") && g.getJSONArray("lines").length() == 2;
            if (s != null && s.getString("phase").equals("GUESS")) {
                f.act("anna0001", "lock", new JSONObject().put("x", 500).put("y", 200));
            }
            if (g.getString("phase").equals("DUEL")) f.act("ben00002", "answer", new JSONObject().put("text", "Ben"));
            if (g.getString("phase").equals("DOUBT")) {
                assertTrue(f.host("flip", new JSONObject().put("unit", "ben00002")).getBoolean("ok"));
                assertTrue(f.act("ben00002", "doubt", new JSONObject().put("coin", true)).getBoolean("ok"));
                g = game(f.tv());
                continue;
            }
            JSONObject res = f.host("skip", new JSONObject());
            assertTrue(g.getString("phase") + ": " + res.optString("why"), res.getBoolean("ok"));
            g = game(res);
        }
        assertTrue(sub && result);
        assertEquals("OVER", g.getString("phase"));
        assertEquals(rounds, g.getInt("round"));
        JSONObject finale = g.getJSONObject("finale");
        assertEquals("duell", finale.getString("kind"));
        assertEquals("anna0001", finale.getString("defender"));
        assertTrue(row(g, "anna0001").getInt("total") > row(g, "ben00002").getInt("total"));
        // Der Herausforderer gewinnt das Duell und damit den Abend, auch im Rückblick.
        assertEquals("ben00002", g.getString("winner"));
        assertEquals(Party.DUEL_GOAL, row(g, "ben00002").getInt("duel"));
        assertEquals(new JSONArray().put("ben00002").put("anna0001").toString(),
                g.getJSONArray("finalOrder").toString());
        JSONArray entrants = f.tv().getJSONObject("recap").getJSONArray("entrants");
        assertEquals(2, entrants.length());
        for (int i = 0; i < 2; i++) {
            JSONObject e = entrants.getJSONObject(i);
            assertEquals(e.getString("id").equals("ben00002") ? 1 : 2, e.getInt("place"));
        }
    }
}
