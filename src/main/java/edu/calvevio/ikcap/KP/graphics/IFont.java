/*
 * Creates fonts by forwarding get to the static impl object's makeIFont; this base class returns
 * empty or zero values.
 */
package edu.calvevio.ikcap.KP.graphics;

public class IFont {
	public static IFont impl = null;

	static public IFont get (String fontNameString, int style, int fontSize)
	{
		return impl.makeIFont (fontNameString, style, fontSize);
	}

	public IFont makeIFont (String fontNameString, int style, int fontSize)
	{
		return null;
	}

	public String getFamily() {
		return "";
	}

	public int getSize() {
		return 0;
	}

	public int getStyle() {
		return 0;
	}
}
