/*
 * Loads the topic catalog from device storage and refreshes it from a Source, by default the CDN.
 * check fetches index.json and compares its version with the one in topics. Only when the fetched
 * version is newer does it parse the index, staging every file the parse reads, then write those
 * files and the index to storage and swap the new catalog into topics. The volatile busy flag and
 * status text are shared with other threads, and room.touch() runs both before the work and in the
 * finally block.
 */
package io.github.beltatec.schlaukopf;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

final class TopicUpdater {
    static final String BASE = Net.CDN + "themen/", DIR = "themen/";
    static volatile boolean busy; static volatile String status = "";
    private TopicUpdater() {}
    interface Source { String text(String name) throws IOException; }
    static Topics.Catalog load(Storage device) {
        String index = device.read(DIR + "index.json");
        if (index == null) return Topics.EMPTY;
        // A missing file, bad JSON or failed validation all give the empty catalog instead of an
        // exception.
        try { return Topics.parse(index, name -> device.read(DIR + name)); } catch (IOException | RuntimeException ignored) { return Topics.EMPTY; }
    }
    static Source cdn() {
        // The timestamp is in whole minutes, so requests made within the same minute share one
        // URL.
        String cacheBuster = "?t=" + (System.currentTimeMillis() / 60000);
        return name -> Net.text(BASE + name + cacheBuster);
    }
    static void check(Storage device, Topics topics, Room room, Source source) {
        if (busy) return;
        busy = true; status = "Suche nach neuen Themen …"; room.touch();
        try {
            String index = source.text("index.json");
            if (Topics.version(index) <= topics.version()) { status = "✓ Du hast die neuesten Themen (Version " + topics.version() + ")"; return; }
            Map<String, String> staged = new LinkedHashMap<>();
            Topics.Catalog catalog = Topics.parse(index, name -> { String text = source.text(name); staged.put(name, text); return text; });
            // Nothing is written until the whole parse has succeeded, so a broken download leaves
            // storage untouched; the index goes last, after the files it names.
            for (Map.Entry<String, String> f : staged.entrySet()) device.write(DIR + f.getKey(), f.getValue());
            device.write(DIR + "index.json", index); topics.set(catalog);
            status = "✓ Neue Themen geladen (Version " + catalog.version + ", " + catalog.topics.size() + " Themen)";
        } catch (Exception ignored) { status = "Keine Verbindung – ist der Fernseher im Internet?"; }
        finally { busy = false; room.touch(); }
    }
}
