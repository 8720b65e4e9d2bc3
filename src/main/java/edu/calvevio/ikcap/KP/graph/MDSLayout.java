/*
 * Layout whose layout method has an empty body, so node positions are left untouched.
 */
package edu.calvevio.ikcap.KP.graph;

public class MDSLayout extends GraphLayout
{

    public MDSLayout()
      {
      }

    @Override
    public void layout(KPGraph graph)
      {
      }

  }
