package io.github.beltatec.schlaukopf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Verwaltet alle Fragen samt Fortschritt: welche schon gespielt, welche gemeldet sind,
 * und zieht die nächste Frage.
 */
public final class QuestionBank {

    // Dateinamen für den Spielstand.
    static final String USED = "gespielt.txt";
    static final String REPORTED = "gemeldet.txt";
    static final String PLAYS = "gezaehlt.txt";

    /** Ob eine Bilddatei vorhanden ist. */
    public interface Pictures {
        boolean has(String name);
    }

    private Catalog catalog = Catalog.EMPTY;
    private final Map<String, Question> byId = new LinkedHashMap<>();
    private final Set<String> used = new LinkedHashSet<>();

    /** Als fehlerhaft gemeldete Fragen. */
    private final Set<String> reported = new LinkedHashSet<>();
    /**
     * Until setPictures is called, every image counts as present.
     */
    private Pictures pictures = name -> true;
    private final Storage storage;
    private final Random random;
    private int plays;

    /**
     * storage is used right away here, so unlike in Places it must not be null. used is read
     * before plays because its size goes to storage.number.
     */
    public QuestionBank(Storage storage, Random random) {
        this.storage = storage;
        this.random = random;
        used.addAll(storage.lines(USED));
        plays = storage.number(PLAYS, used.size());
        reported.addAll(storage.lines(REPORTED));
    }

    /**
     * Übernimmt einen frisch eingelesenen Katalog. Gespielte und gemeldete Fragen bleiben
     * dabei stehen.
     */
    public synchronized void setCatalog(Catalog catalog) {
        // Ids from an older catalog stay in used and reported even when byId no longer has them.
        this.catalog = catalog;
        byId.clear();
        for (Question question : catalog.questions) {
            byId.put(question.id, question);
        }
    }

    public synchronized int version() {
        return catalog.version;
    }

    public synchronized void setPictures(Pictures pictures) {
        this.pictures = pictures;
    }

    /** Eine Bildfrage, deren Datei noch nicht da ist, zählt nicht. */
    private boolean there(Question question) {
        return !question.hasImage() || pictures.has(question.image);
    }

    /** Noch da, noch nicht dran gewesen, nicht gemeldet. */
    private boolean available(Question question) {
        return !used.contains(question.id) && !reported.contains(question.id) && there(question);
    }

    /** Alle Bilder aus dem Katalog, die noch fehlen, jedes nur einmal. */
    public synchronized List<String> missingPictures() {
        List<String> result = new ArrayList<>();
        for (Question question : byId.values()) {
            if (question.hasImage() && !pictures.has(question.image)
                    && !result.contains(question.image)) {
                result.add(question.image);
            }
        }
        return result;
    }

    /** Wie viele Bilder es überhaupt sind – gedoppelte Namen nur einmal gezählt. */
    public synchronized int picturesTotal() {
        Set<String> names = new HashSet<>();
        for (Question question : byId.values()) {
            if (question.hasImage()) {
                names.add(question.image);
            }
        }
        return names.size();
    }

    /** Alle Fragen ohne die gemeldeten. */
    public synchronized int total() {
        int result = 0;
        for (Question question : byId.values()) {
            if (!reported.contains(question.id)) {
                result++;
            }
        }
        return result;
    }

    /**
     * A null category matches no question, because the question's category is the receiver of
     * equals.
     */
    public synchronized int total(String category) {
        int result = 0;
        for (Question question : byId.values()) {
            if (question.category.equals(category) && !reported.contains(question.id)) {
                result++;
            }
        }
        return result;
    }

    public synchronized int remaining() {
        int result = 0;
        for (Question question : byId.values()) {
            if (available(question)) {
                result++;
            }
        }
        return result;
    }

    /** Wie viele Fragen in dieser Kategorie noch übrig sind. */
    public synchronized int remaining(String category) {
        int result = 0;
        for (Question question : byId.values()) {
            if (question.category.equals(category) && available(question)) {
                result++;
            }
        }
        return result;
    }

    /** Eine Kategorie mit noch unverbrauchten Fragen – oder eine frische Runde, falls leer. */
    public synchronized String randomCategory() {
        return randomCategory(false);
    }

    /**
     * Ist keine Kategorie mehr übrig, beginnt ein neuer Durchlauf nur für diesen Modus
     * (Bild- oder Textfragen).
     */
    public synchronized String randomCategory(boolean image) {
        String picked = categoryLeft(image);
        if (picked == null) {
            // Only ids of the same mode are cleared; the other mode keeps its progress.
            used.removeIf(id -> byId.containsKey(id)
                    && byId.get(id).hasImage() == image);
            picked = categoryLeft(image);
        }
        return picked;
    }

