/*
 * Allocates three static 64-entry tables at class load: names, slots and four-int bounds.
 */
package app.game;

import app.anim.Placeholder;

public class SpriteTables {
	public static String[] names;
	public static Placeholder[] slots;
	public static int[][] bounds;

	static {
		slots = new Placeholder[64];
		names = new String[64];
		bounds = new int[64][4];
	}
}
