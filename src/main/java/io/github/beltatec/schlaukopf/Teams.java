/*
 * Turns a JSON array of id arrays into at most four teams, keeping only ids that ctx knows and
 * that no earlier team has taken; when at least two teams survive, each player whose id was not
 * taken goes into whichever team is smallest at that moment.
 */
package io.github.beltatec.schlaukopf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

final class Teams {
    static final int MAX = 4;
    private Teams() {}
    static List<List<String>> build(JSONArray teams, Mode.Context ctx) {
        List<List<String>> list = new ArrayList<>(); List<String> known = new ArrayList<>();
        for (int i = 0; teams != null && i < teams.length() && list.size() < MAX; i++) {
            JSONArray ids = teams.optJSONArray(i); List<String> team = new ArrayList<>();
            for (int j = 0; ids != null && j < ids.length(); j++) { String id = ids.optString(j); if (ctx.player(id) != null && !known.contains(id)) { team.add(id); known.add(id); } }
            if (!team.isEmpty()) list.add(team);
        }
        // With fewer than two teams the list comes back as it is, so unplaced players are left
        // out.
        if (list.size() < 2) return list;
        for (Room.Player p : ctx.players()) if (!known.contains(p.id)) smallest(list).add(p.id);
        return list;
    }
    /**
     * Only a strictly smaller size replaces best, so a tie keeps the earliest team.
     */
    static <T extends List<String>> T smallest(List<T> teams) { T best = teams.get(0); for (T t : teams) if (t.size() < best.size()) best = t; return best; }
}
