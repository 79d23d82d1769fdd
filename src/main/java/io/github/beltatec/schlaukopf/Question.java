/*
 * Holds one quiz question immutably. The shorter constructors pass through to the full one with
 * empty image and credit and level 2. A null info, image or credit is stored as an empty string,
 * so hasImage only has to test for emptiness. A level of 0 or 5 is stored as 2.
 */
package io.github.beltatec.schlaukopf;

/** Eine einzelne Frage. */
public final class Question {

    public final String id;
    public final String category;
    public final String text;
    public final String answer;
    /** Der Kontext zur Lösung. */
    public final String info;
    /** Dateiname unter fragen/bilder/. Leer bei Textfragen. */
    public final String image;
    /** Bildnachweis. */
    public final String credit;
    /** Schwierigkeit 1 … 3; andere Werte werden zu 2. */
    public final int level;

    public Question(String id, String category, String text, String answer, String info) {
        this(id, category, text, answer, info, "", "", 2);
    }

    public Question(String id, String category, String text, String answer, String info,
                    String image, String credit) {
        this(id, category, text, answer, info, image, credit, 2);
    }

    public Question(String id, String category, String text, String answer, String info,
                    String image, String credit, int level) {
        this.id = id;
        this.category = category;
        this.text = text;
        this.answer = answer;
        this.info = info == null ? "" : info;
        this.image = image == null ? "" : image;
        this.credit = credit == null ? "" : credit;
        this.level = level < 1 || level > 3 ? 2 : level;
    }

    public boolean hasImage() {
        return !image.isEmpty();
    }
}
