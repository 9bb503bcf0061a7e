package coloring.book.engine.sticker;

/** Drag and drop of stickers: the side a drag starts from. */
public class DragControllerService {
    /**
     * A marker with no methods; anything that can start a drag implements it.
     */
    public interface DragSource {
    }
}
