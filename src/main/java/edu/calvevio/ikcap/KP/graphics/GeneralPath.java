/*
 * Records a drawing path as a list of segment objects, in call order: moveTo, lineTo, quadTo and
 * curveTo each append a Move, Line, Quad or Curve to points, and closePath only sets a flag.
 * makeGeneralPath is the factory. It hands construction to the static impl object when one is set,
 * and otherwise builds a plain instance that only stores windingRule and length.
 */
package edu.calvevio.ikcap.KP.graphics;

import java.util.ArrayList;
import java.util.List;

public class GeneralPath {

	/**
	 * When non-null, makeGeneralPath returns impl.iMakeGeneralPath(...) instead of constructing
	 * this class.
	 */
	public static GeneralPath impl = null;
	public int windingRule = WIND_EVEN_ODD;
	public int length = 0;
	/**
	 * Holds mixed segment types, so a reader has to test each element with instanceof.
	 */
	public List<Object> points = new ArrayList<Object> ();
	public Boolean closed = false;

	/**
	 * Move, Line, Curve and Quad are inner classes, so each segment keeps a reference to the path
	 * that created it.
	 */
	public class Move
	{
		public float x;
		public float y;

		Move (float x, float y)
		{
			this.x = x;
			this.y = y;
		}
	}

	public class Line
	{
		public float x;
		public float y;

		Line (float x, float y)
		{
			this.x = x; this.y = y;
		}
	}

	public class Curve
	{
		public float x1, y1, x2, y2, x3, y3;

		Curve (float x1, float y1, float x2, float y2, float x3, float y3)
		{
			this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2; this.x3 = x3; this.y3 = y3;
		}

	}

	public class Quad
	{
		public float x1, y1, x2, y2;

		Quad (float x1, float y1, float x2, float y2)
		{
			this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2;
		}

	}


	public static final int WIND_EVEN_ODD = 0;
	public static final int WIND_NON_ZERO = 1;

	public GeneralPath ()
	{

	}

	public GeneralPath (int windingRule, int length)
	{
		this.windingRule = windingRule;
		this.length = length;
	}

	static public GeneralPath makeGeneralPath (int windingRule, int length)
	{
		if (impl != null)
			return impl.iMakeGeneralPath (windingRule, length);
		else
			return new GeneralPath (windingRule, length);
	}
	/**
	 * Returns null in this class, and makeGeneralPath only calls it on the impl object.
	 */
	public GeneralPath iMakeGeneralPath(int windingRule, int length) {
		return null;
	}

	public void moveTo (float x, float y)
	{
		points.add(new Move (x, y));
	}

	public void lineTo (float x, float y)
	{
		points.add(new Line (x, y));
	}

	public void quadTo (float x1, float y1, float x2, float y2)
	{
		points.add(new Quad (x1, y1, x2, y2));
	}

	public void curveTo (float x1, float y1, float x2, float y2, float x3, float y3)
	{
		points.add(new Curve (x1, y1, x2, y2, x3, y3));
	}

	/**
	 * Adds no segment; the single flag covers the whole path, and later segments leave it true.
	 */
	public void closePath ()
	{
		closed = true;
	}

	public boolean intersects (IShape s)
	{
		return false;
	}

	public boolean intersectsLine (int x1, int y1, int x2, int y2)
	{
		return false;
	}
}
