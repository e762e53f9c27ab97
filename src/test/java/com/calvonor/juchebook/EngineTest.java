package com.calvonor.juchebook;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** The text engine's rules, on a card the test writes. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	String index, data;

	/**
	 * Forty repeats give many full rows, and the run of 300 dots has no space, so breaks must fall
	 * inside it.
	 */
	static final String TEXT = "</C></F01>제목\r\n</N></F02>날자\r\n</F00>"
			+ "하나 둘 셋 넷 다섯 여섯 일곱 여덟 아홉 열. ".repeat(40) + "\r\n"
			+ ".".repeat(300) + "\r\n</F04>끝\ufeff.\r\n";

	@Before
	public void card() throws Exception
	{
		Host.start();
		byte[] text = TEXT.getBytes(StandardCharsets.UTF_8);
		index = tmp.getRoot() + "/JBook.jdx";
		data = tmp.getRoot() + "/JBook.jat";
		// The first item's size field is TEXT's UTF-8 byte length, not its char count; the 0008
		// line is on another volume.
		write(index, "-\t2\t7\t머리\n0007\t2\t7\t0\t" + text.length + "\t제목\t부제\n0008\t2\t8\t0\t1\t다른\t\n");
		try(FileOutputStream out = new FileOutputStream(data))
		{
			out.write(text);
		}
		DataManager.loadtext((short)7, index, data, false);
	}

	static void write(String path, String text) throws Exception
	{
		try(FileOutputStream out = new FileOutputStream(path))
		{
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	static char[] row(int r, short[] w, byte[] l, byte[] h)
	{
		// Results come back through one-element arrays: w the width, l the length in chars, h the
		// height.
		return DataManager.exportrow(w, l, h, r, false);
	}

	@Test
	public void rowsStayWithinWidthAndLengthAndKeepMarkupWhole()
	{
		for(short width : new short[] {824, 4000})
		{
			int rows = DataManager.ordertext(width, (short)600, 28, false, new short[1]);
			int positions = 0;
			for(int r = 0; r < rows; r++)
			{
				short[] w = new short[1];
				byte[] l = new byte[1], h = new byte[1];
				String s = new String(row(r, w, l, h), 0, l[0]);
				// Every row fits the width and holds 1..127 chars, the range a byte length can
				// hold.
				assertTrue(w[0] <= width && l[0] > 0 && l[0] <= 127);
				// Read in order, the rows rebuild TEXT exactly, because positions advance by each
				// row's length.
				assertEquals(TEXT.substring(positions, positions + l[0]), s);
				// The first pattern catches a row ending in part of a tag such as "</F0"; the
				// second catches a row starting with a tag's tail such as "01>".
				assertFalse("markup cut: " + s, s.matches("(?s).*<(/([CNFP]\\d?)?)?") || s.matches("(?s)^[CNFP0-9]*>.*"));
				positions += l[0];
			}
			assertEquals(TEXT.length(), positions);
		}
		// past the last row an empty one
		byte[] l = new byte[1];
		// A row far past the end comes back with length 0.
		row(10000, new short[1], l, new byte[1]);
		assertEquals(0, l[0]);
	}

	@Test
	public void pagesTakeRowsUpToTheHeightAndPositionsMapBack()
	{
		short[] pages = new short[1];
		int rows = DataManager.ordertext((short)824, (short)300, 28, false, pages);
		assertTrue(pages[0] > 3);
		for(short p = 1; p <= pages[0]; p++)
		{
			int first = DataManager.getrowfrompage(p, new int[1], new boolean[1]);
			int next = p < pages[0] ? DataManager.getrowfrompage((short)(p + 1), new int[1], new boolean[1]) : rows;
			int height = 0;
			for(int r = first; r < next; r++)
			{
				byte[] h = new byte[1];
				row(r, new short[1], new byte[1], h);
				height += h[0];
			}
			byte[] h = new byte[1];
			row(next, new short[1], new byte[1], h);
			// A page is full: its rows fit in 300, and the next row would overflow unless the page
			// is the last one.
			assertTrue(height <= 300 && (next == rows || height + h[0] > 300));
			int pos = DataManager.getposfrompage(p);
			assertEquals(p, DataManager.getpagefrompos(pos));
			byte[] add = new byte[1];
			int nextPos = DataManager.getnextpagecodepos(p, add);
			assertEquals(p < pages[0] ? DataManager.getposfrompage((short)(p + 1)) : TEXT.length(), nextPos);
			// Page p covers the positions from getposfrompage(p) up to nextPos - 1.
			assertEquals(p, DataManager.getpagefrompos(nextPos - 1));
		}
		// the font and the paragraph start of a page's first row
		int[] font = new int[1];
		boolean[] indent = new boolean[1];
		// Page 1 starts at row 0 at a paragraph start; page 2 begins inside a paragraph, in font
		// 0.
		assertEquals(0, DataManager.getrowfrompage((short)1, font, indent));
		assertTrue(indent[0]);
		DataManager.getrowfrompage((short)2, font, indent);
		assertEquals(0, font[0]);
		assertFalse(indent[0]);
	}

	@Test
	public void justificationFillsTheWidthExceptOnLastCentredAndRightRows()
	{
		int rows = DataManager.ordertext((short)824, (short)600, 28, false, new short[1]);
		short[] common = new short[1], remain = new short[1];
		// centred, right-aligned: nothing to spread
		for(int r = 0; r < 2; r++)
		{
			DataManager.calcrowjustify(r, (short)824, common, remain, false);
			assertEquals(0, common[0] + remain[0]);
		}
		int justified = 0;
		for(int r = 2; r < rows; r++)
		{
			short[] w = new short[1];
			byte[] l = new byte[1];
			String s = new String(row(r, w, l, new byte[1]), 0, l[0]);
			int jpos = DataManager.calcrowjustify(r, (short)800, common, remain, false);
			// The last row of a paragraph is not spread.
			if(s.endsWith("\r\n"))
			{
				assertEquals(0, common[0] + remain[0]);
				continue;
			}
			// the gaps follow each char from the first visible one to the one before the last
			String plain = s.replaceAll("</F\\d\\d>", "").stripTrailing();
			int gaps = plain.length() - 1;
			assertEquals(s.indexOf(plain.charAt(0)), jpos);
			assertEquals(800, w[0] + gaps * common[0] + remain[0]);
			justified++;
		}
		assertTrue(justified > 3);
	}

	@Test
	public void voiceStretchesLeaveMarkupOutAndEndWithTheText()
	{
		int[] ret = new int[1];
		int pos = 0, stretches = 0;
		StringBuilder spoken = new StringBuilder();
		while(true)
		{
			char[] text = DataManager.getvoicetext(pos, ret);
			// ret[0] holds the positions consumed, or -1 past the end.
			if(ret[0] == -1)
				break;
			if(text != null)
			{
				String s = new String(text);
				assertFalse(s.contains("</") || s.contains("\r") || s.contains("\n") || s.contains("\ufeff"));
				spoken.append(s);
				stretches++;
			}
			pos += ret[0];
		}
		assertEquals(TEXT.length(), pos);
		assertTrue(stretches > 40);
		// The title and date are joined with their markup and line ends dropped.
		assertTrue(spoken.toString().startsWith("제목날자하나 둘 셋"));
		// a stretch that holds nothing to speak covers its positions and gives null
		int crlf = TEXT.indexOf("\r\n</F04>");
		assertNull(DataManager.getvoicetext(crlf, ret));
		assertEquals(2, ret[0]);
		assertEquals("끝.", new String(DataManager.getvoicetext(crlf + 2, ret)));
		// positions for spoken chars pass over markup
		assertEquals(10 + 2, DataManager.getrealcharnums(0, 2));
	}

	@Test
	public void titlesListTheItemsVolumeAsTheTitleListParsesThem()
	{
		String[] titles = DataManager.gettitles();
		// Only items on the loaded item's volume are listed, so 0008 is left out.
		assertArrayEquals(new String[] {"머리", "제목[0007]&&#2_7>부제"}, titles);
		assertEquals(0, DataManager.loadtext((short)7, index, data, false));
		DataManager.savepos((short)7, 120, index);
		DataManager.savepos((short)8, 3, index);
		// A new load returns 0; after savepos it returns 120, and saving another item does not
		// change it.
		assertEquals(120, DataManager.loadtext((short)7, index, data, false));
		assertTrue(new File(index + ".pos").isFile());
	}
}
