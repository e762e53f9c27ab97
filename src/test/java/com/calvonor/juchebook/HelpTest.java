/*
 * Drives the help screen the way a user would. Each test boots the app through Host.start and
 * opens help by touching a child of the contents layout. It then taps or drags the BookView and
 * pumps Host's clock, so page-turn animations settle before the activity's row fields are read.
 * DataManager statics that a test changes are restored in finally blocks, because they outlive the
 * test.
 */
package com.calvonor.juchebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** Help: its pages, with their picture, turned by taps and drags. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Child 16 should start Help; the intent is polled for up to 500 ms of pumped time, and null
	 * comes back when nothing started, which the no-data test relies on.
	 */
	static Help openHelp(ContentsActivity contents)
	{
		Host.touch(Host.child(contents, R.id.ContentsRelative, 16), 5, 5);
		Intent next = Host.nextStarted(contents, 500);
		return next == null ? null : Host.launch(Help.class, next);
	}

	@Test
	public void aboutShowsTheHelpPagesWithTheirPicture()
	{
		Help help = openHelp(Host.start());
		// HelpView is read by reflection, so renaming that field in Help fails only at run time.
		BookView view = ReflectionHelpers.getField(help, "HelpView");
		assertEquals(0, help.m_RowCurrent);
		assertTrue(help.m_RowNext > 0 && help.m_RowNext < help.m_RowSize);
		int pictures = 0, pages = 1;
		// A tap at x=900 turns forward; after 1300 ms m_RowCurrent must equal the m_RowNext noted
		// before the tap. Picture pixels are summed over all pages shown, so the 10000 threshold
		// covers the whole help.
		while(view.canForward())
		{
			pictures += Host.count(Color.rgb(250, 220, 120), 0, 0, 1024, 768);
			short row = help.m_RowNext;
			Host.touch(view, 900, 400);
			Host.pump(1300);
			assertEquals(row, help.m_RowCurrent);
			pages++;
		}
		assertTrue(pages >= 3);
		assertTrue("picture pixels " + pictures, pictures > 10000);

		// a drag curls the page back over to the one before
		short row = help.m_RowCurrent;
		Host.touch(view, 60, 400, 120, 400, 400, 420, 600, 430);
		Host.pump(1500);
		assertTrue(help.m_RowCurrent < row);
		// a drag begun while a drag that turned back midway settles starts from the page kept
		row = help.m_RowCurrent;
		// Copied before the two drags so the page kept can be compared pixel for pixel afterwards.
		Bitmap page = view.mFrontBitmap.copy(Bitmap.Config.ARGB_8888, false);
		Host.touch(view, 950, 400, 900, 400, 600, 400, 700, 400, 800, 400);
		Host.touch(view, 950, 400, 900, 400, 600, 400, 700, 400, 800, 400);
		Host.pump(1500);
		assertEquals(row, help.m_RowCurrent);
		assertTrue(view.mFrontBitmap.sameAs(page));
		help.onBackPressed();
		assertTrue(help.isFinishing());
	}

	@Test
	public void aPageTurnedBackHasItsOwnFont() throws Exception
	{
		// paragraphs in two fonts, each longer than a page: a page starts in the middle of each
		String text = "";
		for(String font : new String[] {"04", "00", "04"})
			text += "</F" + font + ">" + "사람은 자기 운명의 주인이다. ".repeat(50) + "\n";
		String dir = Host.card(tmp.getRoot(), "@ 0000 1 1 제목\n가\n", text);
		ContentsActivity contents = Host.start();
		String index = DataManager.szHelpIndex, data = DataManager.szHelpData;
		DataManager.szHelpIndex = dir + "JHelp.jdx";
		DataManager.szHelpData = dir + "JHelp.jat";
		try
		{
			Help help = openHelp(contents);
			BookView view = ReflectionHelpers.getField(help, "HelpView");
			ArrayList<Bitmap> shown = new ArrayList<Bitmap>();
			while(view.canForward())
			{
				// Host.screen is one bitmap that the view keeps redrawing, so each page is copied
				// before the next tap.
				shown.add(Host.screen.copy(Bitmap.Config.ARGB_8888, false));
				Host.touch(view, 900, 400);
				Host.pump(1300);
			}
			assertTrue(shown.size() >= 3);
			// The last page was never captured, so the first back tap must reproduce
			// shown[size-1], and so on down to shown[0].
			for(int page = shown.size() - 1; page >= 0; page--)
			{
				Host.touch(view, 60, 400);
				Host.pump(1300);
				assertTrue("page " + page, Host.screen.sameAs(shown.get(page)));
			}
		}
		finally
		{
			DataManager.szHelpIndex = index;
			DataManager.szHelpData = data;
		}
	}

	@Test
	public void withoutHelpDataAboutSaysSo()
	{
		ContentsActivity contents = Host.start();
		DataManager.bHelpDataExist = false;
		try
		{
			assertNull(openHelp(contents));
			assertEquals("도움말자료가 없습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		finally
		{
			DataManager.bHelpDataExist = true;
		}
	}
}
