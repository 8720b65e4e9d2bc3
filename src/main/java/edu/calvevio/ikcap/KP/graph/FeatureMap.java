package edu.calvevio.ikcap.KP.graph;

import edu.calvevio.ikcap.KP.graphics.IColor;
import edu.calvevio.ikcap.KP.graphics.IDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * FeatureMap mapping from NodeFeatures to NodeActions to standard "default" actions
 *
 */
public class FeatureMap {


    public HashMap<String,NodeFeature> allNodeFeatures = new HashMap();

    public HashMap<String,LinkFeature> allLinkFeatures = new HashMap();

    // list of all node actions
    // (generated from nonAttNodeActions and the graph's attributes)
    public List<NodeAction> allNodeActions;

    // list of all graph actions
    public List<GraphAction> allGraphActions;

    public List<LinkAction> allLinkActions;

    public NodeAction[] nonAttNodeActions;

    // built-in link actions
    public LinkAction[] nonAttLinkActions;

    // maps NodeFeatures onto "active" values (used for everything)

    // to prevent unmapping of
    // the features, use setNodeActionInactive - this puts a null entry in the
    // hash and remembers the action in storedNodeAction
    public HashMap<NodeFeature,NodeAction> activeNodeAction;

    // remembers NodeAction for unmapped features - stored here, but the setting
    // of the feature will be null in activeNodeAction
    public HashMap<NodeFeature,NodeAction> storedNodeAction;


    // maps names onto "active" LinkActions
	HashMap<String,LinkAction> activeLinkAction;
	HashMap<String,LinkAction> storedLinkAction;

    public KPGraph graph;

