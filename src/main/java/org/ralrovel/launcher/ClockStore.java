package org.ralrovel.launcher;

import android.content.Context;
import android.content.SharedPreferences;

/** The clock's data: focus_start and focus_end, the focus session in epoch milliseconds. */
final class ClockStore {
    private ClockStore() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pocket_clock", Context.MODE_PRIVATE);
    }
}
