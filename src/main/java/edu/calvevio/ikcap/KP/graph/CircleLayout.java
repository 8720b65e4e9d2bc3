/*
 * Places the graph's nodes at equal angles on a circle centred in the graph's bounds.
 */
package edu.calvevio.ikcap.KP.graph;

public class CircleLayout extends GraphLayout {
	
	public void layout(KPGraph graph) {
		int i=0;
		int maxX = graph.getMaxX();
		int maxY = graph.getMaxY();
		int minX = graph.getMinX();
		int minY = graph.getMinY();
		double radius;
		
		// Half the shorter side, so the circle fits: bounds 800 by 600 give radius 300.
		if(maxX-minX < maxY-minY)
			radius = (maxX-minX)/2;
		else
			radius = (maxY-minY)/2;
		
		double centerX = (maxX+minX)/2;
		double centerY = (maxY+minY)/2-10;
		double segment = 2*Math.PI/(graph.size);
		
		for(KPNode n:graph.getNodes()) {
			n.setX((int) (centerX+radius*Math.sin(segment*i)));
			n.setY((int) (centerY+radius*Math.cos(segment*i)));
			i++;
		}
	}
}
