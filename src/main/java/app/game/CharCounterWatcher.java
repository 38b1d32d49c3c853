/*
 * Updates the activity's counter view after every edit of the watched field; the before and during
 * callbacks do nothing, since only the final length is shown.
 */
package app.game;

import android.text.Editable;
import android.text.TextWatcher;

import solrevex.toei.InputEditText;

/** The feedback form's comment field: shows its length against the 300-character limit. */
public class CharCounterWatcher implements TextWatcher {
	private final InputEditText activity;

	public CharCounterWatcher(InputEditText activity) {
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Shows the current length over 300 with two trailing spaces, for example 42 characters
		// gives "42/300  "; the count is only shown and never limits the text.
		activity.counterView.setText(s.length() + "/300  ");
	}
}
