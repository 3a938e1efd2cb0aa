/*
 * Builds the Today board inside a ScrollView and acts as the board's Actions callback. A tap opens
 * a dialog with the tile's reading, and a long press puts the board into editing mode and opens a
 * resize dialog. Changes are announced to accessibility services, and failures show a toast with
 * the exception's message. The back key first leaves editing mode and only falls through to the
 * default handling when the board is not editing.
 */
package org.ralrovel.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

/** The home screen: the Today board in a ScrollView, with the board's dialogs and messages. */
public final class LauncherActivity extends Activity implements LiveTileBoard.Actions {
    /**
     * Kept in the same order as the dialog's Small, Medium, Wide labels, so a chosen index maps
     * straight to the stored size name.
     */
    private static final List<String> SIZES = Arrays.asList("small", "medium", "wide");
    private PlannerStore store;
    private LiveTileBoard board;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        store = new PlannerStore(this);
        board = new LiveTileBoard(this, store, this);
        int pad = PocketDesign.dp(this, 12);
        board.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(board);
        setContentView(scroll);
    }

    @Override public void open(String kind) {
        LiveTileData data = LiveTileData.read(this, store, kind);
        new AlertDialog.Builder(this).setTitle(TodayTiles.label(this, kind))
                .setMessage(data.value + "\n" + data.detail + "\n" + data.status).show();
    }

    @Override public void edit(String kind) {
        board.editing(true);
        new AlertDialog.Builder(this).setTitle("Resize " + TodayTiles.label(this, kind))
                .setSingleChoiceItems(new String[] {"Small", "Medium", "Wide"}, SIZES.indexOf(TodayTiles.size(this, kind)), (dialog, which) -> {
                    // Each pick is saved and redrawn at once, while the dialog stays open; only
                    // the Done button ends editing.
                    TodayTiles.resize(this, kind, SIZES.get(which));
                    board.refresh();
                })
                .setPositiveButton("Done", (dialog, which) -> board.editing(false)).show();
    }

    @Override public void changed() { board.announceForAccessibility("Tiles changed"); }

    @Override public void failed(RuntimeException e) { Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show(); }

    @Override public void onBackPressed() {
        if (board.editing()) board.editing(false);
        else super.onBackPressed();
    }
}
