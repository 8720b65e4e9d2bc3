/*
 * Per-node numeric action backed by a result array that is filled for a whole graph and indexed by
 * node order.
 */
package edu.calvevio.ikcap.KP.graph;

class SNANodeAction extends NodeAction
{
  String command;

  double[] result = null;

  KPGraph graphUsed = null;

  public SNANodeAction(String name, String command)
  {
    super(name, new Double(0));
    this.command = command;
  }

  public void fillArrayFromR(KPGraph graph)
  {
  }

  public double doubleAction(KPNode node)
  {
    // A refill happens when nothing is cached or the node belongs to a different graph. min and
    // max are then reset to the range of the new values.
    if (result == null || graphUsed != node.graph)
    {
      fillArrayFromR(node.graph);
      min = max = result[0];
      for (int i = 1; i < result.length; i++)
      {
        if (result[i] > max)
          max = result[i];
        if (result[i] < min)
          min = result[i];
      }
    }
    // A node's position in getNodes order is its index into result. A node not found there gives
    // -1.
    int i = 0;
    for (KPNode n : node.graph.getNodes())
    {
      if (n.equals(node))
      {
        return result[i];
      }
      i++;
    }
    return -1;
  }
}
