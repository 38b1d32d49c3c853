/* Stand-in for the Google Play licensing library's NullDeviceLimiter (obfuscated c.a.c.a.g). */
package c.a.c.a;

/**
 * Empty, while NullDeviceLimiter has isDeviceAllowed, which always answers LICENSED.
 */
public class g {
}
