package coloring.book.engine.sticker;

import java.io.Serializable;

/** A placed sticker as the .stickers2 file keeps it. */
public class StickerValues implements Serializable {
    /**
     * Changing this makes .stickers2 files written before unreadable by Java serialization.
     */
    private static final long serialVersionUID = 1L;

    public String stickerName;
    public float left;
    public float top;
    public float right;
    public float bottom;
    public float[] matrixValues;
    public float rotation;
}
