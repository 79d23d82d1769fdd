package io.github.beltatec.schlaukopf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Ein gespeicherter Party-Abend kommt mit dem Raum zurück. */
public class PartyRestoreTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private Room again;

    /** Ein Raum, der einen Party-Abend mit Anna und Ben in dieser Phase gespeichert hat. */
    private JSONObject restored(JSONObject party) throws Exception {
        JSONArray units = new JSONArray();
        for (String id : new String[] {"anna0001", "ben00002"}) {
            units.put(new JSONObject().put("id", id).put("members", new JSONArray().put(id))
                    .put("step", 10).put("top", true));
        }
        if (!party.has("units")) party.put("units", units);
        party.put("order", new JSONArray().put("anna0001").put("ben00002"))
                .put("rounds", 2).put("round", 2);
        JSONObject room = new JSONObject()
                .put("players", new JSONArray()
                        .put(new JSONObject().put("id", "anna0001").put("name", "Anna"))
                        .put(new JSONObject().put("id", "ben00002").put("name", "Ben")))
                .put("game", new JSONObject().put("mode", "party").put("settings", new JSONObject())
                        .put("state", party));
        Storage storage = new Storage(dir.getRoot());
        storage.write(Room.FILE, room.toString());
        Random random = new Random(1);
        again = new Room(new ManualScheduler(), new QuestionBank(storage, random),
                new Stats(storage), random, storage);
        return again.state(null, true).getJSONObject("game");
    }

    @Test
    public void tiebreakDecidesAmongTheTiedOnly() throws Exception {
        JSONObject game = restored(new JSONObject().put("phase", "TIEBREAK")
                .put("tie", new JSONArray().put("ben00002")));
        assertEquals("OVER", game.getString("phase"));
        assertEquals("ben00002", game.getString("winner"));
    }

    @Test
    public void verdictWithNobodyOnTurnGoesToTheLastTurn() throws Exception {
        JSONObject game = restored(new JSONObject().put("phase", "VERDICT").put("turn", 5)
                .put("left", 2000));
        assertEquals("VERDICT", game.getString("phase"));
        assertTrue(game.getBoolean("paused"));
        assertEquals("ben00002", game.getJSONObject("finale").getString("turn"));
    }

    @Test
    public void aPausedEveningTakesNeitherAJokerTargetNorALadderChoice() throws Exception {
        JSONArray units = new JSONArray()
                .put(new JSONObject().put("id", "anna0001").put("members", new JSONArray().put("anna0001"))
                        .put("played", "DUEL"))
                .put(new JSONObject().put("id", "ben00002").put("members", new JSONArray().put("ben00002")));
        JSONObject game = restored(new JSONObject().put("phase", "CHOOSE").put("units", units).put("left", 5000));
        assertTrue(game.getBoolean("paused"));
        assertEquals("Pause – gleich geht es weiter",
                again.playerAction("anna0001", "choose", new JSONObject().put("target", "ben00002")));
        assertEquals("CHOOSE", again.state(null, true).getJSONObject("game").getString("phase"));

        JSONObject question = new JSONObject().put("kind", "choice").put("source", "finale").put("id", "f1")
                .put("text", "?").put("options", new JSONArray().put("A").put("B")).put("correct", 0);
        game = restored(new JSONObject().put("phase", "ASK").put("question", question).put("turn", 0)
                .put("left", 5000));
        assertTrue(game.getBoolean("paused"));
        assertEquals("Pause – gleich geht es weiter",
                again.playerAction("anna0001", "answer", new JSONObject().put("choice", 0)));
        assertEquals("ASK", again.state(null, true).getJSONObject("game").getString("phase"));
    }
}
