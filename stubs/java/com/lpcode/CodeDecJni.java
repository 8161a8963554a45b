package com.lpcode;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for the LP-code decoder library, which cannot be had here. It finds the code's square
 * (the box of dark pixels) in the bitmap, reads it as a GRID by GRID grid of dark and light cells
 * and reports it as the library does: [0] the cells as hex text (null when no square is found),
 * [1] the cells as bytes, [2] coordinates whose indices 11 to 18 hold the four corners
 * (X at odd, Y at even indices).
 */
public class CodeDecJni {

    public static final int GRID = 20;
    private static final int DARK = 100;
    private static final int MIN_SIDE = 2 * GRID;

    public Object[] decode(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int minX = w, minY = h, maxX = -1, maxY = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (isDark(pixels[y * w + x])) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        if (maxX - minX < MIN_SIDE || maxY - minY < MIN_SIDE) {
            return new Object[3];
        }
        byte[] cells = new byte[GRID * GRID / 8];
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < GRID * GRID; i++) {
            int x = minX + (2 * (i % GRID) + 1) * (maxX - minX + 1) / (2 * GRID);
            int y = minY + (2 * (i / GRID) + 1) * (maxY - minY + 1) / (2 * GRID);
            if (isDark(pixels[y * w + x])) {
                cells[i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        for (byte b : cells) {
            text.append(String.format("%02x", b));
        }
        int[] coords = new int[19];
        coords[11] = minX; coords[12] = minY;
        coords[13] = maxX; coords[14] = minY;
        coords[15] = maxX; coords[16] = maxY;
        coords[17] = minX; coords[18] = maxY;
        return new Object[]{text.toString(), cells, coords};
    }

    private static boolean isDark(int color) {
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 < DARK;
    }
}
