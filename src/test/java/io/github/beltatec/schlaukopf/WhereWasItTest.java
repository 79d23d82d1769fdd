/*
 * Runs one round of the map mode on the bundled world map. The test writes a single place for
 * France with country code FRA and checks that the world, Europe and Germany maps are served with
 * a DEU entry. It then starts one round. Anna locks a point inside France far from the place's
 * centre, and Ben locks one in Germany. Once both have locked, the game is in REVEAL. Anna scores
 * the full 100 at 0 km, and Ben scores less at over 300 km.
 */
package io.github.beltatec.schlaukopf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Punktlandung mit den mitgelieferten Karten und Ländern. */
public class WhereWasItTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void aLockInsideTheSoughtCountryScoresFull() throws Exception {
        // Ein Ort mit Land: die Mitte Frankreichs auf der Weltkarte.
        Storage storage = new Storage(dir.getRoot());
        // Each place gives the question f, the answer a, the centre as lat/lon, and the country
        // code under land, which the inside-country scoring uses.
        storage.write("orte/welt.json", new JSONObject().put("karte", "welt").put("orte", new JSONArray()
                .put(new JSONObject().put("id", "welt-0001").put("f", "Wo liegt Frankreich?")
                        .put("a", "Frankreich").put("lat", 46.6).put("lon", 2.4).put("land", "FRA")))
                .toString());
        // The index names the place files to load. Here it lists only welt.json.
        storage.write("orte/index.json", "{\"version\": 1, \"dateien\": [\"welt.json\"]}");
        Fixture f = new Fixture(dir.getRoot());
        for (String map : new String[] {"welt", "europa", "deutschland"}) {
            assertTrue(map, new JSONObject(f.text("/karte/" + map + ".json")).has("DEU"));
        }
        f.join("anna0001", "Anna");
        f.join("ben00002", "Ben");
        f.host("start", new JSONObject().put("mode", WhereWasIt.ID)
                .put("settings", new JSONObject().put("rounds", 1).put("map", "welt")));
        // After INTRO_MS the phone's question carries the map projection. Its parameters must
        // equal GeoMap.WELT's, so phone and server place taps alike.
        f.clock.advance(WhereWasIt.INTRO_MS);
        JSONObject projection = f.phone("anna0001").getJSONObject("game")
                .getJSONObject("question").getJSONObject("projection");
        assertEquals(GeoMap.WELT.params()[1], projection.getJSONArray("params").getDouble(1), 1e-9);

        // Anna tippt auf Bordeaux (330 km von der Mitte, aber in Frankreich), Ben auf Berlin.
        double[] inside = GeoMap.WELT.toMap(44.84, -0.58), outside = GeoMap.WELT.toMap(52.52, 13.40);
        // Locks are sent in map coordinates made by GeoMap.WELT.toMap from real latitude and
        // longitude.
        f.act("anna0001", "lock", new JSONObject().put("x", inside[0]).put("y", inside[1]));
        f.act("ben00002", "lock", new JSONObject().put("x", outside[0]).put("y", outside[1]));
        JSONObject game = f.tv().getJSONObject("game");
        // No clock advance is needed: the round goes to REVEAL once every player has locked.
        assertEquals("REVEAL", game.getString("phase"));
        assertEquals("FRA", game.getJSONObject("question").getString("code"));
        JSONArray tips = game.getJSONArray("tips");
        for (int i = 0; i < tips.length(); i++) {
            JSONObject tip = tips.getJSONObject(i);
            if (tip.getString("player").equals("anna0001")) {
                assertEquals(100, tip.getInt("points"));
                // A tap inside the sought country counts as 0 km, although Bordeaux lies about 330
                // km from the centre.
                assertEquals(0, tip.getDouble("km"), 0);
            } else {
                assertTrue(tip.toString(), tip.getInt("points") < 100 && tip.getDouble("km") > 300);
            }
        }
        assertEquals(2, tips.length());
    }
}
