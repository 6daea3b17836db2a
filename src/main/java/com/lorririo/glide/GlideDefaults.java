/*
 * Holds process-wide placeholder and error drawable resource ids that ImageOptions.build falls
 * back to when a request gives neither a drawable nor an id.
 */
package com.lorririo.glide;

public class GlideDefaults {
    private static int placeholderResId;
    private static int errorResId;

    public static int getPlaceholderResId() {
        return placeholderResId;
    }

    public static void setPlaceholderResId(int placeholderResId) {
        GlideDefaults.placeholderResId = placeholderResId;
    }

    public static int getErrorResId() {
        return errorResId;
    }
}
