// Stand-in for the Google Mobile Ads rewarded video ad implementation (obfuscated c.b.b.a.f.a.vg): no service behind it.
package c.b.b.a.f.a;

import c.b.b.a.a.a0.b_2;

public class vg implements b_2 {
	/** The ad service; null, so the remote calls are skipped. */
	public kg a;
	/** The lock the listener is registered under. */
	public Object c_3 = new Object();
	/** The holder of the registered listener. */
	public ug d = new ug();
}
