/*
 * Tests the phone page at / and the join and remove flows as phone.js uses them. The page must set
 * window.SK_INITIAL in an inline script before loading common.js, and common.js must load before
 * phone.js. A join with a blank name is refused and leaves the phone with no "me". A valid join
 * stores the name, avatar and color. When the TV removes a player, the TV and the other phones
 * show the message and the removed phone gets "removed".
 */
package io.github.beltatec.schlaukopf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Die Handy-Seite und das Beitreten, wie phone.js es tut. */
public class PhonePageTest {
    /**
     * Each test gets a fresh empty folder under the Fixture, so no players or games carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void thePhonePageCarriesTheStateAndAPhoneJoins() throws Exception {
        Fixture f = new Fixture(dir.getRoot());
        String page = f.text("/");
        // Scripts run in document order, so the state must appear before both script tags to be
        // set when common.js and phone.js run.
        int state = page.indexOf("<script>window.SK_INITIAL = {");
        assertTrue(state >= 0);
        assertTrue(state < page.indexOf("<script src=\"/common.js\"></script>"));
        assertTrue(page.indexOf("<script src=\"/common.js\"></script>") < page.indexOf("<script src=\"/phone.js\"></script>"));

        // A name of only spaces counts as missing, and the refusal must not half-register the
        // phone.
        JSONObject refused = f.post("/api/join", new JSONObject().put("id", "handy-0001").put("name", "  "));
        assertFalse(refused.getBoolean("ok"));
        assertEquals("Bitte gib deinen Namen ein", refused.getString("why"));
        assertTrue(f.phone("handy-0001").isNull("me"));

        // The same id that was just refused can still join afterwards.
        JSONObject joined = f.post("/api/join", new JSONObject().put("id", "handy-0001").put("name", "Anna")
                .put("avatar", "🦊").put("color", 5));
        assertTrue(joined.getBoolean("ok"));
        JSONObject me = f.phone("handy-0001").getJSONObject("me");
        assertEquals("Anna", me.getString("name"));
        assertEquals("🦊", me.getString("avatar"));
        assertEquals(5, me.getInt("color"));
    }

    @Test
    public void theTvRemovesAPlayerAndEveryPhoneHearsIt() throws Exception {
        Fixture f = new Fixture(dir.getRoot());
        f.join("anna0001", "Anna");
        f.join("ben00002", "Ben");
        assertTrue(f.host("remove", new JSONObject().put("player", "ben00002")).getBoolean("ok"));
        assertEquals(1, f.tv().getJSONArray("players").length());
        assertEquals("Ben wurde entfernt", f.tv().getString("message"));
        assertEquals("Ben wurde entfernt", f.phone("anna0001").getString("message"));
        // The removed phone still gets a state, with "removed" set, rather than an error.
        assertTrue(f.phone("ben00002").getBoolean("removed"));
    }
}
