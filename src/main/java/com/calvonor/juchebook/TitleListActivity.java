/*
 * Shows the titles of one content group in a list under a preface image and opens a chosen title
 * in BookActivity. onCreate reads the "Content" and "Index" extras, builds the scaled preface
 * image and the ListView in initViews, and then fills the list from DataManager.gettitles() after
 * loading the text for that index. VListAdapter turns each title string into an iTextView row. The
 * public methods changeSelectedItem and openNovel take an iTextView and share the selectedItem
 * field. openNovel shows a progress dialog and runs BookLoadThread, which paginates the text
 * through DataManager and starts BookActivity with the page data as extras.
 */
package com.calvonor.juchebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class TitleListActivity extends Activity {
	private ListView mListView = null;
	private String[] strTitles = null;
	private iTextView selectedItem = null;
	/**
	 * Content group taken from the "Content" extra. It picks the preface image, decides how row
	 * markers are parsed and is passed on to BookActivity.
	 */
	public short nContent = -1;
	private Intent intent = null;
	private ProgressDialog pd = null;
	/**
	 * Set to false once a book load starts so that further taps do nothing, and set back to true
	 * in onResume when the user returns.
	 */
	private boolean touchEnable = true;
	/**
	 * Screen width minus both horizontal text margins, handed to every iTextView. For example, a
	 * width of 1024 and a margin of 32 give 960.
	 */
	private int limitW = -1;
	
	@Override
	public void onBackPressed() {
		// Releases DataManager memory and the static TTS dictionary before leaving. The static
		// mTTS reference is nulled so the freed instance is not kept.
		DataManager.freememory();
		if(BookActivity.mTTS != null) {
			BookActivity.mTTS.DictFree();
			BookActivity.mTTS = null;
		}
		System.gc();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.title);
		limitW = DataManager.ScreenWidth-DataManager.TextHMargin*2;
		Intent intent = getIntent();
		nContent = intent.getShortExtra("Content", (short)0);
		initViews();
		// Must run after initViews, because changeContents sets the adapter on mListView.
		changeContents(intent.getShortExtra("Index", (short)0), DataManager.ScreenWidth-DataManager.TextHMargin*2);
	}
	@Override
	protected void onResume() {
		touchEnable = true;
		super.onResume();
	}

	private void initViews() {
		// Scale factors against a 1024x768 reference layout. A 1280x800 screen gives 1.25 and
		// about 1.042.
		float fWRate = (float)DataManager.ScreenWidth/1024.0f;
		float fHRate = (float)DataManager.ScreenHeight/768.0f;
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.TitleRelative);
		ImageView preface = new ImageView(TitleListActivity.this);
		BitmapFactory.Options op = new BitmapFactory.Options();
        // inScaled false decodes at raw pixel size, so the bitmap is used only for its dimensions,
        // which are then scaled by the factors.
        op.inScaled = false;
        Bitmap bmp = null;
        // Groups 0 to 2 share one preface image and groups 5 and 6 share another.
        switch(nContent) {
        case 0:
        case 1:
        case 2:
        	preface.setBackgroundResource(R.drawable.preface123);
        	bmp = BitmapFactory.decodeResource(getResources(), R.drawable.preface123, op);
        	break;
        case 3:
        	preface.setBackgroundResource(R.drawable.preface4);
        	bmp = BitmapFactory.decodeResource(getResources(), R.drawable.preface4, op);
        	break;
        case 4:
        	preface.setBackgroundResource(R.drawable.preface5);
        	bmp = BitmapFactory.decodeResource(getResources(), R.drawable.preface5, op);
        	break;
        case 5:
        case 6:
        	preface.setBackgroundResource(R.drawable.preface67);
        	bmp = BitmapFactory.decodeResource(getResources(), R.drawable.preface67, op);
        	break;
        case 7:
        	preface.setBackgroundResource(R.drawable.preface8);
        	bmp = BitmapFactory.decodeResource(getResources(), R.drawable.preface8, op);
        	break;
        }
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams((int)(bmp.getWidth()*fWRate), (int)(bmp.getHeight()*fHRate));
		lparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lparams.topMargin = (int)(100*fHRate);
		rl.addView(preface, lparams);
		
		mListView = new ListView(this);
		RelativeLayout.LayoutParams lparams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The list starts 40 reference pixels below the preface, which has a top margin of 100
		// plus its own scaled height.
		lparams1.topMargin = (int)(140*fHRate+bmp.getHeight()*fHRate);
		lparams1.bottomMargin = (int)(20*fHRate);
		rl.addView(mListView, lparams1);
		mListView.setVerticalScrollBarEnabled(false);
		mListView.setVerticalFadingEdgeEnabled(false);
		mListView.setDividerHeight(0);
		mListView.setCacheColorHint(0);
		mListView.setSelector(R.drawable.num0);
	}
	
	private void changeContents(short index, int limitW) {
		DataManager.loadtext(index, DataManager.szDicIndex, DataManager.szDicData, false);
		strTitles = DataManager.gettitles();
		mListView.setAdapter(new VListAdapter());
	}

	private class VListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Reports zero rows until titles have been loaded.
			return (strTitles == null)?0:strTitles.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String strTitle = strTitles[position];
			String[] titles = new String[2];
			// Marked titles follow this layout: the name, one separator character, a four-digit
			// number, one character, "&&", one character, then k, "_", b, ">" and a subtitle. For
			// "Alpha 0012 &&<3_1>Beta", iStart is 6, the name is "Alpha", the number is 12, k is
			// 3, b is 1 and the subtitle is "Beta".
			if(strTitle.indexOf("&&") != -1) {
				// Marked rows need a view that has a selected-state bitmap. A recycled view is
				// reused only if it has one, and its old bitmaps are recycled before the new text
				// is set.
				if(convertView == null || ((iTextView)convertView).bmpBackSel == null) {
					convertView = new iTextView(TitleListActivity.this, true, limitW);
				}
				else {
					((iTextView)convertView).bmpBack.recycle();
					((iTextView)convertView).bmpBackSel.recycle();
				}
				
				byte k;
				byte b;
				String str;
				str = strTitle.substring(strTitle.indexOf("&&"));
				// For group 3 the marker values are fixed at k = 4 and b = -1. The ">" is still
				// needed to find the subtitle.
				if(nContent == 3 )
					k = 4;
				else
					k = new Byte(str.substring(3, str.indexOf("_")));
				if(nContent == 3 )
					b = -1;
				else
					b = new Byte(str.substring(str.indexOf("_")+1, str.indexOf(">")));
				int iStart = strTitle.indexOf("&&")-5;
				titles[0] = strTitle.substring(0, iStart-1);
				titles[1] = str.substring(str.indexOf(">")+1);
				((iTextView)convertView).setNovelText(titles, new Integer(strTitle.substring(iStart,iStart+4)).shortValue(), k, b, false);
			}
			else {
				if(convertView == null) {
					convertView = new iTextView(TitleListActivity.this, false, limitW);
				}
				else {
					((iTextView)convertView).bmpBack.recycle();
					// A recycled view that has a selected-state bitmap was built for a marked row,
					// so a new single-state view replaces it for this plain title.
					if(((iTextView)convertView).bmpBackSel != null) {
						((iTextView)convertView).bmpBackSel.recycle();
						convertView = new iTextView(TitleListActivity.this, false, limitW);
					}
				}
				titles[0] = strTitle;
				titles[1] = null;
				((iTextView)convertView).setNovelText(titles, (short)-1, (byte)-1, (byte)-1, false);
			}
			return convertView;
		}
	}
	
	public void changeSelectedItem(iTextView v) {
		// When a different row is selected, the previous one gets its normal bitmap back.
		if(selectedItem != null && selectedItem != v)	selectedItem.setBackgroundDrawable(new BitmapDrawable(selectedItem.bmpBack));
		selectedItem = v;
	}
	
	public void openNovel(iTextView v, String title, short index) {
		// Acts only when v is the row last passed to changeSelectedItem and no load is already
		// running.
		if(selectedItem == v && touchEnable) {
			touchEnable = false;
			intent = new Intent(this, BookActivity.class);
			intent.putExtra("Title", title);
			intent.putExtra("Index", index);
			intent.putExtra("Content", nContent);
			pd = ProgressDialog.show(this, null, "자료를 불러들이고있습니다...");
			new BookLoadThread().start();
		}
	}
	
	class BookLoadThread extends Thread {
		@Override
		public void run() {
			dataProc();
			super.run();
		}
		private void dataProc() {
			RelativeLayout display = (RelativeLayout)findViewById(R.id.TitleRelative);
			// The page area comes from the live layout size, minus two horizontal margins and five
			// vertical margins.
			int w = display.getWidth();
			int h = display.getHeight();
			// One-element arrays serve as out parameters: pAddCodepos is filled by
			// getnextpagecodepos and pageCount by ordertext.
			byte[] pAddCodepos = new byte[1];
			int codepos = 0;
			int NextPageCodepos = 0;
			int CurrentPageCodepos = 0;
			int VoiceNextPos = 0;
			int RowSize = 0;
			short PageCurrent = 1;
			short index;
			short[] pageCount = new short[1];
			
			index = intent.getShortExtra("Index", (short)0);
			// Loading page.
			codepos = DataManager.loadtext(index, DataManager.szDicIndex, DataManager.szDicData, false);
			// The voice position starts at the position returned by loadtext.
			VoiceNextPos = codepos;
			// Ordering page.
			RowSize = DataManager.ordertext((short)(w-DataManager.TextHMargin*2), (short)(h-DataManager.TextVMargin*5), DataManager.UsualFontSize, false, pageCount);
			// Sub pages.
			PageCurrent = DataManager.getpagefrompos(codepos);
			// Clamps the page to the range 1 to pageCount.
			if(PageCurrent > pageCount[0])
	    		PageCurrent = pageCount[0];
			else if(PageCurrent < 1)
				PageCurrent = 1;
			NextPageCodepos = DataManager.getnextpagecodepos(PageCurrent, pAddCodepos);
			CurrentPageCodepos = DataManager.getposfrompage(PageCurrent);
			// If the load position lies past the start of the next page, reading begins on that
			// next page, and the voice position moves to its start. For example, if page 3 spans
			// 500 to 800 and codepos is 820, the result is page 4 starting at 800.
			if(VoiceNextPos > NextPageCodepos) {
	    		PageCurrent++;
	    		CurrentPageCodepos = NextPageCodepos;
	    		VoiceNextPos = CurrentPageCodepos;
	    		NextPageCodepos = DataManager.getnextpagecodepos(PageCurrent, pAddCodepos);
	    	}
			if(pd != null) {
				pd.dismiss();
				pd = null;
			}
			// These extras carry the pagination results, together with Title, Index and Content,
			// to BookActivity.
			intent.putExtra("VoiceNextPos", VoiceNextPos);
			intent.putExtra("RowSize", RowSize);
			intent.putExtra("Pages", pageCount[0]);
			intent.putExtra("PageCurrent", PageCurrent);
			intent.putExtra("NextPageCodepos", NextPageCodepos);
			intent.putExtra("AddCodepos", pAddCodepos[0]);
			intent.putExtra("CurrentPageCodepos", CurrentPageCodepos);
			System.gc();
			startActivity(intent);
		}
	}
}
