package coloring.book.engine.activities;

import com.jalsanex.kids.coloring.book.R;

import java.util.Random;

/** Picks an outline for a paint screen opened without a picture. */
public class StartNewActivity {
    private static final int[] OUTLINES = {R.drawable.outline_1, R.drawable.outline_2};
    private static final Random random = new Random();

    public static int randomOutlineId() {
        // Each call picks an outline with equal chance, so the same one can come twice in a row.
        return OUTLINES[random.nextInt(OUTLINES.length)];
    }
}
