/*
 * Computes a maximum flow over a KPGraph from a set of source nodes to a set of sink nodes, or
 * reads a fixed flow from a matrix file, and drives its colouring, title and animation. compute()
 * saves the previous state, runs fordFulkerson(), which keeps asking bfsFindPath() for a shortest
 * augmenting path and adds that path's bottleneck to linkValues, and then recolours nodes and
 * refreshes the panel. A link's value is positive for flow from parent to child and negative for
 * flow from child to parent. Toggling a node as source, sink or blocked reruns the whole
 * computation. Each entry of paths holds an increment followed by its links, and the per-step
 * animation helpers at the end read that layout.
 */
package edu.calvevio.ikcap.KP.graph;

import edu.calvevio.ikcap.KP.graphics.IColor;
import edu.calvevio.ikcap.KP.graphics.IGraphics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

public class Flow {

  /**
   * Total flow, set by fordFulkerson or summed from the file paths; avePathLength divides by it.
   */
  public double value = 0;
  /**
   * Number of animation steps a fading trail lasts; trackTrails scales bubble alpha by it.
   */
  public double maxTrailAge = 5;
  /**
   * When true, bfsFindPath may also step from a node to its parents, travelling links backwards.
   */
  public boolean ignoreLinkDirection = false; // TODO: should this be a flow parameter
                                              // or a special directed link check???
  public boolean animateFlow = false;

  // should we do a mini-jiggle after every recompute?
  public boolean jiggleOnCompute = false;

  public boolean animationRepeats = false;
  /**
   * When false, trackTrails clears each active link's bubble after its step; when true,
   * prepareActiveLinks records the starting colour and resets the trail age.
   */
  public boolean animationLeavesTrails = false;
  public boolean trailsFade = false;

  // should we skip display of sequences of animation steps that have no flow
  // TODO: this should be an action, and there should be default implementations
  // for cases where flow is or is not leaving trails
  public boolean skipStepsWithNoFlow = false;
  /**
   * Gates both the recolouring in prepareActiveLinks and the restoring in deBriefActiveLinks, so
   * the two stay paired.
   */
  public boolean reColorNodesWhenFlowPassesThrough = true;

  // for the future: this should be a special type of constraint action
  public boolean showFlowAndCapacity = true;


  // the nodes in the problem
  public LinkedList<KPNode> nodes = new LinkedList<KPNode>();

  // the set of sinks
  public Set<KPNode> sinks = new HashSet<KPNode>();

  // the components of the currently computed flow
  public List<Object> edges = new LinkedList<Object>();

  // used by flow animation
  public int bubbleIterations = 10;
  public int bubbleRadius = 3;
  public int targetAnimationTimePerLink = 330;
  public IColor bubbleColor = IColor.yellow.brighter().brighter().brighter();
  public IColor flowNodeColor = IColor.blue;
  /**
   * Fill given to both ends of a link while animated flow passes along it.
   */
  public IColor flowPassedNodeColor = IColor.blue.brighter().brighter().brighter();
  /**
   * Fill for nodes the last failing search reached but that carry no flow.
   */
  public IColor hasCapacityNodeColor = IColor.yellow;
  /**
   * Fill for flow nodes that the last failing search could still reach.
   */
  public IColor moreCapacityNodeColor = IColor.green;
  public IColor blockedNodeColor = IColor.red;
  /**
   * Default fill set by toggleNodeAsSource; nodeColor instead returns white for sources.
   */
  public IColor sourceColor = IColor.green;
  /**
   * Default fill set by toggleNodeAsSink; nodeColor instead returns dark gray for sinks.
   */
  public IColor sinkColor = IColor.magenta;
  public IColor defaultFlowLinkColor = IColor.red;
  public IColor defaultNonFlowNodeColor = IColor.lightGray;
  public long minLinkTime = 300;


  /**
   * Net flow per link, keyed by link; a missing key means zero flow, as flowValue shows.
   */
  public HashMap<KPLink, Double> linkValues = new HashMap<KPLink, Double>();
  /**
   * Previous map, kept by compute so redisplayChange can redraw only links whose flow appeared or
   * vanished.
   */
  public HashMap<KPLink, Double> oldLinkValues; // for updating display for new flow

