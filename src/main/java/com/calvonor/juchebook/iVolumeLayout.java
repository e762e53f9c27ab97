/*
 * Builds the cover images for one volume tile on a volume-selection screen and reacts to taps on
 * it. The constructor paints the plain cover. setCover and onTouch each decode a cover resource
 * chosen by nContent and draw the volume number onto it with getNumBitmap; for content 1 they also
 * draw two year-and-month lines with getJonjipAgeBitmap. They then scale the result to the screen
 * and set it as the view background. A volume linked through setNextVolume has its cover painted
 * by this view as well, numbered index+1. onTouch reads the owning activity's selectedVolume to
 * revert the previous selection before painting this tile as selected and opening its title list.
 */
package com.calvonor.juchebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;

/**
 * One volume tile. index is the number drawn on the cover, and nContent picks the artwork and
 * digit strips.
 */
public class iVolumeLayout extends ImageView implements OnTouchListener {
	
	/**
	 * Kept from the constructor's context. onTouch casts it to VolumeSelectActivity to read
	 * selectedVolume and call openTitleList, so the context has to be that activity.
	 */
	private Activity activity;
	/**
	 * Volume whose cover this view paints next to its own, numbered index+1. It stays null until
	 * setNextVolume is called, so the constructor's first setCover paints only this view.
	 */
	private iVolumeLayout nextVolume = null;
	/**
	 * Volume number printed on the cover. For content 1 it is also a 1-based key into JONJIPAGE:
	 * volume n reads rows 2n-2 and 2n-1.
	 */
	public int index = -1;
	/**
	 * Selects the artwork set. setCover and onTouch have cases for 0, 1, 2, 4, 5, 6 and 7; for any
	 * other value they repaint nothing.
	 */
	private short nContent = -1;
	/**
	 * One options object is shared by every decode in this class.
	 */
	private Options op = new Options();

	public  iVolumeLayout (Context context, short nContent, int index) {
		super(context);
		
		this.activity = (Activity) context;
		this.index = index;
		this.nContent = nContent;
		
		// With inScaled off, resources decode at their file size rather than being density-scaled,
		// so the fixed pixel offsets in DataManager and the y positions used below match the
		// images.
		op.inScaled = false;
		// Covers are drawn on: a Canvas takes only a mutable bitmap.
		op.inMutable = true;
		
		// op has to be set up before this call, since setCover decodes through it; the touch
		// listener is attached only after the first cover exists.
		setCover(false);
		setOnTouchListener(this);
	}

	/**
	 * After linking, later setCover and onTouch calls on this view repaint the linked view too,
	 * with number index+1.
	 */
	public void setNextVolume(iVolumeLayout nextVolume) {
		this.nextVolume = nextVolume;
	}

	/**
	 * Draws a year tile followed by the month digits, centred across width x with its top at y.
	 * Month digits are cut from the age sheet least significant first, and the year tile goes in
	 * the next free slot. The slots are then drawn from last to first, so the year appears on the
	 * left and the month reads in normal order. Example: year 1962, month 12 fills slot 0 with 2,
	 * slot 1 with 1 and slot 2 with the year, then draws year, 1, 2. bSel moves month digits right
	 * by jonjipAgeMXS and year rows down by jonjipAgeYYS.
	 */
	public void getJonjipAgeBitmap(Canvas canvas, int x, float y, int nYear, int nMonth, boolean bSel) {
		
		// Three slots: at most two month digits plus the year tile.
		Bitmap[] bmpAge = new Bitmap[3];
		int nImageW = 0;
		int nIndex = 0;
		
		do {		
			// The digit sheet holds 1 to 9 and then 0, so digit m sits in column m-1 and 0 sits in
			// column 9. Selected digits start jonjipAgeMXS further right, and all of them are cut
			// at row jonjipAgeMY.
			int m = nMonth % 10;
			
			bmpAge[nIndex] = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.jonjip_book_age, op), m > 0 ? (!bSel ? (m-1)*DataManager.jonjipAgeMW : DataManager.jonjipAgeMXS + (m-1)*DataManager.jonjipAgeMW) : (!bSel ? (9*DataManager.jonjipAgeMW) : DataManager.jonjipAgeMXS+ (9*DataManager.jonjipAgeMW)), DataManager.jonjipAgeMY, DataManager.jonjipAgeMW, DataManager.jonjipAgeH);
			
