/*
 * Provides colour creation and named colours through static methods. The numeric get overloads
 * forward to the matching makeIColor on the static impl object, so impl must be assigned before
 * they run. The String overloads of put and get keep a name registry.
 */
package edu.calvevio.ikcap.KP.graphics;

import java.util.HashMap;

public class IColor {
	/**
	 * A lookup of an unknown name returns null, and putting an existing name replaces its colour.
	 */
	static HashMap<String, IColor> nameMap = new HashMap<String, IColor> ();

	public static IColor impl = null;

	/**
	 * With impl still null, this throws NullPointerException.
	 */
	public static IColor get (int colorVal)
	{
		return impl.makeIColor (colorVal);
	}

	public static IColor get (float r, float g, float b)
	{
		return impl.makeIColor (r, g, b);
	}

	public static IColor get (int r, int g, int b)
	{
		return impl.makeIColor (r, g, b);
	}

	public static IColor get (int r, int g, int b, int alpha)
	{
		return impl.makeIColor (r, g, b, alpha);
	}

	public  int getRed ()
	{
		return 0;
	}

	public int getBlue ()
	{
		return 0;
	}

	public int getGreen()
	{
		return 0;
	}

	public int getRGB ()
	{
		return 0;
	}

	public IColor makeIColor (int colorVal)
	{
		return null;
	}

	public  IColor makeIColor (float r, float g, float b)
	{
		return null;
	}

	public IColor makeIColor (int r, int g, int b)
	{
		return null;
	}

	public  IColor makeIColor (int r, int g, int b, int alpha)
	{
		return null;
	}

	/**
	 * Returns the same object in this class.
	 */
	public IColor brighter ()
	{
		return this;
	}

	public static void put (String name, IColor color) {
		nameMap.put (name, color);
	}

	public static IColor get (String colorName) {
		return nameMap.get(colorName);
	}

	/**
	 * These stay null until assigned elsewhere, even after impl is set.
	 */
	public static IColor red = null;
	public static IColor green = null;
	public static IColor blue = null;
	public static IColor black = null;
	public static IColor orange = null;
	public static IColor yellow = null;
	public static IColor lightGray = null;
	public static IColor magenta = null;
	public static IColor cyan = null;
	public static IColor pink = null;
	public static IColor white = null;
	public static IColor darkGray = null;
	public static IColor gray = null;
}
