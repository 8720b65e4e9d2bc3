package edu.calvevio.ikcap.KP.graphics;

/**
 * Base shape that never reports an intersection; both tests return false.
 */
public class IShape {

	public boolean intersects(double fromX, double fromY, double w, double h) {
		return false;
	}

	public boolean intersectsLine(int a, int b, int c, int d)
	{
		return false;
	}

}
