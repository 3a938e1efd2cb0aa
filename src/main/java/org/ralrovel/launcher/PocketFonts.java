/*
 * Loads the pixel font from assets on first use and keeps it in a static field, so every caller
 * gets the same Typeface instance.
 */
package org.ralrovel.launcher;

import android.content.Context;
import android.graphics.Typeface;

final class PocketFonts {
    private static Typeface pixel;

    private PocketFonts() {}

    static Typeface pixel(Context context) {
        if (pixel == null) pixel = Typeface.createFromAsset(context.getAssets(), "fonts/pixel.ttf");
        return pixel;
    }
}
