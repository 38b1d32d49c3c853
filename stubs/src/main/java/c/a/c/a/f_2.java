/* Stand-in for the Google Play licensing library's LicenseValidator (obfuscated c.a.c.a.f_2): it only
   keeps the callback that the refusing checker answers. */
package c.a.c.a;

public class f_2 {
	final e_2 b;

	public f_2(h policy, g limiter, e_2 callback, int nonce, String packageName, String versionCode) {
		// Only the callback is kept, whereas LicenseValidator keeps the policy, limiter, nonce,
		// package and version to verify the response.
		b = callback;
	}
}
