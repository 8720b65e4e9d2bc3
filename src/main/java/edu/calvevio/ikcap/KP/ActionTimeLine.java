/*
 * Keeps one number per time step and draws it as a line chart with a dot at each step. The numbers
 * come from a GraphAction applied either to each node of an array or to each graph of a series, or
 * they are passed in as a ready-made list. paint scales each value into the rectangle using the
 * panel's shared min and max, then stores the path it drew in gp. intersects hit-tests against
 * that stored path, so it finds nothing until paint has run once. showMenu reports the point that
 * paint marked, or else the segment that intersects found, through highlightedPoint and
 * intersectedSegment.
 */
package edu.calvevio.ikcap.KP;

import edu.calvevio.ikcap.KP.graph.GraphAction;
import edu.calvevio.ikcap.KP.graph.KPGraph;
import edu.calvevio.ikcap.KP.graph.KPNode;
import edu.calvevio.ikcap.KP.graph.NodeAction;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

// Display actions as a time line, with a point for each graph or node
public class ActionTimeLine extends TimeLine {

    /**
     * Index j holds the value for node j or graph j; min and max are the bounds of these values.
     */
    double cache[] = null;
    double min, max;
    KPNode nodes[]=null;
    List<KPGraph> graphSeries;
    Color regularColor=Color.black, altColor=Color.red;
    Color lineColor=regularColor;
    /**
     * Index of the dot under the mouse during the last paint, or -1 when there is none.
     */
    int highlightedPoint=-1;

    /**
     * Built by paint and read by intersects; while it is null, intersects returns false.
     */
    GeneralPath gp=null;
    GraphAction action;

    /**
     * nodes must hold at least one node, because nodes[0] supplies the label prefix.
     */
    public ActionTimeLine(GraphAction action, KPNode nodes[]) {
	this.action = action;
	this.nodes = nodes;
	this.label = nodes[0].getLabel()+":" + action.label;
	fillCache();
    }

    public ActionTimeLine(GraphAction action, List<KPGraph> graphSeries) {
	this.action = action;
	this.graphSeries = graphSeries;
	this.label = action.label;
	fillCache();
    }

    /**
     * cacheVector must not be empty, since its first element seeds both min and max before the
     * loop.
     */
    public ActionTimeLine(String label, List<Double> cacheVector) {
	cache = new double[cacheVector.size()];
	this.label = label;
	min = max = cacheVector.get(0);
	for (int i=0; i < cache.length; i++) {
	    cache[i] = cacheVector.get(i);
	    if (cache[i] < min) {
		min = cache[i];
	    } else if (cache[i] > max) {
		max = cache[i];
	    }
	}
    }

    /**
     * Call this after editing values with setValueAt; cache must not be empty.
     */
    public void recomputeBounds() {
	min = max = cache[0];
	for (int i=0; i < cache.length; i++) {
	    if (cache[i] < min) {
		min = cache[i];
	    } else if (cache[i] > max) {
		max = cache[i];
	    }
	}
	System.out.println("Bounds for " + label + " are " + min + " " + max);
    }

    public double valueAt(int i) {
	return cache[i];
    }

    /**
     * An index outside the cache, or a cache that does not exist yet, is silently ignored; min and
     * max are not updated here.
     */
    public void setValueAt(int i, double v) {
	if (i < 0 || cache==null || cache.length <= i) return;
	cache[i] = v;
	System.out.println("Setting " + label + " " + i + " to " + v);
    }

    /**
     * The array length follows the action kind: the node count for a NodeAction, otherwise the
     * size of the graph series. At j==0 both min and max are overwritten, so stale bounds from an
     * earlier fill never leak into the new ones.
     */
    public void fillCache() {
	if (action instanceof NodeAction) {
	    cache = new double[nodes.length];
	} else {
	    cache = new double[graphSeries.size()];
	}
	for (int j=0; j < cache.length; j++) {
	    if (action instanceof NodeAction) {
		cache[j] = ((NodeAction)action).getNumber(nodes[j]);
	    } else {
		cache[j] = action.getNumber(graphSeries.get(j));
		System.out.println("KPTimePanel: Value for " + j + " is " + cache[j]);
	    }
	    if (j==0 || cache[j] < min) {
		min = cache[j];
	    }
	    if (j==0 || cache[j] > max) {
		max = cache[j];
	    }
	}
    }

