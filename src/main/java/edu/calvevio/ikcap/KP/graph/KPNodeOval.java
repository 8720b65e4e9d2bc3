/*
 * Draws a node as an oval filling its width-by-height box at the node's position, over a highlight
 * oval grown by nodeMargin on every side when the node is in the graph's current node set. With a
 * second fill colour a gradient is used, and an outline is drawn when the node has an outline
 * colour.
 */
package edu.calvevio.ikcap.KP.graph;

import edu.calvevio.ikcap.KP.graphics.IColor;
import edu.calvevio.ikcap.KP.graphics.IGraphics;

class KPNodeOval extends KPNodeShape {
  public void draw (KPNode node, IColor fillColor, IColor secondFillColor,
                    IGraphics g, int width, int height) {
    KPGraph graph = node.graph;
    if (graph.currentNodeSet.contains(node)) {
      g.setColor(graph.currentNodeSetHighlightColor);
      g.fillOval(node.getX() - graph.nodeMargin, node.getY() - graph.nodeMargin,
                 width + graph.nodeMargin * 2, height + graph.nodeMargin * 2);
    }

    if (secondFillColor == null) {
      g.setColor(fillColor);
      g.fillOval(node.getX(), node.getY(), width, height);
    } else {
      // The gradient spans only two pixels around the vertical middle, so the oval looks split
      // into a top and a bottom colour; for height 20 it runs from y+9 to y+11.
      g.setGradientPaint(node.getX(), node.getY() + (int) (height / 2) - 1, fillColor, node.getX(),
                         node.getY() + (int) (height / 2) + 1, secondFillColor);
      g.fillOval(node.getX(), node.getY(), width, height);
    }
    if (node.getOutlineColor () != null) {
      g.setColor(node.getOutlineColor());
      g.drawOval (node.getX(), node.getY(), width, height);
    }
  }
}
