/*
 * Measures each printable ASCII char once, rounded up to whole pixels, and gives every other char
 * TEXT_SIZE. CreateCharWidthTable must run after DataManager.faceChongbong is set and before any
 * getCharWidth call; calls after the first one return at once.
 */
package com.calvonor.samhungdic;

import android.graphics.Paint;

import com.calvonor.juchebook.DataManager;

/**
 * Char widths for the dictionary entry's text, measured once in the Chongbong face at TEXT_SIZE:
 * ' '..'~' as the face draws them, every other char one TEXT_SIZE wide.
 */
public class Samhung
{
	public static final int TEXT_SIZE = 22;
	private static short[] charWidth = null;

	public static void CreateCharWidthTable()
	{
		if(charWidth != null)
			return;
		Paint paint = new Paint();
		paint.setTypeface(DataManager.faceChongbong);
		paint.setTextSize(TEXT_SIZE);
		short[] table = new short[96];
		char[] c = new char[1];
		for(c[0] = ' '; c[0] < 127; c[0]++)
			table[c[0] - ' '] = (short)Math.ceil(paint.measureText(c, 0, 1));
		charWidth = table;
	}

	public static int getCharWidth(char c)
	{
		return (c >= ' ' && c < 127) ? charWidth[c - ' '] : TEXT_SIZE;
	}
}