    /**
     * FeatureMap constructor taking the graph
     * @param g the kpgraph
     */
    public FeatureMap(KPGraph g) {
        graph = g;
        activeNodeAction = new HashMap();
        storedNodeAction = new HashMap();

        activeLinkAction = new HashMap();
        storedLinkAction = new HashMap();

        // built-in NodeFeatures
        NodeFeature fillColor = new NodeFeature("fillColor", IColor.white) {
            public void updateNode(KPNode node) {
                // The node's current fill colour is passed back to its setter to refresh the node.
                // The graph's current attribute is then reset to -1.
                node.setFillColor(node.getFillColor());

                // resets the graph's current attribute
                node.graph.currentAtt = -1;
            }
        };

        NodeFeature nodeLabelColor = new NodeFeature("labelColor", IColor.white) {
            public void updateNode(KPNode node) {
                node.setFontColor(node.getFontColor());
            }
        };

        NodeFeature nodeOutlineColor = new NodeFeature("outlineColor", IColor.white) {
            public void updateNode(KPNode node) {
                node.setOutlineColor(node.getOutlineColor());
            }
        };

        NodeFeature nodeSize = new NodeFeature("size", new Double(0)) {
            public void updateNode(KPNode node) {
                // Size is read back through the feature map's "size" action. After the size is
                // set, the node's links and the node itself are updated.
                node.setSize(node.graph.featureMap.getNumber(node, "size"));

                // Links are updated after the new size has been set on the node.
                node.updateLinks();
                node.update();
            }
        };

        NodeFeature nodeShape = new NodeFeature("shape", new Integer(1)){
            public void updateNode(KPNode node) {
                node.setShape(node.getShape());
                node.graph.currentShapeAtt = -1;
            }
        };
        NodeFeature nodeLabel = new NodeFeature("label", "") {
            public void updateNode(KPNode node) {
                // The node is updated before its label is set again.
                node.update();
                node.setLabel(node.getLabel());
            }
        };


        NodeFeature[] tmpNF = { fillColor, nodeSize, nodeShape, nodeLabel, nodeLabelColor, nodeOutlineColor };

        // The map is cleared before the built-in features are registered, keyed by feature name.
        // Two features with the same name would leave only the last one.
        allNodeFeatures.clear();
        for (NodeFeature nf : tmpNF) {
	        allNodeFeatures.put(nf.name,nf);
        }

		LinkFeature linkLabel = new LinkFeature("label", "") {
        	public void updateLink(KPLink link) {
          	    link.setLabel(link.getLabel());
            }
        };
        LinkFeature tmpLF[] = {linkLabel};

        // The link feature map is keyed by name in the same way as the node feature map.
        allLinkFeatures.clear();
        for (LinkFeature lf : tmpLF) {
	        allLinkFeatures.put(lf.name, lf);
        }

        NodeAction nodeConst = new NodeAction("constant", null) {
            public Object ObjectAction(KPNode node) {
                // The constant action returns its returnType object itself for every node.
                return returnType;
            }
        };

        NodeAction inDegree = new NodeAction("inDegree", new Integer(0)) {
            public int intAction(KPNode node) {
                if (node.getParents() != null) {
                    int res = 0;
                    for (KPLink parent : node.getParents()) {
                        // Only links at or above minPositiveLinkStrength count toward the degree.
                        // A null parent list gives 0.
                        if (parent.strength >= node.graph.minPositiveLinkStrength) {
                            res++;
                        }
                    }
                    return res;
                }
                else {
                    return 0;
                }
            }
        };
        NodeAction outDegree = new NodeAction("outDegree", new Integer(0)) {
            public int intAction(KPNode node) {
                if (node.getChildren() != null) {
                    int res = 0;
                    for (KPLink child : node.getChildren()) {
                        // This is the same threshold rule as in inDegree, applied to child links.
                        if (child.strength >= node.graph.minPositiveLinkStrength) {
                            res++;
                        }
                    }
                    return res;
                }
                else {
                    return 0;
                }
            }
        };

        NodeAction twoEigenVector = new NodeAction("twoEigenVector", new Double(0)) {
            public double doubleAction(KPNode node) {
                // This delegates to the node's undirected two-step eigenvector measure with an
                // empty string argument.
                return node.undirectedTwoEigenvectorMeasure("");
            }
        };

        NodeAction twoBetweennessCentrality = new NodeAction("twoBetweennessCentrality", new Double(0)) {
            public double doubleAction(KPNode node) {
                return node.twoBetweenness();
            }
        };

        NodeAction component = new NodeAction("component", "") {

            public int largestCompNumber = 0;
            public HashMap<KPNode,Object> componentHash = null;

            public Object ObjectAction(KPNode node) {
                // The component hash is built lazily and kept on this action object. Each
                // depth-first search labels every node it reaches with the current component
                // number.
                if (componentHash == null) {
                    componentHash = new HashMap();
                }

                // A node already labelled by an earlier search gets its stored label back. An
                // unseen node starts a new search, returns the current number, and then the
                // counter advances. So the first node asked about returns "0", the other nodes of
                // its component also get "0" from the hash, and the next unseen node returns "1".
                Object res = componentHash.get(node);
                if (res == null) {
                    node.graph.dfsBuildComponent(node, largestCompNumber + "",
                                                 componentHash, 0, -1, false);

                    return (largestCompNumber++) + "";
                }
                else {
                    return res;
                }
            }
        };

        NodeAction name = new NodeAction("name", "") {
            public Object ObjectAction(KPNode node) {
                return node.name;
            }
        };

        NodeAction nameFirstChar = new NodeAction("first character of name", "") {
            public Object ObjectAction(KPNode node) {
                // Names of length 0 or 1 are returned whole, so substring is never called on an
                // empty name.
                if (node.name.length() > 1)  {
                    return node.name.substring(0,1);
                }
                else {
                    return node.name;
                }
            }
        };

        SNANodeAction betweenness = new SNANodeAction("betweenness centrality",
                                                      "betweenness(tempgraph)");
        SNANodeAction bonpow = new SNANodeAction("Bonacich power centrality",
                                                 "bonpow(tempgraph)");
        SNANodeAction closeness = new SNANodeAction("Closeness",
                                                    "closeness(tempgraph)");
        SNANodeAction degree = new SNANodeAction("Degree", "degree(tempgraph)");
        SNANodeAction evcent = new SNANodeAction("Eigenvector centrality",
                                                 "evcent(tempgraph)");
        SNANodeAction graphcent = new SNANodeAction("Harary centrality",
                                                    "graphcent(tempgraph)");
        SNANodeAction gtrans = new SNANodeAction("transitivity",
                                                 "gtrans(tempgraph)");
        SNANodeAction infocent = new SNANodeAction("information centrality",
                                                   "infocent(tempgraph)");
        SNANodeAction prestige = new SNANodeAction("prestige",
                                                   "prestige(tempgraph)");
        SNANodeAction stresscent = new SNANodeAction("stress centrality",
                                                     "stresscent(tempgraph)");

        // This is the default action. It yields null for every node, so colour, text and shape
        // lookups return null through their null checks.
        NodeAction nothing = new NodeAction("default", new Object()) {
            public Object ObjectAction(KPNode node) {
                return null;
            }
        };



        nonAttNodeActions = new NodeAction[] {
            name, nameFirstChar, inDegree, outDegree,
            twoEigenVector, twoBetweennessCentrality,
            betweenness, bonpow,
            closeness, degree, evcent, graphcent, gtrans, infocent, prestige, stresscent,
            nodeConst,
            component,
            nothing, };
        // The updateNodeAttsIntoNodeActions call relies on this array holding at least two
        // entries, because it reads slots 0 and 1 directly.

        // builds allNodeActions from nonAttNodeActions and the graph's attributes
        updateNodeAttsIntoNodeActions();

        LinkAction linkStrength = new LinkAction("Strength", new Double(0))  {
                public double doubleAction(KPLink link) {
                    return link.strength;
                }
            };

            LinkAction lnothing = new LinkAction("default", new Object()) {
                public Object ObjectAction(KPLink l) {
                    return null;
                }
            };

            nonAttLinkActions = new LinkAction[] {
                linkStrength, lnothing
            };
            // The updateLinkAttsIntoLinkActions call relies on this array holding at least one
            // entry, because it reads slot 0 directly.



            // builds allLinkActions from nonAttLinkActions and the graph's link attributes
            updateLinkAttsIntoLinkActions();


            // =-= GraphActions
            // naturally, these are all very similar to NodeActions
            GraphAction change = new GraphAction("Change from previous time point", new Integer(0)) {
                public double getNumber(KPGraph g) {
                    int diff = 0;
                    IDisplay panel = g.panel;
                    List<KPGraph> series = panel.getGraphSeries();
                    if (series == null) {
                        System.out.println("No series for " + g);
                        return 0;
                    }

                    int i;
                    for (i = 0; i < series.size(); i++) {
                        // The graph is found in its display's series and compared with the entry
                        // just before it. The first graph in a series has nothing to compare with
                        // and scores 0.
                        if (series.get(i).equals(g)) {
                            if (i == 0) {
                                System.out.println("No diff for graph " + g
                                                   + " in " + series);
                                return 0;
                            }
                            KPGraph old = series.get(i-1);
                            if (old.equals(g)) {
                                System.out.println("Old and new are the same for i = " + i);
                            }


                            // For each node, newNotOld counts strong child links whose matching
                            // link in the previous graph is absent or below
                            // minPositiveLinkStrength. Nodes are matched between the two graphs by
                            // label; a node new at this time point has only new links.
                            for (KPNode newNode : g.getNodes()) {
                                int newNotOld = 0;
                                int newLinkTotal = 0;
                                KPNode oldNode = old.findNode(newNode.getLabel());
                                if (newNode.getChildren() != null) {
                                    for (KPLink newLink : newNode.getChildren()) {
                                        if (newLink.strength >= g.minPositiveLinkStrength) {
                                            newLinkTotal++;
                                            KPNode child = newLink.child;
                                            KPLink ol;
                                            if (oldNode != null && (ol = oldNode.findChildLink(old.findNode(child.getLabel()))) != null) {
                                                if (ol.strength >= g.minPositiveLinkStrength) {
                                                    continue;
                                                }
                                            }
                                            newNotOld++;

                                        }

                                    }
                                }
                                int oldLinkTotal = 0;
                                if (oldNode != null && oldNode.getChildren() != null) {
                                    for (KPLink oldLink : oldNode.getChildren()) {
                                        if (oldLink.strength >= g.minPositiveLinkStrength) {
                                            oldLinkTotal++;
                                        }
                                    }
                                }


                                // For example, an old node with 3 strong links, a new node with 4
                                // and newNotOld 2 gives oldNotNew = 3 - 4 + 2 = 1. That node then
                                // adds 3 to diff.
                                int oldNotNew = oldLinkTotal - newLinkTotal + newNotOld;

                                diff += newNotOld + oldNotNew;
                            }
                            break;
                        }
                    }
                    System.out.println("Diff is " + diff + " for graph " + i);
                    return diff;
                }
            };

            SNAGraphAction connectedness = new SNAGraphAction("connectedness", "connectedness(tempgraph)");
            SNAGraphAction gden = new SNAGraphAction("density", "gden(tempgraph)");
            SNAGraphAction grecip = new SNAGraphAction("dyadic reciprocity", "grecip(tempgraph)");
            SNAGraphAction efficiency = new SNAGraphAction("efficiency", "efficiency(tempgraph)");
            SNAGraphAction hierarchy = new SNAGraphAction("hierarchy", "hierarchy(tempgraph)");
            SNAGraphAction lubness= new SNAGraphAction("lubness", "lubness(tempgraph)");
            SNAGraphAction mutuality = new SNAGraphAction("mutuality", "mutuality(tempgraph)");

            GraphAction[] tmpg = {
                change, connectedness, gden, grecip, efficiency, hierarchy, lubness, mutuality
            };
            // Graph actions keep the order of tmpg, with "Change from previous time point" first.
            allGraphActions = new ArrayList();
            for (int i = 0; i < tmpg.length; i++) {
                allGraphActions.add(tmpg[i]);
            }
        }

