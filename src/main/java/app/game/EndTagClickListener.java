/*
 * One shared click handler that acts only for a view tagged with the string TAG_END.
 */
package app.game;

import android.view.View;

/** The web overlay's close button: a click on the view tagged TAG_END closes the overlay. */
public class EndTagClickListener implements View.OnClickListener {
	private final WebViewHolder holder;

	public EndTagClickListener(WebViewHolder holder) {
		this.holder = holder;
	}

	@Override
	public void onClick(View v) {
		// Calling equals on the literal also works for a view with no tag.
		if ("TAG_END".equals(v.getTag())) {
			holder.reset();
		}
	}
}
