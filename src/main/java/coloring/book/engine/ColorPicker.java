/*
 * Vertical hue strip: fills the view with an evenly spaced red, magenta, blue, cyan, green,
 * yellow, red gradient from top to bottom and draws a handle at the chosen height. A touch sets
 * the handle as a fraction of the height, blends the same colour stops at that fraction and passes
 * the colour's HSV hue to OnColorChange. setColor goes the other way, placing the handle from a
 * colour's hue.
 */
package coloring.book.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jalsanex.kids.coloring.book.R;

public class ColorPicker extends View {
	private Paint mPaint;
	private Paint mHandlePaint;
	private int[] mColors;
	private Drawable mHandle;
	private float hue = 1.0f;
	private OnColorChange onColorChange;
	private int color = Color.RED;
	/**
	 * Handle height as a fraction of the view height; -1 until set, which puts the handle on the
	 * bottom edge.
	 */
	private float position = -1;
	
	public interface OnColorChange{
		public void onChangeHue(float newHue);
	}
	public ColorPicker(Context context) {
		super(context);
		initColor(context);
	}
	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initColor(context);
	}
	public ColorPicker(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initColor(context);
	}

	public void setOnColorChange(OnColorChange onColorChange){
		this.onColorChange = onColorChange;
	}
	
	public void initColor(Context context){
		// Red at both ends lets the strip wrap; the gradient and interpColor both use these seven
		// stops.
		mColors = new int[] {
				0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
				0xFFFFFF00, 0xFFFF0000
		};

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);

		mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mHandlePaint.setStyle(Paint.Style.STROKE);
		mHandlePaint.setStrokeWidth(8);
		mHandlePaint.setColor(0xFF000000);
		
		setHue(0.5f);
		mHandle = context.getResources().getDrawable(R.drawable.select_color);
	}
	
	public void setColor(int colorNew){
		float[] result = new float[3];
		Color.colorToHSV(colorNew, result); 
		float hueNew = result[0];
		// Hue runs upward from the bottom: green (120 degrees) gives 1 - 120/360 = 0.667, exactly
		// stop 4 of the 6 gradient intervals.
		position = 1.f - hueNew / 360.f;
		setHue(hueNew); 
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		float x0 = 0.f;
		float y0 = 0.f;
		float y1 = getHeight();

		// With null positions the seven colours are spaced evenly over the height.
		Shader s = new LinearGradient(x0, y0, 0,y1, mColors, null, Shader.TileMode.REPEAT);
		mPaint.setShader(s);
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
		
		
		if(position==-1){
			mHandle.setBounds(0, getHeight()-mHandle.getIntrinsicHeight()/2, getWidth(), getHeight()+mHandle.getIntrinsicHeight()/2);
		}
		else{
		// The handle spans the full width and is centred on position times the height.
		mHandle.setBounds(0, (int)(this.position*getHeight()-mHandle.getIntrinsicHeight()/2), getWidth(), (int)(this.position*getHeight()+mHandle.getIntrinsicHeight()/2));
		}
		mHandle.draw(canvas);
		
	}	
	
	void setHue(float hue) {
		this.hue = hue;
		invalidate();
	}

	private int floatToByte(float x) {
		return Math.round(x);
	}
	private int ave(int s, int d, float p) {
		return s + Math.round(p * (d - s));
	}

	/**
	 * Blends the two stops around unit channel by channel. For unit 0.25, p = 1.5, halfway from
	 * magenta to blue: red 255 + round(-127.5) = 128, green 0, blue 255.
	 */
	private int interpColor(int colors[], float unit) {
		if (unit <= 0) {
			return colors[0];
		}
		if (unit >= 1) {
			return colors[colors.length - 1];
		}

		float p = unit * (colors.length - 1);
		int i = (int)p;
		p -= i;

		// now p is just the fractional part [0...1) and i is the index
		int c0 = colors[i];
		int c1 = colors[i+1];
		int a = ave(Color.alpha(c0), Color.alpha(c1), p);
		int r = ave(Color.red(c0), Color.red(c1), p);
		int g = ave(Color.green(c0), Color.green(c1), p);
		int b = ave(Color.blue(c0), Color.blue(c1), p);
		
		return Color.argb(a, r, g, b);
	}

	/**
	 * Rotates the hue by rad radians: converts to YUV, rotates about the luma axis, converts back,
	 * applies the colour part of the matrix to r, g and b, and clamps each result to 0..255.
	 */
	private int rotateColor(int color, float rad) {
		float degrees = rad * 180 / 3.1415927f;
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);

		ColorMatrix cm = new ColorMatrix();
		ColorMatrix tmp = new ColorMatrix();

		cm.setRGB2YUV();
		tmp.setRotate(0, degrees);
		cm.postConcat(tmp);
		tmp.setYUV2RGB();
		cm.postConcat(tmp);

		final float[] a = cm.getArray();

		int ir = floatToByte(a[0] * r +  a[1] * g +  a[2] * b);
		int ig = floatToByte(a[5] * r +  a[6] * g +  a[7] * b);
		int ib = floatToByte(a[10] * r + a[11] * g + a[12] * b);

		return Color.argb(Color.alpha(color), pinToByte(ir),
						  pinToByte(ig), pinToByte(ib));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Runs on every action, so dragging updates continuously. A touch above the view wraps by
		// adding 1; one below gives a unit above 1, which interpColor clamps to the last red stop.
		float unit = event.getY()/getHeight();
		if (unit < 0) {
			unit += 1;
		}
		position=unit;
		// The colour is only worked out when a listener is set; the handle moves either way.
		if(onColorChange!=null){
			int color = interpColor(mColors, unit);
			this.color = color;
			
			float[] result = new float[3];
			Color.colorToHSV(color, result);
			float hueNew = result[0];
			onColorChange.onChangeHue(hueNew);
		}
		invalidate();
		return true;
	}
	
	private int pinToByte(int n) {
		if (n < 0) {
			n = 0;
		} else if (n > 255) {
			n = 255;
		}
		return n;
	}
}
