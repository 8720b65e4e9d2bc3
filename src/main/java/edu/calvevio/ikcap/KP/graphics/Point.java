/*
 * A mutable pair of integer coordinates, x and y.
 */
package edu.calvevio.ikcap.KP.graphics;

public class Point {
	public int x, y;
	
	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}
	public Point() {
	}
}
