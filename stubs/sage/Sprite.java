// Stand-in for the sage game engine (not served here): a plain engine with only what the app calls.
package sage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/** A game object drawn from a drawable at (mX, mY), its top left corner, with a body. */
public abstract class Sprite extends GameObject {
    public double mX;
    public double mY;
    public final int mWidth;
    public final int mHeight;
    public final BodyType mBodyType;
    protected final Bitmap mBitmap;

    protected Sprite(GameEngine gameEngine, int drawableRes, BodyType bodyType) {
        Drawable drawable = gameEngine.getContext().getResources().getDrawable(drawableRes);
        mWidth = drawable.getIntrinsicWidth();
        mHeight = drawable.getIntrinsicHeight();
        mBodyType = bodyType;
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, mWidth, mHeight);
        drawable.draw(new Canvas(mBitmap));
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, (float) mX, (float) mY, null);
    }

    /** Two circular bodies touch when their centres are closer than the sum of their radii. */
    public boolean checkCollision(Sprite other) {
        if (mBodyType != BodyType.Circular || other.mBodyType != BodyType.Circular) {
            return false;
        }
        double dx = (mX + mWidth / 2.0) - (other.mX + other.mWidth / 2.0);
        double dy = (mY + mHeight / 2.0) - (other.mY + other.mHeight / 2.0);
        double radii = (mWidth + mHeight + other.mWidth + other.mHeight) / 4.0;
        return dx * dx + dy * dy < radii * radii;
    }

    public void onCollision(GameEngine gameEngine, Sprite other) {
    }
}
