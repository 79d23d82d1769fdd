package io.github.beltatec.schlaukopf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import server.ContentServer;

/** Die Inhalte kommen vom Stand-in des Inhalts-Servers (stubs/), wie sonst aus dem Netz. */
public class ContentTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void contentCheckAndPersonPackLoadEveryDeck() throws Exception {
        Room room = Fixture.content(dir.getRoot());
        JSONObject tv = room.state(null, true);
        assertEquals(71, tv.getJSONObject("bank").getInt("total"));
        assertEquals(6, tv.getJSONObject("bank").getInt("pictures"));
        assertEquals(0, tv.getJSONObject("bank").getInt("picturesMissing"));
        assertEquals(12, tv.getJSONObject("people").getInt("total"));
        assertEquals(7, tv.getJSONObject("topics").getInt("total"));
        JSONObject places = tv.getJSONObject("places");
        assertEquals(15, places.getInt("welt"));
        assertEquals(15, places.getInt("europa"));
        assertEquals(13, places.getInt("deutschland"));
        assertEquals(8, tv.getJSONObject("riddles").getInt("total"));
        assertEquals(45, tv.getJSONObject("events").getInt("total"));
        assertTrue(tv.getJSONObject("events").getBoolean("canDeal"));
        assertEquals(25, room.finale("leiter").total());
        assertEquals(30, room.finale("jagd").total());
        assertEquals(20, room.finale("duell").total());

        PersonPack.latest = 0;
        PersonPack.check(PersonPack.CLOUDFLARE, room);
        assertEquals(1, PersonPack.latest);

        // Was gespeichert wurde, lädt ein neuer Start genauso.
        Room again = new Fixture(dir.getRoot()).room;
        for (String deck : new String[] {"bank", "people", "topics", "places", "riddles", "events"}) {
            assertEquals(deck, tv.getJSONObject(deck).toString(),
                    again.state(null, true).getJSONObject(deck).toString());
        }
        assertEquals(30, again.finale("jagd").total());
    }

    @Test
    public void brokenListLeavesTheStoredDeck() throws Exception {
        Room room = Fixture.content(dir.getRoot());
        Storage storage = new Storage(dir.getRoot());
        String index = storage.read("themen/index.json");
        TopicUpdater.Source cdn = TopicUpdater.cdn();
        TopicUpdater.check(storage, room.topics(), room, name -> name.equals("index.json")
                ? cdn.text(name).replace("\"version\": 1", "\"version\": 2")
                : name.equals("kul.json") ? "{\"kategorie\": \"kul\", \"themen\": [{\"id\": " : cdn.text(name));
        assertEquals(1, room.topics().version());
        assertEquals(7, room.topics().total());
        assertEquals(index, storage.read("themen/index.json"));
        assertTrue(TopicUpdater.status.startsWith("Keine Verbindung"));
    }

    @Test
    public void updaterReadsVersionAndApk() throws Exception {
        ContentServer.start(Integer.getInteger("content.port"), new File("stubs/inhalt"));
        assertEquals(102, Updater.latestVersion());
        File cache = dir.newFolder("cache");
        int[] last = {-1};
        File apk = Updater.download(new ContextWrapper(null) {
            @Override public File getCacheDir() {
                return cache;
            }
        }, percent -> last[0] = percent);
        assertEquals(100, last[0]);
        assertArrayEquals(Files.readAllBytes(new File("stubs/inhalt/app/schlaukopf.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
    }
}
