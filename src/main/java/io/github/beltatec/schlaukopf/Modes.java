/*
 * Keeps the fixed catalog of game modes and turns a mode id plus a JSON settings object into a
 * running Mode. Each catalog entry may carry a PartySpec that gives that mode's settings and
 * estimated minutes inside the party evening, both scaled by participant count. create maps an id
 * to its constructor and fills absent settings with defaults. restore builds through create, then
 * loads saved state and gives null on any failure. toJson exports the catalog for clients and
 * flags only whether a mode takes part in the party evening.
 */
package io.github.beltatec.schlaukopf;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Der Katalog der Spielmodi. */
public final class Modes {
    private Modes() {
    }

    /**
     * Wie ein Modus im Party-Abend läuft: seine Einstellungen und die geschätzte Dauer
     * in Minuten, beides abhängig von der Teilnehmerzahl.
     */
    public interface PartySpec {
        /**
         * Among the specs defined here, only KNOW_PARTY overrides this to return true.
         */
        default boolean hold() {
            return false;
        }

        double minutes(int teilnehmer);

        JSONObject settings(int teilnehmer) throws JSONException;
    }

    /// Fragen je Teilnehmer im Wissensroulette des Party-Abends: bis zwei Teilnehmer drei, sonst zwei.
    static int partyTurns(int teilnehmer) {
        // With two or fewer participants each gets three questions, otherwise two: 2 participants
        // give 3, 3 give 2, and 0 or a negative count also gives 3.
        return teilnehmer <= 2 ? 3 : 2;
    }

    /** Eintrag im Modus-Katalog. */
    public static final class Info {
        public final String id;
        public final String name;
        public final String description;
        public final boolean available;
        /** Wie der Modus im Party-Abend läuft; null, wenn er dort nicht vorkommt. */
        public final PartySpec party;

        /**
         * Leaves party null, so the entry does not take part in the party evening; the "party"
         * entry itself is built this way.
         */
        Info(String id, String name, String description, boolean available) {
            this(id, name, description, available, null);
        }

