package coloring.book.engine.sticker;

import com.aviary.android.feather.library.services.drag.DragView;

/** Drag and drop of stickers: the side a drag ends on. */
public interface DropTarget {
    interface DropTargetListener {
        /**
         * x and y are the drop point; xOffset and yOffset are the touch's place within dragView.
         */
        boolean acceptDrop(DragControllerService.DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

        void onDrop(DragControllerService.DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);
    }
}
