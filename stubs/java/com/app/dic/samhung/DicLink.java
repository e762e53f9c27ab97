/*
 * Stand-in for the outside Samhung dictionary engine (not the engine itself): it reads plain
 * dictionaries from the card's /samhung/dicdata/ folder, one UTF-8 file per kind named in FILES,
 * each line "headword<TAB>text" (README, "Dictionaries"), and answers the look-ups that the
 * reader's dictionary views make.
 */
package com.app.dic.samhung;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

public class DicLink
{
	public static final int DIC_EK = 0;
	public static final int DIC_KE = 1;
	public static final int DIC_RK = 2;
	public static final int DIC_KR = 3;
	public static final int DIC_CK = 4;
	public static final int DIC_KC = 5;
	public static final int DIC_JK = 6;
	public static final int DIC_KJ = 7;
	public static final int DIC_INFO = 8;
	public static final int DIC_KK = 12;
	static final String[] FILES = {"ek.txt", "ke.txt", "rk.txt", "kr.txt", "ck.txt", "kc.txt", "jk.txt", "kj.txt",
			"info.txt", null, null, null, "kk.txt"};

	private ArrayList<String[]>[] dics = null;

	/** Reads every dictionary in the folder; false when it holds none. */
	@SuppressWarnings("unchecked")
	public boolean LoadDic(String folder)
	{
		dics = new ArrayList[FILES.length];
		boolean found = false;
		for(int kind = 0; kind < FILES.length; kind++)
		{
			if(FILES[kind] == null || !new File(folder, FILES[kind]).isFile())
				continue;
			ArrayList<String[]> entries = new ArrayList<String[]>();
			try
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(folder, FILES[kind])), "UTF-8"));
				for(String line = in.readLine(); line != null; line = in.readLine())
				{
					int tab = line.indexOf('\t');
					if(tab > 0)
						entries.add(new String[] {line.substring(0, tab), line.substring(tab + 1)});
				}
				in.close();
			}
			catch(Exception e)
			{
				continue;
			}
			Collections.sort(entries, (a, b) -> a[0].compareTo(b[0]));
			dics[kind] = entries;
			found = true;
		}
		return found;
	}

	public void releaseDB()
	{
		dics = null;
	}

	public int getCount(int kind)
	{
		return (dics == null || dics[kind] == null) ? 0 : dics[kind].size();
	}

	/**
	 * The word's own entry; else the longest headword that begins the word (the stem of a word
	 * with a particle or ending); else the nearest after it (the last one past the end). -1
	 * without entries.
	 */
	public int search(int kind, String word)
	{
		int n = getCount(kind);
		if(n == 0)
			return -1;
		for(int len = word.length(); len > 0; len--)
		{
			String stem = word.substring(0, len);
			int i = lowerBound(kind, stem);
			if(i < n && getKey(kind, i).equals(stem))
				return i;
		}
		return Math.min(lowerBound(kind, word), n - 1);
	}

	/** The first entry whose headword is not before the word. */
	private int lowerBound(int kind, String word)
	{
		int lo = 0, hi = getCount(kind);
		while(lo < hi)
		{
			int mid = (lo + hi) / 2;
			if(dics[kind].get(mid)[0].compareTo(word) < 0)
				lo = mid + 1;
			else
				hi = mid;
		}
		return lo;
	}

	public String getKey(int kind, int index)
	{
		return dics[kind].get(index)[0];
	}

	public String getText(int kind, int index)
	{
		return dics[kind].get(index)[1];
	}
}
