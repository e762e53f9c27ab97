/*
 * Walks the reader from the shelf to the last page and back. It then checks line layout, page-curl
 * drags, the toolbar timer, the page-number dialog, the title caption, font reflow and the saved
 * place. Most tests start from firstItem, which deletes the saved-position file so the reader
 * opens at page 1. Helpers read BookActivity's fields by reflection and wait by pumping Host's
 * clock, so every page check follows a pump long enough for the turn to settle.
 */
package com.calvonor.juchebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

/** The title list, the reader's pages, turns, toolbar, page jump, caption, font size and bookmark. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest
{
	/**
	 * Reflection ties these helpers to BookActivity's field names; a rename fails only at run
	 * time.
	 */
	static BookView view(BookActivity book)
	{
		return ReflectionHelpers.getField(book, "ViewBook");
	}

	static RelativeLayout toolbar(BookActivity book)
	{
		return ReflectionHelpers.getField(book, "Toolbar");
	}

	static void tap(BookActivity book, int x)
	{
		// The 1300 ms pump covers one turn: x=900 taps forward, x=100 back, and the middle (512)
		// shows the toolbar.
		Host.touch(view(book), x, 400);
		Host.pump(1300);
	}

	static ShadowMediaPlayer.State sound(BookActivity book)
	{
		return shadowOf((MediaPlayer)ReflectionHelpers.getField(book, "mMediaPlayer")).getState();
	}

	/** Shows the toolbar and touches its button i (page number, title, sound, font). */
	static void toolbarButton(BookActivity book, int i)
	{
		// 600 ms lets the toolbar slide in; the button is touched without a further pump, so the
		// caller checks whatever opens.
		Host.touch(view(book), 512, 400);
		Host.pump(600);
		Host.touch(toolbar(book).getChildAt(i), 5, 5);
	}

	static BookActivity firstItem()
	{
		// Deleting the .pos file beside the dictionary index drops any saved place, so the reader
		// opens at page 1.
		new File(DataManager.szDicIndex + ".pos").delete();
		return Host.read(Host.titleList(0, 0), 0);
	}

	@Test
	public void startToReaderTapsTurnToTheLastPageAndBack()
	{
		ContentsActivity contents = Host.start();
		// Child 0 of the contents layout opens the shelf.
		Host.touch(Host.child(contents, R.id.ContentsRelative, 0), 20, 20);
		VolumeSelectActivity shelf = Host.launch(VolumeSelectActivity.class, Host.nextStarted(contents, 2000));
		ArrayList<iVolumeLayout> covers = new ArrayList<iVolumeLayout>();
		// Covers appear only after loading, so the tree is searched every 100 ms for up to 30 s.
		// find appends, and the loop stops at the first non-empty pass, so all 50 must come in
		// that one pass.
		for(int t = 0; t < 300 && covers.isEmpty(); t++)
		{
			Host.pump(100);
			Host.find(shelf.getWindow().getDecorView(), iVolumeLayout.class, covers);
		}
		assertEquals(50, covers.size());
		Host.touch(covers.get(0), 10, 10);
		TitleListActivity titles = Host.launch(TitleListActivity.class, Host.nextStarted(shelf, 2000));
		String[] rows = DataManager.gettitles();
		assertEquals("제1권 차례", rows[0]);
		assertEquals("인민을 위하여 일하자[0000]&&#1_1>학생들앞에서 한 연설 1930년 6월 10일", rows[1]);
		new File(DataManager.szDicIndex + ".pos").delete();
		BookActivity book = Host.read(titles, 0);

		assertEquals("인민을 위하여 일하자", book.mTitle);
		assertEquals(1, book.m_PageCurrent);
		assertTrue(book.m_Pages > 10);
		assertTrue(Host.count(Color.BLACK, 100, 120, 924, 700) > 2000);
		// Each forward tap must raise the page by one; an extra tap past the last page, or before
		// page 1 going back, must leave the page as it is.
		for(int page = 2; page <= book.m_Pages; page++)
		{
			tap(book, 900);
			assertEquals(page, book.m_PageCurrent);
		}
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, sound(book));
		tap(book, 900);
		assertEquals(book.m_Pages, book.m_PageCurrent);
		for(int page = book.m_Pages - 1; page >= 1; page--)
		{
			tap(book, 100);
			assertEquals(page, book.m_PageCurrent);
		}
		tap(book, 100);
		assertEquals(1, book.m_PageCurrent);

		// a turn that read-aloud asks for while a tap's turn still slides follows that turn
		BookView view = view(book);
		// The message is sent before any pump, so it arrives while the tap's turn to page 2 still
		// slides; 2600 ms covers both turns.
		Host.touch(view, 900, 400);
		view.mHandler.sendMessage(Message.obtain(view.mHandler, 100, 900, 700));
		Host.pump(2600);
		assertEquals(3, book.m_PageCurrent);
	}

	@Test
	public void aWrappedSubtitleTakesLinesOfItsOwn()
	{
		// a subtitle that wraps takes a line each, below the title, and the row ends just below them
		iTextView row = new iTextView(Host.titleList(0, 0), false, DataManager.ScreenWidth - DataManager.TextHMargin * 2);
		row.setNovelText(new String[] {"제목", "사람은 자기 운명의 주인이다. ".repeat(8)}, (short)0, (byte)6, (byte)1, false);
		int lines = 0, last = -2;
		// Scans rows top to bottom, stopping at the first inked pixel in each. An inked row after
		// one or more empty rows starts a line, and last=-2 makes row 0 count too. For example,
		// inked rows 3-20 and 30-47 give lines=2.
		for(int y = 0; y < row.bmpBack.getHeight(); y++)
			for(int x = 0; x < row.bmpBack.getWidth(); x++)
				if(Color.alpha(row.bmpBack.getPixel(x, y)) > 0)
				{
					lines += last < y - 1 ? 1 : 0;
					last = y;
					break;
				}
		assertTrue("lines " + lines, lines >= 5);
		// The blank below the last inked row must stay under 30 pixels scaled by ScreenHeight/712,
		// which is exactly 30 when ScreenHeight is 712.
		assertTrue(row.bmpBack.getHeight() - last < 30 * DataManager.ScreenHeight / 712);
	}

	@Test
	public void fullRowsEndAtTheRightEndOfTheTopBar()
	{
		BookActivity book = firstItem();
		// Walks left from x=1023 along y=93 while red stays above 200; the first x where it does
		// not is taken as the bar's right end.
		int bar = 1023;
		while(Color.red(Host.screen.getPixel(bar, 93)) > 200)
			bar--;
		java.util.List<Short> baselines = ReflectionHelpers.getField(book, "m_CharY");
		int reaching = 0;
		// Each distinct baseline is checked once, over a band from 28 above it to 4 below. The x
		// scan restarts past the farthest dark pixel found so far, so right ends as the farthest
		// pixel whose red is below 100.
		for(int base : new java.util.TreeSet<Short>(baselines))
		{
			int right = 0;
			for(int y = base - 28; y < base + 4; y++)
				for(int x = right + 1; x < 1024; x++)
					if(Color.red(Host.screen.getPixel(x, y)) < 100)
						right = x;
			assertTrue("row at " + base + " ends at " + right, right <= bar);
			// A row ending within 8 pixels of the bar counts as full; at least eight must.
			if(right >= bar - 8)
				reaching++;
		}
		assertTrue("rows reaching the margin: " + reaching, reaching >= 8);
	}

	@Test
	public void dragCurlsThePageOverWithTheFlipSound()
	{
		BookActivity book = firstItem();
		BookView view = view(book);
		// The asserts that follow see only the touch's own 20 ms pumps: the turn has committed to
		// page 2 and is still animating.
		Host.touch(view, 950, 700, 900, 690, 700, 650, 500, 640);
		assertEquals(2, book.m_PageCurrent);
		assertTrue(view.mBookPageTurnEffect.isAnimation());
		assertNotEquals(ShadowMediaPlayer.State.PREPARED, sound(book));
		Host.pump(100);
		// midway the flap shows its back: the folder colour with the page faint through it
		int flap = 0;
		// Samples every fourth pixel each way, so 1000 samples stand for about 16000 screen
		// pixels; each channel must lie within 9 of 208, 206 and 199.
		for(int y = 0; y < 768; y += 4)
			for(int x = 0; x < 1024; x += 4)
			{
				int c = Host.screen.getPixel(x, y);
				if(Math.abs(Color.red(c) - 208) < 10 && Math.abs(Color.green(c) - 206) < 10 && Math.abs(Color.blue(c) - 199) < 10)
					flap++;
			}
		assertTrue("flap pixels " + flap, flap > 1000);
		Host.pump(1500);
		assertFalse(view.mBookPageTurnEffect.isAnimation());
		assertEquals(2, book.m_PageCurrent);

		// toward the spine from the left third turns back; a drag that turns back midway leaves the page
		Host.touch(view, 60, 400, 120, 400, 400, 420, 600, 430);
		Host.pump(1500);
		assertEquals(1, book.m_PageCurrent);
		Host.touch(view, 950, 400, 900, 400, 600, 400, 700, 400, 800, 400);
		Host.pump(1500);
		assertEquals(1, book.m_PageCurrent);

		// nothing before page 1
		Host.touch(view, 60, 400, 120, 400, 400, 420);
		Host.pump(1500);
		assertEquals(1, book.m_PageCurrent);
	}

	@Test
	public void toolbarSlidesUpAndHidesAfterFiveSeconds()
	{
		BookActivity book = firstItem();
		// The toolbar is attached 600 ms after the tap and detached 5000 ms later.
		Host.touch(view(book), 512, 400);
		Host.pump(600);
		assertNotNull(toolbar(book).getParent());
		assertTrue(ReflectionHelpers.<Boolean>getField(book, "mIsShowToolbar"));
		Host.pump(5000);
		assertNull(toolbar(book).getParent());

		// a turn takes the toolbar away, and one shown after it keeps its full five seconds
		Host.touch(view(book), 512, 400);
		Host.pump(600);
		tap(book, 900);
		assertNull(toolbar(book).getParent());
		// The new toolbar is still attached 4000 ms in and gone by 5500 ms, so its timer starts
		// when it is shown.
		Host.touch(view(book), 512, 400);
		Host.pump(4000);
		assertNotNull(toolbar(book).getParent());
		Host.pump(1500);
		assertNull(toolbar(book).getParent());
	}

	@Test
	public void pageButtonJumpsToTheChosenPageWithinTheBook()
	{
		BookActivity book = firstItem();
		toolbarButton(book, 0);
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg instanceof PageNumControl);
		// From page 1, the sequence Te, Up, On, Down followed by NumBg must close the dialog on
		// page 10.
		Host.touch(dlg.findViewById(R.id.NumTe), 5, 5);
		Host.touch(dlg.findViewById(R.id.NumUp), 5, 5);
		Host.touch(dlg.findViewById(R.id.NumOn), 5, 5);
		Host.touch(dlg.findViewById(R.id.NumDown), 5, 5);
		Host.touch(dlg.findViewById(R.id.NumBg), 5, 5);
		assertFalse(dlg.isShowing());
		assertEquals(10, book.m_PageCurrent);

		// up stops at the last page, down at page 1, and a touch outside the panel moves nothing
		toolbarButton(book, 0);
		dlg = ShadowDialog.getLatestDialog();
		// Three Up touches from page 10 must end on the last page.
		for(int i = 0; i < 3; i++)
			Host.touch(dlg.findViewById(R.id.NumUp), 5, 5);
		Host.touch(dlg.findViewById(R.id.NumBg), 5, 5);
		assertEquals(book.m_Pages, book.m_PageCurrent);
		toolbarButton(book, 0);
		dlg = ShadowDialog.getLatestDialog();
		// Closing through NumLayout after Te and two Downs must leave the page where it was.
		Host.touch(dlg.findViewById(R.id.NumTe), 5, 5);
		Host.touch(dlg.findViewById(R.id.NumDown), 5, 5);
		Host.touch(dlg.findViewById(R.id.NumDown), 5, 5);
		Host.touch(dlg.findViewById(R.id.NumLayout), 5, 5);
		assertFalse(dlg.isShowing());
		assertEquals(book.m_Pages, book.m_PageCurrent);
	}

	@Test
	public void titleButtonShowsTheWholeTitleUntilTouched()
	{
		BookActivity book = firstItem();
		toolbarButton(book, 1);
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals(book.mTitle, ((TextView)dlg.findViewById(R.id.CaptionText)).getText().toString());
		Host.touch(dlg.findViewById(R.id.CaptionLayout), 5, 5);
		assertFalse(dlg.isShowing());
	}

	@Test
	public void fontButtonReflowsOnTheSameText()
	{
		BookActivity book = firstItem();
		tap(book, 900);
		tap(book, 900);
		// Two taps reach page 3; pos is that page's start before the font change.
		int pos = DataManager.getposfrompage(book.m_PageCurrent);
		int pages = book.m_Pages;
		toolbarButton(book, 3);
		// Waits, up to 5 s, while the progress field pd is non-null.
		for(int t = 0; t < 50 && ReflectionHelpers.getField(book, "pd") != null; t++)
			Host.pump(100);
		assertEquals(32, (int)ReflectionHelpers.<Integer>getField(book, "mFontSize"));
		assertTrue(book.m_Pages > pages);
		// The new current page must start at or before pos and the next page after it, so the text
		// that was shown stays on screen.
		assertTrue(DataManager.getposfrompage(book.m_PageCurrent) <= pos);
		// m_PageCurrent + 1 is an int, so it is cast back to short.
		assertTrue(DataManager.getposfrompage((short)(book.m_PageCurrent + 1)) > pos);
	}

	@Test
	public void backSavesThePlaceAndTheTitleReopensThere()
	{
		BookActivity book = firstItem();
		for(int i = 0; i < 3; i++)
			tap(book, 900);
		// Three taps from page 1 reach page 4, whose start is what back must save.
		int pos = DataManager.getposfrompage((short)4);
		book.onBackPressed();
		assertTrue(book.isFinishing());
		BookActivity again = Host.read(Host.titleList(0, 0), 0);
		assertEquals(4, again.m_PageCurrent);
		// loadtext's return for item 0 must equal page 4's start.
		assertEquals(pos, DataManager.loadtext((short)0, DataManager.szDicIndex, DataManager.szDicData, false));
		// The saved place is deleted so that later readers open at page 1.
		new File(DataManager.szDicIndex + ".pos").delete();
	}
}
