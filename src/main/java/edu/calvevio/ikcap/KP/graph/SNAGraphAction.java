/*
 * Graph action that stores a command string and declares a Double return type. doubleAction
 * returns -1 here, and getNumber passes straight through to it.
 */
package edu.calvevio.ikcap.KP.graph;

class SNAGraphAction extends GraphAction
{

  String command;

  KPGraph graphUsed = null;

  public SNAGraphAction(String name, String command)
  {
    super(name, new Double(0));
    this.command = command;
  }

  public double doubleAction(KPGraph g)
  {
    return -1;
  }

  public double getNumber(KPGraph g)
  {
    return doubleAction(g);
  }
}
