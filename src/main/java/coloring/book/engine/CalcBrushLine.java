/*
 * Traces a fixed outline of grid points into one closed polygon for ICalcShape, scaling x by
 * size/64 and y by size/52, so the 64 by 52 grid stretches over a size-by-size square.
 */
package coloring.book.engine;

import android.graphics.Path;

public class CalcBrushLine implements ICalcShape{
	@Override
	public Path calcShape(float size) {
		Path mCurrentShape = new Path();
		// outline points on a 64 x 52 grid, scaled to size
		float[] xy = new float[] 
                { 
				 0, 3,   3, 3,   3,6,    4,6,     4,13,    6,13,    6,3,     8,3,
				 8, 2,   15, 2,  15, 16, 17, 16,  17, 2,   28, 2,   28,  5,  27, 5,
				 27,17,  29,17,  29, 10, 30, 10,  30, 3,   39, 3,   39,  4,  42, 4,
				 42, 3,  47, 3,  47, 2,  52, 2,   52, 3,   53, 3,   53,  8,  54, 8,
				 54,13,  55,13,  55, 16, 57, 16,  57, 5,   58, 5,   58,  1,  59, 1,
				 59, 3,  61, 3,  61, 50, 60, 50,  60,48,   59,48,   59,  43, 58,43,
				 58,38,  57,38,  57, 37, 55, 37,  55,44,   54,44,   54,  51, 53,51,
				 53,50,  45,50,  45,49,  23, 49,  23,50,   16,50,   16,  51, 11,51,
				 11,45,  10,45,  10,39,  8,  39,  8,51,    9, 51,   9,  52, 4, 52,
				 4,50,  0,50
                };
                mCurrentShape.moveTo(xy[0] / 64 * size,xy[1] / 52* size );
                for (int i = 2; i < xy.length; i+=2) {
                	// Every vertex after the first is cut to whole pixels: with size 128, point
                	// (3, 6) becomes x 6 and y 14 (from 14.77).
                	int x1 = (int)(xy[i] / 64 * size);
                	int y1 = (int)(xy[i+1] / 52* size);
                        mCurrentShape.lineTo(x1, y1);
                }
                // Closing joins the last point (0, 50) back to the start (0, 3).
                mCurrentShape.close();
		return mCurrentShape;
	}

}
