/*
 * Returns a closed circle of radius size/4 centred in a size-by-size square, added
 * counter-clockwise.
 */
package coloring.book.engine;

import android.graphics.Path;

public class CalcCircle implements ICalcShape{
	@Override
	public Path calcShape(float size) {
		Path mCurrentShape = new Path();
		mCurrentShape.addCircle(size/2, size/2, size/4, Path.Direction.CCW);
		mCurrentShape.close();
		return mCurrentShape;
	}
}
