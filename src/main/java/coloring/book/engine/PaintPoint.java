package coloring.book.engine;

/** One fill: where it was made, the colour it replaced and the colour it put, and its order. */
public class PaintPoint {
    public int paintPointX;
    public int paintPointY;
    public int oldColor;
    public boolean oldGlitter;
    public int newColor;
    public boolean newGlitter;
    public long currentOp;

    /**
     * result must not be null. Its old colour and glitter are copied here, beside the new ones.
     */
    public PaintPoint(int paintPointX, int paintPointY, PaintResult result, int newColor, boolean newGlitter, long currentOp) {
        this.paintPointX = paintPointX;
        this.paintPointY = paintPointY;
        this.oldColor = result.oldColor;
        this.oldGlitter = result.oldGlitter;
        this.newColor = newColor;
        this.newGlitter = newGlitter;
        this.currentOp = currentOp;
    }
}