    public void paint(Graphics2D g2, Rectangle br, KPTimePanel kptp) {
	if (cache==null) fillCache();
	// yGap is the vertical pixel shift applied to the title for each earlier time line that starts
	// at the same value.
	int prevIdentInitialY=0, yGap=15;

	// count earlier time lines starting at the same value, to offset the title
	for (Iterator i = kptp.features.iterator(); i.hasNext(); ) {
	    TimeLine feature = (TimeLine)i.next();
	    // Stopping at this line's own entry means only lines painted before it are counted; with
	    // two earlier matches the title moves down by 30 px.
	    if (feature.equals(this)) break;
	    if (feature instanceof ActionTimeLine && 
		((ActionTimeLine)feature).cache[0] == cache[0])
		prevIdentInitialY++;
	}

	// Maps a value into the rectangle with larger values higher up; with height 100 and panel
	// bounds 0..10, a value of 2.5 lands 75 px below the top.
	float yOffset = br.y + (float)(br.height - 
				       ((cache[0]-kptp.min) * br.height / (kptp.max - kptp.min)) +
				       (prevIdentInitialY * yGap) );

	paintTitle(g2,yOffset);
	gp = new GeneralPath();
	gp.moveTo(br.x, br.y + yOffset);

	// Reset on each paint so that a dot marked in an earlier paint is not reported again.
	highlightedPoint=-1;
	for (int j=0; j < cache.length; j++) {

	    if (j >= 1) {
		// line
		gp.lineTo((float)br.x + j*br.width/cache.length, 
			  (float)br.y + 
			  (float)(br.height - 
				  ((cache[j]-kptp.min) * br.height / (kptp.max - kptp.min)))
			  );
	    }

	    // point
	    double x = (double)br.x + j*br.width/cache.length;
	    // x uses integer division; with width 400 and 8 values, point 3 sits 150 px right of br.x.
	    double y = (float)br.y + 
		(float)(br.height - ((cache[j]-kptp.min) * br.height / (kptp.max - kptp.min)));
	    double R=3;
	    // A moveTo that directly follows another moveTo replaces it, so the path starts at point 0
	    // rather than at the title position.
	    if (j==0) gp.moveTo((float)x,(float)y);

	    Ellipse2D e = new Ellipse2D.Double(x - R, y - R, 2.0 * R, 2.0 * R);
	    // The dot is filled in altColor when the 6x6 box around the mouse touches it; lineColor is
	    // then restored for the dots that follow.
	    if (highlighted && mousePoint != null &&
		e.intersects(mousePoint.x-3,mousePoint.y-3,6,6)) {
		g2.setPaint(altColor);
		g2.fill(e);
		g2.setPaint(lineColor);
		highlightedPoint = j;
	    } else {
		g2.fill(e);
	    }
            
	}

	g2.draw(gp);
    }

    /**
     * The box's top edge sits 12 px above the text baseline, and its width is the label width plus
     * a 6 px margin on each side.
     */
    void paintTitle(Graphics2D g2, float yOffset) {
        int xOffset = 5, xMargin=6;
	// Make a title for this time line
	g2.setPaint(Color.lightGray);
        FontMetrics fm = g2.getFontMetrics();
	g2.fillRect(xOffset,(int)(yOffset-12),
		    fm.stringWidth(label)+(2*xMargin),fm.getHeight());
	g2.setPaint(Color.black);
	g2.drawString(label, xOffset+xMargin, yOffset);
	g2.setPaint(lineColor);
	Stroke oldStroke = g2.getStroke();
	g2.setStroke(new BasicStroke(2f));
	g2.drawRect(xOffset,(int)(yOffset-12),fm.stringWidth(label)+(2*xMargin),fm.getHeight());
	g2.setStroke(oldStroke);
    }

    public int labelWidth(Graphics2D g2) {
        FontMetrics fm = g2.getFontMetrics();
        // Adds a fixed 20 px to the label's width.
        return fm.stringWidth(label)+20;
    }

    /**
     * Walks the stored path segment by segment and tests each line against a 4x4 box centred on p.
     * Because the leading moves merge into one, the line ending at point j gets index j; that
     * index is stored in intersectedSegment.
     */
    public boolean intersects(Point p) {
	if (gp == null) return false;
	float points[] = new float[6];
	float fromX=0, fromY=0;
	int iSegment=0;
	for(PathIterator pi = gp.getPathIterator(new AffineTransform());
	    !pi.isDone(); pi.next()) {
	    int segType = pi.currentSegment(points);
	    if (segType == PathIterator.SEG_MOVETO) {
		fromX = points[0]; fromY = points[1];
	    } else if (segType == PathIterator.SEG_LINETO) {
		int w=2;
		if ((new Line2D.Float(fromX,fromY,
				      points[0],points[1])).intersects(p.x-w,p.y-w,2*w,2*w)) {
		    intersectedSegment = iSegment;
		    return true;
		}
		// Each line's end point becomes the start of the next line.
		fromX = points[0]; fromY = points[1];
	    }
	    iSegment++;
	}
	return false;
    }


    /**
     * Refreshing the panel triggers a repaint, which marks the dot under the mouse.
     */
    public void highlight() {
        highlighted = true;
        timePanel.refresh();
    }

    public void deHighlight() {
        highlighted = false;
        timePanel.refresh();
    }

    /**
     * Also changes lineColor, which is used for the title border and for the dots drawn after a
     * highlighted one.
     */
    public void setColor(Color color) {
        regularColor=color;
        lineColor = color;
    }

    /**
     * A dot found by paint takes priority over a segment found by intersects. The panel receives
     * the Delete and Change color commands as their action listener.
     */
    public void showMenu(MouseEvent e, KPTimePanel panel) {
        // Build a menu for the feature at this point
        JPopupMenu m = new JPopupMenu();
        JMenuItem i = null;
        if (label != null && !label.equals("")) {
            i = new JMenuItem(label);
            m.add(i);
        }
        if (highlightedPoint > -1) {
            i = new JMenuItem("Point " + highlightedPoint);
            m.add(i);
            i = new JMenuItem("value " + valueAt(highlightedPoint));
            m.add(i);
        } else if (intersectedSegment > -1) {
            i = new JMenuItem("segment " + intersectedSegment);
            m.add(i);
            i = new JMenuItem("value " + valueAt(intersectedSegment));
            m.add(i);
        }
        i = new JMenuItem("Delete");
        i.addActionListener(panel);
        m.add(i);
        i = new JMenuItem("Change color");
        i.addActionListener(panel);
        m.add(i);
        m.show(e.getComponent(),e.getX(),e.getY());
    }
}
