package io.github.beltatec.schlaukopf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

/**
 * The one room the quiz master hosts.
 *
 * <p>The room owns the players, remembers their names and colours, and runs
 * the mode currently being played.
 */
public final class Room
{
    /** How many colours a player's ring can have. */
    static final int COLORS = 12;
    /** How many names a room holds at most. */
    public static final int MAX_PLAYERS = 16;
    /** Longest name that may be typed. */
    public static final int MAX_NAME = 16;
    /** Where the room survives a restart. */
    static final String FILE = "raum.json";
    /** How long a phone may stay away without being marked offline. */
    static final long ONLINE_MS = 35_000;

    /**
     * Null when the room keeps nothing between runs. save and load then do nothing.
     */
    private final Storage storage;
    private final Scheduler scheduler;
    private final Random random;
    /** The single thing a screen ever has to listen to. */
    private long version = System.currentTimeMillis();
    /** A line the quiz master wants said out loud, for everyone. Empty: nothing to say. */
    private String message = "";
    /** When {@link #message} loses its voice, millis. */
    private long messageUntil;

    private final QuestionBank bank;
    private final People people;
    private final Topics topics;
    private final Places places;
    private final Riddles riddles;
    private final Events events;
    private final Map<String, FinalBank> finales = new LinkedHashMap<>();
    private final Stats stats;
    private final Chronicle chronicle;
    private final LinkedHashMap<String, Player> players = new LinkedHashMap<>();
    private final Set<String> removed = new LinkedHashSet<>();
    /**
     * Only ever counts up, across removals and (being saved) restarts, so colours are handed out
     * in turn. The 13th new player gets 12 % 12 = colour 0 again.
     */
    private int nextColor;
    /**
     * The running mode, or null. Timers and endGame compare against it by identity to tell an old
     * game from the current one.
     */
    private Mode game;
    /**
     * Mode id and settings of the running or last started game, kept for again() and for the saved
     * file.
     */
    private String gameMode;
    private JSONObject gameSettings;

    /** The finals modes that each have their own deck. */
    static final String[] FINALES = { "leiter", "jagd", "duell" };
    /** Where a finals deck's file lives. */
    static String finaleFile(String mode) { return "finale/" + mode + ".json"; }

    /** A room keeping nothing between runs. */
    public Room(Scheduler scheduler, QuestionBank bank, Stats stats, Random random)
    {
        this(scheduler, bank, stats, random, null);
    }

    /** A room keeping its state in {@code storage}. */
    public Room(Scheduler scheduler, QuestionBank bank, Stats stats, Random random, Storage storage)
    {
        this(scheduler, bank, stats, random, storage, new Topics(storage, random));
    }

    /** The standard room, with its topic board. */
    public Room(Scheduler scheduler, QuestionBank bank, Stats stats, Random random, Storage storage, Topics topics)
    {
        this(scheduler, bank, stats, random, storage, topics, new Places(storage, random));
    }

    /** The standard room, with its topic board and its places. */
    public Room(Scheduler scheduler, QuestionBank bank, Stats stats, Random random, Storage storage, Topics topics, Places places)
    {
        this(scheduler, bank, stats, random, storage, topics, places, new Riddles(storage, random));
    }

    /** The standard room, with its topic board, places and riddles. */
    public Room(Scheduler scheduler, QuestionBank bank, Stats stats, Random random, Storage storage, Topics topics, Places places, Riddles riddles)
    {
        this(scheduler, bank, stats, random, storage, topics, places, riddles, new Events(storage, random));
    }

    /** The standard room, with its topic board, places, riddles and events. */
    public Room(Scheduler scheduler, QuestionBank bank, Stats stats, Random random, Storage storage, Topics topics, Places places, Riddles riddles, Events events)
    {
        this.scheduler = scheduler;
        this.bank = bank;
        this.stats = stats;
        this.random = random;
        this.storage = storage;
        this.people = new People(storage, random);
        this.topics = topics;
        this.places = places;
        this.riddles = riddles;
        this.events = events;
        // One deck per entry of FINALES, so finale(mode) is null for any other name.
        for (String mode : FINALES)
            finales.put(mode, new FinalBank(storage, random, mode));
        this.chronicle = new Chronicle(storage);
        if (storage != null)
        {
            PersonPack.load(storage, people);
            for (String mode : FINALES)
                finales.get(mode).load(storage.read(finaleFile(mode)));
            // delete the old combined finals files
            storage.file("finale.json").delete();
            storage.file("finale-gespielt.txt").delete();
        }
        // Runs last, after every deck exists, because restoring a game hands the mode a context
        // that reads these fields.
        load();
    }

