package edu.calvevio.ikcap.KP.graph;

public class Session
{
  public String programString = "KP 4";

  public String dataPath = null;

  static public String initialFile = null;

  static public String initialFlow = null;

  /**
   * Fills g with a three-node chain K, P, 4, each node the parent of the next.
   */
  static public KPGraph buildInitialGraph(KPGraph g)
  {
    KPNode k = new KPNode("K", 50, 100, g);
    k.addAttValue("K");
    g.addNode(k);
    KPNode p = new KPNode("P", 150, 100, g);
    p.addAttValue("P");
    p.addParent(k);
    g.addNode(p);
    KPNode n4 = new KPNode("4", 150, 175, g);
    n4.addAttValue("4");
    n4.addParent(p);
    g.addNode(n4);
    // Set to 1 so later scaling by the strongest link never divides by zero on this graph.
    g.maxLinkStrengthSeen = 1;
    return g;

  }

}
