package com.calvonor.juchebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Scroller;

import com.calvonor.bookflip.PageEffect;

/**
 * Shows book pages, or help rows, on a SurfaceView and animates turns in two ways: a straight
 * slide (startPageTurning) and a dragged curl through PageEffect. Every animation frame runs as a
 * message on mHandler and posts the next one. mParent must be a BookActivity when m_bBook is true
 * and a Help otherwise.
 */
public class BookView extends SurfaceView implements SurfaceHolder.Callback
{
	Activity			mParent;
	SurfaceHolder		mHolder;
	int					mWidth;              
	int					mHeight;
	Canvas				mBuffCanvas;               
	Bitmap				mFirstBitmap;               
	Bitmap				mSecondBitmap;               
	Bitmap				mBackBitmap = null;               
	Bitmap				mFrontBitmap = null;  
	GestureDetector 	m_GestureDetector; 
	
	boolean	m_bBook = true;	//true for book, false for help
	boolean	bScroll = false;
	
	// 0-forward
	// 1-backward
	short				mPageScrollDir;
	// Duration in milliseconds of a page turn
	int					mPageTurnningDuration;
	Rect				mSrcR0;
	Rect				mDstR0;
	Rect				mSrcR1;
	Rect				mDstR1;
	Scroller			mScroller;
	PageEffect	mBookPageTurnEffect;
	public Handler		mHandler;
	// Is page turning process finished
	boolean				mIsPageTurningFinished;
	boolean 			mIsLastForwardDragging;
	int 				mLastDraggingX;
	// If dragging
	boolean				mIsDragging;
	int					mDraggingX1;
	int					mDraggingY1;
	int 				mDraggingX2;
	int 				mDraggingY2;
	int					mDraggingMidX;
	// If reverse dragged
	boolean 			mIsReverseDragged = false;
	final static int kSwapBitmap = 100;
	private final static int kDoScrollPageTurning = 104;
	final static int kDoDraggingRealBook = 108;
	final static int kDoEndDraggingRealBook = 109;
	private final static int kDoRealBookPageTurning = 110;

	private class PageTurnHandler extends android.os.Handler
	{
		@Override
        public void handleMessage(Message msg)
        {

	        switch (msg.what)
	        {
		        // A slide that is still running is finished at once: its last frame runs, so its
		        // target page becomes the front bitmap and the page counter and after-flip
		        // processing follow, and its queued frames are dropped before a new slide starts.
		        case kSwapBitmap:
					if (!mScroller.isFinished())
					{
						mScroller.abortAnimation();
						scrollPageTurning();
						removeMessages(kDoScrollPageTurning);
					}
					
					// While this is false, drag messages are ignored; scrollPageTurning sets it
					// back to true when the slide ends.
					mIsPageTurningFinished = false;
					
					drawBitmapForTurning(m_bBook ? ((BookActivity)mParent).m_PageCurrent : ((Help)mParent).m_RowCurrent);
					
					startPageTurning(msg.arg1,msg.arg2);
					new Thread(m_bBook ? ((BookActivity)mParent).sound_thread : ((Help)mParent).sound_thread).start();
		            break;
		            
		   		case kDoScrollPageTurning:
					scrollPageTurning();
					break;

				case kDoDraggingRealBook:
					if (mIsPageTurningFinished)
						draggingRealBook();
					break;
					
				case kDoEndDraggingRealBook:
					if (mIsDragging)
						endDraggingRealBook();
					break;
					
				case kDoRealBookPageTurning:
					realBookPageTurning();
					break;
	        }
	        	            
        }		
	}
	
	public BookView(Context context, AttributeSet attrs) 
	{		
		this(context, attrs, android.R.attr.textViewStyle);		
	}
	
	public BookView(Context context, boolean bBook, Handler handler) 
	{		
		this(context,null);
		setVerticalFadingEdgeEnabled(false);
	    setHorizontalFadingEdgeEnabled(false);
		
	    mParent = (Activity)context;
		m_bBook = bBook;
		m_GestureDetector = new GestureDetector(context, gestureListener)
		{
			// An ACTION_UP that ends a scroll goes to the parent's onFling and is not passed to
			// the detector, so it yields no tap or fling callback.
			public boolean onTouchEvent(MotionEvent e)
			{
				boolean result = false;
				if(e.getAction() ==  MotionEvent.ACTION_UP && bScroll == true)
				{
					if (m_bBook)
						((BookActivity)mParent).onFling();
					else
						((Help)mParent).onFling();
					bScroll = false;
				}
				else
					result = super.onTouchEvent(e);
				
				return result;				
			}
		};
	}	
	