    /** The question bank. */
    public QuestionBank bank() { return bank; }

    /** The statistics, counted over every game. */
    public Stats stats() { return stats; }

    /** The chronicle of the games played in this room. */
    public Chronicle chronicle() { return chronicle; }

    /** The person decks. */
    public People people() { return people; }

    /** The topics. */
    public Topics topics() { return topics; }

    /** The places. */
    public Places places() { return places; }

    /** The riddles. */
    public Riddles riddles() { return riddles; }

    /** The event cards. */
    public Events events() { return events; }

    /** A finals deck by its mode's name. */
    public FinalBank finale(String mode) { return finales.get(mode); }

    /**
     * Say that something in the room changed. This is the one place the
     * version is wound up, so a screen is never left waiting for a change
     * that is not coming.
     */
    private void changed()
    {
        // The chronicle sees the game at every change, before the version moves and waiting
        // screens wake.
        if (game != null)
            chronicle.observe(game, scheduler.now());
        version++;
        // Every caller holds the room lock, which notifyAll needs. It wakes every awaitChange
        // sleeper, and save then writes the room after every single change.
        notifyAll();
        save();
    }

    /** Say that something in the room changed. */
    public synchronized void touch()
    {
        changed();
    }

    /** The version the next {@link #state} will carry. */
    public synchronized long version()
    {
        return version;
    }

    /**
     * Sleep until the version passes {@code last}, at most {@code timeoutMs}.
     */
    public synchronized void awaitChange(long last, long timeoutMs) throws InterruptedException
    {
        // The deadline is on the wall clock, not the scheduler. The loop covers a wait that
        // returns early without a change.
        long until = System.currentTimeMillis() + timeoutMs;
        while (version <= last)
        {
            long left = until - System.currentTimeMillis();
            if (left <= 0)
                return;
            wait(left);
        }
    }

    /**
     * Something the quiz master wants said out loud, to every phone in the
     * room at once. The line stays for a few seconds, then is cleared.
     *
     * <p>An empty line silences it at once.
     */
    public synchronized void say(String text)
    {
        message = text;
        // Each line pushes the deadline forward. The timer fires a little later and clears only
        // once the deadline has passed, so an older timer never cuts a newer line short. Said at 0
        // and at 2000: the first timer fires at 4100 < 6000 and leaves it, the second at 6100
        // clears it.
        messageUntil = scheduler.now() + 4_000;
        changed();
        scheduler.schedule(() -> {
            synchronized (this)
            {
                // An empty line is not cleared again, so no needless change is raised.
                if (scheduler.now() >= messageUntil && !message.isEmpty())
                {
                    message = "";
                    changed();
                }
            }
        }, 4_100);
    }

    /**
     * Register a player, or recognise one who came back.
     *
     * <p>A join with the same id is the same player.
     *
     * @return an error message, or null if it worked
     */
    public synchronized String join(String id, String name, String avatar, int color)
    {
        // Ids are 8 to 64 letters, digits, underscores or hyphens. Anything else is refused before
        // any other check.
        if (id == null || !id.matches("[A-Za-z0-9_-]{8,64}"))
            return "Ungültige Anfrage";
        // Checked before the name, so a removed phone hears this even with an empty name.
        if (removed.contains(id))
            return "Du wurdest entfernt. Scanne den QR-Code neu, um wieder mitzuspielen.";
        // Null counts as empty. Runs of whitespace collapse to one space: "  Anna   Lena " becomes
        // "Anna Lena".
        name = name == null ? "" : name.trim().replaceAll("\\s+", " ");
        if (name.isEmpty())
            return "Bitte gib deinen Namen ein";
        if (name.length() > MAX_NAME)
            name = name.substring(0, MAX_NAME).trim();
        // Names compare case-insensitively under German rules. The own id is skipped so a
        // returning player may keep the name. This runs before the size check, so in a full room a
        // duplicate is reported first.
        for (Player other : players.values())
            if (!other.id.equals(id)
                    && other.name.toLowerCase(Locale.GERMAN).equals(name.toLowerCase(Locale.GERMAN)))
                return "Den Namen gibt es schon";

        Player player = players.get(id);
        if (player == null)
        {
            // The limit applies only to new ids. A returning id gets in even when 16 are present.
            if (players.size() >= MAX_PLAYERS)
                return "Es spielen schon " + MAX_PLAYERS + " Leute mit";
            player = new Player(id, name, nextColor++ % COLORS);
            players.put(id, player);
            // a player joining a running game is handed to the mode
            if (game != null)
                game.playerJoined(player);
        }
        // A returning player may take a new name.
        player.name = name;
        // an over-long avatar is dropped
        if (avatar != null)
            player.avatar = avatar.length() > 12 ? "" : avatar;
        // An out-of-range colour, such as -1 from the two-argument join, keeps the current one.
        if (color >= 0 && color < COLORS)
            player.color = color;
        // Joining counts as a sign of life, so the player shows online at once.
        player.lastSeen = scheduler.now();
        changed();
        return null;
    }

