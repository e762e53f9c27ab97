/*
 * Supplies the fake device the tests run against: one shared 1024x768 bitmap that every
 * SurfaceView draws into, media info for the flip sound, a clock pump and synthetic touches.
 * Almost every helper ends in pump, so animations and posted work advance between events. start,
 * titleList and read chain launch and nextStarted to walk from the splash to the reader. The
 * screen is static, so it keeps whatever the last test drew until something draws over it.
 */
package com.calvonor.juchebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The host's part (the phone), for the tests and the start example: a screen that SurfaceViews
 * draw on (Robolectric's own gives them no canvas), the flip sound's media info, a clock that
 * moves while the app's frame loops run, and fingers.
 */
public class Host
{
	/**
	 * Its size fixes the coordinate space the tests touch and read pixels from.
	 */
	public static final Bitmap screen = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);

	/** A SurfaceView's surface is the screen; it is created and sized once the view is attached. */
	@Implements(SurfaceView.class)
	public static class ScreenSurfaceView extends ShadowSurfaceView
	{
		@RealObject SurfaceView view;
		/**
		 * Filled through the holder and fired once by the task that onAttachedToWindow posts.
		 */
		final ArrayList<SurfaceHolder.Callback> callbacks = new ArrayList<SurfaceHolder.Callback>();
		final SurfaceHolder holder = new SurfaceHolder() {
			public void addCallback(Callback c) { callbacks.add(c); }
			public void removeCallback(Callback c) { callbacks.remove(c); }
			public boolean isCreating() { return false; }
			public void setType(int type) {}
			public void setFixedSize(int w, int h) {}
			public void setSizeFromLayout() {}
			public void setFormat(int format) {}
			public void setKeepScreenOn(boolean on) {}
			// Each lock returns a fresh Canvas on the shared screen and unlock does nothing, so
			// drawing lands on the screen at once with no double buffering.
			public Canvas lockCanvas() { return new Canvas(screen); }
			public Canvas lockCanvas(Rect dirty) { return new Canvas(screen); }
			public void unlockCanvasAndPost(Canvas canvas) {}
			public Rect getSurfaceFrame() { return new Rect(0, 0, screen.getWidth(), screen.getHeight()); }
			public Surface getSurface() { return null; }
		};

		@Implementation
		protected SurfaceHolder getHolder()
		{
			return holder;
		}

		@Implementation
		protected void onAttachedToWindow()
		{
			// Posted rather than run at once, so the view finishes attaching first; the list is
			// copied so a callback that adds or removes callbacks cannot disturb the loop.
			view.post(() -> {
				for(SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(callbacks))
				{
					c.surfaceCreated(holder);
					c.surfaceChanged(holder, 0, screen.getWidth(), screen.getHeight());
				}
			});
		}
	}

	/** Registers what the host's media player knows of the flip sound. */
	public static void setUp()
	{
		// MediaInfo(250, 0) gives the flip sound a 250 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.calvonor.juchebook/" + R.raw.flip),
				new ShadowMediaPlayer.MediaInfo(250, 0));
	}

	/** Lets ms of time pass on the main thread, frame by frame, and background threads run. */
	public static void pump(long ms)
	{
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Steps are 10 ms, and ms rounds up: 1300 gives 130 steps, 15 gives two. Each step runs at
		// most four ready main-thread tasks, so work posted faster than that falls behind the
		// clock. The 1 ms real sleep lets background threads run.
		for(long t = 0; t < ms; t += 10)
		{
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			for(int i = 0; i < 4 && !looper.isIdle(); i++)
				looper.runOneTask();
			try
			{
				Thread.sleep(1);
			}
			catch(InterruptedException e)
			{
			}
		}
	}

	/** Pumps until the activity has started another one (at most ms), and returns its intent. */
	public static Intent nextStarted(Activity activity, long ms)
	{
		// Checks before each 50 ms pump, so ms=500 allows ten checks; getNextStartedActivity
		// removes the intent it returns, so a later call sees only newer starts.
		for(long t = 0; t < ms; t += 50)
		{
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if(intent != null)
				return intent;
			pump(50);
		}
		return null;
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent)
	{
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		// Lets posted work, such as the surface callbacks, run before the activity is handed back.
		pump(100);
		return activity;
	}

	/** A finger down at (x, y), moved through the points given, and up at the last. */
	public static void touch(View v, float x, float y, float... moves)
	{
		// Every event carries this down time, and each is followed by a 20 ms pump, so a drag with
		// two move points takes 80 ms of clock.
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		pump(20);
		// An odd trailing coordinate is ignored; the up lands at the last move, or at the down
		// point when there are no moves.
		for(int i = 0; i + 1 < moves.length; i += 2)
		{
			v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, moves[i], moves[i + 1], 0));
			pump(20);
			x = moves[i];
			y = moves[i + 1];
		}
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		pump(20);
	}

	/** The start, once: the splash scans the card and the contents screen loads the engines. */
	public static ContentsActivity start()
	{
		setUp();
		LogoActivity logo = launch(LogoActivity.class, null);
		// If the splash starts nothing within 6000 ms, launch is given a null intent.
		return launch(ContentsActivity.class, nextStarted(logo, 6000));
	}

	/** The title list of a volume, as the shelf (or the contents screen) opens it. */
	public static TitleListActivity titleList(int content, int index)
	{
		setUp();
		if(!DataManager.bBookDataExist)
			start();
		// Content and Index are put as shorts, so the activity must read them as shorts.
		Intent intent = new Intent().putExtra("Index", (short)index).putExtra("Content", (short)content);
		return launch(TitleListActivity.class, intent.setClassName("com.calvonor.juchebook", TitleListActivity.class.getName()));
	}

	/** Opens the reader on row (an item's) of the title list. */
	public static BookActivity read(TitleListActivity titles, int row)
	{
		ArrayList<iTextView> rows = new ArrayList<iTextView>();
		// iTextViews without bmpBackSel are skipped, so row counts only those that have one, in
		// depth-first view order.
		for(iTextView v : find(titles.getWindow().getDecorView(), iTextView.class, new ArrayList<iTextView>()))
			if(v.bmpBackSel != null)
				rows.add(v);
		touch(rows.get(row), 512, 10);
		return launch(BookActivity.class, nextStarted(titles, 5000));
	}

	public static <T extends View> ArrayList<T> find(View root, Class<T> cls, ArrayList<T> out)
	{
		if(cls.isInstance(root))
			out.add(cls.cast(root));
		if(root instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)root).getChildCount(); i++)
				find(((ViewGroup)root).getChildAt(i), cls, out);
		return out;
	}

	/** Screen pixels of a colour in a rectangle. */
	public static int count(int color, int l, int t, int r, int b)
	{
		int n = 0;
		// Bounds are half-open, so (0, 0, 1024, 768) covers the whole screen; colours must match
		// exactly.
		for(int y = t; y < b; y++)
			for(int x = l; x < r; x++)
				if(screen.getPixel(x, y) == color)
					n++;
		return n;
	}

	/** Makes a card in root from the books and help text given (stubs/makecard.py); returns its JucheBook folder. */
	public static String card(File root, String books, String help) throws Exception
	{
		File src = new File(root, "src"), card = new File(root, "card");
		src.mkdirs();
		Files.write(new File(src, "books.txt").toPath(), books.getBytes("UTF-8"));
		Files.write(new File(src, "help.txt").toPath(), help.getBytes("UTF-8"));
		// Runs the script relative to the working directory, sharing the test's output streams; a
		// non-zero exit fails the test. The returned path ends in a slash so file names can be
		// appended to it.
		if(new ProcessBuilder("python3", "stubs/makecard.py", src.getPath(), card.getPath()).inheritIO().start().waitFor() != 0)
			throw new IllegalStateException("makecard.py failed");
		return card + "/JucheBook/";
	}

	/** Runs action after ms unless interrupted first: a limit that makes a hang fail instead of stall. */
	public static Thread limit(long ms, Runnable action)
	{
		// The action runs on this thread only if the sleep ends without an interrupt; the caller
		// interrupts it once the guarded call has returned.
		Thread limit = new Thread(() -> {
			try
			{
				Thread.sleep(ms);
				action.run();
			}
			catch(InterruptedException e)
			{
			}
		});
		limit.start();
		return limit;
	}

	public static View child(Activity activity, int layoutId, int index)
	{
		// Indexes the layout's children directly, so the tests' numbers (0, 16, 17) depend on the
		// layout's child order.
		return ((ViewGroup)activity.findViewById(layoutId)).getChildAt(index);
	}
}
