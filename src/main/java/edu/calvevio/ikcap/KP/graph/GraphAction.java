package edu.calvevio.ikcap.KP.graph;

import edu.calvevio.ikcap.KP.graphics.IColor;

import java.util.HashMap;

// a Graph Action is a function that either takes a node and returns an object (see NodeAction)
//  or takes a link and returns an object (see LinkAction)
// and in general it is expected to return a different object each time it is called
// although most actions will have a finite number of object instances (colors or sizes or fonts)

public class GraphAction { // ultra-abstract class
  public String label;
  public Object returnType;
  /**
   * Shared counter of how many objects have been handed a color or shape so far.
   */
  public int nextIndex = 0;
  /**
   * -1 means no text length limit is set.
   */
  public int maxTextLength = -1;

  public GraphAction (String name, Object ret) {
    label = name;
    returnType = ret;
  }

  public HashMap<Object, IColor> objectColorMap = null;
  // we map objects (that is, text) to colors
  // when the action returns an object other than a Number, a Shape, or a Color,
  // we map it to one of colors or shapes based on the array entries below:
  // TODO: these could be static to the class

  public HashMap<Object, KPNodeShape> objectShapeMap = null;

  // used to map numbers to sizes or colors
  public double min = 0, max = 10;
  public IColor lowColor = IColor.black, highColor = IColor.white;

  /**
   * Returns 0 here. Subclasses provide the real number.
   */
  public double getNumber (KPGraph g) { // abstract
    return 0;
  }

  public String toString() {
    // The label "constant" is printed together with the constant's value and class so it can be
    // told apart from other constants.
    if ("constant".equals(label)) {
      if (returnType != null) {
        return "constant: "+returnType+" with type "+returnType.getClass();
      } else {
        return "constant";
      }
    }
    return label;
  }
}
