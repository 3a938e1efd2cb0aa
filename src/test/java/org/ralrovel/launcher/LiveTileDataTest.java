/*
 * Tests LiveTileData.read directly against the planner and clock preferences, comparing each
 * reading's key() text. The task helper gives due dates relative to today, so the brief test holds
 * on any day.
 */
package org.ralrovel.launcher;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LiveTileDataTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences planner = context.getSharedPreferences("pocket_planner", Context.MODE_PRIVATE);

    // The reading's value, detail, status, progress and bars, one a line.
    private String read(String kind) { return LiveTileData.read(context, new PlannerStore(context), kind).key(); }

    private static String task(String title, boolean done, int dueIn) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, dueIn);
        // Due dates use yyyy-MM-dd, the text form that read compares; dueIn 0 is today and -1 is
        // yesterday.
        return "{\"title\":\"" + title + "\",\"done\":" + done + ",\"due\":\"" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()) + "\"}";
    }

    @Test public void tasksCountOpenOnesAndTheDoneShare() {
        // With an empty planner: 0 open, an empty next title, 0 done, progress -1 and no bars.
        assertEquals("0\n\n0 done\n-1\nnull", read("tasks"));
        planner.edit().putString("tasks", "[{\"title\":\"Tea\",\"done\":true},{\"title\":\"Call Ada\"},{\"title\":\"Pay rent\"}]").apply();
        // 1 of 3 done gives 1 * 100 / 3 = 33 by integer division.
        assertEquals("2\nCall Ada\n1 done\n33\nnull", read("tasks"));
    }

    @Test public void briefCountsTodayOverdueAndTheWeeksBars() {
        planner.edit().putString("tasks", "[" + task("Call Ada", false, 0) + "," + task("Tea", true, 0) + "," + task("Pay rent", false, 0) + ","
                + task("Post", false, -1) + "," + task("Plan", false, 6) + "," + task("Later", false, 7) + ",{\"title\":\"Any day\"}]").apply();
        // Call Ada and Pay rent are open and due today, so the value is 2 and bars[0] is 2.0; Tea
        // is done and not counted. Post is the one overdue task and Plan adds bars[6]. Later,
        // seven days out, and Any day, with no date, count nowhere.
        assertEquals("2\nCall Ada, Pay rent\n1 overdue\n-1\n[2.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0]", read("brief"));
    }

    @Test public void focusRunsOnlyBetweenStartAndEnd() {
        long now = System.currentTimeMillis();
        ClockStore.prefs(context).edit().putLong("focus_start", now - 930_000).putLong("focus_end", now + 2_730_000).apply();
        // 930_000 ms elapsed and 2_730_000 ms left give a value of 45 minutes and progress 930_000
        // * 100 / 3_660_000 = 25.
        assertEquals("45\nuntil " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(now + 2_730_000) + "\n\n25\nnull", read("focus"));
        ClockStore.prefs(context).edit().putLong("focus_start", now - 7_200_000).putLong("focus_end", now - 3_600_000).apply();
        // A session that ended an hour ago reads as Off.
        assertEquals("Off\nNo session\n\n-1\nnull", read("focus"));
    }

    @Test public void notesPaperPipAndOtherKinds() {
        assertEquals("0\n\n\n-1\nnull\n\n\n\n-1\nnull\n\nAll clear\n\n-1\nnull", read("notes") + "\n" + read("paper") + "\n" + read("pip"));
        planner.edit().putString("notes", "[\"first\",\"latest\"]").putString("paper", "Title\nline 2\nline 3")
                .putString("tasks", "[{\"title\":\"Tea\",\"done\":true},{\"title\":\"Call Ada\"}]").apply();
        assertEquals("2\nlatest\n\n-1\nnull", read("notes"));
        // The detail keeps both later lines, still joined by their newline.
        assertEquals("Title\nline 2\nline 3\n\n-1\nnull", read("paper"));
        assertEquals("\nNext: Call Ada\n\n-1\nnull", read("pip"));
        // An unknown kind gives empty texts, progress -1 and null bars.
        assertEquals("\n\n\n-1\nnull", read("weather"));
    }
}
