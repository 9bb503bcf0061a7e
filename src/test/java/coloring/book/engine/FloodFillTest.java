package coloring.book.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import org.junit.Test;

/** The fill's rules: bounded by the outline, and a white fill still counts as painted. */
public class FloodFillTest {
    static final int WHITE = 0xFFFFFFFF;

    @Test
    public void fillsOnlyTheRegionInsideTheOutline() {
        // 6 x 4: a wall in column 2 splits the page in two, the left region has a notch.
        int w = 6, h = 4;
        // 1 marks a pixel that can be filled, 0 the outline; filled pixels are set to 0 as well.
        byte[] mask = {
                1, 1, 0, 1, 1, 1,
                1, 0, 0, 1, 1, 1,
                1, 1, 0, 1, 1, 1,
                1, 1, 0, 1, 1, 1};
        int[] pixels = new int[w * h], mark = new int[w * h], clear = new int[w * h], glitter = new int[w * h];
        Arrays.fill(pixels, WHITE);
        Arrays.fill(mark, WHITE);
        Arrays.fill(clear, WHITE);
        Arrays.fill(glitter, WHITE);
        int red = 0xFFFF0000;
        // Seed at (0,3): the fill covers columns 0 and 1, 8 pixels less the notch at (1,1), so 7.
        FloodFill.fillRaw(null, 0, 3, w, h, mask, pixels, mark, clear, glitter, red, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Columns 0 and 1 form the left region; (1,1) is outline.
                boolean inside = x < 2 && !(x == 1 && y == 1);
                int p = x + y * w;
                assertEquals("pixel " + x + "," + y, inside ? red : WHITE, pixels[p]);
                assertEquals(inside ? red : WHITE, clear[p]);
                assertEquals(WHITE, glitter[p]);
            }
        }

        // White on the right region: it looks white yet counts as painted.
        FloodFill.fillRaw(null, 5, 0, w, h, mask, pixels, mark, clear, glitter, WHITE, true);
        // mark records the white fill although pixels there stay white.
        assertNotEquals(WHITE, mark[5]);
        assertEquals(WHITE, glitter[2]);
        assertEquals(WHITE, mark[2]);
        // The outline starts at 0 and both fills set their pixels to 0, so the whole first row
        // reads 0.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0}, Arrays.copyOf(mask, 6));
    }

    @Test
    public void aTapOnTheOutlineFillsNothing() {
        // The tap lands on the middle pixel, which is outline.
        byte[] mask = {1, 0, 1};
        int[] pixels = {WHITE, WHITE, WHITE};
        FloodFill.fillRaw(null, 1, 0, 3, 1, mask, pixels, pixels.clone(), pixels.clone(), pixels.clone(), 0xFF00FF00, false);
        assertArrayEquals(new int[] {WHITE, WHITE, WHITE}, pixels);
    }
}
