/*
 * Opens the first title's text in the reader and long-presses at fixed points over known words. It
 * then reads the reader's private fields through ReflectionHelpers and touches the pop-up views.
 * In DicContentView, children 0, 1 and 2 are the kind icon and the prev and next buttons, in the
 * order the view adds them.
 */
package com.calvonor.juchebook;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.app.dic.samhung.DicLink;
import com.calvonor.utils.DicContentView;
import com.calvonor.utils.DicKindView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Dictionary look-up on a long press in the reader. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static BookActivity open()
	{
		// Deleting the .pos file next to the index lets the book open without a saved position, so
		// the press points fall on the same words.
		new File(DataManager.szDicIndex + ".pos").delete();
		return Host.read(Host.titleList(0, 0), 0);
	}

	static void longPress(BookActivity book, float x, float y)
	{
		View view = ReaderTest.view(book);
		long down = SystemClock.uptimeMillis();
		// The down event, then a 1000 ms pump so the long press fires, then the up event.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		Host.pump(1000);
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		Host.pump(50);
	}

	static String key(DicContentView content)
	{
		return ((TextView)content.findViewById(DataManager.ID_KEYVIEW)).getText().toString();
	}

	@Test
	public void longPressOnAWordShowsItsEntryAndStepsToTheNext()
	{
		BookActivity book = open();
		DicKindView kinds = ReflectionHelpers.getField(book, "mDicKindView");
		DicContentView content = ReflectionHelpers.getField(book, "mDicContentView");
		// a press in a row's indent, before its first char, finds no word
		longPress(book, 110, 240);
		assertNull(ReflectionHelpers.getField(book, "mSelectedText"));
		assertEquals(View.INVISIBLE, kinds.getVisibility());
		// a word with a particle shows its stem's entry
		longPress(book, 140, 240);
		assertEquals("조국은", ReflectionHelpers.getField(book, "mSelectedText"));
		assertEquals(View.VISIBLE, kinds.getVisibility());
		// A Hangul word gets the six Korean kinds.
		assertEquals(6, kinds.getChildCount());
		Host.touch(kinds.getChildAt(0), 5, 5);
		assertEquals(View.INVISIBLE, kinds.getVisibility());
		assertEquals(View.VISIBLE, content.getVisibility());
		assertEquals("조국", key(content));
		// Child 2 is the next button, which steps to the following entry.
		Host.touch(content.getChildAt(2), 5, 5);
		assertEquals("학습", key(content));
		// a touch beside the entry closes it
		Host.touch((View)content.getParent(), 5, 5);
		assertEquals(View.INVISIBLE, content.getVisibility());

		// an English word offers E-K
		longPress(book, 600, 240);
		assertEquals("people", ReflectionHelpers.getField(book, "mSelectedText"));
		// A foreign word gets two items: its kind to Korean, then info.
		assertEquals(2, kinds.getChildCount());
		Host.touch(kinds.getChildAt(0), 5, 5);
		assertEquals("people", key(content));
	}

	@Test
	public void entriesByScriptNearestAndAtTheEnds()
	{
		BookActivity book = open();
		DicKindView kinds = ReflectionHelpers.getField(book, "mDicKindView");
		DicContentView content = ReflectionHelpers.getField(book, "mDicContentView");
		for(int type : new int[] {0, 2, 4, 6})
		{
			kinds.setType(type, "x");
			assertEquals(2, kinds.getChildCount());
		}
		kinds.setType(12, "모래");
		Host.touch(kinds.getChildAt(0), 5, 5);
		// The key shown differs from the word looked up, because showEntry falls back to a nearby
		// entry.
		assertEquals("사람", key(content));
		content.showEntry(DicLink.DIC_KK, "과학");
		// Child 1 is prev, and it leaves the key as it was, since showIndex is skipped at the
		// first entry or when nothing was found.
		Host.touch(content.getChildAt(1), 5, 5);
		assertEquals("과학", key(content));
		content.showEntry(DicLink.DIC_KE, "학습");
		assertEquals("학습", key(content));
		// Next at the end of the K-E entries leaves the key as it was.
		Host.touch(content.getChildAt(2), 5, 5);
		assertEquals("학습", key(content));
	}

	@Test
	public void withoutDictionaryDataALongPressSaysSo() throws Exception
	{
		String data = DataManager.szSamhungData;
		// Points the data path at an empty folder; finally restores it.
		DataManager.szSamhungData = tmp.newFolder("dicdata").getPath();
		try
		{
			longPress(open(), 140, 240);
			assertEquals("사전자료가 존재하지 않습니다.", ShadowToast.getTextOfLatestToast());
		}
		finally
		{
			DataManager.szSamhungData = data;
		}
	}
}