    /** A join without avatar and colour. */
    public synchronized String join(String id, String name)
    {
        return join(id, name, null, -1);
    }

    /** Remember that this phone still exists; a change if it was offline. */
    public synchronized void seen(String id)
    {
        Player player = id == null ? null : players.get(id);
        if (player == null)
            return;
        // Measured before lastSeen moves. A change is raised only when an offline phone comes
        // back, so regular polling does not wake every screen.
        boolean wasAway = scheduler.now() - player.lastSeen >= ONLINE_MS;
        player.lastSeen = scheduler.now();
        if (wasAway)
            changed();
    }

    /**
     * Take a player out of this room; the id may not join again.
     */
    public synchronized String remove(String id)
    {
        Player player = players.remove(id);
        if (player == null)
            return "Diesen Spieler gibt es nicht";
        // The id stays barred from join, and after a restart too, since removed is saved.
        removed.add(id);
        if (game != null)
            game.playerRemoved(player);
        changed();
        return null;
    }

    /**
     * Empty the room, so that new names may come. Only while no game is
     * running.
     */
    public synchronized String removeAll()
    {
        if (game != null)
            return "Erst das Spiel beenden";
        // Every present id is barred like a single remove. No mode is told, as none runs.
        removed.addAll(players.keySet());
        players.clear();
        changed();
        return null;
    }

    /**
     * A copy, so the caller may walk it without holding the room lock.
     */
    public synchronized List<Player> players()
    {
        return new ArrayList<>(players.values());
    }

    public synchronized boolean playing()
    {
        return game != null;
    }

    /**
     * Start a mode. Any game running is stopped once the new one has started.
     *
     * @return an error message, or null if it started
     */
    public synchronized String start(String modeId, JSONObject settings)
    {
        if (players.isEmpty())
            return "Erst muss mindestens ein Spieler mitmachen";
        GameContext context = new GameContext();
        if (settings == null)
            settings = new JSONObject();
        Mode fresh = Modes.create(modeId, settings, context);
        if (fresh == null)
            return "Diesen Modus gibt es noch nicht";
        Mode previous = game;
        // Both point to the new mode before start, so timers it sets up during start pass the
        // check in later.
        context.mode = fresh;
        game = fresh;

        // The new game is set as running before it starts; on failure the
        // previous one is put back.
        String error = fresh.start();
        if (error != null)
        {
            // On failure the previous game runs on untouched. Nothing is committed, saved or
            // announced.
            game = previous;
            return error;
        }
        // The old game stops only once the new one runs. Its pending timers then fail the game !=
        // mode check.
        if (previous != null)
            previous.stop();
        gameMode = modeId;
        // The same settings object is kept, so again() starts with exactly it.
        gameSettings = settings;
        chronicle.begin(scheduler.now());
        changed();
        return null;
    }

    /** Play the same mode again, from a fresh start. */
    public synchronized String again()
    {
        if (gameMode == null)
            return "Es gab noch kein Spiel";
        return start(gameMode, gameSettings);
    }

    public synchronized void stop()
    {
        if (game != null)
            game.stop();
        game = null;
        // Committed even when no game ran.
        chronicle.commit();
        changed();
    }

    /** What happens when the quiz master acts in the running game. */
    public synchronized String hostAction(String action, JSONObject data)
    {
        Mode running = game;
        if (running == null)
            return "Es läuft gerade kein Spiel";
        String error = running.hostAction(action, data == null ? new JSONObject() : data);
        // A change is raised whether or not the mode reports an error.
        changed();
        return error;
    }

