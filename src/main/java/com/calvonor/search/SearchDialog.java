/*
 * Dialog that takes a search phrase, counts and fetches matches through native routines over the
 * index files named in its static paths, and starts SearchResultActivity with the pages of
 * results. onCreate loads native root data before wiring the views, and cancel frees the native
 * state, so searching works only between those two. Pressing an image button swaps in its pressed
 * drawable; releasing it restores the drawable and acts.
 */
package com.calvonor.search;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.calvonor.juchebook.ContentsActivity;
import com.calvonor.juchebook.DataManager;
import com.calvonor.juchebook.R;
import com.calvonor.juchebook.SearchResultActivity;

public class SearchDialog  extends Dialog implements View.OnTouchListener {
	/**
	 * Paths go unchanged to the native calls: the index pair for fetching results, the three
	 * search files for counting.
	 */
	public static String szIndexIdx="/JucheBook/JIndex.idx";
	public static String szIndexDat="/JucheBook/JIndex.jat";
	public static String szSearchHdx="/JucheBook/JSearch.hdx";
	public static String szSearchPdx="/JucheBook/JSearch.pdx";
	public static String szSearchIdx="/JucheBook/JSearch.idx";
	
	private EditText	SearchEdit=null;
	private ImageView	SearchErase=null;
	private ImageView	SearchBtn=null;
	private ImageView	CancelBtn=null;
	
	/**
	 * The constructor casts its context, so the dialog must be created from a ContentsActivity.
	 */
	private ContentsActivity	act=null;
	
	public  SearchDialog(Context context) 	{
		super(context);
		act=(ContentsActivity)context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		getWindow().setBackgroundDrawableResource(R.drawable.empty);
		
		// Native setup reads the root data from the hdx file before any getsearchnum call.
		getrootnodenums(szSearchHdx);
		
		initViews();
        setListener();
	}
	@Override
	public void cancel() {
		// Native search state is freed before the dialog closes.
		freesearch();
		System.gc();
		super.cancel();
	}
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int nAction=event.getAction();
		switch(view.getId())
		{
		// A press on the outer layout closes the dialog at once, on down rather than on up.
		case R.id.SearchRelative:
			if(nAction==MotionEvent.ACTION_DOWN)
			{
				cancel();
			}
			break;
		case R.id.SearchErase:
			if(nAction==MotionEvent.ACTION_DOWN)
			{
				SearchErase.setBackgroundResource(R.drawable.erase1);
			}
			else if(nAction==MotionEvent.ACTION_UP)
			{
				SearchErase.setBackgroundResource(R.drawable.erase);
				SearchEdit.setText(null);
			}
			break;
		case R.id.CancelBtn:
			if(nAction==MotionEvent.ACTION_DOWN)
			{
				CancelBtn.setBackgroundResource(R.drawable.cancelbtn1);
			}
			else if(nAction==MotionEvent.ACTION_UP)
			{
				CancelBtn.setBackgroundResource(R.drawable.cancelbtn);
				cancel();
			}
			break;
		case R.id.SearchBtn:
			if(nAction==MotionEvent.ACTION_DOWN)
			{
				SearchBtn.setBackgroundResource(R.drawable.searchbtn1);
			}
			else if(nAction==MotionEvent.ACTION_UP)
			{
				SearchBtn.setBackgroundResource(R.drawable.searchbtn);
				
				if(SearchEdit.getText().length()>0)
				{
					// Spaces are stripped and the phrase is cut to 25 characters, so a
					// 30-character entry keeps its first 25. Only the first matching glyph
					// sequence, in the order below, is rewritten.
					String strSearch=SearchEdit.getText().toString().replace(" ", "");
					if(strSearch.length()>25)
						strSearch=strSearch.substring(0, 25);
					
					// map the private-use glyph sequences to the plain names
					if(strSearch.contains("\uf113\uf114\uf115"))
						strSearch=strSearch.replaceAll("\uf113\uf114\uf115", "김일성");	
					else if(strSearch.contains("\uf116\uf117\uf118"))
						strSearch=strSearch.replaceAll("\uf116\uf117\uf118", "김정일");
					else if(strSearch.contains("\uf120\uf121\uf122"))
						strSearch=strSearch.replaceAll("\uf120\uf121\uf122", "김정은");
					char []szSearch=strSearch.toCharArray();
					
					// Returns the total hit count; the array length is passed explicitly along
					// with the characters.
					int nSearchNum=getsearchnum(szSearch, szSearch.length, szSearchHdx, szSearchPdx, szSearchIdx);
					Intent intent=new Intent(act, SearchResultActivity.class);
					
					int i=0, nStart=0;
					if(nSearchNum>0)
					{
						// results are fetched in pages of 100
						while(nSearchNum>nStart)
						{
							String strSearchResults[]=getsearchresults(nStart, szIndexIdx, szIndexDat);
							int nSize=strSearchResults.length;
							for(int j=0; j<nSize; j++)
							{
								// A result holding a glyph sequence is blanked unless the phrase
								// holds the matching plain name; blanked entries stay in the array
								// as empty strings.
								if(strSearchResults[j].contains("\uf113\uf114\uf115") && !strSearch.contains("김일성"))
									strSearchResults[j]="";
								if(strSearchResults[j].contains("\uf116\uf117\uf118") && !strSearch.contains("김정일"))
									strSearchResults[j]="";
								if(strSearchResults[j].contains("\uf120\uf121\uf122") && !strSearch.contains("김정은"))
									strSearchResults[j]="";
							}
							intent.putExtra(String.valueOf(i), strSearchResults);
							nStart+=100;
							++i;
						}
					}
					// With no hits, Number is 0 and no pages are stored, but the result activity
					// still starts.
					intent.putExtra("Number", i);
					
					System.gc();
					act.startActivity(intent);
				}
			}
			break;
		}
		
		return true;
	}

	private void initViews()
	{
		SearchEdit=(EditText)findViewById(R.id.SearchEdit);
		SearchEdit.setTypeface(DataManager.faceChongbong);
		SearchEdit.setTextSize(20);
		
		SearchErase=(ImageView)findViewById(R.id.SearchErase);
		SearchBtn=(ImageView)findViewById(R.id.SearchBtn);
		CancelBtn=(ImageView)findViewById(R.id.CancelBtn);
	}
	
    private void setListener()
    {
    	findViewById(R.id.SearchRelative).setOnTouchListener(this);
    	SearchErase.setOnTouchListener(this);
    	SearchBtn.setOnTouchListener(this);
    	CancelBtn.setOnTouchListener(this);
    }
	
	/**
	 * These must be bound to a loaded native library when called, otherwise each call throws
	 * UnsatisfiedLinkError.
	 */
	public static native void		getrootnodenums(String szSearchHdx);
	public static native void		freesearch();
	public static native int		getsearchnum(char[] szSearch, int nLen, String szSearchHdx, String szSearchPdx, String szSearchIdx);
	public static native String[]	getsearchresults(int nStart, String szIndexIdx, String szIndexDat);
}
