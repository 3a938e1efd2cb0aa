/*
 * Exercises LauncherActivity through the real board. Each test starts the activity, lets the main
 * looper settle and drives the board by tag, click, long click or synthetic drag events. It then
 * checks dialogs, toasts, stored tile order and editing state. LiveTileBoardTest reuses the static
 * helpers.
 */
package org.ralrovel.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    static LiveTileBoard start() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        settle();
        return activity.getWindow().getDecorView().findViewWithTag("live_tile_board");
    }

    /**
     * Advances the main looper by 200 ms, so work posted up to that far ahead runs.
     */
    static void settle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); }

    static List<Object> tags(ViewGroup board) {
        List<Object> tags = new ArrayList<>();
        for (int i = 0; i < board.getChildCount(); i++) tags.add(board.getChildAt(i).getTag());
        return tags;
    }

    static void drag(LiveTileBoard board, int action, float x, float y) {
        // Each synthetic event carries the board as its local state, with x and y in the board's
        // coordinates.
        board.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(board).setX(x).setY(y).build());
    }

    @Test public void startsOnTheBoardFromTheManifest() throws Exception {
        LiveTileBoard board = start();
        Context context = board.getContext();
        // Asserts facts from the manifest: the package name, target SDK 34, and that a HOME intent
        // resolves to this activity.
        assertEquals("org.ralrovel.launcher", context.getPackageName());
        assertEquals(34, context.getApplicationInfo().targetSdkVersion);
        ResolveInfo home = context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
        assertEquals(LauncherActivity.class.getName(), home.activityInfo.name);
        // With nothing saved, the board shows the seven default kinds in default order, each tile
        // tagged today_tile_ plus its kind.
        assertEquals(List.of("today_tile_clock", "today_tile_tasks", "today_tile_brief", "today_tile_focus",
                "today_tile_notes", "today_tile_paper", "today_tile_pip"), tags(board));
    }

    @Test public void tapOpensTheTilesReading() {
        LiveTileBoard board = start();
        board.findViewWithTag("today_tile_focus").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Focus", shadowOf(dialog).getTitle());
        // No focus session is stored, so the reading is Off and No session. Its empty status
        // leaves a trailing newline.
        assertEquals("Off\nNo session\n", shadowOf(dialog).getMessage());
    }

    @Test public void longPressEditsAndResizes() {
        LiveTileBoard board = start();
        board.findViewWithTag("today_tile_notes").performLongClick();
        assertTrue(board.editing());
        // Editing mode shows here as the first tile scaled to .94.
        assertEquals(.94F, board.getChildAt(0).getScaleX(), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Resize Notes", shadowOf(dialog).getTitle());
        // Item 2 is Wide, so notes must then span the board's full inner width when measured at
        // exactly 1000 px.
        shadowOf(dialog).clickOnItem(2);
        board.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
        assertEquals(1000 - board.getPaddingLeft() - board.getPaddingRight(), board.findViewWithTag("today_tile_notes").getMeasuredWidth());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(board.editing());
    }

    @Test public void failedMoveShowsAToast() {
        LiveTileBoard board = start();
        board.editing(true);
        View notes = board.findViewWithTag("today_tile_notes");
        assertTrue(notes.performLongClick());
        // Another writer unpins the dragged tile before it is dropped.
        TodayTiles.saveVisible(board.getContext(), List.of("clock", "tasks"));
        View clock = board.getChildAt(0);
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP})
            drag(board, action, clock.getLeft() + 5, clock.getTop() + 5);
        assertEquals("Tile notes is not on the board", ShadowToast.getTextOfLatestToast());
    }

    @Test public void backLeavesEditingFirst() {
        LiveTileBoard board = start();
        board.editing(true);
        LauncherActivity activity = (LauncherActivity) board.getContext();
        // The first back press only ends editing; the second reaches Activity.onBackPressed and
        // finishes the activity.
        activity.onBackPressed();
        assertFalse(board.editing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
