package com.larvalabs.flow.util;

import com.larvalabs.AndroidUtils;

/**
 * Colour helpers.
 */
public class ColorUtils {

    /**
     * Per-channel (alpha included) mix of two colours where ratio weights the first one:
     * color1 * ratio + color2 * (1 - ratio). A ratio of 1 gives color1, 0 gives color2.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        return AndroidUtils.blend(color2, color1, Math.round(255 * ratio));
    }
}