        /**
         * Updates the node attributes in the node actions
         */
        public void updateNodeAttsIntoNodeActions() {
            allNodeActions = new ArrayList();
            // The attribute actions go right after the first two built-in actions ("name" and
            // "first character of name"), so the order of nonAttNodeActions decides what lands above
            // and below them. Moving an entry into or out of the first two slots changes what the
            // chooser shows first.
            allNodeActions.add(this.nonAttNodeActions[0]);
            allNodeActions.add(this.nonAttNodeActions[1]);

            for (int i = 0; i < graph.attNames.size(); i++) {
                allNodeActions.add(new AttNodeAction(graph, i));
            }

            // Adds the rest of the built-in actions after the attributes, keeping their array
            // order. With 19 built-ins and 3 attributes the list holds 2 + 3 + 17 = 22 entries.
            for (int i = 0; i < this.nonAttNodeActions.length-2; i++) {
                allNodeActions.add(this.nonAttNodeActions[i+2]);
            }
        }


        /**
         * Updates link atts into link actions
         */
        public void updateLinkAttsIntoLinkActions() {
            allLinkActions = new ArrayList();
            // Strength always comes first, then one action per link attribute, then the remaining
            // built-ins such as "default".
            allLinkActions.add(this.nonAttLinkActions[0]);


            for (String attName : graph.linkAttNames) {
                allLinkActions.add(new AttLinkAction(graph, attName));
            }

            for (int i = 0; i < this.nonAttLinkActions.length - 1; i++) {
                allLinkActions.add(this.nonAttLinkActions[i+1]);
            }

        }


