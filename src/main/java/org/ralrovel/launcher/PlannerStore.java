/*
 * Wraps the pocket_planner preferences: tasks and notes are kept as JSON array text, and paper as
 * plain text that defaults to "".
 */
package org.ralrovel.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/** The planner's tasks, notes and paper, read afresh from pocket_planner on every call. */
final class PlannerStore {
    private final SharedPreferences prefs;

    PlannerStore(Context context) {
        prefs = context.getSharedPreferences("pocket_planner", Context.MODE_PRIVATE);
    }

    JSONArray tasks() { return array("tasks"); }
    JSONArray notes() { return array("notes"); }
    String paper() { return prefs.getString("paper", ""); }

    private JSONArray array(String key) {
        // A missing key parses as "[]", and text that fails to parse also yields an empty array,
        // so callers never see JSONException.
        try { return new JSONArray(prefs.getString(key, "[]")); }
        catch (JSONException e) { return new JSONArray(); }
    }
}
