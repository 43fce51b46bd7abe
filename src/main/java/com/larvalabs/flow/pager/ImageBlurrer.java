package com.larvalabs.flow.pager;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs bitmaps in plain Java with a stack blur: each pixel becomes the average of its
 * neighbours within the radius, weighted down linearly with distance, first along rows and then
 * along columns. A radius of 25 looks like RenderScript's ScriptIntrinsicBlur at its maximum.
 */
public class ImageBlurrer {

    /**
     * Kept for the callers' signature; the blur needs no context.
     */
    public ImageBlurrer(Context context) {
    }

    /**
     * Returns a blurred ARGB_8888 copy of the same size; the source is left untouched.
     * desaturation 0 keeps the colours, 1 gives greys, values between mix the two.
     */
    public Bitmap blurBitmap(Bitmap source, float radius, float desaturation) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        int r = Math.round(radius);
        if (r > 0) {
            int[] line = new int[Math.max(width, height)];
            int[] blurred = new int[line.length];
            for (int y = 0; y < height; y++) {
                blurLine(pixels, y * width, 1, width, r, line, blurred);
            }
            for (int x = 0; x < width; x++) {
                blurLine(pixels, x, width, height, r, line, blurred);
            }
        }
        if (desaturation != 0f) {
            desaturate(pixels, desaturation);
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Blurs, in place, the length pixels starting at offset and step apart. Pixels past either
     * end count as copies of the end pixel.
     */
    private static void blurLine(int[] pixels, int offset, int step, int length, int r,
                                 int[] line, int[] blurred) {
        for (int i = 0; i < length; i++) {
            line[i] = pixels[offset + i * step];
        }
        int divisor = (r + 1) * (r + 1);
        for (int shift = 0; shift <= 24; shift += 8) {
            // Weighted sum around position x: weight r + 1 - |d| at distance d. outSum covers
            // the pixels x - r .. x, inSum the pixels x + 1 .. x + r + 1.
            int sum = 0;
            int outSum = 0;
            int inSum = 0;
            for (int d = -r; d <= r; d++) {
                int value = channel(line, d, length, shift);
                sum += (r + 1 - Math.abs(d)) * value;
                if (d <= 0) {
                    outSum += value;
                } else {
                    inSum += value;
                }
            }
            inSum += channel(line, r + 1, length, shift);

            for (int x = 0; x < length; x++) {
                int value = sum / divisor;
                if (shift == 0) {
                    blurred[x] = value;
                } else {
                    blurred[x] |= value << shift;
                }
                sum += inSum - outSum;
                outSum += channel(line, x + 1, length, shift) - channel(line, x - r, length, shift);
                inSum += channel(line, x + r + 2, length, shift) - channel(line, x + 1, length, shift);
            }
        }
        for (int i = 0; i < length; i++) {
            pixels[offset + i * step] = blurred[i];
        }
    }

    private static int channel(int[] line, int index, int length, int shift) {
        if (index < 0) {
            index = 0;
        } else if (index >= length) {
            index = length - 1;
        }
        return (line[index] >>> shift) & 0xff;
    }

    private static void desaturate(int[] pixels, float amount) {
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int red = (p >> 16) & 0xff;
            int green = (p >> 8) & 0xff;
            int blue = p & 0xff;
            float grey = 0.299f * red + 0.587f * green + 0.114f * blue;
            red = clamp(Math.round(red + (grey - red) * amount));
            green = clamp(Math.round(green + (grey - green) * amount));
            blue = clamp(Math.round(blue + (grey - blue) * amount));
            pixels[i] = (p & 0xff000000) | (red << 16) | (green << 8) | blue;
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
