/* Stand-in for the Google Play licensing library's LicenseCheckerCallback (obfuscated c.a.c.a.e_2). */
package c.a.c.a;

public interface e_2 {
	// allow
	void b();

	// dontAllow
	void c();

	// applicationError
	void a(a_2 code);

	// ApplicationErrorCode
	enum a_2 {
		/**
		 * Only MISSING_PERMISSION is defined; the library's ApplicationErrorCode also has
		 * INVALID_PACKAGE_NAME, NON_MATCHING_UID, CHECK_IN_PROGRESS and others.
		 */
		MISSING_PERMISSION
	}
}
