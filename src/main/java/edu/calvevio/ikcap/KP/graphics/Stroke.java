/*
 * Holds line-drawing settings: a width, cap and join codes taken from the CAP_ and JOIN_
 * constants, a miter limit, and an optional dash array with its phase.
 */
package edu.calvevio.ikcap.KP.graphics;

public class Stroke {
	public static final int JOIN_MITER = 0, JOIN_ROUND = 1, JOIN_BEVEL = 2;
	public static final int CAP_BUTT = 0, CAP_ROUND = 1, CAP_SQUARE = 2;
	public float width = 1;
	public float dash_phase;
	public float miterLimit;
	public int cap;
	public int join;
	float dash[] = null;

	public Stroke (float width, int cap, int join, float miterLimit, float[] dash, float dash_phase)
	{
		this.width = width; this.cap = cap; this.join = join; this.miterLimit = miterLimit; this.dash = dash; this.dash_phase = dash_phase;
	}
	/**
	 * Leaves miterLimit and dash_phase at 0 and dash null.
	 */
	public Stroke(float width, int cap, int join) {
		this.width = width;
		this.cap = cap;
		this.join = join;
	}
	/**
	 * Keeps the default width of 1.
	 */
	public Stroke() {
	}
	public Stroke(int width) {
		this.width = width;
	}
}