	public BookView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);	
		
		// Get a surface holder for this view. We register for callbacks to tell when its state changes. The state change
		// will be handled by this class. 
		mHolder = getHolder();
		mHolder.addCallback(this);

		// Create an offscreen canvas.
		mBuffCanvas = new Canvas();
		
		// Create Rect objects used when drawing the page scroll.
		mSrcR0 = new Rect();
		mDstR0 = new Rect();
		mSrcR1 = new Rect();  
	    mDstR1 = new Rect();

		// Create a scroller object for the page turns
	    mScroller = new Scroller(context);
		// Create the book page turn effect animation.
	    mBookPageTurnEffect = new PageEffect(mScroller);
			
		mPageScrollDir = 4;
		mIsPageTurningFinished = true;
		newHandler();
	}		
	
	/** Creates a new handler. */
	private void newHandler() {
		mHandler = new PageTurnHandler();
	}
	
    /** Implements GestureListener. */
    GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() 
    {
    	public boolean onSingleTapUp(MotionEvent e) 
        {
    		if (m_bBook)
    			((BookActivity)mParent).onSingleTapUp(e);
    		else
    			((Help)mParent).onSingleTapUp(e);
            return false;
        }
    	
    	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    		
			return false;
    	}		
		
		public boolean onDown(MotionEvent e) 
        {
			if (m_bBook)
				((BookActivity)mParent).onDown(e);
			else
				((Help)mParent).onDown(e);
			return false;
		}

		public void onLongPress(MotionEvent e) 
        {
			if (m_bBook)
				((BookActivity)mParent).onLongPress(e);
		}
		
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
        {
        	bScroll = true;
			if (m_bBook)
				((BookActivity)mParent).onScroll(distanceX,distanceY);
			else
				((Help)mParent).onScroll(distanceX,distanceY);
	        return false;
        }

        public void onShowPress(MotionEvent e) 
        {
        }
    };    
	
	/**
	 * Clear Mem
	 */
	public void clearMem()
	{
		// The canvas is recreated by onResume and the bitmaps by the next surfaceChanged; both
		// must run before pages are drawn again.
		if (mBuffCanvas != null)
		{
			mBuffCanvas = null;
		}
		
		if (mBackBitmap != null)
		{
			mBackBitmap.recycle();
			mBackBitmap = null;
		}
		
		if (mFrontBitmap != null)
		{
			mFrontBitmap.recycle();
			mFrontBitmap = null;
		}
	}
	
    /** Check if we have a page to turn to when dragging forward. */
    public final boolean canForward() 
	{
		// Book mode compares the current page with the page count; help mode compares m_RowNext
		// with m_RowSize.
		return (m_bBook ? ((BookActivity)mParent).m_PageCurrent : ((Help)mParent).m_RowNext) < (m_bBook ? ((BookActivity)mParent).m_Pages : ((Help)mParent).m_RowSize);
	}
	
	/** Check if we have a page to turn to when dragging backward. */
	public final boolean canBack()
	{
		// Turning back needs a current page or row above 1.
		return (m_bBook ? ((BookActivity)mParent).m_PageCurrent : ((Help)mParent).m_RowCurrent) > 1;
	}	
	
	/** Returns true if page turning animation is in progress. */
	public final boolean isPageTurnning() 
	{
		return !(mScroller.isFinished());
	}
	
	/** Returns true if page dragging is in progress. */
	public final boolean isPageDragging() 
	{
		return mIsDragging;
	}

	public final void onResume()
	{
		// Recreate the buffer canvas if it was released.
		if (mBuffCanvas == null)
			mBuffCanvas = new Canvas();
				
		// Every resume resets the turn duration to 1000 ms, replacing any value from
		// setPageTurningTime.
		mPageTurnningDuration = 1000;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{				
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{	
		// If there is an active animation, abort it so it does not draw to a freed surface.
		if (!mScroller.isFinished())
		{
			mScroller.abortAnimation();
		 	// Remove all messages from queue as they can not be executed anymore.
			mHandler.removeMessages(kDoScrollPageTurning);
		}		
		// These only alias the front and back bitmaps, so they are cleared rather than recycled.
		mFirstBitmap = null;
		mSecondBitmap = null;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder,int format, int width, int height) 
	{
		if (m_bBook)
			((BookActivity)mParent).setPageBorder(width,height);
		else
			((Help)mParent).setPageBorder(width,height);
		
		// If there is an active animation, abort it so it does not draw to a freed surface.
		if (!mScroller.isFinished())
		{
			mScroller.abortAnimation();
		 	// Remove all messages from queue as they can not be executed anymore.
			mHandler.removeMessages(kDoScrollPageTurning);
		}

		System.gc();

	    mWidth = width;
	    mHeight = height;

	    // Both bitmaps are recycled and reallocated at the new size, which is why any running
	    // slide was stopped above: mFirstBitmap and mSecondBitmap point at the old ones.
	    prepareBitmap();
	    
		// The current page is drawn into the back bitmap, then swapped to the front and posted.
		drawBitmap(m_bBook ? ((BookActivity)mParent).m_PageCurrent : ((Help)mParent).m_RowCurrent);
			        
		// Swap frontBitmap and backBitmap used as front and back page in page turn.
		swapBitmaps();

		// Draw the previous Bitmap (which is now the front Bitmap) to the canvas.
		draw(mFrontBitmap);
		
	}	

// =========== PAGE TURNING ROUTINES ======================================================	
	
	/** Prepare the memory used as front and back Bitmaps in page turn. 
	 * You need prepare Bitmaps according to your application's need.
	 * */
	protected void prepareBitmap()
	{
		// Each old bitmap is recycled before its replacement is allocated. At 1080x1920 ARGB_8888
		// each takes 1080*1920*4 = 8,294,400 bytes. Only Exception is caught; an OutOfMemoryError
		// still propagates.
		try
	     {
			if(mFrontBitmap != null) 
    		{
    			mFrontBitmap.recycle();
    			mFrontBitmap = null;
    		}
    		mFrontBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
    		if(mBackBitmap != null) 
    		{
    			mBackBitmap.recycle();
    			mBackBitmap = null;
    		}
    		mBackBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
	     }
		catch(Exception e)
		{
		}
	}
	
	protected void drawBitmap(short page)
	{
		// Clear backBitmap.
		mBackBitmap.eraseColor(0);		
					
		// Create a Canvas from backBitmap.
		mBuffCanvas.setBitmap(mBackBitmap);
		
		// The last paint argument is the page offset: 0 here, +1 or -1 in drawBitmapForTurning.
		if (m_bBook)
		{
			// One-element arrays receive the font and indent values from getrowfrompage.
			int[] font = new int[1];
			boolean[] indent = new boolean[1];
			int row = DataManager.getrowfrompage(page, font, indent);

			((BookActivity)mParent).PaintBookView(mBuffCanvas,row,font[0],indent[0],0);
		}
		else
			((Help)mParent).PaintHelpView(mBuffCanvas,page,0);
	}
	
	/**
	 * Draws the neighbouring page in the turn direction into the back bitmap: the next one when
	 * mPageScrollDir is 0, otherwise the previous one. The front bitmap keeps the current page.
	 */
	protected void drawBitmapForTurning(short page)
	{
		// Create a Canvas from backBitmap.
		mBuffCanvas.setBitmap(mBackBitmap);
		
		// Draw the next page
		if (mPageScrollDir == 0) 
		{
			if (m_bBook)
			{
				int[] font = new int[1];
				boolean[] indent = new boolean[1];
				int row = DataManager.getrowfrompage((short)(page + 1), font, indent);			
			
				((BookActivity)mParent).PaintBookView(mBuffCanvas,row,font[0],indent[0],1);
			}
			else
				((Help)mParent).PaintHelpView(mBuffCanvas,((Help)mParent).m_RowNext,1);
		}
		// Draw the previous page
		else 
		{
			if (m_bBook)
			{
				int[] font = new int[1];
				boolean[] indent = new boolean[1];
				int row = DataManager.getrowfrompage((short)(page - 1), font, indent);			
			
				((BookActivity)mParent).PaintBookView(mBuffCanvas,row,font[0],indent[0],-1);
			}
			else
				((Help)mParent).PaintHelpView(mBuffCanvas,((Help)mParent).m_RowBefore,-1);
		}
	}
	
	/**
	 * Only references are swapped; the front bitmap holds the page on screen and the back one the
	 * page being turned to.
	 */
	protected final void swapBitmaps()
	{
		Bitmap temp = mFrontBitmap;
		mFrontBitmap = mBackBitmap;
		mBackBitmap = temp;		
	}
	  
	protected void draw(Bitmap bitmap)
	{
		Canvas c = null;
	    try
	    {
			// lockCanvas can return null; the drawBitmap call then throws, the exception is
			// swallowed, and only a locked canvas is unlocked.
			c = mHolder.lockCanvas(null);
			synchronized (mHolder)
			{
				c.drawBitmap(bitmap, 0, 0, null);
    		}
		}
		catch(Exception e)
		{
		}
		finally
		{
			if (c != null) 
			{
				mHolder.unlockCanvasAndPost(c);
			}
		}
	}
	
	/** Scrolls the page turning animation. */ 
	protected final void scrollPageTurning() 
	{
	 	// Compute the current X and Y for the page.
		mScroller.computeScrollOffset();
		
		Canvas c = null;
		try 
		{
			c = mHolder.lockCanvas(null);
	   		if (c != null) 
	    	{	    	    
		   		// Example with mWidth 480 and currX 120: first-bitmap columns 120-480 land at
		   		// 0-360 and second-bitmap columns 0-120 at 360-480, so the first slides out to the
		   		// left as the second enters from the right.
		   		mSrcR0.set(mScroller.getCurrX(), 0, mWidth, mHeight);
		   		mDstR0.set(0, 0, mWidth - mScroller.getCurrX(), mHeight);		    	
		   		mSrcR1.set(0, 0, mScroller.getCurrX(), mHeight);
			   	mDstR1.set(mWidth - mScroller.getCurrX(), 0, mWidth, mHeight);		    	
	    		c.drawBitmap(mFirstBitmap, mSrcR0, mDstR0, null);
		        c.drawBitmap(mSecondBitmap, mSrcR1, mDstR1, null);	   
			    // Check if scrolling is finished
			    if (!mScroller.isFinished()) 
			    {
			    	 // Each frame queues the next; an exception or a null canvas ends the chain.
			    	 mHandler.sendEmptyMessage(kDoScrollPageTurning);
			    }
			    else 
			    {
			    	mIsPageTurningFinished = true;	
			    				    	
			    	// The page turned to becomes the front bitmap; only book mode updates the page
			    	// counter here.
			    	swapBitmaps();
			    					    			           
					if (mPageScrollDir != 0) 
					{
						if (canBack() && m_bBook)
							((BookActivity)mParent).m_PageCurrent --;
					} 
					else
					{
						if (canForward() && m_bBook)
							((BookActivity)mParent).m_PageCurrent ++;
					}
					
					if (m_bBook)
						((BookActivity)mParent).afterFlipProc(false);
			    }
		    }
	   	}	
	   	catch (Exception e) 
		{
	   	}
	   	finally	   
		{
			if (c != null) 
			{
				mHolder.unlockCanvasAndPost(c);				
			}
	   	}		
	}

	/**
	 * (x1, y1) is the point the first drag step compares against to choose a direction; (x2, y2)
	 * is where the page corner is drawn.
	 */
	public final void setDraggingXY(int x1, int y1, int x2, int y2)
	{
		mDraggingX1 = x1;
		mDraggingY1 = y1;
		mDraggingX2 = x2;
		mDraggingY2 = y2;
	}
	
	/** Called from the outside, set the page turning time. */
	public final void setPageTurningTime(int turningTime)
	{
		mPageTurnningDuration = turningTime;
	}
	
	/** Start page turning in the current page scroll direction. */ 	
	protected void startPageTurning(int startX,int startY)
	{
		int	startScrollX;
		int deltaX;

		// Direction Back?
		if(mPageScrollDir == 1)
		{
			// Backward: x runs from mWidth to 0 with the previous page as the first bitmap, so the
			// current page starts full-screen and the previous one enters from the left.
			startScrollX = mWidth;
			deltaX = -mWidth;
			mFirstBitmap = mBackBitmap;
			mSecondBitmap = mFrontBitmap;
		}
		// Any other direction scrolls forward
		else
		{
			startScrollX = 0;
			deltaX = mWidth;
			mFirstBitmap = mFrontBitmap;
			mSecondBitmap = mBackBitmap;
		}

		// Start scroller animation.
		mScroller.startScroll(startScrollX, 0, deltaX, 0, mPageTurnningDuration);
		mHandler.sendEmptyMessage(kDoScrollPageTurning);
	}
	
	//Do dragging page turning
	protected void draggingRealBook()
	{
		if (mIsDragging)
		{
			// Set drag reverse flag.
			mIsLastForwardDragging  = mDraggingX2 <= mLastDraggingX;
			mLastDraggingX = mDraggingX2;
			if (mIsLastForwardDragging == (mPageScrollDir == 0))
			{
				mDraggingMidX = (mDraggingX2 + mDraggingX1) / 2;
				mIsReverseDragged = false;
			} 
			else mIsReverseDragged = true;
			mBookPageTurnEffect.fliping(mDraggingX2, mDraggingY2);
		} 
		else
		{
			mLastDraggingX = mDraggingX2;

			// On the first call, moving left or not at all from (x1, y1) starts a forward turn,
			// otherwise a backward one; nothing starts if there is no page in that direction.
			mIsLastForwardDragging = mDraggingX2 <= mDraggingX1;
			mPageScrollDir = (short)(mIsLastForwardDragging ? 0 : 1);

			if (!((mIsLastForwardDragging && canForward()) || (!mIsLastForwardDragging && canBack()))) 
				return;

			if (m_bBook)
				((BookActivity)mParent).beforeFlipProc(true);

			// A curl that is still animating is completed at once, so its target page becomes the
			// front bitmap before the new turn is set up; a reversed one kept the current page.
			if (mBookPageTurnEffect.isAnimation()) 
			{
				if (!mIsReverseDragged)
					swapBitmaps();
				mBookPageTurnEffect.abortAnimation();
			}

			// Prepare the back bitmap
			drawBitmapForTurning(m_bBook ? ((BookActivity)mParent).m_PageCurrent : ((Help)mParent).m_RowCurrent);

		    // This is set only after the direction check, so a refused direction is checked again
		    // on the next drag message.
		    mIsDragging = true;			
		    new Thread(m_bBook ? ((BookActivity)mParent).sound_thread : ((Help)mParent).sound_thread).start();

			// Set background color
			mBookPageTurnEffect.setFolderBgColor(0xCECCC5);

			// The effect draws from these references, so they must be set before startFlip.
			mBookPageTurnEffect.frontPageBitmap = mFrontBitmap;
			mBookPageTurnEffect.backPageBitmap = mBackBitmap;
			mBookPageTurnEffect.startFlip(mDraggingX2, mDraggingY2, mWidth, mHeight, mIsLastForwardDragging);
		}
												
		Canvas c = null;
		try
		{
			c = mHolder.lockCanvas(null);
			if (c != null) 
			{
				synchronized (mHolder) 
				{
					mBookPageTurnEffect.draw(c);
				}							
			}
		} finally 
		{
			if (c != null) 
			{
				mHolder.unlockCanvasAndPost(c);								
			}
		}		
	}		

	//Do End dragging page turning
	protected void endDraggingRealBook()
	{
		// If it is dragging page, determine whether the page turnning is
		// valid.
		// True when scrolling backward
		boolean pageScrollBackward = (mPageScrollDir != 0);

	    mIsDragging = false;
			
		// If dragging is reversed:
		// forward -> backWard
		// backWard -> foward
		if (!mIsReverseDragged) 
		{
			// In book mode the page counter changes at release, before the closing animation runs;
			// a reversed drag leaves it unchanged, and help mode restores its rows instead.
			if (pageScrollBackward && canBack() && m_bBook)
				((BookActivity)mParent).m_PageCurrent --;
			else if (!pageScrollBackward && canForward() && m_bBook)
					((BookActivity)mParent).m_PageCurrent ++;
		} 				
		else 
		{
			if (!m_bBook)
				((Help)mParent).restorePage(mPageScrollDir);
		}

	    // Start animation.
	    mBookPageTurnEffect.startAnimation(getContext(), mPageTurnningDuration, mIsReverseDragged);

	    // Start the animation loop.
	    mHandler.sendEmptyMessage(kDoRealBookPageTurning);
	}

	/** Perform the book page turning. */
	protected void realBookPageTurning()
	{		
		// Ends the loop when no curl animation is running.
		if (!mBookPageTurnEffect.isAnimation())
			return;

		Canvas c = null;
		try 
		{
			c = mHolder.lockCanvas(null);
			// A null canvas ends the loop without posting the next frame.
			if (c == null) 
				return;

			synchronized (mHolder) 
			{
				// Show next frame.
				if (!mBookPageTurnEffect.doAnimation()) 
				{
					// Last frame: a completed turn shows and swaps in the new page, while a
					// reversed one leaves the front bitmap as it is.
					if (!mIsReverseDragged)
						c.drawBitmap(mBackBitmap, 0, 0, null);
					
					mIsPageTurningFinished = true;					
										
					// Swap the back bitmap and the front.
					if (!mIsReverseDragged)
						swapBitmaps();
					
					System.gc();
					// afterFlipProc receives true when the drag was reversed.
					if (m_bBook)
					{
						if (!mIsReverseDragged)
							((BookActivity)mParent).afterFlipProc(false);
						else
							((BookActivity)mParent).afterFlipProc(true);
					}
					return;
				}

				// Draw the book page turning to the canvas.
				mBookPageTurnEffect.draw(c);
				mHandler.sendEmptyMessage(kDoRealBookPageTurning);
			}
		} 			
		finally 
		{
			if (c != null) 
			{
				mHolder.unlockCanvasAndPost(c);					
			}
		}

	}	

}
