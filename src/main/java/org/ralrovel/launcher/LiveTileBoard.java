/*
 * Shows the today tiles as a four-column grid that keeps its readings current and lets the user
 * reorder them. refresh() rebuilds the Tile children only when TodayTiles.layoutKey changes or the
 * board is empty, then pushes a LiveTileData reading to every tile. Preference changes (debounced
 * by 100 ms) and a timer aligned to the minute call refresh while the board is attached and its
 * window is visible. onMeasure packs the tiles into the grid and stores one Rect per child in
 * cells; onLayout and drag hit-testing read cells by child index. In editing mode a long press
 * starts a drag that ends in TodayTiles.move, and accessibility actions offer moves, unpin and
 * resize.
 */
package org.ralrovel.launcher;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Every child is a Tile: emphasis, refresh and the drag code cast getChildAt results to Tile, so
 * adding any other kind of view would throw ClassCastException.
 */
final class LiveTileBoard extends ViewGroup {
    /**
     * Host callbacks: open and edit receive a tile kind, changed follows an accessibility move or
     * unpin, and failed receives RuntimeExceptions thrown by TodayTiles writes.
     */
    interface Actions {
        void open(String kind);
        void edit(String kind);
        void changed();
        void failed(RuntimeException e);
    }
    /**
     * Framework ids reused as the ids of the custom accessibility actions that Tile adds and
     * matches in performAccessibilityAction.
     */
    private static final int EARLIER = android.R.id.content;
    private static final int LATER = android.R.id.edit;
    private static final int UNPIN = android.R.id.empty;
    private static final int RESIZE = android.R.id.checkbox;
    private final Activity activity;
    private final PlannerStore store;
    private final Actions actions;
    /**
     * Preference files that have the listener registered, kept so onDetachedFromWindow unregisters
     * exactly those and then empties the list.
     */
    private final List<SharedPreferences> observed = new ArrayList<>();
    /**
     * One grid rectangle per child, at the same index as getChildAt, rebuilt on every measure.
     */
    private final List<Rect> cells = new ArrayList<>();
    private final Runnable changed = this::refresh;
    /**
     * Refreshes and reschedules itself, and stops once the board is detached or its window is
     * hidden; onWindowVisibilityChanged starts it again.
     */
    private final Runnable minute = new Runnable() { public void run() {
        if (attached && getWindowVisibility() == VISIBLE) { refresh(); schedule(); }
    } };
    private boolean attached;
    private boolean editing;
    private String layout = "";
    /**
     * Kind of the tile being dragged, non-null only during a drag; refresh returns early while it
     * is set, so children and cells stay fixed under the drag.
     */
    private String dragged;
    private String dropTarget;
    /**
     * -1 scrolls up, 1 scrolls down, 0 stops the auto-scroll loop.
     */
    private int dragDirection;
    /**
     * Scrolls the nearest ScrollView ancestor by 12 dp every 32 ms in dragDirection, until the
     * drag ends, the board detaches or the pointer leaves the edge zone.
     */
    private final Runnable scrollDrag = new Runnable() { public void run() {
        if (dragged == null || dragDirection == 0 || !attached) return;
        ScrollView scroll = scrollParent();
        if (scroll != null) scroll.scrollBy(0, dp(12) * dragDirection);
        postDelayed(this, 32);
    } };
    /**
     * Debounces bursts of writes: each change cancels the pending refresh and posts a new one 100
     * ms later, so five writes within 50 ms cause a single refresh.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> {
        removeCallbacks(changed);
        if (attached) postDelayed(changed, 100);
    };

    LiveTileBoard(Activity activity, PlannerStore store, Actions actions) {
        super(activity);
        this.activity = activity;
        this.store = store;
        this.actions = actions;
        setTag("live_tile_board");
        setClipChildren(false);
        setOnDragListener((v, event) -> drag(event));
        // Building the tiles here means the first measure pass already has children.
        refresh();
    }

    boolean editing() { return editing; }
    void editing(boolean value) { editing = value; emphasis(); }

    /**
     * While editing, every tile shrinks to 94% except the current drop target, and the dragged
     * tile shrinks even when it is the target. Outside editing, all tiles are at full scale.
     */
    private void emphasis() {
        for (int i = 0; i < getChildCount(); i++) {
            Tile tile = (Tile) getChildAt(i);
            boolean dim = editing && (!tile.kind.equals(dropTarget) || tile.kind.equals(dragged));
            float scale = dim ? .94F : 1F;
            tile.setScaleX(scale);
            tile.setScaleY(scale);
        }
    }

