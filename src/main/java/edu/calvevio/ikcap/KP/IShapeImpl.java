/*
 * Wraps an AWT Shape so that the graphics layer can hit-test it.
 */
package edu.calvevio.ikcap.KP;

import edu.calvevio.ikcap.KP.graphics.IShape;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public class IShapeImpl extends IShape {

    Shape awtShape;

    IShapeImpl(Shape s) {
        this.awtShape = s;
    }

    public boolean intersects(double x, double y, double w, double h) {
	return awtShape.intersects(x,y,w,h);
    }

    /**
     * Only works when the wrapped shape is a Rectangle2D.
     */
    public boolean intersectsLine(int x1, int y1, int x2, int y2) {
	return ((Rectangle2D)awtShape).intersectsLine(x1,y1,x2,y2);
    }

}
