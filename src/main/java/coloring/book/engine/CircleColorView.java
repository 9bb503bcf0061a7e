/*
 * Shows 21 colour swatches in three staggered rows of 6, 7 and 8, with back and forward buttons at
 * the left and right ends, and reports taps through OnColor. Drawing, hit-testing and measuring
 * all derive the same layout from the width: w is a tenth of it and h is w*13/15, so the three
 * methods must stay in step. loadColors must fill colors before the first draw, because onDraw
 * reads entries 0 to 20. In glitter mode a mask drawable is layered over each swatch.
 */
package coloring.book.engine;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jalsanex.kids.coloring.book.R;

public class CircleColorView extends View{

	private Context context;
	private int palletteColor;
	private int[] colors;
	private Drawable mForward;
	private Drawable mBack;
	private Paint paint = new Paint();
	private Paint paintSelected = new Paint();
	/**
	 * Index into colors of the highlighted swatch; -1 means none is marked.
	 */
	private int selectedColorIndex = -1;
	private OnColor onColor;
	/**
	 * Palette mode of this view; taps report it with the chosen colour.
	 */
	private boolean isGlitter= false;
	private Drawable glitterMask;
	
	public CircleColorView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public CircleColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public CircleColorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	/**
	 * Highlights the first swatch equal to palletteColor, or clears the highlight when none
	 * matches; a call for the other glitter mode is dropped and leaves the colour and highlight as
	 * they were.
	 */
	public void setPalletteColor(int palletteColor, boolean isGlitter) {
		if(isGlitter!=this.isGlitter) return;
		this.palletteColor = palletteColor;
		for(int i=0;i<colors.length;i++){
			if(colors[i]==palletteColor) {
				selectedColorIndex= i;
				invalidate();
				return;
			}
									
		}
		selectedColorIndex = -1;
		invalidate();

	}
	public void setOnColor(OnColor onColor){
		this.onColor = onColor;
	}
	public void loadColors(int id){
		// The array is found by the name colors_ plus id; getIdentifier gives 0 when no such array
		// exists, and obtainTypedArray then throws Resources.NotFoundException.
		int colorsId = context.getResources().getIdentifier("colors_"+id, "array", context.getPackageName());
		TypedArray tc = context.getResources().obtainTypedArray(colorsId);
		colors = new int[tc.length()];
		for(int i= 0; i<tc.length(); i++){
			int newColor = tc.getColor(i, 0);
			colors[i] = newColor;
		}
		tc.recycle();
	}
	public void setGlitter(boolean isGlitter){
		this.isGlitter = isGlitter;
	}

	private void init() {
		// Index 0 of the styled attributes is the back button and index 1 the forward button;
		// either may be null, which onDraw allows for.
		TypedArray a = context.obtainStyledAttributes(R.style.CircleColorViewStyle, R.styleable.CircleColorViewAttr);
		mForward = a.getDrawable(1);
		mBack = a.getDrawable(0);
		a.recycle();
		paint.setColor(Color.BLUE);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paintSelected.setColor(Color.WHITE);
		paintSelected.setStyle(Paint.Style.FILL);
		paintSelected.setAntiAlias(true);
		glitterMask = getResources().getDrawable(R.drawable.glitter_mask);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// With width 300: w 30, h 26, r 12 and tt 24, so row one centres at x 75 to 225, row two
		// at 60 to 240 and row three at 45 to 255, at y 24, 50 and 76.
		int w = getWidth()/10;
		int h = w*13/15;
		int r = w*8/20;
		int tt = (h/2)+w*11/(2*15);
		int x0 = w*3/2;
		int x1 = w;
		int x2 = w/2;
		int colorIndex=0;
		for(int i=1;i<7;i++){
			paint.setColor(colors[colorIndex]);
			canvas.drawCircle(i*w+x0, tt, r, paint);
			if(isGlitter){
				glitterMask.setBounds(i*w+x0-w/2, tt-w/2, i*w+x0+w/2, tt+w/2);
				glitterMask.draw(canvas);
			}
			if(colorIndex==selectedColorIndex){
				canvas.drawCircle(i*w+x0, tt, r/3, paintSelected);
				// The mask is drawn again over the white dot so the dot carries the glitter
				// texture too.
				if(isGlitter){
					glitterMask.setBounds(i*w+x0-w/2, tt-w/2, i*w+x0+w/2, tt+w/2);
					glitterMask.draw(canvas);
				}
			}
			colorIndex++;
		}
		tt+=h;
		for(int i=1;i<8;i++){
			paint.setColor(colors[colorIndex]);
			canvas.drawCircle(i*w+x1, tt, r, paint);
			if(isGlitter){
				glitterMask.setBounds(i*w+x1-w/2, tt-w/2, i*w+x1+w/2, tt+w/2);
				glitterMask.draw(canvas);
			}
			if(colorIndex==selectedColorIndex){
				canvas.drawCircle(i*w+x1, tt, r/3, paintSelected);
				if(isGlitter){
					glitterMask.setBounds(i*w+x1-w/2, tt-w/2, i*w+x1+w/2, tt+w/2);
					glitterMask.draw(canvas);
				}
			}
			colorIndex++;
		}
		tt+=h;
		for(int i=1;i<9;i++){
			paint.setColor(colors[colorIndex]);
			canvas.drawCircle(i*w+x2, tt, r, paint);
			if(isGlitter){
				glitterMask.setBounds(i*w+x2-w/2, tt-w/2, i*w+x2+w/2, tt+w/2);
				glitterMask.draw(canvas);
			}
			if(colorIndex==selectedColorIndex){
				canvas.drawCircle(i*w+x2, tt, r/3, paintSelected);
				if(isGlitter){
					glitterMask.setBounds(i*w+x2-w/2, tt-w/2, i*w+x2+w/2, tt+w/2);
					glitterMask.draw(canvas);
				}
			}
			colorIndex++;
		}
		// The forward button fills the last tenth of the width and the back button the first, each
		// h tall and centred vertically; onTouchEvent tests the same rectangles.
		if (mForward != null) {
			mForward.setBounds(w * 9, this.getHeight()/2 - h/2,
					w * 10, this.getHeight()/2 + h/2 );
			mForward.draw(canvas);
		}
		if (mBack != null) {
			mBack.setBounds(0, this.getHeight()/2 - h/2,
					w , this.getHeight()/2 + h/2 );
			mBack.draw(canvas);
		}
	}

