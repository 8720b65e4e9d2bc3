/*
 * Adapts an AWT GeneralPath to the graphics layer's GeneralPath type. Each drawing command is
 * forwarded to the wrapped AWT path, which IGraphicsImpl then draws directly.
 */
package edu.calvevio.ikcap.KP;

import edu.calvevio.ikcap.KP.graphics.GeneralPath;
import edu.calvevio.ikcap.KP.graphics.IShape;

import java.awt.geom.Rectangle2D;

public class IGeneralPathImpl extends GeneralPath {

    java.awt.geom.GeneralPath gp=null;

    public IGeneralPathImpl() {
	gp = new java.awt.geom.GeneralPath();
    }

    public IGeneralPathImpl(java.awt.geom.GeneralPath gp) {
	this.gp = gp;
    }

    /**
     * Returns a new wrapper with the given winding rule and initial capacity; this instance is
     * left unchanged.
     */
    public IGeneralPathImpl iMakeGeneralPath(int windingRule, int length) {
	return new IGeneralPathImpl(new java.awt.geom.GeneralPath(windingRule,length));
    }

    public void moveTo(float x, float y) {gp.moveTo(x,y);}
    public void lineTo(float x, float y) {gp.lineTo(x,y);}
    public void quadTo(float x1, float y1, float x2, float y2) {gp.quadTo(x1,y1,x2,y2);}
    public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {gp.curveTo(x1,y1,x2,y2,x3,y3);}
    public void closePath() {gp.closePath();}
    /**
     * s must be an IShapeImpl whose shape is a Rectangle2D, or the casts throw ClassCastException.
     */
    public boolean intersects(IShape s) {
	return gp.intersects((Rectangle2D)(((IShapeImpl)s).awtShape));
    }

    public boolean intersectsLine(int x1, int y1, int x2, int y2) {
	return false;
    }

}
