package io.github.beltatec.schlaukopf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ein Bestand an Finalfragen, geführt nach Stufe und Art.
 *
 * Gezogen wird zufällig unter den noch nicht gespielten Fragen passender
 * Stufe und Art. Sind alle gespielt, werden sie wieder freigegeben. Der
 * Spielstand wird gespeichert.
 */
public final class FinalBank {

    public enum Kind { TRUE_FALSE, CHOICE, PICTURE, OPEN, DUEL }

    /**
     * Must match the length of KINDS.
     */
    public static final int STEPS = 10;
    /**
     * Duel questions are parsed with step 0 and are looked up by Kind.DUEL.
     */
    public static final int DUEL_STEP = 0;

    /** Zehn Stufen, die Art je Stufe. */
    static final Kind[] KINDS = {
            Kind.TRUE_FALSE, Kind.CHOICE, Kind.PICTURE,
            Kind.TRUE_FALSE, Kind.CHOICE, Kind.PICTURE,
            Kind.OPEN, Kind.CHOICE, Kind.OPEN, Kind.OPEN
    };

    /** Die Art, die eine Stufe trägt. */
    static Kind kind(int step) {
        // Clamps into 1..10: step 0 or below gives KINDS[0] (TRUE_FALSE), 12 gives KINDS[9]
        // (OPEN).
        return KINDS[Math.max(1, Math.min(STEPS, step)) - 1];
    }

    /** Eine einzelne Finalfrage, nach dem Laden unveränderlich. */
    public static final class Question {
        public final String id;
        public final int step;
        public final Kind kind;
        public final String text;
        public final String answer;
        /** Nur bei einer Richtig-Falsch-Aufgabe: ob die Aussage stimmt. */
        public final boolean truth;
        /** Vier Antworten bei der Multiple-Choice-Form, sonst null. */
        public final List<String> options;
        public final String info;
        /** Weitere akzeptierte Schreibweisen der Antwort. */
        public final List<String> alts;

        Question(String id, int step, Kind kind, String text, String answer, boolean truth,
                List<String> options, String info, List<String> alts) {
            this.id = id;
            this.step = step;
            this.kind = kind;
            this.text = text;
            this.answer = answer;
            this.truth = truth;
            this.options = options;
            this.info = info;
            this.alts = alts;
        }
    }

    private int version;
    private final Map<String, Question> byId = new LinkedHashMap<>();
    private final Set<String> used = new LinkedHashSet<>();

    private final Storage storage;
    private final Random random;
    private final String usedFile;
    private final String playsFile;
    private int plays;

    /** Die Datei der gespielten Fragen eines Bestands. */
    static String usedFile(String bank) {
        // The bank name goes into the file name as is, e.g. "leiter" gives
        // "finale-leiter-gespielt.txt".
        return "finale-" + bank + "-gespielt.txt";
    }

    public FinalBank(Storage storage, Random random, String bank) {
        this.storage = storage;
        this.random = random;
        this.usedFile = usedFile(bank);
        this.playsFile = "finale-" + bank + "-gezaehlt.txt";
        if (storage != null) {
            used.addAll(storage.lines(usedFile));
            plays = storage.number(playsFile, used.size());
        }
    }

    /** Der Bestand "leiter". */
    public FinalBank(Storage storage, Random random) {
        this(storage, random, "leiter");
    }

    /** Ersetzt den Bestand, geprüft oder gar nicht. Der Spielstand bleibt. */
    public synchronized void load(String json) {
        // Cleared first, so null leaves an empty bank with version 0. used and plays are
        // untouched.
        byId.clear();
        version = 0;
        if (json == null) {
            return;
        }
        try {
            JSONObject file = new JSONObject(json);
            JSONArray questions = file.getJSONArray("questions");
            for (int i = 0; i < questions.length(); i++) {
                Question question = parse(questions.getJSONObject(i));
                if (question != null) {
                    // Invalid questions are dropped without failing the load. A later duplicate ID
                    // replaces the earlier question.
                    byId.put(question.id, question);
                }
            }
            // Die Version erst, wenn die Fragen dastehen: ein Bestand ohne
            // gültigen Block bleibt unversioniert, damit er nachgeholt wird.
            version = byId.isEmpty() ? 0 : file.optInt("version");
        } catch (JSONException e) {
            // Malformed JSON discards the questions read so far, and version stays 0.
            byId.clear();
        }
    }