        /**
         * Finds the node feature using the name
         * @param name name of the node feature
         * @return the found NodeFeature
         */
        public NodeFeature findNodeFeature(String name) {
            return allNodeFeatures.get(name);
        }

        /**
         * Finds the link feature using the name
         * @param name name of the link feature
         * @return the found LinkFeature
         */
        public LinkFeature findLinkFeature(String name) {
	        return allLinkFeatures.get(name);
        }

        /**
         * finds the node action by referencing its label
         * @param name label of the node action
         * @return the found NodeAction
         */
        public NodeAction findNodeAction(String name) {
            // This is a linear search by label, and the first match wins. The result is null when
            // no action has that label.
            for (NodeAction na : allNodeActions) {
                if (na.label.equals(name)) {
                    return na;
                }
            }
            return null;
        }


        /**
         * Lets the user choose an action from the list, leaving out the SNA actions
         * @param display the idisplay panel
         * @param prompt any prompt by the user
         * @param actions the actions used
         * @return The chosen graph action
         */
        public GraphAction chooseGraphAction(IDisplay display, String prompt, List actions) {
            int numSNAActions = 0;

            for (Object o : actions) {
                // SNA node actions and SNA graph actions are both left out of every chooser list,
                // including the node and link choosers.
                if (o instanceof SNANodeAction || o instanceof SNAGraphAction) {
                    numSNAActions++;
                }
            }

            // The array is sized to the number of non-SNA entries, so the second pass fills it
            // exactly with no empty slots.
            Object[] nonSNAActions = new Object[actions.size() - numSNAActions];

            int j = 0;
            for (Object o : actions) {
                if (!(o instanceof SNANodeAction || o instanceof SNAGraphAction)) {
                    nonSNAActions[j++] = o;
                }
            }

            // use display.chooseItem... but drop the SNAActions
            return (GraphAction)display.chooseItem(prompt, nonSNAActions);
        }

