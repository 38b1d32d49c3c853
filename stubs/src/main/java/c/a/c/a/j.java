/* Stand-in for the Google Play licensing library's StrictPolicy (obfuscated c.a.c.a.j). */
package c.a.c.a;

public class j implements h {
	/**
	 * Only the field is present; StrictPolicy's allowAccess, which is true only for LICENSED, is
	 * missing.
	 */
	public h.a_2 a; // last response
}
