/*
 * Tests read-aloud in the reader. Toolbar button 2 starts, pauses and resumes speech, and the
 * tests wait on BookActivity's voice position and flags by pumping Host's clock in 100 ms steps.
 * Speech runs on the static BookActivity.mTTS and its AudioPlayer, shared by every reader. The
 * tests reach their fields by reflection to catch a callback queued at the moment of a stop. They
 * also cap back with a timer thread that releases the callbacks still owed. The underline is
 * measured as strongly red pixels on the shared screen.
 */
package com.calvonor.juchebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;

import com.calvonor.speechsynth.AudioPlayer;
import com.calvonor.speechsynth.TTSSynthesis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Read-aloud in the reader, through the speech engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest
{
	static void soundButton(BookActivity book)
	{
		ReaderTest.toolbarButton(book, 2);
	}

	static int voicePos(BookActivity book)
	{
		// Compared with getposfrompage values, so it is measured in the same text positions.
		return ReflectionHelpers.<Integer>getField(book, "m_voiceCurPos");
	}

	/** Pumps until the condition holds, at most about ms of the host's time. */
	static boolean until(java.util.function.BooleanSupplier done, long ms)
	{
		// Checks before each pump and once more after, so a condition already true costs no time;
		// ms=20000 allows 200 pumps.
		for(long t = 0; t < ms && !done.getAsBoolean(); t += 100)
			Host.pump(100);
		return done.getAsBoolean();
	}

	/** The reader on the first item of collection 3, at its start. */
	static BookActivity open()
	{
		new File(DataManager.szDicIndex + ".pos").delete();
		return Host.read(Host.titleList(3, 5437), 0);
	}

	/** Red pixels of the underline. */
	static int underline()
	{
		int n = 0;
		// Skips the top 100 rows; a pixel counts when red exceeds green by more than 80, which no
		// grey pixel does, since its channels are equal.
		for(int y = 100; y < 768; y++)
			for(int x = 0; x < 1024; x++)
			{
				int c = Host.screen.getPixel(x, y);
				if(Color.red(c) - Color.green(c) > 80)
					n++;
			}
		return n;
	}

	@Test
	public void speechUnderlinesAsItGoesAndTurnsThePagesToTheEnd()
	{
		BookActivity book = open();
		soundButton(book);
		assertTrue(ReflectionHelpers.<Boolean>getField(book, "bVoicePlay"));
		// The order matters: first the position passes 20 with an underline drawn, then page 2
		// turns by itself, then playing ends on the last page.
		assertTrue(until(() -> voicePos(book) > 20, 20000));
		assertTrue(underline() > 50);
		int pages = book.m_Pages;
		assertTrue(pages > 1);
		assertTrue(until(() -> book.m_PageCurrent == 2, 60000));
		assertTrue(until(() -> !ReflectionHelpers.<Boolean>getField(book, "bVoicePlay"), 120000));
		assertEquals(pages, book.m_PageCurrent);
	}

	@Test
	public void pauseKeepsThePlaceAndAHandTurnSpeaksFromTheNewPage()
	{
		BookActivity book = open();
		soundButton(book);
		assertTrue(until(() -> voicePos(book) > 10, 20000));
		// The second press pauses; after 500 ms of settling, 2 s more must leave the position
		// unchanged.
		soundButton(book);
		assertTrue(ReflectionHelpers.<Boolean>getField(book, "bVoicePause"));
		Host.pump(500);
		int paused = voicePos(book);
		Host.pump(2000);
		assertEquals(paused, voicePos(book));
		soundButton(book);
		assertTrue(until(() -> voicePos(book) > paused, 20000));
		// Resuming must continue close to the paused place, within 20 positions.
		assertTrue(voicePos(book) < paused + 20);

		// A hand turn while speaking must move speech past page 2's start and keep playing.
		ReaderTest.tap(book, 900);
		assertEquals(2, book.m_PageCurrent);
		int page2 = DataManager.getposfrompage((short)2);
		assertTrue(until(() -> voicePos(book) > page2, 20000));
		assertTrue(ReflectionHelpers.<Boolean>getField(book, "bVoicePlay"));
		book.onBackPressed();
	}

	/** The reader, reading and then paused. */
	static BookActivity paused()
	{
		BookActivity book = open();
		soundButton(book);
		assertTrue(until(() -> voicePos(book) > 10, 20000));
		soundButton(book);
		Host.pump(500);
		return book;
	}

	/** Back, which must return within 5 s. */
	static void backAtOnce(BookActivity book)
	{
		AudioPlayer player = ReflectionHelpers.getField(BookActivity.mTTS, "playerInstance");
		// Past the limit the callbacks still owed are let go, so a hang fails instead of stalling.
		Thread limit = Host.limit(10000, () -> player.mpsAudio_nTTSCallback = 0);
		// Measured on the wall clock: the limit fires at 10 s, twice the 5 s allowed, so a hang
		// fails this assertion after the limit releases it.
		long start = System.currentTimeMillis();
		book.onBackPressed();
		// Stops the limit from firing once back has returned.
		limit.interrupt();
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertTrue(book.isFinishing());
	}

	@Test
	public void backWhilePausedLeavesTheReaderAtOnce()
	{
		backAtOnce(paused());
	}

	/**
	 * Reads on, then holds the main looper still until the engine's next callback is queued; with
	 * voiceEnd, the one after the voice's last piece.
	 */
	static void callbackQueued(BookActivity book, boolean voiceEnd) throws InterruptedException
	{
		TTSSynthesis tts = BookActivity.mTTS;
		AudioPlayer player = ReflectionHelpers.getField(tts, "playerInstance");
		// Pumps in 10 ms steps, up to 3000, until the engine plays and, with voiceEnd, prevEnd
		// sits on playText's last char. Then it sleeps in real time without pumping, so the main
		// looper stays still while the player thread sets mpsAudio_bTTSCall.
		for(int t = 0; t < 3000 && !(tts.gbPlay && (!voiceEnd || ReflectionHelpers.<Integer>getField(book, "prevEnd")
				== ReflectionHelpers.<String>getField(tts, "playText").length() - 1)); t++)
			Host.pump(10);
		for(int t = 0; t < 50 && !player.mpsAudio_bTTSCall; t++)
			Thread.sleep(10);
		assertTrue(player.mpsAudio_bTTSCall);
	}

	/** A late callback at a voice's end would start the next sentence; elsewhere, draw on a freed page. */
	@Test
	public void aStopWithACallbackQueuedEndsTheVoice() throws InterruptedException
	{
		BookActivity book = open();
		soundButton(book);
		assertTrue(until(() -> voicePos(book) > 10, 20000));
		callbackQueued(book, true);
		// With the callback held, the page-number button stops the voice; after the 2 s pump
		// playing must be off.
		Host.touch(ReaderTest.toolbar(book).getChildAt(0), 5, 5);
		Host.pump(2000);
		assertFalse(BookActivity.mTTS.gbPlay);
		Host.touch(ShadowDialog.getLatestDialog().findViewById(R.id.NumLayout), 5, 5);
		backAtOnce(book);

		BookActivity again = open();
		soundButton(again);
		assertTrue(until(() -> voicePos(again) > 10, 20000));
		callbackQueued(again, false);
		// Back while a mid-voice callback is queued; that callback then runs during the pump,
		// after the reader has gone.
		again.onBackPressed();
		Host.pump(2000);
		assertFalse(BookActivity.mTTS.gbPlay);
	}

	@Test
	public void aPageJumpWhilePausedReadsTheNewPage()
	{
		BookActivity book = paused();
		ReaderTest.toolbarButton(book, 0);
		Dialog dlg = ShadowDialog.getLatestDialog();
		// Up from page 1 while paused gives page 2; resuming must speak past page 2's start and
		// underline there.
		Host.touch(dlg.findViewById(R.id.NumUp), 5, 5);
		Host.touch(dlg.findViewById(R.id.NumBg), 5, 5);
		assertEquals(2, book.m_PageCurrent);
		soundButton(book);
		int page2 = DataManager.getposfrompage((short)2);
		assertTrue(until(() -> voicePos(book) > page2, 20000));
		assertTrue(underline() > 50);
		book.onBackPressed();
	}

	@Test
	public void aStretchWithNothingToSpeakIsSkippedAndNoVoiceDataSaysSo()
	{
		BookActivity book = open();
		// Play is set directly, without the button, so playVoice starts at a position the test
		// chooses.
		ReflectionHelpers.setField(book, "bVoicePlay", true);
		// Starts 10 past the length of the text from 0; m_voiceNextPos must end more than 2 beyond
		// it, and speech must then pass it.
		int crlf = DataManager.getvoicetext(0, new int[1]).length + 10;
		book.m_voiceNextPos = crlf;
		book.playVoice(crlf);
		assertTrue(book.m_voiceNextPos > crlf + 2);
		assertTrue(until(() -> voicePos(book) > crlf, 20000));
		// Stops the engine directly so no speech runs on into the no-data check.
		BookActivity.mTTS.SynthTTSStop();

		// With the TTS data flag cleared, the sound button must show an alert instead of reading.
		DataManager.bTTS_DBExist = false;
		try
		{
			soundButton(open());
			assertEquals("랑독자료가 없습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		finally
		{
			DataManager.bTTS_DBExist = true;
		}
	}
}
