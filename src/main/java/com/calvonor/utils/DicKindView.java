/*
 * setType rebuilds the items each time a word is chosen. Each item carries its kind and icon in
 * its tag, which onTouch reads back. The list is placed by margins through show. On the press the
 * item shows its pressed icon; on the release it restores the icon, hides the list and hands the
 * kind and mWord to the DicContentView.
 */
package com.calvonor.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.app.dic.samhung.DicLink;
import com.calvonor.juchebook.DataManager;
import com.calvonor.juchebook.R;

/**
 * The pop-up list of dictionary kinds for the word under a long press. Touching a kind opens the
 * word's entry of that kind in the DicContentView and hides the list.
 */
public class DicKindView extends RelativeLayout implements View.OnTouchListener
{
	private DicContentView mContentView;
	/**
	 * The word from the last setType, passed on to showEntry.
	 */
	private String mWord = null;

	public DicKindView(Context context, DicContentView contentView, DicLink dicLink)
	{
		super(context);
		mContentView = contentView;
		setLayoutParams(new RelativeLayout.LayoutParams(DataManager.DICKINDVIEW_W, DataManager.DICKINDVIEW_H));
		setVisibility(View.INVISIBLE);
	}

	/** Fills the list for the word's script: type 0 Latin, 2 Cyrillic, 4 Han, 6 kana, 12 Hangul and the rest. */
	public void setType(int type, String word)
	{
		mWord = word;
		removeAllViews();
		// type / 2 maps 0, 2, 4, 6 to indexes 0..3: type 4 gives index 2, which is DIC_CK with the
		// C-K icon.
		if(type == 0 || type == 2 || type == 4 || type == 6)
		{
			// a foreign word: its kind to Korean (E-K, R-K, C-K, J-K), then info
			int[] kinds = {DicLink.DIC_EK, DicLink.DIC_RK, DicLink.DIC_CK, DicLink.DIC_JK};
			int[] icons = {R.drawable.kind_icon_e_k, R.drawable.kind_icon_r_k, R.drawable.kind_icon_c_k, R.drawable.kind_icon_j_k};
			addKind(kinds[type / 2], icons[type / 2], 0, DataManager.DICKINDITEM_FORIGN_W, DataManager.DICKINDITEM_FORIGN_H);
			addKind(DicLink.DIC_INFO, R.drawable.kind_icon_info2, DataManager.DICKINDITEM_INFO2_Y, DataManager.DICKINDITEM_FORIGN_W, DataManager.DICKINDITEM_INFO2_H);
			return;
		}
		// Hangul and every other type get six items at their fixed Y offsets, K-K first.
		addKind(DicLink.DIC_KK, R.drawable.kind_icon_k_k, DataManager.DICKINDITEM_KK_Y, DataManager.DICKINDVIEW_W, DataManager.DICKINDITEM_KK_H);
		addKind(DicLink.DIC_INFO, R.drawable.kind_icon_info1, DataManager.DICKINDITEM_INFO1_Y, DataManager.DICKINDVIEW_W, DataManager.DICKINDITEM_INFO1_H);
		addKind(DicLink.DIC_KE, R.drawable.kind_icon_k_e, DataManager.DICKINDITEM_KE_Y, DataManager.DICKINDVIEW_W, DataManager.DICKINDITEM_KE_H);
		addKind(DicLink.DIC_KC, R.drawable.kind_icon_k_c, DataManager.DICKINDITEM_KC_Y, DataManager.DICKINDVIEW_W, DataManager.DICKINDITEM_KC_H);
		addKind(DicLink.DIC_KR, R.drawable.kind_icon_k_r, DataManager.DICKINDITEM_KR_Y, DataManager.DICKINDVIEW_W, DataManager.DICKINDITEM_KR_H);
		addKind(DicLink.DIC_KJ, R.drawable.kind_icon_k_j, DataManager.DICKINDITEM_KJ_Y, DataManager.DICKINDVIEW_W, DataManager.DICKINDITEM_KJ_H);
	}

	private void addKind(int kind, int icon, int y, int w, int h)
	{
		ImageView item = new ImageView(getContext());
		item.setBackgroundResource(icon);
		// onTouch reads this back: [0] is the kind for showEntry and [1] is the icon to restore.
		item.setTag(new int[] {kind, icon});
		item.setOnTouchListener(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
		lp.topMargin = y;
		addView(item, lp);
	}

	public void show(int x, int y)
	{
		// The cast holds because the constructor set RelativeLayout.LayoutParams; the margins only
		// place the list if its parent lays out by them.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)getLayoutParams();
		lp.leftMargin = x;
		lp.topMargin = y;
		setLayoutParams(lp);
		setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		int[] tag = (int[])v.getTag();
		// In R each kind_icon_*_down follows its plain icon.
		if(event.getAction() == MotionEvent.ACTION_DOWN)
			v.setBackgroundResource(tag[1] + 1);
		else if(event.getAction() == MotionEvent.ACTION_UP)
		{
			v.setBackgroundResource(tag[1]);
			// The list hides before the entry opens, so only the entry stays visible.
			setVisibility(View.INVISIBLE);
			mContentView.showEntry(tag[0], mWord);
		}
		return true;
	}
}
