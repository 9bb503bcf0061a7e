package coloring.book.engine;

import android.os.Handler;

/** Loading progress sent to the paint screen's handler. */
public class Progress {
    public static final int MESSAGE_INCREMENT_PROGRESS = 1;

    public static void sendIncrementProgress(Handler handler, int increment) {
        // The increment travels as arg1 of the message; arg2 is always 0.
        handler.sendMessage(handler.obtainMessage(MESSAGE_INCREMENT_PROGRESS, increment, 0));
    }
}
