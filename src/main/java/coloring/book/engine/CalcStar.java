/*
 * Builds a five-pointed star as one self-crossing path inside a size-by-size square: top point,
 * bottom-right, left arm, right arm, bottom-left, then back to the top.
 */
package coloring.book.engine;

import android.graphics.Path;

public class CalcStar implements ICalcShape {

	@Override
	public Path calcShape(float size) {
        double r = size / Math.cos(Math.toRadians(18));
        double r2 = size * Math.tan(Math.toRadians(18));
        double r1 = r / (2 + Math.cos(Math.toRadians(72)) + Math.cos(Math.toRadians(72)));
        double r1x = r1 * Math.cos(Math.toRadians(72));
        double r1y =  r1 * Math.sin(Math.toRadians(72));
        int center = (int)(size/2);
        int half2 = (int)(center +  r2);
        // With size 100, r2 is about 32.5, r1x 12.4 and r1y 38.2, giving x values 82, 0 (from
        // -0.6, cast toward zero), 100 and 17, and an arm height of 38.
        int half1 = (int)(center -  r1x - r1y);
        int half3 = (int)(center +  r1x + r1y);
        int half4 = (int)(center -  r2);
        int half = (int)(size);
        int top = 0;
        int topr = top + (int)(r1y);
		Path mCurrentShape = new Path();
		mCurrentShape.moveTo(center, top);
		mCurrentShape.lineTo(half2 , half);
		mCurrentShape.lineTo(half1  , topr);
		mCurrentShape.lineTo(half3  , topr);
		mCurrentShape.lineTo(half4 , half);
		mCurrentShape.lineTo(center, top);
		mCurrentShape.close();
		return mCurrentShape;
	}

}
