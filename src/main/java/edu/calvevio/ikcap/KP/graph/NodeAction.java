/*
 * Turns a node action into a number. getNumber chooses doubleAction or intAction from returnType's
 * class, and otherwise converts whatever ObjectAction returns.
 */
package edu.calvevio.ikcap.KP.graph;

public class NodeAction extends GraphAction
{
  public NodeAction(String name, Object ret)
  {
    super(name, ret);
  }

  public Object ObjectAction(KPNode node)
  {
    return this;
  }

  public int intAction(KPNode node)
  {
    return 0;
  }

  public double doubleAction(KPNode node)
  {
    return 0;
  }

  /**
   * Integer and Double results are widened directly. A String is parsed, so "3.5" gives 3.5 and
   * "abc" gives 0.0. Any other object, including the base ObjectAction's this, gives 0.
   */
  public double getNumber(KPNode node)
  {
    if (returnType instanceof Double)
    {
      return doubleAction(node);
    }
    else if (returnType instanceof Integer)
    {
      return intAction(node);
    }
    else
    {
      Object o = ObjectAction(node);
      if (o instanceof Integer)
      {
        return ((Integer) o).intValue();
      }
      else if (o instanceof Double)
      {
        return (Double) o;
      }
      else if (o instanceof String)
      {
        try
        {
          return Double.parseDouble((String) o);
        }
        catch (Exception e)
        {
          return 0.0;
        }
      }
    }
    return 0;
  }
}
