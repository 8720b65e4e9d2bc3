/*
 * Base layout hook whose layout and settings methods do nothing; subclasses override them.
 */
package edu.calvevio.ikcap.KP.graph;

public class GraphLayout {

  public void layout (KPGraph graph) {
  }

  public void settings() {
  }
}