    /** What happens when this phone acts in the running game. */
    public synchronized String playerAction(String id, String action, JSONObject data)
    {
        Player player = players.get(id);
        // Checked before the game, so an unknown phone hears this first.
        if (player == null)
            return "Du spielst nicht mit";
        Mode running = game;
        if (running == null)
            return "Es läuft gerade kein Spiel";
        String error = running.playerAction(player, action, data == null ? new JSONObject() : data);
        changed();
        return error;
    }

    /** Everything that may be sent to this phone. */
    public synchronized JSONObject state(String id, boolean host) throws org.json.JSONException
    {
        long now = scheduler.now();
        JSONObject view = new JSONObject();
        view.put("v", version);
        org.json.JSONArray list = new org.json.JSONArray();
        for (Player p : players.values())
            list.put(new JSONObject()
                    .put("id", p.id).put("name", p.name).put("color", p.color)
                    .put("avatar", p.avatar)
                    .put("online", now - p.lastSeen < ONLINE_MS));
        view.put("players", list);
        // The quiz master's line goes to the TV and to every phone.
        view.put("message", message);
        view.put("game", game == null ? JSONObject.NULL
                : game.state(id, host).put("mode", game.id()));
        if (host)
        {
            view.put("modes", Modes.toJson());
            view.put("bank", new JSONObject()
                    .put("remaining", bank.remaining())
                    .put("total", bank.total())
                    .put("version", bank.version())
                    .put("pictures", bank.remainingPictures())
                    .put("picturesTotal", bank.picturesTotal())
                    .put("picturesMissing", bank.missingPictures().size()));
            view.put("people", new JSONObject()
                    .put("installed", people.installed())
                    .put("remaining", people.remaining())
                    .put("total", people.total())
                    .put("version", people.version()));
            view.put("topics", new JSONObject()
                    .put("remaining", topics.remaining())
                    .put("total", topics.total())
                    .put("version", topics.version()));
            JSONObject placesInfo = new JSONObject()
                    .put("remaining", places.remaining())
                    .put("total", places.total())
                    .put("version", places.version());
            // the remaining count of every map too
            for (GeoMap m : GeoMap.values())
                placesInfo.put(m.id, places.remaining(m));
            view.put("places", placesInfo);
            view.put("riddles", new JSONObject()
                    .put("remaining", riddles.remaining())
                    .put("total", riddles.total())
                    .put("version", riddles.version()));
            view.put("events", new JSONObject()
                    .put("remaining", events.remaining())
                    .put("total", events.total())
                    .put("version", events.version())
                    .put("canDeal", events.canDeal()));
        }
        else
        {
            Player player = id == null ? null : players.get(id);
            view.put("me", player == null ? JSONObject.NULL
                    : new JSONObject().put("id", player.id).put("name", player.name)
                            .put("color", player.color).put("avatar", player.avatar));
            // Lets a removed phone learn it was removed, since its own entry is gone from the
            // list.
            view.put("removed", id != null && removed.contains(id));
        }
        // The pending recap of the running game, with the careers of every
        // entrant named in it.
        JSONObject rec = game == null ? null : chronicle.pending();
        if (rec != null)
        {
            JSONObject cards = new JSONObject();
            org.json.JSONArray entrants = rec.optJSONArray("entrants");
            for (int i = 0; entrants != null && i < entrants.length(); i++)
            {
                org.json.JSONArray names = entrants.optJSONObject(i).optJSONArray("names");
                for (int j = 0; names != null && j < names.length(); j++)
                {
                    JSONObject c = chronicle.player(names.optString(j));
                    if (c != null)
                        cards.put(Chronicle.key(names.optString(j)), c);
                }
            }
            // The recap is copied through its text, so adding careers leaves the chronicle's own
            // object unchanged. A name in several entrants is stored once, under Chronicle.key.
            view.put("recap", new JSONObject(rec.toString()).put("careers", cards));
        }
        return view;
    }

    /**
     * Everything that matters in the room, so that a restart finds everyone
     * where they were: players with their colours and order, the removed ids,
     * and the running or last chosen mode.
     */
    private void save()
    {
        if (storage == null)
            return;
        try
        {
            JSONObject data = new JSONObject();
            org.json.JSONArray list = new org.json.JSONArray();
            for (Player p : players.values())
                list.put(new JSONObject().put("id", p.id).put("name", p.name)
                        .put("color", p.color).put("avatar", p.avatar));
            data.put("players", list);
            // Saved so removed ids stay barred after a restart.
            data.put("removed", new org.json.JSONArray(removed));
            data.put("nextColor", nextColor);
            // A running game is saved with its state. Otherwise only the last mode and settings
            // are kept, for again().
            if (game != null)
                data.put("game", new JSONObject()
                        .put("mode", gameMode).put("settings", gameSettings)
                        .put("state", game.save()));
            else if (gameMode != null)
                data.put("last", new JSONObject()
                        .put("mode", gameMode).put("settings", gameSettings));
            storage.writeQuietly(FILE, data.toString());
        }
        catch (org.json.JSONException e)
        {
            // nothing is saved this time
        }
    }

