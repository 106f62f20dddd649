/*
 * Exercises the music side of the SoundManager that the launcher activity creates, calling it
 * directly as the engine would. Robolectric's media player plays registered sources, and play()
 * advances the main looper's clock so playback time passes. The private player and state fields
 * are read by reflection to check position, looping, volume and the player's state after each
 * call.
 */
package com.tordeno.dev.raz0r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.tordeno.dev.fruitblitzfree.GameActivity;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The music, on the SoundManager that the launcher activity creates, called as the engine calls it */
@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest
{
	private GameActivity activity;
	private SoundManager sound;

	@Before
	public void startGame()
	{
		// Registered before setup so a player for theme.ogg can prepare: 60 seconds long, with no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("theme.ogg"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		sound = ReflectionHelpers.getField(activity, "soundManager");
	}

	private void play(long millis)
	{
		// Advances the main looper's clock by millis, running what falls due. The player's
		// position moves with that clock while it plays.
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
	}

	private MediaPlayer player()
	{
		return ReflectionHelpers.getField(sound, "player");
	}

	private String state()
	{
		return ReflectionHelpers.getField(sound, "state").toString();
	}

	@Test
	public void aLoopingStreamPlaysPausesResumesChangesVolumeAndStops()
	{
		// A volume set before any stream exists must be applied to the player that playStream
		// creates.
		sound.setStreamVolume(0.5f);
		sound.playStream("theme.ogg", true);
		play(0);
		MediaPlayer player = player();
		assertTrue(sound.isStreamPlaying());
		assertTrue(player.isLooping());
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0f);

		// Plays 3000 ms, pauses, then lets 1000 ms pass. Resume must continue at 3000, so time
		// spent paused is not counted.
		play(3000);
		sound.pauseStream();
		assertFalse(sound.isStreamPlaying());
		play(1000);
		sound.resumeStream();
		assertTrue(sound.isStreamPlaying());
		assertEquals(3000, player.getCurrentPosition());

		sound.setStreamVolume(0.25f);
		assertEquals(0.25f, shadowOf(player).getLeftVolume(), 0f);

		// stopStream must release the player, leaving it in the END state.
		sound.stopStream();
		assertFalse(sound.isStreamPlaying());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void losingFocusRemembersThePositionAndGainingItResumesFromThere()
	{
		sound.playStream("theme.ogg", true);
		play(5000);

		// Losing focus must pause the music. Regaining focus must resume it with looping kept and
		// at 5000, where focus was lost.
		activity.onWindowFocusChanged(false);
		assertFalse(sound.isStreamPlaying());
		activity.onWindowFocusChanged(true);
		play(0);

		assertTrue(sound.isStreamPlaying());
		assertTrue(player().isLooping());
		assertEquals(5000, player().getCurrentPosition());

		// music stopped while paused stays stopped when focus comes back
		sound.pauseStream();
		sound.stopStream();
		activity.onWindowFocusChanged(false);
		activity.onWindowFocusChanged(true);
		play(0);
		assertFalse(sound.isStreamPlaying());
	}

	@Test
	public void aFailingStreamEndsInTheErrorState()
	{
		// one that can't be opened
		ShadowMediaPlayer.addException(DataSource.toDataSource("missing.ogg"), new IOException("no such file"));
		// When opening the source throws, the state must be MPS_ERROR at once, without running the
		// looper.
		sound.playStream("missing.ogg", false);
		assertEquals("MPS_ERROR", state());

		// one that fails while playing
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(60000, 0);
		// An error is scheduled 1000 ms into playback. The state is MPS_STARTED after the start
		// and MPS_ERROR once 2000 ms have passed that offset.
		broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("broken.ogg"), broken);
		sound.playStream("broken.ogg", false);
		play(0);
		assertEquals("MPS_STARTED", state());
		play(2000);
		assertEquals("MPS_ERROR", state());
		assertFalse(sound.isStreamPlaying());
	}
}
