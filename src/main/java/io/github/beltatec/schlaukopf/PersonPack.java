/*
 * Downloads, verifies and installs the picture pack for the person quiz, and loads an installed
 * pack into People. install fetches the manifest and stops if the installed version is current.
 * Otherwise it streams the zip while checking size and SHA-256, unpacks it into a staging folder,
 * and checks that every listed image exists. It then swaps staging in for the live pictures
 * folder, saves the manifest and hands the list to People. The static volatile fields busy,
 * percent, status and latest report progress to other threads, and room.touch is called after each
 * change.
 */
package io.github.beltatec.schlaukopf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lädt, prüft und installiert das Bildpaket der Personenquiz.
 */
final class PersonPack {
    static final String BASE = Net.CDN + "personen/";
    static final String DIR = "personen/";
    static final String LIST = "personen/personen.json";
    static final String PICTURES = "personen/bilder/";

    /**
     * Set for the whole run of install; a further call while it is set returns at once.
     */
    static volatile boolean busy;
    /** Fortschritt in Prozent des heruntergeladenen Archivs. */
    static volatile int percent;
    /** Letzte lesbare Meldung – auch nach einem Fehler abrufbar. */
    static volatile String status = "";
    /** Version des zuletzt geprüften Verzeichnisses. */
    static volatile int latest;

    /** Bezugsquelle für Verzeichnis und Archiv. */
    interface Source {
        String text(String path) throws IOException;

        InputStream open(String path, long[] contentLength) throws IOException;
    }

    static final Source CLOUDFLARE = new Source() {
        private final String base = Net.CDN + "personen/";

        @Override
        public String text(String path) throws IOException {
            // The minute stamp changes the query once a minute: at 120000 ms it is "?t=2".
            return Net.text(base + path + "?t=" + System.currentTimeMillis() / 60_000L);
        }

        @Override
        public InputStream open(String path, long[] contentLength) throws IOException {
            HttpURLConnection connection = Net.open(base + path);
            // Fills the caller's one-element array; getContentLength gives -1 when the length is
            // unknown, and download checks against the manifest size instead.
            contentLength[0] = connection.getContentLength();
            return connection.getInputStream();
        }
    };

    private PersonPack() {
    }

    /** Übernimmt das gespeicherte Verzeichnis; Personen ohne Bild auf der Platte fallen weg. */
    static void load(Storage storage, People people) {
        String text = storage.read(LIST);
        // Without a saved manifest the People instance is left untouched.
        if (text == null) return;
        try {
            List<People.Person> persons = People.parse(text);
            List<People.Person> complete = new ArrayList<>();
            for (People.Person person : persons) {
                // Keeps only persons whose image file exists in the live pictures folder.
                if (storage.file(PICTURES + person.image).isFile()) complete.add(person);
            }
            people.set(complete, People.version(text));
        } catch (JSONException ignored) {
        }
    }

    /** Fragt nur die Version des Verzeichnisses ab. */
    static void check(Source source, Room room) {
        // On a network or JSON failure latest keeps its old value, and room.touch still runs.
        try {
            latest = People.version(source.text("personen.json"));
        } catch (IOException | JSONException ignored) {
        }
        room.touch();
    }

