/*
 * Turns a fixed set of hardware keys into bit flags on a shared GestureTracker and lets the volume
 * keys drive the music stream. onKeyDown sets the key's bit in both keysPressed and keysHeld and
 * raises keyChanged, while onKeyUp clears that bit from keysHeld only. When playfield is null, or
 * for any key outside the set, both handlers pass the event to the default Activity handling. The
 * lifecycle overrides only call through to Activity.
 */
package app.anim;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

public class GameActivity extends Activity {

	/**
	 * Shared input state that this class reads and writes but never assigns, so it has to be set
	 * from outside before any key is mapped.
	 */
	public GestureTracker playfield;
	
	//Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
    public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
    public void onPause()
	{
		super.onPause();
	}
	
	@Override
    public void onRestart()
	{
		super.onRestart();
	}
	
	@Override
    public void onResume()
	{
		super.onResume();
	}
	
	@Override
    public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		int mask;
		// Without a tracker there is nowhere to record the key, so it gets the normal handling.
		if (playfield == null) {
			return super.onKeyDown(keyCode, event);
		}
		// Only these thirteen key codes are mapped; every other key, volume keys included, falls
		// back to super.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_BUTTON_Y:
		case KeyEvent.KEYCODE_BUTTON_SELECT:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DEL:
		case KeyEvent.KEYCODE_BUTTON_L1:
		case KeyEvent.KEYCODE_BUTTON_R1: {
			break;
		}
		default: {
			return super.onKeyDown(keyCode, event);
		}
		}
		
		// menu, back and select replace the pressed keys; the others are added to them
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_BUTTON_Y:
		case KeyEvent.KEYCODE_BUTTON_SELECT: {
			// Menu, Y and Select share one flag, so after any of them keysPressed holds 0x2000000
			// alone.
			playfield.keysPressed = 0;
			mask = 0x2000000; break;
		}
		// DEL and BACK set the same flag, so code reading the tracker cannot tell them apart.
		case KeyEvent.KEYCODE_DEL: {
			playfield.keysPressed = 0;
			mask = 0x1000000; break;
		}
		case KeyEvent.KEYCODE_BACK: {
			playfield.keysPressed = 0;
			mask = 0x1000000; break;
		}
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER: {
			// Centre and Enter also reset keysPressed before their flag is added.
			playfield.keysPressed = 0;
			mask = 0x100000; break;
		}
		case KeyEvent.KEYCODE_BUTTON_L1: {
			// L1, R1 and the four directions keep earlier bits: pressing Left then Up gives
			// keysPressed 0x10000 | 0x20000 = 0x30000.
			mask = 0x4000000; break;
		}
		case KeyEvent.KEYCODE_BUTTON_R1: {
			mask = 0x8000000; break;
		}
		case KeyEvent.KEYCODE_DPAD_LEFT: {
			mask = 0x10000; break;
		}
		case KeyEvent.KEYCODE_DPAD_RIGHT: {
			mask = 0x40000; break;
		}
		case KeyEvent.KEYCODE_DPAD_UP: {
			mask = 0x20000; break;
		}
		case KeyEvent.KEYCODE_DPAD_DOWN: {
			mask = 0x80000; break;
		}
		default: {
			return true;
		}
		}
		
		// onKeyUp never clears keysPressed, so it keeps every press since the last replacing key.
		// keysHeld tracks the keys currently held down.
		playfield.keysPressed |= mask;
		playfield.keysHeld |= mask;
		// Raised on every mapped key-down; onKeyUp leaves it untouched.
		playfield.keyChanged = true;
		
		// Returning true consumes the event, so while a tracker is set BACK does not reach the
		// default Activity handling.
		return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		int mask;
		if (playfield == null) {
			return super.onKeyUp(keyCode, event);
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_BUTTON_Y:
		case KeyEvent.KEYCODE_BUTTON_SELECT:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DEL:
		case KeyEvent.KEYCODE_BUTTON_L1:
		case KeyEvent.KEYCODE_BUTTON_R1: {
			break;
		}
		default: {
			return super.onKeyUp(keyCode, event);
		}
		}
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_BUTTON_Y:
		case KeyEvent.KEYCODE_BUTTON_SELECT: {
			mask = ~0x2000000; break;
		}
		case KeyEvent.KEYCODE_DEL: {
			mask = ~0x1000000; break;
		}
		case KeyEvent.KEYCODE_BACK: {
			mask = ~0x1000000; break;
		}
		case KeyEvent.KEYCODE_DPAD_CENTER:	
		case KeyEvent.KEYCODE_ENTER: {
			mask = ~0x100000; break;
		}
		case KeyEvent.KEYCODE_BUTTON_L1: {
			mask = ~0x4000000; break;
		}
		case KeyEvent.KEYCODE_BUTTON_R1: {
			mask = ~0x8000000; break;
		}
		case KeyEvent.KEYCODE_DPAD_LEFT: {
			mask = ~0x10000; break;
		}
		case KeyEvent.KEYCODE_DPAD_RIGHT: {
			mask = ~0x40000; break;
		}
		case KeyEvent.KEYCODE_DPAD_UP: {
			mask = ~0x20000; break;
		}
		case KeyEvent.KEYCODE_DPAD_DOWN: {
			mask = ~0x80000; break;
		}
		default: {
			return true;
		}
		}
		
		// ANDing with the complement clears just that bit: keysHeld 0x30000 & ~0x10000 leaves
		// 0x20000 once Left is released.
		playfield.keysHeld &= mask;
		
		return true;
	}
}
