package io.github.beltatec.schlaukopf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The question catalogue: an index listing the question files, and the questions
 * read from them.
 */
public final class Catalog {
    /** Allowed picture file names. */
    public static final String IMAGE_NAME = "[a-z0-9_-]+\\.(jpg|png|webp|svg)";

    /** The version of an index, or -1 if it cannot be read. */
    public static int version(String json) {
        try {
            // Reads only the version. Broken JSON or a missing key gives -1 instead of an
            // exception.
            return new JSONObject(json).getInt("version");
        } catch (JSONException | RuntimeException ignore) {
            return -1;
        }
    }

    /** The version number of this catalogue. */
    public final int version;

    /** Names of the question files, e.g. "geo1.json" */
    public final List<String> files;

    /** The questions of all files. The ID of a question is unique, even between two files. */
    public final List<Question> questions;

    private Catalog(int version, List<String> files, List<Question> questions) {
        this.version = version;
        // Wraps the given lists without copying. Every caller here passes fresh lists.
        this.files = Collections.unmodifiableList(files);
        this.questions = Collections.unmodifiableList(questions);
    }

    /** A catalogue without files and questions. */
    public static final Catalog EMPTY = new Catalog(0, new ArrayList<String>(),
            new ArrayList<Question>());

    /** Reads the question files named by the index. */
    public interface Files {
        /** The content of a question file, or {@code null} if it is missing. */
        String read(String name) throws IOException;
    }

    /**
     * Reads the index, including all the question files it lists. Throws an
     * {@link IOException} if a file is missing or anything is broken.
     */
    public static Catalog parse(String json, Files files) throws IOException {
        try {
            JSONObject top = new JSONObject(json);
            int version = top.getInt("version");

            JSONArray names = top.getJSONArray("dateien");
            List<String> fileList = new ArrayList<String>();
            List<Question> all = new ArrayList<Question>();
            Set<String> ids = new HashSet<String>();

            for (int f = 0; f < names.length(); f++) {
                String file = names.getString(f);
                // Only lowercase letters, digits, "_" and "-" are allowed, so a name cannot
                // contain a path separator before it is read.
                if (!file.matches("[a-z0-9_-]+\\.json")) {
                    throw new IOException("Ungültiger Dateiname " + file);
                }
                fileList.add(file);

                String body = files.read(file);
                // One missing file fails the whole catalogue.
                if (body == null) throw new IOException(file + " fehlt");

                JSONObject doc = new JSONObject(body);
                String category = doc.getString("kategorie");
                // The category must be one of Category.ALL.
                if (Category.byId(category) == null) {
                    throw new IOException(file + ": unbekannte Kategorie " + category);
                }

                JSONArray list = doc.getJSONArray("fragen");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = list.getJSONObject(i);
                    // Fields are trimmed before the empty check, so whitespace alone counts as
                    // missing.
                    String id = o.getString("id").trim();
                    String prompt = o.getString("f").trim();
                    String answer = o.getString("a").trim();
                    String info = o.optString("i", "").trim();
                    String picture = o.optString("b", "").trim();
                    String credit = o.optString("q", "").trim();
                    // Difficulty defaults to 2 and must lie between 1 and 3.
                    int difficulty = o.optInt("s", 2);
                    if (difficulty < 1 || difficulty > 3) {
                        // Questions are counted from 1 in messages.
                        throw new IOException(file + ": Frage " + (i + 1) + " hat eine ungültige Schwierigkeit");
                    }

                    if (id.isEmpty() || prompt.isEmpty() || answer.isEmpty()) {
                        throw new IOException(file + ": Frage " + (i + 1) + " ist unvollständig");
                    }
                    // A picture is optional, but when present it needs a valid name and a credit.
                    if (!picture.isEmpty()
                            && (!picture.matches(IMAGE_NAME) || credit.isEmpty())) {
                        throw new IOException(id + ": Bild ohne gültigen Namen oder ohne Urheber-Angabe");
                    }
                    // IDs must be unique across all files. add() returns false on a repeat.
                    if (!ids.add(id)) {
                        throw new IOException("Die ID " + id + " gibt es doppelt");
                    }
                    all.add(new Question(id, category, prompt, answer, info, picture, credit, difficulty));
                }
            }
            // Reached only without any error, so there is never a partial catalogue.
            return new Catalog(version, fileList, all);
        } catch (JSONException e) {
            // JSON errors become IOException, so callers handle a single type.
            throw new IOException("Fragenkatalog ist kaputt: " + e.getMessage());
        }
    }
}
