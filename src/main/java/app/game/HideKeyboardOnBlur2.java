package app.game;

import solrevex.toei.InputEditText;

/** The feedback form's comment field: hides the keyboard when the field loses focus, as HideKeyboardOnBlur. */
public class HideKeyboardOnBlur2 extends HideKeyboardOnBlur {
	public HideKeyboardOnBlur2(InputEditText activity) {
		super(activity);
	}
}
