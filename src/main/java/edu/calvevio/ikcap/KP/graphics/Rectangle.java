package edu.calvevio.ikcap.KP.graphics;

/**
 * A node's extent: its position and size.
 */
public class Rectangle {
	/**
	 * All four fields start at 0 and are written directly, never checked.
	 */
	public int x, y, width, height;

	public Rectangle() {
	}
}
