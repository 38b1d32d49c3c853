// Stand-in for the Google Mobile Ads log helper (obfuscated c.b.b.a.b.a_2).
package c.b.b.a.b;

import android.util.Log;

public class a_2 {
	public static void o2(String message, Throwable error) {
		Log.w("Ads", message, error);
	}
}
