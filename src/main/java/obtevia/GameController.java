/*
 * Runs the balloon round inside the game engine. The controller waits in onUpdate until the engine
 * has a size, then adds the balloon sprites in one pass. Each Balloon rises every frame and
 * removes itself when it leaves the top or is hit by another sprite. Its removal callback lowers
 * balloonsLeft, the counter it shares with the controller. Once that counter reaches zero the
 * controller fires onStop once. startGame resets the flags so a later round starts fresh.
 */
package obtevia;

import android.graphics.Canvas;

import com.jalsanex.kids.coloring.book.R;

import sage.BodyType;
import sage.GameEngine;
import sage.GameObject;
import sage.Sprite;

/**
 * The balloon celebration: once the view has its size, a few balloons rise from below the screen.
 * A balloon that meets a touch marker pops; when every balloon has popped or left the screen the
 * game calls OnStopGame.
 */
public class GameController extends GameObject {

    public interface OnStopGame {
        void onStop();
    }

    private static final int BALLOON_COUNT = 5;
    // A balloon crosses the screen height in this time.
    private static final double RISE_MILLIS = 3000;

    private OnStopGame onStopGame;
    /**
     * released marks that balloons were created; stopped makes the stop callback fire only once
     * per round.
     */
    private boolean released;
    private boolean stopped;
    /**
     * Raised in releaseBalloons and lowered only when a balloon's removal callback runs.
     */
    private int balloonsLeft;

    public GameController(GameEngine gameEngine) {
    }

    public void setOnStopGame(OnStopGame onStopGame) {
        this.onStopGame = onStopGame;
    }

    @Override
    public void startGame(GameEngine gameEngine) {
        released = false;
        stopped = false;
        balloonsLeft = 0;
    }

    @Override
    public void onUpdate(long elapsedMillis, GameEngine gameEngine) {
        if (!released) {
            // Positions and speed come from the view's size, so no balloon is created until both
            // sides are above zero.
            if (gameEngine.getWidth() > 0 && gameEngine.getHeight() > 0) {
                releaseBalloons(gameEngine);
            }
        } else if (balloonsLeft == 0 && !stopped) {
            stopped = true;
            if (onStopGame != null) {
                onStopGame.onStop();
            }
        }
    }

    private void releaseBalloons(GameEngine gameEngine) {
        released = true;
        int width = gameEngine.getWidth();
        int height = gameEngine.getHeight();
        for (int i = 0; i < BALLOON_COUNT; i++) {
            // Example: a height of 1500 px gives 0.5 px per millisecond, so a balloon covers one
            // screen height in 3000 ms.
            Balloon balloon = new Balloon(gameEngine, height / RISE_MILLIS);
            // Centres balloon i in the i-th of five equal columns. A width of 1000 gives centres
            // at 100, 300, 500, 700 and 900.
            balloon.mX = (i + 0.5) * width / BALLOON_COUNT - balloon.mWidth / 2.0;
            // Staggered, so they don't rise in one line.
            balloon.mY = height + (i % 2) * balloon.mHeight / 2.0;
            balloon.addToGameEngine(gameEngine, 1);
            balloonsLeft++;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
    }

    class Balloon extends Sprite {
        private final double speed;
        private boolean gone;

        Balloon(GameEngine gameEngine, double pixelsPerMilli) {
            super(gameEngine, R.drawable.balloon, BodyType.Circular);
            speed = pixelsPerMilli;
        }

        @Override
        public void startGame(GameEngine gameEngine) {
        }

        @Override
        public void onUpdate(long elapsedMillis, GameEngine gameEngine) {
            mY -= speed * elapsedMillis;
            // Leaves only once its bottom edge has passed the top of the screen, so it is fully
            // out of sight.
            if (mY + mHeight < 0) {
                leave(gameEngine);
            }
        }

        @Override
        public void onCollision(GameEngine gameEngine, Sprite other) {
            // Other balloons never pop it, so overlapping balloons don't burst each other; gone
            // stops a second pop sound for the same balloon.
            if (!(other instanceof Balloon) && !gone) {
                gameEngine.onGameEvent(ObteViaEvent.BalloonPop);
                leave(gameEngine);
            }
        }

        private void leave(GameEngine gameEngine) {
            // Removal is requested at most once per balloon, even if it is hit and leaves the top
            // in the same frame.
            if (!gone) {
                gone = true;
                removeFromGameEngine(gameEngine);
            }
        }

        @Override
        public void onRemovedFromGameEngine() {
            balloonsLeft--;
        }
    }
}