  // tracks blocked links
  public HashSet<KPLink> blockedLinks = new HashSet<KPLink>();

  // the set of source nodes
  public Set<KPNode> sources = new HashSet<KPNode>();

  /**
   * Endpoints of every link on an augmenting path, or of every link with flow read from a file.
   */
  public Set<KPNode> flowNodes = new HashSet<KPNode>();
  public Set<KPNode> oldFlowNodes;

  // set of blocked nodes
  public Set<KPNode> blockedNodes = new HashSet<KPNode>();

  /**
   * Nodes visited by the last bfsFindPath that found no path: those still reachable from the
   * sources through residual capacity, plus any blocked sources it marked.
   */
  public Set<KPNode> reachedNodes = new HashSet<KPNode>();
  public Set<KPNode> oldReachedNodes;

  // the paths found in the most recent flow computation, for flow visualization
  public Vector<List<Object>> paths = null;
  /**
   * Graph the flow runs over; supplies nodes, panel, feature map and settings.
   */
  public KPGraph graph = null;

  NodeAction flowColorAction = null;
  NodeAction flowSizeAction = null;
  NodeFeature colorFeature = null;
  /**
   * The graph's "size" feature, onto which the size action is cached.
   */
  NodeFeature sizeFeature = null;

  /**
   * Copies animation settings from the graph, registers a node size action, caches it on the size
   * feature and caps node width and height.
   */
  public Flow(KPGraph g) {
    graph = g;
    bubbleIterations = graph.flowBubbleIterations;
    defaultFlowLinkColor = graph.defaultFlowLinkColor;

    sizeFeature = graph.featureMap.findNodeFeature("size");

    // Reports the larger of a node's summed inflow and outflow; for example, a child link at +3
    // and a parent link at +2 give flowOut 3 and flowIn 2, so it returns 3.
    flowSizeAction = new NodeAction("flow amount", new Double(0)) {
      // equivalent to a node action
      public double doubleAction(KPNode node) {
        double flowIn = 0;
        double flowOut = 0;
        if (node.getChildren() != null) {
          for (Iterator<KPLink> it = node.getChildren().iterator(); it.hasNext();) {
            KPLink l = it.next();
            Double f = linkValues.get(l);
            if (f == null) {
              continue;
            }
            double v = f;
            if (v < 0) {
              flowIn += v;
            } else if (v > 0) {
              flowOut += v;
            }
          }
        }
        if (node.getParents() != null) {
          for (Iterator<KPLink> it = node.getParents().iterator(); it.hasNext();) {
            KPLink l = it.next();
            Double f = linkValues.get(l);
            if (f == null) {
              continue;
            }
            double v = f;
            if (v < 0) {
              flowOut += v;
            } else if (v > 0) {
              flowIn += v;
            }
          }
        }
        if (flowIn > flowOut) {
          return flowIn;
        } else {
          return flowOut;
        }
      }
    };

    // Sources and sinks get size 1 and every other node 0.5; if the node's graph has no flow,
    // every node gets 1. The toggle methods find this action by this exact name.
    flowSizeAction = new NodeAction("enlarge sources and sinks", new Double(0)) {
      public double doubleAction(KPNode node) {
        if (node.graph.flow == null) {
          return 1;
        }
        if (!node.graph.flow.sources.contains(node) && !node.graph.flow.sinks.contains(node)) {
          return 0.5;
        }
        return 1;
      }
    };
    // Only a message is printed here; the action is still registered and cached below.
    if (sizeFeature == null) {
      System.out.println("Can't cache node action because no size feature");
    }
    graph.featureMap.allNodeActions.add(flowSizeAction);
    graph.featureMap.cacheNodeAction(sizeFeature, flowSizeAction);
    graph.maxNodeHeight = 20;
    graph.maxNodeWidth = 30;
  }

