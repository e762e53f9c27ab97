/*
 * Shows one content group's volumes as a horizontally scrolling strip of tiles under a title
 * image, and opens TitleListActivity for a chosen volume. onCreate reads "Content", builds the
 * title image, scroll strip and cursor in initViews, and then shifts the strip down for groups 4
 * and above. When book data exists, VolumeLoadThread creates one iVolumeLayout per volume, linking
 * each to the next. It then messages VolumeOrderHandler, which adds the tiles to the strip,
 * records their widths and dismisses the progress dialog. openTitleList saves the chosen volume
 * index and scroll offset in DataManager before launching.
 */
package com.calvonor.juchebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class VolumeSelectActivity extends Activity {
	private short content;
	public iVolumeLayout selectedVolume = null;
	private ArrayList<iVolumeLayout> volumeList = new ArrayList<iVolumeLayout>();
	private ProgressDialog pd = null;
	/**
	 * Sum of the intrinsic widths of all tiles. setScrollXMargin uses it as the horizontal scroll
	 * range.
	 */
	private int nVolumeLength = 0;
	/**
	 * One-based number of the volume at the strip's left edge, computed from the scroll offset.
	 */
	private int nCursorVolume = 0;
	/**
	 * Width of the first tile, used as the width of every volume when computing nCursorVolume.
	 */
	private int nUnitWidth = 0;
	
	private ImageView CursorView;
	private ImageView ContentText;
	private LinearLayout ListVolume;
	private ListScroll ScrollList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.volume);
		content = getIntent().getShortExtra("Content", (short)0);
		initViews();
		
		// Downward shifts of 10 and 7 pixels on a 712-pixel-high reference layout, scaled to the
		// real screen height.
		float downContent4 = (float)10*DataManager.ScreenHeight/712.0f;
		float downContent567 = (float)7*DataManager.ScreenHeight/712.0f;
		if(content == 4) {
			TranslateAnimation aniDown = new TranslateAnimation(0, 0,
					0, downContent4);
			aniDown.setRepeatCount(0);
			// A 5 ms animation with fillAfter acts as an instant shift that stays in place after
			// it ends. It moves the drawing only, not the layout bounds.
			aniDown.setDuration(5L);
			aniDown.setFillAfter(true);
			
			ListVolume.startAnimation(aniDown);
		}
		else if(content > 4) {
			TranslateAnimation aniDown = new TranslateAnimation(0, 0,
					0, downContent567);
			aniDown.setRepeatCount(0);
			aniDown.setDuration(5L);
			aniDown.setFillAfter(true);
			ListVolume.startAnimation(aniDown);
		}
	}
	
	@Override
	public void onBackPressed() {
		System.gc();
		super.onBackPressed();
	}

	private void initViews() {
		float fWRate = (float)DataManager.ScreenWidth/1024.0f;
		// The height reference here is 722, while the strip and cursor sizes below use 712.
		float fHRate = (float)DataManager.ScreenHeight/722.0f;
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.VolumeRelative);
		ContentText = new ImageView(VolumeSelectActivity.this);
		BitmapFactory.Options op = new BitmapFactory.Options();
        op.inScaled = false;
        Bitmap bmp = null;
		switch(content) {
		case 0:
			ContentText.setBackgroundResource(R.drawable.jojakjip_title);
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.jojakjip_title, op);
			break;
		case 1:
			ContentText.setBackgroundResource(R.drawable.jonjip_title);
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.jonjip_title, op);
			break;
		case 2:
			ContentText.setBackgroundResource(R.drawable.sonjip_title);
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.sonjip_title, op);
			break;
		case 4:
			ContentText.setBackgroundResource(R.drawable.hwaegorok_title);
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hwaegorok_title, op);
			break;
		case 5:
			ContentText.setBackgroundResource(R.drawable.inmindul_title);
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.inmindul_title, op);
			break;
		case 6:
			ContentText.setBackgroundResource(R.drawable.juchesidaerul_title);
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.juchesidaerul_title, op);
			break;
		case 7:
			ContentText.setBackgroundResource(R.drawable.hwaesanggi_title);
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hwaesanggi_title, op);
			break;
		}
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams((int)(bmp.getWidth()*fWRate), (int)(bmp.getHeight()*fHRate));
		lparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lparams.topMargin = (int)(25*fHRate);
		rl.addView(ContentText, lparams);
		
		ListVolume = new LinearLayout(this);
		ListVolume.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layout.bottomMargin = (int)(40.0f*DataManager.ScreenHeight/712.0f);
		layout.gravity = Gravity.BOTTOM|Gravity.LEFT;
		ScrollList = new ListScroll(this);
		ScrollList.setId(DataManager.ID_VOLUMESCRL);
		ScrollList.addView(ListVolume, layout);
		RelativeLayout.LayoutParams lparams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lparams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl.addView(ScrollList, lparams1);
		
		CursorView = new ImageView(this);
		CursorView.setBackgroundResource(R.drawable.cursor);
		// The cursor is square, with its intrinsic width scaled by the 712-based height ratio.
		int wh = (int)((float)CursorView.getBackground().getIntrinsicWidth()*DataManager.ScreenHeight/712.0f);
		RelativeLayout.LayoutParams cursorParams = new RelativeLayout.LayoutParams(wh, wh);
		cursorParams.addRule(RelativeLayout.ALIGN_BOTTOM, ScrollList.getId());
		cursorParams.bottomMargin = (int)(10.0f*DataManager.ScreenHeight/712.0f);
		cursorParams.leftMargin = -50;
		rl.addView(CursorView, cursorParams);
		
		// Without book data, only a non-cancelable notice is shown and no volumes are loaded, so
		// volumeList stays empty.
		if(!DataManager.bBookDataExist) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("도서자료가 없습니다.")
			       .setCancelable(false)
			       .setPositiveButton("예", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {

			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		}
		else {
			pd = ProgressDialog.show(this, null, "도서를 적재하고있습니다...");
			new VolumeLoadThread().start();
		}
	}

	public void clearBitmapVolume() {
		// Expects volumeList to hold VOLUME[content] entries whose backgrounds are
		// BitmapDrawables.
		for(int i=0; i<DataManager.VOLUME[content]; i++)
			((BitmapDrawable)volumeList.get(i).getBackground()).getBitmap().recycle();
	}
	
	public void openTitleList(iVolumeLayout v, short nContent, int index) {
		selectedVolume = v;
		Intent intent = new Intent(this, TitleListActivity.class);
		// The volume index is one-based, as iVolumeLayout is built with i+1, so it is reduced by
		// one to index DIC_ARRAY.
		intent.putExtra("Index", DataManager.DIC_ARRAY[nContent][index-1]);
		intent.putExtra("Content", nContent);
		// Saves the zero-based list position of v and the current scroll offset.
		setVolumeParameter(volumeList.indexOf(v), ScrollList.getScrollX());
		System.gc();
		startActivity(intent);
	}
	
	private void setVolumeParameter(int sel, int scrollX) {
		DataManager.VolumeSelected = sel;
		DataManager.VolumeScrollX = scrollX;
	}
	private class ListScroll extends HorizontalScrollView {
		private boolean bForcedScroll = false;
		public ListScroll(Context context) {
			super(context);
			setHorizontalScrollBarEnabled(false);
			setHorizontalFadingEdgeEnabled(false);
		}
		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			if(!bForcedScroll) {
				// For example, with nUnitWidth 200 and a scroll offset of 450, this gives
				// 450/200+1 = 3. nUnitWidth is set in VolumeOrderHandler.
				nCursorVolume = l/nUnitWidth+1;
				RelativeLayout.LayoutParams cursorParams = (RelativeLayout.LayoutParams)CursorView.getLayoutParams();
				cursorParams.leftMargin = -50;
				CursorView.setLayoutParams(cursorParams);
			}
			super.onScrollChanged(l, t, oldl, oldt);
		}
		public void setScrollXMargin(int deltaX) {
			// Scrolls by deltaX from the current position, with the range limited to
			// nVolumeLength.
			overScrollBy(deltaX, 0, 0, 0, nVolumeLength, 0, 0, 0, true);
		}
	}
	private class VolumeLoadThread extends Thread {
		@Override
		public void run() {
			// Tiles are created off the main thread, each linked to the one after it. They are
			// attached to the view tree only in the handler.
			for(int i=0; i<DataManager.VOLUME[content]; i++) {
				iVolumeLayout volume = new iVolumeLayout(VolumeSelectActivity.this, content, i+1);
				volumeList.add(volume);
				if(i > 0) volumeList.get(i-1).setNextVolume(volume);
			}
			// The handler is created along with the activity on the main thread, so the tiles are
			// added there.
			VolumeOrderHandler.sendEmptyMessage(0);
			super.run();
		}
	}
	Handler VolumeOrderHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			for(int i=0; i<DataManager.VOLUME[content]; i++) {
				ListVolume.addView(volumeList.get(i));
				nVolumeLength += volumeList.get(i).getBackground().getIntrinsicWidth();
			}
			// Reads the first tile, so at least one volume must exist.
			nUnitWidth = volumeList.get(0).getBackground().getIntrinsicWidth();
			// Clears the saved selection and scroll position to -1.
			DataManager.VolumeScrollX = -1;
			DataManager.VolumeSelected = -1;
			if(pd != null) {
				pd.dismiss();
				pd = null;
			}
			super.handleMessage(msg);
		}
	};
}
