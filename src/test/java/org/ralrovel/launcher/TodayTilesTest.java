/*
 * Checks, under Robolectric's application context, that moving a Today tile puts it in the target
 * tile's slot, and that a move naming a kind absent from the saved list throws.
 */
package org.ralrovel.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TodayTilesTest {
    @Test public void moveTakesTheTargetsPlaceAndRefusesKindsNotShown() {
        Context context = RuntimeEnvironment.getApplication();
        TodayTiles.saveVisible(context, List.of("clock", "tasks", "notes"));
        // Moving a tile onto itself must leave the order unchanged.
        TodayTiles.move(context, "tasks", "tasks");
        assertEquals(List.of("clock", "tasks", "notes"), TodayTiles.visible(context));
        TodayTiles.move(context, "notes", "clock");
        assertEquals(List.of("notes", "clock", "tasks"), TodayTiles.visible(context));
        // From notes, clock, tasks: notes takes tasks' slot at index 2, so clock and tasks shift
        // up one.
        TodayTiles.move(context, "notes", "tasks");
        assertEquals(List.of("clock", "tasks", "notes"), TodayTiles.visible(context));
        assertThrows(IllegalArgumentException.class, () -> TodayTiles.move(context, "paper", "clock"));
        assertThrows(IllegalArgumentException.class, () -> TodayTiles.move(context, "clock", "paper"));
        // Both refused moves must leave the saved order untouched.
        assertEquals(List.of("clock", "tasks", "notes"), TodayTiles.visible(context));
    }
}