    /** Take the old room back, as far as it can be trusted. */
    private void load()
    {
        String text = storage == null ? null : storage.read(FILE);
        if (text == null)
            return;
        try
        {
            JSONObject data = new JSONObject(text);
            org.json.JSONArray list = data.optJSONArray("players");
            for (int i = 0; list != null && i < list.length(); i++)
            {
                JSONObject p = list.getJSONObject(i);
                // A missing id or name throws and sends the whole load into the catch. A missing
                // colour reads as 0. lastSeen stays 0, so loaded players show offline until seen.
                Player player = new Player(p.getString("id"), p.getString("name"), p.optInt("color"));
                player.avatar = p.optString("avatar", "");
                players.put(player.id, player);
            }
            org.json.JSONArray gone = data.optJSONArray("removed");
            for (int i = 0; gone != null && i < gone.length(); i++)
                removed.add(gone.getString(i));
            // Without a saved counter, colours continue after the players present.
            nextColor = data.optInt("nextColor", players.size());
            // Read first, so a restored running game below overrides it.
            JSONObject last = data.optJSONObject("last");
            if (last != null)
            {
                gameMode = last.optString("mode", null);
                gameSettings = last.optJSONObject("settings");
            }
            // The game comes back as it was, or not at all.
            JSONObject running = data.optJSONObject("game");
            if (running != null)
            {
                GameContext context = new GameContext();
                JSONObject settings = running.optJSONObject("settings");
                Mode fresh = Modes.restore(running.getString("mode"),
                        settings == null ? new JSONObject() : settings,
                        running.getJSONObject("state"), context);
                // An unknown or unrestorable mode leaves the room without a game but keeps the
                // players.
                if (fresh != null)
                {
                    // Set so the restored mode's timers pass the check in later.
                    context.mode = fresh;
                    game = fresh;
                    gameMode = running.getString("mode");
                    gameSettings = settings;
                }
            }
        }
        catch (org.json.JSONException e)
        {
            // a damaged file: no players and no game
            players.clear();
            game = null;
        }
    }

    /** What a mode is allowed to reach for. */
    private final class GameContext implements Mode.Context
    {
        Mode mode;

        @Override public long now()
        {
            return scheduler.now();
        }

        @Override public Scheduler.Task later(Runnable task, long delayMillis)
        {
            // A timer runs under the room lock like every action, then raises a change so screens
            // see what it did.
            return scheduler.schedule(() -> {
                synchronized (Room.this)
                {
                    // A timer from an earlier game must not reach into a new
                    // one.
                    if (game != mode)
                        return;
                    task.run();
                    changed();
                }
            }, delayMillis);
        }

        @Override public List<Player> players()
        {
            return new ArrayList<>(players.values());
        }

        @Override public Player player(String id)
        {
            return players.get(id);
        }

        @Override public QuestionBank bank()
        {
            return bank;
        }

        @Override public People people()
        {
            return people;
        }

        @Override public Topics topics()
        {
            return topics;
        }

        @Override public Places places()
        {
            return places;
        }

        @Override public Riddles riddles()
        {
            return riddles;
        }

        @Override public Events events()
        {
            return events;
        }

        @Override public FinalBank finale(String mode)
        {
            return finales.get(mode);
        }

        @Override public Stats stats()
        {
            return stats;
        }

        @Override public Random random()
        {
            return random;
        }

        /**
         * No change is raised here. hostAction, playerAction and later call changed() after the
         * mode returns.
         */
        @Override public void endGame()
        {
            // Only the running game may end itself.
            if (game == mode)
            {
                game.stop();
                game = null;
                chronicle.commit();
            }
        }
    }

    public static final class Player
    {
        public final String id;
        public String name;
        public int color;
        public String avatar = "";
        /** Millis of the last sign of life. */
        long lastSeen;

        Player(String id, String name, int color)
        {
            this.id = id;
            this.name = name;
            this.color = color;
        }
    }
}
