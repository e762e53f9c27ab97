/*
 * Shows a list of search-hit titles received as intent extras and opens the chosen one in
 * BookActivity. onCreate either shows a blocking dialog when DataManager reports no book data, or
 * collects the titles, sets up the list and attaches VSearchListAdapter, which parses each title
 * string into an iTextView row. List selection routes to changeSelectedItem, and a click routes to
 * openNovel. openNovel fills the shared intent field and starts BookLoadThread, which lays out the
 * text, adds page data to that intent and launches the reader. touchEnable blocks repeated
 * launches until onResume.
 */
package com.calvonor.juchebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class SearchResultActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	
	private ListView mListView = null;
	private VSearchListAdapter mAdapter = null;
	
	private int limitW = -1;
	/**
	 * Non-empty title strings gathered from all extra arrays, in arrival order; the adapter reads
	 * rows from it by position.
	 */
	private ArrayList<String> strTitles = new ArrayList<String>();
	private iTextView selectedItem = null;
	private Intent intent = null;
	private boolean touchEnable = true;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.searchresult);
        // The dialog cannot be cancelled, so its single button is the only way out and it finishes
        // the activity.
        if(!DataManager.bBookDataExist)
        {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage("도서자료가 없습니다.")
        	       .setCancelable(false)
        	       .setPositiveButton("예", new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	        	   SearchResultActivity.this.finish();
        	           }
        	       });
        	AlertDialog alert = builder.create();
        	alert.show();
        }
        else
        {
        	Intent intent = getIntent();
	        // "Number" counts the string-array extras, keyed "0" to "Number"-1; with 0 or no extra
	        // the adapter is never attached and the list stays empty.
	        int n = intent.getIntExtra("Number", 0);
	        if(n > 0)
			{
	        	for(int i = 0; i < n; i++)
	        	{
	        		String[] str = intent.getStringArrayExtra(String.valueOf(i));
	        		for(int j = 0; j < str.length; j++)
	        		{
	        			if(!str[j].equals(""))
	        				strTitles.add(str[j]);
	        		}
	        	}
	    	}
	        initViews();
	        // Set before the adapter is attached, because getView passes limitW to every new row.
	        limitW = DataManager.ScreenWidth - DataManager.TextHMargin * 2;
	    	if(n > 0) mListView.setAdapter(mAdapter);
        }
    }
    
    private void initViews()
    {
    	mListView = (ListView)findViewById(R.id.SearchListV);
	    RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams)mListView.getLayoutParams();
	    // Scales a 250-unit margin against a 712-unit reference height, e.g. a 1424-pixel screen
	    // gives a 500-pixel top margin.
	    lparams.topMargin = (int)(250 * DataManager.ScreenHeight / 712f);
	
	    mListView.setLayoutParams(lparams);
	    mAdapter = new VSearchListAdapter();
	    
	    mListView.setCacheColorHint(0);
	    mListView.setSelector(R.drawable.num0);
	    mListView.setOnItemSelectedListener(this);
	    mListView.setOnItemClickListener(this);
    }
    
    public void changeSelectedItem(iTextView v)
    {
    	// Restores the previously chosen row's background from its bmpBack only when a different
    	// row takes over.
    	if(selectedItem != null && selectedItem != v)
		{
			selectedItem.setBackgroundDrawable(new BitmapDrawable(selectedItem.bmpBack));
		}
		selectedItem = v;
    }
    
    public void openNovel(iTextView v, String title, short index, short content)
    {
    	 // A click opens the book only on the row already marked by changeSelectedItem, and only
    	 // once until onResume.
    	 if(selectedItem == v && touchEnable)
    	 {
    		 // Cleared before the thread starts, so a second click during loading cannot launch
    		 // another book.
    		 touchEnable = false;
	    	 intent = new Intent(this, BookActivity.class);
	    	 intent.putExtra("Title", title);
	    	 intent.putExtra("Index", index);
	    	 intent.putExtra("Content", content);
	    	 new BookLoadThread().start();
    	 }
    }
    
    @Override
    protected void onResume() {
    	touchEnable = true;
    	super.onResume();
    }

    @Override
    public void onBackPressed() {
    	// Releases DataManager's loaded data and BookActivity's shared TTS dictionary before the
    	// activity closes.
    	DataManager.freememory();
    	if(BookActivity.mTTS != null)
    	{
    		BookActivity.mTTS.DictFree();
    		BookActivity.mTTS = null;
    	}
    	super.onBackPressed();
    }
    
    class BookLoadThread extends Thread
	{
		public void run()
		{
			dataProc();
			super.run();
		}
		
		private void dataProc()
		{
			//데이터로드
			RelativeLayout display = (RelativeLayout)findViewById(R.id.SearchResultBack);
			int w = display.getWidth();
            int h = display.getHeight();
            byte[] pAddCodepos = {0};
            // Reads the index that openNovel stored in the shared intent field, so openNovel must
            // fill that field before starting this thread.
            short index = intent.getShortExtra("Index", (short)0);
	        int codepos = DataManager.loadtext(index, DataManager.szDicIndex, DataManager.szDicData, false);
	        int voiceNextPos = codepos;
	        short[] pageCount = new short[1]; 
	      	// Pages the loaded text into the screen area less two horizontal and five vertical
	      	// margins; pageCount is a one-element array the call fills with the page total.
	      	int RowSize = DataManager.ordertext((short)(w - DataManager.TextHMargin * 2), (short)(h - DataManager.TextVMargin * 5), 
	      			DataManager.UsualFontSize, false, pageCount);
	       	short PageCurrent = DataManager.getpagefrompos(codepos);
            // Clamps the page into 1 to pageCount, e.g. with 10 pages a computed 12 becomes 10 and
            // 0 becomes 1.
            if(PageCurrent > pageCount[0]) PageCurrent = pageCount[0];
            else if(PageCurrent < 1) PageCurrent = 1;
            int NextPageCodepos = DataManager.getnextpagecodepos(PageCurrent, pAddCodepos);
            int CurrentPageCodepos = DataManager.getposfrompage(PageCurrent);
            // If the load position lies past the start of the next page, moves forward one page
            // and starts reading from that page's beginning.
            if(voiceNextPos > NextPageCodepos)
            {
            	PageCurrent += 1;
            	CurrentPageCodepos = NextPageCodepos;
            	voiceNextPos = CurrentPageCodepos;
            	NextPageCodepos = DataManager.getnextpagecodepos(PageCurrent, pAddCodepos);
            }
	        
	        intent.putExtra("VoiceNextPos", voiceNextPos);
	        intent.putExtra("RowSize", RowSize);
	        intent.putExtra("Pages", pageCount[0]);
	        intent.putExtra("PageCurrent", PageCurrent);
	        intent.putExtra("NextPageCodepos", NextPageCodepos);   	
	        intent.putExtra("AddCodepos", pAddCodepos[0]);
	        intent.putExtra("CurrentPageCodepos", CurrentPageCodepos);
	        
	        // Launches the reader with every computed value attached as an extra to the same
	        // intent.
	        startActivity(intent);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		((iTextView)view).openNovel();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		((iTextView)view).selectItem();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
    private class VSearchListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return  strTitles.size();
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
  	        String strTitle = strTitles.get(position);
  	        byte k;
  	        byte v;
  	        String[] titles = new String[2];
  	        if(strTitle.indexOf("&&") != -1)
  	        {
  	        	// entry carries a 4-digit index before "&&" and kind/subtitle data after it
  	        	if(convertView == null)
  	        		convertView = new iTextView(SearchResultActivity.this, true, limitW);
  	        	// With "&&" at position p, k is the digit at p+3, and v is parsed from the text
  	        	// between the first "_" and ">" after p.
  	        	String str = strTitle.substring(strTitle.indexOf("&&"));
  	        	k = new Byte(str.substring(3, 4)).byteValue();
  	        	if(k == 4) v = -1;
  	        	else v = new Byte(str.substring(str.indexOf("_") + 1, str.indexOf(">"))).byteValue();
  	        	// The index is the four characters from p-5 to p-2; the title ends at p-7, so the
  	        	// characters at p-6 and p-1 are dropped. For example, with "&&" at 10 the index is
  	        	// characters 5 to 8 and the title is characters 0 to 3.
  	        	int iStart = strTitle.indexOf("&&") - 5;
  	        	titles[0] = strTitle.substring(0, iStart - 1);
  	        	// Kind 4 has no subtitle and sets v to -1; any other kind takes the text after ">"
  	        	// as its subtitle.
  	        	titles[1] = k==4 ? "":str.substring(str.indexOf(">") + 1);
  	        	((iTextView)convertView).setNovelText(titles, new Integer(strTitle.substring(iStart, iStart+4)).shortValue(), k, v, true);
  	        }
  	        else
  	        {
  	        	if(convertView == null)
  	        		convertView = new iTextView(SearchResultActivity.this, false, limitW);
  	        	// A title without "&&" is shown alone, with -1 for the index, kind and v.
  	        	titles[0] = strTitle;
	        	titles[1] = null;
  	        	((iTextView)convertView).setNovelText(titles, (short)-1, (byte)-1, (byte)-1, true);
  	        }
			return convertView;
		}
	}      
}
