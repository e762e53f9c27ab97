/*
 * Shows the help text as a paged book. onCreate loads the help data through DataManager, splits it
 * into rows for the screen width, and adds a BookView. PaintHelpView draws one page starting at a
 * given row and records where the next page starts, with the font and indent in effect there. It
 * keeps stacks of earlier page starts so pages can be drawn going backward. restorePage puts back
 * the values PaintHelpView saved on entry. setPageBorder must run before painting, since a zero
 * text bottom stops the row loop before any row is drawn. The touch handlers drive page drags and
 * swaps by posting messages to the view's handler.
 */
package com.calvonor.juchebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class Help extends Activity implements View.OnTouchListener{
	
	private BookView HelpView = null;
	private Bitmap m_paper = null;

	/**
	 * First row of the page last drawn, the row after its last drawn row, and the first row of the
	 * page before it.
	 */
	public short m_RowCurrent = 0;
	public short m_RowBefore = 0;
	public short m_RowNext = 0;
	/**
	 * Row count returned by DataManager.ordertext; painting stops at this row.
	 */
	public int  m_RowSize = 0;
	/**
	 * Values saved at the start of PaintHelpView so restorePage can undo one paint.
	 */
	public short m_RowCurrentTemp = 0;
	public short m_RowNextTemp = 0;
	/**
	 * Font code in effect at m_RowNext; it is updated by "</F" commands while drawing.
	 */
	private byte m_FontNext = 0;
	private byte m_FontNextTemp = 0;
	/**
	 * Stacks of the font and indent in effect at the start of each page up to the current one, on
	 * top, pushed on every forward page and popped on every backward one.
	 */
	private ArrayList<Byte> m_FontBefore = new ArrayList<Byte>();
	/**
	 * True when the row at m_RowNext starts a paragraph and must be indented.
	 */
	private boolean m_IndentNext = false;
	private boolean m_IndentNextTemp = false;
	private ArrayList<Boolean> m_IndentBefore = new ArrayList<Boolean>();
	/**
	 * Page width and the lowest y text may reach, both set by setPageBorder.
	 */
	private short Book_W = 0;
	private short Text_B = 0;
	/**
	 * Last touch-down point in an edge third of the view; it stays (-1, -1) until one is recorded.
	 */
	private Point mFirstPt = new Point(-1, -1);
	private Paint paint = null;
	/**
	 * Stack of earlier m_RowBefore values, pushed on forward pages and popped on backward ones.
	 */
	private ArrayList<Short> m_RowBeforeTemp = new ArrayList<Short>();
	private MediaPlayer mMediaPlayer = null;
	/**
	 * True until a scroll starts a drag; onFling and onSingleTapUp set it back.
	 */
	private boolean mIsFirstMoving = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		m_paper = BitmapFactory.decodeResource(this.getResources(),R.drawable.paper);
		DataManager.loadtext((short)0,DataManager.szHelpIndex,DataManager.szHelpData,true);
		// Lays the help text out in rows for the screen width minus both side margins at the usual
		// font size.
		m_RowSize = DataManager.ordertext((short)(this.getWindowManager().getDefaultDisplay().getWidth() - 2*DataManager.TextHMargin), (short)-1, DataManager.UsualFontSize, true, null);
		mMediaPlayer = MediaPlayer.create(this, R.raw.flip); 
		mMediaPlayer.setVolume(100,100);
		// Seeds the stacks with font 0 and no indent, so a backward paint to the first page can
		// read a bottom entry after popping the top one.
		m_FontBefore.add((byte) 0);
		m_IndentBefore.add(false);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		initViews();
	}
	@Override
	public void onBackPressed() {
		// Stops the view's animations and frees its memory before the paper bitmap is recycled, so
		// the view does not draw with it afterward.
		DataManager.freehelp();
		if(HelpView!=null){
			HelpView.mScroller.abortAnimation();
			HelpView.mBookPageTurnEffect.abortAnimation();
			HelpView.clearMem();
			m_paper.recycle();
		}
		mMediaPlayer.release();
		System.gc();
		super.onBackPressed();
	}
	private void initViews(){
		HelpView = new BookView(this,false,null);
		HelpView.setLongClickable(true);
		HelpView.setHapticFeedbackEnabled(false);
		HelpView.setOnTouchListener(this);			
		WindowManager.LayoutParams layoutparams = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
		((RelativeLayout)findViewById(R.id.HelpRelative)).addView(HelpView,layoutparams);		
		HelpView.onResume();
	}
	
	public void setPageBorder(int w, int h){
		Book_W = (short)w;
		// Text may reach down to the page height minus one vertical margin.
		Text_B = (short) (h - DataManager.TextVMargin);
		m_paper = Bitmap.createScaledBitmap(m_paper, w, h, true);
	}	
	public void PaintHelpView(Canvas canvas, int nBeginRow, int nAdd){
		byte row_len[] = new byte[1];
		char wide_code[] = new char[1];
		int  jpos = 0;
		short jcommon[] = new short[1];
		short jremain[] = new short[1];		
		short y_pos = 0;
		char sz[] = new char[16];
		int j = nBeginRow;
		byte rowheight[] = new byte[1];
		short nRowWidth[] = new short[1];
		short nViewWidth = (short) (Book_W - 2*DataManager.TextHMargin);
		
		// Snapshot taken before any change, for restorePage.
		m_RowCurrentTemp = m_RowCurrent;
		m_RowNextTemp = m_RowNext;
		m_FontNextTemp = m_FontNext;
		m_IndentNextTemp = m_IndentNext;
		
		// Going forward: the page just shown becomes the "before" page, and the state at its end
		// is pushed.
		if(nAdd > 0){   //앞페지로 넘어가는 경우
			m_RowBeforeTemp.add(m_RowBefore);
			m_RowBefore = m_RowCurrent;
			m_FontBefore.add(m_FontNext);
			m_IndentBefore.add(m_IndentNext);
		}
		else if(nAdd < 0){			
			m_RowBefore = m_RowBeforeTemp.get(m_RowBeforeTemp.size()-1);
			m_RowBeforeTemp.remove(m_RowBeforeTemp.size()-1);
			// The top entry is the page being left; the one below it is the page drawn.
			m_FontBefore.remove(m_FontBefore.size()-1);
			m_FontNext = m_FontBefore.get(m_FontBefore.size()-1);
			m_IndentBefore.remove(m_IndentBefore.size()-1);
			m_IndentNext = m_IndentBefore.get(m_IndentBefore.size()-1);
		}
		
		// m_RowNext is set when the page is finished, and m_FontNext is changed by font commands
		// while drawing.
		m_RowCurrent = (short) nBeginRow;
		// The default face and size are set before the paper is drawn; the switch below then
		// applies the saved font code.
		paint.setTypeface(DataManager.faceChongbong);
		paint.setTextSize(DataManager.UsualFontSize);		
		canvas.drawBitmap(m_paper,0,0,paint);		
		paint.setColor(Color.BLACK);		
		boolean	bTitle = false;
		boolean bIndent = m_IndentNext;

		// Font codes: 0 and 10 use Chongbong, 4 and 9 use Gothic; 9 and 10 are BigFontSize. Any other
		// code keeps the face set just above.
		switch(m_FontNext){
    	case 0:
    		paint.setTypeface(DataManager.faceChongbong);
    		paint.setTextSize(DataManager.UsualFontSize);
    		break;
    	case 4:
    		paint.setTypeface(DataManager.faceGothic);
    		paint.setTextSize(DataManager.UsualFontSize);
    		break;
    	case 9:    		
    		paint.setTypeface(DataManager.faceGothic);
    		paint.setTextSize(DataManager.BigFontSize);
    		break;
    	case 10:    	
    		paint.setTypeface(DataManager.faceChongbong);
    		paint.setTextSize(DataManager.BigFontSize);
    		break;
    	}
		
		rowheight[0] = 0;
		// Stops when the current y plus the height of the row just drawn would pass Text_B (0
		// before the first row), or when the rows run out.
		y_pos = (short) (DataManager.TextVMargin*2);
		while(true){
			if(rowheight[0]+y_pos>Text_B)break;
			if(j>=m_RowSize)break;
			// Fills the row's pixel width, character count and height into the one-element arrays.
			char row_code[] = DataManager.exportrow(nRowWidth,row_len,rowheight,j,true);
			
			int point = 0;
			short nJposAdd = 0;
			// A paragraph's first row is indented by two space widths, for example a space 7.3
			// wide gives ceil 8, so 16 pixels.
			if(bIndent){
				wide_code[0] = ' ';
				nJposAdd = (short) ((Math.ceil(paint.measureText(wide_code,0,1)))*2);
				bIndent = false;
			}
			
			short x_pos = (short) (DataManager.TextHMargin + nJposAdd);
			// Title rows are centered and not justified; for example, a view width of 824 and a
			// row width of 424 move x right by 200.
			if(bTitle){
				x_pos += (nViewWidth - nRowWidth[0])/2;				
				jcommon[0] = 0;
				jremain[0] = 0;
			}
			else{
				// Justification: after drawing character index jpos, each further character except
				// U+3000 gets jcommon extra pixels, plus one pixel of jremain until it reaches 0.
				jpos = DataManager.calcrowjustify(j, (short)(nViewWidth-nJposAdd), jcommon, jremain,true);			
			}
			short nWidth = 0;
			
			while(true){
				if(row_len[0] <= 0)break;
				// A U+FEFF character is skipped without taking any width.
				if(row_code[point] == 0xFEFF){
					point++;
					row_len[0]--;
					continue;
				}
				// "</" starts an inline command: C = centered title, F = font, P = picture
				if(row_code[point] == '<' && row_code[point+1] == '/'){					
					// point now sits on the command letter; row_len is reduced by each character
					// consumed, so the inner loop ends at the row's end.
					point+=2;
					row_len[0]-=2;					
					switch(row_code[point]){
						// Skips the letter and one more character, then centers the row across the
						// whole page width.
						case 'C':
							{
								bTitle = true;									
								point+=2;
								row_len[0]-=2;
								x_pos = (short) ((Book_W - nRowWidth[0])/2);								
								jcommon[0] = 0;
								jremain[0] = 0;
							}
							break;		
						case 'F':{   //change font
							// The two characters after the letter are the number, for example "09"
							// gives 9; the letter, both digits and one more character are then
							// consumed.
							sz[0] = row_code[point+1];
							sz[1] = row_code[point+2];
							sz[2] = 0;
							int n = Global.atoi(sz);
							point+=4;
							row_len[0]-=4;
							switch(n){
								case 0:
									paint.setTypeface(DataManager.faceChongbong);
									paint.setTextSize(DataManager.UsualFontSize);
									break;
								case 4:
									paint.setTypeface(DataManager.faceGothic);
									paint.setTextSize(DataManager.UsualFontSize);
									break;
								case 9:    		
						    		paint.setTypeface(DataManager.faceGothic);
						    		paint.setTextSize(DataManager.BigFontSize);
						    		break;
						    	case 10:    	
						    		paint.setTypeface(DataManager.faceChongbong);
						    		paint.setTextSize(DataManager.BigFontSize);
						    		break;
							}
							// Recording the code carries the font over to the next page.
							m_FontNext = (byte) n ;
						}
						break;
						case 'P':{   //insert picture
							sz[0] = row_code[point+1];
							sz[1] = row_code[point+2];
							sz[2] = 0;
							int n = Global.atoi(sz);
							int data_size[] = new int[1];
							byte data[] = DataManager.loadjpg((short) n, DataManager.szHelpIndex, DataManager.szHelpData, data_size);
							Bitmap bit = BitmapFactory.decodeByteArray(data, 0, data_size[0]);
							// Scales from a 1024x712 reference, for example 512x356 becomes
							// 640x400 on a 1280x800 screen.
							Bitmap temp = Bitmap.createScaledBitmap(bit, (int)((float)(bit.getWidth())*DataManager.ScreenWidth/1024), (int)((float)(bit.getHeight())*DataManager.ScreenHeight/712), true);
							
							// A picture is drawn centered, with 30 pixels above and 20 below, only
							// if it fits above Text_B plus one margin.
							if(y_pos + 30 + temp.getHeight() <= (Text_B + DataManager.TextVMargin)){
								y_pos+=30;
								canvas.drawBitmap(temp, (Book_W - temp.getWidth())/2, y_pos, null);
								y_pos += temp.getHeight()+20;
								temp.recycle();
							}
							else{
								temp.recycle();
								// If the picture does not fit, its row is the first row of the
								// next page; the function returns early, so m_IndentNext is left
								// unchanged.
								m_RowNext = (short) j;
								return;
							}
							point+=4;
							row_len[0]-=4;
						}
						break;
					}
					// A command character is never drawn, and the loop goes on with what follows
					// it.
					continue;					
				}
				wide_code[0] = row_code[point++];
				row_len[0]--;
				// CRLF ends the paragraph: it clears title mode and indents the next row.
				if(wide_code[0] == '\r' && row_code[point] == '\n'){
					point++;
					row_len[0]--;
					bTitle = false;
					bIndent = true;
					continue;
				}				
				
				nWidth =(short) (Math.ceil(paint.measureText(wide_code, 0, 1)));				
				// Characters are drawn one at a time on the baseline at y_pos plus the row height.
				canvas.drawText(wide_code,0,1,x_pos,y_pos+rowheight[0],paint);
				x_pos += nWidth;
				
				// Example: jcommon 1 and jremain 3 give the first three qualifying characters 2
				// extra pixels and the rest 1 each; a negative jremain takes pixels away instead.
				if(wide_code[0] != 0x3000 && point > jpos && (jcommon[0] != 0 || jremain[0] != 0)){
					x_pos += jcommon[0];
					if(jremain[0] != 0)
					{
						if(jremain[0] > 0){
							x_pos++;
							jremain[0]--;
						}
						else{
							x_pos--;
							jremain[0]++;
						}
					}
				}
			}
			
			y_pos+=rowheight[0];
			j++;
		}
		
		// The next page starts at the first row not drawn, with the paragraph state it had at the
		// end of this page.
		m_RowNext = (short) j;
		m_IndentNext = bIndent;
	}
	
	/**
	 * Adjusts the stacks by direction as PaintHelpView does, then restores the row, font and
	 * indent values from its entry snapshot, which overwrites any font read from the stacks.
	 */
	public void restorePage(short nScrollDir){
		if(nScrollDir > 0){   //앞페지로 넘어간 경우
			m_RowBeforeTemp.add(m_RowBefore);
			m_RowBefore = m_RowCurrent;
			m_FontBefore.add(m_FontNext);
			m_IndentBefore.add(m_IndentNext);
		}
		else{
			m_RowBefore = m_RowBeforeTemp.get(m_RowBeforeTemp.size()-1);
			m_RowBeforeTemp.remove(m_RowBeforeTemp.size()-1);
			m_FontBefore.remove(m_FontBefore.size()-1);
			m_IndentBefore.remove(m_IndentBefore.size()-1);
		}
		
		m_RowCurrent = m_RowCurrentTemp;
		m_RowNext = m_RowNextTemp ;
		m_FontNext = m_FontNextTemp;
		m_IndentNext = m_IndentNextTemp;
	}
	public void onScroll(float distanceX, float distanceY){
        // The distances are previous minus current, so subtracting them gives the new finger
        // position.
        float    x = mFirstPt.x - distanceX;
        float    y = mFirstPt.y - distanceY;
        if( mIsFirstMoving){
            // A drag starts only if the touch began in the right third and moves left, or in the
            // left third and moves right; for example, a width of 900 gives a right zone of x 600
            // and above.
            if(((mFirstPt.x >=  (HelpView.getWidth() * 2/3)) && (x < mFirstPt.x)) || ((mFirstPt.x <= (HelpView.getWidth() / 3)) && (x > mFirstPt.x))){
            	// Each step sends the segment from the last point to the new one, then moves the
            	// last point forward.
            	HelpView.setDraggingXY(mFirstPt.x, mFirstPt.y, (int)x, (int)y);
                mFirstPt.set((int)x, (int)y);
                HelpView.mHandler.sendEmptyMessage(BookView.kDoDraggingRealBook);
                mIsFirstMoving = false;
            }
        }else{
        	HelpView.setDraggingXY(mFirstPt.x, mFirstPt.y, (int)x, (int)y);
            mFirstPt.set((int)x, (int)y);
            HelpView.mHandler.sendEmptyMessage(BookView.kDoDraggingRealBook);
        }
    }
	
	/**
	 * Plays the page-flip sound unless it is already playing.
	 */
	Thread sound_thread = new Thread(){
		public void run(){
			if( !mMediaPlayer.isPlaying()){
    			mMediaPlayer.start();
    		}
		}
	};
	
    public void onFling(){
        mIsFirstMoving = true;
        // Ends a drag only if no scroll animation is running and the view reports a page drag.
        if( HelpView.mScroller.isFinished()){
        	if(HelpView.isPageDragging()){
        		if(sound_thread.isAlive()){
        			sound_thread.stop();
        		}
        		HelpView.mHandler.sendEmptyMessage(BookView.kDoEndDraggingRealBook);
        	}
        }
    }
    
    public void onSingleTapUp(MotionEvent e){
        mIsFirstMoving = true;
        
        if( HelpView.mScroller.isFinished()){
	        // Only taps in the left or right third turn pages; the direction comes from the
	        // touch-down point, 0 for the right third (forward) and 1 for the left third (back).
	        if( (e.getX() >=  (HelpView.getWidth() * 2/3)) || (e.getX() <=  (HelpView.getWidth() / 3))){
	            if( mFirstPt.x >=  (HelpView.getWidth() * 2/3)){
	            	HelpView.mPageScrollDir = 0;
	            }else if( mFirstPt.x <=  (HelpView.getWidth() / 3)){
	            	HelpView.mPageScrollDir = 1;
	            }
	            // The swap is posted only if the view can move in that direction, and it carries
	            // the touch-down point.
	            if(((HelpView.mPageScrollDir == 0) && (HelpView.canForward())) || ((HelpView.mPageScrollDir == 1) && (HelpView.canBack()))){
	            	Message msg = new Message();
	            	msg.what = BookView.kSwapBitmap;
	            	msg.arg1 = mFirstPt.x;
	            	msg.arg2 = mFirstPt.y;
	            	HelpView.mHandler.sendMessage(msg);
	            }
	        }
	    }
    }
    
    public void onDown(MotionEvent e){
        // Middle-third touches leave the earlier point in place.
        if( (e.getX() >=  (HelpView.getWidth() * 2/3)) || (e.getX() <=  (HelpView.getWidth() / 3))){
            mFirstPt.set((int)e.getX(), (int)e.getY());
        }
    }
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(v.equals(HelpView)){
			HelpView.m_GestureDetector.onTouchEvent(event);
		}
		// Returning true consumes every event, so the view keeps receiving the whole gesture.
		return true;
	}	
}
