/*
 * Draws a node as a stick figure. The body is a filled rectangle over the lower two thirds of the
 * box, with an arm rectangle against each side of its upper half and a round head centred in the
 * top third. When the node has an outline colour, the same shapes are traced again in that colour.
 */
package edu.calvevio.ikcap.KP.graph;

import edu.calvevio.ikcap.KP.graphics.IColor;
import edu.calvevio.ikcap.KP.graphics.IGraphics;

class KPNodePerson extends KPNodeShape
  {

    @Override
    public void draw ( KPNode node, IColor fillColor, IColor secondFillColor, IGraphics g, int width, int height )
      {
        int x = node.getX ();
        int y = node.getY ();
        // Body, arm and head sizes are fixed in pixels, so only their placement follows width and
        // height. With width 40 the body starts at x + 12, because (40 - 15) / 2 = 12.5 truncates
        // to 12.
        int bodyWidth = 15, armWidth = 4, headRadius = 6;
        double eighthWidth = width / 8.0, thirdHeight = height / 3.0;
        g.setColor ( fillColor );
        g.fillRect ( x + ( int ) ( ( width - bodyWidth ) / 2.0 ), y + ( int ) ( thirdHeight ), bodyWidth, ( int ) ( 2 * thirdHeight ) );
        // The left arm ends where the body begins. The right arm starts at (width + bodyWidth) /
        // 2, the body's right edge.
        g.fillRect ( x + ( int ) ( ( width - bodyWidth ) / 2.0 - armWidth ), y + ( int ) ( thirdHeight ), armWidth, ( int ) ( thirdHeight ) );
        g.fillRect ( x + ( int ) ( ( width + bodyWidth ) / 2.0 ), y + ( int ) ( thirdHeight ), armWidth, ( int ) ( thirdHeight ) );
        // The head's left edge is the horizontal centre minus the radius. With width 40 that is 20
        // - 6, so the head starts at x + 14 and is 12 pixels wide.
        g.fillOval ( x + ( int ) ( 4 * eighthWidth - headRadius ), y + ( int ) ( ( thirdHeight - headRadius * 2 ) / 2.0 ), headRadius * 2, headRadius * 2 );
        if ( node.getOutlineColor () != null )
          {
            g.setColor ( node.getOutlineColor () );
            g.drawRect ( x + ( int ) ( ( width - bodyWidth ) / 2.0 ), y + ( int ) ( thirdHeight ), bodyWidth, ( int ) ( 2 * thirdHeight ) );
            g.drawRect ( x + ( int ) ( ( width - bodyWidth ) / 2.0 - armWidth ), y + ( int ) ( thirdHeight ), armWidth, ( int ) ( thirdHeight ) );
            g.drawRect ( x + ( int ) ( ( width + bodyWidth ) / 2.0 ), y + ( int ) ( thirdHeight ), armWidth, ( int ) ( thirdHeight ) );
            g.drawOval ( x + ( int ) ( 4 * eighthWidth - headRadius ), y + ( int ) ( ( thirdHeight - headRadius * 2 ) / 2.0 ), headRadius * 2, headRadius * 2 );
          }
      }
  }
