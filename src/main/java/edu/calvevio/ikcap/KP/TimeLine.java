/*
 * Base time line with no-op drawing, highlighting and menu methods and neutral defaults: zero
 * label width, no hit on any point and value 0 at every index, so subclasses override only what
 * they need.
 */
package edu.calvevio.ikcap.KP;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public class TimeLine 
{
	KPTimePanel timePanel;
	int intersectedSegment = -1;
	Point mousePoint = null;
	public String label = "";
	boolean highlighted = false;
	
	public TimeLine() {
	}
	
	public void paint(Graphics2D g2, Rectangle br, KPTimePanel kptp) {
	}
	
	public int labelWidth(Graphics2D g2) {
		return 0;
	}
	
	public boolean intersects(Point p) {
		return false;
	}
	
	public double valueAt(int i) {
		return 0.;
	}
	
	public void setValueAt(int i, double v) {
	}
	
	public void highlight() {		
	}
	
	public void deHighlight() {		
	}

	public void setColor(Color color) {		
	}
	
	public void showMenu(MouseEvent e, KPTimePanel tp) {		
	}
	
}