    void refresh() {
        if (dragged != null) return;
        String next = TodayTiles.layoutKey(activity);
        // The children are rebuilt only on a new layout key or an empty board; otherwise the
        // existing tiles just receive fresh readings.
        boolean rebuilt = !next.equals(layout) || getChildCount() == 0;
        if (rebuilt) {
            layout = next;
            removeAllViews();
            for (String kind : TodayTiles.visible(activity))
                addView(new Tile(kind, TodayTiles.size(activity, kind)));
            requestLayout();
            emphasis();
        }
        // Runs on every refresh; Tile.reading skips the view updates when the data key is
        // unchanged.
        for (int i = 0; i < getChildCount(); i++) ((Tile) getChildAt(i)).reading(LiveTileData.read(activity, store, ((Tile) getChildAt(i)).kind));
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Any write to these files, or to the clock preferences below, schedules a debounced
        // refresh.
        for (String name : new String[] {"pocket_planner", "pocket_agenda", "pocket_parking",
                "pocket_gym", "pocket_movement", "pocket_coros_auth", "pocket_journal",
                "pocket_receipt", "pocket_workspace_extras", "text_phone"}) {
            SharedPreferences prefs = activity.getSharedPreferences(name, Context.MODE_PRIVATE);
            prefs.registerOnSharedPreferenceChangeListener(listener);
            observed.add(prefs);
        }
        SharedPreferences watch = ClockStore.prefs(activity);
        watch.registerOnSharedPreferenceChangeListener(listener);
        observed.add(watch);
        refresh();
        schedule();
    }

    @Override protected void onDetachedFromWindow() {
        attached = false;
        for (SharedPreferences p : observed) p.unregisterOnSharedPreferenceChangeListener(listener);
        observed.clear();
        removeCallbacks(changed);
        removeCallbacks(minute);
        // Clears any drag in progress, so a detach during a drag does not leave refresh blocked.
        endDrag();
        super.onDetachedFromWindow();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (minute == null) return;
        removeCallbacks(minute);
        if (attached && visibility == VISIBLE) {
            refresh();
            schedule();
        }
    }

    // Runs shortly after the next full minute.
    private void schedule() {
        removeCallbacks(minute);
        // Example: at 45.5 s into the minute, currentTimeMillis % 60000 is 45500, so the delay is
        // 60000 - 45500 + 30 = 14530 ms, landing 30 ms after the next full minute.
        if (attached && getWindowVisibility() == VISIBLE)
            postDelayed(minute, 60_000L - System.currentTimeMillis() % 60_000L + 30L);
    }

