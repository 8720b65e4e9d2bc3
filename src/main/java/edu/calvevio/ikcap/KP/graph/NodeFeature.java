/*
 * Named node feature holding a returnType object. updateNode and the three setNodeToFeature
 * overloads do nothing in this class.
 */
package edu.calvevio.ikcap.KP.graph;

public class NodeFeature
{
  public Object returnType;

  public String name;

  public NodeFeature(String name, Object returnType)
  {
    this.name = name;
    this.returnType = returnType;
  }

  public void updateNode(KPNode node)
  {
  }

  public void setNodeToFeature(KPNode node, Object o)
  {
  }

  public void setNodeToFeature(KPNode node, int o)
  {
  }

  public void setNodeToFeature(KPNode node, double o)
  {
  }

  /**
   * The string form is just the name, which is null if the feature was built with null.
   */
  public String toString()
  {
    return name;
  }
}