        /**
         * Lets the user choose a graph action
         * @param display the display
         * @param prompt any prompt by the
         * @return the selected graph action
         */
        public GraphAction chooseGraphAction(IDisplay display, String prompt) {
            return chooseGraphAction(display, prompt, allGraphActions);
        }

        /**
         * Lets the user choose a node action
         * @param display display panel
         * @param prompt any prompts
         * @return the node action
         */
        public NodeAction chooseNodeAction(IDisplay display, String prompt) {
            // Items offered here come from allNodeActions, so the chosen item is cast back to
            // NodeAction.
            return (NodeAction)chooseGraphAction(display, prompt, allNodeActions);
        }

        /**
         * gets the current node action related to the nodefeature
         * @param feature the node feature
         * @return the node action
         */
        public NodeAction getNodeAction(NodeFeature feature) {
            return activeNodeAction.get(feature);
        }

        /**
         * gets the current node action related to the nodefeature
         * @param featureName name of the feature
         * @return the node action
         */
        public NodeAction getNodeAction(String featureName){
            return getNodeAction(findNodeFeature(featureName));
        }

        /**
         * sets the related node action
         * @param featureName name of the node feature
         * @param na node action
         */
        public void setNodeAction(String featureName, NodeAction na) {
            setNodeAction(findNodeFeature(featureName), na);
        }

        /**
         * sets the node action
         * @param feature node feature
         * @param na node action
         */
        public void setNodeAction(NodeFeature feature, NodeAction na) {
            // A null action is allowed and marks the feature as unmapped.
            activeNodeAction.put(feature, na);
        }

        /**
         * Marks the node action of the named feature inactive
         * @param featureName the feature name
         * @return true if there was an active action, false if not
         */
        public boolean setNodeActionInactive(String featureName) {
            return setNodeActionInactive(findNodeFeature(featureName));
        }

        /**
         * Marks the node action of the feature inactive, remembering it in storedNodeAction
         * @param feature the specific feature
         * @return true if there was an active action, false if not
         */
        public boolean setNodeActionInactive(NodeFeature feature) {
            NodeAction na = getNodeAction(feature);
            if (na != null) {
                storedNodeAction.put(feature, na);
                // A null value is stored rather than the key being removed, so the feature stays a
                // key in activeNodeAction. copyMap walks those keys and skips the null values.
                setNodeAction(feature, null);
                return true;
            }
            else {
                return false;
            }
        }

        /**
         * Caches the node action for the feature
         * @param feature the feature to be cached
         * @param action the action mapped onto the feature
         */
        public void cacheNodeAction(NodeFeature feature, NodeAction action) {
            // this caches the result for the NodeAction, as well as updating the
            // NodeFeature for each node accordingly

            if (action == null) {
                return;
            }

            setNodeAction(feature, action);

            // find min and max
            boolean isNumber = false;

            // A Double or Integer return type marks the action numeric outright. Otherwise the
            // shown nodes are probed and the first non-null Double or Integer result counts as
            // numeric.
            if (action.returnType instanceof Double ||
                action.returnType instanceof Integer) {
                // it's fine
                isNumber = true;
            }
            else if (action.returnType instanceof Object) {
                // hmm, we'll have to check and see
                // take the first numeric response
                for (KPNode n : graph.getShownNodes()) {

                    Object val = action.ObjectAction(n);

                    if (val != null) {

                        if (val instanceof Double ||
                            val instanceof Integer) {
                            // is a number

                            isNumber = true;
                            break;
                        }
                    }

                }
            }

            if (isNumber) {
                // The first numeric value seeds both min and max. After that each value only
                // widens the range, so values 3, 7 and 5 leave min 3 and max 7. Nodes whose value
                // is null or not a Number are skipped.
                boolean first = true;
                for (KPNode nd : graph.getNodes()) {
                    Object val = null;
                    double number = 0;

                    // A declared Double or Integer type uses the typed accessor. Any other type
                    // falls back to ObjectAction and unboxes the value only when it is a Double or
                    // an Integer.
                    if (action.returnType instanceof Double) {
                        val = number = action.doubleAction(nd);
                    }
                    else if (action.returnType instanceof Integer) {
                        val = number = action.intAction(nd);
                    }
                    else {
                        val = action.ObjectAction(nd);
                        if (val instanceof Double) {
                            number = ((Double)val).doubleValue();
                        }
                        else if (val instanceof Integer) {
                            number = ((Integer)val).intValue();
                        }
                    }

                    if (val != null && val instanceof Number) {
                        // it's a number (and not a string, at any rate)
                        if (first || number < action.min) {
                            action.min = number;
                        }
                        if (first || number > action.max) {
                            action.max = number;
                        }
                        first = false;
                    }
                }
            }

            // cycles through all nodes
            for (KPNode nd : graph.getNodes()) {
                // updates all stored node attributes
                feature.updateNode(nd);
            }

            // The action is moved to storedNodeAction only after every node has been updated.
            // getNumber and the other lookups read activeNodeAction, so the updates must run while
            // the mapping is still active. After this call the active entry is null.
            setNodeActionInactive(feature);
        }

