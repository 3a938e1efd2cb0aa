/*
 * Stores the board's tile list as one comma-joined string, plus each tile's size under a size_
 * key, and rebuilds the list from preferences on every call. move reorders within that list.
 * layoutKey sums up order, sizes and the large_text setting in one string. label turns a kind into
 * its display title.
 */
package org.ralrovel.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Today board's visible tiles, their order and sizes, kept in pocket_workspace_extras. */
final class TodayTiles {
    private static final List<String> DEFAULTS = Arrays.asList("clock", "tasks", "brief", "focus", "notes", "paper", "pip");

    private TodayTiles() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pocket_workspace_extras", Context.MODE_PRIVATE);
    }

    static List<String> visible(Context context) {
        String saved = prefs(context).getString("today_tiles", null);
        // Absent means the default list; an empty string means no tiles.
        if (saved == null) return new ArrayList<>(DEFAULTS);
        // Each call returns a fresh mutable list, so callers can edit it and pass it back to
        // saveVisible.
        return saved.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(saved.split(",")));
    }

    static void saveVisible(Context context, List<String> kinds) {
        prefs(context).edit().putString("today_tiles", TextUtils.join(",", kinds)).apply();
    }

    static String size(Context context, String kind) {
        // Until a size is saved, clock and tasks default to medium, brief to wide and every other
        // kind to small.
        String fallback = "clock".equals(kind) || "tasks".equals(kind) ? "medium" : "brief".equals(kind) ? "wide" : "small";
        return prefs(context).getString("size_" + kind, fallback);
    }

    static void resize(Context context, String kind, String size) {
        prefs(context).edit().putString("size_" + kind, size).apply();
    }

    // Takes kind out and puts it at the index target had, so moving onto a later tile lands after it.
    static void move(Context context, String kind, String target) {
        List<String> visible = visible(context);
        // For [clock, tasks, brief] and move(clock, brief): place is 2, removal leaves [tasks,
        // brief], and clock goes in at 2, giving [tasks, brief, clock].
        int place = visible.indexOf(target);
        // The target is checked first, so a missing target is the one named even when kind is
        // missing too.
        if (place < 0 || !visible.remove(kind)) throw new IllegalArgumentException("Tile " + (place < 0 ? target : kind) + " is not on the board");
        visible.add(place, kind);
        saveVisible(context, visible);
    }

    static String layoutKey(Context context) {
        StringBuilder key = new StringBuilder();
        for (String kind : visible(context)) key.append(kind).append(':').append(size(context, kind)).append(',');
        // Gives, e.g., "clock:medium,tasks:medium,...,false", so any change of order, size or text
        // setting gives a different key.
        return key.append(context.getSharedPreferences("text_phone", Context.MODE_PRIVATE).getBoolean("large_text", false)).toString();
    }

    static String label(Context context, String kind) {
        // Upper-cases only the first character, so "notes" becomes "Notes"; an empty kind comes
        // back unchanged.
        return kind.isEmpty() ? kind : Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
    }
}
