/*
 * Checks the board's grid layout, fonts and text sizes, drag reordering with edge scrolling,
 * accessibility actions, tile readings and timed refresh. It uses the helpers from
 * LauncherActivityTest. The tests write straight to the same preferences the app reads, then
 * inspect the board's views by tag, position and content description.
 */
package org.ralrovel.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.ralrovel.launcher.LauncherActivityTest.drag;
import static org.ralrovel.launcher.LauncherActivityTest.settle;
import static org.ralrovel.launcher.LauncherActivityTest.start;
import static org.ralrovel.launcher.LauncherActivityTest.tags;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveTileBoardTest {
    private static Context context() { return RuntimeEnvironment.getApplication(); }

    /**
     * Gives one "left,top,right,bottom" group per child in child order, separated by spaces, so a
     * whole grid compares as one string.
     */
    private static String cells(LiveTileBoard board) {
        StringBuilder cells = new StringBuilder();
        for (int i = 0; i < board.getChildCount(); i++) {
            View tile = board.getChildAt(i);
            cells.append(tile.getLeft()).append(',').append(tile.getTop()).append(',').append(tile.getRight()).append(',').append(tile.getBottom()).append(' ');
        }
        return cells.toString().trim();
    }

    private static String text(LiveTileBoard board, String tag) {
        return ((TextView) board.findViewWithTag(tag)).getText().toString();
    }

    @Test public void tilesFillTheGridBySizeAndBackfillHoles() {
        // 320 dp wide at density 1, padded 12: four 68 px columns, 72 px rows, 8 px gaps.
        assertEquals("12,12,156,164 164,12,308,164 12,172,308,324 12,332,80,404 88,332,156,404 164,332,232,404 240,332,308,404", cells(start()));
        TodayTiles.saveVisible(context(), List.of("clock", "brief", "focus"));
        // Brief cannot fit beside clock, so it drops to y 172, and focus backfills the hole right
        // of clock at 164,12.
        assertEquals("12,12,156,164 12,172,308,324 164,12,232,84", cells(start()));
    }

    @Test public void valuesUseThePixelFontAndLargeTextGrowsRowsAndText() {
        LiveTileBoard board = start();
        // Checks for the very instance PocketFonts caches, not just an equal typeface.
        assertSame(PocketFonts.pixel(context()), ((TextView) board.findViewWithTag("live_value_clock")).getTypeface());
        View clock = board.getChildAt(0);
        assertEquals(13F, ((TextView) board.findViewWithTag("live_label_clock")).getTextSize(), .01F);
        context().getSharedPreferences("text_phone", Context.MODE_PRIVATE).edit().putBoolean("large_text", true).apply();
        settle();
        // Changing the setting alone is enough: after settle, child 0 is a new view.
        assertNotSame(clock, board.getChildAt(0));
        assertEquals(186, board.getChildAt(0).getBottom());
        // 13 px × 1.15 = 14.95. The clock's bottom of 186 = 12 + 83 + 8 + 83 fits rows of about 72
        // × 1.15.
        assertEquals(14.95F, ((TextView) board.findViewWithTag("live_label_clock")).getTextSize(), .01F);
    }

    /**
     * A 300 dp high screen is shorter than the 404 px board, so the ScrollView can scroll.
     */
    @Test @Config(qualifiers = "h300dp")
    public void dragMovesATileScrollingNearTheEdge() {
        LiveTileBoard board = start();
        board.editing(true);
        View clock = board.getChildAt(0), notes = board.findViewWithTag("today_tile_notes");
        assertTrue(clock.performLongClick());
        // The dragged tile is dimmed to .4 once the long press starts the drag.
        assertEquals(.4F, clock.getAlpha(), 0);
        ScrollView scroll = (ScrollView) board.getParent();
        drag(board, DragEvent.ACTION_DRAG_STARTED, 0, 0);
        // Notes ends at y 404, below the viewport, so holding the pointer there must scroll the
        // board down within 100 ms.
        drag(board, DragEvent.ACTION_DRAG_LOCATION, notes.getLeft() + 1, notes.getBottom() - 1);
        // The tile under the pointer is shown at full scale.
        assertEquals(1F, notes.getScaleX(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int scrolled = scroll.getScrollY();
        assertTrue(scrolled > 0);
        // With the window below a 24 dp status bar, 30 dp under the visible top is still in the band.
        ReflectionHelpers.setField(ReflectionHelpers.getField(board, "mAttachInfo"), "mWindowTop", 24);
        drag(board, DragEvent.ACTION_DRAG_LOCATION, notes.getLeft() + 1, scrolled + 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        assertTrue(scroll.getScrollY() < scrolled);
        drag(board, DragEvent.ACTION_DRAG_LOCATION, notes.getLeft() + 1, notes.getBottom() - 1);
        drag(board, DragEvent.ACTION_DROP, notes.getLeft() + 1, notes.getBottom() - 1);
        drag(board, DragEvent.ACTION_DRAG_ENDED, 0, 0);
        // Dropping clock onto the later notes removes clock and inserts it at notes' old index 4,
        // so it lands after notes.
        assertEquals(List.of("tasks", "brief", "focus", "notes", "clock", "paper", "pip"), TodayTiles.visible(context()));
        // The views are reordered to match the stored order, with clock's tile now fifth.
        assertEquals("today_tile_clock", tags(board).get(4));
    }

    private static List<CharSequence> perform(View tile, String label) {
        List<CharSequence> offered = new ArrayList<>();
        for (AccessibilityNodeInfo.AccessibilityAction action : tile.createAccessibilityNodeInfo().getActionList()) {
            // An empty label matches no action, so perform(tile, "") only lists what is offered.
            if (label.equals(action.getLabel())) tile.performAccessibilityAction(action.getId(), null);
            if (action.getLabel() != null) offered.add(action.getLabel());
        }
        return offered;
    }

    @Test public void accessibilityActionsMoveAndUnpinTiles() {
        LiveTileBoard board = start();
        AccessibilityManager accessibility = context().getSystemService(AccessibilityManager.class);
        shadowOf(accessibility).setEnabled(true);
        // The last tile offers no Move later, and the first tile offers no Move earlier.
        assertEquals(List.of("Resize tile", "Move earlier", "Unpin tile"), perform(board.getChildAt(6), ""));
        assertEquals(List.of("Resize tile", "Move later", "Unpin tile"), perform(board.getChildAt(0), "Move later"));
        // Move later on the first tile swaps clock and tasks, both in storage and in view order.
        assertEquals(List.of("tasks", "clock", "brief", "focus", "notes", "paper", "pip"), TodayTiles.visible(context()));
        assertEquals("today_tile_clock", board.getChildAt(1).getTag());
        // The move is announced as "Tiles changed", the text changed() sends.
        assertTrue(shadowOf(accessibility).getSentAccessibilityEvents().stream().anyMatch(event ->
                event.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT && "[Tiles changed]".equals(event.getText().toString())));
        perform(board.getChildAt(1), "Move earlier");
        assertEquals("clock", TodayTiles.visible(context()).get(0));
        perform(board.getChildAt(0), "Resize tile");
        // The Resize action enters editing mode, just as a long press does.
        assertTrue(board.editing());
        while (board.getChildCount() > 0) perform(board.getChildAt(0), "Unpin tile");
        assertEquals(List.of(), TodayTiles.visible(context()));
    }

    @Test public void tilesShowTheirReadings() {
        context().getSharedPreferences("pocket_planner", Context.MODE_PRIVATE).edit()
                .putString("tasks", "[{\"title\":\"Call Ada\",\"done\":false},{\"title\":\"Pay rent\",\"done\":false},{\"title\":\"Buy tea\",\"done\":true}]")
                .putString("notes", "[\"first\",\"latest\"]").putString("paper", "Shopping\nmilk").apply();
        long now = System.currentTimeMillis();
        // The session is 10 minutes in with 1_230_000 ms (20.5 minutes) left, so the focus value
        // reads 20.
        ClockStore.prefs(context()).edit().putLong("focus_start", now - 600_000).putLong("focus_end", now + 1_230_000).apply();
        LiveTileBoard board = start();
        // Content descriptions read "Label, value, detail, status. size tile.", so empty fields
        // leave bare commas.
        assertEquals("Tasks, 2, Call Ada, 1 done. medium tile.", board.getChildAt(1).getContentDescription());
        // No task has a due date, so brief counts 0 for today, with no titles and no overdue
        // status.
        assertEquals("Brief, 0, , . wide tile.", board.getChildAt(2).getContentDescription());
        // The brief tile's third child stays visible even though every bar is zero.
        assertEquals(View.VISIBLE, ((android.view.ViewGroup) board.getChildAt(2)).getChildAt(2).getVisibility());
        assertEquals("20", text(board, "live_value_focus"));
        assertEquals("Notes, 2, latest, . small tile.", board.getChildAt(4).getContentDescription());
        assertEquals("Paper, Shopping, milk, . small tile.", board.getChildAt(5).getContentDescription());
        assertEquals("Pip, , Next: Call Ada, . small tile.", board.getChildAt(6).getContentDescription());
    }

    // The app's package is instrumented so that the board's clock follows Robolectric's.
    @Test @Config(instrumentedPackages = "org.ralrovel.launcher")
    public void tilesFollowDataAndTheMinute() {
        LiveTileBoard board = start();
        assertEquals("0", text(board, "live_value_tasks"));
        assertEquals("Off", text(board, "live_value_focus"));
        assertEquals("Pip, , All clear, . small tile.", board.getChildAt(6).getContentDescription());
        // The task has no done field, so it counts as open.
        context().getSharedPreferences("pocket_planner", Context.MODE_PRIVATE).edit().putString("tasks", "[{\"title\":\"Call Ada\"}]").apply();
        ClockStore.prefs(context()).edit().putLong("focus_start", 0).putLong("focus_end", 3_600_000).apply();
        // Nothing shows at 90 ms, and the new task shows by 110 ms, which pins the board's re-read
        // between those times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(90));
        assertEquals("0", text(board, "live_value_tasks"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals("1", text(board, "live_value_tasks"));
        // The session runs from 0 to 3_600_000 on the instrumented clock, and now is already past
        // 0, so the whole minutes left floor to 59.
        assertEquals("59", text(board, "live_value_focus"));
        // Robolectric leaves the window hidden until the window manager shows it, and never ends
        // the scroll bar's fade once it is shown.
        ((ScrollView) board.getParent()).setVerticalScrollBarEnabled(false);
        // Marks the app's window visible, so the board runs as it would on screen before the
        // minute passes.
        ReflectionHelpers.callInstanceMethod(board.getRootView().getParent(), "dispatchAppVisibility", ClassParameter.from(boolean.class, true));
        settle();
        String clock = text(board, "live_value_clock");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // A minute later on the instrumented clock, the HH:mm value must have changed.
        assertNotEquals(clock, text(board, "live_value_clock"));
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pipTileDrawsPip() {
        View pip = start().findViewWithTag("live_pip");
        assertTrue(pip instanceof PipNavView);
        // Unlike a bare PipNavView, the one inside the tile is neither clickable nor focusable.
        assertFalse(pip.isClickable() || pip.isFocusable());
        Bitmap shot = Bitmap.createBitmap(pip.getWidth(), pip.getHeight(), Bitmap.Config.ARGB_8888);
        pip.draw(new Canvas(shot));
        // The centre pixel has the paint colour, so the dark circle is drawn over the light
        // background.
        assertEquals(0xff2b2118, shot.getPixel(pip.getWidth() / 2, pip.getHeight() / 2));
    }
}
