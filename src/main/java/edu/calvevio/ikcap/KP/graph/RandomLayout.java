/*
 * Places each non-hidden node returned by getShownNodes at a random integer position within the
 * graph's minimum and maximum bounds.
 */
package edu.calvevio.ikcap.KP.graph;

public class RandomLayout extends GraphLayout
{

  public RandomLayout()
  {
  }

  public void layout(KPGraph graph)
  {
    int maxX = graph.getMaxX(), maxY = graph.getMaxY(), minX = graph.getMinX(), minY = graph.getMinY();
    for (KPNode n : graph.getShownNodes())
    {
      if (!n.hidden)
      {
        // Math.random is below 1, so x stays under maxX whenever maxX exceeds minX.
        n.setX((int) (Math.random() * (maxX - minX)) + minX);
        n.setY((int) (Math.random() * (maxY - minY)) + minY);
      }
    }
  }

}
