// Stand-in for the Google Mobile Ads initialiser GActivity calls with the app id (obfuscated b.d.a.b_2): does nothing.
package b.d.a;

import android.content.Context;

public class b_2 {
	/**
	 * Empty, so nothing is set up, while MobileAds.initialize starts the SDK for the app id.
	 */
	public static void f(Context context, String appId) {
	}
}
