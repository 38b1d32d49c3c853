/*
 * Holds the overlay's views and whether it is shown; reset detaches the frame from whatever parent
 * holds it and clears active.
 */
package app.game;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * The web overlay GActivity builds: a frame with a web view and a close button. It is shown over the
 * game scene, which stays the content view underneath.
 */
public class WebViewHolder {
	public Context context;
	public FrameLayout frame;
	public WebView webView;
	public Button closeButton;
	public boolean active;

	public WebViewHolder(Context context, View scene) {
		this.context = context;
	}

	/** Takes the overlay off the screen, back to the game. */
	public void reset() {
		// A frame that was never built or is already removed is skipped, so reset can run again
		// without error; active is cleared either way.
		if (frame != null && frame.getParent() != null) {
			((ViewGroup) frame.getParent()).removeView(frame);
		}
		active = false;
	}
}
