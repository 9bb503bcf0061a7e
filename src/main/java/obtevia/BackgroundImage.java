/*
 * Sprite with no physics body that stays still and, on the first frame drawn after each game
 * start, shifts its x so the image is centred horizontally on the canvas.
 */
package obtevia;

import android.graphics.Canvas;

import sage.BodyType;
import sage.GameEngine;
import sage.Sprite;

public class BackgroundImage extends Sprite  {

    private boolean mFirstRun;

    protected BackgroundImage(GameEngine engine, int resID) {
        super(engine, resID, BodyType.None);
    }

    @Override
    public void startGame(GameEngine engine) {
        mFirstRun = true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // center the image horizontally on the first frame
        if (mFirstRun) {
            // An image 1200 wide on a 1000 canvas gets x -100, cropping 100 on each side.
            mX = -((mWidth - canvas.getWidth()) / 2.0);
            mFirstRun = false;
        }
        super.onDraw(canvas);
    }

    @Override
    public void onUpdate(long elapsedMs, GameEngine engine) {
    }
}
