/* Stand-in for the Google Play licensing library's ResponseData (second obfuscation,
   com.android.vending.licensing.q); the app only names the type. */
package com.android.vending.licensing;

/**
 * Empty, while ResponseData holds the parsed response code, nonce, package name, version code and
 * user id.
 */
public class q {
}
