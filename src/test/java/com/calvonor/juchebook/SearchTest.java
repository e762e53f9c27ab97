/*
 * Exercises full-text search. From the contents screen it covers the dialog opened by child 17,
 * the result list and the reader opened from a hit. It also calls the search engine's static
 * methods directly, against the bundled card and against a 250-item card the test writes. Those
 * calls follow one order: getrootnodenums on the header file, getsearchnum, getsearchresults for a
 * page, and freesearch at the end. DataManager flags that a test clears are restored in finally.
 */
package com.calvonor.juchebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.calvonor.search.SearchDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** Full-text search from the contents screen, and the index's rules. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static SearchDialog openSearch(ContentsActivity contents)
	{
		Host.touch(Host.child(contents, R.id.ContentsRelative, 17), 5, 5);
		// The latest dialog is cast, so any other dialog fails here.
		return (SearchDialog)ShadowDialog.getLatestDialog();
	}

	static Intent search(ContentsActivity contents, SearchDialog dlg, String query)
	{
		((EditText)dlg.findViewById(R.id.SearchEdit)).setText(query);
		Host.touch(dlg.findViewById(R.id.SearchBtn), 5, 5);
		// Returns null when the search started nothing; the intent is removed from the queue, so
		// later checks see only newer starts.
		return shadowOf(contents).getNextStartedActivity();
	}

	@Test
	public void aQueryListsItsHitsAndAHitOpensInTheReader()
	{
		ContentsActivity contents = Host.start();
		// The results activity is built straight from the search intent, with no Host.launch pump.
		ActivityController<SearchResultActivity> screen = Robolectric.buildActivity(SearchResultActivity.class,
				search(contents, openSearch(contents), "로 동")).setup();
		SearchResultActivity results = screen.get();
		ArrayList<iTextView> rows = Host.find(results.getWindow().getDecorView(), iTextView.class, new ArrayList<iTextView>());
		assertEquals(3, rows.size());
		// Expected item indexes of the three hits, in list order.
		short[] items = {0, 1, 51};
		for(int i = 0; i < 3; i++)
		{
			// a second tap while the book loads opens it no second time
			Host.touch(rows.get(i), 512, 10);
			Host.touch(rows.get(i), 512, 10);
			Intent book = Host.nextStarted(results, 3000);
			assertEquals(items[i], book.getShortExtra("Index", (short)-1));
			assertEquals(0, book.getShortExtra("Content", (short)-1));
			BookActivity reader = Host.launch(BookActivity.class, book);
			assertEquals(1, reader.m_PageCurrent);
			// Text from position 0 must be non-empty once the reader has opened.
			assertTrue(new String(DataManager.getvoicetext(0, new int[1])).length() > 0);
			// No second start may appear within 500 ms, which is where the double tap's second
			// open would show.
			assertNull(Host.nextStarted(results, 500));
			screen.pause().resume();
		}
	}

	@Test
	public void dialogErasesCancelsAndIgnoresAnEmptyQuery()
	{
		ContentsActivity contents = Host.start();
		SearchDialog dlg = openSearch(contents);
		EditText edit = dlg.findViewById(R.id.SearchEdit);
		edit.setText("인민");
		// Erase empties the field, and searching on the empty field starts nothing.
		Host.touch(dlg.findViewById(R.id.SearchErase), 5, 5);
		assertEquals("", edit.getText().toString());
		Host.touch(dlg.findViewById(R.id.SearchBtn), 5, 5);
		assertNull(shadowOf(contents).getNextStartedActivity());
		Host.touch(dlg.findViewById(R.id.CancelBtn), 5, 5);
		assertFalse(dlg.isShowing());
		dlg = openSearch(contents);
		// Touching SearchRelative closes the dialog, as Cancel does.
		Host.touch(dlg.findViewById(R.id.SearchRelative), 5, 5);
		assertFalse(dlg.isShowing());

		// a query without a hit opens an empty list
		Intent none = search(contents, openSearch(contents), "없는말");
		// Number carries the hit count, 0 here.
		assertEquals(0, none.getIntExtra("Number", -1));
		SearchResultActivity results = Host.launch(SearchResultActivity.class, none);
		assertTrue(Host.find(results.getWindow().getDecorView(), iTextView.class, new ArrayList<iTextView>()).isEmpty());

		DataManager.bSearchDataExist = false;
		try
		{
			// Touches the same child as openSearch but without the cast, since with the flag
			// cleared an alert comes up instead of the search dialog.
			Host.touch(Host.child(contents, R.id.ContentsRelative, 17), 5, 5);
			assertEquals("검색용자료가 없습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		finally
		{
			DataManager.bSearchDataExist = true;
		}
	}

	@Test
	public void hitsAcrossVolumesSpanningEntriesAndPagedByHundred() throws Exception
	{
		Host.start();
		// Root nodes are loaded from the header before getsearchnum; the second card reloads them
		// from its own header.
		SearchDialog.getrootnodenums(SearchDialog.szSearchHdx);
		// several items in several volumes and collections; the chars of a query stand in entries far apart
		assertTrue(DataManager.bSearchDataExist);
		// The count argument matches the query's chars: 2 here, 3 for the three-char query, 6 for
		// the six Latin letters.
		int n = SearchDialog.getsearchnum("인민".toCharArray(), 2, SearchDialog.szSearchHdx, SearchDialog.szSearchPdx, SearchDialog.szSearchIdx);
		String[] rows = SearchDialog.getsearchresults(0, SearchDialog.szIndexIdx, SearchDialog.szIndexDat);
		assertEquals(n, rows.length);
		assertTrue(n > 10);
		assertTrue(String.join("\n", rows).contains("[0051]&&#1_2>"));
		assertTrue(String.join("\n", rows).contains("인민대중중심의 사회[5437]&&#4"));
		// A repeat that the text never holds gives 0 hits, so the chars are matched in sequence.
		assertEquals(0, SearchDialog.getsearchnum("인민민".toCharArray(), 3, SearchDialog.szSearchHdx, SearchDialog.szSearchPdx, SearchDialog.szSearchIdx));
		assertEquals(2, SearchDialog.getsearchnum("people".toCharArray(), 6, SearchDialog.szSearchHdx, SearchDialog.szSearchPdx, SearchDialog.szSearchIdx));
		SearchDialog.freesearch();

		// 250 items on a card the test writes: the results come a hundred at a time
		StringBuilder books = new StringBuilder();
		for(int i = 0; i < 250; i++)
			books.append(String.format("@ %04d 3 %d 제목%d | 부제\n가나 %d 다라\n", i, i / 100 + 1, i, i));
		String dir = Host.card(tmp.getRoot(), books.toString(), "도움\n");
		SearchDialog.getrootnodenums(dir + "JSearch.hdx");
		assertEquals(250, SearchDialog.getsearchnum("가나".toCharArray(), 2, dir + "JSearch.hdx", dir + "JSearch.pdx", dir + "JSearch.idx"));
		// Pages start at the index given: from 100 a full hundred, from 200 only the 50 left of
		// 250.
		assertEquals(100, SearchDialog.getsearchresults(100, dir + "JIndex.idx", dir + "JIndex.jat").length);
		rows = SearchDialog.getsearchresults(200, dir + "JIndex.idx", dir + "JIndex.jat");
		assertEquals(50, rows.length);
		assertEquals("제목200[0200]&&#3_3>부제", rows[0]);
		// The five-char query runs through one item's number into the next word, and only item 123
		// has it.
		assertEquals(1, SearchDialog.getsearchnum("나123다".toCharArray(), 5, dir + "JSearch.hdx", dir + "JSearch.pdx", dir + "JSearch.idx"));
		SearchDialog.freesearch();
	}
}
