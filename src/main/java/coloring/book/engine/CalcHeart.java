/*
 * Builds a heart from two mirrored cubic curves, running from the notch at (size/2, size/8) down
 * to the tip at (size/2, size/2) and back up.
 */
package coloring.book.engine;

import android.graphics.Path;

public class CalcHeart implements ICalcShape{
	@Override
	public Path calcShape(float size) {
		Path mCurrentShape = new Path();
		// the heart is drawn at half height
		float half = size*0.5f;
		mCurrentShape.moveTo(size/2, half/4);
		mCurrentShape.cubicTo(size/5, 0, size/4, half*4/5, size/2,half);
		mCurrentShape.cubicTo(3*size/4, half*4/5, size*4/5,0,size/2,half/4);
		mCurrentShape.close();	
		
		return mCurrentShape;
	}

}
