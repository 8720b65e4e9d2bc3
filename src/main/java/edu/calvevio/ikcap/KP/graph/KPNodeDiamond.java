/*
 * Draws a node as a diamond whose corners are the midpoints of the sides of its width-by-height
 * box at the node's position. A node in the graph's current node set first gets a larger diamond
 * in the highlight colour, pushed out by nodeMargin; drawFromPolygon then paints the diamond
 * itself.
 */
package edu.calvevio.ikcap.KP.graph;

import edu.calvevio.ikcap.KP.graphics.IColor;
import edu.calvevio.ikcap.KP.graphics.IGraphics;

class KPNodeDiamond extends KPNodeShape {
  public void draw (KPNode node, IColor fillColor, IColor secondFillColor,
                    IGraphics g, int width, int height) {
    KPGraph graph = node.graph;
    int newX = node.getX();
    int newY = node.getY();
    int[] x = new int[4];
    int[] y = new int[4];
    if (graph.currentNodeSet.contains(node)) {
      g.setColor(graph.currentNodeSetHighlightColor);
      // Corners run top, right, bottom, left; for x 10, y 20, width 30, height 20 they are
      // (25,20), (40,30), (25,40), (10,30).
      x[0] = x[2] = newX+width/2;
      x[1] = newX + width + graph.nodeMargin;
      x[3] = newX - graph.nodeMargin;
      y[0] = newY - graph.nodeMargin;
      y[1] = y[3] = newY + height / 2;
      y[2] = newY + height + graph.nodeMargin;
      g.fillPolygon(x, y, 4);
    }
    x[0] = x[2] = newX+width/2;
    x[1] = newX + width;
    x[3] = newX;
    y[0] = newY;
    y[1] = y[3] = newY + height / 2;
    y[2] = newY + height;
    drawFromPolygon (x, y, 4, fillColor, secondFillColor, g, node, width, height);
  }
}
