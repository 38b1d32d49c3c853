/*
 * Tests SoundPlayer against Robolectric's ShadowMediaPlayer, first with a direct play request and
 * then with a fade run through a TestView's frames. Before each test, every data source is given
 * 60 s of media through the info provider, and a 16-byte bgm.ogg is written to the files dir, so
 * the shadow player can prepare it.
 */
package app.anim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
	final GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

	@Before
	public void music() throws Exception {
		// a music file in the app's files dir, which the shadow player takes as 60 s of sound
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		try (FileOutputStream out = activity.openFileOutput("bgm.ogg", 0)) {
			out.write(new byte[16]);
		}
	}

	@Test
	public void musicRequestReachesThePlayer() {
		// A null second constructor argument still lets the request through: the player in slot 0
		// is started and set to loop.
		SoundPlayer sp = new SoundPlayer(activity, null);
		sp.play("bgm.ogg", 0);
		assertEquals("bgm.ogg", sp.currentFile);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sp.players[0]).getState());
		assertTrue(sp.players[0].isLooping());
	}

	@Test
	public void fadeStepsOncePerFrameAndAFadeOutStopsTheMusic() {
		StringBuilder seen = new StringBuilder();
		float[] level = new float[1];
		TestView v = new TestView(activity) {
			@Override
			void frame(int n) {
				if (n == 0) {
					audio.play("bgm.ogg", 0);
					audio.fadeTo(0, 4);
				}
				// Each frame records the volume at its start, and "x" once player 0 is gone.
				// fadeTo(0, 4) then steps by 25 per frame: 100, 75, 50, 25. In the fifth frame the
				// music has stopped and the volume is back at 100.
				seen.append((int) audio.volume).append(audio.players[0] == null ? "x " : " ");
				// In frame 2 a volume of 50 reaches the player as 0.5, so the player's level is
				// the volume divided by 100.
				if (n == 2) level[0] = shadowOf(audio.players[0]).getLeftVolume();
			}
		};
		v.stopAt = 5;
		v.start(1080, 2400);
		// at 0 the music stops, and stop() puts the level back to full for the next piece
		assertEquals("100 75 50 25 100x ", seen.toString());
		assertEquals(0.5f, level[0], 0.0001f);
	}
}
