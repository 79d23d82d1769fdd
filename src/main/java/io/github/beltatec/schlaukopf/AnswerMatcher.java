package io.github.beltatec.schlaukopf;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decides whether a spoken answer means one of a topic's items or a given
 * free answer.
 *
 * <p>Answers are normalised first, and small typos are tolerated depending on
 * the length of the words.
 */
final class AnswerMatcher {

    /** The answer fits more than one item equally well. */
    static final int AMBIGUOUS = -2;
    /** Nothing was left after normalisation. */
    static final int EMPTY = -3;
    /** The answer fits no item. */
    static final int NONE = -1;

    private AnswerMatcher() {}

    /** Normalised form without spaces. */
    static String norm(String text) {
        // Example: "Der Ärger" becomes "der aerger", loses the leading article and ends as
        // "aerger".
        return words(text).replace(" ", "");
    }

    /** Light normalisation that keeps the word boundaries. */
    static String words(String s) {
        if (s == null) return "";
        // Umlauts are spelled out before the NFD step. Otherwise decomposition would turn "ä" into
        // "a" plus a mark that is then stripped, giving "a" instead of "ae".
        s = s.toLowerCase(Locale.GERMAN).trim()
                .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue")
                .replace("ß", "ss").replace("&", " und ").replace("+", " plus ");
        // Removes accents after decomposition, so "é" becomes "e".
        s = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        // Every run of other characters becomes one space, so punctuation acts as a word boundary.
        s = s.replaceAll("[^a-z0-9]+", " ").trim();
        // "st" only becomes "sankt" as a whole word. "und" and "and" are dropped only between two
        // words, never at the start or end.
        s = s.replaceAll("^st ", "sankt ").replaceAll(" st ", " sankt ")
                .replaceAll(" (und|and) ", " ");
        // Only one leading article is removed. If nothing were left, the unstripped text is kept.
        String stripped = s.replaceFirst(ARTICLES, "");
        return stripped.isEmpty() ? s : stripped;
    }

    /**
     * A compile-time constant, so using it above its declaration is fine.
     */
    private static final String ARTICLES =
            "^(der|die|das|den|dem|des|ein|eine|einen|the|la|le|les|el|il|lo|los|las) +";

    /**
     * The greatest number of typos still accepted: none for 4 letters or fewer,
     * one for 5 to 8, two from there on.
     */
    static int allowed(int length) {
        // Examples: "Rom" (3) allows 0 typos, "Muenchen" (8) allows 1, "Hamburger" (9) allows 2.
        if (length <= 4) return 0;
        if (length <= 8) return 1;
        return 2;
    }

