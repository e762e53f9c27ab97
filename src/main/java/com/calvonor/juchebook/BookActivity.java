/*
 * Shows one text of a book page by page, with page-flip gestures, a font-size toggle,
 * text-to-speech reading with a moving underline and a long-press dictionary lookup. DataManager
 * lays the text out into rows and pages. PaintBookView draws a page onto BookView's canvas and
 * records a box for each char in parallel vectors; their Temp copies describe the page on screen.
 * drawUnderLine marks those boxes as checkOverPage tracks speech, and getStrByPt searches them on
 * a long press. beforeFlipProc stops or pauses speech before a flip and afterFlipProc resumes it
 * after, through the bVoicePlay, bVoicePause and bVoiceForceStop flags; checkOverPage requests a
 * forward flip itself when speech passes the page end.
 */
package com.calvonor.juchebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.app.dic.samhung.DicLink;
import com.calvonor.samhungdic.Samhung;
import com.calvonor.speechsynth.TTSSynthesis;
import com.calvonor.utils.DicContentView;
import com.calvonor.utils.DicKindView;

import java.util.Vector;

/**
 * onTouch dispatches by view identity for the toolbar buttons, the page view and the dictionary
 * overlay; page-area touches go to ViewBook's gesture detector.
 */
public class BookActivity extends Activity implements View.OnTouchListener
{
	private ImageView BtnSound = null;
	private ImageView TextPageNumber = null;
	private BookView ViewBook = null;
	private ImageView TextTitle = null;
	private ImageView Font = null;
	private RelativeLayout Toolbar = null;
	private RelativeLayout BackRl = null;
	
