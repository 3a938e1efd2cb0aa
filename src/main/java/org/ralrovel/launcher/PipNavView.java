/*
 * Draws Pip as a dark filled circle over a light oval background. It asks for a square of the
 * given dp size unless the parent's measure spec limits it. The constructor makes the view
 * clickable and focusable and gives it a content description, and a caller can turn these off.
 */
package org.ralrovel.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/** Pip, drawn as one solid dark circle; by default a round button. */
final class PipNavView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;

    PipNavView(Context context, int sizeDp) {
        super(context);
        size = PocketDesign.dp(context, sizeDp);
        paint.setColor(0xff2b2118);
        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        round.setColor(0xfff3e3c8);
        setBackground(round);
        setClickable(true);
        setFocusable(true);
        setContentDescription("Pip");
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(resolveSize(size, widthSpec), resolveSize(size, heightSpec));
    }

    @Override protected void onDraw(Canvas canvas) {
        // The radius comes from the shorter side, so the circle stays round and inside a view that
        // is not square.
        canvas.drawCircle(getWidth() / 2F, getHeight() / 2F, Math.min(getWidth(), getHeight()) / 2F, paint);
    }
}
