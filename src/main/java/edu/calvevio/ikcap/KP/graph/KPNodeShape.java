/*
 * Base node shape. It reports the node's size unchanged and, in draw, paints only an oval
 * highlight enlarged by the graph's nodeMargin when the node is in the current node set.
 * Subclasses override width, height and draw. Polygon shapes pass their vertices to
 * drawFromPolygon, which fills with a plain colour or a two-colour gradient and then outlines when
 * the node has an outline colour.
 */
package edu.calvevio.ikcap.KP.graph;

import edu.calvevio.ikcap.KP.graphics.IColor;
import edu.calvevio.ikcap.KP.graphics.IGraphics;

public class KPNodeShape
  {

    /**
     * Returns the size unchanged; KPNodeTriangle overrides width and height to scale it.
     */
    public int width ( int initialWidth )
      {
        return initialWidth;
      }

    public int height ( int initialHeight )
      {
        return initialHeight;
      }

    public void draw ( KPNode node, IColor fillColor, IColor secondFillColor, IGraphics g, int width, int height )
      {
        KPGraph graph = node.graph;

        if ( graph.currentNodeSet.contains ( node ) )
          {
            g.setColor ( graph.currentNodeSetHighlightColor );
            g.fillOval ( node.getX () - graph.nodeMargin, node.getY () - graph.nodeMargin, width + graph.nodeMargin * 2, height + graph.nodeMargin * 2 );
          }

      }

    /**
     * The vertex arrays must hold at least npoints entries.
     */
    public void drawFromPolygon ( int xpoints[], int ypoints[], int npoints, IColor fillColor, IColor secondFillColor, IGraphics g, KPNode node, int width, int height )
      {
        if ( secondFillColor == null )
          {
            g.setColor ( fillColor );
            g.fillPolygon ( xpoints, ypoints, npoints );
          }
        else
          {
            g.setGradientPaint ( node.getX (), node.getY () + height / 2 - 1, fillColor, node.getX (), node.getY () + height / 2 + 1, secondFillColor );
            g.fillPolygon ( xpoints, ypoints, npoints );
          }
        if ( node.getOutlineColor () != null )
          {
            g.setColor ( node.getOutlineColor () );
            g.drawPolygon ( xpoints, ypoints, npoints );
          }
      }
  }
