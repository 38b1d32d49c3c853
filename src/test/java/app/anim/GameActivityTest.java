/*
 * Checks how GameActivity turns key events into bits on the GestureTracker it shares with a
 * TestView after initEgl. keysHeld collects the bit of every key that is down until its release.
 * keysPressed is replaced by a later key down such as enter, and keyChanged is set. Back is
 * consumed like any other key.
 */
package app.anim;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	@Test
	public void keysSetTheLatchedAndHeldBitsAndReleaseClearsTheHeldOne() {
		GameActivity a = Robolectric.buildActivity(GameActivity.class).setup().get();
		TestView v = new TestView(a);
		v.initEgl();
		GestureTracker t = a.playfield;
		// The activity's playfield must be the very tracker the view made in initEgl, or the key
		// bits would never reach the game.
		assertSame(v.gameSystem, t);

		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
		a.onKeyDown(KeyEvent.KEYCODE_BUTTON_L1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1));
		assertEquals(0x4010000, t.keysPressed);
		assertEquals(0x4010000, t.keysHeld);
		assertTrue(t.keyChanged);
		// enter replaces the latched keys and adds to the held ones
		a.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(0x100000, t.keysPressed);
		assertEquals(0x4110000, t.keysHeld);

		assertTrue(a.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT)));
		a.onKeyUp(KeyEvent.KEYCODE_BUTTON_L1, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_L1));
		// Releasing left and L1 takes 0x4010000 out of 0x4110000, leaving enter's 0x100000.
		// keysPressed is not touched by the key ups.
		assertEquals(0x100000, t.keysHeld);
		assertEquals(0x100000, t.keysPressed);
		// back is taken too, so it does not close the game
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(0x1000000, t.keysPressed);
		// isFinishing stays false because onKeyDown returned true for back, so the default
		// handling that closes the activity does not run.
		assertFalse(a.isFinishing());
	}
}
