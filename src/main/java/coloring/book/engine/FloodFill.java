package coloring.book.engine;

import android.content.Context;
import android.graphics.Color;

public class FloodFill {
    private static final int WHITE = 0xFFFFFFFF;
    // What markPixels takes for a filled pixel: anything but white, which counts as unpainted.
    private static final int MARK = 0xFF000000;

    /**
     * Fills the region of mask (1 = fillable, 0 = outline) that holds (x, y), consuming mask.
     * clearPixels takes the colour, markGlitterPixels the colour with glitter and white without,
     * markPixels a mark, and pixels the shown colour: plain, or with glitter a sparkle over it.
     */
    public static void fillRaw(Context context, int x, int y, int width, int height, byte[] mask, int[] pixels,
                               int[] markPixels, int[] clearPixels, int[] markGlitterPixels, int color, boolean glitter) {
        // A seed off the picture or on an outline fills nothing and leaves every array untouched.
        if (x < 0 || y < 0 || x >= width || y >= height || mask[x + y * width] != 1) {
            return;
        }
        int[] stack = new int[64];
        int top = 0;
        stack[top++] = x + y * width;
        while (top > 0) {
            int p = stack[--top];
            // A pixel can be pushed twice and filled by an earlier span, so it is checked again
            // when it is popped.
            if (mask[p] != 1) continue;
            int py = p / width;
            int left = p;
            int right = p;
            int rowStart = py * width;
            int rowEnd = rowStart + width - 1;
            while (left > rowStart && mask[left - 1] == 1) left--;
            while (right < rowEnd && mask[right + 1] == 1) right++;
            for (int i = left; i <= right; i++) {
                // Clearing the mask is what ends the loop: no pixel is filled twice, and the
                // caller's mask comes back with the region zeroed.
                mask[i] = 0;
                clearPixels[i] = color;
                markGlitterPixels[i] = glitter ? color : WHITE;
                markPixels[i] = MARK;
                // Sparkle takes the column within the row and the row, so the pattern depends only
                // on position and matches across fills.
                pixels[i] = glitter ? sparkle(color, i - rowStart, py) : color;
            }
            // Seeds one pixel for every run of fillable pixels above and below the span.
            for (int row = -1; row <= 1; row += 2) {
                int ny = py + row;
                if (ny < 0 || ny >= height) continue;
                boolean inRun = false;
                for (int i = left; i <= right; i++) {
                    // ny was checked to be on the picture, so q stays inside the arrays.
                    int q = i + row * width;
                    if (mask[q] == 1) {
                        if (!inRun) {
                            // The stack starts at 64 and doubles when full, so large regions only
                            // cost reallocations.
                            if (top == stack.length) stack = java.util.Arrays.copyOf(stack, top * 2);
                            stack[top++] = q;
                            inRun = true;
                        }
                    } else {
                        inRun = false;
                    }
                }
            }
        }
    }

    /** The colour with bright sparkles scattered over it by position. */
    private static int sparkle(int color, int x, int y) {
        int h = (x * 73856093) ^ (y * 19349663);
        // Only the low 8 bits are kept, so h is 0..255. About 20 in 256 pixels get 80% white and
        // 40 in 256 get 35%.
        h = (h ^ (h >>> 13)) & 0xFF;
        float white = h < 20 ? 0.8f : h < 60 ? 0.35f : 0f;
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        // Each channel moves toward 255 by the white share. For example, r = 100 with 0.8 gives
        // 100 + 124 = 224.
        return Color.rgb(r + (int) ((255 - r) * white), g + (int) ((255 - g) * white), b + (int) ((255 - b) * white));
    }
}
