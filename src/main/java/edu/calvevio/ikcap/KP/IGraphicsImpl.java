/*
 * Implements the IGraphics drawing interface on top of an AWT Graphics. It casts incoming IColor,
 * IFont and path objects to their AWT-backed implementations to get the underlying objects.
 * Gradients, strokes, paths and rotation also cast g to Graphics2D. Text is measured from string
 * bounds computed with g's font metrics. Paths that are not already AWT-backed are rebuilt command
 * by command before drawing.
 */
package edu.calvevio.ikcap.KP;

import edu.calvevio.ikcap.KP.graphics.IColor;
import edu.calvevio.ikcap.KP.graphics.IFont;
import edu.calvevio.ikcap.KP.graphics.IGraphics;
import edu.calvevio.ikcap.KP.graphics.Stroke;

import java.awt.BasicStroke;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

public class IGraphicsImpl implements IGraphics {

    Graphics g;

    public IGraphicsImpl(Graphics g) {
    	this.g = g;
    }

    /**
     * A null label has no bounds and yields a height of 0.
     */
    public double getHeight(IFont f, String label) {
	Rectangle2D r = getBounds(f,label);
	if (r != null) return r.getHeight();
	else return 0;
    }

    public double getWidth(IFont f, String label) {
	Rectangle2D r = getBounds(f,label);
	if (r != null) return r.getWidth();
	else return 0;
    }

    /**
     * Computes the bounds with the metrics of the requested font and g's rendering context.
     */
    private Rectangle2D getBounds(IFont f, String label) {
	Rectangle2D r = null;
	if (label != null) {
	    r = getFontMetrics(f).getStringBounds(label,g);
	}
	return r;
    }


    /**
     * A null font means the font currently set on g.
     */
    private FontMetrics getFontMetrics(IFont f) {
	FontMetrics fm;
	if (f == null) {
	    fm = g.getFontMetrics();
	} else {
	    fm = g.getFontMetrics(((IFontImpl)f).font);
	}
	return fm;
    }
    
    /**
     * icol must be an IColorImpl.
     */
    public void setColor(IColor icol) {
	g.setColor(((IColorImpl)icol).color);
    }

    public void fillOval(int x, int y, int width, int height) {
	g.fillOval(x,y,width,height);
    }

    public void fillPolygon(int[] x, int[] y, int points) {
	g.fillPolygon(x,y,points);
    }

    public void drawPolygon(int[] x, int[] y, int points) {
	g.drawPolygon(x,y,points);
    }

    public void fillRect(int x, int y, int width, int height) {
	g.fillRect(x,y,width,height);
    }

    public void drawRect(int x, int y, int width, int height) {
	g.drawRect(x,y,width,height);
    }

    public void drawOval(int x, int y, int width, int height) {
	g.drawOval(x,y,width,height);
    }

    /**
     * Colours blend from fillColor at (x, y) to secondFillColor at (x2, y2).
     */
    public void setGradientPaint(int x, int y, IColor fillColor, 
                                 int x2, int y2, IColor secondFillColor) {
        Graphics2D g2 = (Graphics2D)g;
	g2.setPaint(new GradientPaint(x,y,((IColorImpl)fillColor).color,
                                      x2,y2,((IColorImpl)secondFillColor).color));
    }

    /**
     * A null font or a null Graphics leaves the current font unchanged.
     */
    public void setFont(IFont font) {
	if (font==null) return;
	if (g==null) return;
	g.setFont(((IFontImpl)font).font);
    }

    public int getAscent(IFont font) {
	FontMetrics fm = getFontMetrics(font);
	return fm.getAscent();
    }

    public void drawString(String label, int x, int y) {
        g.drawString(label,x,y);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
	g.drawLine(x1,y1,x2,y2);
    }

    /**
     * Creates a new BasicStroke on each call from the stroke's width, cap and join.
     */
    public void setStroke(Stroke stroke) {
        Graphics2D g2 = (Graphics2D)g;
	g2.setStroke(new BasicStroke(stroke.width, stroke.cap, stroke.join));
    }

    /**
     * Same effect as setColor.
     */
    public void setPaint(IColor color) {g.setColor(((IColorImpl)color).color);}

    /**
     * A path that already wraps an AWT path is returned as is. Any other path is rebuilt from its
     * points list in order and must begin with a Move, because AWT rejects a line or curve before
     * the first move. A closed path gets closePath after its last command.
     */
    GeneralPath makeAwtGeneralPath(edu.calvevio.ikcap.KP.graphics.GeneralPath path) {
	if (path instanceof IGeneralPathImpl) return ((IGeneralPathImpl)path).gp;
	GeneralPath gp = new GeneralPath();
	for (Iterator i = path.points.iterator(); i.hasNext(); ) {
	    Object o = i.next();
	    if (o instanceof edu.calvevio.ikcap.KP.graphics.GeneralPath.Line) {
		gp.lineTo(((edu.calvevio.ikcap.KP.graphics.GeneralPath.Line)o).x,
			  ((edu.calvevio.ikcap.KP.graphics.GeneralPath.Line)o).y);
	    } else if (o instanceof edu.calvevio.ikcap.KP.graphics.GeneralPath.Move) {
		   gp.moveTo(((edu.calvevio.ikcap.KP.graphics.GeneralPath.Move)o).x,
			  ((edu.calvevio.ikcap.KP.graphics.GeneralPath.Move)o).y);

	    } else if (o instanceof edu.calvevio.ikcap.KP.graphics.GeneralPath.Quad) {
		gp.quadTo(((edu.calvevio.ikcap.KP.graphics.GeneralPath.Quad)o).x1,
			  ((edu.calvevio.ikcap.KP.graphics.GeneralPath.Quad)o).y1,
			  ((edu.calvevio.ikcap.KP.graphics.GeneralPath.Quad)o).x2,
			  ((edu.calvevio.ikcap.KP.graphics.GeneralPath.Quad)o).y2);
			  

	    } else if (o instanceof edu.calvevio.ikcap.KP.graphics.GeneralPath.Curve) {
		gp.curveTo(((edu.calvevio.ikcap.KP.graphics.GeneralPath.Curve)o).x1,
			   ((edu.calvevio.ikcap.KP.graphics.GeneralPath.Curve)o).y1,
			   ((edu.calvevio.ikcap.KP.graphics.GeneralPath.Curve)o).x2,
			   ((edu.calvevio.ikcap.KP.graphics.GeneralPath.Curve)o).y2,
			   ((edu.calvevio.ikcap.KP.graphics.GeneralPath.Curve)o).x3,
			   ((edu.calvevio.ikcap.KP.graphics.GeneralPath.Curve)o).y3);
	    } 
	}
	if (path.closed) 	gp.closePath();
	return gp;
    }

    public void draw(edu.calvevio.ikcap.KP.graphics.GeneralPath path) {
	((Graphics2D)g).draw(makeAwtGeneralPath(path));
    }

    /**
     * Converts the path the same way as draw, then fills its interior instead of stroking its
     * outline.
     */
    public void fill(edu.calvevio.ikcap.KP.graphics.GeneralPath path) {
	((Graphics2D)g).fill(makeAwtGeneralPath(path));
    }

    /**
     * Rotates about (x, y); the rotation stays in effect for all later drawing on g.
     */
    public void rotate(double theta, int x, int y) {
	((Graphics2D)g).rotate(theta,x,y);
    }

}