    private String categoryLeft(boolean image) {
        List<String> options = new ArrayList<>();
        // Only categories in Category.ALL can be picked. The break adds each category at most
        // once, so every category with something left has the same chance, whatever its size.
        for (Category category : Category.ALL) {
            for (Question question : byId.values()) {
                if (question.category.equals(category.id)
                        && question.hasImage() == image && available(question)) {
                    options.add(category.id);
                    break;
                }
            }
        }
        if (options.isEmpty()) {
            return null;
        }
        return options.get(random.nextInt(options.size()));
    }

    public synchronized int remainingPictures() {
        int result = 0;
        for (Question question : byId.values()) {
            if (question.hasImage() && available(question)) {
                result++;
            }
        }
        return result;
    }

    /** Zufällige Stufe für {@link #draw(String,boolean,int)}, gewichtet nach den übrigen Textfragen. */
    public synchronized int randomLevel() {
        int[] counts = new int[4];
        for (Question question : byId.values()) {
            // Bildfragen haben keine Stufenwahl.
            if (!question.hasImage() && available(question)) {
                counts[question.level]++;
            }
        }
        int total = counts[1] + counts[2] + counts[3];
        if (total == 0) {
            return 2;   // leer oder nur Bildfragen übrig: die Stufenwahl zählt dann nicht
        }
        int pick = random.nextInt(total);
        for (int level = 1; level <= 3; level++) {
            if (pick < counts[level]) {
                return level;
            }
            pick -= counts[level];
        }
        return 2;
    }

    public synchronized Question draw(String category) {
        return draw(category, false);
    }

    public synchronized Question draw(String category, boolean image) {
        return draw(category, image, 0);
    }

    /**
     * Zieht eine Frage dieser Kategorie, bevorzugt in dieser Stufe, sonst in den nächsten.
     * Ist nichts mehr übrig, beginnt die Kategorie in diesem Modus von vorn.
     */
    public synchronized Question draw(String category, boolean image, int level) {
        List<Question> pool = pool(category, image, level);
        if (pool.isEmpty()) {
            // Resets only this category in this mode; other categories keep their progress.
            used.removeIf(id -> byId.containsKey(id) && byId.get(id).category.equals(category)
                    && byId.get(id).hasImage() == image);
            pool = pool(category, image, level);
            // Auch nach dem Zurücksetzen leer.
            if (pool.isEmpty()) {
                return null;
            }
        }
        Question picked = pool.get(random.nextInt(pool.size()));
        used.add(picked.id);
        plays++;
        // Progress is written on every draw, so it survives a restart.
        storage.writeLines(USED, used);
        storage.writeQuietly(PLAYS, Integer.toString(plays));
        return picked;
    }

    private List<Question> pool(String category, boolean image, int level) {
        List<Question> pool = new ArrayList<>();
        // Bildfragen und Stufe 0 kennen keine Stufenkette; sonst erst die Stufe, dann die nächsten.
        int[] levels = image || level == 0 ? new int[] {0}
                : level == 2 ? new int[] {2, 1, 3}
                : new int[] {level, 2, 4 - level};
        for (int wanted : levels) {
            for (Question question : byId.values()) {
                if (question.category.equals(category)
                        && question.hasImage() == image && available(question)
                        && (wanted == 0 || question.level == wanted)) {
                    pool.add(question);
                }
            }
            if (!pool.isEmpty()) {
                break;
            }
        }
        return pool;
    }

    public synchronized int plays() {
        return plays;
    }

    /** Eine Frage über ihre ID. */
    public synchronized Question byId(String id) {
        return byId.get(id);
    }

    /** Gemeldete Fragen kommen nicht mehr dran. */
    public synchronized void report(String id) {
        if (reported.add(id)) {
            storage.writeLines(REPORTED, reported);
        }
    }

    public synchronized void unreport(String id) {
        if (reported.remove(id)) {
            storage.writeLines(REPORTED, reported);
        }
    }

    /**
     * A new list on each call. Ids whose question is gone from the catalog are skipped.
     */
    public synchronized List<Question> reported() {
        List<Question> result = new ArrayList<>();
        for (String id : reported) {
            Question question = byId.get(id);
            if (question != null) {
                result.add(question);
            }
        }
        return result;
    }

    public synchronized void resetPlayed() {
        used.clear();
        // The play count is not reset.
        storage.writeLines(USED, used);
    }
}