  /**
   * Reads a fixed flow from a file instead of computing one. Its sources send flow and receive
   * none, its sinks the other way round; its paths, for display and animation, follow the links
   * with flow left from each source until none is left.
   */
  public Flow(KPGraph g, String fileName) {
    // The plain constructor runs first, so the size action and node caps are set before the file
    // is read.
    this(g);
    readFlow(fileName);
    paths = new Vector<List<Object>>();
    // Working copy of the flow still to assign to paths, so linkValues keeps the file's values.
    HashMap<KPLink, Double> left = new HashMap<KPLink, Double>(linkValues);
    for (KPLink l : linkValues.keySet()) {
      flowNodes.add(l.parent);
      flowNodes.add(l.child);
    }
    // Sources end up as the flow nodes with no flowing link into them, and sinks as those with no
    // flowing link out of them.
    sources.addAll(flowNodes);
    sinks.addAll(flowNodes);
    for (KPLink l : linkValues.keySet()) {
      sources.remove(l.child);
      sinks.remove(l.parent);
    }
    // For each source, greedily follows the first child link with positive flow left that is not
    // already on the path, subtracts the smallest amount seen, and repeats until a walk finds no
    // link.
    for (KPNode s : sources) {
      List<Object> path;
      do {
        path = new LinkedList<Object>();
        // Starts at the largest double so the first link sets the increment.
        double incr = Double.MAX_VALUE;
        for (KPNode n = s; n != null && n.getChildren() != null; ) {
          KPNode next = null;
          for (KPLink l : n.getChildren()) {
            // The next == null test takes only the first eligible child link; the contains test
            // stops the walk from reusing a link on a cycle.
            if (next == null && left.get(l) != null && left.get(l) > 0 && !path.contains(l)) {
              path.add(l);
              incr = Math.min(incr, left.get(l));
              next = l.child;
            }
          }
          n = next;
        }
        for (Object l : path) {
          // For example, links with 3 and 2 left give incr 2, leaving 1 and 0, so the second link
          // is not taken again.
          left.put((KPLink) l, left.get(l) - incr);
        }
        if (!path.isEmpty()) {
          value += incr;
          // The increment goes at index 0, so these paths have the same layout as the ones
          // fordFulkerson builds; a path ends where flow runs out, not necessarily at a sink.
          path.add(0, incr);
          paths.add(path);
        }
      } while (!path.isEmpty());
    }
    for (KPNode n : graph.getNodes()) {
      n.setFillColor(nodeColor(n));
    }
  }

