package org.ralrovel.launcher;

import android.content.Context;
import android.widget.TextView;

final class PocketDesign {
    private PocketDesign() {}

    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    // The large_text setting in text_phone grows type by 15%, as it grows the board's rows.
    static float typeSize(Context context, float sp) {
        return sp * (context.getSharedPreferences("text_phone", Context.MODE_PRIVATE).getBoolean("large_text", false) ? 1.15F : 1F);
    }

    static void text(TextView view, float sp, int color) {
        view.setTextSize(typeSize(view.getContext(), sp));
        view.setTextColor(color);
    }
}
