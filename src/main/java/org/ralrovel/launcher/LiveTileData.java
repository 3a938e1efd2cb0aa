/*
 * Builds one tile's reading from a kind name. The tasks, brief and pip kinds read the planner's
 * task list, focus reads the clock's session, and notes and paper read the planner's other keys.
 * The clock kind formats the current time, and unknown kinds give an all-blank reading. Each
 * reading holds a value, a detail line, a status, a progress percentage and optional per-day bars.
 * key() flattens all five into one string.
 */
package org.ralrovel.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** One tile's reading, computed from the planner, the clock's focus session and the current time. */
final class LiveTileData {
    final String value;
    final String detail;
    final String status;
    /**
     * A percentage, or -1 when the tile has no progress to show.
     */
    final int progress;
    /**
     * Seven per-day counts for the brief tile, null for every other kind.
     */
    final double[] bars;

    private LiveTileData(String value, String detail, String status, int progress, double[] bars) {
        this.value = value;
        this.detail = detail;
        this.status = status;
        this.progress = progress;
        this.bars = bars;
    }

    /**
     * Bars print through Arrays.toString, so an absent array shows as "null".
     */
    String key() { return value + '\n' + detail + '\n' + status + '\n' + progress + '\n' + Arrays.toString(bars); }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(time);
    }

    static LiveTileData read(Context context, PlannerStore store, String kind) {
        long now = System.currentTimeMillis();
        // Only the tiles that show tasks parse them.
        JSONArray tasks = "tasks".equals(kind) || "brief".equals(kind) || "pip".equals(kind) ? store.tasks() : new JSONArray();
        List<JSONObject> open = new ArrayList<>();
        // optBoolean reads a missing done field as false, so such tasks count as open.
        for (int i = 0; i < tasks.length(); i++)
            if (!tasks.optJSONObject(i).optBoolean("done")) open.add(tasks.optJSONObject(i));
        // The next task is the first open one in stored order, or "" when none is open.
        String next = open.isEmpty() ? "" : open.get(0).optString("title");
        switch (kind) {
            case "clock":
                return new LiveTileData(format("HH:mm", now), format("EEE d MMM", now), "", -1, null);
            case "tasks":
                int done = tasks.length() - open.size();
                return new LiveTileData(String.valueOf(open.size()), next, done + " done",
                        tasks.length() == 0 ? -1 : done * 100 / tasks.length(), null);
            case "brief":
                // Days are compared as yyyy-MM-dd text, so earlier dates sort first.
                Calendar day = Calendar.getInstance();
                day.setTimeInMillis(now);
                List<String> week = new ArrayList<>();
                // Seven date strings starting today, so index 0 is today and index 6 is six days
                // ahead. Later dates get no bar.
                for (int i = 0; i < 7; i++, day.add(Calendar.DATE, 1)) week.add(format("yyyy-MM-dd", day.getTimeInMillis()));
                List<String> today = new ArrayList<>();
                int overdue = 0;
                double[] bars = new double[7];
                for (JSONObject task : open) {
                    String due = task.optString("due");
                    if (due.isEmpty()) continue;
                    // Tasks due before today only raise the overdue count; tasks due today add
                    // their title and also count in bars[0].
                    if (due.compareTo(week.get(0)) < 0) overdue++;
                    if (due.equals(week.get(0))) today.add(task.optString("title"));
                    if (week.contains(due)) bars[week.indexOf(due)]++;
                }
                return new LiveTileData(String.valueOf(today.size()), TextUtils.join(", ", today),
                        overdue == 0 ? "" : overdue + " overdue", -1, bars);
            case "focus":
                SharedPreferences clock = ClockStore.prefs(context);
                long start = clock.getLong("focus_start", 0), end = clock.getLong("focus_end", 0);
                // True only inside [start, end), which also makes end - start positive for the
                // division below. Missing keys read as 0, which gives Off.
                if (start <= now && now < end)
                    return new LiveTileData(String.valueOf((end - now) / 60_000), "until " + format("HH:mm", end), "",
                            (int) ((now - start) * 100 / (end - start)), null);
                return new LiveTileData("Off", "No session", "", -1, null);
            case "notes":
                JSONArray notes = store.notes();
                // The newest note is the last array entry. With no notes the index is -1, and
                // optString falls back to "".
                return new LiveTileData(String.valueOf(notes.length()), notes.optString(notes.length() - 1, ""), "", -1, null);
            case "paper":
                // Only the first newline splits, so the first line is the value and all later
                // lines stay together as the detail.
                String[] paper = store.paper().split("\n", 2);
                return new LiveTileData(paper[0], paper.length > 1 ? paper[1] : "", "", -1, null);
            case "pip":
                return new LiveTileData("", open.isEmpty() ? "All clear" : "Next: " + next, "", -1, null);
            default:
                return new LiveTileData("", "", "", -1, null);
        }
    }
}
