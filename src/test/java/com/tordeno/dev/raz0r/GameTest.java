/*
 * Drives the launcher activity through Robolectric and checks what the engine received by reading
 * a log file named by the ENGINE_LOG environment variable. Each test records the log's length
 * before setup and reads back only the text written after it, so earlier tests' calls are skipped.
 * GL callbacks are made by fetching GameView's renderer and calling it directly on the test
 * thread. Touch, key, focus, memory and lifecycle events go straight to the activity's own
 * methods.
 */
package com.tordeno.dev.raz0r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.tordeno.dev.fruitblitzfree.GameActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The game's jobs, through the launcher activity and the engine stand-in (stubs/engine), whose calls land in ENGINE_LOG */
@RunWith(RobolectricTestRunner.class)
public class GameTest
{
	/**
	 * Read when the class loads. If ENGINE_LOG is unset, new File(null) throws a
	 * NullPointerException and no test in the class runs.
	 */
	private static final File ENGINE_LOG = new File(System.getenv("ENGINE_LOG"));

	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private long logStart;

	@Before
	public void startGame()
	{
		// Taken before setup, so the engine calls made while the activity starts are part of what
		// engineCalls returns.
		logStart = ENGINE_LOG.length();
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
	}

	/** What the engine heard since the game started */
	private String engineCalls() throws Exception
	{
		return new String(Files.readAllBytes(ENGINE_LOG.toPath())).substring((int) logStart);
	}

	/** The host's part: Android calls the GL surface's renderer */
	private GLSurfaceView.Renderer renderer()
	{
		// The private GLSurfaceView field holding the renderer that GameView passed to
		// setRenderer.
		return ReflectionHelpers.getField(activity.glView, "mRenderer");
	}

