/*
 * Holds a link's drawing state as plain fields with no behaviour. These cover endpoint
 * coordinates, length and angle, arrow-head points, an intersection point, the drawn path,
 * flow-bubble settings, and colours with a highlight flag.
 */
package edu.calvevio.ikcap.KP.graph;

import edu.calvevio.ikcap.KP.graphics.GeneralPath;
import edu.calvevio.ikcap.KP.graphics.IColor;

public class LinkGraphics
{
  public int x1 = 0;

  public int y1 = 0;

  public int x2 = 0;

  public int y2 = 0;

  float length;

  double angle;

  /**
   * Six floats give room for three x,y pairs.
   */
  float[] arrowPoints = new float[6];

  double isectX;

  double isectY;

  public GeneralPath drawnLine = null;

  public boolean showFlow = true;

  public IColor bubbleColor = null;

  public IColor initialBubbleColor = null;

  public double bubblePosition = 0;

  public int trailAge = 0;

  public IColor color = null;

  public IColor highlightColor = null;

  boolean highlighted = false;

}
