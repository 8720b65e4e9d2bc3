/*
 * Named link feature holding a returnType object. updateLink and the three setLinkToFeature
 * overloads do nothing in this class.
 */
package edu.calvevio.ikcap.KP.graph;

class LinkFeature
{
  public Object returnType;

  public String name;

  public LinkFeature(String name, Object returnType)
  {
    this.name = name;
    this.returnType = returnType;
  }

  public void updateLink(KPLink link)
  {
  }

  public void setLinkToFeature(KPLink link, Object o)
  {
  }

  public void setLinkToFeature(KPLink link, int o)
  {
  }

  public void setLinkToFeature(KPLink link, double o)
  {
  }
}
