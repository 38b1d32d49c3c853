// Stand-in for the Google Mobile Ads banner controller (obfuscated c.b.b.a.f.a.tm2): no ad manager behind it.
package c.b.b.a.f.a;

public class tm2 {
	/** The banner's ad manager; null, so nothing is paused, resumed or destroyed. */
	public al2 h;
}
