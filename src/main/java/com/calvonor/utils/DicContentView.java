/*
 * Builds its children in code, at absolute positions taken from DataManager constants. showEntry
 * picks the kind's icon, asks DicLink for the word's entry index, and shows it through showIndex.
 * mIndex keeps the shown entry so that the prev and next buttons can step within 0..getCount-1.
 * ContentText wraps the entry's text when it is set and draws the rows that fit the height.
 * Children are added in the order icon, prev, next, key, content, and the tests rely on that
 * order.
 */
package com.calvonor.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.dic.samhung.DicLink;
import com.calvonor.juchebook.DataManager;
import com.calvonor.juchebook.R;
import com.calvonor.samhungdic.Samhung;

import java.util.ArrayList;

/**
 * The dictionary entry shown over the reader's page: the kind's icon, prev and next buttons that
 * step through the entries, the headword and the entry's text wrapped with Samhung's widths.
 */
public class DicContentView extends RelativeLayout implements View.OnTouchListener
{
	private DicLink mDicLink;
	private ImageView mKindIcon, mPrevBtn, mNextBtn;
	private TextView mKeyView;
	private ContentText mContent;
	/**
	 * mIndex stays -1 when no entry was found, and prev and next then do nothing.
	 */
	private int mKind = -1;
	private int mIndex = -1;

	public DicContentView(Context context, DicLink dicLink)
	{
		super(context);
		mDicLink = dicLink;
		setBackgroundResource(R.drawable.dic_view);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DataManager.DICVIEW_W, DataManager.DICVIEW_H);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		setLayoutParams(lp);

		mKindIcon = new ImageView(context);
		addView(mKindIcon, place(DataManager.DICKIND_X, DataManager.DICKIND_Y, DataManager.DICKIND_W, DataManager.DICKIND_H));
		mPrevBtn = new ImageView(context);
		mPrevBtn.setBackgroundResource(R.drawable.dic_icon_prev);
		addView(mPrevBtn, place(DataManager.DICBTN_PREV_X, DataManager.DICBTN_Y, DataManager.DICBTN_W, DataManager.DICBTN_H));
		mNextBtn = new ImageView(context);
		mNextBtn.setBackgroundResource(R.drawable.dic_icon_next);
		addView(mNextBtn, place(DataManager.DICBTN_NEXT_X, DataManager.DICBTN_Y, DataManager.DICBTN_W, DataManager.DICBTN_H));
		mKeyView = new TextView(context);
		// The id lets the content view be placed BELOW the key view.
		mKeyView.setId(DataManager.ID_KEYVIEW);
		mKeyView.setTypeface(DataManager.faceGothic);
		mKeyView.setTextSize(24);
		mKeyView.setTextColor(Color.rgb(150, 30, 40));
		addView(mKeyView, place(DataManager.DICKEY_X, DataManager.DICKEY_Y, DataManager.DICCONTENT_W, DataManager.DICKEY_H));
		mContent = new ContentText(context);
		// With y 0 and the BELOW rule, the text starts right under the headword, aligned with it.
		RelativeLayout.LayoutParams clp = place(DataManager.DICKEY_X, 0, DataManager.DICCONTENT_W, DataManager.DICCONTENT_H);
		clp.addRule(RelativeLayout.BELOW, DataManager.ID_KEYVIEW);
		addView(mContent, clp);

