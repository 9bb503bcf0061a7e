package coloring.book.engine;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/** A brush: the paints each stroke is drawn with, one over another, and its colour. */
public class MagicPaint {
    /**
     * The paints are drawn one over another in list order, so the last one lies on top.
     */
    public List<Paint> magicPaint = new ArrayList<>();
    public int color;
}
