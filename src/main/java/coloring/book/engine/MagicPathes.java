package coloring.book.engine;

import java.util.ArrayList;
import java.util.List;

/** A group of strokes drawn with one brush, numbered in the order of operations for undo. */
public class MagicPathes {
    public List<SerializablePath> pathes = new ArrayList<>();
    public MagicPaint paint = new MagicPaint();
    public int brushNumber;
    public int color;
    public long currentOp;
    public String tag;

    public MagicPathes(long currentOp) {
        this.currentOp = currentOp;
    }

    /** An empty group with the same brush, for the strokes that follow. */
    public MagicPathes createPaintCopy(long currentOp) {
        // The copy starts with no strokes and takes the new operation number.
        MagicPathes copy = new MagicPathes(currentOp);
        // The paint object is shared, not copied, so a change to it shows in both groups.
        copy.paint = paint;
        copy.brushNumber = brushNumber;
        copy.color = color;
        copy.tag = tag;
        return copy;
    }
}
