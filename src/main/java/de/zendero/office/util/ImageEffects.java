package de.zendero.office.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Image effects computed on the bitmap's pixels.
 */
public class ImageEffects {

    /**
     * Returns a blurred copy of the image: a box blur of the given radius, run once across the rows
     * and once down the columns. The image itself is left unchanged.
     */
    public static Bitmap blurImage(Context context, Bitmap image, int radius) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] rows = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            blurLine(pixels, rows, y * width, 1, width, radius);
        }
        for (int x = 0; x < width; x++) {
            blurLine(rows, pixels, x, width, height, radius);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Averages each channel of every pixel of one line with the pixels up to radius away on it.
     */
    private static void blurLine(int[] in, int[] out, int start, int step, int length, int radius) {
        for (int i = 0; i < length; i++) {
            int from = Math.max(0, i - radius);
            int to = Math.min(length - 1, i + radius);
            long a = 0, r = 0, g = 0, b = 0;
            for (int j = from; j <= to; j++) {
                int pixel = in[start + j * step];
                a += pixel >>> 24;
                r += (pixel >> 16) & 0xFF;
                g += (pixel >> 8) & 0xFF;
                b += pixel & 0xFF;
            }
            int count = to - from + 1;
            out[start + i * step] = (int) (a / count) << 24 | (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
        }
    }
}