        /**
         * Caches the node action
         * @param featureName the feature name used in caching
         * @param action node action associated with the feature
         */
        public void cacheNodeAction(String featureName, NodeAction action) {
            cacheNodeAction(findNodeFeature(featureName), action);
        }

        /**
         * Lets the user choose a link action
         * @param display The idisplay panel
         * @param prompt any prompt by the user
         * @return the next chosen link action
         */
        public LinkAction chooseLinkAction(IDisplay display, String prompt) {
            // Items offered here come from allLinkActions, so the chosen item is cast back to
            // LinkAction.
            return (LinkAction)chooseGraphAction(display, prompt, allLinkActions);
        }

        /**
         * Gets the current link action associated with the provided name
         * @param actionName the specified action name
         * @return the link action object
         */
        public LinkAction getLinkAction(String actionName) {
            return activeLinkAction.get(actionName);
        }

        /**
         * sets the link action
         * @param actionName name of the link action
         * @param la link action object
         */
        public void setLinkAction(String actionName, LinkAction la) {
	        activeLinkAction.put(actionName, la);
        }



        /**
         * Marks the named link action inactive, remembering it in storedLinkAction
         * @param actionName name of the link action the be set inactive
         * @return true if it was set, false otherwise
         */
        public boolean setLinkActionInactive(String actionName) {
            LinkAction la = getLinkAction(actionName);
            if (la != null) {
                // This mirrors setNodeActionInactive, but for link actions keyed by name.
                storedLinkAction.put(actionName, la);
                setLinkAction(actionName, null);
                return true;
            }
            else {
                return false;
            }
        }

        /**
         * copies the node and link actions of another feature map into this one, caching them
         * @param other other feature map
         */
        public void copyMap(FeatureMap other) {
            // Both node action maps are cleared first, so features that are unmapped in the other
            // map end up unmapped here too.
            activeNodeAction.clear();
            storedNodeAction.clear();
            NodeAction storedAction;
            // Stored actions are copied first and active ones second. cacheNodeAction ends by
            // making each mapping inactive, so every copied feature ends up in this map's
            // storedNodeAction.
            for (NodeFeature nf : other.storedNodeAction.keySet()) {
                storedAction = other.storedNodeAction.get(nf);
                System.out.println("Setting for " + nf.name + " (" +storedAction +")");
                if (storedAction != null) {
                    // looked up by label so this map's own action objects are used
                    cacheNodeAction(nf.name, findNodeAction(storedAction.label));
                    System.out.println("Set node action for " + nf.name + " to " +  storedAction.label + " (from stored)");
                }
            }

            for (NodeFeature nf : other.activeNodeAction.keySet()) {
                System.out.println("Setting for " + nf.name + " (" + other.getNodeAction(nf) +")");
                if (other.getNodeAction(nf) != null) {
                    // looked up by label so this map's own action objects are used
                    cacheNodeAction(nf.name, findNodeAction(other.getNodeAction(nf).label));
                    System.out.println("Set node action for " + nf.name + " to " +  other.getNodeAction(nf).label + " (from active)");
                }
            }

            activeLinkAction = new HashMap(other.activeLinkAction);
            storedLinkAction = new HashMap(other.storedLinkAction);

        }


        /**
         * gets the number associated with the provided name
         * @param node the node it describes
         * @param nodeFeatureName the name of the feature it describes
         * @return the number
         */
        public double getNumber(KPNode node, String nodeFeatureName) {
            // There is no null check here, so the feature must have an active action when this is
            // called.
            NodeAction na = getNodeAction(nodeFeatureName);
            return na.getNumber(node);
        }


