/*
 * Lets the reader pick a page digit by digit and then jump the BookActivity to it. The dialog
 * edits its own copy of the current page and redraws four digit views from one bitmap sheet after
 * every change. A touch on a digit selects its place. Up and down add or subtract that place's
 * power of ten, staying within 1..m_Pages. onCreate must run before any touch, because it loads
 * the sheet and wires the views that showNumber and onTouch use.
 */
package com.calvonor.juchebook;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Page jump dialog of the reader; the context must be a BookActivity. The page is shown in four
 * digits cut from the num sheet (0..9 in a row, the place that NumUp and NumDown change one row
 * lower). A touch on the number panel moves the reader there, a touch outside it only closes.
 */
public class PageNumControl extends Dialog implements View.OnTouchListener
{
	/**
	 * Size of one digit tile in the num sheet: digit d starts at x = d * NUM_W, and the
	 * highlighted row starts at y = NUM_H.
	 */
	static final int NUM_W = 40;
	static final int NUM_H = 60;

	private BookActivity act;
	/**
	 * The page being edited; the reader only sees it when NumBg is touched.
	 */
	private short nPage;
	// 0 ones, 1 tens, 2 hundreds, 3 thousands
	private int nPlace = 0;
	private ImageView[] digitViews = new ImageView[4];
	private Bitmap bmpNum = null;

	public PageNumControl(Context context)
	{
		super(context);
		act = (BookActivity)context;
		nPage = act.m_PageCurrent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagenum);
		getWindow().setBackgroundDrawableResource(R.drawable.empty);
		BitmapFactory.Options op = new BitmapFactory.Options();
		// With inScaled off the sheet keeps its pixel size on any screen density, so the pixel
		// offsets in showNumber still land on whole tiles.
		op.inScaled = false;
		bmpNum = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.num, op);
		// The order matches nPlace: view i shows the 10^i digit.
		int[] ids = {R.id.NumOn, R.id.NumTe, R.id.NumHu, R.id.NumTh};
		for(int i = 0; i < 4; i++)
		{
			digitViews[i] = (ImageView)findViewById(ids[i]);
			digitViews[i].setOnTouchListener(this);
		}
		findViewById(R.id.NumLayout).setOnTouchListener(this);
		findViewById(R.id.NumBg).setOnTouchListener(this);
		findViewById(R.id.NumUp).setOnTouchListener(this);
		findViewById(R.id.NumDown).setOnTouchListener(this);
		showNumber();
	}

	private void showNumber()
	{
		int n = nPage;
		for(int i = 0; i < 4; i++)
		{
			// Digits are taken lowest first; for page 1234 with nPlace 1, view 0 gets the 4 tile
			// from x 160 on row 0, and view 1 gets the 3 tile from x 120 on the highlighted row at
			// y 60.
			digitViews[i].setImageBitmap(Bitmap.createBitmap(bmpNum, (n % 10) * NUM_W, i == nPlace ? NUM_H : 0, NUM_W, NUM_H));
			n /= 10;
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		// Only ACTION_DOWN acts and the rest are consumed, so one press changes the number once.
		if(event.getAction() != MotionEvent.ACTION_DOWN)
			return true;
		// For example, nPlace 2 gives a step of 100.
		int step = (int)Math.pow(10, nPlace);
		switch(view.getId())
		{
		case R.id.NumLayout:
			cancel();
			break;
		case R.id.NumBg:
			dismiss();
			// The dialog closes either way, but pageMoving is only called for a page within
			// 1..m_Pages.
			if(nPage >= 1 && nPage <= act.m_Pages)
				act.pageMoving(nPage);
			break;
		case R.id.NumUp:
			// A step past the last page is ignored, not clamped: with 95 pages, page 90 and step
			// 10, the sum 100 exceeds 95 and the page stays 90.
			if(nPage + step <= act.m_Pages)
				nPage += step;
			showNumber();
			break;
		case R.id.NumDown:
			if(nPage - step >= 1)
				nPage -= step;
			showNumber();
			break;
		default:
			// The remaining views are the four digits; the one touched becomes the selected place.
			for(int i = 0; i < 4; i++)
				if(view == digitViews[i])
					nPlace = i;
			showNumber();
			break;
		}
		return true;
	}
}
