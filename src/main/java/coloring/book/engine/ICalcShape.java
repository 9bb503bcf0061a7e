package coloring.book.engine;

import android.graphics.Path;

/** A shape the shape brushes stamp along a stroke, fitted to a box of the given size. */
public interface ICalcShape {
    /**
     * size is the side of the box the returned path has to fit in.
     */
    Path calcShape(float size);
}