        /**
         * gets the number at the provided link feature
         * @param link the link associated with the provided link feature
         * @param linkFeatureName the name of the link feature
         * @return the number associated with the link feature
         */
        public double getNumber(KPLink link, String linkFeatureName) {

            // There is no null check here, so the link action must be active when this is called.
            LinkAction la = getLinkAction(linkFeatureName);
            return la.getNumber(link);
        }


        /**
         * gets the color associated with the node feature
         * @param node node the action is referencing
         * @param nodeActionName name of the node feature
         * @return the color, or null if none
         */
        public IColor getColor(KPNode node, String nodeActionName) {
            NodeAction na = getNodeAction(nodeActionName);

            // A feature with no active action has no colour.
            if (na == null) {
                return null;
            }
            else if (na.returnType instanceof IColor) {
                // An action declared to return IColor supplies the colour directly.
                return (IColor) na.ObjectAction(node);
            }
            else if (na.returnType instanceof Number ||
                     na.ObjectAction(node) instanceof Number) {
                // it's a number (and not a string, at any rate)
                double max = na.max;
                double min = na.min;
                double val = na.getNumber(node);
                IColor low = na.lowColor;
                IColor high = na.highColor;

                // A value outside the cached range widens the range, so both proportions stay
                // between 0 and 1 and add up to 1.
                if (val > max) max = val;
                if (val < min) min = val;
                // one value alone sits midway between the two colours
                if (max == min) {min = val - 1; max = val + 1;}

                // These are the linear blend weights between the low and high colours. For min 0,
                // max 10 and value 2.5, highProportion is 0.25 and lowProportion is 0.75. With a
                // low red of 0 and a high red of 200, the red channel becomes 50.
                double highProportion = (val - min) / (max - min);
                double lowProportion = (max - val) / (max - min);

                return IColor.get((int) (low.getRed() * lowProportion +
                                          high.getRed() * highProportion),
                                   (int) (low.getGreen() * lowProportion +
                                          high.getGreen() * highProportion),
                                   (int) (low.getBlue() * lowProportion +
                                          high.getBlue() * highProportion));

            }
            else if (na.returnType instanceof Object) {
                // not a number (necessarily anyway)

                // each distinct value is assigned the next node color
                // the first time it is seen

                if (na.objectColorMap == null) {
                    na.objectColorMap = new HashMap();
                }
                Object o = na.ObjectAction(node);
                if (o == null) {
                    return null;
                }
                // A value seen before always gets the same colour, because the colour is stored in
                // objectColorMap on the action. A null value gets no colour and is not stored.
                IColor c = na.objectColorMap.get(o);
                if (c != null) {
                    return c;
                }
                else {
                    // Colours are handed out in table order and wrap to the start. Once more
                    // distinct values exist than there are colours, different values share a
                    // colour.
                    c = KPNode.nodeColors[na.nextIndex];
                    na.nextIndex++;
                    if (na.nextIndex >= KPNode.nodeColors.length) {
                        na.nextIndex = 0;
                    }
                    na.objectColorMap.put(o, c);
                    return c;
                }
            }
            else {
                return null;
            }

        }

        /**
         * gets the text associated with specified node feature
         * @param node applied node
         * @param nodeFeatureName the name of the nodefeature
         * @return any string description or null
         */
        public String getText(KPNode node, String nodeFeatureName) {
            NodeAction na = getNodeAction(nodeFeatureName);
            if (na == null) {
                return null;
            }

            if (na.returnType instanceof String) {
                return (String)na.ObjectAction(node);
            }
            else if (na.returnType instanceof Integer) {
                return ((Integer)na.intAction(node)).toString();
            }
            if (na.returnType instanceof Double) {
                String res = na.doubleAction(node) + "";
                // A maxTextLength of -1 means no limit. Otherwise the decimal text is cut to that
                // many characters, so 0.333333 with a limit of 4 becomes "0.33".
                if (na.maxTextLength > -1 &&
                    res.length() > na.maxTextLength) {
                    return res.substring(0, na.maxTextLength);
                }
                else {
                    return res;
                }
            }

            // Any return type other than String, Integer or Double is shown through toString, and
            // a null value gives null text.
            Object o = na.ObjectAction(node);
            if (o == null) {
                return null;
            }
            else {
                return o.toString();
            }
        }

