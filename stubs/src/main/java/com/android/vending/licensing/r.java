/* Stand-in for the Google Play licensing library's StrictPolicy (second obfuscation,
   com.android.vending.licensing.r), the same policy as c.a.c.a.j. */
package com.android.vending.licensing;

public class r extends c.a.c.a.j {
}
