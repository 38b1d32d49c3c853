// Stand-in for the Google Mobile Ads rewarded listener holder (obfuscated c.b.b.a.f.a.ug).
package c.b.b.a.f.a;

import c.b.b.a.a.a0.c_2;

public class ug {
	public c_2 a;
}