	/**
	 * Acts only on ACTION_UP but returns true for every event, which keeps the gesture coming to
	 * this view until the finger lifts. Buttons are tested before the rows, and rows in drawing
	 * order; the first match wins.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int w = getWidth()/10;
			int h = w*13/15;
			Rect forwardRect = new Rect(w * 9, this.getHeight()/2 - h/2,
					w * 10, this.getHeight()/2 + h/2 );
			Rect backRect = new Rect(0, this.getHeight()/2 - h/2,
					w , this.getHeight()/2 + h/2 );
			if (x >= forwardRect.left &&
					x <= forwardRect.right &&
					y >= forwardRect.top &&
					y <= forwardRect.bottom) {
				if(onColor!=null){
					onColor.onPageRight();
				}
				invalidate();
				return true;
			}
			if (x >= backRect.left &&
					x <= backRect.right &&
					y >= backRect.top &&
					y <= backRect.bottom) {
				if(onColor!=null){
					onColor.onPageLeft();
				}
				invalidate();
				return true;
			}
			int r = w*8/20;
			int tt = (h/2)+w*11/(2*15);
			int x0 = w*3/2;
			int x1 = w;
			int x2 = w/2;
			int colorIndex=0;

			for(int i=1;i<7;i++){
				int x3 = x0+i*w;
				int y3 = tt;
				// Each hit box is w wide and h tall around the swatch centre, larger than the
				// drawn radius r; neighbouring boxes share edges, so a tap exactly on one goes to
				// the earlier swatch.
				if(x>= x3-w/2 && x<=x3+w/2 && y>=y3-h/2 && y<= y3+h/2){
					selectedColorIndex=colorIndex;
					if(onColor!=null){
						onColor.onColorChoosed(colors[colorIndex], isGlitter);
					}
					invalidate();
					return true;
				}
				colorIndex++;
			}
			tt+=h;
			for(int i=1;i<8;i++){
				int x3 = x1+i*w;
				int y3 = tt;
				if(x>= x3-w/2 && x<=x3+w/2 && y>=y3-h/2 && y<= y3+h/2){
					selectedColorIndex=colorIndex;
					if(onColor!=null){
						onColor.onColorChoosed(colors[colorIndex], isGlitter);
					}
					invalidate();
					return true;
				}
				colorIndex++;
			}
			tt+=h;
			for(int i=1;i<9;i++){
				int x3 = x2+i*w;
				int y3 = tt;
				if(x>= x3-w/2 && x<=x3+w/2 && y>=y3-h/2 && y<= y3+h/2){
					selectedColorIndex=colorIndex;
					if(onColor!=null){
						onColor.onColorChoosed(colors[colorIndex], isGlitter);
					}
					invalidate();
					return true;
				}
				colorIndex++;
			}

		}
		// A tap outside every button and swatch changes nothing.
		return true;
	}
	
	public interface OnColor{
		public void onColorChoosed(int color, boolean isGlitter);
		public void onPageRight();
		public void onPageLeft();
	}
	
	/**
	 * Forces the offered width exactly and derives the height from it, ignoring the height spec:
	 * width 300 gives w 30, h 26 and height 3*26 + 22 = 100.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int w = width/10;
		int h = w*13/15;
		int height = h*3 + w*11/15;	
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
