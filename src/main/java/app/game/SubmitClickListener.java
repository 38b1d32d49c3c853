/*
 * Finishes the input activity with the typed name as its result.
 */
package app.game;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import solrevex.toei.InputEditText;

/** The name entry's confirm button: returns the typed text as GETSTRING with RESULT_OK. */
public class SubmitClickListener implements View.OnClickListener {
	private final InputEditText activity;

	public SubmitClickListener(InputEditText activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// The text is read at click time and put under the key GETSTRING; setResult comes before
		// finish so the result goes back as the activity closes.
		intent.putExtra("GETSTRING", activity.nameEditText.getText().toString());
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
}