	private Bitmap m_paper = null;
	private Bitmap bmpTopbar0 = null;
	private Bitmap bmpTopbar1 = null;
	private Paint m_paint = null;
	/**
	 * Page size set by setPageBorder; Text_R and Text_B are the right and bottom edges of the text
	 * area, each one margin in from the page edge.
	 */
	private short Book_W = 0, Book_H = 0;
	private short Text_R = 0, Text_B = 0;
	public String mTitle = "";
	/**
	 * mIndex identifies the book when the position is saved on back; mContent picks the top-bar
	 * images in onCreate and how PaintBookView draws the running title.
	 */
	private short mIndex = 0, mContent = -1;
	/**
	 * Page count from the last layout; m_PageCurrent is 1-based and dataProc clamps it to
	 * 1..m_Pages.
	 */
	public short m_Pages = 0;
	public short m_PageCurrent = 1;
	/**
	 * Page on which the sound button paused speech; pressing it again resumes in place only on
	 * that same page.
	 */
	private short m_PageCurTemp = 1;
	/**
	 * Row count returned by DataManager.ordertext; PaintBookView stops drawing at this row.
	 */
	private int m_RowSize = 0;
	/**
	 * Text position where the next speech chunk starts; playVoice moves it to the end of the chunk
	 * it starts, and flips, page jumps and relayouts can reset it to the page start.
	 */
	public int m_voiceNextPos = 0;
	/**
	 * Text position of the speech being underlined; checkOverPage advances it.
	 */
	private int m_voiceCurPos = 0;
	/**
	 * Start position of the page after the current one; speech passing it plus half of
	 * m_AddCodepos[0] triggers the auto flip.
	 */
	private int m_NextPageCodepos = 0;
	/**
	 * One-element out parameter filled by DataManager.getnextpagecodepos alongside its return
	 * value.
	 */
	private byte[] m_AddCodepos = new byte[1];
	private int m_CurrentPageCodepos = 0;
	private int mFontSize;
	/**
	 * Left x, baseline y and right x of each entry on the last painted page; drawUnderLine indexes
	 * them by text position minus the page start position. Zero-width entries (X1 == X2) mark
	 * spaces, markup, BOM and line breaks.
	 */
	private  Vector<Short> m_CharX1 = new Vector<Short>(), m_CharY = new Vector<Short>(), m_CharX2 = new Vector<Short>();
	/**
	 * Copies for the page on screen, refreshed when PaintBookView draws with nAdd 0 or when
	 * afterFlipProc(false) runs; afterFlipProc(true) copies them back into the live vectors, and
	 * getStrByPt reads only these.
	 */
	private  Vector<Short> m_CharX1Temp = new Vector<Short>(), m_CharYTemp = new Vector<Short>(), m_CharX2Temp = new Vector<Short>();
	/**
	 * Wherever paused speech is discarded, the code calls SynthTTSPause and then SynthTTSStop.
	 */
	private boolean bVoicePlay = false, bVoicePause = false;
	/**
	 * Set by onStop and cleared by onResume; playVoice does nothing while it is set.
	 */
	private boolean bHomeButton = false;
	/**
	 * End offset from the last checkOverPage call, so a repeated report of the same end is
	 * ignored; playVoice resets it to -1 for each chunk.
	 */
	private int prevEnd = -1;
	/**
	 * Marks speech that a flip or font change interrupted and that afterFlipProc or
	 * mDataProcHandler must resume.
	 */
	private boolean bVoiceForceStop = false;
	private ProgressDialog pd = null;
	private PageNumControl pageDlg = null;
	private CaptionDisplay captionDlg = null;
	/**
	 * Tells onStop that onBackPressed already freed TTS.
	 */
	private boolean bBackPressed = false;
	/**
	 * Last point of a possible page drag; (-1, -1) when the press did not start in the left or
	 * right third, which makes onScroll ignore the gesture.
	 */
	private Point mFirstPt = null;
	private MediaPlayer mMediaPlayer = null;
	private InitThread mInitThread = null;
	private boolean mIsAnimatingToolbar = false;
	private boolean mIsShowToolbar = false;
	/**
	 * Selects which toolbar button's image the hide handler restores; reset to 0 after each hide.
	 */
	private int mFocusIndex = 0;
	/**
	 * True until the first inward scroll step starts a drag; taps and flings set it back.
	 */
	private boolean mIsFirstMoving = true;
	/**
	 * Set when a tap or forward fling starts a flip, so afterFlipProc(true) restarts speech from
	 * the new page start.
	 */
	private boolean mNextFlipped = false;
	/**
	 * Static, so the engine outlives one activity; onCreate passes true only when none exists yet.
	 */
	public static TTSSynthesis mTTS = null;
	private DicLink mDicLink = null;
	private DicKindView mDicKindView = null;
	private DicContentView mDicContentView = null;
	private String mSelectedText = null;
	private ImageView selWordView = null;
	private RelativeLayout DicBackView = null;
	/**
	 * Baseline y below the last drawn row; long presses at or below it are ignored.
	 */
	private int bottomLimit = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book);

		// Scaled to the page size later by setPageBorder.
		m_paper = BitmapFactory.decodeResource(getResources(),
				R.drawable.paper);
		mMediaPlayer = MediaPlayer.create(BookActivity.this, R.raw.flip);
		mMediaPlayer.setVolume(100, 100);	
		mFirstPt = new Point(-1, -1);

		m_AddCodepos[0] = 0;
		// The engine is built only when its data exists; without it the sound button shows an
		// alert instead.
		if (DataManager.bTTS_DBExist) {
			if (mTTS == null) {
				mTTS = new TTSSynthesis(BookActivity.this, true);
			} else {
				mTTS = new TTSSynthesis(BookActivity.this, false);
			}
		}
		// Reading state comes from the launching intent; missing extras default to 0.
		Intent intent = getIntent();
		mTitle = intent.getStringExtra("Title");
		mIndex = intent.getShortExtra("Index", (short) 0);
		mContent = intent.getShortExtra("Content", (short) 0);
		m_voiceNextPos = intent.getIntExtra("VoiceNextPos", 0);
		m_RowSize = intent.getIntExtra("RowSize", 0);
		m_Pages = intent.getShortExtra("Pages", (short) 0);
		m_PageCurrent = intent.getShortExtra("PageCurrent", (short) 0);
		m_NextPageCodepos = intent.getIntExtra("NextPageCodepos", 0);
		m_AddCodepos[0] = intent.getByteExtra("AddCodepos", (byte) 0);
		m_CurrentPageCodepos = intent.getIntExtra("CurrentPageCodepos", 0);

		// Top-bar images are scaled per axis from a 1024x768 base, e.g. a 1280x800 screen gives
		// 1.25 by about 1.042.
		float fWRate = (float) DataManager.ScreenWidth / 1024;
		float fHRate = (float) DataManager.ScreenHeight / 768;
		BitmapFactory.Options op = new BitmapFactory.Options();
		// inScaled false stops density scaling on decode, so the fWRate/fHRate scaling below is
		// the only one.
		op.inScaled = false;
		// Picks the top-bar pair by mContent: bmpTopbar0 is drawn on page 1, bmpTopbar1 on every
		// other page.
		switch (mContent) {
		case 0:
		case 1:
		case 2:
			bmpTopbar0 = BitmapFactory.decodeResource(getResources(),
					R.drawable.topbar1230, op);
			bmpTopbar1 = BitmapFactory.decodeResource(getResources(),
					R.drawable.topbar1231, op);
			break;
		case 3:
			bmpTopbar0 = BitmapFactory.decodeResource(getResources(),
					R.drawable.topbar1231, op);
			bmpTopbar1 = BitmapFactory.decodeResource(getResources(),
					R.drawable.topbar1231, op);
			break;
		case 4:
			bmpTopbar0 = BitmapFactory.decodeResource(getResources(),
					R.drawable.topbar5, op);
			bmpTopbar1 = BitmapFactory.decodeResource(getResources(),
					R.drawable.topbar5, op);
			break;
		case 5:
			bmpTopbar0 = BitmapFactory.decodeResource(getResources(),
					R.drawable.topbar670, op);
			bmpTopbar1 = BitmapFactory.decodeResource(getResources(),
					R.drawable.topbar61, op);
			break;
		case 6:
			bmpTopbar0 = BitmapFactory.decodeResource(getResources(),
					R.drawable.topbar670, op);
			bmpTopbar1 = BitmapFactory.decodeResource(getResources(),
					R.drawable.topbar71, op);
			break;
		case 7:
			bmpTopbar0 = BitmapFactory.decodeResource(getResources(),
					R.drawable.topbar80, op);
			bmpTopbar1 = BitmapFactory.decodeResource(getResources(),
					R.drawable.topbar81, op);
			break;
		}
		bmpTopbar0 = Bitmap.createScaledBitmap(bmpTopbar0,
				(int) (bmpTopbar0.getWidth() * fWRate),
				(int) (bmpTopbar0.getHeight() * fHRate), true);
		bmpTopbar1 = Bitmap.createScaledBitmap(bmpTopbar1,
				(int) (bmpTopbar1.getWidth() * fWRate),
				(int) (bmpTopbar1.getHeight() * fHRate), true);
		m_paint = new Paint();
		m_paint.setAntiAlias(true);
		m_paint.setFilterBitmap(true);
		initViews();

		// Full-screen transparent overlay for the word highlight and the dictionary views;
		// onLongPress adds it, and any touch on it removes it.
		DicBackView = new RelativeLayout(this);
		DicBackView.setBackgroundColor(0x0);
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		DicBackView.setLayoutParams(lparams);
		DicBackView.setOnTouchListener(this);
		
		// Translucent blue word highlight, parked above the screen until getStrByPt sizes and
		// places it.
		selWordView = new ImageView(this);
		selWordView.setBackgroundColor(Color.argb(100, 0, 0, 255));
		RelativeLayout.LayoutParams lparams1 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lparams1.leftMargin = 0;
		lparams1.topMargin = -100;
		DicBackView.addView(selWordView, lparams1);
		
		mDicLink = new DicLink();
		// If the dictionary fails to load, mDicKindView stays null and long presses show a toast
		// instead.
		if(!mDicLink.LoadDic(DataManager.szSamhungData)) return;
		Samhung.CreateCharWidthTable();
		mDicContentView = new DicContentView(this, mDicLink);
		DicBackView.addView(mDicContentView);
		mDicContentView.setVisibility(View.INVISIBLE);
		
		mDicKindView = new DicKindView(this, mDicContentView, mDicLink);
		DicBackView.addView(mDicKindView);
	}

	@Override
	protected void onDestroy() 
	{
		// Releases the dictionary database loaded in onCreate.
		if(mDicLink != null) mDicLink.releaseDB();
		mDicLink = null;
		super.onDestroy();
	}
	/**
	 * Re-lays out the text for the current mFontSize while keeping the reader at the same text
	 * position. It takes the current page's start, or the paused speech position, finds the page
	 * holding it after layout, clamps that page into 1..m_Pages, recomputes the page and voice
	 * positions and redraws. Runs on InitThread.
	 */
	private void dataProc() 
	{
		int codepos = 0;
		if (!bVoicePause)
			codepos = DataManager.getposfrompage(m_PageCurrent);
		else
			codepos = m_voiceCurPos;
		
		short[] pageCount = new short[1];
		// Width is the space between the margins; height runs from the title band at 4 margins
		// down to Text_B. pageCount[0] receives the page count.
		m_RowSize = DataManager.ordertext(
				(short) (Text_R - DataManager.TextHMargin),
				(short) (Text_B - DataManager.TextVMargin * 4), mFontSize, false,
				pageCount);
		m_Pages = pageCount[0];
		m_PageCurrent = DataManager.getpagefrompos(codepos);
		if (m_PageCurrent > m_Pages)
			m_PageCurrent = m_Pages;
		else if (m_PageCurrent < 1)
			m_PageCurrent = 1;
		m_NextPageCodepos = DataManager.getnextpagecodepos(m_PageCurrent,
				m_AddCodepos);
		m_CurrentPageCodepos = DataManager.getposfrompage(m_PageCurrent);
		// Paused speech keeps m_voiceNextPos so it can resume; otherwise speech restarts at the
		// new page start.
		if (!bVoicePause)
			m_voiceNextPos = m_CurrentPageCodepos;
		
		// Draw into the back bitmap, swap it to the front and show it; pageMoving uses the same
		// order.
		ViewBook.prepareBitmap();
		ViewBook.drawBitmap(m_PageCurrent);
		ViewBook.swapBitmaps();
		ViewBook.draw(ViewBook.mFrontBitmap);
	}
	/**
	 * Re-lays out the text off the UI thread after a font change. The constructor, run on the
	 * creating thread, detaches the five toolbar and page listeners so no input reaches a
	 * half-built layout; run() calls dataProc and then signals mDataProcHandler, which reattaches
	 * them. That signal is sent only when pd is set, so pd must be shown before start().
	 */
	class InitThread extends Thread 
	{
		InitThread() 
		{
			if (Font != null)
			{
				BtnSound.setOnTouchListener(null);
				TextPageNumber.setOnTouchListener(null);
				TextTitle.setOnTouchListener(null);
				ViewBook.setOnTouchListener(null);
				Font.setOnTouchListener(null);		
			}
		}
		@Override
		public void run()
		{
			dataProc();
			if (pd != null) 
			{
				pd.dismiss();
				pd = null;
				mDataProcHandler.sendEmptyMessage(0);
			}
			super.run();
		}
	}
	/**
	 * Stops speech, frees TTS and saves the current page's start position for mIndex. It also
	 * cancels the running page animations and recycles the bitmaps and player, then sets
	 * bBackPressed so onStop does not free TTS again.
	 */
	public void onBackPressed() 
	{
		if (bVoicePlay) 
		{
			mTTS.SynthTTSStop();
			bVoicePlay = false;
		}
		if (bVoicePause) {
			mTTS.SynthTTSPause();
			mTTS.SynthTTSStop();
		}
		if (mTTS != null)
			mTTS.TTSFree();
		DataManager.savepos(mIndex, m_CurrentPageCodepos, DataManager.szDicIndex);
		bBackPressed = true;
		ViewBook.mScroller.abortAnimation();
		ViewBook.mBookPageTurnEffect.abortAnimation();
		ViewBook.clearMem();
		m_paper.recycle();
		bmpTopbar0.recycle();
		bmpTopbar1.recycle();
		mMediaPlayer.release();
		System.gc();
		super.onBackPressed();
	}

	/**
	 * Settles the char boxes and speech after a flip. With bPause true, the live vectors are
	 * restored from the Temp copies, and speech that beforeFlipProc(true) paused is resumed with
	 * the same SynthTTSPause call the sound button uses, or restarted from the current page start
	 * when mNextFlipped is set. With bPause false, the newly drawn page becomes the one on screen:
	 * its boxes go to Temp, its start is recorded, paused speech is discarded and force-stopped
	 * speech restarts.
	 */
	public void afterFlipProc(boolean bPause) {
		if (bPause) {
			m_CharX1.clear();
			m_CharY.clear();
			m_CharX2.clear();
			m_CharX1.addAll(m_CharX1Temp);
			m_CharY.addAll(m_CharYTemp);
			m_CharX2.addAll(m_CharX2Temp);
			
			if (bVoicePause && bVoiceForceStop) {
				if (mNextFlipped) {
					m_CurrentPageCodepos = DataManager
							.getposfrompage(m_PageCurrent);
					// The paused speech is discarded before speech restarts at the page start.
					mTTS.SynthTTSPause();
					mTTS.SynthTTSStop();
					m_NextPageCodepos = DataManager.getnextpagecodepos(
							m_PageCurrent, m_AddCodepos);
	
					m_voiceNextPos = m_CurrentPageCodepos;
					playVoice(m_voiceNextPos);
				} else
					mTTS.SynthTTSPause();
				bVoicePause = false;
				bVoicePlay = true;
			}
		} else {
			m_CharX1Temp.clear();
			m_CharYTemp.clear();
			m_CharX2Temp.clear();
			m_CharX1Temp.addAll(m_CharX1);
			m_CharYTemp.addAll(m_CharY);
			m_CharX2Temp.addAll(m_CharX2);
			m_CurrentPageCodepos = DataManager.getposfrompage(m_PageCurrent);
			if (bVoicePause) {
				mTTS.SynthTTSPause();
				mTTS.SynthTTSStop();
			}
			// If speech is still marked playing, as after checkOverPage's own flip request (which
			// skips beforeFlipProc), the positions it advanced are kept; otherwise the voice start
			// moves to the new page.
			if (!bVoicePlay) 
			{
				m_NextPageCodepos = DataManager.getnextpagecodepos(
						m_PageCurrent, m_AddCodepos);
	
				m_voiceNextPos = m_CurrentPageCodepos;
			}
			bVoicePause = false;
			if (bVoiceForceStop) 
			{
				bVoicePlay = true;
				playVoice(m_voiceNextPos);
			}
		}
		// Cleared after each flip so the next one starts with no pending resume.
		bVoiceForceStop = false;
		mNextFlipped = false;
	}
	/**
	 * Quiets speech before a flip. With bPause false, playing speech is stopped and marked for
	 * restart, and paused speech is discarded. With bPause true, playing speech is only paused and
	 * marked both paused and force-stopped, so afterFlipProc(true) can resume it. In both cases
	 * speech ends up not marked playing.
	 */
	public void beforeFlipProc(boolean bPause) {
		if (!bPause) {
			if (bVoicePlay) {
				mTTS.SynthTTSStop();
				bVoiceForceStop = true;
			}
			if (bVoicePause) {
				mTTS.SynthTTSPause();
				mTTS.SynthTTSStop();
			}
			bVoicePause = false;

		} else {
			if (bVoicePlay) 
			{
				mTTS.SynthTTSPause();
				bVoicePause = true;
				bVoiceForceStop = true;
			}

		}

		bVoicePlay = false;
	}

	/**
	 * Consumes every event. Toolbar actions that open a dialog or start speech also remove the
	 * toolbar and cancel its pending auto-hide message.
	 */
	public boolean onTouch(View v, MotionEvent event) 
	{
		int action = event.getAction();
		if (v.equals(TextPageNumber)) 
		{
			// Any touch on the page number discards paused speech; a down also stops playing
			// speech and opens the page number dialog.
			if (bVoicePause) {
				mTTS.SynthTTSPause();
				mTTS.SynthTTSStop();
			}
			bVoicePause = false;
			if (action == MotionEvent.ACTION_DOWN) 
			{
				if (bVoicePlay) 
				{
					mTTS.SynthTTSStop();
					bVoicePlay = false;
					BtnSound.setBackgroundResource(R.drawable.sound);
				}
				pageDlg = new PageNumControl(this);
				pageDlg.show();
				if (mIsShowToolbar) {
					mToolbarHideHandler.removeMessages(0);
					BackRl.removeView(Toolbar);
				}
				mIsAnimatingToolbar = false;
				mIsShowToolbar = false;
			}
		} 
		else if (v.equals(TextTitle)) 
		{
			if (action == MotionEvent.ACTION_DOWN) 
			{
				captionDlg = new CaptionDisplay(this);
				captionDlg.show();
				mToolbarHideHandler.removeMessages(0);
				BackRl.removeView(Toolbar);
				mIsAnimatingToolbar = false;
				mIsShowToolbar = false;
			}
		} 
		else if (v.equals(Font)) 
		{
			if (action == MotionEvent.ACTION_DOWN) 
			{
				// The pressed image shows the size the tap switches to, matching the image
				// initViews sets at start.
				if (mFontSize == DataManager.UsualFontSize)
					Font.setBackgroundResource(R.drawable.font_big1);
				else
					Font.setBackgroundResource(R.drawable.font_usual1);
			}
			else if (action == MotionEvent.ACTION_UP) 
			{
				if (bVoicePause) {
					mTTS.SynthTTSPause();
					mTTS.SynthTTSStop();
				}
				bVoicePause = false;
				if (mFontSize == DataManager.UsualFontSize)
					Font.setBackgroundResource(R.drawable.font_usual);
				else
					Font.setBackgroundResource(R.drawable.font_big);

				// Playing speech is paused and force-stopped so mDataProcHandler resumes it once
				// the relayout ends.
				if (bVoicePlay) {
					bVoicePause = true;
					bVoiceForceStop = true;
					bVoicePlay = false;
					mTTS.SynthTTSPause();
				}
				// Toggles between the big and the usual size, then reflows on InitThread behind the
				// progress dialog.
				mFontSize = (mFontSize == DataManager.UsualFontSize) ? DataManager.BigFontSize : DataManager.UsualFontSize;
				if (mIsShowToolbar) {
					mToolbarHideHandler.removeMessages(0);
					BackRl.removeView(Toolbar);
				}
				mIsAnimatingToolbar = false;
				mIsShowToolbar = false;
				// pd must be set before the thread starts: run() signals mDataProcHandler, which
				// reattaches the touch listeners, only when pd is non-null.
				pd = ProgressDialog.show(this, null,
						"자료를 정리하고있습니다...");
				mInitThread = new InitThread();
				mInitThread.start(); // thread start
			}
		} 
		else if (v.equals(BtnSound)) 
		{
			// On up, the sound button pauses playing speech and remembers the page; when speech is
			// idle, it starts or resumes it.
			if (bVoicePlay) 
			{
				if (action == MotionEvent.ACTION_DOWN) 
					BtnSound.setBackgroundResource(R.drawable.mutesel);
				else if (action == MotionEvent.ACTION_UP) 
				{
					BtnSound.setBackgroundResource(R.drawable.sound);
					if (DataManager.bTTS_DBExist) 
					{
						bVoicePause = true;
						bVoicePlay = false;
						mTTS.SynthTTSPause();
						m_PageCurTemp = m_PageCurrent;
						if (mIsShowToolbar) {
							mToolbarHideHandler.removeMessages(0);
							BackRl.removeView(Toolbar);
						}
						mIsAnimatingToolbar = false;
						mIsShowToolbar = false;
					} 
					else 
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setMessage("랑독자료가 없습니다.")
								.setCancelable(false)
								.setPositiveButton("예",
										null);
						AlertDialog alert = builder.create();
						alert.show();
					}
				}

			} 
			else 
			{
				if (action == MotionEvent.ACTION_DOWN) {
					BtnSound.setBackgroundResource(R.drawable.soundsel);
				} else if (action == MotionEvent.ACTION_UP) 
				{
					BtnSound.setBackgroundResource(R.drawable.mute);
					if (DataManager.bTTS_DBExist) 
					{
						bVoicePlay = true;
						// Resumes in place only if speech was paused on this same page; after a
						// page change it starts from m_voiceNextPos.
						if (bVoicePause && m_PageCurTemp == m_PageCurrent) 
						{
							mTTS.SynthTTSPause();
						} 
						else
							playVoice(m_voiceNextPos);
						bVoicePause = false;
						if (mIsShowToolbar) {
							mToolbarHideHandler.removeMessages(0);
							BackRl.removeView(Toolbar);
						}
						mIsAnimatingToolbar = false;
						mIsShowToolbar = false;
					} 
					else 
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setMessage("랑독자료가 없습니다.")
								.setCancelable(false)
								.setPositiveButton("예",
										null);
						AlertDialog alert = builder.create();
						alert.show();
					}

				}
			}
		} 
		else if (v.equals(ViewBook)) 
		{
			ViewBook.m_GestureDetector.onTouchEvent(event);
		}
		else if (v.equals(DicBackView)) 
		{
			// Any touch on the overlay closes the dictionary.
			BackRl.removeView(DicBackView);
			mDicContentView.setVisibility(View.INVISIBLE);
		}
		return true;
	}

	/**
	 * A press starts a possible page turn only when no scroll animation is running and it lands in
	 * the left or right third, e.g. x <= 300 or x >= 600 on a 900 px page. It then records the
	 * point and removes the toolbar, clearing its slide-in if still running. Any other press
	 * resets mFirstPt to (-1, -1).
	 */
	public void onDown(MotionEvent e) 
	{
		if (ViewBook.mScroller.isFinished()
				&& (e.getX() >= ViewBook.getWidth() * 2 / 3 || e.getX() <= ViewBook
						.getWidth() / 3)) 
		{
			mFirstPt.set((int) e.getX(), (int) e.getY());
			mToolbarHideHandler.removeMessages(0);
			if (mIsShowToolbar) {
				BackRl.removeView(Toolbar);
			}
			else if (mIsAnimatingToolbar) {
				Toolbar.clearAnimation();
				BackRl.removeView(Toolbar);
			}
			mIsAnimatingToolbar = false;
			mIsShowToolbar = false;
		}
		else
			mFirstPt.set(-1, -1);
	}

	/**
	 * A tap in an outer third flips a page if one exists in the direction set by the press point;
	 * a tap in the middle third shows the toolbar if it is neither shown nor sliding in.
	 */
	public void onSingleTapUp(MotionEvent e) 
	{
		mIsFirstMoving = true;
		if (ViewBook.mScroller.isFinished()) 
		{
			if ((e.getX() >= ViewBook.getWidth() * 2 / 3)
					|| (e.getX() <= ViewBook.getWidth() / 3)) 
			{
				// scroll direction: 0 = next page, 1 = previous page
				if (mFirstPt.x >= ViewBook.getWidth() * 2 / 3) {
					ViewBook.mPageScrollDir = 0;
				} else if (mFirstPt.x <= ViewBook.getWidth() / 3) {
					ViewBook.mPageScrollDir = 1;
				}
				if ((ViewBook.mPageScrollDir == 0 && ViewBook
						.canForward())
						|| (ViewBook.mPageScrollDir == 1 && ViewBook
								.canBack())) {
					// Either direction counts as a page change here; speech is stopped before the
					// swap so afterFlipProc can restart it.
					mNextFlipped = true;
					beforeFlipProc(false);
					// kSwapBitmap carries the flip's start point in arg1 and arg2.
					Message msg = new Message();
					msg.what = BookView.kSwapBitmap;
					msg.arg1 = mFirstPt.x;
					msg.arg2 = mFirstPt.y;
					
					ViewBook.mHandler.sendMessage(msg);
				}
			}
			else if (!(mIsAnimatingToolbar || mIsShowToolbar)) 
			{
				showToolbar();
			}
		}
	}

	/**
	 * Finishes a drag (kDoEndDraggingRealBook) only while a page is being dragged and no scroll is
	 * running. A reverse drag does not count as a page change.
	 */
	public void onFling() 
	{
		mIsFirstMoving = true;
		if (ViewBook.mScroller.isFinished() && ViewBook.isPageDragging()) 
		{
			if (sound_thread.isAlive())
				sound_thread.stop();
			if (!ViewBook.mIsReverseDragged)
				mNextFlipped = true;
			ViewBook.mHandler.sendEmptyMessage(BookView.kDoEndDraggingRealBook);
		}
	}
	
	/**
	 * A long press inside the text area (between the side margins, below the title band at 3
	 * margins and above bottomLimit) looks up the word under the finger and opens the dictionary
	 * kind list beside it.
	 */
	public void onLongPress(MotionEvent e)
	{
		if(e.getX() > DataManager.TextHMargin && e.getX() < (Book_W - DataManager.TextHMargin) && 
				e.getY() > DataManager.TextVMargin * 3 && e.getY() < bottomLimit)
		{
			if(mDicKindView == null)
				Toast.makeText(BookActivity.this, "사전자료가 존재하지 않습니다.",
						Toast.LENGTH_SHORT).show();
			else
			{
				int[] index = new int[3];
				// Rows are drawn from y = 4 margins, so the press y is made relative to that point
				// before the row is found; index is filled as getStrByPt expects.
				char[] rowSel = DataManager.exportrowbypt(m_PageCurrent, (short)(e.getY() - DataManager.TextVMargin * 4), index);
				mSelectedText = getStrByPt(e.getX(), rowSel, index);
				if(mSelectedText != null)
				{
					int firstCharCode = mSelectedText.charAt(0);
					// If the word's right edge plus the kind list's width reaches the screen edge,
					// the list is placed that width left of the word. The y is clamped so that its
					// height + 35 stays on screen.
					int xPos = (index[1] + DataManager.DICKINDVIEW_W >= DataManager.ScreenWidth) ?
							index[0] - DataManager.DICKINDVIEW_W : index[1];
					int yPos = (index[2] + DataManager.DICKINDVIEW_H + 35 >= DataManager.ScreenHeight) ?
							DataManager.ScreenHeight - DataManager.DICKINDVIEW_H - 35 : index[2];
					// choose the dictionary kind by the script of the first character
					if (('A' <= firstCharCode && firstCharCode <= 'z')) {
						mDicKindView.setType(DicLink.DIC_EK, mSelectedText);
					} else if ((0x3041 <= firstCharCode && firstCharCode <= 0x3093)
							|| (0x30A1 <= firstCharCode && firstCharCode <= 0x30F6)) {
						mDicKindView.setType(DicLink.DIC_JK, mSelectedText);
					} else if (0x0410 <= firstCharCode && firstCharCode <= 0x044F) {
						mDicKindView.setType(DicLink.DIC_RK, mSelectedText);
					} else if ((0x4E00 <= firstCharCode && firstCharCode <= 0x9FA5)
							|| (0xF900 <= firstCharCode && firstCharCode <= 0xFA29)) {
						mDicKindView.setType(DicLink.DIC_CK, mSelectedText);
					} else if ((0x3131 <= firstCharCode && firstCharCode <= 0x3144)
							|| (0xAC00 <= firstCharCode && firstCharCode <= 0xC701)) {
						// First chars outside every range above fall back to this same kind.
						mDicKindView.setType(DicLink.DIC_KK, mSelectedText);
					} else {
						mDicKindView.setType(DicLink.DIC_KK, mSelectedText);
					}
					mDicKindView.show(xPos, yPos);
					// The overlay goes over the page; its touch handler removes it.
					BackRl.addView(DicBackView);
				}
			}
		}
	}

	/**
	 * The new point is mFirstPt minus the distances. The first step must move inward to start a
	 * drag, e.g. from x = 800 on a 900 px page to 780; an outward first step is ignored. After
	 * that, each step sends the old and new points to BookView, and mFirstPt follows the finger.
	 */
	public void onScroll(float distanceX, float distanceY) 
	{
		if (mFirstPt.x != -1) {
			float x = mFirstPt.x - distanceX;
			float y = mFirstPt.y - distanceY;
			if (mIsFirstMoving) {
				if (((mFirstPt.x >= ViewBook.getWidth() * 2 / 3) && (x < mFirstPt.x))
						|| ((mFirstPt.x <= ViewBook.getWidth() / 3) && (x > mFirstPt.x))) {
					ViewBook.setDraggingXY(mFirstPt.x, mFirstPt.y, (int) x,
							(int) y);
					mFirstPt.set((int) x, (int) y);
					ViewBook.mHandler
							.sendEmptyMessage(BookView.kDoDraggingRealBook);
					mIsFirstMoving = false;
				}
			} else {
				ViewBook.setDraggingXY(mFirstPt.x, mFirstPt.y, (int) x,
						(int) y);
				mFirstPt.set((int) x, (int) y);
				ViewBook.mHandler.sendEmptyMessage(BookView.kDoDraggingRealBook);
			}
		}
	}
	
	/**
	 * Finds the word under x on the row the dictionary lookup hit, using the Temp layout of the
	 * page on screen. On entry index[0] is the row number and index[1] is subtracted from the
	 * row's baseline y to place the highlight. On return index[0] and index[1] are the word's left
	 * and right edges padded by 15 px, and index[2] is the highlight top. Returns null if the hit
	 * runs past the page's last entry, lands on another row or lies before the row's first char.
	 */
	private String getStrByPt(float x, char[] rowSel, int[] index)
	{
		String result;
		int c = 0;
		int nRow = 0, nStart, nEnd;
		short nYTemp = m_CharYTemp.get(0);
		// Walks the entries until y has changed index[0] times, leaving c one past the target
		// row's first entry. E.g. for ys 50,50,50,80,80 and row 1, the change at entry 3 ends the
		// loop with c = 4, and c-- gives 3.
		while(nRow < index[0])
		{
			if(m_CharYTemp.get(c) != nYTemp)
			{
				nYTemp = m_CharYTemp.get(c);
				nRow++;
			}
			c++;
		}
		c--;
		// For row 0 the loop never runs and c-- gives -1, hence the clamp.
		if(c < 0) c = 0;
		nStart = nEnd = c;
		// Entries with X1 == X2 are zero-width: spaces, markup, BOM and line breaks. Each one
		// moves nStart past itself, so a word starts after the last zero-width entry. The scan
		// stops at the first zero-width entry whose x reaches x: the break that ends the word.
		while((m_CharX2Temp.get(nEnd) < x) ||
				(m_CharX1Temp.get(nEnd).shortValue() != m_CharX2Temp.get(nEnd).shortValue()))
		{
			if(m_CharX1Temp.get(nEnd).shortValue() == m_CharX2Temp.get(nEnd).shortValue())
				nStart = nEnd + 1;
			nEnd++;
			if(nEnd >= m_CharX2Temp.size())
				return null;
		}
		// A hit before the row's first char (its indent or markup) ends on no word.
		if(m_CharYTemp.get(nEnd) != nYTemp || nStart == nEnd)
			result = null;
		else
		{
			// Converts the bounds to offsets within the row so they index rowSel.
			nStart -= c;
			nEnd -= c;
			// The highlight spans from the first char's left edge to the ending break's x. E.g. a
			// word from x 100 to a break at 160 gives width 60 and leftMargin 100, then index[0] =
			// 85 and index[1] = 175 for placing the list.
			RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
					m_CharX2Temp.get(nEnd + c) - m_CharX1Temp.get(nStart + c), m_CharYTemp.get(nEnd + c) - m_CharYTemp.get(nStart + c) + index[1]);
			lparams.leftMargin = m_CharX1Temp.get(nStart + c);
			lparams.topMargin = m_CharYTemp.get(nStart + c) - index[1] + 5;
			selWordView.setLayoutParams(lparams);
			index[0] = lparams.leftMargin - 15;
			index[1] = lparams.leftMargin + lparams.width + 15;
			index[2] = lparams.topMargin;
			// The ending break entry is left out of the word.
			result = String.copyValueOf(rowSel, nStart, nEnd - nStart);
		}
		return result;
	}
	
	/**
	 * Adds the toolbar along the bottom and slides it up from one toolbar height below over 500
	 * ms; ToolbarAniListener marks it shown when the slide ends. The hide message fires after 5 s
	 * unless a path that removes the toolbar cancels it first.
	 */
	private void showToolbar()
	{
		LayoutParams layoutparams = new LayoutParams(
				LayoutParams.MATCH_PARENT, Toolbar.getBackground().getIntrinsicHeight());
		layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		BackRl.addView(Toolbar, layoutparams);
		TranslateAnimation aniTrans = new TranslateAnimation(0, 0, Toolbar.getBackground().getIntrinsicHeight(), 0);
        aniTrans.setDuration(500);
        aniTrans.setRepeatCount(0);
        aniTrans.setAnimationListener(new ToolbarAniListener());
        mIsAnimatingToolbar = true;
        Toolbar.startAnimation(aniTrans);
        mToolbarHideHandler.sendEmptyMessageDelayed(0, 5000);
	}
	
	/**
	 * Jumps to pageNum: sets the current, next-page and voice positions from that page's start,
	 * then redraws in the same order as dataProc. pageNum is not clamped here.
	 */
	public void pageMoving(short pageNum) {
		m_PageCurrent = pageNum;
		m_NextPageCodepos = DataManager.getnextpagecodepos(m_PageCurrent,
				m_AddCodepos);
		m_CurrentPageCodepos = DataManager.getposfrompage(m_PageCurrent);
		m_voiceNextPos = DataManager.getposfrompage(m_PageCurrent);

		ViewBook.prepareBitmap();
		ViewBook.drawBitmap(m_PageCurrent);
		ViewBook.swapBitmaps();
		ViewBook.draw(ViewBook.mFrontBitmap);
	}

	@Override
	protected void onResume()
	{
		// After onStop has freed TTS, builds a new engine and resumes speech that was playing.
		// bHomeButton is cleared before playVoice, which does nothing while it is set.
		if (bHomeButton) {
			if (DataManager.bTTS_DBExist)
				mTTS = new TTSSynthesis(BookActivity.this, true);
			bHomeButton = false;
			if (bVoicePlay)
				playVoice(m_voiceNextPos);
		}
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		if (bVoicePause) {
			mTTS.SynthTTSPause();
			mTTS.SynthTTSStop();
		}
		bVoicePause = false;
		// Rewinds the next position to the chunk being spoken so onResume replays it rather than
		// skipping it; bVoicePlay stays true for that resume.
		if (bVoicePlay) {
			mTTS.SynthTTSStop();
			m_voiceNextPos = m_voiceCurPos;
		}
		// Frees TTS unless onBackPressed already did.
		if (!bBackPressed && mTTS != null) {
			mTTS.TTSFree();
			mTTS.DictFree();
			mTTS = null;
		}
		bHomeButton = true;
		super.onStop();
	}
	
	/**
	 * Speaks the chunk starting at codepos and advances m_voiceNextPos by the chunk's length in
	 * text positions; every caller passes m_voiceNextPos, so it lands on the next chunk's start.
	 * addNum[0] == -1 means no text is left: speech stops and the button resets. A null chunk is
	 * skipped by recursing onto the next one.
	 */
	public void playVoice(int codepos) {
		if (!bHomeButton) {
			prevEnd = -1;
			m_voiceCurPos = codepos;
			int[] addNum = new int[1];
			char[] chText = DataManager.getvoicetext(codepos, addNum);
			if (addNum[0] != -1) {
				m_voiceNextPos += addNum[0];

				if (chText != null) {
					mTTS.SynthTTSPlay(new String(chText));
				} else
					playVoice(m_voiceNextPos);
			} else {
				bVoicePlay = false;
				mTTS.SynthTTSStop();
				BtnSound.setBackgroundResource(R.drawable.sound);
			}
		}
	}

	/**
	 * Converts an nStart..nEnd range of the spoken string into text positions, underlines them and
	 * flips forward when speech passes the page end.
	 */
	public void checkOverPage(int nStart, int nEnd) {
		if (prevEnd != nEnd) {
			// getrealcharnums turns nEnd - nStart chars from m_voiceCurPos into a position count,
			// and the gap since the previous end is added. E.g. prevEnd -1, nStart 0, nEnd 4 and a
			// count of 5 give nAdd = 6.
			int nAdd = DataManager.getrealcharnums(m_voiceCurPos, nEnd
					- nStart);
			nAdd = nAdd + nStart - prevEnd;
			prevEnd = nEnd;

			// Keeps the underlined span inside the chunk, which ends at m_voiceNextPos, and at or
			// after position 0.
			if (m_voiceCurPos + nAdd > m_voiceNextPos)
				m_voiceCurPos = m_voiceNextPos - nAdd;
			if (m_voiceCurPos < 0)
				m_voiceCurPos = 0;

			Message msg = new Message();
			msg.what = 0;
			msg.arg1 = nAdd;
			msg.arg2 = m_voiceCurPos;
			// Posted so the underline is drawn on mUnderLineHandler's thread.
			mUnderLineHandler.sendMessage(msg);
			m_voiceCurPos = m_voiceCurPos + nAdd;
			
			// Once speech passes the next page start plus half of m_AddCodepos[0] (e.g. 1200 + 4 /
			// 2 = 1202), a forward flip is requested and m_NextPageCodepos moves to the page
			// after, so the check does not fire again for this page.
			if (m_voiceCurPos >= m_NextPageCodepos + m_AddCodepos[0] / 2) {
				ViewBook.mPageScrollDir = 0;
				if (ViewBook.canForward()) {
					m_NextPageCodepos = DataManager.getnextpagecodepos(
							(short) (m_PageCurrent + 1), m_AddCodepos);

					Message msg1 = new Message();
					msg1.what = BookView.kSwapBitmap;
					//set drag size then send message
					msg1.arg1 = Text_R;
					msg1.arg2 = Text_B;
					ViewBook.mHandler.sendMessage(msg1);
				}
			}
		}
	}

	/**
	 * Builds the toolbar and adds a full-size BookView to the layout. The toolbar holds the page
	 * number at left, the title centred 15 px down, the sound button 30 px from the right and the
	 * font button 30 px left of it; BtnSound needs its id before the LEFT_OF rule can use it.
	 * mFontSize starts at the usual size, and the font button shows the size a tap switches to.
	 */
	private void initViews() {

		BtnSound = new ImageView(this);
		BtnSound.setId(DataManager.ID_SOUNDBTN);
		BtnSound.setBackgroundResource(R.drawable.sound);

		TextPageNumber = new ImageView(this);
		TextPageNumber.setBackgroundResource(R.drawable.numback);

		TextTitle = new ImageView(this);
		TextTitle.setBackgroundResource(R.drawable.titlebtn);

		Font = new ImageView(this);
		Font.setBackgroundResource(R.drawable.font_big);
		mFontSize = DataManager.UsualFontSize;

		BackRl = (RelativeLayout) findViewById(R.id.BookRelative);

		ViewBook = new BookView(this, true, null);
		ViewBook.setLongClickable(true);
		ViewBook.setHapticFeedbackEnabled(false);
		WindowManager.LayoutParams layoutparams = new WindowManager.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		BackRl.addView(ViewBook, layoutparams);
		ViewBook.onResume();
		
		Toolbar = new RelativeLayout(this);
		Toolbar.setBackgroundResource(R.drawable.maintop);
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
				TextPageNumber.getBackground().getIntrinsicWidth(), TextPageNumber.getBackground().getIntrinsicHeight());
		lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		TextPageNumber.setLayoutParams(lparams);
		Toolbar.addView(TextPageNumber, lparams);
		
		RelativeLayout.LayoutParams lparams1 = new RelativeLayout.LayoutParams(
				TextTitle.getBackground().getIntrinsicWidth(), TextTitle.getBackground().getIntrinsicHeight());
		lparams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lparams1.topMargin = 15;
		TextTitle.setLayoutParams(lparams1);
		Toolbar.addView(TextTitle, lparams1);
		
		RelativeLayout.LayoutParams lparams2 = new RelativeLayout.LayoutParams(
				BtnSound.getBackground().getIntrinsicWidth(), BtnSound.getBackground().getIntrinsicHeight());
		lparams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lparams2.rightMargin = 30;
		BtnSound.setLayoutParams(lparams2);
		Toolbar.addView(BtnSound, lparams2);
		
		RelativeLayout.LayoutParams lparams3 = new RelativeLayout.LayoutParams(
				Font.getBackground().getIntrinsicWidth(), Font.getBackground().getIntrinsicHeight());
		lparams3.addRule(RelativeLayout.LEFT_OF, BtnSound.getId());
		lparams3.rightMargin = 30;
		Font.setLayoutParams(lparams3);
		Toolbar.addView(Font, lparams3);

		BtnSound.setOnTouchListener(this);
		TextPageNumber.setOnTouchListener(this);
		TextTitle.setOnTouchListener(this);
		ViewBook.setOnTouchListener(this);
        Font.setOnTouchListener(this);

		if (!bVoicePlay)
			BtnSound.setBackgroundResource(R.drawable.sound);
		else
			BtnSound.setBackgroundResource(R.drawable.mute);
	}
	/**
	 * Sets m_paint's typeface and size for a font code from the row markup, with sizes relative to
	 * mFontSize, e.g. mFontSize + 10 for a CH title. Unknown codes leave the paint unchanged.
	 */
	private void FontProc(int n)
	{
		switch(n)
		{
	    case DataManager.JCFONTTYPE_CH_USUAL:
			m_paint.setTypeface(DataManager.faceChongbong);
			m_paint.setTextSize(mFontSize);
	        break;
	    case DataManager.JCFONTTYPE_CH_TITLE:
			m_paint.setTypeface(DataManager.faceChongbong);
			m_paint.setTextSize(mFontSize + 10);
	        break;
	    case DataManager.JCFONTTYPE_CH_SMALL:
			m_paint.setTypeface(DataManager.faceChongbong);
			m_paint.setTextSize(mFontSize - 4);
	        break;
	    case DataManager.JCFONTTYPE_CH_TOPTITLE:
			m_paint.setTypeface(DataManager.faceChongbong);
			m_paint.setTextSize(mFontSize - 2);
	        break;
	    case DataManager.JCFONTTYPE_GH_USUAL:
			m_paint.setTypeface(DataManager.faceGothic);
			m_paint.setTextSize(mFontSize);
	        break;
	    case DataManager.JCFONTTYPE_GH_TITLE:
			m_paint.setTypeface(DataManager.faceGothic);
			m_paint.setTextSize(mFontSize + 6);
	        break;
	    case DataManager.JCFONTTYPE_GW_USUAL:
			m_paint.setTypeface(DataManager.faceGwangmyong);
			m_paint.setTextSize(mFontSize);
	        break;
	    case DataManager.JCFONTTYPE_GW_TITLE:
			m_paint.setTypeface(DataManager.faceGwangmyong);
			m_paint.setTextSize(mFontSize + 8);
	        break;
	    case DataManager.JCFONTTYPE_CH_NAME:
			m_paint.setTypeface(DataManager.faceChongbong);
			m_paint.setTextSize(mFontSize + 2);
	        break;
		}
	}
	/**
	 * Records the page size, derives the text area's right and bottom edges and scales the paper
	 * background to fill the page.
	 */
	public void setPageBorder(int w, int h) 
	{		
		Book_W = (short) w;
		Book_H = (short) h;
		Text_R = (short) (Book_W - DataManager.TextHMargin);
		Text_B = (short) (Book_H - DataManager.TextVMargin);
		m_paper = Bitmap.createScaledBitmap(m_paper, w, h, true);
	}
	
	/**
	 * Draws the title centred. If it is wider than limitW, chars are added until their width
	 * reaches limitW and an ellipsis is appended, so the cut can overrun limitW by one char. It
	 * sets m_paint through FontProc, so paint must be m_paint.
	 */
	private void drawTitle(Canvas canvas, int limitW, float deltaY, Paint paint)
	{
		FontProc(DataManager.JCFONTTYPE_CH_TOPTITLE);
		if(paint.measureText(mTitle) <= limitW)
			canvas.drawText(mTitle, (Book_W - paint.measureText(mTitle)) / 2,
					DataManager.TextVMargin * 3 - deltaY, paint);
		else
		{
			float nW = 0;
			int nCount = 0;
			// E.g. with limitW 300 and 40 px chars, the loop stops after 8 chars at 320 px, so 8
			// chars plus the ellipsis are drawn.
			while(nW < limitW)
			{
				nW += paint.measureText(mTitle, nCount, nCount + 1);
				nCount++;
			}
			String strTitle = String.format("%s…", mTitle.substring(0, nCount));
			canvas.drawText(strTitle, (Book_W - paint.measureText(strTitle)) / 2,
					DataManager.TextVMargin * 3 - deltaY, paint);
		}
	}

	/**
	 * Draws one page onto canvas: paper, page number, top bar and running title, then rows from
	 * nBeginRow in font nBeginFont until the next row would pass Text_B or the rows run out. bIdn
	 * indents the first row. nAdd offsets the shown page from m_PageCurrent, and only nAdd 0
	 * copies the boxes to Temp. Exactly one box is appended for each char consumed, markup
	 * included.
	 */
	public void PaintBookView(Canvas canvas, int nBeginRow, int nBeginFont, boolean bIdn, int nAdd) 
	{
		byte[] rowLen = new byte[1];
		char[] wCode = new char[1];
		int jPos = 0;
		short[] jCommon = new short[1], jRemain = new short[1];
		char[] szTemp = new char[16];
		boolean bTitle = false, bIndent = false;
		int count = nBeginRow;
		byte[] rowHeight = new byte[1];
		short[] rowWidth = new short[1];
		short viewW = (short)(Text_R - DataManager.TextHMargin);
		if(m_CharX1.size() > 0)
		{
			m_CharX1.clear();
			m_CharY.clear();
			m_CharX2.clear();
		}
		canvas.drawBitmap(m_paper, 0, 0, m_paint);
		m_paint.setTypeface(DataManager.faceChongbong);
		// The page number text is 18 px at a 712 px screen height and scales with it, e.g. about
		// 20.2 px at 800.
		m_paint.setTextSize((float)18 * DataManager.ScreenHeight / 712);
		String strCur = String.format("%d", m_PageCurrent + nAdd);
		String strAll = String.format("%d", m_Pages);
		// A space goes before the last three digits of long numbers, e.g. 12345 becomes 12 345.
		if(strCur.length() > 3)
			strCur = String.format("%s %s", strCur.substring(0, strCur.length() - 3), strCur.substring(strCur.length() - 3));
		if(strAll.length() > 3)
			strAll = String.format("%s %s", strAll.substring(0, strAll.length() - 3), strAll.substring(strAll.length() - 3));
		String strPageNum = String.format("%s / %s", strCur, strAll);
		canvas.drawText(strPageNum, (Book_W - m_paint.measureText(strPageNum)) / 2, Book_H - m_paint.getTextSize() / 3, m_paint);
		if(m_PageCurrent + nAdd == 1)
			canvas.drawBitmap(bmpTopbar0, (Book_W - bmpTopbar0.getWidth()) / 2, DataManager.TextVMargin * 3, m_paint);
		else
			canvas.drawBitmap(bmpTopbar1, (Book_W - bmpTopbar1.getWidth()) / 2, DataManager.TextVMargin * 3, m_paint);
		// Types 0-2 and 5-7 skip the running title on page 1, type 3 shows it on every page and
		// type 4 never shows it. For 5-7 a negative deltaY moves it down by two thirds of the text
		// size, under a narrower width limit.
		switch (mContent) {
		case 0:
		case 1:
		case 2:
			if (m_PageCurrent + nAdd > 1)
				drawTitle(canvas, Book_W - DataManager.TextHMargin * 3, 
						m_paint.getTextSize() / 4, m_paint);
			break;
		case 3:
			drawTitle(canvas, Book_W - DataManager.TextHMargin * 3, 
					m_paint.getTextSize() / 4, m_paint);
			break;
		case 5:
		case 6:
		case 7:
			if (m_PageCurrent + nAdd > 1)
				drawTitle(canvas, Book_W - DataManager.TextHMargin * 6,
						-1 * 2 * m_paint.getTextSize() / 3, m_paint);
			break;
		}
		FontProc(nBeginFont);
		rowHeight[0] = 0;
		short y, x;
		y = (short)(DataManager.TextVMargin * 4); 
		// exportrow fills the row's width, char count and height; the height is added to y before
		// drawing, so chars sit on the row's bottom baseline.
		char[] rowChar = DataManager.exportrow(rowWidth, rowLen, rowHeight, count, false);
		while((rowHeight[0] + y) <= Text_B && count < m_RowSize)
		{
			int i = 0, nCount;
			short nJposAdd = 0;
			// A paragraph's first row, or the page's first row when bIdn is set, is indented by
			// two space widths.
			if (bIndent || (count == nBeginRow && bIdn)) {
				wCode[0] = 0x20;
				nJposAdd = (short)(2 * Math.ceil(m_paint.measureText(wCode, 0, 1)));
				bIndent = false;
			}
			x = (short)(DataManager.TextHMargin + nJposAdd);
			// Centred rows get no justification; other rows get their extra spacing from
			// calcrowjustify.
			if (bTitle) {
				x = (short)((viewW - rowWidth[0]) / 2 + x);
				jCommon[0] = 0;
				jRemain[0] = 0;
			} 
			else
				jPos = DataManager.calcrowjustify(count, (short)(viewW - nJposAdd), jCommon, jRemain, false);
			while (rowLen[0] > 0)
			{
				// A BOM is skipped with a zero-width box.
				if (rowChar[i] == '\ufeff') {
					i++;
					rowLen[0]--;
					m_CharX1.add(x);
					m_CharY.add((short) (rowHeight[0] + y));
					m_CharX2.add(x);
					continue;
				}
				if (rowChar[i] != '<' || rowChar[i + 1] != '/') 
				{
					wCode[0] = rowChar[i];
					i++;
					rowLen[0]--;
					// CR LF ends the paragraph: it adds two zero-width boxes, ends centring and
					// indents the next row.
					if (wCode[0] == '\r' && rowChar[i] == '\n') 
					{
						i++;
						rowLen[0]--;
						bTitle = false;
						for (nCount = 0; nCount < 2; nCount++)
						{
							m_CharX1.add(x);
							m_CharY.add((short) (rowHeight[0] + y));
							m_CharX2.add(x);
						}

						bIndent = true;
						continue;
					}
					short charWidth = (short)Math.ceil(m_paint.measureText(wCode, 0, 1));
					m_CharX1.add(x);
					m_CharY.add((short) (rowHeight[0] + y));
					// A space gets a zero-width box so getStrByPt treats it as a word break,
					// though x still moves by its width.
					if(wCode[0] == 0x20)
							m_CharX2.add(x);
					else
						m_CharX2.add((short) (x + charWidth));
					canvas.drawText(wCode, 0, 1, x, rowHeight[0] + y, m_paint);
					x += charWidth;
					// Past char index jPos, each gap except after an ideographic space gets
					// jCommon extra px, plus one more or one less while jRemain counts down. E.g.
					// jCommon 2 and jRemain 3 give 3, 3, 3, 2, 2 px.
					if (!(wCode[0] == 0x3000 || i <= jPos
							|| (jCommon[0] == 0 && jRemain[0] == 0)))
					{
						x += jCommon[0];
						if (jRemain[0] != 0) {
							if (jRemain[0] > 0) {
								x++;
								jRemain[0]--;
							} else {
								x--;
								jRemain[0]++;
							}
						}
					}
				} 
				else
				{
					// Markup opens with '<' '/', and one zero-width box per consumed char keeps
					// the entries aligned with text positions. C centres the rest of the row, N
					// right-aligns it half a margin in, and F reads a two-digit font code.
					i += 2;
					rowLen[0] -= 2;
					for (nCount = 0; nCount < 2; nCount++)
					{
						m_CharX1.add(x);
						m_CharY.add((short) (rowHeight[0] + y));
						m_CharX2.add(x);
					}
					switch (rowChar[i]) {
					case 'C':
						i += 2;
						rowLen[0] -= 2;
						bTitle = true;
						x = (short) (DataManager.TextHMargin + ((viewW - rowWidth[0]) / 2));
						jCommon[0] = 0;
						jRemain[0] = 0;
						for (nCount = 0; nCount < 2; nCount++)
						{
							m_CharX1.add(x);
							m_CharY.add((short) (rowHeight[0] + y));
							m_CharX2.add(x);
						}

						break;
					case 'N':
						i += 2;
						rowLen[0] -= 2;
						x = (short) (DataManager.TextHMargin + ((viewW - rowWidth[0] - DataManager.TextHMargin / 2)));
						jCommon[0] = 0;
						jRemain[0] = 0;
						for (nCount = 0; nCount < 2; nCount++)
						{
							m_CharX1.add(x);
							m_CharY.add((short) (rowHeight[0] + y));
							m_CharX2.add(x);
						}
						break;
					case 'F':
						szTemp[0] = rowChar[i + 1];
						szTemp[1] = rowChar[i + 2];
						szTemp[2] = '\0';
						int n = Global.atoi(szTemp);
						i += 4;
						rowLen[0] -= 4;
						
						FontProc(n);
						for (nCount = 0; nCount < 4; nCount++) {
							m_CharX1.add(x);
							m_CharY.add((short) (rowHeight[0] + y));
							m_CharX2.add(x);
						}
						break;
					default:
						break;
					}
				}
			}
			y += rowHeight[0];
			bottomLimit = y;
			count++;
			rowChar = DataManager.exportrow(rowWidth, rowLen, rowHeight, count, false);
		}
		// Only the page drawn for the current page number refreshes the on-screen copies.
		if (nAdd == 0) {
			m_CharX1Temp.clear();
			m_CharYTemp.clear();
			m_CharX2Temp.clear();
			m_CharX1Temp.addAll(m_CharX1);
			m_CharYTemp.addAll(m_CharY);
			m_CharX2Temp.addAll(m_CharX2);
		}
		
	}

	/**
	 * Runs on the UI thread after InitThread's relayout: resumes speech that the font change
	 * paused and reattaches the touch listeners InitThread removed.
	 */
	Handler mDataProcHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			if (bVoicePause && bVoiceForceStop) 
			{
				mTTS.SynthTTSPause();
				bVoicePause = false;
				bVoicePlay = true;
				bVoiceForceStop = false;
			}
			BtnSound.setOnTouchListener(BookActivity.this);
			TextPageNumber.setOnTouchListener(BookActivity.this);
			TextTitle.setOnTouchListener(BookActivity.this);
			ViewBook.setOnTouchListener(BookActivity.this);
			Font.setOnTouchListener(BookActivity.this);
			super.handleMessage(msg);
		}
	};

	/**
	 * Underlines n boxes starting at pos minus the page start position, clamped at 0. Lines go 2
	 * px below the baseline on the front bitmap, so they stay, and the bitmap is then copied to
	 * the surface. Nothing is drawn if the span runs past the boxes.
	 */
	private void drawUnderLine(int n, int pos) {
		int index = pos - m_CurrentPageCodepos;
		if (index < 0)
			index = 0;

		if (index + n <= m_CharX1.size()) 
		{
			Canvas c = null;
			try {
				c = ViewBook.mHolder.lockCanvas(null);
				if (c != null) 
				{
					synchronized (ViewBook.mHolder) 
					{
						Paint paint = new Paint();
						paint.setColor(Color.RED);
						Canvas canvas = new Canvas(ViewBook.mFrontBitmap);
						for (int loop = 0; loop < n; loop++) 
						{
							canvas.drawLine(m_CharX1.get(index + loop),
									m_CharY.get(index + loop) + 2,
									m_CharX2.get(index + loop),
									m_CharY.get(index + loop) + 2, paint);
						}
						c.drawBitmap(ViewBook.mFrontBitmap, 0, 0, m_paint);
					}
				}
			} finally {
				if (c != null) {
					ViewBook.mHolder.unlockCanvasAndPost(c);
				}
			}
		}
	}

	/**
	 * Draws the underline on the thread that created the activity, from checkOverPage's count in
	 * arg1 and position in arg2.
	 */
	Handler mUnderLineHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			drawUnderLine(msg.arg1, msg.arg2);
			super.handleMessage(msg);
		}
	};

	/**
	 * Auto-hide: restores the focused button's normal image and removes the toolbar; paths that
	 * remove the toolbar themselves cancel this message first.
	 */
	Handler mToolbarHideHandler = new Handler()
	{
        public void handleMessage(Message msg)
        {
        	if(mIsShowToolbar)
        	{
        		switch(mFocusIndex)
        		{
                case 0:
                    TextPageNumber.setBackgroundResource(R.drawable.numback);
                    break;
                case 1:
                    TextTitle.setBackgroundResource(R.drawable.titlebtn);
                    break;
                case 2:
                    Font.setBackgroundResource((mFontSize == DataManager.UsualFontSize) ? R.drawable.font_usual : R.drawable.font_big);
                    break;
                case 3:
                    BtnSound.setBackgroundResource((bVoicePlay) ? R.drawable.mute : R.drawable.sound);
                    break;
        		}
        		mFocusIndex = 0;
        		BackRl.removeView(Toolbar);
        	}
        	mIsAnimatingToolbar = false;
        	mIsShowToolbar = false;
            super.handleMessage(msg);
        }
    };
    
	/**
	 * Plays the flip sound unless it is already playing or the current drag is reversed.
	 */
	Thread sound_thread = new Thread() 
	{ 
        public void run() 
        { 
        	if(!mMediaPlayer.isPlaying() && !ViewBook.mIsReverseDragged)
				mMediaPlayer.start();
        } 
	};
	
    /**
     * Marks the toolbar as shown once its slide-in ends.
     */
    private class ToolbarAniListener implements Animation.AnimationListener{
        public void onAnimationEnd(Animation animation) {
            mIsAnimatingToolbar = false;
            mIsShowToolbar = true;
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }
}