    /**
     * Levenshtein distance counting a swap of neighbours as one edit. A length
     * difference above three is returned as it is.
     */
    static int distance(String a, String b) {
        int m = a.length(), n = b.length();
        // The length difference is a lower bound on the distance. Above three it already exceeds
        // the most that allowed() accepts, so the table is not built.
        if (Math.abs(m - n) > 3) return Math.abs(m - n);
        int[][] d = new int[m + 1][n + 1];
        // First column and first row: the cost of deleting or inserting every character.
        for (int i = 0; i <= m; i++) d[i][0] = i;
        for (int j = 0; j <= n; j++) d[0][j] = j;
        for (int i = 1; i <= m; i++) {
            for (int j = 1; j <= n; j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                int best = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1),
                        d[i - 1][j - 1] + cost);
                // A transposition is also only a single typo.
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2)
                        && a.charAt(i - 2) == b.charAt(j - 1)) {
                    // Example: "ab" against "ba" counts as 1 instead of 2.
                    best = Math.min(best, d[i - 2][j - 2] + 1);
                }
                d[i][j] = best;
            }
        }
        return d[m][n];
    }

    /** The short words and those with digits, sorted; these must agree exactly. */
    static String fixed(String s) {
        List<String> out = new ArrayList<String>();
        for (String w : s.split(" ")) {
            // Words of three letters or fewer, and words with a digit, must match exactly. So
            // "Apollo 11" against "Apollo 12" fails on "11" and "12" although the distance is 1.
            if (!w.isEmpty() && (w.length() <= 3 || w.matches(".*[0-9].*"))) {
                out.add(w);
            }
        }
        // Sorting makes the order of these words irrelevant.
        Collections.sort(out);
        return String.join(" ", out);
    }

    static boolean near(String a, String b) {
        // The tolerance follows the shorter of the two strings.
        return distance(a, b) <= allowed(Math.min(a.length(), b.length()));
    }

    /** Whether two whole answers are close enough to count as the same. */
    static boolean nearWords(String a, String b) {
        // Spaces are removed for the distance so split and joined spellings can still match.
        return fixed(a).equals(fixed(b)) && near(a.replace(" ", ""), b.replace(" ", ""));
    }

    // --- Free answers ---

    /** Very frequent filler words that do not count towards the meaning of a free answer. */
    private static final Set<String> SMALL = new HashSet<String>(Arrays.asList(
            "der", "die", "das", "den", "dem", "des", "ein", "eine", "the",
            "of", "von", "van", "vom", "zu", "zur", "de", "da", "di", "du",
            "le", "la"));

    /** Light normalisation of a free answer, without filler words unless nothing else is left. */
    static String freeWords(String s) {
        if (s == null) return "";
        // NFKC folds compatibility forms such as ligatures and full-width digits into plain
        // characters.
        s = Normalizer.normalize(s, Normalizer.Form.NFKC);
        // These letters have no decomposition, so the accent stripping in words() would not
        // simplify them.
        s = s.replace('ł', 'l').replace('Ł', 'L').replace('ø', 'o').replace('Ø', 'O')
                .replace('đ', 'd').replace("æ", "ae").replace("œ", "oe");
        String n = words(s);
        List<String> out = new ArrayList<String>();
        for (String w : n.split(" ")) {
            if (!w.isEmpty() && !SMALL.contains(w)) out.add(w);
        }
        // An answer made only of filler words, such as "Die", keeps its words.
        return out.isEmpty() ? n : String.join(" ", out);
    }

    private static final String[] NUMBER_WORDS = {
            "null", "eins", "zwei", "drei", "vier", "fuenf", "sechs", "sieben", "acht",
            "neun", "zehn", "elf", "zwoelf"};

    /** Digits, optionally grouped in thousands by a dot or a space. */
    private static final Pattern NUMBER =
            Pattern.compile("\\d{1,3}(?:[. ]\\d{3})+(?!\\d)|\\d+");

    /**
     * The first number in the text, without separators and leading zeros; without
     * digits, the first number word; otherwise {@code null}.
     */
    static String number(String text) {
        // A null text is treated as empty.
        Matcher m = NUMBER.matcher(text == null ? "" : text);
        if (m.find()) {
            // Examples: "1.000" becomes "1000", "007" becomes "7", and "000" becomes "0" because
            // the lookahead keeps the last digit.
            return m.group().replaceAll("[^0-9]", "").replaceFirst("^0+(?=\\d)", "");
        }
        // words() maps "zwölf" to "zwoelf", so spoken forms match the table. The index in
        // NUMBER_WORDS is the value.
        for (String w : words(text).split(" ")) {
            if (w.equals("ein") || w.equals("eine")) return "1";
            for (int i = 0; i < NUMBER_WORDS.length; i++) {
                if (NUMBER_WORDS[i].equals(w)) return String.valueOf(i);
            }
        }
        return null;
    }

    /** Answers that start with a number, optionally after a word such as "etwa". */
    private static final Pattern NUMERIC =
            Pattern.compile("^\\s*(?:(?:rund|etwa|circa|ca\\.?|knapp|über|fast)\\s+)?\\d.*",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * All spellings of a free answer: without the bracketed parts, with the brackets
     * dropped, the trailing bracketed part alone, and the aliases.
     */
    static List<String> spellings(String answer, List<String> aliases) {
        List<String> out = new ArrayList<String>();
        if (answer != null) {
            // Example: "Rom (Italien)" gives "Rom" here, then "Rom Italien" and "Italien" below.
            // Brackets are not nested.
            out.add(answer.replaceAll("\\([^)]*\\)", " "));
            if (answer.indexOf('(') >= 0) {
                out.add(answer.replaceAll("[()]", " "));
                Matcher bracket = Pattern.compile("\\(([^)]*)\\)\\s*$").matcher(answer);
                if (bracket.find()) out.add(bracket.group(1));
            }
        }
        if (aliases != null) out.addAll(aliases);
        return out;
    }

    /**
     * Whether a spoken free answer matches the solution or one of its aliases.
     *
     * <p>Numeric solutions need the same number; all others must be equal or near.
     */
    static boolean free(String heard, String answer, List<String> aliases) {
        String h = freeWords(heard);
        String hc = h.replace(" ", "");
        // An empty spoken answer never matches, not even an empty solution.
        if (hc.isEmpty()) return false;
        for (String candidate : spellings(answer, aliases)) {
            // Example: "etwa 300" needs "300" in what was heard. A numeric spelling never falls
            // back to a near match.
            if (NUMERIC.matcher(candidate).matches()) {
                // A number only applies when it is identical.
                String want = number(candidate);
                if (want != null && want.equals(number(heard))) return true;
                continue;
            }
            String fw = freeWords(candidate);
            if (fw.isEmpty()) continue;
            // Needed before nearWords. "new york" against "newyork" fails there because the short
            // words differ, but is equal without spaces.
            if (hc.equals(fw.replace(" ", ""))) return true;
            if (nearWords(h, fw)) return true;
        }
        return false;
    }

    /**
     * Tests a spoken answer against every item of the topic and returns its index,
     * {@link #NONE}, {@link #AMBIGUOUS} or {@link #EMPTY}. The nearest fit wins.
     */
    static int match(Topics.Topic t, String heard) {
        String h = words(heard);
        String hc = h.replace(" ", "");
        if (hc.isEmpty()) return EMPTY;

        // An exact key is decisive, unless two items share it.
        List<Integer> hits = new ArrayList<Integer>();
        for (int i = 0; i < t.items.size(); i++) {
            if (t.items.get(i).keys.contains(hc)) hits.add(i);
        }
        if (hits.size() == 1) return hits.get(0);
        // Two exact hits are ambiguous, whatever the excluded answers say.
        if (hits.size() > 1) return AMBIGUOUS;

        // An excluded answer is never accepted.
        for (String bad : t.excluded) {
            // Here only an exact excluded answer counts, compared without spaces.
            if (bad.replace(" ", "").equals(hc)) return NONE;
        }

        // Otherwise the item with the nearest form wins.
        int best = Integer.MAX_VALUE;
        int bestIndex = -1;
        boolean tie = false;
        for (int i = 0; i < t.items.size(); i++) {
            int dist = Integer.MAX_VALUE;
            for (String form : t.items.get(i).forms) {
                if (nearWords(h, form)) {
                    // A form only counts if nearWords accepts it. Among those, its distance
                    // without spaces decides.
                    dist = Math.min(dist, distance(hc, form.replace(" ", "")));
                }
            }
            if (dist == Integer.MAX_VALUE) continue;
            if (dist < best) {
                best = dist;
                bestIndex = i;
                // A strictly nearer item clears any earlier tie.
                tie = false;
            } else if (dist == best) {
                // Two items are equally near, so neither is chosen.
                tie = true;
            }
        }
        if (bestIndex < 0) return NONE;

        // An excluded answer at least as near rules the answer out.
        for (String bad : t.excluded) {
            // At equal distance the excluded answer wins over the item.
            if (nearWords(h, bad) && distance(hc, bad.replace(" ", "")) <= best) return NONE;
        }
        // A tie is reported only after the excluded answers have had their say.
        return tie ? AMBIGUOUS : bestIndex;
    }
}
