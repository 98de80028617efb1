/*
 * Color helpers that scale the RGB channels toward black or toward white while keeping alpha, and
 * that parse color strings without throwing.
 */
package com.soltavio.wsl.sdk.core;

import android.graphics.Color;

import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * 颜色工具
 */
public final class ColorUtils {

    public static final int darken(final int color) {
        final float fraction = 1.0F - 0.16F;
        final int alpha = Color.alpha(color);
        // Each channel is multiplied by 0.84 and truncated; for example, red 200 becomes 168.
        final int red = (int) (Color.red(color) * fraction);
        final int green = (int) (Color.green(color) * fraction);
        final int blue = (int) (Color.blue(color) * fraction);
        // Clamping keeps every channel within 0..255 for Color.argb; alpha passes through
        // unchanged.
        return Color.argb(alpha, RangesKt.coerceIn(red, 0, 255), RangesKt.coerceIn(green, 0, 255),
                RangesKt.coerceIn(blue, 0, 255));
    }

    public static final int lighten(final int color) {
        final float fraction = 0.28F;
        final int alpha = Color.alpha(color);
        // Each channel moves 28% of the way toward 255; for example, red 100 becomes 100 + 155 *
        // 0.28 = 143.4, which truncates to 143.
        final float red = Color.red(color) + ((255 - Color.red(color)) * fraction);
        final float green = Color.green(color) + ((255 - Color.green(color)) * fraction);
        final float blue = Color.blue(color) + ((255 - Color.blue(color)) * fraction);
        return Color.argb(alpha, RangesKt.coerceIn((int) red, 0, 255), RangesKt.coerceIn((int) green, 0, 255),
                RangesKt.coerceIn((int) blue, 0, 255));
    }

    /**
     * 颜色字符串 → 颜色值；失败返回 null
     */
    public static final Integer parseColorOrNull(final String value) {
        final String text = value != null ? StringsKt.trim(value).toString() : null;
        final String safe = text != null ? text : "";
        // Null or whitespace-only input becomes empty and returns null before parseColor is tried.
        if (safe.length() == 0) {
            return null;
        }
        try {
            return Color.parseColor(safe);
        } catch (Throwable e) {
            return null;
        }
    }
}
