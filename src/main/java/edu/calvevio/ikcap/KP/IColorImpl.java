/*
 * Wraps a single AWT Color in the IColor type. The no-argument instance fills the inherited name
 * registry with standard colors and sets each matching static IColor field. The factory methods
 * return a new wrapper for each call.
 */
package edu.calvevio.ikcap.KP;

import edu.calvevio.ikcap.KP.graphics.IColor;

import java.awt.Color;

public class IColorImpl extends IColor {

    /**
     * Stays null on the registry instance created by the no-argument constructor.
     */
    public Color color=null;

    public IColorImpl() {
	IColor.red = put("red", Color.red);
	IColor.black = put("black", Color.black);
	IColor.blue = put("blue", Color.blue);
	IColor.green = put("green", Color.green);
	IColor.white = put("white", Color.white);
	IColor.orange = put("orange", Color.orange);
	IColor.yellow = put("yellow", Color.yellow);
	IColor.lightGray = put("lightGray", Color.LIGHT_GRAY);
	IColor.magenta = put("magenta", Color.magenta);
	IColor.cyan = put("cyan", Color.cyan);
	IColor.pink = put("pink", Color.pink);
	IColor.darkGray = put("darkGray", Color.darkGray);
	IColor.gray= put("gray", Color.gray);
    }

    public IColorImpl(Color color) {
	this.color = color;
    }

    /**
     * Wraps the color, registers it under the given name through the inherited put, and returns
     * the wrapper so the constructor can assign it to a static field.
     */
    IColor put(String name, Color color) {
	IColor ic = new IColorImpl(color);
	put(name, ic);
	return ic;
    }

    /**
     * colorVal is packed RGB; new Color(int) ignores the alpha bits, so the result is opaque.
     */
    public IColor makeIColor(int colorVal) {
	return new IColorImpl(new Color(colorVal));
    }

    /**
     * Each component is in the range 0.0 to 1.0.
     */
    public IColor makeIColor(float red, float green, float blue) {
	return new IColorImpl(new Color(red,green,blue));
    }

    public IColor makeIColor(int red, int green, int blue) {
	return new IColorImpl(new Color(red,green,blue));
    }

    /**
     * Each component, alpha included, is in the range 0 to 255.
     */
    public IColor makeIColor(int red, int green, int blue, int alpha) {
	return new IColorImpl(new Color(red,green,blue,alpha));
    }

    public int getRed() {
        return color.getRed();
    }

    public int getBlue() {
        return color.getBlue();
    }

    public int getGreen() {
        return color.getGreen();
    }

    public int getRGB() {
        return color.getRGB();
    }

}