		mPrevBtn.setOnTouchListener(this);
		mNextBtn.setOnTouchListener(this);
		setOnTouchListener(this);
	}

	/**
	 * Margins in a RelativeLayout place the child at x, y from the parent's top-left corner.
	 */
	private static RelativeLayout.LayoutParams place(int x, int y, int w, int h)
	{
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
		lp.leftMargin = x;
		lp.topMargin = y;
		return lp;
	}

	/** Shows the kind's entry for the word (or the nearest after it). */
	public void showEntry(int kind, String word)
	{
		mKind = kind;
		int icon;
		switch(kind)
		{
		case DicLink.DIC_EK: icon = R.drawable.dic_icon_e_k; break;
		case DicLink.DIC_KE: icon = R.drawable.dic_icon_k_e; break;
		case DicLink.DIC_RK: icon = R.drawable.dic_icon_r_k; break;
		case DicLink.DIC_KR: icon = R.drawable.dic_icon_k_r; break;
		case DicLink.DIC_CK: icon = R.drawable.dic_icon_c_k; break;
		case DicLink.DIC_KC: icon = R.drawable.dic_icon_k_c; break;
		case DicLink.DIC_JK: icon = R.drawable.dic_icon_j_k; break;
		case DicLink.DIC_KJ: icon = R.drawable.dic_icon_k_j; break;
		case DicLink.DIC_INFO: icon = R.drawable.dic_icon_info; break;
		// DIC_KK and any unlisted kind get the K-K icon.
		default: icon = R.drawable.dic_icon_k_k; break;
		}
		mKindIcon.setBackgroundResource(icon);
		showIndex(mDicLink.search(kind, word), word);
		setVisibility(View.VISIBLE);
	}

	private void showIndex(int index, String word)
	{
		mIndex = index;
		if(index < 0)
		{
			mKeyView.setText(word);
			mContent.setText("");
		}
		else
		{
			mKeyView.setText(mDicLink.getKey(mKind, index));
			mContent.setText(mDicLink.getText(mKind, index));
		}
	}

	public String getKey()
	{
		return mKeyView.getText().toString();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if(v == mPrevBtn || v == mNextBtn)
		{
			boolean prev = (v == mPrevBtn);
			if(event.getAction() == MotionEvent.ACTION_DOWN)
				v.setBackgroundResource(prev ? R.drawable.dic_icon_prev_down : R.drawable.dic_icon_next_down);
			else if(event.getAction() == MotionEvent.ACTION_UP)
			{
				v.setBackgroundResource(prev ? R.drawable.dic_icon_prev : R.drawable.dic_icon_next);
				// At mIndex 10, next asks for 11 and shows it only when it is below getCount; prev
				// at index 0 asks for -1 and is ignored, so both ends hold. The word argument is
				// not used when the index is 0 or more.
				int next = mIndex + (prev ? -1 : 1);
				if(mIndex >= 0 && next >= 0 && next < mDicLink.getCount(mKind))
					showIndex(next, null);
			}
		}
		// Touches on the entry stay on it; a touch beside it reaches the reader's DicBackView.
		return true;
	}

	/** The entry's text, wrapped into rows no wider than DICCONTENT_W. */
	private static class ContentText extends View
	{
		private ArrayList<String> mRows = new ArrayList<String>();
		private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		ContentText(Context context)
		{
			super(context);
			mPaint.setTypeface(DataManager.faceChongbong);
			mPaint.setTextSize(Samhung.TEXT_SIZE);
		}

		void setText(String text)
		{
			mRows.clear();
			int start = 0, width = 0;
			// Greedy wrap: a row ends before the char that would push its width past DICCONTENT_W.
			// With a width of 50 and 22-pixel chars, the sums run 22 and 44, the third char would
			// give 66, so the row keeps two chars. The i > start test keeps at least one char per
			// row even when that char is wider than the limit.
			for(int i = 0; i < text.length(); i++)
			{
				int w = Samhung.getCharWidth(text.charAt(i));
				if(width + w > DataManager.DICCONTENT_W && i > start)
				{
					mRows.add(text.substring(start, i));
					start = i;
					width = 0;
				}
				width += w;
			}
			// Adds the tail; empty text gives no rows.
			if(start < text.length())
				mRows.add(text.substring(start));
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			// The first baseline is at TEXT_SIZE and rows are 1.4 × TEXT_SIZE apart (30.8 for 22);
			// once a baseline passes DICCONTENT_H, drawing stops.
			float y = Samhung.TEXT_SIZE;
			for(String row : mRows)
			{
				if(y > DataManager.DICCONTENT_H)
					break;
				canvas.drawText(row, 0, y, mPaint);
				y += Samhung.TEXT_SIZE * 1.4f;
			}
		}
	}
}
