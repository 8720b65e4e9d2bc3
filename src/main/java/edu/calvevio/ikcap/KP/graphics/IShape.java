/*
 * Base shape whose rectangle and line intersection tests return false here.
 */
package edu.calvevio.ikcap.KP.graphics;

public class IShape {

	public boolean intersects(double fromX, double fromY, double w, double h) {
		return false;
	}

	public boolean intersectsLine(int x1, int y1, int x2, int y2)
	{
		return false;
	}

}
