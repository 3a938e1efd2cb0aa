/*
 * Maps each tile kind to one of five warm colours by its hash; floorMod keeps negative hashes
 * inside the array.
 */
package org.ralrovel.launcher;

final class WarmWorkspace {
    private static final int[] PALETTE = {0xffe8b27d, 0xffd9a07b, 0xffe6c79c, 0xffcfae8f, 0xffe2b8a0};

    private WarmWorkspace() {}

    static int color(String kind) { return PALETTE[Math.floorMod(kind.hashCode(), PALETTE.length)]; }
}