    int dp(float value) { return PocketDesign.dp(activity, value); }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int gap = dp(8);
        // Column width after three gaps. For example, 376 px of inner width with 16 px gaps gives
        // (376 - 48) / 4 = 82 px. The floors at 4 and 1 keep the cell positive even for a zero
        // width.
        float cell = Math.max(1, (Math.max(4, width - getPaddingLeft() - getPaddingRight()) - gap * 3) / 4F);
        // Tiles grow with the system font scale, and by a further 1.15 when the app's large_text
        // option is on.
        float scale = getResources().getConfiguration().fontScale *
                (activity.getSharedPreferences("text_phone", Context.MODE_PRIVATE).getBoolean("large_text", false) ? 1.15F : 1F);
        // A row is never shorter than a column is wide. For example, 72 dp at density 2 is 144 px,
        // which beats an 82 px cell.
        float rowHeight = Math.max(cell, dp(72) * scale);
        cells.clear();
        List<boolean[]> used = new ArrayList<>();
        int bottom = 0;
        for (int i = 0; i < getChildCount(); i++) {
            Tile tile = (Tile) getChildAt(i);
            // Scanning restarts at slot 0 for every tile. So after a medium tile at (0,0) and a
            // wide tile pushed down to row 2, a later small tile backfills (0,2), and grid order
            // can differ from child order.
            int columns = tile.columns(), rows = tile.rows(), place = 0;
            int row, column;
            // First free slot in a four-column grid, scanning row by row.
            while (true) {
                row = place / 4;
                column = place % 4;
                if (fits(used, row, column, columns, rows)) break;
                place++;
            }
            while (used.size() < row + rows) used.add(new boolean[4]);
            for (int y = row; y < row + rows; y++)
                for (int x = column; x < column + columns; x++) used.get(y)[x] = true;
            bottom = Math.max(bottom, row + rows);
            // Spans include inner gaps but not the trailing one. For example, column 2 spanning 2
            // columns with an 82 px cell and a 16 px gap runs from 196 to 4 * 98 - 16 = 376 px.
            int left = getPaddingLeft() + Math.round(column * (cell + gap));
            int top = getPaddingTop() + Math.round(row * (rowHeight + gap));
            int right = getPaddingLeft() + Math.round((column + columns) * (cell + gap) - gap);
            int lower = getPaddingTop() + Math.round((row + rows) * (rowHeight + gap) - gap);
            cells.add(new Rect(left, top, right, lower));
            tile.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(lower - top, MeasureSpec.EXACTLY));
        }
        // The total height drops the final gap; an empty board measures only its padding.
        int height = bottom == 0 ? 0 : Math.round(bottom * (rowHeight + gap) - gap);
        setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(getPaddingTop() + getPaddingBottom() + height, heightSpec));
    }

    /**
     * Rows beyond the table are treated as free, so the scan always ends at the first new row for
     * widths of 4 or less.
     */
    private static boolean fits(List<boolean[]> used, int row, int column, int columns, int rows) {
        if (column + columns > 4) return false;
        for (int y = row; y < Math.min(row + rows, used.size()); y++)
            for (int x = column; x < column + columns; x++) if (used.get(y)[x]) return false;
        return true;
    }

    /**
     * Relies on cells from the last onMeasure having one entry per current child.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int lower) {
        for (int i = 0; i < getChildCount(); i++) {
            Rect place = cells.get(i);
            getChildAt(i).layout(place.left, place.top, place.right, place.bottom);
        }
    }

    private boolean drag(DragEvent event) {
        // Ignores drags started elsewhere: only drags whose local state is this board, begun by a
        // Tile long press, are handled.
        if (event.getLocalState() != this || dragged == null) return false;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                dropTarget = null;
                float best = Float.MAX_VALUE;
                // Picks the nearest cell: distance is zero inside a cell, otherwise the Manhattan
                // distance to the cell's center.
                for (int i = 0; i < cells.size(); i++) {
                    Rect cell = cells.get(i);
                    float distance = (cell.contains((int) event.getX(), (int) event.getY()) ? 0F :
                            Math.abs(cell.centerX() - event.getX()) + Math.abs(cell.centerY() - event.getY()));
                    if (distance < best) {
                        best = distance;
                        dropTarget = ((Tile) getChildAt(i)).kind;
                    }
                }
                Rect visible = new Rect();
                getGlobalVisibleRect(visible);
                int[] location = new int[2];
                getLocationInWindow(location);
                // Converts the pointer to window coordinates before comparing it with the 48 dp
                // edge bands of the visible rectangle.
                float y = location[1] + event.getY();
                // Auto-scroll when the drag nears the visible top or bottom edge.
                dragDirection = y < visible.top + dp(48) ? -1 : y > visible.bottom - dp(48) ? 1 : 0;
                removeCallbacks(scrollDrag);
                if (dragDirection != 0) post(scrollDrag);
                emphasis();
                return true;
            case DragEvent.ACTION_DROP:
                // Only the stored order changes here; the views are rebuilt by the refresh after
                // ACTION_DRAG_ENDED, once dragged is cleared.
                try { if (dropTarget != null) TodayTiles.move(activity, dragged, dropTarget); }
                catch (RuntimeException e) { actions.failed(e); }
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                dropTarget = null;
                dragDirection = 0;
                removeCallbacks(scrollDrag);
                emphasis();
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                endDrag();
                // Must follow endDrag, because refresh returns immediately while dragged is set.
                refresh();
                return true;
            default:
                return true;
        }
    }

    /**
     * Also restores the dragged tile, which was dimmed to 0.4 alpha when the drag started.
     */
    private void endDrag() {
        dropTarget = null;
        dragged = null;
        dragDirection = 0;
        removeCallbacks(scrollDrag);
        for (int index = 0; index < getChildCount(); index++) getChildAt(index).setAlpha(1F);
        emphasis();
    }

    private ScrollView scrollParent() {
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof ScrollView) return (ScrollView) parent;
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * A few kinds have fixed fills here; every other kind takes its color from WarmWorkspace.
     */
    private static int color(String kind) {
        if ("tasks".equals(kind) || "brief".equals(kind) || "pip".equals(kind)) return 0xffecc981;
        if ("notes".equals(kind) || "paper".equals(kind)) return 0xffddd0b6;
        if ("clock".equals(kind) || "focus".equals(kind)) return 0xffd8b095;
        return WarmWorkspace.color(kind);
    }

    private final class Tile extends LinearLayout {
        final String kind;
        final String size;
        private final int ink = 0xff12110f;
        private final int fill;
        final TextView value;
        private final TextView detail;
        private final TextView name;
        private final MiniChart chart;
        private String dataKey = "";

        Tile(String kind, String size) {
            super(activity);
            this.kind = kind;
            this.size = size;
            this.fill = color(kind);
            // Small tiles get tighter padding, a smaller value font and no detail or chart.
            boolean compact = "small".equals(size);
            setTag("today_tile_" + kind);
            setOrientation(VERTICAL);
            setGravity(Gravity.TOP);
            setPadding(dp(compact ? 8 : 12), dp(compact ? 6 : 10), dp(compact ? 8 : 12), dp(compact ? 6 : 10));
            setFocusable(true);
            setClickable(true);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            // Keeps the tile as one focus and accessibility target; its inner labels are also
            // marked unimportant.
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            value = label(compact ? 32 : 46, true);
            value.setTag("live_value_" + kind);
            detail = label(13, false);
            detail.setMaxLines(2);
            detail.setSingleLine(false);
            detail.setEllipsize(TextUtils.TruncateAt.END);
            detail.setTag("live_detail_" + kind);
            name = label(13, false);
            name.setTag("live_label_" + kind);
            chart = new MiniChart();
            chart.setVisibility(GONE);
            // The pip tile shows a non-interactive PipNavView in place of the value text,
            // stretched by weight to fill the height.
            if ("pip".equals(kind)) {
                PipNavView pip = new PipNavView(activity, compact ? 48 : 96);
                pip.setTag("live_pip");
                pip.setBackground(null);
                pip.setClickable(false);
                pip.setFocusable(false);
                pip.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                addView(pip, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1F));
                value.setVisibility(GONE);
            } else addView(value, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // The detail text takes the remaining height by weight. Compact non-pip tiles get a
            // weighted spacer instead, which pushes the name to the bottom.
            if (!compact) {
                LayoutParams copy = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1F);
                copy.topMargin = dp(2);
                addView(detail, copy);
                LayoutParams graph = new LayoutParams(LayoutParams.MATCH_PARENT, dp(12));
                graph.bottomMargin = dp(6);
                addView(chart, graph);
            } else if (!"pip".equals(kind)) addView(new View(activity), new LayoutParams(1, 0, 1F));
            addView(name, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            setOnClickListener(view -> {
                if (editing) actions.edit(kind);
                else actions.open(kind);
            });
            // Outside editing, a long press opens the editor. In editing, it starts a drag, and if
            // the drag cannot start, the state is reset and the editor opens instead.
            setOnLongClickListener(view -> {
                if (!editing) { actions.edit(kind); return true; }
                dragged = kind;
                dropTarget = kind;
                // Passing the board as local state is what lets drag() accept these events.
                if (startDragAndDrop(ClipData.newPlainText("Pocket tile", kind), new View.DragShadowBuilder(this), LiveTileBoard.this, 0)) {
                    setAlpha(.4F);
                } else { endDrag(); actions.edit(kind); }
                return true;
            });
            GradientDrawable surface = new GradientDrawable();
            surface.setColor(fill);
            setBackground(new RippleDrawable(ColorStateList.valueOf(0x33000000), surface, null));
        }

        /**
         * Small tiles are 1x1, wide tiles 4x2, and any other size 2x2.
         */
        int columns() { return "wide".equals(size) ? 4 : "small".equals(size) ? 1 : 2; }
        int rows() { return "small".equals(size) ? 1 : 2; }

        private TextView label(float sp, boolean bold) {
            TextView result = new TextView(activity);
            PocketDesign.text(result, sp, ink);
            if (bold) { result.setTypeface(PocketFonts.pixel(activity)); result.setTextSize(PocketDesign.typeSize(activity, sp)); }
            result.setIncludeFontPadding(false);
            result.setSingleLine(true);
            result.setEllipsize(TextUtils.TruncateAt.END);
            result.setPadding(0, 0, 0, 0);
            result.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            return result;
        }

        void reading(LiveTileData data) {
            String key = data.key();
            // The key from LiveTileData decides whether anything changed; equal keys skip all
            // text, chart and description updates.
            if (key.equals(dataKey)) return;
            dataKey = key;
            value.setText(data.value);
            detail.setText(data.detail);
            name.setText(TodayTiles.label(activity, kind));
            // Non-small tiles append the status on a new line, allowing three lines on wide tiles
            // and two on others.
            if (!"small".equals(size) && !data.status.isEmpty()) {
                detail.setText(data.detail + (data.detail.isEmpty() ? "" : "\n") + data.status);
                detail.setMaxLines("wide".equals(size) ? 3 : 2);
            }
            // On API 26 and later, the value text shrinks to fit, down to 18 sp on small tiles or
            // 26 sp on others.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                value.setAutoSizeTextTypeUniformWithConfiguration("small".equals(size) ? 18 : 26,
                        "small".equals(size) ? 32 : 46, 1, TypedValue.COMPLEX_UNIT_SP);
            chart.data(data.progress, data.bars);
            setContentDescription(TodayTiles.label(activity, kind) + ", " + data.value + ", " + data.detail + ", " + data.status + ". " + size + " tile.");
        }

        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setClassName("android.widget.Button");
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(RESIZE, "Resize tile"));
            // Move actions are offered only where a neighbour exists: not "earlier" for the first
            // tile, and not "later" for the last.
            List<String> visible = TodayTiles.visible(activity);
            int place = visible.indexOf(kind);
            if (place > 0) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(EARLIER, "Move earlier"));
            if (place >= 0 && place < visible.size() - 1) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(LATER, "Move later"));
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(UNPIN, "Unpin tile"));
        }

        @Override public boolean performAccessibilityAction(int action, Bundle args) {
            if (action == RESIZE) { actions.edit(kind); return true; }
            if (action != EARLIER && action != LATER && action != UNPIN)
                return super.performAccessibilityAction(action, args);
            try {
                List<String> visible = TodayTiles.visible(activity);
                int place = visible.indexOf(kind);
                int target = place + (action == EARLIER ? -1 : 1);
                // Unpin saves the list without this kind. Moves call TodayTiles.move toward the
                // neighbour's kind, and out-of-range moves change nothing but still refresh and
                // notify the host.
                if (action == UNPIN) { visible.remove(kind); TodayTiles.saveVisible(activity, visible); }
                else if (place >= 0 && target >= 0 && target < visible.size()) TodayTiles.move(activity, kind, visible.get(target));
                refresh();
                actions.changed();
            } catch (RuntimeException e) { actions.failed(e); }
            return true;
        }

        final class MiniChart extends View {
            private final Paint paint = new Paint();
            /**
             * -1 means no progress value; the chart is hidden when there is neither progress nor
             * bars.
             */
            private int progress = -1;
            private double[] bars;
            MiniChart() {
                super(activity);
                setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
            void data(int value, double[] values) {
                progress = value;
                bars = values;
                setVisibility((value >= 0 || values != null) ? VISIBLE : GONE);
                invalidate();
            }
            // Without bars, draws twelve segments filled up to the progress percentage.
            @Override protected void onDraw(Canvas canvas) {
                int count = bars == null ? 12 : bars.length;
                if (count == 0) return;
                double max = 1;
                // max starts at 1, so values below 1 are drawn against 1. For example, bars {0.5,
                // 0.25} reach half and a quarter of the height, never less than 2 dp.
                if (bars != null) for (double item : bars) max = Math.max(max, item);
                float gap = dp(3);
                float width = Math.max(1, (getWidth() - gap * (count - 1)) / count);
                for (int index = 0; index < count; index++) {
                    paint.setColor(ink);
                    // With progress 50, round(50 * 12 / 100F) is 6, so six segments draw at alpha
                    // 170 and the other six at 35.
                    paint.setAlpha(bars == null && index >= Math.round(progress * count / 100F) ? 35 : 170);
                    float height = bars == null ? dp(4) : (float) Math.max(dp(2), getHeight() * bars[index] / max);
                    float left = index * (width + gap);
                    canvas.drawRect(left, getHeight() - height, left + width, getHeight(), paint);
                }
            }
        }
    }
}
