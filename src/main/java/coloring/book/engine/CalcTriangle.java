package coloring.book.engine;

import android.graphics.Path;

public class CalcTriangle implements ICalcShape{
	@Override
	public Path calcShape(float size) {
		Path mCurrentShape = new Path();

		// make a triangle. notice that the directions are flipped from
		// up to down, due to the fact that android's y axis goes down.
		mCurrentShape.moveTo(-size / 2, -size / 2);
		mCurrentShape.lineTo(+size / 2, -size / 2);
		// The apex is at +size/2, which is lower on screen.
		mCurrentShape.lineTo(0, size / 2);
		mCurrentShape.close();
		return mCurrentShape;
	}

}
