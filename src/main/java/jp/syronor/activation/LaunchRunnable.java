/*
 * Sets the host's state to 2, then loads the named main activity class without initialising it and
 * starts it.
 */
package jp.syronor.activation;

import android.content.Intent;

/** Starts the game (meta-data PlayMainActivity) for the launcher, as its direct launch does. */
public class LaunchRunnable implements Runnable {
	private final SyronorStartActivity host;

	public LaunchRunnable(SyronorStartActivity host) {
		this.host = host;
	}

	@Override
	public void run() {
		host.state = 2;
		try {
			Class<?> target = Class.forName(host.mainActivityName, false, host.hostActivity.getClassLoader());
			host.startActivity(new Intent(host.self, target));
		} catch (Exception ex) {
			ex.printStackTrace();
			host.hostActivity.finish();
		}
	}
}
