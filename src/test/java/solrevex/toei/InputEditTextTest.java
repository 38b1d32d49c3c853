/*
 * Opens InputEditText the way GActivity requests it, then passes the finished screen's result back
 * to GActivity by hand. open() keeps the started intent in request and sets waitingForResult.
 * giveBack() checks that the screen finished, feeds the request, result code and data into
 * GActivity, and requires waitingForResult to be cleared. The tests cover the name entry (length
 * limit, confirm, back) and the feedback form (counter, send, cancel, keyboard, clicks elsewhere).
 */
package solrevex.toei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The input screen started with its intent from the game screen, its result taken by GActivity. */
@RunWith(RobolectricTestRunner.class)
public class InputEditTextTest {
	/**
	 * One set-up game screen per test, which receives every result.
	 */
	private final GActivity game = Robolectric.buildActivity(GActivity.class).setup().get();
	private Intent request;

	private InputEditText open(Intent intent, int requestCode) {
		// GActivity asks for the screen, and the started intent is then popped from the shadow and
		// kept in request for giveBack().
		game.startActivityForResult(intent, requestCode);
		// Set here when the request is made; giveBack() checks that the result clears it.
		game.waitingForResult = true;
		request = shadowOf(game).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(InputEditText.class, request).setup().get();
	}

	/** Hands the screen's result back to GActivity as the platform does once the screen has finished. */
	private void giveBack(InputEditText screen) {
		assertTrue(screen.isFinishing());
		ShadowActivity shadow = shadowOf(screen);
		// receiveResult finds the request code started with this intent and calls GActivity's
		// onActivityResult with the screen's result code and data.
		shadowOf(game).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
		assertFalse(game.waitingForResult);
	}

	private Intent nameEntry() {
		// Extras read by InputEditText; a GETSTEINGLIMIT of 4 caps the name's length.
		return new Intent(game, InputEditText.class).putExtra("SET_INIT_TYPE", "input_name")
				.putExtra("GETSTRING", "Taro").putExtra("GETTITLESTRING", "Your name")
				.putExtra("GETHINTSTRING", "4 letters").putExtra("GETSTEINGLIMIT", 4);
	}

	@Test
	public void nameEntryReturnsTextOrCancel() {
		InputEditText screen = open(nameEntry(), 1);
		assertEquals("Your name", screen.titleView.getText().toString());
		assertEquals("4 letters", screen.nameEditText.getHint().toString());
		assertEquals("Taro", screen.nameEditText.getText().toString());
		screen.nameEditText.setText("Hanako");
		// With the four-letter limit, "Hanako" becomes "Hana".
		assertEquals("Hana", screen.nameEditText.getText().toString());
		screen.confirmButton.performClick();
		giveBack(screen);
		assertEquals("Hana", game.inputValue);
		assertFalse(game.cancelled);

		screen = open(nameEntry(), 1);
		// Back on the name entry finishes it as a cancel, giving an empty value and cancelled
		// true.
		screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		giveBack(screen);
		assertEquals("", game.inputValue);
		assertTrue(game.cancelled);
	}

	@Test
	public void feedbackFormCountsSendsAndCancels() {
		Intent form = new Intent(game, InputEditText.class).putExtra("SET_INIT_TYPE", "feedback");
		InputEditText screen = open(form, 2);
		// The counter reads "count/300" followed by two spaces, and shows 0 while both fields are
		// empty.
		assertEquals("0/300  ", screen.counterView.getText().toString());
		screen.inputFields[0].setText("NicknameX");
		screen.inputFields[1].setText("Fun game");
		// "Nickname" and "Fun game" both have 8 characters, so this count alone does not show
		// which field is counted.
		assertEquals("8/300  ", screen.counterView.getText().toString());
		screen.sendButton.performClick();
		giveBack(screen);
		// "NicknameX" comes back as "Nickname", so the first field keeps at most 8 characters.
		assertEquals("Nickname", game.userName);
		assertEquals("Fun game", game.userComment);
		assertTrue(game.mainView.resultReady);

		// Cleared so that the cancel below must set it again.
		game.mainView.resultReady = false;
		screen = open(form, 2);
		screen.inputFields[0].setText("Someone");
		screen.cancelButton.performClick();
		giveBack(screen);
		// Cancel returns an empty name and comment even though field 0 held text, and still marks
		// the result ready.
		assertEquals("", game.userName);
		assertEquals("", game.userComment);
		assertTrue(game.mainView.resultReady);
	}

	@Test
	public void feedbackFieldsHideTheKeyboardOnBlur() {
		InputEditText screen = open(new Intent(game, InputEditText.class).putExtra("SET_INIT_TYPE", "feedback"), 2);
		InputMethodManager imm = (InputMethodManager) screen.getSystemService(Context.INPUT_METHOD_SERVICE);
		for (int i = 0; i < 2; i++) {
			// The keyboard is shown first. Gaining focus keeps it up and losing focus hides it,
			// for both fields.
			imm.showSoftInput(screen.inputFields[i], 0);
			screen.inputFields[i].getOnFocusChangeListener().onFocusChange(screen.inputFields[i], true);
			assertTrue(shadowOf(imm).isSoftInputVisible());
			screen.inputFields[i].getOnFocusChangeListener().onFocusChange(screen.inputFields[i], false);
			assertFalse(shadowOf(imm).isSoftInputVisible());
		}
	}

	@Test
	public void otherViewsLeaveTheFormOpen() {
		InputEditText screen = open(new Intent(game, InputEditText.class).putExtra("SET_INIT_TYPE", "feedback"), 2);
		// A click on a view that is neither button neither finishes the screen nor sets a result.
		screen.onClick(screen.counterView);
		assertFalse(screen.isFinishing());
		assertNull(shadowOf(screen).getResultIntent());
	}
}
