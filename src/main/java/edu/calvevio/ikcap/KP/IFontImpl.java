package edu.calvevio.ikcap.KP;

import edu.calvevio.ikcap.KP.graphics.IFont;

import java.awt.Font;

/**
 * AWT-backed font; the no-argument constructor makes the factory installed as IFont.impl.
 */
public class IFontImpl extends IFont {

    /**
     * Wrapped AWT font; it stays null for the factory instance.
     */
    public Font font = null;

    public IFontImpl() {
    }

    public IFontImpl(Font font) {
	this.font = font;
    }

    /**
     * Each call wraps a new AWT font, so the factory's own null font is never read here.
     */
    public IFont makeIFont(String fontNameString, int style, int fontSize) {
	return new IFontImpl(new Font(fontNameString, style, fontSize));
    }

    /**
     * Only for instances that hold a font. On the factory, font is null, so this and the other
     * getters throw NullPointerException.
     */
    public String getFamily() {
	return font.getFamily();
    }

    public int getSize() {
	return font.getSize();
    }

    /**
     * The AWT style code: PLAIN 0, BOLD 1, ITALIC 2, both 3, as KPGraph.fontStyles is ordered.
     */
    public int getStyle() {
	return font.getStyle();
    }

}
