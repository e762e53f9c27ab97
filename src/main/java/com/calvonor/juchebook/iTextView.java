/*
 * Renders one list row as bitmaps. setNovelText wraps the title strings to the width limit and
 * measures the total height. It then paints the lines twice, onto a plain bitmap and onto one with
 * a grey band, and shows the plain one as the background. A press inside the centred band of width
 * limitWidth selects the row by swapping in the grey bitmap and telling the owning activity; a
 * release opens the item. The search flag set by setNovelText decides which activity type the
 * owner is cast to, so that call must come before any touch.
 */
package com.calvonor.juchebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class iTextView extends ImageView implements View.OnTouchListener{

	/**
	 * Cast from the constructor's context and later cast to SearchResultActivity or
	 * TitleListActivity, so the context must be one of those types.
	 */
	private Activity activity;
	private String novelTitle="";
	private short novelIndex=-1;
	
	/**
	 * Usable text width in pixels, shared by wrapping, right alignment and the touch band.
	 */
	private int limitWidth=0;
	/**
	 * Book kind from setNovelText; in search mode the book name is read from TITLES[kind-1] and
	 * openNovel passes kind-1.
	 */
	private byte kind=-1;
	private boolean search=false;
	
	/**
	 * With bTouch false no listener is set, so the row reacts only to direct calls of selectItem
	 * or openNovel.
	 */
	public iTextView(Context context, boolean bTouch, int nW) {
		super(context);
		activity=(Activity)context;
		limitWidth=nW;
		if(bTouch)
			setOnTouchListener(this);
	}

	/**
	 * bmpBackSel is only created when szTitle[1] is non-null.
	 */
	public Bitmap bmpBack=null;
	public Bitmap bmpBackSel=null;
	/**
	 * szTitle[0] is the main title and szTitle[1] a second line or null; with null, one large
	 * centred line is drawn and no selected bitmap is made.
	 */
	public void setNovelText(String []szTitle, short nIdx, byte bookK, byte volume, boolean bSearch)
	{
		novelTitle=szTitle[0];
		novelIndex=nIdx;
		kind=bookK;
		search=bSearch;
		
		Paint pt=new Paint();
		pt.setAntiAlias(true);
		pt.setFilterBitmap(true);
		float fHeight=0, fTitleH=0;
		pt.setTypeface(DataManager.faceGothic);
		pt.setTextSize(DataManager.UsualFontSize);
		// In search mode the right-hand book block takes one line for kind 4 and two (name plus
		// volume) otherwise; fTitleH keeps the row at least that tall.
		if(search){
			if(bookK==4)
				fTitleH=pt.getTextSize();
			else fTitleH=pt.getTextSize()*2;
		}
		
		int nMainNum=0;
		if(szTitle[1]!=null)
		{
			ArrayList<String>	szTmp=new ArrayList<String>();
			// First pass: wrap each string into szTmp and add up the height; the fonts and limits
			// chosen here must match the second pass, or the drawn lines would not fit the bitmap.
			for(int i=0; i<szTitle.length; i++)
			{
				int nLimitW=0;
				if(search)
				{
					pt.setTypeface(DataManager.faceChongbong);
					pt.setTextSize(i==0 ? DataManager.UsualFontSize : DataManager.UsualFontSize-4);
					nLimitW=(int)(i==0 ? limitWidth-3.5f*DataManager.TextHMargin : limitWidth-4.f*DataManager.TextHMargin);
				}
				else
				{
					// A bookK 1 title past volume 44 that starts with '제' and has '장' at index 2
					// or 3 counts as a chapter heading: Gothic at the usual size plus 4; the test
					// needs the title long enough for those indices.
					if(i==0)
						pt.setTypeface(bookK==1 && volume>44 && szTitle[0].charAt(0)=='제' 
							&& (szTitle[0].charAt(2)=='장'||szTitle[0].charAt(3)=='장') 
							? DataManager.faceGothic : DataManager.faceChongbong);
					else if(i==1)
						pt.setTypeface(bookK>5 ? DataManager.faceGothic : DataManager.faceChongbong);
					
					pt.setTextSize(i==0 
						? bookK==1 && volume>44 && szTitle[0].charAt(0)=='제' 
						&& (szTitle[0].charAt(2)=='장'||szTitle[0].charAt(3)=='장')
						? DataManager.UsualFontSize+4 : DataManager.UsualFontSize
						: bookK>5 ? DataManager.UsualFontSize : DataManager.UsualFontSize-4);
					// Example with limitWidth 600 and TextHMargin 30: a main title of kind above 5
					// wraps at 540, other main titles at 585, later strings at 580.
					nLimitW=(int)(i==0 ? bookK>5 ? limitWidth-DataManager.TextHMargin*2 : limitWidth-DataManager.TextHMargin/2.f 
						: limitWidth-2.f*DataManager.TextHMargin/3.f);
				}
				if(pt.measureText(szTitle[i])>nLimitW)
				{
					// break the title into lines of about nLimitW width
					int nLines=szTmp.size();
					String tmp=szTitle[i];
					while(pt.measureText(tmp)>nLimitW)
					{
						int nFromIdx=0, nToIdx=0;
						float fLen=0;
						// Adds one character's width at a time until fLen reaches the limit, so a
						// line keeps the character that crosses it: with 30-pixel characters and a
						// limit of 100, a line holds 4 characters (120 px).
						while(fLen<nLimitW) {fLen+=pt.measureText(tmp, nToIdx, ++nToIdx);++nFromIdx;}
						szTmp.add(tmp.substring(0, nToIdx));
						tmp=tmp.substring(nFromIdx);
					}
					szTmp.add(tmp);
					// Only the lines of this title are counted; szTmp also holds earlier titles'.
					fHeight+=(szTmp.size()-nLines)*pt.getTextSize()+3*DataManager.ScreenHeight/712.f;
				}
				else{
					szTmp.add(szTitle[i]);
					// An unwrapped second line of kind above 5 adds no height because the second
					// pass draws it on the main title's last baseline.
					if(i!=1 || bookK<=5)
						fHeight+=pt.getTextSize()+3*DataManager.ScreenHeight/712.f;
				}
				// nMainNum counts the szTmp lines of the main title; the second pass uses it to
				// choose fonts and x positions.
				if(i==0)
					nMainNum=szTmp.size();
			}
			// The row is never shorter than the search-mode book block; 30 scaled units of bottom
			// padding are then added.
			if(!(fHeight>fTitleH)) fHeight=fTitleH;
			fHeight+=30*DataManager.ScreenHeight/712.f;
			
			bmpBack=Bitmap.createBitmap(DataManager.ScreenWidth, (int)fHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas=new Canvas(bmpBack);
			
			bmpBackSel=Bitmap.createBitmap(DataManager.ScreenWidth, (int)fHeight, Bitmap.Config.ARGB_8888);
			Canvas canvasSel=new Canvas(bmpBackSel);
			pt.setColor(Color.rgb(167, 167, 167));
			// The grey selection band is inset by TextHMargin on both sides and fills the full
			// height.
			canvasSel.drawRect(DataManager.TextHMargin, 0, DataManager.ScreenWidth-DataManager.TextHMargin, fHeight, pt);
			pt.setColor(Color.BLACK);
			// fHeight is reused from here as the running baseline of the second pass.
			fHeight=0;
			for(int i=0; i<szTmp.size(); i++)
			{
				if(search)
				{
					pt.setTypeface(DataManager.faceChongbong);
					pt.setTextSize(i<nMainNum ? DataManager.UsualFontSize : DataManager.UsualFontSize-4);
				}
				else{
					if(i<nMainNum)
						pt.setTypeface(bookK==1 && volume>44 && szTitle[0].charAt(0)=='제' 
							&& (szTitle[0].charAt(2)=='장'||szTitle[0].charAt(3)=='장') 
							? DataManager.faceGothic : DataManager.faceChongbong);
					else pt.setTypeface(bookK>5 ? DataManager.faceGothic : DataManager.faceChongbong);
					pt.setTextSize(i<nMainNum 
						? bookK==1 && volume>44 && szTitle[0].charAt(0)=='제' 
						&& (szTitle[0].charAt(2)=='장'||szTitle[0].charAt(3)=='장')
						? DataManager.UsualFontSize+4 : DataManager.UsualFontSize
						: bookK>5 ? DataManager.UsualFontSize : DataManager.UsualFontSize-4);
				}
				
				// Only an unwrapped subtitle of kinds above 5 shares the last main-title baseline.
				if(bookK>5 && i>=nMainNum && szTmp.size()==nMainNum+1){}
				else
					fHeight+=pt.getTextSize()+3*DataManager.ScreenHeight/712.f;
				if(search)
				{
					// Search mode right-aligns later lines of kind above 5 so they end at
					// limitWidth minus TextHMargin; other later lines indent by half a margin.
					canvas.drawText(szTmp.get(i), i<nMainNum ? DataManager.TextHMargin
							: DataManager.TextHMargin+(bookK>5 && i>=nMainNum ? limitWidth-pt.measureText(szTmp.get(i))-2*DataManager.TextHMargin : DataManager.TextHMargin/2), fHeight, pt);
					canvasSel.drawText(szTmp.get(i), i<nMainNum ? DataManager.TextHMargin
							: DataManager.TextHMargin+(bookK>5 && i>=nMainNum ? limitWidth-pt.measureText(szTmp.get(i))-2*DataManager.TextHMargin : DataManager.TextHMargin/2), fHeight, pt);
				}
				else{
					// Main-title lines of bookK 1 past volume 44 that are not chapter headings get
					// an extra half-margin indent; later lines of kind above 5 end at limitWidth
					// plus half a margin.
					canvas.drawText(szTmp.get(i), i<nMainNum ? DataManager.TextHMargin
							+(bookK==1 && volume>44 && (szTitle[0].charAt(0)!='제' || (szTitle[0].charAt(2)!='장' && szTitle[0].charAt(3)!='장') )? DataManager.TextHMargin/2 : 0)
							: DataManager.TextHMargin+(bookK>5 && i>=nMainNum ? limitWidth-pt.measureText(szTmp.get(i))-DataManager.TextHMargin/2 : DataManager.TextHMargin/2), fHeight, pt);
					canvasSel.drawText(szTmp.get(i), i<nMainNum ? DataManager.TextHMargin
							+(bookK==1 && volume>44 && (szTitle[0].charAt(0)!='제' || (szTitle[0].charAt(2)!='장' && szTitle[0].charAt(3)!='장') )? DataManager.TextHMargin/2 : 0)
							: DataManager.TextHMargin+(bookK>5 && i>=nMainNum ? limitWidth-pt.measureText(szTmp.get(i))-DataManager.TextHMargin/2 : DataManager.TextHMargin/2), fHeight, pt);
				}
			}
			
			if(search)
			{
				// The book name sits right-aligned on the first baseline, whose size it takes.
				pt.setTypeface(DataManager.faceGothic);
				pt.setTextSize(DataManager.UsualFontSize);
				fHeight=pt.getTextSize()+3*DataManager.ScreenHeight/712.f;
				// TITLES is indexed by bookK-1, so in search mode bookK must be at least 1 and
				// within the array.
				canvas.drawText(DataManager.TITLES[bookK-1], DataManager.TextHMargin+limitWidth-pt.measureText(DataManager.TITLES[bookK-1]), fHeight, pt);
				canvasSel.drawText(DataManager.TITLES[bookK-1], DataManager.TextHMargin+limitWidth-pt.measureText(DataManager.TITLES[bookK-1]), fHeight, pt);
				if(bookK!=4)
				{
					fHeight+=pt.getTextSize()+3*DataManager.ScreenHeight/712.f;
					String vol=String.format("%d권", volume);
					// The volume text, such as "3권", is centred under the book name: the x offset
					// of half the summed widths puts both centres at TextHMargin+limitWidth minus
					// half the name width.
					canvas.drawText(vol, DataManager.TextHMargin+limitWidth-(pt.measureText(DataManager.TITLES[bookK-1])+pt.measureText(vol))/2, fHeight, pt);	
					canvasSel.drawText(vol, DataManager.TextHMargin+limitWidth-(pt.measureText(DataManager.TITLES[bookK-1])+pt.measureText(vol))/2, fHeight, pt);
				}
			}
			
			setBackgroundDrawable(new BitmapDrawable(bmpBack));
		}
		else
		{
			pt.setTypeface(DataManager.faceGothic);
			pt.setTextSize(DataManager.UsualFontSize+4);
			// Single-title row: one large line plus 33 scaled units tall, with the baseline 30
			// units above the bottom, centred within limitWidth.
			fHeight+=pt.getTextSize()+33*DataManager.ScreenHeight/712.f;
			bmpBack=Bitmap.createBitmap(DataManager.ScreenWidth, (int)fHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas=new Canvas(bmpBack);
			canvas.drawText(szTitle[0], DataManager.TextHMargin+(limitWidth-pt.measureText(szTitle[0]))/2, fHeight-30*DataManager.ScreenHeight/712.f, pt);
			
			setBackgroundDrawable(new BitmapDrawable(bmpBack));
		}
	}
	
	public void selectItem()
	{
		// Shows the grey bitmap before notifying the activity; the activity type must match the
		// search flag or the cast throws ClassCastException.
		setBackgroundDrawable(new BitmapDrawable(bmpBackSel));
		
		if(search)
			((SearchResultActivity)activity).changeSelectedItem(this);
		else ((TitleListActivity)activity).changeSelectedItem(this);
	}
	
	public void openNovel()
	{
		// Search results also pass kind-1 as a zero-based book index; title lists pass only the
		// title and index.
		if(search)
			((SearchResultActivity)activity).openNovel(this, novelTitle, novelIndex, (short)(kind-1));
		else ((TitleListActivity)activity).openNovel(this, novelTitle, novelIndex);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int nAction=event.getAction();
		// Only touches strictly inside the centred band are handled; with a screen of 720 and
		// limit 600, 60<x<660. True is returned for every event, so the release after a press
		// still arrives.
		if(event.getX()>(DataManager.ScreenWidth-limitWidth)/2 && event.getX()<DataManager.ScreenWidth-(DataManager.ScreenWidth-limitWidth)/2)
			switch (nAction) 
			{
			case MotionEvent.ACTION_DOWN:
				selectItem();
				break;
			case MotionEvent.ACTION_UP:
				openNovel();
				break;
			default:
				break;
			}
			
		return true;
	}

}
