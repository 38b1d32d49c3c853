/* Stand-in for the Google Play licensing library's Policy (obfuscated c.a.c.a.h). */
package c.a.c.a;

public interface h {
	// LicenseResponse
	enum a_2 {
		/**
		 * Only NOT_LICENSED is defined, and there is no allowAccess or processServerResponse,
		 * unlike Policy.
		 */
		NOT_LICENSED
	}
}
