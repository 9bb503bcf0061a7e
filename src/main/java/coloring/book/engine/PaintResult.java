package coloring.book.engine;

/** What a fill found at its point: whether the point was on the picture, and the old colour. */
public class PaintResult {
    /**
     * Starts true and stays so unless a fill marks its point as off the picture.
     */
    public boolean xyInside = true;
    public int oldColor;
    public boolean oldGlitter;
}