    static void install(Storage storage, People people, Source source, Room room) {
        if (busy) return;
        busy = true;
        percent = 0;
        status = "Suche das Bildpaket …";
        room.touch();
        File archive = storage.file("personen/download.zip");
        File staging = storage.file("personen/neu");
        try {
            String manifest = source.text("personen.json");
            int version = People.version(manifest);
            latest = version;
            // Installed version 7 with manifest version 7 counts as current and skips the
            // download, while manifest version 8 proceeds; when nothing is installed the pack is
            // always downloaded. The finally block still runs after the return.
            if (people.installed() && version <= people.version()) {
                status = "✓ Das Bildpaket ist aktuell (" + people.total() + " Personen)";
                return;
            }
            JSONObject zip = new JSONObject(manifest).getJSONObject("zip");
            List<People.Person> persons = People.parse(manifest);
            // An empty person list is turned into an IOException, so it ends in the failure
            // status.
            if (persons.isEmpty()) throw new IOException("leeres Paket");
            status = "Lade Bilder …";
            room.touch();
            download(source, archive, zip.getLong("size"), zip.getString("sha256"), room);
            status = "Packe aus …";
            room.touch();
            // Clears leftovers from an earlier run, so that only files from this archive are
            // checked.
            deleteTree(staging);
            unzip(archive, staging);
            for (People.Person person : persons) {
                // Aborts if any listed image is missing from the archive; the live folder has not
                // been touched at this point.
                if (!new File(staging, person.image).isFile()) {
                    throw new IOException("Bild fehlt: " + person.image);
                }
            }
            File live = storage.file(PICTURES);
            File backup = storage.file("personen/alt");
            deleteTree(backup);
            // The live folder moves to the backup first, then staging becomes live, and the
            // manifest is written only after the new pictures are in place.
            if (live.exists() && !live.renameTo(backup)) throw new IOException("Konnte nicht tauschen");
            if (!staging.renameTo(live)) throw new IOException("Konnte nicht tauschen");
            storage.write(LIST, manifest);
            deleteTree(backup);
            // People switches to the new list only after files and manifest are on disk.
            people.set(persons, version);
            status = "✓ Bildpaket geladen (" + persons.size() + " Personen)";
        } catch (IOException | JSONException e) {
            status = "Das Bildpaket konnte nicht geladen werden – ist der Fernseher im Internet?";
        } finally {
            // The archive and staging are always removed; after a successful swap staging no
            // longer exists, and deleteTree then does nothing.
            archive.delete();
            deleteTree(staging);
            percent = 0;
            busy = false;
            room.touch();
        }
    }

    private static void download(Source source, File target, long size, String sha256, Room room)
            throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Kein Speicherplatz");
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = source.open("personen.zip", new long[]{-1});
                OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            long moved = 0;
            int last = -1;
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
                digest.update(buffer, 0, read);
                moved += read;
                if (moved > size) throw new IOException("zu groß");
                // Computed in long: a size of 200000 with 50000 bytes moved gives 25. Math.max
                // keeps the divisor at least 1 when size is 0.
                int done = (int) (100 * moved / Math.max(1, size));
                // room.touch runs only when the whole percentage changes, not once per buffer.
                if (done != last) {
                    percent = done;
                    last = done;
                    room.touch();
                }
            }
            // Both the length and the hash must match. hex produces lowercase digits, so the
            // manifest hash is lowercased before comparing.
            if (moved != size || !hex(digest.digest()).equals(sha256.toLowerCase())) {
                throw new IOException("Download beschädigt");
            }
        }
    }

    /** Entpackt nur Bilddateien ohne Pfadanteil; alles andere wird übersprungen. */
    static void unzip(File archive, File target) throws IOException {
        // Directories and names that fail Catalog.IMAGE_NAME are skipped, and each kept entry is
        // written directly under target.
        if (!target.isDirectory() && !target.mkdirs()) throw new IOException("Kein Speicherplatz");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(archive))) {
            byte[] buffer = new byte[64 * 1024];
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.isDirectory() || !entry.getName().matches(Catalog.IMAGE_NAME)) {
                    continue;
                }
                try (OutputStream out = new FileOutputStream(new File(target, entry.getName()))) {
                    // Reads until the current entry ends; the outer stream stays open for the next
                    // entry.
                    for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
                }
            }
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Two lowercase hex digits per byte: byte -1 masks to 0xff and gives "ff", so a 32-byte
        // SHA-256 becomes 64 characters.
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Deletes children first; listFiles gives null for plain files and missing paths, so the
     * method also accepts those, and a failed delete is ignored.
     */
    static void deleteTree(File directory) {
        File[] children = directory.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        directory.delete();
    }
}