			// Because this is a do-while, month 0 still yields one tile, the digit 0.
			nMonth /= 10;
			nImageW += DataManager.jonjipAgeMW;
			nIndex++;
		} while (nMonth > 0);
		
		int nXStart, nYStart;
		// Every year before 1945 shares one fixed tile at row jonjipAgeYY0.
		if(nYear < 1945) {
			nXStart = !bSel ? DataManager.jonjipAgeYXN0 : DataManager.jonjipAgeYXS0;
			nYStart = DataManager.jonjipAgeYY0;
			
		} else {
			// Each row holds ten years, starting with a year ending in 5. The column is
			// (year+5)%10 and the row is (year-1945)/10. Example: 1962 gives column 7 and row 1,
			// so the tile starts at 7*jonjipAgeYW, 1*jonjipAgeH; 1954 is the last column of row 0.
			nXStart = ((nYear + 5) % 10) * DataManager.jonjipAgeYW;
			nYStart = !bSel ? (((nYear - 1945) / 10) * DataManager.jonjipAgeH) : (((nYear - 1945) / 10) * DataManager.jonjipAgeH + DataManager.jonjipAgeYYS);
		}
		// The total width is the month digits plus one year tile, and it is used only for
		// centring.
		nImageW += DataManager.jonjipAgeYW;
		
		// The year always lands in the slot after the last month digit, which is why the drawing
		// loop starts at nIndex.
		bmpAge[nIndex] = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.jonjip_book_age, op), nXStart, nYStart, DataManager.jonjipAgeYW, DataManager.jonjipAgeH);
		
		// x and nImageW are ints, so the offset is truncated before it becomes a float. With x 300
		// and a width of 101, drawing starts at 99.
		float nStartX = (x-nImageW)/2;
		
		// Slot nIndex holds the year, so it is drawn first and the position advances by the year
		// width. The lower slots are month digits, taken from the highest slot down.
		for(int j = nIndex; j >= 0; j--) {
			canvas.drawBitmap(bmpAge[j], nStartX, y, null);
			// Each cut tile is freed as soon as it has been drawn; the canvas keeps the copied
			// pixels.
			bmpAge[j].recycle();
			
			nStartX += j == nIndex ? DataManager.jonjipAgeYW : DataManager.jonjipAgeMW;
		}		
	}
	
	/**
	 * Draws n in the digit strip of this content, centred across width x with its top at y. The
	 * selected band lies directly below the normal band: when bSel is set, the cut starts at the
	 * normal height (HN) and runs for the selected height (HS).
	 */
	public void getNumBitmap(Canvas canvas, int x, float y, int n, boolean bSel) {
		
		Bitmap[] bmpNum = new Bitmap[3];
		int nIndex = 0;
		int nImageW = 0, nImageH = 0, resId = 0, num = 0;
		int nSelStartY = 0;
		
		// Each case takes its strip resource and its digit width from DataManager. The cases
		// differ only in which strip and which sizes they use.
		switch(nContent) {
			case 0:
				resId = R.drawable.jojakjip_num;
				nImageW = DataManager.jojakjipNumW;		
				nImageH = bSel ? DataManager.jojakjipNumHS : DataManager.jojakjipNumHN;
				nSelStartY = bSel ? DataManager.jojakjipNumHN : 0;
				break;
			case 1:
				resId = R.drawable.jonjip_num;
				nImageW = DataManager.jonjipNumW;		
				nImageH = bSel ? DataManager.jonjipNumHS : DataManager.jonjipNumHN;
				nSelStartY = bSel ? DataManager.jonjipNumHN : 0;
				break;
			case 2:
				resId = R.drawable.sonjip_num;
				nImageW = DataManager.sonjipNumW;		
				nImageH = bSel ? DataManager.sonjipNumHS : DataManager.sonjipNumHN;
				nSelStartY = bSel ? DataManager.sonjipNumHN : 0;
				break;
			case 4:
				resId = R.drawable.hwaegorok_num;
				nImageW = DataManager.hwaegorokNumW;		
				nImageH = bSel ? DataManager.hwaegorokNumHS : DataManager.hwaegorokNumHN;
				nSelStartY = bSel ? DataManager.hwaegorokNumHN : 0;
				break;
			case 5:
				resId = R.drawable.inmindul_num;
				nImageW = DataManager.inmindulNumW;		
				nImageH = bSel ? DataManager.inmindulNumHS : DataManager.inmindulNumHN;
				nSelStartY = bSel ? DataManager.inmindulNumHN : 0;
				break;
			case 6:
				resId = R.drawable.juchesidaerul_num;
				nImageW = DataManager.juchesidaeNumW;		
				nImageH = bSel ? DataManager.juchesidaeNumHS : DataManager.juchesidaeNumHN;
				nSelStartY = bSel ? DataManager.juchesidaeNumHN : 0;
				break;
			case 7:
				resId = R.drawable.hwaesanggi_num;
				nImageW = DataManager.hwaesanggiNumW;		
				nImageH = bSel ? DataManager.hwaesanggiNumHS : DataManager.hwaesanggiNumHN;
				nSelStartY = bSel ? DataManager.hwaesanggiNumHN : 0;
				break;
		
		}
		
		num = n;
		// Digits are cut least significant first. n 0 still gives one tile, and the three slots
		// hold numbers up to 999.
		do {		
			int m = num % 10;
			// digit strip is ordered 1..9 followed by 0
			bmpNum[nIndex] = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(), resId, op), m > 0 ? ((m-1)*nImageW) : (9*nImageW), nSelStartY, nImageW, nImageH);
			// Integer division drops the digit just cut, so the loop runs once per decimal digit.
			num /= 10;
			nIndex++;
		} while (num > 0);
		
		// Centring uses integer division. Example: n 12 with a digit width of 30 in width 200
		// gives (200-60)/2 = 70.
		float nStartX = (x-(nIndex*nImageW))/2;
		// Drawing runs from the last slot, so the most significant digit lands on the left. For
		// 12, slot 1 holds the 1 and is drawn first.
		for(int j = nIndex-1; j >= 0; j--) {
			canvas.drawBitmap(bmpNum[j], nStartX, y, null);
			bmpNum[j].recycle();
			
			nStartX += nImageW;
		}
		
	}

	/**
	 * Paints the plain (_n) cover of this volume and, when one is linked, of nextVolume. Each
	 * branch decodes the cover, makes a same-size copy to draw on, and draws the number at a y
	 * measured in source pixels. It then scales the copy to the screen and sets it as the
	 * background. onTouch calls this on the previous selection to undo its selected look.
	 */
	public void setCover(boolean bRecycle) {
		Bitmap bmpBackSrc, bmpBackTemp;
		Bitmap bmpBack;
		
		switch(nContent) {
			// Content 0 puts the number at y 270 on both covers.
			case 0:
				bmpBackSrc = BitmapFactory.decodeResource(getResources(), R.drawable.jojakjip_book_n, op);
				// Drawing goes onto the copy, and bmpBackSrc is kept so the linked volume's cover
				// can be built from the same image.
				bmpBackTemp = Bitmap.createScaledBitmap(bmpBackSrc, bmpBackSrc.getWidth(), bmpBackSrc.getHeight(), true);
				Canvas canvas = new Canvas(bmpBackTemp);		
		
				// number
				getNumBitmap(canvas, bmpBackTemp.getWidth(), 270, index, false);						
				
				// Artwork is laid out for a 1024 by 712 screen. A 200 px wide cover on a 1280 px
				// wide screen becomes 200*1280/1024 = 250 px; the float math keeps the fraction
				// until the int cast.
				bmpBack = Bitmap.createScaledBitmap(bmpBackTemp, (int)((float)bmpBackSrc.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackSrc.getHeight()*DataManager.ScreenHeight/712), true);
				// Only the unscaled working copy is freed; the scaled bitmap stays in use as the
				// background.
				bmpBackTemp.recycle();
				
				setBackgroundDrawable(new BitmapDrawable(bmpBack));
				
				// The linked cover is rebuilt from the same source, with index+1 at the same y.
				if(nextVolume != null) {
				
					bmpBackTemp = Bitmap.createScaledBitmap(bmpBackSrc, bmpBackSrc.getWidth(), bmpBackSrc.getHeight(), true);
					canvas = new Canvas(bmpBackTemp);		
			
					// number
					getNumBitmap(canvas, bmpBackTemp.getWidth(), 270, index+1, false);						
					
					bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackSrc.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackSrc.getHeight()*DataManager.ScreenHeight/712), true);
					bmpBackTemp.recycle();
					
					nextVolume.setBackgroundDrawable(new BitmapDrawable(bmpBack));
				}
				
				break;
			// Content 1 adds two age lines under the number. They come from JONJIPAGE rows
			// (index-1)*2 and (index-1)*2+1, and each row holds a year and then a month.
			case 1:
				bmpBackSrc = BitmapFactory.decodeResource(getResources(), R.drawable.jonjip_book_n, op);
				bmpBackTemp = Bitmap.createScaledBitmap(bmpBackSrc, bmpBackSrc.getWidth(), bmpBackSrc.getHeight(), true);
				canvas = new Canvas(bmpBackTemp);		
		
				// number
				getNumBitmap(canvas, bmpBackTemp.getWidth(), 360, index, false);
				
				// age
				getJonjipAgeBitmap(canvas, bmpBackTemp.getWidth(), 435,  DataManager.JONJIPAGE[(index-1) * 2][0], DataManager.JONJIPAGE[(index-1) * 2][1], false);
				getJonjipAgeBitmap(canvas, bmpBackTemp.getWidth(), 470,  DataManager.JONJIPAGE[(index-1) * 2 + 1][0], DataManager.JONJIPAGE[(index-1) * 2 + 1][1], false);
				
				bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackSrc.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackSrc.getHeight()*DataManager.ScreenHeight/712), true);
				bmpBackTemp.recycle();
				
				setBackgroundDrawable(new BitmapDrawable(bmpBack));
				
				// The linked volume's age rows are index*2 and index*2+1, which are exactly the
				// rows for volume index+1.
				if(nextVolume != null) {				
					
					bmpBackTemp = Bitmap.createScaledBitmap(bmpBackSrc, bmpBackSrc.getWidth(), bmpBackSrc.getHeight(), true);
					canvas = new Canvas(bmpBackTemp);
			
					// number
					getNumBitmap(canvas, bmpBackTemp.getWidth(), 360, index+1, false);
					
					// age
					nextVolume.getJonjipAgeBitmap(canvas, bmpBackTemp.getWidth(), 435,  DataManager.JONJIPAGE[index * 2][0], DataManager.JONJIPAGE[index * 2][1], false);
					// These calls go to nextVolume, but age drawing depends only on its arguments,
					// the shared resources and DataManager. The tiles therefore land on this
					// canvas the same as they would if this view made the call.
					nextVolume.getJonjipAgeBitmap(canvas, bmpBackTemp.getWidth(), 470,  DataManager.JONJIPAGE[index * 2 + 1][0], DataManager.JONJIPAGE[index * 2 +1][1], false);
				
					bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackSrc.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackSrc.getHeight()*DataManager.ScreenHeight/712), true);
					bmpBackTemp.recycle();
					
					nextVolume.setBackgroundDrawable(new BitmapDrawable(bmpBack));
				}
				
				break;
			// Content 2 puts the number at y 400 on both covers.
			case 2:
				bmpBackSrc = BitmapFactory.decodeResource(getResources(), R.drawable.sonjip_book_n, op);
				bmpBackTemp = Bitmap.createScaledBitmap(bmpBackSrc, bmpBackSrc.getWidth(), bmpBackSrc.getHeight(), true);
				canvas = new Canvas(bmpBackTemp);		
		
				// number
				getNumBitmap(canvas, bmpBackTemp.getWidth(), 400, index, false);
				
				bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackSrc.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackSrc.getHeight()*DataManager.ScreenHeight/712), true);
				bmpBackTemp.recycle();
				
				setBackgroundDrawable(new BitmapDrawable(bmpBack));
				
				if(nextVolume != null) {
				
					bmpBackTemp = Bitmap.createScaledBitmap(bmpBackSrc, bmpBackSrc.getWidth(), bmpBackSrc.getHeight(), true);

					canvas = new Canvas(bmpBackTemp);
			
					// number
					getNumBitmap(canvas, bmpBackTemp.getWidth(), 400, index+1, false);						
					
					bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackSrc.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackSrc.getHeight()*DataManager.ScreenHeight/712), true);
					bmpBackTemp.recycle();
					
					nextVolume.setBackgroundDrawable(new BitmapDrawable(bmpBack));
				}
				
				break;
				
			case 4:
				// Volumes below 7 use hwaegorok_book_n with the number at 410. From 7 on, the
				// second cover hwaegorok1_book_n is used, with the number at 455.
				if(index < 7) {
					bmpBackSrc = BitmapFactory.decodeResource(getResources(), R.drawable.hwaegorok_book_n, op);
					bmpBackTemp = Bitmap.createScaledBitmap(bmpBackSrc, bmpBackSrc.getWidth(), bmpBackSrc.getHeight(), true);
					canvas = new Canvas(bmpBackTemp);		
			
					// number
					getNumBitmap(canvas, bmpBackTemp.getWidth(), 410, index, false);
					
					bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackSrc.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackSrc.getHeight()*DataManager.ScreenHeight/712), true);
					bmpBackTemp.recycle();
					
					setBackgroundDrawable(new BitmapDrawable(bmpBack));
					
					if(nextVolume != null) {
					
						float y = 410;
						// When this is volume 6, its partner is volume 7. That volume needs the
						// second cover and the lower number position, matching the index 7 and
						// above branch.
						if(index == 6) {
							// bmpBackSrc is replaced here, so the final scaling below uses the
							// second cover's size.
							bmpBackSrc = BitmapFactory.decodeResource(getResources(), R.drawable.hwaegorok1_book_n, op);
							bmpBackTemp = Bitmap.createScaledBitmap(bmpBackSrc, bmpBackSrc.getWidth(), bmpBackSrc.getHeight(), true);
							canvas = new Canvas(bmpBackTemp);		
							y = 455;
						} else {
							bmpBackTemp = Bitmap.createScaledBitmap(bmpBackSrc, bmpBackSrc.getWidth(), bmpBackSrc.getHeight(), true);
							canvas = new Canvas(bmpBackTemp);		
						}
				
						// number
						getNumBitmap(canvas, bmpBackTemp.getWidth(), y, index+1, false);						
						
						bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackSrc.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackSrc.getHeight()*DataManager.ScreenHeight/712), true);
						bmpBackTemp.recycle();
						
						nextVolume.setBackgroundDrawable(new BitmapDrawable(bmpBack));
					}
				} else {
					// From index 7 on, both this cover and the linked one use the second cover art
					// at y 455.
					bmpBackSrc = BitmapFactory.decodeResource(getResources(), R.drawable.hwaegorok1_book_n, op);
					bmpBackTemp = Bitmap.createScaledBitmap(bmpBackSrc, bmpBackSrc.getWidth(), bmpBackSrc.getHeight(), true);
					canvas = new Canvas(bmpBackTemp);		
			
					// number
					getNumBitmap(canvas, bmpBackTemp.getWidth(), 455, index, false);
					
					bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackSrc.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackSrc.getHeight()*DataManager.ScreenHeight/712), true);
					bmpBackTemp.recycle();
					
					setBackgroundDrawable(new BitmapDrawable(bmpBack));
					
					if(nextVolume != null) {
					
						bmpBackTemp = Bitmap.createScaledBitmap(bmpBackSrc, bmpBackSrc.getWidth(), bmpBackSrc.getHeight(), true);

						canvas = new Canvas(bmpBackTemp);
				
						// number
						getNumBitmap(canvas, bmpBackTemp.getWidth(), 455, index+1, false);						
						
						bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackSrc.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackSrc.getHeight()*DataManager.ScreenHeight/712), true);
						bmpBackTemp.recycle();
						
						nextVolume.setBackgroundDrawable(new BitmapDrawable(bmpBack));
					}
				}
				
				break;
				
			// Content 5 puts the number at y 340 on both covers.
			case 5:
				bmpBackSrc = BitmapFactory.decodeResource(getResources(), R.drawable.inmindul_book_n, op);
				bmpBackTemp = Bitmap.createScaledBitmap(bmpBackSrc, bmpBackSrc.getWidth(), bmpBackSrc.getHeight(), true);
				canvas = new Canvas(bmpBackTemp);		
		
				// number
				getNumBitmap(canvas, bmpBackTemp.getWidth(), 340, index, false);
				
				bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackSrc.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackSrc.getHeight()*DataManager.ScreenHeight/712), true);
				bmpBackTemp.recycle();
				
				setBackgroundDrawable(new BitmapDrawable(bmpBack));
				
				if(nextVolume != null) {
				
					bmpBackTemp = Bitmap.createScaledBitmap(bmpBackSrc, bmpBackSrc.getWidth(), bmpBackSrc.getHeight(), true);

					canvas = new Canvas(bmpBackTemp);
			
					// number
					getNumBitmap(canvas, bmpBackTemp.getWidth(), 340, index+1, false);						
					
					bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackSrc.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackSrc.getHeight()*DataManager.ScreenHeight/712), true);
					bmpBackTemp.recycle();
					
					nextVolume.setBackgroundDrawable(new BitmapDrawable(bmpBack));
				}
				
				break;
				
			// Content 6 also puts the number at y 340 on both covers.
			case 6:
				bmpBackSrc = BitmapFactory.decodeResource(getResources(), R.drawable.juchesidaerul_book_n, op);
				bmpBackTemp = Bitmap.createScaledBitmap(bmpBackSrc, bmpBackSrc.getWidth(), bmpBackSrc.getHeight(), true);
				canvas = new Canvas(bmpBackTemp);		
		
				// number
				getNumBitmap(canvas, bmpBackTemp.getWidth(), 340, index, false);
				
				bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackSrc.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackSrc.getHeight()*DataManager.ScreenHeight/712), true);
				bmpBackTemp.recycle();
				
				setBackgroundDrawable(new BitmapDrawable(bmpBack));
				
				if(nextVolume != null) {
				
					bmpBackTemp = Bitmap.createScaledBitmap(bmpBackSrc, bmpBackSrc.getWidth(), bmpBackSrc.getHeight(), true);

					canvas = new Canvas(bmpBackTemp);
			
					// number
					getNumBitmap(canvas, bmpBackTemp.getWidth(), 340, index+1, false);						
					
					bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackSrc.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackSrc.getHeight()*DataManager.ScreenHeight/712), true);
					bmpBackTemp.recycle();
					
					nextVolume.setBackgroundDrawable(new BitmapDrawable(bmpBack));
				}
				
				break;
				
			// Content 7 puts the number at y 365 on both covers.
			case 7:
				bmpBackSrc = BitmapFactory.decodeResource(getResources(), R.drawable.hwaesanggi_book_n, op);
				bmpBackTemp = Bitmap.createScaledBitmap(bmpBackSrc, bmpBackSrc.getWidth(), bmpBackSrc.getHeight(), true);
				canvas = new Canvas(bmpBackTemp);		
		
				// number
				getNumBitmap(canvas, bmpBackTemp.getWidth(), 365, index, false);
				
				bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackSrc.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackSrc.getHeight()*DataManager.ScreenHeight/712), true);
				bmpBackTemp.recycle();
				
				setBackgroundDrawable(new BitmapDrawable(bmpBack));
				
				if(nextVolume != null) {
				
					bmpBackTemp = Bitmap.createScaledBitmap(bmpBackSrc, bmpBackSrc.getWidth(), bmpBackSrc.getHeight(), true);
					canvas = new Canvas(bmpBackTemp);		
			
					// number
					getNumBitmap(canvas, bmpBackTemp.getWidth(), 365, index+1, false);						
					
					bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackSrc.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackSrc.getHeight()*DataManager.ScreenHeight/712), true);
					bmpBackTemp.recycle();
					
					nextVolume.setBackgroundDrawable(new BitmapDrawable(bmpBack));
				}
				
				break;
				
		}		
	}

	/**
	 * Handles a tap. A first tap selects this volume, restores the previous selection's cover,
	 * paints the selected look and opens its title list. A tap on the volume that is already
	 * selected only reopens the list.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_UP does any work, so a tap counts when the finger lifts. Down and move
		// events are consumed without any change.
		Bitmap bmpBack, bmpBackTemp;
		switch(event.getAction()) {
			case MotionEvent.ACTION_UP:
				// selectedVolume is null before the first selection; in that case nothing is
				// reverted and this tile is painted directly.
				if (((VolumeSelectActivity)activity).selectedVolume != null) {
					// A tap on the selected volume skips all redrawing. Otherwise the previous
					// selection is reverted to its plain cover before this one is repainted.
					if(v.equals(((VolumeSelectActivity)activity).selectedVolume)) {
						((VolumeSelectActivity)activity).openTitleList(this, nContent, index);
	 					// This break leaves the action switch, so no cover is repainted and the
	 					// method still returns true.
	 					break;
					}
					else 					
						((VolumeSelectActivity)activity).selectedVolume.setCover(true);
				}
				
				// If the previous selection links this view as its nextVolume, its setCover has
				// just painted this view plain. The selected cover below has to be drawn after
				// that.
				switch(nContent) {
					case 0:							
						// Selected covers use the _s art with digits from the selected band,
						// sitting 20 px lower than on the plain cover (290 against 270). The
						// linked volume gets the _a art with normal digits.
						bmpBack = BitmapFactory.decodeResource(getResources(), R.drawable.jojakjip_book_s, op);					
						bmpBackTemp = Bitmap.createScaledBitmap(bmpBack, bmpBack.getWidth(), bmpBack.getHeight(), true);
				
						Canvas canvas = new Canvas(bmpBackTemp);
				
						// number						
						getNumBitmap(canvas, bmpBackTemp.getWidth(), 290, index, true);
						
						// The target size is read from bmpBackTemp, which matches the decoded
						// image, before the next line recycles it.
						bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackTemp.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackTemp.getHeight()*DataManager.ScreenHeight/712), true);
						bmpBackTemp.recycle();
						
						setBackgroundDrawable(new BitmapDrawable(bmpBack));						
						
						// The linked volume's number keeps the y of its plain cover.
						if(nextVolume != null) {				
							bmpBack = BitmapFactory.decodeResource(getResources(), R.drawable.jojakjip_book_a, op);
							bmpBackTemp = Bitmap.createScaledBitmap(bmpBack, bmpBack.getWidth(), bmpBack.getHeight(), true);
					
							canvas = new Canvas(bmpBackTemp);		
					
							// number						
							getNumBitmap(canvas, bmpBackTemp.getWidth(), 270, index+1, false);
							
							bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackTemp.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackTemp.getHeight()*DataManager.ScreenHeight/712), true);
							bmpBackTemp.recycle();
							
							nextVolume.setBackgroundDrawable(new BitmapDrawable(bmpBack));
						}
						
						break;
					case 1:
						// On a selected content 1 cover, the number moves to 380 and both age
						// lines move 5 px lower, using the selected tiles. The linked cover keeps
						// the plain positions.
						bmpBack = BitmapFactory.decodeResource(getResources(), R.drawable.jonjip_book_s, op);
						bmpBackTemp = Bitmap.createScaledBitmap(bmpBack, bmpBack.getWidth(), bmpBack.getHeight(), true);
						canvas = new Canvas(bmpBackTemp);		
		
						// number
				
						getNumBitmap(canvas, bmpBackTemp.getWidth(), 380, index, true);
						
						// age
						getJonjipAgeBitmap(canvas, bmpBackTemp.getWidth(), 440,  DataManager.JONJIPAGE[(index-1) * 2][0], DataManager.JONJIPAGE[(index-1) * 2][1], true);
						getJonjipAgeBitmap(canvas, bmpBackTemp.getWidth(), 475,  DataManager.JONJIPAGE[(index-1) * 2 + 1][0], DataManager.JONJIPAGE[(index-1) * 2 + 1][1], true);
						
						bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackTemp.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackTemp.getHeight()*DataManager.ScreenHeight/712), true);
						bmpBackTemp.recycle();
						
						setBackgroundDrawable(new BitmapDrawable(bmpBack));
						
						if(nextVolume != null) {				
							bmpBack = BitmapFactory.decodeResource(getResources(), R.drawable.jonjip_book_a, op);
							bmpBackTemp = Bitmap.createScaledBitmap(bmpBack, bmpBack.getWidth(), bmpBack.getHeight(), true);
					
							canvas = new Canvas(bmpBackTemp);		
					
							// number						
							getNumBitmap(canvas, bmpBackTemp.getWidth(), 360, index+1, false);
						
							// age
							nextVolume.getJonjipAgeBitmap(canvas, bmpBackTemp.getWidth(), 435,  DataManager.JONJIPAGE[index * 2][0], DataManager.JONJIPAGE[index * 2][1], false);
							// As in setCover, calling through nextVolume still draws onto this
							// canvas.
							nextVolume.getJonjipAgeBitmap(canvas, bmpBackTemp.getWidth(), 470,  DataManager.JONJIPAGE[index * 2 + 1][0], DataManager.JONJIPAGE[index * 2 + 1][1], false);
				
							bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackTemp.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackTemp.getHeight()*DataManager.ScreenHeight/712), true);
							bmpBackTemp.recycle();
							
							nextVolume.setBackgroundDrawable(new BitmapDrawable(bmpBack));
						}
						
						break;
					// Content 2 selected: number at 420 against the plain 400.
					case 2:
						bmpBack = BitmapFactory.decodeResource(getResources(), R.drawable.sonjip_book_s, op);
						bmpBackTemp = Bitmap.createScaledBitmap(bmpBack, bmpBack.getWidth(), bmpBack.getHeight(), true);
				
						canvas = new Canvas(bmpBackTemp);		
				
						// number						
						getNumBitmap(canvas, bmpBackTemp.getWidth(), 420, index, true);
						
						bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackTemp.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackTemp.getHeight()*DataManager.ScreenHeight/712), true);
						bmpBackTemp.recycle();
						
						setBackgroundDrawable(new BitmapDrawable(bmpBack));						
						
						if(nextVolume != null) {				
							bmpBack = BitmapFactory.decodeResource(getResources(), R.drawable.sonjip_book_a, op);
							bmpBackTemp = Bitmap.createScaledBitmap(bmpBack, bmpBack.getWidth(), bmpBack.getHeight(), true);
					
							canvas = new Canvas(bmpBackTemp);		
					
							// number						
							getNumBitmap(canvas, bmpBackTemp.getWidth(), 400, index+1, false);
							
							bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackTemp.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackTemp.getHeight()*DataManager.ScreenHeight/712), true);
							bmpBackTemp.recycle();
							
							nextVolume.setBackgroundDrawable(new BitmapDrawable(bmpBack));
						}
						
						break;
						
					case 4:
						// Same split as setCover: index 7 and above use the hwaegorok1 art.
						if(index < 7) {
							bmpBack = BitmapFactory.decodeResource(getResources(), R.drawable.hwaegorok_book_s, op);
							bmpBackTemp = Bitmap.createScaledBitmap(bmpBack, bmpBack.getWidth(), bmpBack.getHeight(), true);
				
							canvas = new Canvas(bmpBackTemp);		
				
							// number						
							getNumBitmap(canvas, bmpBackTemp.getWidth(), 430, index, true);							
							
							bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackTemp.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackTemp.getHeight()*DataManager.ScreenHeight/712), true);
							bmpBackTemp.recycle();
							
							setBackgroundDrawable(new BitmapDrawable(bmpBack));						
							
							if(nextVolume != null) {				
								// Index 6's partner is volume 7, so it takes the hwaegorok1 _a art
								// and the 455 position; lower indexes keep 410.
								if(index < 6) 
									bmpBack = BitmapFactory.decodeResource(getResources(), R.drawable.hwaegorok_book_a, op);
								else
									bmpBack = BitmapFactory.decodeResource(getResources(), R.drawable.hwaegorok1_book_a, op);
								bmpBackTemp = Bitmap.createScaledBitmap(bmpBack, bmpBack.getWidth(), bmpBack.getHeight(), true);
						
								canvas = new Canvas(bmpBackTemp);		
						
								// number						
								getNumBitmap(canvas, bmpBackTemp.getWidth(), index < 6 ? 410 : 455, index+1, false);
								
								bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackTemp.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackTemp.getHeight()*DataManager.ScreenHeight/712), true);
								bmpBackTemp.recycle();
								
								nextVolume.setBackgroundDrawable(new BitmapDrawable(bmpBack));
							}
						} else {
							// On the selected second cover the number sits at 465, 10 px below the
							// plain 455.
							bmpBack = BitmapFactory.decodeResource(getResources(), R.drawable.hwaegorok1_book_s, op);
							bmpBackTemp = Bitmap.createScaledBitmap(bmpBack, bmpBack.getWidth(), bmpBack.getHeight(), true);
					
							canvas = new Canvas(bmpBackTemp);		
					
							// number						
							getNumBitmap(canvas, bmpBackTemp.getWidth(), 465, index, true);
							
							bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackTemp.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackTemp.getHeight()*DataManager.ScreenHeight/712), true);
							bmpBackTemp.recycle();
							
							setBackgroundDrawable(new BitmapDrawable(bmpBack));						
							
							if(nextVolume != null) {				
								bmpBack = BitmapFactory.decodeResource(getResources(), R.drawable.hwaegorok1_book_a, op);
								bmpBackTemp = Bitmap.createScaledBitmap(bmpBack, bmpBack.getWidth(), bmpBack.getHeight(), true);
						
								canvas = new Canvas(bmpBackTemp);		
						
								// number						
								getNumBitmap(canvas, bmpBackTemp.getWidth(), 455, index+1, false);
								
								bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackTemp.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackTemp.getHeight()*DataManager.ScreenHeight/712), true);
								bmpBackTemp.recycle();
								
								nextVolume.setBackgroundDrawable(new BitmapDrawable(bmpBack));
							}
						}
						break;
						
					// Contents 5 and 6 put the selected number at 350, 10 px below the plain 340.
					case 5:
						bmpBack = BitmapFactory.decodeResource(getResources(), R.drawable.inmindul_book_s, op);
						bmpBackTemp = Bitmap.createScaledBitmap(bmpBack, bmpBack.getWidth(), bmpBack.getHeight(), true);
				
						canvas = new Canvas(bmpBackTemp);		
				
						// number
						
						getNumBitmap(canvas, bmpBackTemp.getWidth(), 350, index, true);
						
						bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackTemp.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackTemp.getHeight()*DataManager.ScreenHeight/712), true);
						bmpBackTemp.recycle();
						
						setBackgroundDrawable(new BitmapDrawable(bmpBack));						
						
						if(nextVolume != null) {				
							bmpBack = BitmapFactory.decodeResource(getResources(), R.drawable.inmindul_book_a, op);
							bmpBackTemp = Bitmap.createScaledBitmap(bmpBack, bmpBack.getWidth(), bmpBack.getHeight(), true);
					
							canvas = new Canvas(bmpBackTemp);		
					
							// number						
							getNumBitmap(canvas, bmpBackTemp.getWidth(), 340, index+1, false);
							
							bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackTemp.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackTemp.getHeight()*DataManager.ScreenHeight/712), true);
							bmpBackTemp.recycle();
							
							nextVolume.setBackgroundDrawable(new BitmapDrawable(bmpBack));
						}
						
						break;
						
					case 6:
						bmpBack = BitmapFactory.decodeResource(getResources(), R.drawable.juchesidaerul_book_s, op);
						bmpBackTemp = Bitmap.createScaledBitmap(bmpBack, bmpBack.getWidth(), bmpBack.getHeight(), true);
				
						canvas = new Canvas(bmpBackTemp);		
				
						// number						
						getNumBitmap(canvas, bmpBackTemp.getWidth(), 350, index, true);
						
						bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackTemp.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackTemp.getHeight()*DataManager.ScreenHeight/712), true);
						bmpBackTemp.recycle();
						
						setBackgroundDrawable(new BitmapDrawable(bmpBack));						
						
						if(nextVolume != null) {				
							bmpBack = BitmapFactory.decodeResource(getResources(), R.drawable.juchesidaerul_book_a, op);
							bmpBackTemp = Bitmap.createScaledBitmap(bmpBack, bmpBack.getWidth(), bmpBack.getHeight(), true);
					
							canvas = new Canvas(bmpBackTemp);		
					
							// number						
							getNumBitmap(canvas, bmpBackTemp.getWidth(), 340, index+1, false);
							
							bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackTemp.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackTemp.getHeight()*DataManager.ScreenHeight/712), true);
							bmpBackTemp.recycle();
							
							nextVolume.setBackgroundDrawable(new BitmapDrawable(bmpBack));
						}
						
						break;
						
					// Content 7 selected: number at 375 against the plain 365.
					case 7:
						bmpBack = BitmapFactory.decodeResource(getResources(), R.drawable.hwaesanggi_book_s, op);
						bmpBackTemp = Bitmap.createScaledBitmap(bmpBack, bmpBack.getWidth(), bmpBack.getHeight(), true);
				
						canvas = new Canvas(bmpBackTemp);		
				
						// number						
						getNumBitmap(canvas, bmpBackTemp.getWidth(), 375, index, true);
						
						bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackTemp.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackTemp.getHeight()*DataManager.ScreenHeight/712), true);
						bmpBackTemp.recycle();
						
						setBackgroundDrawable(new BitmapDrawable(bmpBack));						
						
						if(nextVolume != null) {				
							bmpBack = BitmapFactory.decodeResource(getResources(), R.drawable.hwaesanggi_book_a, op);
							bmpBackTemp = Bitmap.createScaledBitmap(bmpBack, bmpBack.getWidth(), bmpBack.getHeight(), true);
					
							canvas = new Canvas(bmpBackTemp);		
					
							// number						
							getNumBitmap(canvas, bmpBackTemp.getWidth(), 365, index+1, false);
							
							bmpBack = Bitmap.createScaledBitmap(bmpBackTemp,  (int)((float)bmpBackTemp.getWidth() * DataManager.ScreenWidth/1024), (int)((float)bmpBackTemp.getHeight()*DataManager.ScreenHeight/712), true);
							bmpBackTemp.recycle();
							
							nextVolume.setBackgroundDrawable(new BitmapDrawable(bmpBack));
						}
						
						break;						
				}
				((VolumeSelectActivity)activity).openTitleList(this, nContent, index);
				
				// The title list opens after the repaint. This happens for any nContent, including
				// values that have no case.
				break;
				
			default :
				break;
		}
		// Returning true for every event, ACTION_DOWN included, is what lets Android keep
		// delivering the later ACTION_UP to this listener. It also keeps the view's own click
		// handling from running.
		return true;
	}
}