        /**
         * gets the node shape according to the specified name
         * @param node the given node object
         * @param nodeFeatureName name of the feature to look for
         * @return the node shape object
         */
        public KPNodeShape getShape(KPNode node, String nodeFeatureName) {
            NodeAction na = getNodeAction(nodeFeatureName);
            if (na == null) {
                return null;
            }
            if (na.objectShapeMap == null) {
                na.objectShapeMap = new HashMap();
            }

            Object o;
            // The value is boxed according to the declared return type so that it can serve as a
            // key in objectShapeMap. Equal values then map to the same shape.
            if (na.returnType instanceof Integer) {
                o = new Integer(na.intAction(node));
            }
            else if (na.returnType instanceof Double) {
                o = new Double(na.doubleAction(node));
                
            }
            else {
                o = na.ObjectAction(node);
            }

            KPNodeShape val = na.objectShapeMap.get(o);
            if (val == null) {
                // nextIndex is also advanced by colour assignment on the same action. It is
                // therefore checked against the shapes table before use as well as after the
                // increment.
                if (na.nextIndex >= KPNode.shapes.length) {
                    na.nextIndex = 0;
                }
                KPNodeShape s = KPNode.shapes[na.nextIndex];
                na.objectShapeMap.put(o, s);
                val = s;
                na.nextIndex++;
                if (na.nextIndex >= KPNode.shapes.length) {
                    na.nextIndex = 0;
                }
            }
            return val;

        }

        /**
         * gets the link text from provided link and link feature
         * @param link link used
         * @param linkFeatureName name of the feature at the provided link
         * @return string object or null
         */
        public String getText(KPLink link, String linkFeatureName) {
            LinkAction la = getLinkAction(linkFeatureName);
            if (la == null) {
                return null;
            }

            // String, Integer and Double return types each use their typed accessor. Anything else
            // is shown through toString, and a null value gives null text.
            if (la.returnType instanceof String) {
                return (String)la.ObjectAction(link);
            }
            else if (la.returnType instanceof Integer) {
                return ((Integer)la.intAction(link)).toString();
            }
            if (la.returnType instanceof Double) {
                return la.doubleAction(link) + "";
            }

            Object o = la.ObjectAction(link);
            if (o == null) {
                return null;
            }
            else {
                return o.toString();
            }
        }


        /**
         * gets the color thats stored at the specific link
         * @param link link to highlight
         * @param linkFeatureName feature name to highlight
         * @return color at a specified point
         */
        public IColor getColor(KPLink link, String linkFeatureName) {
            LinkAction la = getLinkAction(linkFeatureName);

            if (la == null) {
                return null;
            }
            else if (la.returnType instanceof IColor) {
                // An action declared to return IColor supplies the colour directly.
                return (IColor) la.ObjectAction(link);
            }
            else if (la.returnType instanceof Number) {
                // it's a number (and not a string, at any rate)
                double max = la.max;
                double min = la.min;
                double val = la.getNumber(link);
                IColor low = la.lowColor;
                IColor high = la.highColor;

                if (val > max) max = val;
                if (val < min) min = val;
                // one value alone sits midway between the two colours
                if (max == min) {min = val - 1; max = val + 1;}

                double highProportion = (val - min) / (max - min);
                double lowProportion = (max - val) / (max - min);

                return IColor.get((int) (low.getRed() * lowProportion +
                                          high.getRed() * highProportion),
                                   (int) (low.getGreen() * lowProportion +
                                          high.getGreen() * highProportion),
                                   (int) (low.getBlue() * lowProportion +
                                          high.getBlue() * highProportion));
            }
            else if (la.returnType instanceof Object) {
                // not a number (necessarily anyway)

                if (la.objectColorMap == null) {
                    la.objectColorMap = new HashMap();
                }
                Object o = la.ObjectAction(link);
                if (o == null) {
                    return null;
                }
                IColor c = la.objectColorMap.get(o);
                if (c != null) {
                    return c;
                }
                else {
                    // Link colours cycle through the link colour table in the same way node
                    // colours do, wrapping to the start.
                    c = KPLink.linkColors[la.nextIndex];
                    la.nextIndex++;
                    if (la.nextIndex >= KPLink.linkColors.length) {
                        la.nextIndex = 0;
                    }
                    la.objectColorMap.put(o, c);
                    return c;
                }
            }
            else {
                return null;
            }

        }





    }
