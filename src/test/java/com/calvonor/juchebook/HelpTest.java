package com.calvonor.juchebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Help: its pages, with their picture, turned by taps and drags. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest
{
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
		BookView view = ReflectionHelpers.getField(help, "HelpView");
		assertEquals(0, help.m_RowCurrent);
		assertTrue(help.m_RowNext > 0 && help.m_RowNext < help.m_RowSize);
		int pictures = 0, pages = 1;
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
		help.onBackPressed();
		assertTrue(help.isFinishing());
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
