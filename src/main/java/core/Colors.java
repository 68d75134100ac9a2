/*
 * Holds the shared accent color as an opaque ARGB int, used for help items.
 */
package core;

public class Colors {
	public static int accent = 0xFF33B5E5;
}
