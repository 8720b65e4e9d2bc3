/*
 * Draws a node as a rectangle. If the node is in the graph's current node set, a highlight
 * rectangle enlarged by nodeMargin on every side is painted first. Then comes a plain or gradient
 * fill, and an outline if the node has an outline colour.
 */
package edu.calvevio.ikcap.KP.graph;

import edu.calvevio.ikcap.KP.graphics.IColor;
import edu.calvevio.ikcap.KP.graphics.IGraphics;

public class KPNodeRectangle extends KPNodeShape
  {
    public KPNodeRectangle ()
      {

      }

    @Override
    public void draw ( KPNode node, IColor fillColor, IColor secondFillColor, IGraphics g, int width, int height )
      {
        KPGraph graph = node.graph;
        // The highlight is painted before the fill, so only its margin band stays visible around
        // the node.
        if ( graph.currentNodeSet.contains ( node ) )
          {
            g.setColor ( graph.currentNodeSetHighlightColor );
            g.fillRect ( node.getX () - graph.nodeMargin, node.getY () - graph.nodeMargin, width + graph.nodeMargin * 2, height + graph.nodeMargin * 2 );
          }
        if ( secondFillColor == null )
          {
            g.setColor ( fillColor );
            g.fillRect ( node.getX (), node.getY (), width, height );
          }
        else
          {
            // The gradient's endpoints sit two pixels apart around mid-height, so the change from
            // fillColor to secondFillColor is packed into that band.
            g.setGradientPaint ( node.getX (), node.getY () + height / 2 - 1, fillColor, node.getX (), node.getY () + height / 2 + 1, secondFillColor );
            g.fillRect ( node.getX (), node.getY (), width, height );

          }
        if ( node.getOutlineColor () != null )
          {
            g.setColor ( node.getOutlineColor () );
            g.drawRect ( node.getX (), node.getY (), width, height );
          }

      }
  }
