// Stand-in for the Google Play services object wrapper (obfuscated c.b.b.a.d.b_2, ObjectWrapper).
package c.b.b.a.d;

public class b_2<T> {
	/**
	 * The object is not kept, while ObjectWrapper hands it back through unwrap.
	 */
	public b_2(T object) {
	}
}