    /** Die Versionsnummer des Bestands im Speicher, 0 vor jedem Laden. */
    public synchronized int version() {
        return version;
    }

    private static Question parse(JSONObject item) {
        String id = item.optString("id");
        String text = item.optString("q");
        String type = item.optString("t");
        boolean duel = type.equals("duell");
        // Duels ignore "s" and always get step 0.
        int step = duel ? DUEL_STEP : item.optInt("s");
        // && binds tighter than ||, so the step range is checked only for non-duel questions.
        if (id.isEmpty() || text.isEmpty() || !duel && (step < 1 || step > STEPS)) {
            return null;
        }
        String info = item.optString("i", "");
        switch (type) {
            case "rf":
                // optBoolean would read a missing "a" as false and quietly create a "Falsch"
                // question.
                if (!item.has("a")) {
                    return null;
                }
                boolean truth = item.optBoolean("a");
                return new Question(id, step, Kind.TRUE_FALSE, text,
                        truth ? "Richtig" : "Falsch", truth, null, info, Collections.emptyList());
            case "mc":
                JSONArray choices = item.optJSONArray("o");
                if (choices == null || choices.length() != 4) {
                    return null;
                }
                List<String> options = new ArrayList<>();
                for (int i = 0; i < 4; i++) {
                    options.add(choices.optString(i));
                }
                // The answer is always the first option in stored order.
                return new Question(id, step, Kind.CHOICE, text, options.get(0), false,
                        Collections.unmodifiableList(options), info, Collections.emptyList());
            case "duell":
            case "open":
                String answer = item.optString("a");
                if (answer.isEmpty()) {
                    return null;
                }
                List<String> alts = new ArrayList<>();
                JSONArray altArray = item.optJSONArray("alt");
                for (int i = 0; altArray != null && i < altArray.length(); i++) {
                    // Empty alternative spellings are skipped.
                    if (!altArray.optString(i).isEmpty()) {
                        alts.add(altArray.optString(i));
                    }
                }
                return new Question(id, step, duel ? Kind.DUEL : Kind.OPEN, text, answer,
                        false, null, info, Collections.unmodifiableList(alts));
            default:
                return null;
        }
    }

    public synchronized int total() {
        return byId.size();
    }

    /** Wie viele noch nicht gespielt, über alle Arten und Stufen. */
    public synchronized int remaining() {
        int count = 0;
        for (String id : byId.keySet()) {
            if (!used.contains(id)) {
                count++;
            }
        }
        return count;
    }

    /** Die Frage zu einer ID, sonst null. */
    public synchronized Question byId(String id) {
        return id == null ? null : byId.get(id);
    }

    /** Zieht die nächste Frage der Stufe in dieser Art und markiert sie als gespielt. */
    public synchronized Question draw(int step, Kind kind) {
        return draw(step, kind, Collections.emptySet());
    }

    /**
     * Gleich, nur dass die ausgeschlossenen Fragen nie gezogen werden.
     */
    public synchronized Question draw(int step, Kind kind, Set<String> locked) {
        List<Question> pool = new ArrayList<>();
        List<Question> fresh = new ArrayList<>();
        for (Question question : byId.values()) {
            // Locked questions are left out of both lists, so they are never drawn and never freed
            // below.
            if (question.step == step && question.kind == kind && !locked.contains(question.id)) {
                pool.add(question);
                if (!used.contains(question.id)) {
                    fresh.add(question);
                }
            }
        }
        if (pool.isEmpty()) {
            return null;
        }
        // Only this step and kind are freed. Used questions of other steps and kinds stay used.
        if (fresh.isEmpty()) {
            // Durchgang aus: die Fragen dieser Stufe und Art wieder freigeben.
            for (Question question : pool) {
                used.remove(question.id);
            }
        } else {
            pool = fresh;
        }
        Question question = pool.get(random.nextInt(pool.size()));
        used.add(question.id);
        // Counts every draw, repeats after a new pass included. Both files are rewritten after
        // each draw.
        plays++;
        if (storage != null) {
            storage.writeLines(usedFile, used);
            storage.writeQuietly(playsFile, Integer.toString(plays));
        }
        return question;
    }

    public synchronized int plays() {
        return plays;
    }
}
