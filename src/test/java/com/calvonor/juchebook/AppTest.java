/*
 * Robolectric tests of the app's start and top screens, driven through the Host helper and the
 * stub files under stubs. The first test strips the card prefix from every data path, so that the
 * splash screen must find the card again within a time limit. The second calls SecTFManager
 * directly and checks its mount against the real mount command's table. The rest start
 * ContentsActivity, touch its children, and read the intents and dialogs that follow.
 */
package com.calvonor.juchebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.calvonor.search.SearchDialog;
import com.calvonor.speechsynth.TTSSynthesis;
import com.calvonor.tfmanager.SecTFManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The start, the contents screen, the volume shelf and the secure TF card. */
@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String message()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void splashFindsEveryDataSetOnTheCardAndOpensTheContents() throws Exception
	{
		// as on a phone just started: no path yet holds the card's mount
		String card = new File("stubs/mnt/sdcard").getAbsolutePath();
		// Cleared so that only the splash screen's search can set the flags again.
		DataManager.bBookDataExist = DataManager.bHelpDataExist = DataManager.bSearchDataExist = false;
		DataManager.bTTS_DBExist = DataManager.bSamhungExist = false;
		// Removing the card prefix leaves each path relative; the assertions below expect the
		// splash screen to put card + "/JucheBook/JBook.jat" back.
		DataManager.szDicData = DataManager.szDicData.replace(card, "");
		DataManager.szDicIndex = DataManager.szDicIndex.replace(card, "");
		DataManager.szHelpData = DataManager.szHelpData.replace(card, "");
		DataManager.szHelpIndex = DataManager.szHelpIndex.replace(card, "");
		DataManager.szSamhungData = DataManager.szSamhungData.replace(card, "");
		SearchDialog.szIndexDat = SearchDialog.szIndexDat.replace(card, "");
		SearchDialog.szIndexIdx = SearchDialog.szIndexIdx.replace(card, "");
		SearchDialog.szSearchHdx = SearchDialog.szSearchHdx.replace(card, "");
		SearchDialog.szSearchIdx = SearchDialog.szSearchIdx.replace(card, "");
		SearchDialog.szSearchPdx = SearchDialog.szSearchPdx.replace(card, "");
		TTSSynthesis.strDBDir = TTSSynthesis.strDBDir.replace(card, "");
		TTSSynthesis.strTemp1 = TTSSynthesis.strTemp1.replace(card, "");
		TTSSynthesis.strTemp2 = TTSSynthesis.strTemp2.replace(card, "");
		Host.setUp();
		// with more mounts than the pipe holds, the table is read whole (past the limit, mount is let go)
		File mounts = new File("stubs/state/mounts");
		mounts.getParentFile().mkdirs();
		// The original mount table is kept and written back in the finally block.
		byte[] kept = mounts.exists() ? Files.readAllBytes(mounts.toPath()) : new byte[0];
		StringBuilder many = new StringBuilder(new String(kept));
		// Adds 1500 extra mount lines under the temp folder.
		for(int i = 0; i < 1500; i++)
			many.append(tmp.getRoot() + "/mnt/" + i + "\n");
		Files.write(mounts.toPath(), many.toString().getBytes());
		// The action destroys any process whose command line contains stubs/bin/mount;
		// limit.interrupt in the finally block stops this.
		Thread limit = Host.limit(15000, () -> ProcessHandle.allProcesses()
				.filter(p -> p.info().commandLine().orElse("").contains("stubs/bin/mount")).forEach(ProcessHandle::destroy));
		long start = System.currentTimeMillis();
		LogoActivity logo;
		try
		{
			logo = Host.launch(LogoActivity.class, null);
		}
		finally
		{
			limit.interrupt();
			Files.write(mounts.toPath(), kept);
		}
		// The 10 s bound lies below the 15 s limit, so the launch has to end by itself, not by a
		// killed mount.
		assertTrue(System.currentTimeMillis() - start < 10000);
		Intent next = Host.nextStarted(logo, 6000);

		assertEquals(ContentsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(logo.isFinishing());
		assertTrue(DataManager.bBookDataExist && DataManager.bHelpDataExist && DataManager.bSearchDataExist);
		assertTrue(DataManager.bTTS_DBExist && DataManager.bSamhungExist);
		assertEquals(card + "/JucheBook/JBook.jat", DataManager.szDicData);
		assertTrue(new File(SearchDialog.szSearchHdx).isFile());
		assertTrue(new File(TTSSynthesis.strDBDir).isDirectory());
		assertNotNull(DataManager.tfManager);
	}

	@Test
	public void secureCardMountsThroughMldAndShowsInTheMountTable() throws Exception
	{
		File image = tmp.newFolder("image");
		String dir = tmp.getRoot() + "/mnt/sectf";
		SecTFManager tf = new SecTFManager();

		// On success mount_sectf returns the directory, the mount shows as vfat, and umount_sectf
		// returns 0 and removes the directory.
		assertEquals(dir, tf.mount_sectf(image.getPath(), dir));
		assertTrue(new File(dir).isDirectory());
		assertTrue(mountTable().contains(dir + " type vfat"));
		assertEquals(0, tf.umount_sectf());
		assertFalse(new File(dir).exists());
		assertFalse(mountTable().contains(dir));

		// A missing image gives null and error code 2.
		assertNull(tf.mount_sectf(tmp.getRoot() + "/none", dir));
		assertEquals(2, tf.getErrorCode());

		// a tool that writes more to its error stream than the pipe holds is read to its end
		Method exec = SecTFManager.class.getDeclaredMethod("rootexec", String[].class);
		exec.setAccessible(true);
		String[] tool = {"sh", "-c", "head -c 100000 /dev/zero | tr '\\0' x >&2; echo MOUNT_ERR:5"};
		// The FutureTask's 10 s timeout turns a hang into a failure.
		FutureTask<Object> run = new FutureTask<Object>(() -> exec.invoke(null, (Object)tool));
		new Thread(run).start();
		assertTrue(((String)run.get(10, TimeUnit.SECONDS)).endsWith("MOUNT_ERR:5\n"));
	}

	static String mountTable() throws Exception
	{
		Process p = new ProcessBuilder("mount").start();
		return new String(p.getInputStream().readAllBytes());
	}

	@Test
	public void collectionOpensItsShelfAndAVolumeItsTitleList()
	{
		ContentsActivity contents = Host.start();
		// Children sit at twice the collection number: child 2 is collection 1, as the Content
		// extra shows, and child 6 is collection 3.
		Host.touch(Host.child(contents, R.id.ContentsRelative, 2), 20, 20);
		Intent next = Host.nextStarted(contents, 2000);
		assertEquals(1, next.getShortExtra("Content", (short)-1));

		VolumeSelectActivity shelf = Host.launch(VolumeSelectActivity.class, next);
		ArrayList<iVolumeLayout> covers = new ArrayList<iVolumeLayout>();
		// The covers appear later, so this polls for up to 100 rounds of 100 ms.
		for(int t = 0; t < 100 && covers.isEmpty(); t++)
		{
			Host.pump(100);
			Host.find(shelf.getWindow().getDecorView(), iVolumeLayout.class, covers);
		}
		// There is one cover for each volume counted in VOLUME[1].
		assertEquals(DataManager.VOLUME[1], covers.size());
		Host.touch(covers.get(1), 10, 10);
		next = Host.nextStarted(shelf, 1000);
		assertEquals(TitleListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(DataManager.DIC_ARRAY[1][1], next.getShortExtra("Index", (short)-1));

		// collection 3 has one volume: its title list opens at once
		contents = Host.start();
		Host.touch(Host.child(contents, R.id.ContentsRelative, 6), 20, 20);
		next = Host.nextStarted(contents, 2000);
		assertEquals(TitleListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(5437, next.getShortExtra("Index", (short)-1));
	}

	@Test
	public void collectionsFiveToSevenAreNotReadyAndBackAsksBeforeQuitting() throws Exception
	{
		ContentsActivity contents = Host.start();
		for(int c = 5; c <= 7; c++)
		{
			// Collections 5..7 only raise the alert and start no activity.
			Host.touch(Host.child(contents, R.id.ContentsRelative, c * 2), 20, 20);
			assertEquals("미안하지만 아직 자료가 준비되지 않았습니다.", message());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			assertNull(shadowOf(contents).getNextStartedActivity());
		}

		File image = tmp.newFolder("image");
		String dir = tmp.getRoot() + "/mnt/sectf";
		// A card is mounted so that quitting can be seen to unmount it: after the positive button,
		// the directory is gone.
		DataManager.tfManager = new SecTFManager();
		DataManager.tfManager.mount_sectf(image.getPath(), dir);
		contents.onBackPressed();
		assertEquals("도서열람을 끝내시겠습니까?", message());
		assertFalse(contents.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.pump(50);
		assertTrue(contents.isFinishing());
		assertFalse(new File(dir).exists());
	}

	@Test
	public void shelfWithoutBookDataSaysSo()
	{
		Host.start();
		// Cleared after Host.start and restored in finally, so the tests after it still see book
		// data.
		DataManager.bBookDataExist = false;
		try
		{
			Intent intent = new Intent().setClassName("com.calvonor.juchebook", VolumeSelectActivity.class.getName());
			Host.launch(VolumeSelectActivity.class, intent.putExtra("Content", (short)0));
			assertEquals("도서자료가 없습니다.", message());
		}
		finally
		{
			DataManager.bBookDataExist = true;
		}
	}
}
