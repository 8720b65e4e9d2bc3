/*
 * Draws a node as an upward triangle whose box is stretched by widthFactor and heightFactor. When
 * the node is in the current node set, a margin-enlarged highlight triangle is painted behind it,
 * and the fill and outline go through drawFromPolygon.
 */
package edu.calvevio.ikcap.KP.graph;

import edu.calvevio.ikcap.KP.graphics.IColor;
import edu.calvevio.ikcap.KP.graphics.IGraphics;

class KPNodeTriangle extends KPNodeShape
  {
    /**
     * With these defaults, a 20 by 20 size becomes a 30 by 26 triangle, since each product is
     * truncated to an int.
     */
    public double widthFactor = 1.5, heightFactor = 1.3;

    @Override
    public int width ( int initialWidth )
      {
        return ( int ) ( initialWidth * widthFactor );
      }

    @Override
    public int height ( int initialHeight )
      {
        return ( int ) ( initialHeight * heightFactor );
      }

    @Override
    public void draw ( KPNode node, IColor fillColor, IColor secondFillColor, IGraphics g, int width, int height )
      {
        // The passed width and height are scaled here by this class's own width and height
        // methods.
        int x[] = new int[3], y[] = new int[3], nx = node.getX (), ny = node.getY (), margin, baseWidth = width ( width ), realHeight = height ( height );
        if ( node.graph.currentNodeSet.contains ( node ) )
          {
            margin = node.graph.nodeMargin;
            x[0] = nx - margin;
            x[1] = nx + baseWidth / 2;
            x[2] = nx + baseWidth + margin;
            // Both base corners share the bottom y and the apex is at the top centre, with every
            // point pushed out by margin.
            y[0] = y[2] = ny + realHeight + margin;
            y[1] = ny - margin;
            g.setColor ( node.graph.currentNodeSetHighlightColor );
            g.fillPolygon ( x, y, 3 );

          }
        x[0] = nx;
        x[1] = nx + baseWidth / 2;
        x[2] = nx + baseWidth;
        y[0] = y[2] = ny + realHeight;
        y[1] = ny;
        drawFromPolygon ( x, y, 3, fillColor, secondFillColor, g, node, baseWidth, realHeight );

      }
  }
