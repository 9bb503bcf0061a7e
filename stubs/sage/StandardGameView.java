// Stand-in for the sage game engine (not served here): a plain engine with only what the app calls.
package sage;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/** The view the engine draws its objects on. */
public class StandardGameView extends View {
    private GameEngine mGameEngine;

    public StandardGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setGameEngine(GameEngine gameEngine) {
        mGameEngine = gameEngine;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mGameEngine != null) {
            mGameEngine.onDraw(canvas);
        }
    }
}