        Info(String id, String name, String description, boolean available, PartySpec party) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.available = available;
            this.party = party;
        }
    }

    /**
     * Target 0 and the timer are switched on, and the number of turns follows partyTurns, so
     * create builds a TurnQuiz with exactly these turns.
     */
    static final PartySpec TURN_PARTY = new PartySpec() {
        @Override
        public JSONObject settings(int teilnehmer) throws JSONException {
            return new JSONObject().put("target", 0).put("timer", true)
                    .put("turns", partyTurns(teilnehmer));
        }

        @Override
        public double minutes(int teilnehmer) {
            // Each question is counted at 0.6 minutes plus one minute overall: 4 participants give
            // 4 * 2 * 0.6 + 1 = 5.8 minutes, and 2 participants give 2 * 3 * 0.6 + 1 = 4.6.
            return teilnehmer * partyTurns(teilnehmer) * 0.6 + 1.0;
        }
    };

    static final PartySpec WHO_PARTY = new PartySpec() {
        @Override
        public JSONObject settings(int teilnehmer) throws JSONException {
            // Pixel reveal with eight persons and target 0; the duration is a fixed 4.5 minutes
            // whatever the participant count.
            return new JSONObject().put("target", 0).put("reveal", "pixel").put("persons", 8);
        }

        @Override
        public double minutes(int teilnehmer) {
            return 4.5;
        }
    };

    static final PartySpec KNOW_PARTY = new PartySpec() {
        @Override
        public JSONObject settings(int teilnehmer) throws JSONException {
            return new JSONObject().put("topics", 2);
        }

        @Override
        public boolean hold() {
            return true;
        }

        @Override
        public double minutes(int teilnehmer) {
            // 1.6 minutes per participant plus three: 5 participants give 5 * 1.6 + 3 = 11.0
            // minutes.
            return teilnehmer * 1.6 + 3.0;
        }
    };

    static final PartySpec WHERE_PARTY = new PartySpec() {
        @Override
        public JSONObject settings(int teilnehmer) throws JSONException {
            // Five rounds on the "mix" map instead of create's default of ten rounds.
            return new JSONObject().put("rounds", 5).put("map", "mix");
        }

        @Override
        public double minutes(int teilnehmer) {
            return 6.0;
        }
    };

    static final PartySpec INCOGNITO_PARTY = new PartySpec() {
        @Override
        public JSONObject settings(int teilnehmer) throws JSONException {
            // Three rounds instead of create's default of eight.
            return new JSONObject().put("rounds", 3);
        }

        @Override
        public double minutes(int teilnehmer) {
            return 4.0;
        }
    };

    static final PartySpec TIME_PARTY = new PartySpec() {
        @Override
        public JSONObject settings(int teilnehmer) throws JSONException {
            // Empty settings: create reads only "teams" for this mode, which is then null.
            return new JSONObject();
        }

        @Override
        public double minutes(int teilnehmer) {
            // 0.8 minutes per participant plus 2.5: 5 participants give 6.5 minutes.
            return teilnehmer * 0.8 + 2.5;
        }
    };

    /**
     * The list order is the order toJson emits and the order byId searches in; ids must be
     * distinct, because byId returns the first match.
     */
    public static final List<Info> ALL = Collections.unmodifiableList(Arrays.asList(
            new Info("reihum", "Wissensroulette",
                    "Reihum bekommt jeder eine Frage aus einer zufälligen Kategorie. "
                            + "Jede richtige Antwort gibt einen Punkt.", true, TURN_PARTY),
            new Info("wer-ist-das", "Schnappschuss",
                    "Ein Promi-Foto erscheint. Wer die Person zuerst erkennt, buzzert am "
                            + "Smartphone und antwortet.",
                    true, WHO_PARTY),
            new Info("wer-weiss-mehr", "Listenkönig",
                    "Ein Thema, viele Lösungen: Reihum tippt jeder eine ins Smartphone. "
                            + "Wer nichts mehr weiß, fliegt raus.",
                    true, KNOW_PARTY),
            new Info("wo-war-das", "Punktlandung",
                    "Alle suchen gleichzeitig auf der Karte am Smartphone, wo es war. "
                            + "Je näher dran, desto mehr Punkte.", true, WHERE_PARTY),
            new Info("inkognito", "Inkognito",
                    "Sieben Hinweise, vom schwersten zum leichtesten. Wer früh buzzert "
                            + "und richtig liegt, bekommt mehr Punkte.", true,
                    INCOGNITO_PARTY),
            new Info("zeitsprung", "Zeitsprung",
                    "Ereignisse in einen gemeinsamen Zeitstrahl einsortieren. Wer sich "
                            + "beim Jahr irrt, fliegt raus.", true, TIME_PARTY),
            new Info("party", "Party-Abend",
                    "Ein ganzer Abend aus kurzen Runden aller Modi, mit Jokern, "
                            + "Zwischenstand und einem Finale.", true)));

    /**
     * Linear search over ALL that returns the first entry with an equal id; an unknown or null id
     * gives null.
     */
    static Info byId(String id) {
        for (Info modus : ALL) {
            if (modus.id.equals(id)) return modus;
        }
        return null;
    }

    /**
     * Dispatches on the id; an unknown id gives null. settings must not be null, because every
     * branch reads from it, and each absent key falls back to the default written in its branch.
     */
    static Mode create(String id, JSONObject settings, Mode.Context context) {
        if ("reihum".equals(id)) {
            // Target defaults to 10, and negative values are clamped to 0, so -3 becomes 0.
            int target = settings.optInt("target", 10);
            return new TurnQuiz(context, target < 0 ? 0 : target, settings.optBoolean("timer", false),
                    settings.optJSONArray("teams"), settings.optInt("turns", 0));
        }
        if ("wer-ist-das".equals(id)) {
            int target = settings.optInt("target", 10);
            // Pixel reveal is on only for the exact string "pixel"; a missing or different value
            // switches it off.
            return new WhoIsIt(context, target < 0 ? 0 : target, "pixel".equals(settings.optString("reveal")),
                    settings.optJSONArray("teams"), settings.optInt("persons", 0));
        }
        if ("wer-weiss-mehr".equals(id)) {
            // One topic by default; the party evening passes two.
            return new WhoKnowsMore(context, settings.optJSONArray("teams"), settings.optInt("topics", 1));
        }
        if ("inkognito".equals(id)) {
            // Eight rounds by default; the party evening passes three.
            return new Incognito(context, settings.optInt("rounds", 8), settings.optJSONArray("teams"));
        }
        if ("zeitsprung".equals(id)) {
            return new TimeJump(context, settings.optJSONArray("teams"));
        }
        if ("party".equals(id)) {
            return new Party(context, settings);
        }
        if ("wo-war-das".equals(id)) {
            // The map id defaults to "mix" before it is looked up.
            return new WhereWasIt(context, settings.optInt("rounds", 10),
                    GeoMap.byId(settings.optString("map", "mix")), settings.optJSONArray("teams"));
        }
        return null;
    }

    /**
     * Baut einen Modus neu und setzt seinen gespeicherten Stand ein. Unbekannte Modi und
     * ungültige Stände ergeben null.
     */
    static Mode restore(String id, JSONObject settings, JSONObject state, Mode.Context context) {
        // create gives null for unknown ids, and null matches none of the instanceof checks, so
        // such ids end in the else branch.
        Mode mode = create(id, settings, context);
        // Any JSONException or RuntimeException thrown while restoring discards the half-restored
        // mode and gives null.
        try {
            if (mode instanceof TurnQuiz) {
                ((TurnQuiz) mode).restore(state);
            } else if (mode instanceof WhoIsIt) {
                ((WhoIsIt) mode).restore(state);
            } else if (mode instanceof WhoKnowsMore) {
                ((WhoKnowsMore) mode).restore(state);
            } else if (mode instanceof WhereWasIt) {
                ((WhereWasIt) mode).restore(state);
            } else if (mode instanceof Incognito) {
                ((Incognito) mode).restore(state);
            } else if (mode instanceof TimeJump) {
                ((TimeJump) mode).restore(state);
            } else if (mode instanceof Party) {
                ((Party) mode).restore(state);
            } else {
                return null;
            }
            return mode;
        } catch (JSONException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Builds one object per catalog entry, in catalog order.
     */
    static JSONArray toJson() throws JSONException {
        JSONArray out = new JSONArray();
        for (Info modus : ALL) {
            out.put(new JSONObject().put("id", modus.id).put("name", modus.name)
                    .put("description", modus.description).put("available", modus.available)
                    // Nur, *ob* der Modus im Party-Abend vorkommt, nicht seine Einstellungen.
                    .put("party", modus.party != null));
        }
        return out;
    }
}
