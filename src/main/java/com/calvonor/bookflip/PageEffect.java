/*
 * Holds the drawing state for a page-curl effect: shadow gradients, front and back page bitmaps,
 * paths, a transform matrix, a paint and a dimming color filter. The Java side only builds that
 * state, while the curl itself (starting, following the finger, animating, drawing) is declared
 * native and works on these public fields. Callers set frontPageBitmap and backPageBitmap before
 * startFlip, then call fliping while dragging and startAnimation and doAnimation to finish.
 */
package com.calvonor.bookflip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.widget.Scroller;

import com.calvonor.juchebook.DataManager;

public class PageEffect 
{
	public GradientDrawable midShadowRightLeft;
	public GradientDrawable midShadowLeftRight;
	public GradientDrawable darkShadowRightLeft;
	public GradientDrawable darkShadowLeftRight;
	public GradientDrawable lightShadowLeftRight;
	public GradientDrawable lightShadowTopBottom;
	public GradientDrawable lightShadowRightLeft;
	public GradientDrawable lightShadowBottomTop;
	public Bitmap frontPageBitmap;
	public Bitmap backPageBitmap;
	public Scroller scroller = null;
	/**
	 * Uses Android's 4x5 ColorMatrix row layout: red, green and blue pass through unchanged and
	 * alpha is scaled by 0.4.
	 */
	public float[] colorValues = {1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F,
			0.0F, 0.0F, 0.0F, 0.4F, 0.0F};
	public Path pagePath = new Path();
	public Path folderPath = new Path();
	public Matrix transformMatrix = new Matrix();
	public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public ColorMatrixColorFilter colorFilter;

	public PageEffect(Scroller scroller) {
		initShadows();
		ColorMatrix colorMatrix = new ColorMatrix();
		// Each color channel becomes 0.55 times its value plus 80, so 255 maps to about 220 and 0
		// to 80, and alpha is scaled by 0.2, so 255 maps to 51.
		colorMatrix.set(new float[]{0.55F, 0.0F, 0.0F, 0.0F, 80.0F, 0.0F, 0.55F, 0.0F, 0.0F,
				80.0F, 0.0F, 0.0F, 0.55F, 0.0F, 80.0F, 0.0F, 0.0F, 0.0F, 0.2F, 0.0F});
		colorFilter = new ColorMatrixColorFilter(colorMatrix);
		// Native init runs before the scroller field is assigned, so during init scroller is still
		// null.
		init(DataManager.ScreenWidth);
		this.scroller = scroller;
	}

	/** Creates the gradient drawables used for the page shadows. */
	private void initShadows() {
		// Dark shadows fade from opaque to transparent and light ones from half alpha (0x80) to
		// transparent, while mid shadows run the other way, from transparent to 0xB0 alpha.
		int[] darkShadowColors = {0xFF111111, 0x00111111};
		int[] lightShadowColors = {0x80888888, 0x00888888};
		int[] midShadowColors = {0x00333333, 0xB0333333};
		midShadowRightLeft = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, midShadowColors);
		midShadowLeftRight = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, midShadowColors);
		darkShadowRightLeft = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, darkShadowColors);
		darkShadowLeftRight = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, darkShadowColors);
		lightShadowLeftRight = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, lightShadowColors);
		lightShadowRightLeft = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, lightShadowColors);
		lightShadowTopBottom = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, lightShadowColors);
		lightShadowBottomTop = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, lightShadowColors);
	}

	public native void abortAnimation();

	public native boolean doAnimation();

	public native void draw(Canvas canvas);

	public native void fliping(float x, float y);

	public native void init(int screenWidth);

	public native boolean isAnimation();

	public native void setFolderBgColor(int color);

	public native void startAnimation(Context context, int duration, boolean reverse);

	public native void startFlip(float x, float y, int width, int height, boolean forward);

}