  /**
   * The file is a matrix with one line per row of graph.nodes order; the token in row r, column c
   * is the flow from node r to node c. Lines starting with ";" are skipped without advancing the
   * row, tokens equal to "0" are ignored, and a value with no matching link only prints a warning.
   * On I/O errors the trace is printed and whatever was already read stays in linkValues.
   */
  private void readFlow(String fileName) {
    File f = new File(fileName);
    try (BufferedReader br = new BufferedReader(new FileReader(f))) {
      String line = br.readLine();
      String flowString[];
      int row = 0;
      while (line != null) {
        if (!line.startsWith(";")) {
          flowString = line.split(" ");
          for (int col = 0; col < flowString.length; col++) {
            if (!flowString[col].equals("0")) {
              KPNode from = graph.nodes.get(row);
              KPNode to = graph.nodes.get(col);
              KPLink l = from.findChildLink(to);
              if (l == null) {
                System.out.println("Warning: flow of " + flowString[col] + " required from " + from
                    + " to " + to + ", but there is no link");
              } else {
                linkValues.put(l, Double.parseDouble(flowString[col]));
              }
            }
          }
          row++;
        }
        line = br.readLine();
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }


  public void compute() {
    // The old sets and map are saved and fresh ones made, so redisplayChange can compare the two.
    oldFlowNodes = flowNodes;
    flowNodes = new HashSet<KPNode>();
    oldReachedNodes = reachedNodes;
    reachedNodes = new HashSet<KPNode>();
    oldLinkValues = linkValues;
    linkValues = new HashMap<KPLink, Double>();
    this.paths = new Vector<List<Object>>();
    // Without at least one source and one sink no search runs, and the fresh sets and map stay
    // empty.
    if ((sources.size() > 0) && (sinks.size() > 0)) {
      fordFulkerson();
    }

    // first show nodes in the flow, and the links between them
    graph.clearCurrentNodeSet();
    for (Iterator<KPLink> i = linkValues.keySet().iterator(); i.hasNext();) {
      KPLink l = i.next();
      l.parent.addToCurrentNodeSet();
      l.child.addToCurrentNodeSet();
    }

    if (this.jiggleOnCompute) {
      graph.panel.jiggleSet(graph.currentNodeSet);
    }

    setTitleDisplay();

    // Graphs under 4000 nodes are recoloured and refreshed whole; larger ones redraw only what
    // changed, through redisplayChange.
    if (graph.size < 4000) {
      // update everything
      for (Iterator<KPNode> it = graph.getNodes().iterator(); it.hasNext();) {
        KPNode n = it.next();
        n.setFillColor(nodeColor(n));
      }
      graph.panel.refresh();
    } else {
      redisplayChange();
    }
    // Animation starts after colours are set, so it begins from the new flow's colouring.
    if (this.animateFlow) {
      graph.panel.animateFlow(this);
    }
  }

  public void recompute() {
    compute();
  }

  public void fordFulkerson() {
    // repeatedly finds a shortest augmenting path from the sources to the sinks by bfs
    linkValues.clear();
    // One-element array so bfsFindPath can hand back the bottleneck along with the path.
    double[] minIncr = new double[1];
    double totalFlow = 0;

    do {
      // Reset before each search; bfsFindPath overwrites it with the first residual on a path it
      // finds.
      minIncr[0] = -1;
      LinkedList<KPLink> bpaths = bfsFindPath(sinks, sources, linkValues, minIncr);
      // Copied into an Object list so the increment can be put in front of the links at index 0.
      edges = (bpaths == null) ? (null) : new LinkedList<Object>(bpaths);
      if (edges != null) {
        totalFlow += minIncr[0];
        KPNode currentNode = null;
        for (Iterator i = edges.iterator(); i.hasNext();) {
          KPLink l = (KPLink) i.next();
          flowNodes.add(l.parent);
          flowNodes.add(l.child);
          // bfsFindPath returns links in source-to-sink order, so the first link touches a source
          // and the walk starts there.
          if (currentNode == null) {
            if (sources.contains(l.parent)) {
              currentNode = l.parent;
            } else if (sources.contains(l.child)) {
              currentNode = l.child;
            }
          }
          Double d = linkValues.get(l);
          double val = minIncr[0];
          // Arriving at a link's child end means the flow runs child to parent and is recorded as
          // negative. For example, after s to a on link (s,a) adds +incr, link (b,a) is entered at
          // its child a, so it gets -incr, cancelling earlier b-to-a flow.
          if (currentNode == l.child) {
            val = -val;
            currentNode = l.parent;
          } else {
            currentNode = l.child;
          }
          if (d == null) {
            linkValues.put(l, val);
          } else {
            linkValues.put(l, d + val);
          }
        }
        edges.add(0, new Double(minIncr[0]));
        paths.add(edges);
      }
    } while (edges != null);
    value = totalFlow;
  }

  // TODO: on normal exit we have a set of reachable nodes, which could be translucent or
  // something
  // on blocked exit we have a cut for cut detection
  public LinkedList<KPLink> bfsFindPath(Set<KPNode> sinks, Set<KPNode> sources,
      HashMap<KPLink, Double> flow, double[] minIncr) {
    // find shortest Path from any source to any sink
    HashMap<KPNode, Object> visited = new HashMap<KPNode, Object>();
    // Holds, for each node, the residual capacity of the link by which it was first reached.
    HashMap<KPNode, Double> incrMap = new HashMap<KPNode, Double>();
    LinkedList<KPNode> queue = new LinkedList<KPNode>();
    // Blocked sources are marked visited, so the search neither starts from them nor passes
    // through them.
    for (Iterator<KPNode> it = sources.iterator(); it.hasNext();) {
      KPNode n = it.next();
      if (blockedNodes.contains(n)) {
        visited.put(n, n);
      } else {
        queue.addLast(n);
      }
    }
    KPNode current = null, n;
    boolean found = false;
    while (!queue.isEmpty()) {
      current = queue.removeFirst();
      // Nodes are dequeued in breadth-first order, so the first sink dequeued ends the fewest-link
      // path.
      if (sinks.contains(current)) {
        found = true;
        break;
      }
      KPLink l;
      ListIterator<KPLink> li = null;
      // adds either children or parents to queue
      boolean doingChildren = true;
      // Children come first; a node with no child list starts with its parents only when
      // ignoreLinkDirection is set.
      if (current.getChildren() != null) {
        li = current.getChildren().listIterator();
      } else if (ignoreLinkDirection && current.getParents() != null) {
        li = current.getParents().listIterator();
        doingChildren = false;
      }
      if (li != null) {
        while (li.hasNext()) {
          l = li.next();
          Double fd = flow.get(l);
          double f = (fd == null) ? (0) : (fd.doubleValue());
          n = doingChildren ? (l.child) : (l.parent);
          // Travelling a parent link backwards negates its value, so f is the flow in the
          // direction of travel.
          if (!doingChildren) {
            f = -f;
          }
          // A link is usable only while its flow stays strictly between -strength and +strength;
          // for example, with strength 4 and f 1 the residual 3 is stored, while f 4 or -4
          // excludes it.
          if (!blockedLinks.contains(l) && !blockedNodes.contains(n) && (visited.get(n) == null)
              && (l.strength - f > 0) && (l.strength + f > 0)) {
            // Each node maps to the link that reached it, which the walk back uses to rebuild the
            // path.
            visited.put(n, l);
            // TODO: if we adjust l.strength using slack, we should mention it here
            // rather than report residual capacity
            incrMap.put(n, l.strength - f);
            queue.addLast(n);
          }
          // When the children run out and links may go backwards, the iterator switches to the
          // parents, so the same loop goes on over them.
          if (!li.hasNext()) {
            // exhausted children:
            if (ignoreLinkDirection && doingChildren && current.getParents() != null) {
              li = current.getParents().listIterator();
              doingChildren = false;
            }
          }
        }
      }
    }
    if (found) {
      KPLink l;
      LinkedList<KPLink> path = new LinkedList<KPLink>();
      boolean firstPathIncr = true;
      // Walks from the sink back to a source, adding links at the front so the path runs source to
      // sink, and keeps the smallest residual as minIncr.
      while (!sources.contains(current)) {
        l = (KPLink) visited.get(current);
        path.addFirst(l);
        if (l.parent == current) {
          n = l.child;
        } else {
          n = l.parent;
        }
        Double incr = incrMap.get(current);
        // The first link always sets minIncr, replacing the -1 the caller left there.
        if (firstPathIncr || ((incr != null) && incr < minIncr[0])) {
          minIncr[0] = incr.doubleValue();
          firstPathIncr = false;
        }
        current = n;
      }
      return path;
    } else {
      // compute all reachable nodes, to be burned in before trying again
      reachedNodes = new HashSet<KPNode>();
      for (Iterator<KPNode> it = visited.keySet().iterator(); it.hasNext();) {
        KPNode node = it.next();
        reachedNodes.add(node);
      }
      return null;
    }
  }

  /**
   * A node already a sink cannot become a source; removal clears the label but keeps the default
   * fill. The size action is recached so the size change shows, then the flow is recomputed.
   */
  public void toggleNodeAsSource(KPNode node) {
    // add or remove the node from the list of sources
    if (!sources.contains(node)) {
      if (!sinks.contains(node)) { // cannot be both sources and sinks
        sources.add(node);
        node.setLabel("source");
        node.setDefaultFillColor(sourceColor);
      }
    } else {
      sources.remove(node);
      node.setLabel("");
    }
    NodeAction sizeAction = node.graph.featureMap.findNodeAction("enlarge sources and sinks");
    node.graph.featureMap.cacheNodeAction("size", sizeAction);
    recompute();
    node.graph.refresh();
  }

  /**
   * Mirrors toggleNodeAsSource for sinks: a node already a source cannot become a sink.
   */
  public void toggleNodeAsSink(KPNode node) {
    // add or remove the node from the list of sinks
    if (!sinks.contains(node)) {
      if (!sources.contains(node)) {
        sinks.add(node);
        node.setLabel("sink");
        node.setDefaultFillColor(sinkColor);
      }
    } else {
      sinks.remove(node);
      node.setLabel("");
    }
    NodeAction sizeAction = node.graph.featureMap.findNodeAction("enlarge sources and sinks");
    node.graph.featureMap.cacheNodeAction("size", sizeAction);
    recompute();
    node.graph.refresh();
  }

  /**
   * bfsFindPath never enters blocked nodes, so toggling one reruns the flow around or through it.
   */
  public void toggleNodeAsBlocked(KPNode node) {
    // add or remove the node from the list of blockedNodes
    if (!blockedNodes.contains(node)) {
      blockedNodes.add(node);
    } else {
      blockedNodes.remove(node);
    }
    recompute();
    node.graph.refresh();
  }

  public double flowValue(KPLink l) {
    Double f = linkValues.get(l);
    if (f != null) {
      return f.doubleValue();
    } else {
      return 0.0;
    }
  }

  /**
   * Selectors for flowInOut's result: inflow, outflow, or the larger of the two.
   */
  static int into = 0;
  static int outof = 1;
  static int inOrOut = 2;

  public double flowInto(KPNode n) {
    return flowInOut(n, into);
  }

  public double flowOutOf(KPNode n) {
    return flowInOut(n, outof);
  }

  public double flowThrough(KPNode n) {
    return flowInOut(n, inOrOut);
  }

  /**
   * On child links, positive flow counts as inflow and negative flow, by its size, as outflow. On
   * parent links it is the other way round. These signs are the reverse of the "flow amount"
   * action.
   */
  public double flowInOut(KPNode n, int flowStyle) {
    // For example, a child link at +3 and a parent link at -1 give inTotal 3 + 1 = 4 and outTotal
    // 0; zero values add nothing to either side.
    double inTotal = 0;
    double outTotal = 0;

    if (n.getChildren() != null) {
      for (KPLink l : n.getChildren()) {
        double f = flowValue(l);
        if (f > 0) {
          inTotal += f;
        } else {
          outTotal -= f;
        }
      }
    }
    if (n.getParents() != null) {
      for (KPLink l : n.getParents()) {
        double f = flowValue(l);
        if (f > 0) {
          outTotal += f;
        } else {
          inTotal -= f;
        }
      }
    }

    if (flowStyle == into) {
      return inTotal;
    } else if (flowStyle == outof) {
      return outTotal;
    } else if (flowStyle == inOrOut) {
      return Math.max(inTotal, outTotal);
    }
    // Any other style falls back to inflow.
    return inTotal;
  }

  /**
   * Sums the size of each link's flow and divides by the total; a unit crossing k links adds k.
   * For example, one path of 3 links carrying 2 gives 6 / 2 = 3; zero total flow returns 0.
   */
  public double avePathLength() {
    double total = 0.0;
    for (Iterator<Double> it = linkValues.values().iterator(); it.hasNext();) {
      Double val = it.next();
      total += Math.abs(val);
    }
    if (value == 0) {
      return 0;
    } else {
      return total / value;
    }
  }

  public String flowString = "";

  /**
   * Does nothing without a panel; a Session is created if missing so programString can be read for
   * the title.
   */
  public void setTitleDisplay() {
    if ((graph == null) || (graph.panel == null)) {
      return;
    }
    flowString =
        "flow of " + value
            + ((sources == null) ? ("") : (" from " + sources.size() + " sources, "
                + "average path length " + avePathLength()));
    if (graph.session == null) {
      graph.session = new Session();
    }
    graph.panel.setTitle(graph.session.programString + ": " + flowString);
  }

  /**
   * Needs oldReachedNodes, oldFlowNodes and oldLinkValues, which are set only by compute(). Nodes
   * are recoloured in passes, from stale states through reached nodes to flow nodes, so a later
   * pass overrides the fill an earlier pass gave the same node; each node is drawn in its last
   * pass.
   */
  public void redisplayChange() {
    IGraphics g = graph.panel.getIGraphics();
    // Stale reached nodes return to the default fill and are drawn now only if no later pass will
    // draw them.
    for (Iterator<KPNode> it = oldReachedNodes.iterator(); it.hasNext();) {
      KPNode n = it.next();
      n.setFillColor(defaultNonFlowNodeColor);
      if (!reachedNodes.contains(n)) {
        if (!flowNodes.contains(n)) {
          n.update();
          n.draw(g);
        }
      }
    }
    for (Iterator<KPNode> it = oldFlowNodes.iterator(); it.hasNext();) {
      KPNode n = it.next();
      n.setFillColor(defaultNonFlowNodeColor);
      if (!reachedNodes.contains(n) && !flowNodes.contains(n)) {
        n.update();
        n.draw(g);
      }
    }

    // Reached nodes with no flow show spare capacity; flow nodes are left to the next pass.
    for (Iterator<KPNode> it = reachedNodes.iterator(); it.hasNext();) {
      KPNode n = it.next();
      n.setFillColor(hasCapacityNodeColor);
      if (!flowNodes.contains(n)) {
        n.update();
        n.draw(g);
      }
    }

    // Flow nodes are drawn in every case, in the more-capacity colour if the last search reached
    // them.
    for (Iterator<KPNode> it = flowNodes.iterator(); it.hasNext();) {
      KPNode n = it.next();
      if (reachedNodes.contains(n)) {
        n.setFillColor(moreCapacityNodeColor);
      } else {
        n.setFillColor(flowNodeColor);
      }
      n.update();
      n.draw(g);
    }

    // Only links that lost flow or gained it are redrawn; links with flow in both maps are not
    // drawn here.
    for (Iterator<KPLink> it = oldLinkValues.keySet().iterator(); it.hasNext();) {
      KPLink l = it.next();
      if (linkValues.get(l) == null) {
        l.draw(g, graph, false);
      }
    }
    for (Iterator<KPLink> it = linkValues.keySet().iterator(); it.hasNext();) {
      KPLink l = it.next();
      if (oldLinkValues.get(l) == null) {
        l.draw(g, graph, false);
      }
    }
  }

  /**
   * Priority runs source, sink, flow node, blocked, reached, default; for example, a blocked node
   * that carries flow gets a flow colour.
   */
  IColor nodeColor(KPNode node) {
    if (sources.contains(node)) {
      return IColor.white;
    }
    if (sinks.contains(node)) {
      return IColor.darkGray;
    }
    if (flowNodes.contains(node)) {
      if (reachedNodes.contains(node)) {
        return moreCapacityNodeColor;
      } else {
        return flowNodeColor;
      }
    }
    if (blockedNodes.contains(node)) {
      return blockedNodeColor;
    } else if (reachedNodes.contains(node)) {
      return hasCapacityNodeColor;
    }
    return defaultNonFlowNodeColor;
  }

  /**
   * Twenty colours, cycled by getBubbleColor.
   */
  IColor bubbleColors[] = {IColor.white, IColor.yellow, IColor.orange, IColor.lightGray,
      IColor.pink, IColor.get(255, 127, 80), // coral
      IColor.get(220, 220, 220), IColor.magenta, IColor.cyan, IColor.get(128, 255, 128), IColor.blue,
      IColor.darkGray,
      IColor.get(138, 43, 226), // blueviolet
      IColor.get(165, 42, 42), // brown
      IColor.get(107, 142, 35), // olivedrab
      IColor.get(255, 140, 0), // darkorange
      IColor.get(255, 20, 147), // deeppink
      IColor.get(154, 205, 50), // yellowgreen
      IColor.get(216, 191, 216), // thistle
      IColor.get(222, 184, 135) // burlywood
  };

  /**
   * Step number that prepareActiveLinks passes to getBubbleColor.
   */
  public int step;

  /**
   * Index 0 of each path holds its increment, so step 0 gives nothing and step k gives each path's
   * k-th link; for example, with paths of 3 and 2 links, step 3 returns only the first path's
   * third link.
   */
  public HashSet<KPLink> getActiveLinks(final int step) {
    final HashSet<KPLink> result = new HashSet<KPLink>();
    for (final List<Object> path : this.paths) {
      if (step > 0 && step < path.size()) {
        final KPLink l = (KPLink) (path.get(step));
        result.add(l);
      }
    }
    return result;
  }

  /**
   * Collects links from index 1 on, skipping each path's increment.
   */
  public HashSet<KPLink> getAllFlowLinks() {
    final HashSet<KPLink> result = new HashSet<KPLink>();
    for (final List<Object> path : this.paths) {
      for (int i = 1; i < path.size(); i++) {
        final KPLink l = (KPLink) (path.get(i));
        result.add(l);
      }
    }
    return result;
  }

  /**
   * True once no path has a link at this step; step 0 also returns true.
   */
  public boolean terminateAtStep(final int step) {
    if (getActiveLinks(step).size() == 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Per-step hook that does nothing here; subclasses may override it.
   */
  public void oncePerAnimationStep(final int step) {
    return;
  };

  /**
   * Cycles the 20-colour palette, so pathNum 21 reuses the second colour; prepareActiveLinks
   * passes a link's position among the active links, not its path index.
   */
  public IColor getBubbleColor(final KPLink l, final int step, final int pathNum) {
    return bubbleColors[pathNum % bubbleColors.length];
  }

  /**
   * Colours of all endpoints are saved before any are changed, so a node shared by two active
   * links keeps its original colour rather than the flow-passed one. Both lists follow
   * activeLinks' iteration order, which deBriefActiveLinks relies on.
   */
  public void prepareActiveLinks(final Collection<KPLink> activeLinks,
      final List<IColor> oldChildColors, final List<IColor> oldParentColors) {
    // Given the set of activeLinks (a collection of KPLinks),
    // set the links and their parent and child nodes to be in the "now" color
    // saving the previous colors in oldChildColors and oldParentColors

    int p = 0;
    oldChildColors.clear();
    oldParentColors.clear();

    // save the colors of all child and parent nodes
    for (KPLink l : activeLinks) {
      oldChildColors.add(l.child.getFillColor());
      oldParentColors.add(l.parent.getFillColor());
    }

    for (KPLink l : activeLinks) {
      if (this.reColorNodesWhenFlowPassesThrough) {
        l.child.setFillColor(this.flowPassedNodeColor);
        l.parent.setFillColor(this.flowPassedNodeColor);
      }
      // Graphics are created on first use so the flow fields below can be set.
      if (l.gfx == null) {
        l.gfx = new LinkGraphics();
      }
      l.gfx.showFlow = true;

      l.gfx.bubbleColor = this.getBubbleColor(l, step, p++);
      // Each new bubble starts its trail at age 0 with full colour.
      if (this.animationLeavesTrails) {
        l.gfx.initialBubbleColor = l.gfx.bubbleColor;
        l.gfx.trailAge = 0;
      }
    }
  }

  /**
   * Without trails, active links lose their bubbles after the step. With fading, each flow link
   * with a bubble ages one step per call, with alpha 255*(maxTrailAge-age)/maxTrailAge; with
   * maxTrailAge 5 the calls give 204, 153, 102, 51 and then 0, and the bubble is cleared in that
   * same call. With trails but no fading, bubbles stay.
   */
  public void trackTrails(final Collection<KPLink> allFlowLinks,
      final Collection<KPLink> activeLinks) {
    if (!this.animationLeavesTrails) {
      for (final KPLink l : activeLinks) {
        l.gfx.bubbleColor = null;
      }
      return;
    }
    if (this.trailsFade) {
      for (KPLink l : allFlowLinks) {
        if (l.gfx == null || l.gfx.bubbleColor == null) {
          continue;
        }
        if (l.gfx.trailAge > 0) {
          l.gfx.bubbleColor =
              IColor.get(l.gfx.initialBubbleColor.getRed(), l.gfx.initialBubbleColor.getGreen(),
                  l.gfx.initialBubbleColor.getBlue(), (int) (255 * (this.maxTrailAge - l.gfx.trailAge) / this.maxTrailAge));
        }
        l.gfx.trailAge++;
        if (l.gfx.trailAge > this.maxTrailAge) {
          l.gfx.trailAge = 0;
          l.gfx.bubbleColor = null;
        }
      }
    }

  }

  /**
   * Restores colours in the order they were saved; a shared node is restored once per link, and
   * every saved value is its colour from before recolouring.
   */
  public void deBriefActiveLinks(final Collection<KPLink> activeLinks,
      final List<IColor> oldChildColors, final List<IColor> oldParentColors) {
    if (!this.reColorNodesWhenFlowPassesThrough) {
      return;
    }
    // restore the nodes colors
    final Iterator<IColor> c = oldChildColors.iterator();
    final Iterator<IColor> pc = oldParentColors.iterator();
    for (final KPLink l : activeLinks) {
      if (c.hasNext()) {
        l.child.setFillColor(c.next());
      }
      if (pc.hasNext()) {
        l.parent.setFillColor(pc.next());
      }
    }
  }

}
