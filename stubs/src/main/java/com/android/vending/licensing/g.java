/* Stand-in for the Google Play licensing library's LicenseChecker (second obfuscation,
   com.android.vending.licensing.g): the refusing checker of c.a.c.a.c_2 under this name. */
package com.android.vending.licensing;

import android.content.Context;

public class g extends c.a.c.a.c_2 {
	public g(Context context, r policy, String encodedPublicKey) {
		super(context, policy, encodedPublicKey);
	}

	// onDestroy: nothing stays bound (the connection is dropped as soon as it is made)
	public void a() {
	}
}
