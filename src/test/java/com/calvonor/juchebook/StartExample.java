/*
 * Launches LogoActivity under Robolectric after Host.setUp() and takes the intent it starts next
 * from Host.nextStarted. It then prints the presence flags and paths that DataManager holds for
 * each kind of data, and the next screen's class. When an intent was started, it builds
 * ContentsActivity from that intent and reports whether the activity is finishing.
 */
package com.calvonor.juchebook;


import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches LogoActivity on the host with the stand-ins on PATH, lets the
 * splash run out, and prints what it found on the card and the screen it opens next.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void start()
	{
		Host.setUp();
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		// A null result means no screen was started; the lines below print it as none and skip
		// building ContentsActivity.
		Intent next = Host.nextStarted(logo, 6000);
		System.out.println("book data:        " + DataManager.bBookDataExist + "  " + DataManager.szDicData);
		System.out.println("help data:        " + DataManager.bHelpDataExist + "  " + DataManager.szHelpData);
		System.out.println("search data:      " + DataManager.bSearchDataExist);
		System.out.println("read-aloud data:  " + DataManager.bTTS_DBExist);
		System.out.println("dictionary data:  " + DataManager.bSamhungExist + "  " + DataManager.szSamhungData);
		System.out.println("next screen:      " + (next == null ? "none" : next.getComponent().getClassName()));
		if(next != null)
		{
			// The screen is built from the captured intent, so it receives whatever extras
			// LogoActivity put there.
			ContentsActivity contents = Robolectric.buildActivity(ContentsActivity.class, next).setup().get();
			System.out.println("contents screen:  " + (contents.isFinishing() ? "closed" : "up"));
		}
	}
}