	private boolean key(int keyCode)
	{
		// Sends only the key-down event; the result tells whether the activity consumed the key.
		return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	@Test
	public void startShowsTheGameViewAndStartsTheEngineOnceTheSurfaceHasItsSize() throws Exception
	{
		assertSame(activity.glView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// Setup must already have logged the screen width under the raz0r tag.
		assertTrue(ShadowLog.getLogsForTag("raz0r").toString().contains("Width: "));

		// A surface created before the start does nothing. The first size starts the engine with
		// emulated false at 480 by 800, and the second size is ignored. The frame then gives
		// exactly one gameProcess, as the exact log check below shows.
		renderer().onSurfaceCreated(null, null);
		renderer().onSurfaceChanged(null, 480, 800);
		renderer().onSurfaceChanged(null, 800, 480);
		renderer().onDrawFrame(null);

		assertTrue(activity.started);
		assertEquals("gameStart(false, 480, 800)\ngameProcess()\n", engineCalls());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void theActivityFinishesWhenTheEngineStopsProcessing() throws Exception
	{
		// Starts the engine first; BACK then makes the next frame's gameProcess return false, and
		// GameView turns that into finish().
		renderer().onSurfaceChanged(null, 480, 800);
		key(KeyEvent.KEYCODE_BACK); // the engine stand-in quits on BACK
		renderer().onDrawFrame(null);

		assertTrue(activity.isFinishing());
	}

	@Test
	public void touchesGoToTheEngineWithPointerIdAndPosition() throws Exception
	{
		long now = SystemClock.uptimeMillis();
		// Single-pointer events pass pointer id 0, the action (DOWN 0, UP 1, MOVE 2, CANCEL 3) and
		// the position, in that order, as the log check below expects.
		assertTrue(activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0)));
		activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 15, 25, 0));
		activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 16, 26, 0));
		activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 17, 27, 0));

		// two fingers down, the second (id 7) goes up
		MotionEvent.PointerProperties[] pointers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		pointers[1].id = 7;
		coords[1].x = 30;
		coords[1].y = 40;
		// ACTION_POINTER_UP (6) with pointer index 1 in the index bits. The engine must get id 7
		// and that pointer's coordinates, 30 and 40, not the index 1 or the first pointer's data.
		int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		activity.onTouchEvent(MotionEvent.obtain(now, now, pointerUp, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));

		String calls = engineCalls();
		assertTrue(calls, calls.startsWith("gameSetTouchEvent(0, 0, 10, 20)\ngameSetTouchEvent(0, 2, 15, 25)\n"
				+ "gameSetTouchEvent(0, 1, 16, 26)\ngameSetTouchEvent(0, 3, 17, 27)\n"));
		assertTrue(calls, calls.contains("gameSetTouchEvent(7, 6, 30, 40)\n"));

		// an inactive game takes no touches
		activity.onWindowFocusChanged(false);
		assertFalse(activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0)));
	}

	@Test
	public void backAndMenuGoToTheEngineAndOtherKeysToTheSystem() throws Exception
	{
		assertTrue(key(KeyEvent.KEYCODE_MENU));
		assertTrue(key(KeyEvent.KEYCODE_BACK));
		assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP));

		assertEquals("gameSetHWButtonEvent(82)\ngameSetHWButtonEvent(4)\n", engineCalls());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void losingFocusPausesTheGameAndHoldsGlEventsUntilFocusComesBack() throws Exception
	{
		// The latch and the one-slot array let the task report back from another thread; the array
		// is used because an anonymous class can only capture final locals.
		final CountDownLatch ran = new CountDownLatch(1);
		final Thread[] ranOn = new Thread[1];

		activity.onWindowFocusChanged(false);
		activity.runOnGlThread(new Runnable() {
			public void run() {
				ranOn[0] = Thread.currentThread();
				ran.countDown();
			}
		});

		// While the window is unfocused, the queued task must not run within 200 ms, and the
		// engine must already have been told it is paused.
		assertFalse(ran.await(200, TimeUnit.MILLISECONDS));
		assertTrue(engineCalls().endsWith("gamePaused()\n"));

		activity.onWindowFocusChanged(true);
		// Regaining focus releases the held task. It must run within 5 seconds on a thread other
		// than the main looper's.
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		assertNotSame(Looper.getMainLooper().getThread(), ranOn[0]);
	}

	@Test
	public void theGlContextIsLostOnPauseAndRestoredWithTheNextSurface() throws Exception
	{
		// The expected log has the context loss before gamePaused. After the engine has started,
		// the next surface creation is reported as a restore.
		renderer().onSurfaceChanged(null, 480, 800);
		activity.onWindowFocusChanged(false);
		activity.onWindowFocusChanged(true);
		renderer().onSurfaceCreated(null, null);

		assertEquals("gameStart(false, 480, 800)\ngameSetGfxContextLost()\ngamePaused()\ngameSetGfxContextRestored()\n",
				engineCalls());
	}

	@Test
	public void lowMemoryIsToldToTheEngine() throws Exception
	{
		activity.onLowMemory();

		assertEquals("gameOnLowMemory()\n", engineCalls());
	}

	@Test
	public void quittingReleasesTheMusicAndDestroysTheEngine() throws Exception
	{
		// Robolectric's media player needs media info registered for a source before it can
		// prepare it: 60 seconds long, with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("theme.ogg"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		SoundManager soundManager = ReflectionHelpers.getField(activity, "soundManager");
		soundManager.playStream("theme.ogg", true);
		// Lets queued main-looper work run before the player field is read.
		shadowOf(Looper.getMainLooper()).idle();
		MediaPlayer player = ReflectionHelpers.getField(soundManager, "player");

		// Full teardown must release the player, leaving it in END, and gameDestroy must be the
		// only engine call in this test.
		controller.pause().stop().destroy();

		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertEquals("gameDestroy()\n", engineCalls());
	}

	@Test
	public void preferencesSavedByOneStartAreReadByTheNext()
	{
		// The value is written through the activity's editor and saved. A new activity reads it
		// after the first one is destroyed, which shows saved preferences outlive the instance.
		activity.preferencesEditor.putInt("best", 1234);
		activity.saveAppPreferences();
		controller.pause().stop().destroy();

		GameActivity next = Robolectric.buildActivity(GameActivity.class).setup().get();
		assertEquals(1234, next.preferences.getInt("best", 0));
	}
}
