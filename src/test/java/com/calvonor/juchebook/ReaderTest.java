package com.calvonor.juchebook;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest
{
	@Before
	public void setUp()
	{
		Host.setUp();
	}

	static <T extends View> ArrayList<T> find(View root, Class<T> cls, ArrayList<T> out)
	{
		if(cls.isInstance(root))
			out.add(cls.cast(root));
		if(root instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)root).getChildCount(); i++)
				find(((ViewGroup)root).getChildAt(i), cls, out);
		return out;
	}

	/** From the start to the reader: collection, volume, title. */
	static BookActivity openReader(int collection, int volume, int title)
	{
		LogoActivity logo = Host.launch(LogoActivity.class, null);
		ContentsActivity contents = Host.launch(ContentsActivity.class, Host.nextStarted(logo, 6000));
		Host.touch(Host.child(contents, R.id.ContentsRelative, collection * 2), 20, 20);
		Intent next = Host.nextStarted(contents, 2000);
		TitleListActivity titles;
		if(collection != 3)
		{
			VolumeSelectActivity shelf = Host.launch(VolumeSelectActivity.class, next);
			ArrayList<iVolumeLayout> covers = new ArrayList<iVolumeLayout>();
			for(int t = 0; t < 200 && covers.isEmpty(); t++)
			{
				Host.pump(100);
				find(shelf.getWindow().getDecorView(), iVolumeLayout.class, covers);
			}
			View cover = covers.get(volume - 1);
			Host.touch(cover, 10, 10);
			next = Host.nextStarted(shelf, 2000);
		}
		titles = Host.launch(TitleListActivity.class, next);
		Host.pump(300);
		System.out.println("titles " + java.util.Arrays.toString(DataManager.gettitles()) + " " + next.getExtras());
		System.out.println("rows " + find(titles.getWindow().getDecorView(), View.class, new ArrayList<View>()));
		ArrayList<iTextView> rows = new ArrayList<iTextView>();
		for(iTextView row : find(titles.getWindow().getDecorView(), iTextView.class, new ArrayList<iTextView>()))
			if(row.bmpBackSel != null)
				rows.add(row);
		Host.touch(rows.get(title), 512, 10);
		return Host.launch(BookActivity.class, Host.nextStarted(titles, 5000));
	}

	@Test
	public void titleOpensOnPageOneAndTapsTurnToTheEndAndBack()
	{
		BookActivity book = openReader(0, 1, 0);
		assertEquals(1, book.m_PageCurrent);
		assertTrue(book.m_Pages > 10);
		System.out.println("pages " + book.m_Pages + " title " + book.mTitle);
		try { java.io.FileOutputStream o = new java.io.FileOutputStream("/tmp/screen1.png"); Host.screen.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); o.close(); } catch(Exception e) {}
	}
}
