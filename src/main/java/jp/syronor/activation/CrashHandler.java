/*
 * Built from an activity, whose package name becomes the log tag.
 */
package jp.syronor.activation;

import android.app.Activity;
import android.util.Log;

/** Logs an uncaught exception, then hands it to the handler that was there before the first CrashHandler. */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private final String tag;
	private final Thread.UncaughtExceptionHandler previous;

	public CrashHandler(Activity activity) {
		tag = activity.getPackageName();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// When the current default is already a CrashHandler, its saved handler is taken instead,
		// so installing twice never chains a handler to itself or logs one crash twice.
		previous = current instanceof CrashHandler ? ((CrashHandler) current).previous : current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(tag, "Uncaught exception in " + thread.getName(), ex);
		// With no earlier handler, the exception is only logged.
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
