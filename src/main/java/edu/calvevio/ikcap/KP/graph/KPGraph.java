package edu.calvevio.ikcap.KP.graph;

import edu.calvevio.ikcap.KP.graphics.IColor;
import edu.calvevio.ikcap.KP.graphics.IDisplay;
import edu.calvevio.ikcap.KP.graphics.IFont;
import edu.calvevio.ikcap.KP.graphics.IGraphics;
import edu.calvevio.ikcap.KP.graphics.IShape;
import edu.calvevio.ikcap.KP.graphics.Point;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KPGraph {
	/** Node Information */
	public LinkedList<KPNode> nodes = null;   // the full list contained here
	                                          //  WARNING: I'm not consistent about using this vs.
	                                          //   getNodes().
	public LinkedList<KPNode> shownNodes = null;
                                      // if there are hidden nodes, store those
	                                  //   being shown in shownNodes
	List<Set<KPNode>> allNodeSets = null;
	HashMap<Object, KPNode> nodeFinder = new HashMap<>();
	public HashSet<KPNode> currentNodeSet = null;
        List<List<String>> attValueStrings = new LinkedList<>();
        public List<Map<Object,IColor>> attValueColors = new LinkedList<>();
        List<Map<Object,KPNodeShape>> attValueShapes = new LinkedList<>();
       
	public List<String> attNames = new ArrayList<>();
	public HashSet<String> linkAttNames = new HashSet<>(); 
	                     //  keeps track of all of the names for link
	                     //   attributes

	public List<Set<KPNode>> highlightedNodeSets = null;

	public int size = 0;
	public int currentAtt = 0;
	public int currentShapeAtt = 0;

        public int numberDistinctLineWidths = 1;  // these matter for Java2D, because
	                            //  the lines have to stored in graphics
	                            //  contexts; but for the UI applet
	                            //  this is meaningless
       /** default drawing preferences */
	public boolean showArrows = true;
	public boolean showNodes = true;  // these three are useful in case you
	public boolean showLinks = true;  //  only want to draw some part of the
	public boolean showLinkStrengths = false; //  graph onscreen.

	public boolean showMultiLines = true; // Do we try to show multiple lines
	public boolean showHighlightedNodeSets = true;
	
	public boolean nodesUseFill = true; // Do we fill in the nodes with color
	public boolean nodesAreTransparent = false; //  should the links show through
	               // part of the node
	public boolean linksAreTransparent = false;

	public boolean nodesUseOutline = true; //  Do we draw outlines around
	                      //  nodes
	public boolean nodesStretchToLabel = true; //  Should nodes resize according
	                           //  to the labels they hold?
	public boolean nodesUseSize = false; // Does node size need to be recomputed
	                     //  after changes?
	public boolean allNodesVisible = true; // this is basically set to true only
	            //   while all nodes are being shown; as soon as a node is
	            //   hidden by the user, this should be set false

public int minNodeWidth = 15;
	public int maxNodeWidth = 200;
	public int maxNodeHeight = 50;
	public int minNodeHeight = 15;
	public int nodeMargin = 2; // distance between scribblings on the node and
	                      //  the node outline, etc. 
	public double maxNodeSize = 1.0;
	public double minNodeSize = 1.0; // when computing node sizes, these
	             //  variables should be set to the range of node sizes
	             //  seen on all nodes --- set them in recomputeMaxAndMinSize

	public boolean setSourceAndSink = false; // whether we try to collapse
	                         //  sinks and sources into one representative
	                         //  element.

	public IDisplay panel = null;  // the Display (or at least, surface)
	                               //   containing this graph
	public Session session = null; // the input-gathering structure for the
	                               //  panel

	public IColor defaultLineColor = IColor.black;   // default line color
	public IColor storedDefaultLineColor = defaultLineColor; 
	                              // this is so we can save this value
	                              //  temporarily in case we want to change
	                              //  it for drawing a second graph in a
	                              //  difference graph
	public IColor defaultNegativeLineColor = IColor.get(255,64,64);
	                              // this is the color used to draw lines with
	                              //  a negative strength (warm represents
	                              //  negative...)
	public IColor defaultFlowLinkColor = IColor.get(128, 128, 255); 
	public IColor currentNodeSetHighlightColor = IColor.orange;
	                              // used to represent the set of nodes
	                              //  currently interesting to the user
	public double minArrowFan = Math.PI/10;  // from the center: this is the radius at which the three points of the arrowhead spread out
	public double minArrowLength = 15;  //  this is the actual length of the arrowhead
	public HashMap<String,IColor> colorNameHash = new HashMap<>(32);
	                              // stores properties of the colors (at the
	                              // moment, just names)
	public double defaultLineLengthProportion = 1.0;  
	                              // how much of the link should we fill with
	                              // color --- 0 < this < 1.0, entire length
	                              // always means when drawing the line on 
	                              // screen, draw it from the border of the 
	                              // source node to the border of the destination
	                              // node; anything less gets drawn from the center
	                              // of the source to the point on this line corresponding
	                              // to this ratio.  Drawing it from the border would
	                              // make negative figures look weird.
	public FeatureMap featureMap = null; //  this is used to associate single
	                              //  features with colors (a map is a general
	                              //  high-dimensional feature, such as is
	                              //  generated by an MDS algorithm; and a feature
	                              //  is a dimension thereof which can be used to
	                              //  assign (for example) node colors
	public IFont defaultFont = null;
	public String[] fontStyles = {"Plain", "Bold", "Italic", "BoldItalic"}; // should correspond
	  // to the integer settings in Font (used to convert string folks to
	  // the integers, for example, when reading in form the .kp files
	public double minPositiveLinkStrength = 0.7;
	public double maxNegativeLinkStrength = -0.4;
	              // these are the strength thresholds used in deciding what
	              //  link to draw in filtering for visibility
	public double minLinkStrengthSeen = 0.0;
	public double maxLinkStrengthSeen = 0.0;
	
	public LinkedList<String> changedFields = new LinkedList<>();
	              // names (as strings) of the fields that have been
	              //  updated
	
	/** data containers: these are specific to mapping particular data sources
	 *    into generic parts of the graph, and don't get included in saved
	 *    experiments
	 */
	public Flow flow;
	public int flowBubbleIterations = 50; // this is for computing the flow
	               //  style network layouts
	public double magnification = 1.0;  // a magnification setting

	/** need to remember ranges and widths for merging mode */
	public boolean isHatsData = false;
	public int intervalWidth = 0;
	public int minIntervalValue = 0;
	public int maxIntervalValue = 0;
	public int numIntervals = 0   ;
	
	public KPGraph() {
		graphInit();
	}

	public KPGraph(String[] data, String format) {
		graphInit();
		readFromStringList(data, format);
	}

	public void graphInit() {
		featureMap = new FeatureMap(this);
		currentNodeSet = new HashSet<>();
		allNodeSets = new LinkedList<>();
		// add in color hash information
		colorNameHash.put("white", IColor.white);
		colorNameHash.put("black", IColor.black);
		colorNameHash.put("red", IColor.red);
		colorNameHash.put("blue", IColor.blue.brighter().brighter().brighter());
		colorNameHash.put("yellow", IColor.yellow);
		colorNameHash.put("green", IColor.green);
		colorNameHash.put("magenta", IColor.magenta);
		colorNameHash.put("lightmagenta", IColor.magenta.brighter().brighter().brighter());
		colorNameHash.put("cyan", IColor.cyan);
		colorNameHash.put("darkgray", IColor.darkGray);
		colorNameHash.put("gray", IColor.gray);
		colorNameHash.put("lightgray", IColor.lightGray);
		colorNameHash.put("orange", IColor.orange);
		colorNameHash.put("pink", IColor.pink);
                colorNameHash.put("lightblue", IColor.get(128, 128, 255));
                colorNameHash.put("brown", IColor.get(181, 131, 81));
                
	}

        public void copySettingsFrom(KPGraph graph) {
            // display settings are transferred from graph to this
		        showArrows = graph.showArrows;
		        showNodes = graph.showNodes;
		        showLinks = graph.showLinks;
		        showLinkStrengths = graph.showLinkStrengths;

		        nodesUseFill = graph.nodesUseFill;
		        nodesAreTransparent = graph.nodesAreTransparent;
                        linksAreTransparent = graph.linksAreTransparent;
                        nodesUseOutline = graph.nodesUseOutline;
                        nodesStretchToLabel = graph.nodesStretchToLabel;

                        allNodesVisible = graph.allNodesVisible;
                        
                        defaultFont = graph.defaultFont;
                        defaultLineColor = graph.defaultLineColor;
                        defaultNegativeLineColor = graph.defaultNegativeLineColor;
                        minPositiveLinkStrength = graph.minPositiveLinkStrength;
                        maxNegativeLinkStrength = graph.maxNegativeLinkStrength;
                        minLinkStrengthSeen = graph.minLinkStrengthSeen;
                        maxLinkStrengthSeen = graph.maxLinkStrengthSeen;

	}
	
	public LinkedList<KPNode> getNodes() {
		return nodes;
	}

	public LinkedList<KPNode> getShownNodes() {
		// shownNodes is used only while some nodes are hidden; otherwise the full list is
		// returned.
		if ((allNodesVisible) || (shownNodes == null)) {
			return getNodes();
		} else {
			return shownNodes;
		}
	}
	
	public AbstractCollection<KPNode> getCurrentSetOrAll() {
		if ((currentNodeSet == null) || (currentNodeSet.size() == 0)) {
			return getNodes();
		} else {
			return currentNodeSet;
		}
	}
	
	public AbstractCollection<KPNode> getCurrentSetOrShown() {
		if ((currentNodeSet == null) || (currentNodeSet.size() == 0)) {
			return getShownNodes();
		} else {
			return currentNodeSet;
		}
	}

	public void addNode(KPNode nd) {
		if (nodes == null) {
			nodes = new LinkedList<>();
		}
		nodes.add(nd);
		// Ids act as unique keys: adding a second node with the same id replaces the first in
		// nodeFinder while both stay in nodes, so size counts both.
		nodeFinder.put(nd.id, nd);
		size ++;
		// An existing owner graph is kept, so a node shared from another graph keeps pointing
		// there.
		if (nd.graph == null) {
			nd.graph = this;
		}
	}

	public void removeNode(KPNode nd) {
		if (nodes == null) {
			return;
		}
		// size drops only when the id is registered, so removing a node that is absent leaves the
		// count unchanged.
		if (nodeFinder.containsKey(nd.id)) {
			size --;
		}
		nodes.remove(nd);
		nodeFinder.remove(nd.id);
	}
	
	/** This doesn't need to be linear, because a hash is used
	 *   to keep track of nodes...
	 */
	public KPNode findNode(Object id) {
		if (getNodes() == null) {
			return null;
		}
		return nodeFinder.get(id);
	}
	
	
	/** This routine *ensures* that a node with the given id
	 *   is in fact an element of this graph, i.e., if there
	 *   is already a node it is returned, otherwise a new one
	 *   is created from the id string and added to the graph.
	 */
	public KPNode findOrAddNode(String id) {
		KPNode existing;
		if ((existing = findNode(id)) != null) {
			return existing;
		}
		KPNode newNode = new KPNode(id, this);  // blank attributes, for now
		addNode(newNode);
		return newNode;
	}

	/** Clears out the current node set, for whatever graph
	 *   it might be in.
	 */
	public void clearCurrentNodeSet() {
		// The set is copied first because removeFromCurrentNodeSet removes from currentNodeSet
		// while it would otherwise be iterated.
		if (currentNodeSet != null) {
			LinkedList<KPNode> tmpList = new LinkedList<>();
			for (KPNode n : currentNodeSet){
				tmpList.add(n);
			}
			for (KPNode n : tmpList) {
				n.removeFromCurrentNodeSet();
			}
		} else {
			currentNodeSet = new HashSet<>();
		}
	}


	/**   Goes through and cleans out edges: nodes that were not nominated
	 *   by cops lose all their parent links, and for the others the links
	 *   known only from the TA data (neither an LRX relation nor a survey
	 *   nomination) are removed.  WARNING: in whatever file this data gets
	 *   saved, bear in mind the results of this edit.  Return a string
	 *   describing the results.
	 */
	public String filterLinks() {
		HashMap<Integer,Integer> copFreq = new HashMap<>();
		HashMap<Object,Integer> weird = new HashMap<>();
		int updates = 0;
		int ta_only = 0;
		for (KPNode node : getNodes()) {
			Object copVal = node.getAttValue("Cop_Nomination");
			Integer cop = null;
			if ((copVal != null) && (!(copVal instanceof Integer))) {
				Integer freq;
				if ((freq = weird.get(copVal)) == null) {
					weird.put(copVal, 1);
				} else {
					weird.put(copVal, freq + 1);
				}
			} else {
				// A null cop value is also counted here, under the null key, and updates counts
				// those nodes too.
				cop = (Integer)copVal;
				Integer freq;
				updates ++;
				if ((freq = copFreq.get(cop)) == null) {
					copFreq.put(cop, 1);
				} else {
					copFreq.put(cop, freq + 1);
				}
			}
			// Parent links are kept only for nodes whose cop value is a nonzero Integer; links
			// with "0" for both LRX_Relation and Survey_Nomination are then removed. Nodes with a
			// null, zero or non-Integer value lose all parent links.
			if (((cop != null) && (cop != 0) && (weird.get(copVal) == null)) && (node.getParents() != null)) {
				@SuppressWarnings("unchecked")
				LinkedList<KPLink> links = new LinkedList<>(node.getParents());
				for (KPLink link : links) {
					// A link missing either attribute makes getAttValue return null here, and the
					// equals call then throws.
					if ((link.getAttValue("LRX_Relation").equals("0")) && (link.getAttValue("Survey_Nomination").equals("0"))) {
						ta_only ++;
						node.removeParent(link.parent);
					}
				}
			} else if (node.getParents() != null) {
				@SuppressWarnings("unchecked")
				LinkedList<KPLink> links = new LinkedList<>(node.getParents());
				for (KPLink link : links) {
					node.removeParent(link.parent);
				}
			}
		}
		String output = "";
		output += "Out of  " + getNodes().size() + " nodes: \n"; 
		output += weird.size() + " unexpected values seen: \n";
		for (Object o : weird.keySet()) {
			output += "  " + o + " " + weird.get(o) + "\n";
		}
		output += "COP Nomination frequencies:\n";
		for (Integer cop : copFreq.keySet()) {
			output += "  " + cop + " " + copFreq.get(cop) + "\n";
		}
		
		output += ta_only + " TA only links removed.";
		
		System.out.println(output);
		return output;
	}
	
	public void printInLinkDistribution() {
		HashMap<Integer,Integer> dist = new HashMap<>();
		for (KPNode node : getNodes()) {
			int i = 0;
			if (node.getParents() != null) {
				i = node.getParents().size();
			}
			Integer f = dist.get(i);
			if (f == null) {
				dist.put(i, 1);
			} else {
				dist.put(i, f + 1);
			}
		}
		int n = 0;
		int links = 0;
		System.out.println("Node in-link distribution:");
		LinkedList<Integer> l = new LinkedList<>(dist.keySet());
		Collections.sort(l);
		for (Integer f : l) {
			System.out.println(" " + f + " " + dist.get(f));
			if (f > 0) {
				n += dist.get(f);
				links += f;
			}
		}
		System.out.println("--- total: " + n + " nodes and " + links + " links ---");
	}

	/** Adds a (Java) collection of KPNodes to the current set of
	 *   interesting ones. */
	public void addToCurrentNodeSet(Collection<KPNode> nodes) {
		for (KPNode n : nodes) {
			n.addToCurrentNodeSet();
		}
	}
	
	public void updateGraphics() {
		if (getNodes() != null) {
			for (KPNode n : getNodes()) {
				n.updateLinks();
				n.update();
			}
		}
	}

	/** Compute all of the nodes in the graph connected up to this node.
	 *   Currently, this just means any connected via children or
	 *   parents links.  Like most of these graph operations, we're
	 *   going to essentially do a depth-first search that pretends the
	 *   graph is undirected.
	 */

	public void selectOnlyComponent(KPNode node) {
		selectOnlyNeighborhood(node, -1, false);
	}

	public void selectOnlyNeighborhood(KPNode node, int depth) {
		selectOnlyNeighborhood(node, depth, true);
	}
	
	/** Makes the nodes within the given depth of node (no limit if depth
	 *   is negative) the current node set.
	 */
	public void selectOnlyNeighborhood(KPNode node, int depth, boolean followHiddenNodes) {
		 HashMap<KPNode, Object> visited = new HashMap<>();
		 dfsBuildComponent(node, node, visited, 0, depth, followHiddenNodes);
		// now clean out the current node set
		clearCurrentNodeSet();
		// get back and add them all to the set
		for (KPNode n : visited.keySet()) {
			n.addToCurrentNodeSet();
		}
	}
	
	/** Expresses a quite limited kind of navigation through the current selection
	 *   state (and that of the entire graph?).  Maybe should develop some kind of
	 *   BNF model as well.
	 */
	public void selectDefinedNeighborhood(String input, KPNode focal) {
		if (input == null) return;
		KPGraph graph = focal.graph;
		String[] pathSpec = input.split("\\+");
		String[] pathComponent;
		String nodeSpec = null;
		String ident = null;
		
		if (pathSpec.length == 0) {
			pathSpec = new String[1];
			pathSpec[0] = input;
		}
		System.out.println("Input is " + input + ", found " + pathSpec.length + " paths.");
		HashSet<KPNode> nodes = new HashSet<>();
		LinkedList<KPNode> fringe = new LinkedList<>(), fringe1;
		for (int i = 0; i < pathSpec.length; i++) {
			System.out.println("Path spec " + i + ": " + pathSpec[i]);
			// here we sort of do a breadth first search, working sequentially
			//  down the path, starting with the focal node.
			pathComponent = pathSpec[i].split("\\."); 
			if (pathComponent.length == 0) { 
				pathComponent = new String[1]; 
				pathComponent[0] = pathSpec[i]; 
			}
			for (int j = 0; j < pathComponent.length; j++) {
				fringe1 = new LinkedList<>();
				
				// first break out any attribute spec
				if (pathComponent[j].indexOf("|") > -1) {
					ident = pathComponent[j].substring(0, pathComponent[j].indexOf("|")).trim();
					nodeSpec = pathComponent[j].substring(pathComponent[j].indexOf("|") + 1).trim();
				} else {
					ident = pathComponent[j].trim();
					nodeSpec = null;
				}
				// then update the fringe
				if (ident.equals("focal")) {
					fringe1.add(focal);
	
				} else if (ident.equals("selected")) {
				    System.out.println("Beginning with the " + currentNodeSet.size() + " selected nodes");
					fringe1.addAll(currentNodeSet);
	
				} else if (ident.equals("children")) {
					
					int added = 0, fnum = 0;
					for (KPNode fn : fringe) {
						fnum++;
						if (fn.getChildren() != null) {
							for (KPLink ll : fn.getChildren()) {
								fringe1.add(ll.child);
								added ++;
							}
						}
					}
					System.out.println("Added " + added + " nodes for " + fnum + " fringe items");
	
				} else if (ident.equals("parents")) {
					
					for (KPNode fn : fringe) {
						if (fn.getParents() != null) {
							for (KPLink ll : fn.getParents()) {
								fringe1.add(ll.parent);
							}
						}
					}
					
					// here, the fringe1 will get filtered down
				} else {
					System.out.println("Did not recognize identifier: " + ident);
				}
				
				if (nodeSpec != null) {
					int att;
					String[] pair = nodeSpec.split("=");
					if ((att = graph.attNames.indexOf(pair[0].trim())) > -1) {
						if (fringe1 != null) {
							LinkedList<KPNode> filtered = new LinkedList<>();
							for (KPNode n : fringe1) {
								if (n.getAttValue(att).toString().equals(pair[1].trim())) {
									filtered.add(n);
								}
							}
							fringe1 = filtered;
							System.out.println("Filtered new fringe to " + fringe1.size() + " nodes");
	
						}
					}
				}
				
				// the other details, such as multiple parents, etc, are
				//  sorted out by the existing logic; this may break if
				//  you give it all sorts of missing or double- commands
				//  it's also making the bad assumption that if the last
				//  value spec is violated, everything is dead

				// now redirect list ending pointers, and loop...
				fringe = fringe1;
			}
			for (KPNode n : fringe) {
				nodes.add(n);
			}
		}
		
		/** as usual, this is a bit wasteful: building up an array, then
		 *   adding it to the current node set, when clearing it would be
		 *   easier.   consider altering the definition of clearCurrentNodeSet.
		 */
		graph.clearCurrentNodeSet();
		
		// get back and add them all to the set
		for (KPNode n : nodes) {
			n.addToCurrentNodeSet();
		}

	}

	public void showOnlyCurrentSelection() {
		shownNodes = new LinkedList<>();
		for (KPNode nd : getNodes()) {
			nd.hidden = true;
			// An empty graph leaves allNodesVisible unchanged even though shownNodes is now set.
			allNodesVisible = false;
		}
		addInCurrentSelection();
	}

	public void addInCurrentSelection() {
		for (KPNode nd : getNodes()) {
			if (nd.isInCurrentNodeSet()) {
				nd.hidden = false;
				if (!shownNodes.contains(nd)) {
					shownNodes.add(nd);
				}
			}
		}
		// Once every node is shown again, hidden tracking is dropped and shownNodes goes back to
		// null.
		if (shownNodes.size() == size()) {
			allNodesVisible = true;
			shownNodes = null;
		}
	}
	
	/** Performs a depth-first search that follows all connections, parents
	 *   and children.  Used in finding the component containing each node,
	 *   for example.
	 */
	public void dfsBuildComponent(KPNode node, Object token, HashMap<KPNode, Object> visited, int curDepth, int maxDepth, boolean followHiddenNodes) {
		// The visited map stops cycles, since the search follows both parent and child links. A
		// node reached first along a long path is not re-expanded from a shorter one, so a depth
		// limit can omit some nodes within range.
		if (visited.containsKey(node)) {
			return;
		}
		visited.put(node, token);
		
		// With maxDepth 1, only the start node and its direct neighbours are visited (depths 0 and
		// 1); a depth of 0 selects just the start node, and a negative depth has no limit.
		if ((maxDepth >= 0) && (curDepth >= maxDepth)) {
			return;   // hit the selected limit here 
		}
		if (node.getChildren() != null) {
			for (KPLink ll : node.getChildren()) {
				// Links that are not shown are never followed; hidden end nodes are skipped unless
				// followHiddenNodes is set.
				if (ll.showLink() && (followHiddenNodes || !(ll.child.hidden))) {
					dfsBuildComponent(ll.child, token, visited, curDepth + 1, maxDepth, followHiddenNodes);
				}
			}
		} 
		if (node.getParents() != null) {
			for (KPLink ll : node.getParents()) {
				if (ll.showLink() && (followHiddenNodes || !(ll.parent.hidden))) {
					dfsBuildComponent(ll.parent, token, visited, curDepth + 1, maxDepth, followHiddenNodes);
				}
			}
		}
	}

	public void bfsBuildComponent(KPNode node, Object token, HashMap<KPNode, Double> visited, int curDepth, int maxDepth) {
	}
	
	public int size() {
		return size;
	}
	
	public void setPanel(IDisplay kpgp) {
		panel = kpgp;
	}
	public IDisplay getPanel() {
		return panel;
	}
	public int getMaxX() {
		if (panel != null) {
			return panel.getWidth();
		} else {
			return 640;
		}
	}
	public int getMaxY() {
		if (panel != null) {
			return (panel.getY() + panel.getHeight() - 20);
		} else {
			return 480;
		}
	}
	public int getMinX() {
		if (panel != null) {
			return (panel.getX());
		} else {
			return 0;
		}
	}
	public int getMinY() {
		if (panel != null) {
			return (panel.getY());
		} else {
			return 0;
		}
	}
	public void refresh() {
		if (panel != null) {
			panel.refresh();
		}
	}


	public void addAttName(String name) {
		attNames.add(name);
	}

	public String getAttName(int index) {
		if ((index >= 0) && (index < attNames.size())) {
			return attNames.get(index);
		} else {
			return null;
		}
	}
	
	public int getAttIndex(String name) {
		if (attNames == null) {
			return -1;
		}
		for (int i = 0; i < attNames.size(); i++) {
			if (name.equals(attNames.get(i))) {
				return i;
			}
		}
		return -1;
	}


	public String getAttValue(int index, int attIndex) {
		// might want to ensure that the String value is in the index?
		if ((index >= 0) && (index < attValueStrings.size())) {
			List<String> attList = attValueStrings.get(index);
			if ((attIndex >= 0) && (attIndex < attList.size())) {
				return attList.get(attIndex);
			} else {

				return "";
			}
		} else {
			return "";
		}
		
	}
	public int findOrAddAttValue(int index, String value) {
		if (index < 0) {
			return -1;
		}
		// Value lists are created on demand, so any nonnegative index is valid and the indexes
		// between are filled with empty lists.
		while (index >= attValueStrings.size()) {
			attValueStrings.add(new LinkedList<String>());
		}
		List<String> attList = attValueStrings.get(index);
		
		int find = attList.indexOf(value);
		if (find == -1) {
			attList.add(value);
			// The returned position is the value's stable code within this attribute; values are
			// never removed, so codes stay fixed.
			return attList.size() - 1;
		} else {
			return find;
		}
	}
	
	public IColor getAttValueColor(int attIndex, Object value) {
		if (attIndex < 0) {
			return null;
		} else if (attIndex >= attValueColors.size()) {
			return null;
		} else {
			Map<Object,IColor> attColors = attValueColors.get(attIndex);
			if (attColors == null) {
				return null;
			} else {
				return attColors.get(value);
			}
		}
	}
	public void setAttValueColor(int attIndex, Object value, String colorString) {
		IColor c = null;
		if (colorString.startsWith("color")) {
			// The form "color r,g,b" is expected, and substring(6) skips the word and one
			// separator. Fewer than three numbers leaves c null, and null is stored.
			String[] nums = colorString.substring(6).split(",");
			System.out.println("Color string is "+ colorString);
			if (nums.length > 2) {
				c = IColor.get(Integer.parseInt(nums[0]), Integer.parseInt(nums[1]), Integer.parseInt(nums[2]));
			}
		} else {
			c = colorNameHash.get(colorString.toLowerCase());
		}
		System.out.println("Matching color for " + colorString + " is " + c);
		setAttValueColor(attIndex, value, c);
	}
	public void setAttValueColor(int attIndex, Object value, IColor color) {
		while (attIndex >= attValueColors.size()) {
			attValueColors.add(new HashMap());
		}
		Map<Object,IColor> colors = attValueColors.get(attIndex);
		colors.put(value, color);
	}

	public IColor setNextColor(int attIndex, Object value, IColor[] colorReserves) {
		while (attIndex >= attValueColors.size()) {
			attValueColors.add(new HashMap());
		}
		Map<Object,IColor> colors = attValueColors.get(attIndex);
		// Colors are assigned in order of first appearance and wrap around: with 4 reserve colors,
		// the fifth distinct value reuses the first.
		IColor color = colorReserves[colors.size() % colorReserves.length];
		colors.put(value, color);
		return color;
	}
	
	public AbstractCollection<Object> possibleValues(String attName) {
		HashSet<Object> values = new HashSet<>();
		int index = getAttIndex(attName);
		for (KPNode n : getNodes()) {
			values.add(n.getAttValue(index));
		}
		return values;
	}
	

	public KPNodeShape getShape(int attIndex, Object value, KPNodeShape[] shapes) {
		Map<Object,KPNodeShape> hm;
		if (attIndex < 0) return null;
		while (attIndex > (attValueShapes.size() - 1)) {
			attValueShapes.add(new HashMap<Object,KPNodeShape>());
		}
		hm = attValueShapes.get(attIndex);
		if (hm.containsKey(value)) {
			return hm.get(value);
		} else {
			// Shapes follow the same rule: distinct values take shapes in order of first use and
			// cycle once all shapes are used.
			KPNodeShape i = shapes[hm.size()  %  shapes.length];
			hm.put(value, i);
			return i;
		}
	}
	
	
	/** Recomputes maxNodeSize and minNodeSize from the sizes of all
	 *   of the nodes.
	 */
	
	public void recomputeMaxAndMinSize() {
		if (getNodes() != null) {
			boolean seenOne = false;
			for (KPNode n : getNodes()) {
				// The first node seeds both extremes, so values left over from earlier runs do not
				// leak in; with no nodes, both keep their old values.
				if ((!seenOne) || (n.size > maxNodeSize)) {
					maxNodeSize = n.size;
				}
				if ((!seenOne) || (n.size < minNodeSize)) {
					minNodeSize = n.size;
				}
				seenOne = true;
			}
		}
	}

	public void clearHighlightedNodeSets() {
		if (highlightedNodeSets != null) {
			for (Set<KPNode> nodeSet : highlightedNodeSets) {
				for (KPNode node : nodeSet) {
					node.highlightedSets.remove(nodeSet);
				}
			}
		}
		highlightedNodeSets = new ArrayList<>();
	}
	
	public void addHighlightedNodeSet(Set<KPNode> set) {
		highlightedNodeSets.add(set);
		for (KPNode node : set) {
			if (node.highlightedSets == null) {
				node.highlightedSets = new ArrayList<>();
			}
			node.highlightedSets.add(set);
		}

	}

	/** These guys are useful enough that I'm going to leave the
	 *   results around for other access.
	 */
	int bbX, bbY, bbWidth, bbHeight, centroidX, centroidY;

	public void getBoundingBox(boolean ignoreIsolates) {
		// Starting from the opposite panel edges means nodes entirely inside the panel shrink the
		// box; with no qualifying nodes the width and height come out negative.
		int minSeenX = getMaxX();
		int minSeenY = getMaxY();
		int maxSeenX = getMinX();
		int maxSeenY = getMinY();
		for (KPNode n : getNodes()) {
			if ((!n.hidden) && ((!ignoreIsolates) || (!n.isIsolate()))) {
				if (n.getX() < minSeenX) {
					minSeenX = n.getX();
				}
				if (n.getY() < minSeenY) {
					minSeenY = n.getY();
				}
				if ((n.getX() + n.getWidth()) > maxSeenX) {
					maxSeenX = n.getX() + n.getWidth();
				}
				if ((n.getY() + n.getHeight()) > maxSeenY) {
					maxSeenY = n.getY() + n.getHeight();
				}
			}
		}
		bbX = minSeenX; bbY = minSeenY;  bbWidth = maxSeenX - minSeenX; bbHeight = maxSeenY - minSeenY;
	}
	
	public void getCentroid() {
		getBoundingBox(false);
		centroidX = bbX + (bbWidth / 2);
		centroidY = bbY + (bbHeight / 2);
	}


	/** Flips the y coordinates of all nodes against getMaxY().
	 */
	public void doUD() {
		int maxY = getMaxY();
		if (getNodes() == null) return;
		for (KPNode n : getNodes()) {
			n.setY(maxY - n.getY());
		}
	}

	/** This one considers non-isolate nodes, and re-centers the
	 *   nodes in the frame.
	 */
	public void recenter() {
		this.getBoundingBox(true);
		// Shifts the box so it is centered within the panel's width and height. For example, a
		// panel 640 wide and a box 200 wide at x=50 gives ((640-200)/2)-50 = 170. The position is
		// taken from 0, not from getMinX().
		int deltaX = ((((getMaxX() - getMinX()) - bbWidth) / 2) - bbX);
		int deltaY = ((((getMaxY() - getMinY()) - bbHeight) / 2) - bbY);
		if (getNodes() == null) return;
		for (KPNode n : getNodes()) {
			if (!n.isIsolate()) {
				n.setX(n.getX() + deltaX);
				n.setY(n.getY() + deltaY);
			}
		}
	}


	/**
	 * points must have room for every node. Coordinates are taken relative to the centroid,
	 * rotated, then shifted back, and rounding toward zero can move a node by one pixel.
	 */
	public Point[] rotate(double angle, Point[] points) {
		if (getNodes() == null) {
			return null;
		}
		getCentroid();
		double ca = Math.cos(angle);
		double sa = Math.sin(angle);
		int i = 0;
		for (KPNode n : getNodes()) {
			if (points[i] == null) {
				points[i] = new Point();
			}
			points[i].x = n.getX() - centroidX;
			points[i].y = n.getY() - centroidY;
			i ++;
		}
		for (i = 0; i < getNodes().size(); i++) {
			int x = points[i].x;
			int y = points[i].y;
			// This is a clockwise rotation in y-down screen coordinates for positive angle.
			points[i].x = (int)((ca * x) + (sa * y));
			points[i].y = (int)((ca * y) - (sa * x));
		}
		for (i = 0; i < size; i++) {
			points[i].x += centroidX;
			points[i].y += centroidY;
		}
		return points;
	}
	/** Rotates the current graph around its centroid */
	public void doRotate(double angle) {
		if (getNodes() == null) {
			return;
		}
		Point[] points = new Point[size];
		rotate(angle, points);
		int i = 0;
		for (KPNode n : getNodes()) {
			n.setX(points[i].x);
			n.setY(points[i].y);
			i++;
		}
	}

	public void setRotationClosestTo(DifferenceGraph dg) {
		if (getNodes() == null) {
			return;
		}
		double distance = -1.0;
		double bestDistance = -1.0;
		int bestIter = 0;
		Point[] points = new Point[size];
		Point[] first = new Point[size];
		int i = 0;
		for (KPNode n : getNodes()) {
			// Nodes without a counterpart in the first graph are left out of the comparison.
			KPNode s = dg.getFirst(n);
			first[i++] = s == null ? null : new Point(s.getX(), s.getY());
		}
		int iters = 60;
		// Tries 60 rotations at 6-degree steps and keeps the one with the least summed squared
		// distance to the first graph's positions; it only rotates if the best one is not the
		// unrotated layout.
		double incr = 2 * Math.PI / iters;
		for (i = 0; i < iters; i++) {
			rotate(incr * i, points);
			distance = 0;
			for (int j = 0; j < size; j++) {
				if (first[j] == null) {
					continue;
				}
				distance += ((points[j].x - first[j].x) * (points[j].x - first[j].x)) +
						((points[j].y - first[j].y) * (points[j].y - first[j].y));
			}
			if ((i == 0) || (distance < bestDistance)) {
				bestIter = i;
				bestDistance = distance;
			}
		}
		if (bestIter != 0) {
			doRotate(incr * bestIter);
		}
	}


	/** The starting point for an approach to figuring out the longest paths
	 *   in the graph.  This should be done in iterative deepening form, i.e.,
	 *   first get all of the length 1 paths, then length 2, etc.
	 */
	class Path {
		KPNode head;
		Path rest = null;
		Path(KPNode h) {
			head = h;
		}
		Path(KPNode h, Path r) {
			head = h; rest = r;
		}
		boolean contains(KPNode n) {
			if (n == head) {
				return true;
			} else if (rest == null) { 
				return false;
			} else {
				return rest.contains(n);
			}
		}
	}

	public void findLongestPaths() {
		HashMap<KPNode,LinkedList<Path>> paths = new HashMap<>();
		HashMap<KPNode,LinkedList<Path>> nextPaths = new HashMap<>();
		for (KPNode node : getNodes()) {
			LinkedList<Path> pathsForNode = new LinkedList<>();
			pathsForNode.add(new Path(node));
			nextPaths.put(node, pathsForNode);
		}
		int totalAtDepth = nextPaths.size();
		int depth = 0;
		while (totalAtDepth != 0) {
			System.out.println(totalAtDepth + " total paths at depth " + depth);
			paths = nextPaths;
			totalAtDepth = 0;
			nextPaths = new HashMap<>();
			for (KPNode n : paths.keySet()) {
				// each node's entry in nextPaths holds only the paths extended from its own
				LinkedList<Path> pathsForNode = new LinkedList<>();
				for (Path path : paths.get(n)) {
					if (path.head.getParents() != null) {
						for (KPLink l : path.head.getParents()) { 
							// Paths never repeat a node, so the search ends once no path can be
							// extended, though the number of paths can grow exponentially.
							if (!path.contains(l.parent)) {
								// handle building a new path
								Path newPath = new Path(l.parent, path);
								pathsForNode.add(newPath);
								totalAtDepth ++;
							}
						}
					}
				}
				if (!pathsForNode.isEmpty()) {
					nextPaths.put(n, pathsForNode);
				}
			}
			depth ++;
		}
		System.out.println("Finished search");
	}

	/** randomly pick edges, move in last direction.  This is obviously 
	 *  sort of an advanced drunken walk sampling technique; one problem
	 *  is that it doesn't stop early if it hits lengths that are too long,
	 *  which may be a win in general.
	 */

	public void findLongRandomPaths(IRandom rand) {
		int longest = 0;
		KPNode n;
		long startTime = System.currentTimeMillis();
		// This loop never returns; it keeps sampling random walks and reports each new longest
		// one.
		while (true) { 
			n = getNodes().get(rand.nextInt(getNodes().size()));
			KPNode start = n;
			HashSet<KPNode> h = new HashSet<>();
			boolean deadEnd = false;
			while (!deadEnd) {
				h.add(n);
				ArrayList<KPNode> al = new ArrayList<>();
				if (n.getChildren() != null) {
					for (KPLink l : n.getChildren()) {
						if (!h.contains(l.child)) {
							al.add(l.child);
						}
					}
				}
				if (al.isEmpty()) {
					deadEnd = true;
				} else {
					n = al.get(rand.nextInt(al.size()));
				}
			}
			deadEnd = false;
			n = start;
			while (!deadEnd) {
				h.add(n);
				ArrayList<KPNode> al = new ArrayList<>();
				if (n.getParents() != null) {
					for (KPLink l : n.getParents()) {
						if (!h.contains(l.parent)) {
							al.add(l.parent);
						}
					}
				}
				if (al.isEmpty()) {
					deadEnd = true;
				} else {
					n = al.get(rand.nextInt(al.size()));
				}
			}
			// The walk goes down through children and then up through parents from the same start,
			// sharing one visited set, so the path length is the number of nodes minus one.
			if ((h.size() - 1) > longest) {
				System.out.println("Found a path of length " + (h.size() - 1) + " in " + ((System.currentTimeMillis() - startTime) / 1000f) + " seconds");
				longest = h.size() - 1;
			}
		}
	}


	public void saveDefaultLineColor() {
		storedDefaultLineColor = defaultLineColor;
	}

	public void restoreDefaultLineColor() {
		defaultLineColor = storedDefaultLineColor;
	}

    public boolean cloneNodes = false;
    public void draw(IGraphics gi, IShape clip) {
        if (showLinks) {
            int increment = 1; // this defines the distinction between drawing 
            // in each band
            if (((maxLinkStrengthSeen - minLinkStrengthSeen)) > 10.0) {
                // The band width exceeds the whole range, so links fall into as few as one band.
                // For example, strengths from 0 to 20 give an increment of 22.
                increment = (int) (maxLinkStrengthSeen - minLinkStrengthSeen + 2);
            }

            // first, draw links...
            boolean isDifferenceGraph = (this instanceof DifferenceGraph);
            KPLink lf;      // the matching link in the first graph
            KPNode p2;      // index for second graph (in difference graphs)
            boolean showingHighlighted = false;
            LinkedList<KPNode> nodes = this.getShownNodes();
            // Copying the list lets drawing iterate over a snapshot while the graph is changed
            // elsewhere; without it, a change during a band ends that band early via the catch
            // below.
            if (cloneNodes) {
                nodes = new LinkedList<>(nodes);
            }

            // a ConcurrentModificationException just skips the rest of this band
            for (int strength = (int) minLinkStrengthSeen - 1; strength < (int) Math.ceil(maxLinkStrengthSeen) + increment; strength += increment) {
                try {
                    //  this is all about mapping color onto each connection.
                    for (KPNode parent : nodes) {
                        if (parent == null) {
                            continue;
                        }
                        if (parent.getShownChildren() != null) {
                            for (KPLink link : parent.getShownChildren()) {
                                if ((link.strength <= strength) && (link.strength > (strength - increment)) && link.intersects(clip)) {
                                    // Each pass draws a disjoint subset: the first pass draws
                                    // links with neither end highlighted, the second draws links
                                    // with either end highlighted.
                                    if (showingHighlighted ? (parent.highlighted || link.child.highlighted) : (!parent.highlighted && !link.child.highlighted)) {
                                        link.draw(gi, this, isDifferenceGraph);
                                    }
                                }
                            }
                        }
                        if (isDifferenceGraph && showingHighlighted) {
                            DifferenceGraph dg = ((DifferenceGraph) this);
                            p2 = dg.getSecond(parent);
                            if ((p2 != null) && (p2.getChildren() != null)) {
                                // The second graph's line color is swapped to green only while
                                // its links are drawn and is restored after, so its own
                                // drawing is unaffected.
                                IColor oldSecondDefaultLineColor = dg.second.defaultLineColor;
                                dg.second.defaultLineColor = IColor.green;
                                for (KPLink link : p2.getChildren()) {
                                    // so in the difference graph, we really only want
                                    //   to draw now difference links, i.e., for those links
                                    lf = dg.getFirst(link);
                                    if ((link.strength <= strength) && (link.strength > (strength - increment)) && link.intersects(clip)) {
                                        // Only links of the second graph with no counterpart
                                        // in the first, or whose counterpart lies outside the
                                        // strength range seen, are drawn as difference links.
                                        if ((lf == null)
                                                || (lf.strength < minLinkStrengthSeen)
                                                || (lf.strength > maxLinkStrengthSeen)) {
                                            link.draw(gi, dg.second, false);
                                        }
                                    }
                                }
                                dg.second.defaultLineColor = oldSecondDefaultLineColor;
                            }
                        }
                    }
                } catch (ConcurrentModificationException e) {

                }

                // after the last band, go through the bands again for highlighted links
                if ((strength >= ((int) Math.ceil(maxLinkStrengthSeen))) && !showingHighlighted) {
                    strength = ((int) minLinkStrengthSeen) - 1;
                    showingHighlighted = true;
                }
            }
        }
        
        try {
            // then draw nodes in correct order, because they
            //  need to be on top of the links, but those that are
            //  highlighted need to be on top of all...
            if (showNodes) {
                for (KPNode n : this.getShownNodes()) {
                    if ((!n.highlighted) && n.intersects(clip)) {
                        n.draw(gi);
                    }
                }
                for (KPNode n : this.getShownNodes()) {
                    if (n.highlighted && n.intersects(clip)) {
                        n.draw(gi);
                    }
                }
            }
        } catch (ConcurrentModificationException e) {

        }
        // A difference graph must get the first layout and its saved line color back after every
        // draw, or the next draw starts from the wrong state.
        if (this instanceof DifferenceGraph) { // if we get out of this, without dropping
            // that second graph, the second graph (presumably
            //  drawing itself below) should definitely get
            //  the original layout back here
            ((DifferenceGraph) this).restoreFirstLayout();
            // change back for the next user
            restoreDefaultLineColor();
        }
    }

	public String toString() {
		String res = "Graph with " + size() + " nodes: \n";
		for (KPNode n : getNodes()) {
			res += n.childReport() + "\n";
		}
		return res;
	}

	/** Reads the graph from the given lines, in "nod" or "kp" format.
	 */
	public void readFromStringList(String[] data, String format) {
		if ("nod".equals(format)) {
			loadNOD(data);
		} else if ("kp".equals(format)) {
			loadKP(data);
		}
	}

	/** Loads in the .nod file format: each row is a list of node names,
	 *   with one start node on the left and several sink nodes on the right,
	 *   separated by whitespace.  The start node may be followed by two
	 *   coordinates.  Here is an example:
	 *  ___
	 *   |
	 *   | node1    node2     node3\tnode7\tnode12 ...
	 *   | node7    node3     node1\tnode12
	 *   |  .....
	 *   |  ___
	 *   This loader also allows several rows in one line, separated by <br>.
	 */
	public void loadNOD(String[] lines) {
		String line;
		int lineNum = 1;
		KPNode parent, child;
		for (String mainline : lines) {
			// Several rows may share one line, separated by "<br>".
			for (String subline : mainline.split("<br\\>")) {
				line = subline;
				System.out.println((lineNum) + ": " + line);
				String[] nodeNames = line.split("\\s+");
				if ((nodeNames == null) || (nodeNames.length < 2)) {
					System.out.println("Apparent blank or singleton line at " + lineNum);
				} else {
					parent = findOrAddNode(nodeNames[0]);
					if (parent != null) {
						int start = 1;
						// Two numbers after the first name are taken as coordinates; if either
						// fails to parse, every token after the first is read as a child name.
						try {
							parent.setX(Integer.parseInt(nodeNames[1]));
							parent.setY(Integer.parseInt(nodeNames[2]));
							start = 3;
						} catch (NumberFormatException e) {
						}
						for (int nameIndex = start; nameIndex < nodeNames.length; nameIndex++) {
							child = findOrAddNode(nodeNames[nameIndex]);
							parent.addChild(child);
							System.out.println(parent.id + "->" + nodeNames[nameIndex]);
						}
					}
				}
				lineNum ++;
			}
		}
		// Links from a .nod file have no strength, so the strength range is set to exactly 1.
		maxLinkStrengthSeen = 1.0;
		minLinkStrengthSeen = 1.0;
	}

	/** Here we merge in the .kp file format; it begins with a start line
	 *   describing how many nodes there are.  This is followed by any
	 *   directives ('!nc' for no coordinates, '!nl' for no labels, '!sp'
	 *   for space-separated link strengths).
	 *   Lines describing coordinates leave a lot to be desired, because the
	 *   name of the node can be anything, and it's presumed to be stuck at
	 *   the end. 
	 *  
	 *   Here is an example, for a six-node graph with coordinates for each 
	 *   node:
	 * 
	 *  6
	 *  random
	 *  40 40 n1
	 *  250 200 n2
	 *  220 20 n3
	 *  270 80 n4
	 *  150 230 n5
	 *  120 300 n6
	 *  0  2  0   4   0   0
	 *  2  0   1   0   0   0
	 *  0  2  0   0   0   0
	 *  0  0  0   0   0  -4
	 *  0  0  0   0   0  -1
	 *  0  0  0   0   0   0
	 *
	 * Here is the grammar:
	 * 
	 *   FILE :=  START_LINE '\n' DIRECTIVE_LINE '\n' NODE_LINE '\n' LINK_LINE+ 
	 *   START_LINE := NUMBER 
	 *   DIRECTIVE_LINE := STRING+
	 *   NODE_LINE :=     ::::  NUMBER* (NUMBER NUMBER STRING)
	 *   LINK_LINE :=  ( NUMBER )* ...
	 */
        
	public void loadKP(String[] lines) {
		boolean readLayoutOnly = false;
		String line;
		int n = 0;
		boolean readingN = true;
		boolean readingDirectives = true;
		boolean readingNodes = true;
		boolean readingSettings = false;
		boolean coordinates = true;
		boolean labels = true;
		boolean strengthsUseSpace = false;

		String[] data;
		int linkLine = 0;
		for (String mainline : lines) {
			line = mainline;
			data = line.split("[ \t]+");
			System.out.println(line);
			if (readingN) {
				for (String datum : data) {
					try {
						n = Integer.parseInt(datum);
						readingN = false;
						System.out.println("Looking for " + n + " nodes.");
						break;
					} catch (NumberFormatException e) {
					}
				}
			} else {
					if (readingDirectives) {
						int skipped = 0;
						for (String datum : data) {
							if ("!nc".equals(datum)) {
								coordinates = false;
							} else if ("!nl".equals(datum)) {
								labels = false;
							} else if ("!sp".equals(datum)) {
								strengthsUseSpace = true;
							} else {
								// The first token that is not a directive ends the directive line,
								// and the rest of that line is rebuilt as the first node line, so
								// directives may share a line with node data.
								readingDirectives = false;
								break;
							}
							skipped ++;
						}
						if (!readingDirectives) {
							line = "";
							for (int j = skipped; j < data.length; j++) {
								line += data[j] + " ";
							}
							data = line.trim().split("[ \t]+");
						} else {
							continue; // a line of directives alone: the node lines follow it
						}
						readingDirectives = false;
						// Node lines count from zero once directives end; linkLine doubles as the
						// node counter in the coordinate warning.
						linkLine = 0;  // need to reset this at the switch point
					}
					if ((coordinates || labels) && readingNodes) {
						LinkedList<Object> atts = new LinkedList<>();
						int x = 0;
						int y = 0;
						List<String> dataList = new LinkedList<>();  
						// drop the blank strings
						for (int d = 0; d < data.length; d++) {
							if ((data[d] != null) && (data[d].length() > 0)) {
								dataList.add(data[d]);
							}
						}
						int attNum = 0;
						String label = "";
						if (coordinates) {
							try {
								// With coordinates on, the first two tokens are x and y; a line
								// with fewer than two tokens throws IndexOutOfBoundsException,
								// which the NumberFormatException handler does not catch.
								x = Integer.parseInt(dataList.get(0));
								y = Integer.parseInt(dataList.get(1));
							} catch (NumberFormatException e) {
								System.out.println("Warning, could not read coordinates for node " + (linkLine + 1) + " from " +
										line);
							}
							attNum = 2;
						}
						if (labels) {
							if (attNum < dataList.size()) {
								label = dataList.get(attNum++);
							} else {
								System.out.println("Warning: can't read the node label at line: " + line);
							}
						}
						atts = new LinkedList<>();
						for (int ix = attNum; ix < dataList.size(); ix++) {
							atts.add(dataList.get(ix));
						}
						if (coordinates) {
							if (readLayoutOnly) {
								KPNode nd = findNode(label);
								if (nd != null) {
									// In layout-only mode y is flipped per node here, and the
									// method returns before the final flip.
									nd.setPosition(x, getMaxY() - y);
								} else {
									System.out.println("couldn't find it");
								}
							} else {
								addNode(new KPNode(label, x, y, this, atts));
								System.out.println("Added node " + label + ", " + atts);
							}
						} else {
							if (readLayoutOnly) {
								for (int k = 0; k < n; k++) {
									addNode(new KPNode("", this, null));
								}
							} else {
								addNode(new KPNode(label, this, atts));
								System.out.println("Added node " + label + ", " + atts);
							}
						}
						// Node lines stop only when exactly n nodes exist; nodes added before
						// loadKP (or by an earlier load) count toward size too.
						if (size == n) {   // this won't be true until all of them are there
							readingNodes = false;
							linkLine = 0;  // link rows start again from the first node
							continue;  // on the next line
						}       
					}
					if (readLayoutOnly) {
						return;   // don't mess with links
					}
					if (!readingNodes && !readingSettings) {
						if (linkLine >= getNodes().size()) {
							readingSettings = true;
						}
					}
					if (!readingNodes && !readingSettings) {
						KPNode from, to;
						boolean negativeStrength = false;
						if (size > 0) {
							// Row k of the matrix belongs to the k-th node in insertion order, so
							// node lines and matrix rows must appear in the same order.
							from = getNodes().get(linkLine++);
							// Both extremes are reset at the first row, so after loading they
							// reflect the whole matrix.
							if (linkLine == 1) {
								maxLinkStrengthSeen = 0.0;
								minLinkStrengthSeen = 0.0;
							}
							String[] lineData = null;
							int col = 0;
							line = line.trim();
							if (strengthsUseSpace) {
								lineData = line.split("[ \t]+");
							}
							for (KPNode tt : getNodes()) {
								to = tt;
								int strength = 0;
								negativeStrength = false;
								if (strengthsUseSpace) {
									try {
										strength = Integer.parseInt(lineData[col++]);
									} catch (NumberFormatException e) {
										System.out.println("Expecting a number, got ");
										strength = 0;
									}				    
								} else {
									// Without !sp each strength is one character per column; a
									// leading '-' negates the digit that follows. For example, the
									// text "0-4" gives 0 to the first node and -4 to the second.
									if (col < line.length() && line.charAt(col) == '-') {
										System.out.println("Found negative strength from " + from.getLabel() + " to " + to.getLabel());
										negativeStrength = true;
										col ++;
									}
									if (col >= line.length()) {
										break;
									} else {
										// Any character above '0' counts as a digit here, so 'a'
										// would become 49; '0' and anything below it (such as a
										// space) give strength zero.
										if (line.charAt(col) > '0') {
											strength = line.charAt(col) - 48;
											if (negativeStrength) {
												strength *= -1;
											}
										} 
										col++;
									}
								}
								if (strength < minLinkStrengthSeen) {
									minLinkStrengthSeen = strength;
								}
								if (strength > maxLinkStrengthSeen) {
									maxLinkStrengthSeen = strength;
								}
								if (strength != 0) {
									from.addChild(to, strength);
									System.out.println("Adding line from " +
											from.id + " to " + to.id + " with strength " + strength);
								}
							}
							// A row shorter than the node count stops all further link reading for
							// the file.
							if ((col < getNodes().size()) && (from != getNodes().getLast())) {
								System.out.println("Warning: didn't get enough rows for data in KP file. " +
										"Still on " + from);
								break;  // stop reading lines
							}
							// Skips the single separator character between columns in the compact
							// format.
							col++;
						} // here, we should check if we got the whole matrix
					}
					if (readingSettings) {
						String[] lineData = null;
						String var = "";
						boolean space = true;
						if (line.contains(" ")) {
							lineData = line.split("[ \t]+");
							// need to add to primitive parsing, so that it's tab-friendly
						} else if (line.contains("=")) {
							space = false;
							lineData = line.split("=");
						}
						int firstVal;
						if (lineData != null) {
							if (lineData.length > 1) {
								var = lineData[0];
								// In "var = val" form the value follows the '=' token at index 2;
								// in "var=val" form it is at index 1 after splitting on '='.
								firstVal = (space ? 2 : 1);
								// A space-separated line whose second token is not '=' falls
								// through to the attribute-color and curve branches, where
								// lineData[1] is the value or parent id.
								if ((space && lineData[1].equals("=")) || ((!space) && (lineData.length == 2))) {
									String val = lineData[firstVal];
									if (val != null) {
										System.out.println("Setting: " + var + " = " + val);
										if (var.equals("arrows")) {
											if (val.equals("n")) {
												showArrows = false;
											}
										} else if (var.equals("fields")) {
											attNames.clear();
											for (int k = firstVal; k < lineData.length; k++) {
												addAttName(lineData[k]);
											}
										} else if (var.equals("names")) {
										// need to implement...
										} else if (var.equals("defaultFont")) {
											String family = lineData[firstVal];
											String styleString = lineData[firstVal + 1];
											int size = Integer.parseInt(lineData[firstVal + 2]);
											int style = 0; // a default
											// Unknown style names give style 0; the position in
											// fontStyles is passed as the style code.
											for (int k = 0; k < fontStyles.length; k++) {
												if (fontStyles[k].equals(styleString)) {
													style = k;
												}
											}
											System.out.println("Reading default font as " + family + " " + fontStyles[style] + ", " + size);
											defaultFont = IFont.get(family.replaceAll("_", " "), style, size);
											if (defaultFont == null) {
												System.out.println(".. couldn't create the font");
											}
										}
									} else {
										System.out.println("Couldn't read after " + var + ", " + lineData[firstVal]);
									}
								} else if (space || (!space && (lineData.length > 2))) {
									if (attNames.contains(var)) {
										String value = lineData[1];
										System.out.println("Line matched field " + var + ", " + value);
										int att = attNames.indexOf(var);
										// Expected shape: "field value = colorname" or "field
										// value = color r g b"; the length check runs after
										// lineData[2] is read, so a two-token line throws.
										if ("=".equals(lineData[2]) && (lineData.length > 2)) {
											if (lineData[3].equals("color") && (lineData.length > 6)) {
												int red = Integer.parseInt(lineData[4]);
												int green = Integer.parseInt(lineData[5]);
												int blue = Integer.parseInt(lineData[6]);
												System.out.println("Sett att value as " + red + ", " +
														green + ", " + blue);
												setAttValueColor(att, value, IColor.get(red, green, blue));
											} else {
												setAttValueColor(att, value, lineData[3]);
											}
											System.out.println("Set att value color for " + att +
													", " + value + " to " + getAttValueColor(att, value));
										}
									} else if (var.equals("bezier") || var.equals("curve")) {
										KPNode parent = findNode(lineData[1]);
										KPNode child = findNode(lineData[2]);
										KPLink l = parent.findChildLink(child);
										if (l != null) {
											if (var.equals("bezier")) {
												l.mode = KPLink.CubicCurve;
											} else {
												l.mode = KPLink.QuadCurve;
											}
											// Curve lines read "bezier parent child <token> n
											// x1..xn y1..yn": index 3 is skipped, the x values
											// start at 5 and the y values at 5+n.
											int nPoints = Integer.parseInt(lineData[4]);
											l.internalX = new double[nPoints];
											l.internalY = new double[nPoints];
											for (int k = 0; k < nPoints; k++) {
												l.internalX[k] = Double.parseDouble(lineData[k + 5]);
											}
											for (int k = 0; k < nPoints; k++) {
												l.internalY[k] = Double.parseDouble(lineData[k + nPoints + 5]);
											}
										}
									}
								}
							}
						}
					}
			}
		}
		
		if (!coordinates) {
			(new RandomLayout()).layout(this);
		} else {
			// The .kp coordinates are read with y growing upward and are flipped against getMaxY()
			// for screen drawing; without coordinates a random layout is used instead.
			this.doUD(); // flip the y values
		}

	}
}
