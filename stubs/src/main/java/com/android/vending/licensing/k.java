/* Stand-in for the Google Play licensing library's LicenseCheckerCallback (second obfuscation,
   com.android.vending.licensing.k), the same callback as c.a.c.a.e_2. */
package com.android.vending.licensing;

public interface k extends c.a.c.a.e_2 {
}
