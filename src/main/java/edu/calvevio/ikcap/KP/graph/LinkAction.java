/*
 * Default link action. getNumber calls doubleAction when returnType is a Double and intAction for
 * any other returnType. The base versions return this or zero.
 */
package edu.calvevio.ikcap.KP.graph;

public class LinkAction extends GraphAction
{
  public LinkAction(String name, Object ret)
  {
    super(name, ret);
  }

  public Object ObjectAction(KPLink link)
  {
    return this;
  }

  public int intAction(KPLink link)
  {
    return 0;
  }

  public double doubleAction(KPLink link)
  {
    return 0;
  }
  
  public double getNumber(KPLink link)
  {
    return (returnType instanceof Double) ? doubleAction(link) : intAction(link);
  }
}
