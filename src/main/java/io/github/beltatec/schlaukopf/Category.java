package io.github.beltatec.schlaukopf;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The question categories.
 */
public final class Category {
    /**
     * Fixed and unmodifiable. The order defines index().
     */
    public static final List<Category> ALL = Collections.unmodifiableList(Arrays.asList(
            new Category("geo", "Geografie"),
            new Category("ges", "Geschichte"),
            new Category("kul", "Kunst & Literatur"),
            new Category("wis", "Wissenschaft & Natur"),
            new Category("spo", "Sport & Freizeit"),
            new Category("unt", "Unterhaltung")
    ));

    public final String id;
    public final String name;

    /**
     * Private, so only the entries in ALL exist.
     */
    private Category(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The category with this ID, or {@code null} if it is unknown. */
    public static Category byId(String id) {
        // Linear search over six entries. An unknown or null ID gives null.
        for (Category c : ALL) if (c.id.equals(id)) return c;
        return null;
    }

    /** The position of the category in {@link #ALL}, or -1. */
    public static int index(String id) {
        for (int i = 0; i < ALL.size(); i++) if (ALL.get(i).id.equals(id)) return i;
        return -1;
    }
}
