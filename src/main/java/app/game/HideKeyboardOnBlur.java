/*
 * Asks the input method manager, through the form activity, to hide the soft keyboard for the
 * window of a field that has just lost focus.
 */
package app.game;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import solrevex.toei.InputEditText;

/** The feedback form's name and comment fields: hides the keyboard when the field loses focus. */
public class HideKeyboardOnBlur implements View.OnFocusChangeListener {
	private final InputEditText activity;

	public HideKeyboardOnBlur(InputEditText activity) {
		this.activity = activity;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Nothing is done when a field gains focus.
		if (!hasFocus) {
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
}
