/*
 * Keeps running counts of games per mode and of questions asked and answered correctly per
 * category, taken back from a JSON file when built and rewritten in full after every change.
 * gameStarted, answered and reset each change the counters under the object's lock and then call
 * save, so the file always holds the latest counts. toJson builds a separate view with English
 * keys and overall totals, while the file keeps its own German keys.
 */
package io.github.beltatec.schlaukopf;

import java.util.Map;
import java.util.TreeMap;

/**
 * Who knows what, across all the games played.
 *
 * <p>Counts the games per mode, and the questions asked and answered
 * correctly per category.
 */
public final class Stats
{
    static final String FILE = "statistik.json";

    private final Storage storage;

    private final Feedback feedback;

    private final Map<String, Integer> perMode = new TreeMap<>();
    private int games;
    /**
     * Both arrays are indexed by position in Category.ALL, so asked[i] and correct[i] always
     * describe the same category.
     */
    private final int[] asked = new int[Category.ALL.size()];
    private final int[] correct = new int[Category.ALL.size()];

    /** The ledger of this room, brought back from {@code storage} if it is kept. */
    public Stats(Storage storage)
    {
        this.storage = storage;
        this.feedback = new Feedback(storage);
        // Storage is used directly here, so it must not be null; with no file every count simply
        // starts at zero.
        String text = storage.read(FILE);
        if (text == null)
            return;
        try
        {
            org.json.JSONObject data = new org.json.JSONObject(text);
            // optInt gives 0 for a missing key, so a partial file still loads whatever it does
            // hold.
            games = data.optInt("spiele");
            org.json.JSONObject modes = data.optJSONObject("modi");
            if (modes != null)
                for (java.util.Iterator<String> it = modes.keys(); it.hasNext(); )
                {
                    String mode = it.next();
                    perMode.put(mode, modes.optInt(mode));
                }
            org.json.JSONObject cats = data.optJSONObject("kategorien");
            if (cats == null)
                return;
            // Walking the known categories rather than the file's keys drops counts for ids no
            // longer in Category.ALL and leaves unlisted ones at zero.
            for (int i = 0; i < Category.ALL.size(); i++)
            {
                org.json.JSONObject record = cats.optJSONObject(Category.ALL.get(i).id);
                if (record == null)
                    continue;
                asked[i] = record.optInt("gefragt");
                correct[i] = record.optInt("richtig");
            }
        }
        catch (org.json.JSONException e)
        {
            // A lost ledger is no drama: it will write itself anew.
        }
    }

    /** The feedback kept alongside the statistics. */
    public Feedback feedback()
    {
        return feedback;
    }

    public synchronized void gameStarted(String mode)
    {
        games++;
        // The first start of a mode stores 1 and the next one 2, since a missing entry counts as
        // zero.
        Integer old = perMode.get(mode);
        perMode.put(mode, old == null ? 1 : old + 1);
        save();
    }

    public synchronized void answered(String category, boolean right)
    {
        // A category not in Category.ALL gives a negative index; that answer is ignored and
        // nothing is written.
        int index = Category.index(category);
        if (index < 0)
            return;
        asked[index]++;
        if (right)
            correct[index]++;
        save();
    }

    /** Clear all counts. */
    public synchronized void reset()
    {
        games = 0;
        perMode.clear();
        java.util.Arrays.fill(asked, 0);
        java.util.Arrays.fill(correct, 0);
        save();
    }

    /** Everything that may be shown at the table. */
    public synchronized org.json.JSONObject toJson() throws org.json.JSONException
    {
        org.json.JSONObject data = new org.json.JSONObject();
        data.put("games", games);
        org.json.JSONObject modes = new org.json.JSONObject();
        for (Map.Entry<String, Integer> entry : perMode.entrySet())
            modes.put(entry.getKey(), entry.getValue());
        data.put("modes", modes);
        org.json.JSONArray table = new org.json.JSONArray();
        // Totals are summed over the categories, so asked {3, 2} and correct {1, 2} give asked 5
        // and correct 3.
        int allAsked = 0;
        int allCorrect = 0;
        for (int i = 0; i < Category.ALL.size(); i++)
        {
            allAsked += asked[i];
            allCorrect += correct[i];
            table.put(new org.json.JSONObject()
                    .put("id", Category.ALL.get(i).id)
                    .put("asked", asked[i])
                    .put("correct", correct[i]));
        }
        data.put("asked", allAsked);
        data.put("correct", allCorrect);
        data.put("categories", table);
        return data;
    }

    /**
     * Write the ledger - after every single change.
     */
    private void save()
    {
        // If building the JSON fails, writeQuietly is never reached and the previous file stays as
        // it was.
        try
        {
            org.json.JSONObject data = new org.json.JSONObject();
            data.put("spiele", games);
            org.json.JSONObject modes = new org.json.JSONObject();
            for (Map.Entry<String, Integer> entry : perMode.entrySet())
                modes.put(entry.getKey(), entry.getValue());
            data.put("modi", modes);
            org.json.JSONObject cats = new org.json.JSONObject();
            for (int i = 0; i < Category.ALL.size(); i++)
                cats.put(Category.ALL.get(i).id, new org.json.JSONObject()
                        .put("gefragt", asked[i])
                        .put("richtig", correct[i]));
            data.put("kategorien", cats);
            // A failed write is swallowed by writeQuietly, so counting goes on even when the file
            // cannot be stored.
            storage.writeQuietly(FILE, data.toString());
        }
        catch (org.json.JSONException e)
        {
            // nothing is saved this time
        }
    }
}
