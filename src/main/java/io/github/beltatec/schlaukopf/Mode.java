package io.github.beltatec.schlaukopf;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ablauf einer Spielrunde. Jedes Spiel sieht gleich aus von außen:
 * Spieler kommen und gehen, der Moderator drückt Tasten, die Spielfläche
 * bekommt einen Bildschirmstand.
 */
public interface Mode {

    static final class Rank {
        /** Name des Spielers oder Teams. */
        public final String entrant;
        /** Platz von eins an, gleiche Punkte teilen sich den Platz. */
        public final int place;
        /** Punktzahl samt Einheit, zum Drucken neben dem Platz. */
        public final String score;

        public Rank(String entrant, int place, String score) {
            this.entrant = entrant;
            this.place = place;
            this.score = score;
        }

        /** Fertige Tabelle für den einfachen Fall: der Spieler mit den meisten Punkten gewinnt. */
        static List<Rank> byPoints(List<String> entrants, List<Integer> points,
                String unit, String units) {
            // entrants and points must match in length and order, and a null point throws on
            // unboxing.
            List<Rank> out = new ArrayList<>();
            for (int i = 0; i < entrants.size(); i++) {
                // Place is one plus the count of strictly higher scores, so ties share a place and
                // the next place is skipped. For example, scores 5, 5, 3 give places 1, 1, 3.
                int place = 1;
                for (int p : points) {
                    if (p > points.get(i)) {
                        place++;
                    }
                }
                int p = points.get(i);
                out.add(new Rank(entrants.get(i), place,
                        p + " " + (p == 1 || p == -1 ? unit : units)));
            }
            // Places never exceed the list size, so the subtraction cannot overflow. The stable
            // sort keeps tied entrants in input order.
            out.sort((a, b) -> a.place - b.place);
            return out;
        }
    }

    /** Was das Spiel vom Raum bekommt: Spieler, Daten und Zeitsteuerung. */
    interface Context {

        Room.Player player(String id);

        List<Room.Player> players();

        People people();

        Topics topics();

        Places places();

        Riddles riddles();

        Stats stats();

        FinalBank finale(String name);

        QuestionBank bank();

        Events events();

        /** Voreinstellung: nein. */
        default boolean partyRound() {
            return false;
        }

        Scheduler.Task later(Runnable action, long delayMs);

        Random random();

        long now();

        /** Beendet das Spiel. */
        void endGame();
    }

    String id();

    /** Startet das Spiel. */
    String start();

    String playerAction(Room.Player p, String type, JSONObject msg);

    String hostAction(String type, JSONObject msg);

    /** Ein Spieler ist dazugekommen. */
    void playerJoined(Room.Player p);

    /** Ein Spieler ist gegangen oder wurde entfernt. */
    void playerRemoved(Room.Player p);

    /** Spielstand für einen Spieler oder den Moderator. */
    JSONObject state(String playerId, boolean host) throws JSONException;

    /** Spielstand zum Speichern. */
    JSONObject save() throws JSONException;

    /** Hält das Spiel an. */
    void stop();

    /** Kurze Fortschrittszeile; null bedeutet: keine. */
    default String progress() {
        return null;
    }

    /** Rangliste; null bedeutet: keine. */
    default List<Rank> ranking() {
        return null;
    }

}
