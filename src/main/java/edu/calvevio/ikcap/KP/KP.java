/*
 * Builds the main window of a network drawing program: a menu bar whose items act on the loaded
 * graphs, a scrollable graph panel and, for a graph series, a slider and timeline panel in a split
 * pane. Each KPMenuItem runs its work on a new thread, calling doAction once and doEachGraph for
 * each graph in kpgp.graphs, then appends a KPAction to the actions list, which undoLastAction and
 * redoLastAction move between two stacks. Layouts, morphing and series annealing run in loops that
 * poll shared flags such as annealing, morphing and interrupted. Startup goes through getKPFrame,
 * which installs the AWT implementations, reads the arguments, builds the first graph and the
 * frame, then sets the home path and the graph. The methods ending in Auto give a scripting agent
 * entry points into the same operations.
 */
package edu.calvevio.ikcap.KP;

import edu.calvevio.ikcap.KP.extra.DiggStory;
import edu.calvevio.ikcap.KP.extra.ITLKPNode;
import edu.calvevio.ikcap.KP.graph.AnnealLayout;
import edu.calvevio.ikcap.KP.graph.CircleLayout;
import edu.calvevio.ikcap.KP.graph.DifferenceGraph;
import edu.calvevio.ikcap.KP.graph.Flow;
import edu.calvevio.ikcap.KP.graph.GraphAction;
import edu.calvevio.ikcap.KP.graph.GraphLayout;
import edu.calvevio.ikcap.KP.graph.KPGraph;
import edu.calvevio.ikcap.KP.graph.KPLink;
import edu.calvevio.ikcap.KP.graph.KPNode;
import edu.calvevio.ikcap.KP.graph.KamadaKawai;
import edu.calvevio.ikcap.KP.graph.NodeAction;
import edu.calvevio.ikcap.KP.graph.NodeFeature;
import edu.calvevio.ikcap.KP.graph.RandomLayout;
import edu.calvevio.ikcap.KP.graph.Session;
import edu.calvevio.ikcap.KP.graphics.GeneralPath;
import edu.calvevio.ikcap.KP.graphics.IColor;
import edu.calvevio.ikcap.KP.graphics.IFont;
import edu.calvevio.ikcap.KP.graphics.Point;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class KP extends JFrame {	
	private static final long serialVersionUID = 1L;
	public JSplitPane split;
	public KPGraphPanel kpgp;
	public JScrollPane scrollPane;
	public KPTimePanel kptp;
	public JPanel timeHolder;
	public KPGraph graph;
	public JMenuBar mb;
	public JMenu simulationMenu;
	/**
	 * Holds the data path that every file chooser opens in and the program string used in window
	 * titles; setHome and the loaders keep dataPath current.
	 */
	public Session session = new Session();
	public String classPath = null;
	/**
	 * The data path as first set by setHome; session.dataPath later follows the folder of each
	 * loaded file, while showText still builds help paths from this one.
	 */
	public String originalDataPath = null;
	public String versionString = "KP 4.6";
	public String revisionString = "$Revision: 1.30 $";
	public String versionDate = "Dec 10th, 2008";
	public String lastLoadedFileName = null;
	
	public AnnealLayout anneal = null, shortAl = null;
	public Object simulation = null;
	/**
	 * Starts disabled and is enabled once both a first and a second graph have been chosen in the
	 * Morph menu, in either order.
	 */
	public KPMenuItem morphItem = null;
	JSlider morphSlider;
	/**
	 * Slider units per graph of a series: graph i sits at i*100, so the slider can rest between
	 * graphs and MorphSliderListener rounds to the nearest index.
	 */
	public int morphSliderStepFactor = 100;
	/**
	 * Toggled by the Morph menu check box; makes MorphSeriesThread morph just one segment per run.
	 */
	public boolean pauseMorphSeriesEachTimePoint = false;
	/**
	 * The Morph, Series and Timeline menus, disabled while no series slider is shown and enabled
	 * by doLoadSeries.
	 */
	JMenu[] seriesMenus;
	/**
	 * Actions stack: finished menu actions are appended to actions; undo moves the last one to
	 * undoneActions and redo moves it back.
	 */
	public Vector<KPAction> actions = new Vector(), undoneActions = new Vector();
	/**
	 * True when the split pane with the slider and timeline is in the window; doLoadSeries sets it
	 * after building that pane.
	 */
	boolean showingSlider = false;
	/**
	 * Nodes that matched the last searchByCriteria call.
	 */
	LinkedList<KPNode> foundNodes;
	
	/**
	 * File extension to reader, filled by addGraphReader; loadGraph adds these extensions to its
	 * file filter and hands the map to KPJGraph.
	 */
	HashMap<String,Runnable> extensionLoaderMap = new HashMap<String,Runnable>();
	List<Runnable> selectNodeListeners = new ArrayList<Runnable>();
	
	/**
	 * Set and cleared by the Start and Stop training items of the Procedures menu.
	 */
	boolean instrumenting = false;

	/**
	 * slider chooses whether the series slider and timeline start out visible, and useITL adds the
	 * Procedures menu; g is stored in graph but put into the panel later by getKPFrame, after the
	 * home path is final.
	 */
	public KP(boolean slider, KPGraph g, boolean useITL) {
		super();
		
		// First, read program preferences and data path. This will allow the inner classes
		// to read things about the system.
		String KPHome = System.getProperty("KPHOME");
		setHome(KPHome);
		if (useITL)
			initITL();
		
		showingSlider = slider;
		// graph must be set before the check-box items below, since their constructors read their
		// starting check state from this field of the frame.
		graph = g;
		mb = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		mb.add(fileMenu);
		fileMenu.setMnemonic('f');
		KPMenuItem menuItem = new KPMenuItem("New", fileMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {kpgp.setGraph(new KPJGraph());}};
		menuItem.setMnemonic('n');
		menuItem = new KPMenuItem("open", fileMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {
				// loadGraph returns null when the dialog is cancelled, in which case nothing is
				// recorded.
				File f = loadGraph();
				if (f != null) {
					// The chosen file becomes entry 1 of this run's action data, after the menu
					// item at entry 0, so the history line shows it after the item name.
					kpAction.data.add(f);
					doInstrumentation("LoadGraph",f.toString());
				}
			}
		};
		menuItem.setMnemonic('o');
		
		menuItem = new KPMenuItem("find longest paths", fileMenu) {
			static final long serialVersionUID = 0;
			public void doEachGraph(KPGraph g) {
				g.findLongRandomPaths(new IRandomImpl());
			}
		};
		
		JMenu openSpecialMenu = new JMenu("Open special format");
		fileMenu.add(openSpecialMenu);
		
		// Reads Cora-format data into each loaded graph, which must be a KPJGraph for the cast to
		// succeed.
		menuItem = new KPMenuItem("Cora", openSpecialMenu) {
			static final long serialVersionUID = 0;
			public void doEachGraph(KPGraph g) {
				((KPJGraph)g).readCoraData(null);
			}
		};
		
		menuItem = new KPMenuItem("Open attributes", fileMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {loadAttributeData();}};
		menuItem.setMnemonic('a');

		menuItem = new KPMenuItem("Open layout",fileMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {loadLayoutData();}};
		menuItem.setMnemonic('l');

		JMenu saveMenu = new JMenu("Save");
		saveMenu.setMnemonic('s');
		fileMenu.add(saveMenu);
								
		menuItem = new KPMenuItem("Save KP format", saveMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {saveGraphKP();}};
		menuItem.setMnemonic('k');

		menuItem = new KPMenuItem("Save VNA format", saveMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {saveGraphVNA();}};
		menuItem.setMnemonic('V');
		
		menuItem = new KPMenuItem("Save WMF format (for word, powerpoint, ..)", saveMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {saveGraphWMF();}};
		menuItem.setMnemonic('w');
		
		menuItem = new KPMenuItem("Save png format (same size as window)", saveMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {saveGraphImage("PNG",1);}};
		menuItem.setMnemonic('p');
		
		menuItem = new KPMenuItem("Save png format (3 times larger for printing)", saveMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {saveGraphImage("PNG",3);}};
		menuItem.setMnemonic('3');
		
		menuItem = new KPMenuItem("Save jpeg format", saveMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {
				// saveGraphImage returns the chosen file, or null if the dialog was cancelled;
				// either is passed on as the event argument.
				File saveFile = saveGraphImage("jpeg",3);
				Object[] args = {saveFile};
				doInstrumentation("SaveJPEGImage",args);
			}
		};
		menuItem.setMnemonic('j');
		
		menuItem = new KPMenuItem("Save original postscript", saveMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {saveGraphPS();}};
		menuItem.setMnemonic('o');

		menuItem = new KPMenuItem("Save morph applet", saveMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {saveMorphApplet();}};
		menuItem.setMnemonic('m');

		menuItem = new KPMenuItem("Print", fileMenu) {
			static final long serialVersionUID = 0;
			// Printing is followed by refresh, which rebuilds the graph panel for the current
			// graph.
			public void doAction() {doPrint();refresh();}};
		menuItem.setMnemonic('p');

		menuItem = new KPMenuItem("Follow pre-defined script", fileMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {followScript();}};
		menuItem.setMnemonic('f');
		
		menuItem = new KPMenuItem("Quit", fileMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {shutDown();}};
		menuItem.setMnemonic('q');

		JMenu modifyMenu = new JMenu("Edit");
		mb.add(modifyMenu);
		modifyMenu.setMnemonic('e');
		// Prints every recorded action to the console, then shows the same actions vector in a
		// list window.
		menuItem = new KPMenuItem("Show history", modifyMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {
				System.out.println(actions.size() + " actions:");
				for (KPAction action : actions) {
					System.out.println("  " + action);
				}
				JFrame f = new JFrame("History");
				JPanel p = new JPanel();
				JList list = new JList(actions);
				list.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
				list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
				list.setVisibleRowCount(-1);
				JScrollPane listScroller = new JScrollPane(list);
				p.add(listScroller);
				JButton ok = new JButton("OK");
				JButton apply = new JButton("apply");
				JButton cancel = new JButton("cancel");
				p.add(ok);p.add(apply);p.add(cancel);
				f.getContentPane().add(p);
				f.pack();
				f.setVisible(true);
			}};
		menuItem.setMnemonic('h');
		
		menuItem = new KPMenuItem("Undo", modifyMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {
				undoLastAction();
				}};
		menuItem.setMnemonic('u');

		menuItem = new KPMenuItem("Search nodes..", modifyMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {
				// A null answer means the dialog was cancelled, so nothing is searched or
				// recorded.
				String searchString = JOptionPane.showInputDialog(this, "Pattern for nodes: ");
				if (searchString == null) return;
				// In a fresh run the action data holds only this menu item, so the pattern becomes
				// entry 1 and the history shows it, for example "Search nodes.., name=RPC".
				if(kpAction != null && kpAction.data != null && kpAction.data.size()==1) {
					kpAction.data.add(searchString);
					searchByCriteria(searchString);
				}
			}};
		menuItem.setMnemonic('s');
		
		menuItem = new KPMenuItem("Find or create node", modifyMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {
				// Searches by exact label across every loaded graph and adds a node to the current
				// graph only when none is found; the result is highlighted and the panel redrawn.
				String searchString = JOptionPane.showInputDialog(this, "Find or create node with label: ", "Find or create node", JOptionPane.QUESTION_MESSAGE);
				if (searchString == null) return;
				if(kpAction != null && kpAction.data != null && kpAction.data.size()==1) {
					kpAction.data.add(searchString);
					ITLKPNode result = findOrCreateNodeAuto(searchString);
					KP.this.kpgp.refresh();
					Object[] args = {searchString,result};
					doInstrumentation("FindOrCreateNode",args);
				}
			}};
		menuItem.setMnemonic('s');
		
		menuItem = new KPMenuItem("Remove all nodes", modifyMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {
				KPGraph g = kpgp.getGraph();
				// The node list is copied first, so the removals do not run over the list being
				// iterated.
				List<KPNode> nodes = new ArrayList<KPNode>(g.getNodes());
				for (KPNode node : nodes)
					g.removeNode(node);
				kpgp.refresh();
			}};

		menuItem = new KPMenuItem("Filter links", modifyMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {
				// The answer is a link attribute name, "!name" to invert the test, or "unfilter"
				// to show the filtered links again; see filterLinksByCriteria.
				String searchString = JOptionPane.showInputDialog(this, "Filter links: ");
				if (searchString == null) return;
				if(kpAction != null && kpAction.data != null && kpAction.data.size()==1) {
					kpAction.data.add(searchString);
					filterLinksByCriteria(searchString);
				}
			}};
		menuItem.setMnemonic('f');

			menuItem = new KPMenuItem("Add link for shared children", modifyMenu) {
				static final long serialVersionUID = 0;
				public void doEachGraph(KPGraph g) {
					// Works on the current node set of each graph, not on every node.
					addLinksForSharedChildren(g.currentNodeSet);
				}};
		menuItem.setMnemonic('c');
									
		// Links every ordered pair of distinct nodes that share at least one parent, checking all
		// pairs against all their parent links.
		menuItem = new KPMenuItem("Add structural equivalence links", modifyMenu) {
			static final long serialVersionUID = 0;
			public void doEachGraph(KPGraph g) {
				// find the pairs of nodes that have a parent in common
				List<List<KPNode>> pairs = new ArrayList<List<KPNode>>();
				int nodeCount = 0, pairCount = 0;
				for (KPNode i : g.getNodes()) {
					nodeCount++;
					for (KPNode j : g.getNodes()) {
						pairCount++;
						// Nodes without parent lists are skipped; found stops both inner loops at
						// the first shared parent, so a pair is listed at most once per order.
						if (j != i && i.getParents() != null && j.getParents() != null) {
							boolean found = false;
							ListIterator<KPLink> ci = i.getParents().listIterator();
							while (ci.hasNext() && !found) {
								KPLink linki = ci.next();
								ListIterator<KPLink> cj = j.getParents().listIterator();
								while (cj.hasNext() && !found) {
									KPLink linkj = cj.next();
									if (linki.parent.equals(linkj.parent)) {
										List<KPNode> pair = new ArrayList<KPNode>();
										pair.add(i); pair.add(j);
										pairs.add(pair);
										found = true;
									}
								}
							}
						}
					}
				}
				// One Boolean is shared by all new links; only the presence of the "structural"
				// key matters to the removal item below.
				Boolean shared = new Boolean(true);
				for (List<KPNode> pair : pairs) {
					KPNode i = pair.get(0), j = pair.get(1);
					// Each pair adds one link, from i to j, marked "structural"; pairs are found in
					// both orders, so the links run both ways.
					KPLink newLink1 = i.addChild(j);
					newLink1.attValues = new HashMap<>();
					newLink1.attValues.put("structural", shared);
				}
			}};
		
		menuItem = new KPMenuItem("remove structural equivalence links", modifyMenu) {
			static final long serialVersionUID = 0;
			public void doEachGraph(KPGraph g) {
				// A link is removed when its attValues carry the "structural" key; the child list
				// is copied first, so removeSelf does not change the list the loop walks.
				for (KPNode n : g.getNodes())
					if (n.getChildren() != null)
						for (KPLink l : new ArrayList<KPLink>(n.getChildren()))
							if (l.attValues != null && l.attValues.get("structural") != null)
								l.removeSelf();
			}};
									
		JMenu displayMenu = new JMenu("Display");
		mb.add(displayMenu);
		displayMenu.setMnemonic('d');

			JMenu layoutMenu = new JMenu("Layout");
			displayMenu.add(layoutMenu);
			layoutMenu.setMnemonic('l');

				// Both anneal layouts override layout to go through threadedLayout, which waits
				// for a running anneal of the same layout before starting.
				anneal = new AnnealLayout() {
					public void layout(KPGraph g) {
						threadedLayout(this,g);
					}
				};
				anneal.rand = new IRandomImpl();
				// anneal gets these two settings; shortAl keeps the AnnealLayout defaults, which
				// is the difference between the two menu entries.
				anneal.maxBadRun = 500;
				anneal.maxRunsPerNode = 500;
				menuItem = new LayoutMenuItem("Anneal", layoutMenu, anneal);
				menuItem.setMnemonic('a');
		
				menuItem = new LayoutMenuItem("Kamada Kawai", layoutMenu, new KamadaKawai());
				menuItem.setMnemonic('k');
				
				shortAl = new AnnealLayout() {
					public void layout(KPGraph g) {
						threadedLayout(this,g);
					}
				};
				shortAl.rand = new IRandomImpl();
				menuItem = new LayoutMenuItem("Anneal, shorter iteration length", layoutMenu, shortAl);
				menuItem.setMnemonic('o');
				
				// Runs shortAl in jiggle mode on the current graph only, then rebuilds the panel.
				menuItem = new KPMenuItem("Jiggle", layoutMenu) {
					static final long serialVersionUID = 0;
					public void doAction() {
						KPGraph g = kpgp.getGraph();
						if (g!=null) {
							shortAl.justJiggle = true;
							shortAl.layout(g);
							refresh();
						}
					}};
				menuItem.setMnemonic('j');
				
				// Opens the settings window for anneal; its apply button re-runs anneal on the
				// current graph.
				menuItem = new KPMenuItem("Anneal settings", layoutMenu) {
					static final long serialVersionUID = 0;
					public void doAction() {
						annealSettings(kpgp.getGraph(),kpAction);
					}};
				menuItem.setMnemonic('s');
				
				// Toggles the boolean field showEnergyChange on the graph's panel rather than on
				// the graph itself.
				KPCheckBoxMenuItem checkItem = new KPCheckBoxMenuItem("Show energy change when moving a node", layoutMenu, "showEnergyChange") {
					static final long serialVersionUID = 0;
					public Object targetObject(KPGraph g) {return g.panel;}};
				checkItem.setMnemonic('e');
				
				
				// Places each visible node by two numeric features chosen by the user, scaling
				// each range of values onto the graph's current screen range.
				menuItem = new KPMenuItem("Map node features to position", layoutMenu) {
					static final long serialVersionUID = 0;
					public void doEachGraph(KPGraph g) {
						if (g.getNodes()==null) return;
						NodeAction xAction = g.featureMap.chooseNodeAction(kpgp,"Choose a feature to set X axis");
						NodeAction yAction = g.featureMap.chooseNodeAction(kpgp,"Choose a feature to set Y axis");
						// The bounds start at zero but are seeded from the first visible node, so
						// a feature whose values are all above zero still gets its true minimum.
						double minX=0,minY=0,maxX=0,maxY=0;
						boolean doneFirst = false;
						for (KPNode n : g.getNodes()) {
							if (!n.hidden) {
								double xval = xAction.getNumber(n), yval = yAction.getNumber(n);
								if (!doneFirst) {
									maxX = xval;minX = xval; maxY = yval; minY = yval;
									doneFirst = true;
								}
								if (xval < minX) minX = xval;
								if (xval > maxX) maxX = xval;
								if (yval < minY) minY = yval;
								if (yval > maxY) maxY = yval;
							}
						}
						System.out.println("X range of values is "+minX+" - "+maxX+" and Y range is "+minY+" - "+maxY);
						
						// now map the feature values onto the screen range of the graph
						int screenMinX = g.getMinX();
						int screenMinY = g.getMinY();
						int screenMaxX = g.getMaxX();
						int screenMaxY = g.getMaxY();
						for (KPNode n : g.getNodes()) {
							if (!n.hidden) {
								double xval = xAction.getNumber(n), yval = yAction.getNumber(n);
								// Linear map: with X values from 2 to 10 and a screen range from 0
								// to 800, a node with value 6 goes to 0 + 800*4/8 = 400.
								n.setPosition((int)(screenMinX + (screenMaxX-screenMinX)*(xval-minX)/(maxX-minX)),
											  (int)(screenMinY + (screenMaxY-screenMinY)*(yval-minY)/(maxY-minY)));
							}
						}
					}
				};

				menuItem = new LayoutMenuItem("Circle", layoutMenu, new CircleLayout());
				menuItem.setMnemonic('c');
		
				menuItem = new LayoutMenuItem("Random", layoutMenu, new RandomLayout());
				menuItem.setMnemonic('r');

			JMenu styleMenu = new JMenu("Style");
			displayMenu.add(styleMenu);
			styleMenu.setMnemonic('s');
				checkItem = new KPCheckBoxMenuItem("Use default colors and shapes", styleMenu) {
					static final long serialVersionUID = 0;
					// Setting both attribute indices to -1 and giving every node a white oval puts
					// all nodes back to the default look.
					public void doEachGraph(KPGraph g) {g.currentAtt = g.currentShapeAtt = -1;
						for (KPNode n : g.getNodes()) {n.setDefaultFillColor(IColor.white); n.setDefaultShape(KPNode.OVAL);}}
				};
				
				// Check boxes built with a field name flip that boolean field on each graph by
				// reflection; see KPCheckBoxMenuItem.doEachGraph.
				checkItem = new KPCheckBoxMenuItem("Draw nodes", styleMenu, "showNodes");
				checkItem.setMnemonic('n');
				
				// Each of these items asks for a node feature to drive the named visual property
				// and copies the choice to the other graphs of a series.
				menuItem = new NodeActionMenuItem("Set node label", styleMenu, "label");
				menuItem.setMnemonic('l');
				
				menuItem = new NodeActionMenuItem("Set node fill color", styleMenu, "fillColor");
				menuItem.setMnemonic('f');
				
				menuItem = new NodeActionMenuItem("Set node shape", styleMenu, "shape");
				menuItem.setMnemonic('s');

				menuItem = new NodeActionMenuItem("Set node label color", styleMenu, "labelColor");

				checkItem = new KPCheckBoxMenuItem("Nodes have outlines", styleMenu, "nodesUseOutline");
				checkItem.setMnemonic('o');
		
				menuItem = new NodeActionMenuItem("Set node outline color", styleMenu, "outlineColor");

				checkItem = new KPCheckBoxMenuItem("Nodes use colors for types", styleMenu, "nodesUseFill");
				checkItem.setMnemonic('c');
				
				// Opens a FontChanger window for each loaded graph.
				menuItem = new KPMenuItem("Default node font", styleMenu) {
					static final long serialVersionUID = 0;
					public void doEachGraph(KPGraph graph) {FontChanger fc = new FontChanger(graph);fc.setVisible(true);}};
				menuItem.setMnemonic('f');

				checkItem = new KPCheckBoxMenuItem("Nodes stretch to label", styleMenu, "nodesStretchToLabel");
				// fullRefresh makes the check box re-measure every node and its links, since node
				// size depends on the label.
				checkItem.fullRefresh = true;
				checkItem.setMnemonic('t');

				checkItem = new KPCheckBoxMenuItem("Nodes and lines are transparent", styleMenu) {
					static final long serialVersionUID = 0;
					public void doEachGraph(KPGraph g) {
						// Both flags flip together, and each field name is added to changedFields
						// once at most.
						g.nodesAreTransparent = !g.nodesAreTransparent;
						g.linksAreTransparent = !g.linksAreTransparent;
						if (!g.changedFields.contains("nodesAreTransparent"))
							g.changedFields.add("nodesAreTransparent");
						if (!g.changedFields.contains("linksAreTransparent"))
							g.changedFields.add("linksAreTransparent");
						g.refresh();
					}
				};
				checkItem.setMnemonic('t');
				
				styleMenu.addSeparator();
				
				checkItem = new KPCheckBoxMenuItem("Arrows", styleMenu, "showArrows");
				checkItem.setMnemonic('a');
	
				// The spin dialog edits minArrowFan's neighbour minArrowLength on the graph;
				// afterSpinnerStateChanged then rebuilds the graphics of the graph being edited,
				// which KPMenuItem keeps in its graph field.
				menuItem = new KPMenuItem("Min arrow length", styleMenu, "minArrowLength", 1, "Choose minimum arrow length") {
					static final long serialVersionUID = 0;
					public void afterSpinnerStateChanged() {graph.updateGraphics();}};

				menuItem = new KPMenuItem("Min arrow fan-out", styleMenu) {
					static final long serialVersionUID = 0;
					public void doEachGraph(final KPGraph graph) {
						// The dialog shows degrees while the graph stores radians: a stored 0.5236
						// appears as 30, and a chosen 45 is stored as 45*PI/180, about 0.785.
						SpinDialog d = new SpinDialog("Choose minimum arrow fan-out",
								(int)(graph.minArrowFan*180.0/Math.PI),1,graph) {
							static final long serialVersionUID = 0;
							public void localStateChanged() {
								KPGraph g = (KPGraph)target;
								g.minArrowFan = stateValue*Math.PI/180.0;
								if (!g.changedFields.contains("minArrowFan"))
									g.changedFields.add("minArrowFan");
							}
							public void afterStateChanged() {
								((KPGraph)target).updateGraphics();
								refresh();
						}};
				}};
				
				// The override passes each link's own label back through its setter, so the link
				// takes on the newly chosen action.
				menuItem = new LinkActionMenuItem("Set link label", styleMenu, "label") {
					static final long serialVersionUID = 0;
					public void updateLink(KPLink link) {link.setLabel(link.getLabel());}
				};

				menuItem = new LinkActionMenuItem("Set link color", styleMenu, "color") {
					static final long serialVersionUID = 0;
					public void updateLink(KPLink link) {link.setColor(link.getColor());}
				};

				// Edits the graph's int field numberDistinctLineWidths through a spin dialog with
				// a minimum of 1.
				menuItem = new KPMenuItem("max drawn line width", styleMenu, "numberDistinctLineWidths", 1, "Choose number of different line widths shown");
				menuItem.setMnemonic('w');

				menuItem = new KPMenuItem("Minimum link strength to show", styleMenu) {
					static final long serialVersionUID = 0;
					public void doEachGraph(KPGraph graph) {
						// The dialog edits the graph field minPositiveLinkStrength by name and
						// rebuilds the panel after each change.
						SpinDialog d = new SpinDialog("Choose minimum link strength to be shown",
								"minPositiveLinkStrength",1,graph) {
							static final long serialVersionUID = 0;
							public void afterStateChanged() {refresh();}
						};
					}
				};
				menuItem.setMnemonic('s');

				checkItem = new KPCheckBoxMenuItem("Show multiple link segments", styleMenu, "showMultiLines");
		
				menuItem = new KPMenuItem("Hide non-reciprocal links", styleMenu) {
					static final long serialVersionUID = 0;
					public void doEachGraph(KPGraph graph) {
						// A link from n to its child is hidden unless the child has a link back to
						// n that is itself shown.
						for (KPNode n : graph.getNodes())
							if (n.getChildren() != null)
								for (KPLink l : n.getChildren()) {
									KPNode child = l.child;
									KPLink r = child.findChildLink(n);
									if (r != null && r.showLink()) continue;
									l.hide();
								}
						graph.refresh();
					}
				};
				menuItem.setMnemonic('n');
				
				styleMenu.addSeparator();
				
				menuItem = new KPMenuItem("Hide leaf nodes", styleMenu) {
					static final long serialVersionUID = 0;
					public void doEachGraph(KPGraph graph) {
						int count = 0;
						// Counts only links whose other end is visible; a node with exactly one
						// such link is hidden, while isolated nodes and nodes with two or more
						// links are counted as shown.
						for (KPNode n : graph.getShownNodes()) {
							if (!n.hidden) {
								int totalLinks = 0;
								if (n.getChildren() != null)
									for (int i = 0; i < n.getChildren().size(); i++)
										if (!n.getChildren().get(i).child.hidden) totalLinks++;
								if (n.getParents() != null)
									for (int i = 0; i < n.getParents().size(); i++)
										if (!n.getParents().get(i).parent.hidden)totalLinks++;
								// Nodes are hidden in turn, so a node checked later sees a
								// neighbour hidden earlier in this same loop and may then count as
								// a leaf itself.
								if (totalLinks == 1) {graph.allNodesVisible = false;n.hidden=true;}
								else count++;
							}
						}
						KP.this.setTitle(versionString + ": showing " +
							count + " of " + graph.size() + " nodes." );
						graph.refresh();
			}};
					menuItem.setMnemonic('h');
					
				menuItem = new KPMenuItem("Absorb children with one link", styleMenu) {
						static final long serialVersionUID = 0;
						public void doEachGraph(KPGraph graph) {
							// A visible node with exactly one shown link to a visible neighbour is
							// absorbed into that neighbour; other holds the last such neighbour,
							// which is the only one when the count is 1.
							for (KPNode n : graph.getNodes()) {
								if (!n.hidden) {
									int totalLinks = 0; KPNode other = null;
									if (n.getChildren() != null)
										for (int i = 0; i < n.getChildren().size(); i++) {
											KPLink l = n.getChildren().get(i);
											if (l.showLink()&&!l.child.hidden) {totalLinks++;other = l.child;}
										}
									if (n.getParents() != null)
										for (int i = 0; i < n.getParents().size(); i++){
											KPLink l = n.getParents().get(i);
											if (l.showLink()&&!l.parent.hidden){totalLinks++;other = l.parent;}
										}
									if (totalLinks == 1) {
										other.absorb(n);
									}
								}
							}
							graph.refresh();
				}};
						menuItem.setMnemonic('i');
						
						menuItem = new KPMenuItem("Unabsorb and lay out", styleMenu) {
							static final long serialVersionUID = 0;
							public void doEachGraph(KPGraph graph) {
								// Gathers the absorbed nodes of every visible node and unabsorbs
								// them, then lays out only those nodes.
								List<KPNode> newNodes = new ArrayList<KPNode>();
								for (KPNode n : graph.getNodes())
									if (!n.hidden) {
										if (n.absorbedNodes != null) {
											newNodes.addAll(n.absorbedNodes);
											for (KPNode an : n.absorbedNodes)
												n.unAbsorb(an);
										}
									}
								System.out.println("added back "+newNodes.size()+"new nodes");
								// moveableNodes limits the anneal to the restored nodes and is
								// cleared afterwards so later anneals move all nodes again.
								anneal.moveableNodes = newNodes;
								anneal.layout(graph);
								anneal.moveableNodes = null;
					}};
							menuItem.setMnemonic('u');
				
				menuItem = new KPMenuItem("Show all nodes", styleMenu) {
							static final long serialVersionUID = 0;
							public void doEachGraph(KPGraph graph) {
								for (KPNode n : graph.getNodes())
									n.hidden = false;
								graph.allNodesVisible = true;
								graph.refresh();
							}};
				menuItem.setMnemonic('a');
								
				menuItem = new KPMenuItem("Hide all nodes", styleMenu) {
							static final long serialVersionUID = 0;
							public void doEachGraph(KPGraph graph) {
								for (KPNode n : graph.getNodes())
									n.hidden = true;
								graph.allNodesVisible = false;
								graph.refresh();
							}};
				menuItem.setMnemonic('h');

				menuItem = new KPMenuItem("Select nodes to show from file", styleMenu) {
							static final long serialVersionUID = 0;
							public void doEachGraph(KPGraph graph) {
								// Reads a ranked list file: two header lines are skipped, then
								// node ids are taken from column 0 of each line while column 4
								// equals the value on the first data line.
								JFileChooser jfc = new JFileChooser(session.dataPath);
								jfc.setDialogTitle("File containing nodes to show, one per line");
								ExampleFileFilter eff = new ExampleFileFilter("txt");
								jfc.addChoosableFileFilter(eff);
								int returnVal = jfc.showOpenDialog(kpgp);
								if (returnVal == JFileChooser.APPROVE_OPTION) {
									File loadFile = jfc.getSelectedFile();
									try (BufferedReader br = new BufferedReader(new FileReader(loadFile))) {
										// For example, data lines "a x y z 0.5", "b x y z 0.5", "c
										// x y z 0.3" select nodes a and b and stop at c.
										br.readLine(); br.readLine();
										String[] data = br.readLine().split(" ");
										double value = Double.parseDouble(data[4]);
										int lines = 1, readNodes = 0;
										List<KPNode> selectedNodes = new LinkedList<KPNode>();
										do {
											String id = data[0];
											KPNode n = graph.findNode(id);
											if (n != null) {
												n.hidden = false;
												graph.allNodesVisible = false;
												selectedNodes.add(n);
												readNodes++;
											}
											// The file may end before the value changes.
											String line = br.readLine();
											data = line == null ? null : line.split(" ");lines++;
										} while (data != null && Double.parseDouble(data[4]) == value);
										System.out.println("Read "+readNodes+" nodes from "+lines+" lines.");
										graph.clearCurrentNodeSet();
										graph.addToCurrentNodeSet(selectedNodes);
									} catch (FileNotFoundException e) {} catch (IOException e) {}
								}
							}};
				
		menuItem = new KPMenuItem("Flip vertically", displayMenu) {
			static final long serialVersionUID = 0;
			public void doEachGraph(KPGraph graph) {
				if (graph.getNodes() == null) return;
				int maxY = graph.getMaxY();
				// Flips the current node set, or every node when nothing is selected, about the
				// graph's maximum Y.
				for (KPNode n : graph.getCurrentSetOrAll()) {
					n.setY(maxY - n.getY());
				}
				graph.refresh();
			}};
		menuItem.setMnemonic('v');
		
		menuItem = new KPMenuItem("Flip horizontally", displayMenu) {
			static final long serialVersionUID = 0;
			public void doEachGraph(KPGraph graph) {
				if (graph.getNodes() == null) return;
				int maxX = graph.getMaxX();
				for (KPNode n : graph.getCurrentSetOrAll()) {
					// The node width is subtracted so a node keeps its extent: with maxX 500, a
					// node at x 100 and 40 wide moves to 360.
					n.setX(maxX - n.getX() - n.getWidth());
				}
				graph.refresh();
			}};
		menuItem.setMnemonic('h');

		menuItem = new KPMenuItem("Re-center", displayMenu) {
			static final long serialVersionUID = 0;
			public void doEachGraph(KPGraph graph) {
				graph.recenter();
				graph.refresh();
			}};
		menuItem.setMnemonic('c');
		
		menuItem = new KPMenuItem("Rotate..", displayMenu) {
			static final long serialVersionUID = 0;
			public void doEachGraph(KPGraph g) {
				// The spinner gives an angle in degrees from -360 upward, starting at 0; each
				// change rotates from the saved positions, so angles do not add up.
				SpinDialog d = new SpinDialog("Angle of rotation",0,-360,g) {
					static final long serialVersionUID = 0;
					Point[] originalPoints = null;
					Point[] newPoints = null;
					public void localStateChanged() {
						KPGraph g = (KPGraph)target;
						// save positions if not already done
						if (originalPoints == null) {
							// Positions are saved once, on the first change, in the order of the
							// current set or all nodes.
							originalPoints = new Point[g.size()]; newPoints = new Point[g.size()];
							int i = 0;
							for(KPNode n : g.getCurrentSetOrAll()) {
								originalPoints[i] = new Point(n.getX(),n.getY());
								newPoints[i] = new Point();
								i++;
							}
						}
						// first restore original points
						int i = 0;
						for(KPNode n : g.getCurrentSetOrAll()) {
							n.setPosition(originalPoints[i].x, originalPoints[i].y);
							i++;
						}
						// then rotate copies
						g.rotate(2*stateValue*Math.PI/360.0,newPoints);
						// then move the nodes to the rotated points, which come in getNodes() order
						i = 0;
						AbstractCollection<KPNode> moving = g.getCurrentSetOrAll();
						for(KPNode n : g.getNodes()) {
							// newPoints is indexed by position in getNodes(), so the index
							// advances for every node even when the node is not being moved.
							if (moving.contains(n)) n.setPosition(newPoints[i].x, newPoints[i].y);
							i++;
						}
						g.refresh();
					}};
			}};

		menuItem.setMnemonic('r');
		
		JMenu magnificationMenu = new JMenu("Magnification");
		displayMenu.add(magnificationMenu);
		magnificationMenu.setMnemonic('m');
			menuItem = new KPMenuItem("Choose value..", magnificationMenu) {
				static final long serialVersionUID = 0;
				public void doEachGraph(KPGraph g) {
					// The spinner shows the magnification as a percentage: 150 sets a factor of
					// 1.5.
					SpinDialog d = new SpinDialog("Magnification",(int)(g.magnification*100),0,g) {
						static final long serialVersionUID = 0;
						public void localStateChanged() {
							KPGraph g = (KPGraph)target;
							kpgp.setMagnification(g,stateValue/100.0);g.refresh();
						}};
			}};
			menuItem = new KPMenuItem("400%", magnificationMenu) {
				static final long serialVersionUID = 0;
				public void doEachGraph(KPGraph g) {
					kpgp.setMagnification(g,4.0);g.refresh();
			}};
			menuItem = new KPMenuItem("200%", magnificationMenu) {
				static final long serialVersionUID = 0;
				public void doEachGraph(KPGraph g) {
					kpgp.setMagnification(g,2.0);g.refresh();
			}};
			menuItem = new KPMenuItem("150%", magnificationMenu) {
				static final long serialVersionUID = 0;
				public void doEachGraph(KPGraph g) {
					kpgp.setMagnification(g,1.5);g.refresh();
			}};
			menuItem = new KPMenuItem("100%", magnificationMenu) {
				static final long serialVersionUID = 0;
				public void doEachGraph(KPGraph g) {
					kpgp.setMagnification(g,1.0);g.refresh();
			}};
			menuItem = new KPMenuItem("50%", magnificationMenu) {
				static final long serialVersionUID = 0;
				public void doEachGraph(KPGraph g) {
					kpgp.setMagnification(g,0.5);g.refresh();
			}};
			menuItem = new KPMenuItem("25%", magnificationMenu) {
				static final long serialVersionUID = 0;
				public void doEachGraph(KPGraph g) {
					kpgp.setMagnification(g,0.25);g.refresh();
			}};
							
		displayMenu.addSeparator();
		checkItem = new KPCheckBoxMenuItem("Select all nodes",displayMenu) {
			static final long serialVersionUID = 0;
			public void doEachGraph(KPGraph g) {
				// Works as a toggle: when every node is already selected, or the graph has no
				// nodes, the selection is cleared instead.
				if (g.getNodes() == null || g.currentNodeSet.size() == g.getNodes().size()) {g.clearCurrentNodeSet();return;}
				for (KPNode n : g.getNodes()) n.addToCurrentNodeSet();}};
		checkItem.setMnemonic('a');

		menuItem = new KPMenuItem("Select based on attributes and values", displayMenu) {
			static final long serialVersionUID = 0;
			public void doEachGraph(KPGraph g) {
				// Opens a window that selects nodes whose value of a chosen attribute is in a
				// chosen set of values.
				VariableSelector vs = new VariableSelector(g);
		}};
		
		menuItem = new KPMenuItem("Show only current selection", displayMenu) {
			static final long serialVersionUID = 0;
			public void doEachGraph(KPGraph g) {
				g.showOnlyCurrentSelection();
				KP.this.setTitle(versionString + ": showing " + g.getShownNodes().size() + " of " + g.size() + " nodes." );
				// record this since it can be undone
				kpAction = new KPAction() {
					public void redoAction() {
						KPGraph g = (KPGraph)data.get(1);
						g.showOnlyCurrentSelection();
						KP.this.setTitle(versionString + ": showing " + g.getShownNodes().size() + " of " + g.size() + " nodes." );
					}
					public String toString() {return "Show only current selection";}
				};
				kpAction.data = new ArrayList<Object>(2);
				kpAction.data.add(this);
				kpAction.data.add(g);
				g.refresh();
		}};
		menuItem.setMnemonic('o');
		
		menuItem = new KPMenuItem("Add in current selection", displayMenu) {
			static final long serialVersionUID = 0;
			public void doEachGraph(KPGraph g) {
				g.addInCurrentSelection();
				KP.this.setTitle(versionString + ": showing " + g.getShownNodes().size() + " of " + g.size() + " nodes." );
				// record this since it can be undone
				kpAction = new KPAction() {
					public void redoAction() {
						KPGraph g = (KPGraph)data.get(1);
						g.addInCurrentSelection();
						KP.this.setTitle(versionString + ": showing " + g.getShownNodes().size() + " of " + g.size() + " nodes." );
					}
					public String toString() {return "Add in current selection";}
				};
				kpAction.data = new ArrayList<Object>(2);
				kpAction.data.add(this);
				kpAction.data.add(g);
				g.refresh();
		}};
		menuItem.setMnemonic('o');
		
		JMenu analysisMenu = new JMenu("Analyze");
		analysisMenu.setMnemonic('a');
		mb.add(analysisMenu);
		
			menuItem = new KPMenuItem("general (shown)", analysisMenu) {
				static final long serialVersionUID = 0;
				// true restricts the count to shown nodes and links; the average degree goes to
				// the console.
				public void doEachGraph(KPGraph g) {printStatistics(g,true);	}};
			menuItem.setMnemonic('s');
			
			menuItem = new KPMenuItem("general (all)", analysisMenu) {
				static final long serialVersionUID = 0;
				public void doEachGraph(KPGraph g) {printStatistics(g,false);}};
			menuItem.setMnemonic('s');
		
			menuItem = new KPMenuItem("count components", analysisMenu) {
				static final long serialVersionUID = 0;
				public void doEachGraph(KPGraph g) {
					// Shows the count in a dialog and passes it to doInstrumentation.
					int nComponents = KP.countComponents(g);
					JOptionPane.showMessageDialog(this, "The graph has "+nComponents+" components",
										"Component count: " + nComponents, JOptionPane.PLAIN_MESSAGE);
					Object[] args = new Object[1];args[0]=nComponents;
					doInstrumentation("CountComponents",args);
			}};
	
		simulationMenu = new JMenu("Simulation");
		mb.add(simulationMenu);
		simulationMenu.setMnemonic('a');
		
			menuItem = new KPMenuItem("Filter links used", simulationMenu) {
				static final long serialVersionUID = 0;
				public void doEachGraph(KPGraph g) {
					// Shows the text that filterLinks returns for each graph in its own dialog.
					String info = g.filterLinks();
					JOptionPane.showMessageDialog(KP.this,info,"filtered links",JOptionPane.PLAIN_MESSAGE);
			}};
			
		simulationMenu.addSeparator();
		
			menuItem = new KPMenuItem("Initialize flow", simulationMenu) {
				static final long serialVersionUID = 0;
				public void doEachGraph(KPGraph graph) {
					// Replaces any existing flow on the graph with a new one built from it.
					graph.flow = new Flow(graph);
					graph.refresh();
				}
			};
			menuItem.setMnemonic('f');
			
			menuItem = new KPMenuItem("show cut", simulationMenu);
			
			// Flow check boxes toggle fields of the graph's flow; with no flow the reflective
			// lookup fails and the error is printed by the check box.
			checkItem = new KPCheckBoxMenuItem("Ignore link direction", simulationMenu, "ignoreLinkDirection") {
				static final long serialVersionUID = 0;
				public Object targetObject(KPGraph g) {return g.flow;}
				public void doEachGraph(KPGraph g) {
					super.doEachGraph(g);
					if (g.flow != null) g.flow.recompute();
			}};
			checkItem.setMnemonic('i');
			
			checkItem = new KPCheckBoxMenuItem("Jiggle when flow changes", simulationMenu, "jiggleOnCompute") {
				static final long serialVersionUID = 0;
				public Object targetObject(KPGraph g) {return g.flow;}
			};
			checkItem.setMnemonic('j');
			
			menuItem = new KPMenuItem("animate flow", simulationMenu) {
				static final long serialVersionUID = 0;
				public void doEachGraph(KPGraph g) {
					if (g.flow != null) {
						// Does nothing for a graph that has no flow yet.
						g.flow.animateFlow = true;
						g.panel.animateFlow(g.flow);
					}
			}};
			menuItem.setMnemonic('a');
			
			checkItem = new KPCheckBoxMenuItem("Repeat animation", simulationMenu, "animationRepeats") {
				static final long serialVersionUID = 0;
				public Object targetObject(KPGraph g) {return g.flow;}
				};
			checkItem.setMnemonic('r');
			
			menuItem = new KPMenuItem("show topic color map", simulationMenu) {
				static final long serialVersionUID = 0;
				public void doAction() {
					DiggStory.showColorMap();
				}	
			};

			checkItem = new KPCheckBoxMenuItem("Animation leaves a trail", simulationMenu, "animationLeavesTrails") {
				static final long serialVersionUID = 0;
				public Object targetObject(KPGraph g) {return g.flow;}
				};
			checkItem.setMnemonic('t');
			
		JMenu morphMenu = new JMenu("Morph");
		mb.add(morphMenu);
		morphMenu.setMnemonic('o');

			// Starts a MorphSeriesThread; the same item also appears in the Series menu.
			menuItem = new KPMenuItem("morph series", morphMenu) {
				static final long serialVersionUID = 0;
				public void doAction() {
					MorphSeriesThread ms = new MorphSeriesThread();
					ms.start();
			}};
			
			checkItem = new KPCheckBoxMenuItem("pause at each time point", morphMenu) {
				static final long serialVersionUID = 0;
				// No field name is given, so only this flag is toggled and no graph field is
				// touched.
				public void doAction() {pauseMorphSeriesEachTimePoint = !pauseMorphSeriesEachTimePoint;}};	
			
			menuItem = new KPMenuItem("fade lines", morphMenu) {
				static final long serialVersionUID = 0;
				public void doAction() {
					// The label always names what the next click will do.
					if (kpgp.fadeLinesinMorph) {kpgp.fadeLinesinMorph = false;setText("fade lines");}
					else {kpgp.fadeLinesinMorph = true;setText("don't fade lines");}
				}};
				
			menuItem = new KPMenuItem("extend lines", morphMenu) {
				static final long serialVersionUID = 0;
				public void doAction() {
					if (kpgp.extendLinesinMorph) {kpgp.extendLinesinMorph = false;setText("extend lines");}
					else {kpgp.extendLinesinMorph = true;setText("don't extend lines");}
				}};
							
			menuItem = new KPMenuItem("set first graph", morphMenu) {
					static final long serialVersionUID = 0;
					// Enables the morph item as soon as the other end of the morph has been set
					// too.
					public void doAction() {kpgp.setMorphOrigin();if (kpgp.morphDestination != null)	morphItem.setEnabled(true);}};
			menuItem.setMnemonic('f');
			menuItem = new KPMenuItem("set second graph", morphMenu) {
					static final long serialVersionUID = 0;
					public void doAction() {kpgp.setMorphDestination();if (kpgp.morphOrigin != null) morphItem.setEnabled(true);}};
			menuItem.setMnemonic('s');
			morphItem = new KPMenuItem("morph", morphMenu) {
					static final long serialVersionUID = 0;
					// Clears any earlier Escape interrupt before starting the morph.
					public void doAction() {kpgp.interrupted = false;kpgp.morph();}};
			morphItem.setMnemonic('m');
			morphItem.setEnabled(false);
			menuItem = new KPMenuItem("Set to difference graph", morphMenu) {
					static final long serialVersionUID = 0;
					// Replaces the panel's graph with a DifferenceGraph of the two chosen morph
					// graphs.
					public void doAction() {kpgp.setGraph(new DifferenceGraph(kpgp.morphOrigin,kpgp.morphDestination));}};
			menuItem.setMnemonic('d');

		JMenu seriesMenu = new JMenu("Series");
		mb.add(seriesMenu);
		seriesMenu.setMnemonic('s');
			menuItem = new KPMenuItem("Open series", seriesMenu) {
				static final long serialVersionUID = 0;
				public void doAction() {loadGraphSeries();}};
			menuItem.setMnemonic('o');

			menuItem = new KPMenuItem("Anneal Series", seriesMenu) {
				static final long serialVersionUID = 0;
				public void doAction() {annealSeries();}};
			menuItem.setMnemonic('a');

			menuItem = new KPMenuItem("morph series", seriesMenu) {
				static final long serialVersionUID = 0;
				public void doAction() {
					MorphSeriesThread ms = new MorphSeriesThread();
					ms.start();
			}};
			menuItem.setMnemonic('m');
			
			// Edits the panel's int field morphIters through a spin dialog with a minimum of 1,
			// since targetObject returns the panel instead of the graph.
			menuItem = new KPMenuItem("number of frames per segment", seriesMenu, "morphIters", 1) {
				static final long serialVersionUID = 0;
				public Object targetObject(KPGraph graph) {return kpgp;}};
				
			menuItem = new KPMenuItem("pause at each point", seriesMenu, "morphFramePause", 1) {
				static final long serialVersionUID = 0;
				public Object targetObject(KPGraph graph) {return kpgp;}};
				
			menuItem = new KPMenuItem("Apply current style to series", seriesMenu) {
				static final long serialVersionUID = 0;
				public void doEachGraph(KPGraph graph) {
					// Copies the current graph's feature map and settings to every other graph of
					// the series and rebuilds their graphics.
					if (kpgp.graphSeries == null) return;
					KPGraph current = kpgp.getGraph();
					for (KPGraph that : kpgp.graphSeries)
						if (that != current) {
							that.featureMap.copyMap(current.featureMap);
							that.copySettingsFrom(current);
							that.updateGraphics();
						}
			}};
			menuItem.setMnemonic('s');
			
		JMenu timeMenu = new JMenu("Timeline");
		mb.add(timeMenu);
		timeMenu.setMnemonic('t');
		menuItem = new KPMenuItem("Graph network property",timeMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {
				// Needs a series of at least two graphs; the property is chosen from the first
				// graph's feature map and plotted for the whole series.
				if (kpgp.graphSeries != null && kpgp.graphSeries.size() > 1) {
					GraphAction ga = kpgp.graphs.getFirst().featureMap.chooseGraphAction(kpgp,"Graph property");
					kptp.addFeature(ga,kpgp.graphSeries);
			}}};
			
		menuItem = new KPMenuItem("View/change link targets",timeMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {
				kptp.changeTargets();				
		}};
			
		menuItem = new KPMenuItem("Clear",timeMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {
				kptp.clear();
		}};

		JMenu helpMenu = new JMenu("Help");
		mb.add(helpMenu);
		helpMenu.setMnemonic('h');

		menuItem = new KPMenuItem("About", helpMenu) {
			static final long serialVersionUID = 0;
			// Shows the version, revision and credits in a message box.
			public void doAction() {doAbout();}};
		menuItem.setMnemonic('a');

		JMenu tutorialMenu = new JMenu("tutorials");
		helpMenu.add(tutorialMenu);
		
		menuItem = new KPMenuItem("dynamic graphs", tutorialMenu) {
			static final long serialVersionUID = 0;
			// Tutorial names are paths resolved against the program home by showText.
			public void doAction() {showText("guides/dynamic.html");}};
		
		menuItem = new KPMenuItem("flow", tutorialMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {showText("guides/flow.html");}};
		
		menuItem = new KPMenuItem("searching for nodes", tutorialMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {showText("guides/search.html");}};
		
		menuItem = new KPMenuItem("searching for a promotion policy", tutorialMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {showText("guides/policy.html");}};
		
		if (useITL)
			mb.add(buildProcedureMenu());
		
		seriesMenus = new JMenu[3];
		seriesMenus[0] = morphMenu;
		seriesMenus[1] = seriesMenu;
		seriesMenus[2] = timeMenu;
		// Without a series slider the series menus stay disabled until doLoadSeries enables them.
		if (!showingSlider)
			for (JMenu menu : seriesMenus)
				menu.setEnabled(false);

		setJMenuBar(mb);
		
		// Now make a mapping from keystrokes to actions
		ActionMap actionMap = mb.getActionMap();
		// Define actions
		Action nextGraphAction = new NextGraphAction();
		// These actions drive the series and morph through the panel: next, previous, and setting
		// the interrupted flag.
		Action prevGraphAction = new PrevGraphAction();
		Action interruptAction = new InterruptAction();

		// Both Alt+z and plain z undo; r redoes.
		mb.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(new Character('z'), InputEvent.ALT_MASK), "undo");
		mb.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(new Character('z'), 0), "undo");
		actionMap.put("undo", new AbstractAction() {
			static final long serialVersionUID = 0;
			public void actionPerformed(ActionEvent e) {
				undoLastAction();
		}});
		
		mb.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(new Character('r'), 0), "redo");
		actionMap.put("redo", new AbstractAction() {
			static final long serialVersionUID = 0;
			public void actionPerformed(ActionEvent e) {
				redoLastAction();
		}});
		
		// Bind actions to keystrokes
		mb.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
		         KeyStroke.getKeyStroke("SPACE"), "nextGraph");
		// Space and the right arrow both step forward; being bound on the menu bar for
		// WHEN_IN_FOCUSED_WINDOW, the keys work wherever focus is inside the frame.
		mb.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "nextGraph");
		actionMap.put("nextGraph", nextGraphAction);
		
		mb.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
		         KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "prevGraph");
		actionMap.put("prevGraph", prevGraphAction);
		// Escape sets kpgp.interrupted, which the morph series loop checks before each segment.
		mb.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
		         KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "interrupt");
		actionMap.put("interrupt", interruptAction);
		
		Container c = getContentPane();
		// The panel is made after the menus, which is fine because the menu handlers read kpgp
		// only when they run.
		kpgp = new KPGraphPanel(this);
		scrollPane = new JScrollPane(kpgp);
		morphSlider = new JSlider();
		// the slider takes no focus, so that its own arrow keys do not hide the window's
		morphSlider.setFocusable(false);
		morphSlider.addChangeListener(new MorphSliderListener());
		kptp = new KPTimePanel(this);
		timeHolder = new JPanel();
		timeHolder.setLayout(new BorderLayout());
		timeHolder.add(morphSlider, BorderLayout.NORTH);
		timeHolder.add(kptp, BorderLayout.CENTER);
		// With a slider, the graph takes the top 70% and the slider and timeline the rest.
		if (showingSlider) {
			split = new JSplitPane(JSplitPane.VERTICAL_SPLIT,scrollPane,timeHolder);
			split.setDividerLocation(0.7);
			kptp.setParent(split);
			c.add(split);
		}
		else
			c.add(scrollPane);
		
		addWindowListener(new WindowAdapter() {
			// Closing the window exits the program through shutDown.
			public void windowClosing(WindowEvent e) {shutDown();}});	
	}
	
	public void annealSettings(KPGraph g, KPAction action) {
		// Makes sure entry 1 of the action data is a fresh list, adding it after the menu item or
		// replacing an earlier one.
		if (action.data.size()== 1)
			action.data.add(new ArrayList());
		else
			action.data.set(1, new ArrayList());
		// Pairs of label and field name on the AnnealLayout, shown in the settings window in this
		// order.
		String[] settingsFields = {
			"Node distance weight", "nodeDistanceWeight", 
			"Edge weight", "edgeWeight",
			"Edge distance weight", "edgeDistanceWeight",
			"Weight on edges pointing downwards", "edgeDownWeight",
			"Jiggle edge distance weight", "jiggleEdgeDistanceWeight",
			"Edge crossing weight", "edgeCrossWeight",
			"Seconds at each temperature level", "secondsPerTemperature",
			"Feature that constrains the X Axis", "XAxisFeature",
		};
		SettingsFrame f =
			new SettingsFrame() {public void apply() {anneal.layout(kpgp.getGraph());}};
		f.settings(anneal, settingsFields,"Anneal settings");
		// Points anneal at the graph the settings were opened for.
		anneal.graph = g;
	}
		
	/**
	 * Waits, polling every 100 ms, until l is not annealing, then points it at g and runs the
	 * anneal.
	 */
	void threadedLayout(final AnnealLayout l, KPGraph g) { 
		final KPGraph threadGraph = g;
		Thread runner = new Thread() {
			public void run() {
				try {
					// wait for any running anneal to finish
					while (l.annealing)
						sleep(100);
				} catch (InterruptedException e) {}
				l.graph = threadGraph;
				l.doAnneal();
			}
		};
		// run() executes the body on the calling thread, so the layout is finished when this
		// returns; menu items already call it from their own worker thread.
		runner.run();
	}

	// ---------------------------------------------------------------------------------------
	// The following functions are for use with the ITL software agent system.
	
	public void initITL() {
	}
	
	/**
	 * Called from the menu handlers with an event name and its arguments, for example "LoadGraph"
	 * with the file name.
	 */
	public void doInstrumentation(String action, Object ... args) {
	}
	
	JMenu procMenu = null;
	
	/**
	 * Builds the Procedures menu that is added to the menu bar when useITL is set.
	 */
	JMenu buildProcedureMenu() {
		procMenu = new JMenu("Procedures");
		new KPMenuItem("Start training", procMenu) {
			static final long serialVersionUID = 0;
			// Both training items only set the instrumenting flag and redraw.
			public void doAction() {instrumenting = true; kpgp.refresh();}};
		new KPMenuItem("Stop training", procMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {instrumenting = false; kpgp.refresh();}};
		new KPMenuItem("Get movie of the day", procMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {
				// Always uses the first entry of movies as the movie of the day.
				String movie = movies[0];
				List<String> actors = receiveMovieAuto(movie);
				Object[] args = {0, movie};
				doInstrumentation("GetMovie",args);
				Object[] args2 = {movie, actors};
				doInstrumentation("GetActors",args2);
				String info = movie + "\n";
				for (String actor : actors)
					info += actor + "\n";
				JFrame frame = new JFrame("Movie for day 0");
				JPanel panel = new JPanel();
				JTextArea t = new JTextArea(info);
				panel.add(t);
				frame.add(panel);
				frame.pack();
				frame.setVisible(true);
			}};
		new KPMenuItem("Send me mail", procMenu) {
			static final long serialVersionUID = 0;
			public void doAction() {
				// A cancelled dialog passes null, which sendMailAuto shows as the message.
				String message = JOptionPane.showInputDialog("Enter short message");
				sendMailAuto(message);
				Object[] args = {message};
				doInstrumentation("SendMail",args);
			}};
		procMenu.addSeparator();
		return procMenu;
	}
	
	// Shows the message in a dialog instead of sending mail
	public void sendMailAuto(Object message) {
		JOptionPane.showMessageDialog(this, message, "mail proxy", JOptionPane.PLAIN_MESSAGE);
	}
	
	public String genderFromNameAuto(String name) {
		// Looks for a listed first name anywhere in the given name, males first, so a name
		// matching both lists is "male", and a name matching neither is also "male".
		String[] males = {"Humphrey", "Peter", "Charlie", "Kevin", "Robert", "Brad", "Bit", "Bruce", "Hugh"};
		String[] females = {"Ingrid", "Gwyneth"};
		for (String male : males)
			if (name.contains(male)) return "male";
		for (String female : females)
			if (name.contains(female)) return "female";
		return "male";
	}
	
	String[] movies = {"Casablanca", "Twelve Monkeys", "The Usual Suspects"};
	
	/**
	 * Returns null for an index outside 0 to movies.length-1, for example 3.
	 */
	public String getMovieAuto(Integer n) {
		if (n.intValue() >= 0 && n.intValue() < movies.length)
			return movies[n.intValue()];
		return null;
	}
	
	/**
	 * Searches every loaded graph for a node whose label equals the string exactly and stops at
	 * the first one; otherwise findOrAddNode works on the current graph.
	 */
	public ITLKPNode findOrCreateNodeAuto(String searchString) {
		System.out.println("Finding or creating node "+searchString);
		KPNode result = null;
		for (KPGraph graph : kpgp.graphs) {
			if (graph.getNodes() != null)
				for (KPNode n : graph.getNodes())
					if (n.getLabel() != null && n.getLabel().equals(searchString)) {
						result = n;
						break;
					}
			if (result != null) break;
		}
		if (result == null)
			result = kpgp.getGraph().findOrAddNode(searchString);
		result.highlight(IColor.orange);
		// The result is highlighted orange and returned as a new ITLKPNode carrying just its label
		// and id.
		return toITLKPNode(result);
	}
	
	public List<String> receiveMovieAuto(String movie) {
		String[] actors = null;
		List<String> actorList = new ArrayList<String>();
		// Null or unknown titles give an empty list; the three known titles give fixed cast lists.
		if (movie == null) return actorList;
		if (movie.equals("Casablanca")) {
			actors = new String[] {"Humphrey Bogart", "Ingrid Bergman", "Peter Lorre", "Charlie Chaplin"};
		} else if (movie.equals("The Usual Suspects")) {
			actors = new String[] {"Kevin Spacey", "Robert de Niro", "Brad Pitt", "Bit Actor", "Peter Lorre"};
		} else if (movie.equals("Twelve Monkeys")) {
			actors = new String[] {"Bruce Willis", "Brad Pitt", "Gwyneth Paltrow", "Hugh Laurie"};
		} else
			System.out.println("Not recognised movie: "+movie);
		if (actors != null)
			for (String actor : actors)
				actorList.add(actor);
		return actorList;
	}
	
	// Counts the connected components of the graph
	static int countComponents(KPGraph graph) {
		HashMap<KPNode,Object> visitedMap = new HashMap<KPNode,Object>();
		int nComponents = 0;
		// Each node not yet in visitedMap starts component number 1, 2 and so on; the count relies
		// on dfsBuildComponent putting the nodes it reaches into visitedMap so they are not
		// counted again.
		for (KPNode n : graph.getNodes())
			if (!visitedMap.containsKey(n)) {
				nComponents++;
				graph.dfsBuildComponent(n, nComponents, visitedMap, 0, -1, false);
			}
		return nComponents;
	}
	
	/**
	 * Counts components of the first loaded graph only, or returns 0 when no graph is loaded.
	 */
	public Integer countComponentsAuto() {
		if (!kpgp.graphs.isEmpty())
			return new Integer(countComponents(kpgp.graphs.getFirst()));
		return new Integer(0);
	}
	
	/**
	 * Same result as the version without arguments; the argument is ignored.
	 */
	public Integer countComponentsAuto(Integer dummy) {
		if (!kpgp.graphs.isEmpty())
			return new Integer(countComponents(kpgp.graphs.getFirst()));
		return new Integer(0);
	}
	
	public void addLinkAuto(KPNode from, KPNode to) {
		System.out.println("Adding a link from "+from.label+" to "+to.label);
		// Both ends are mapped onto nodes of the loaded graphs before the child link is added.
		KPNode realFrom = matchKPNodeForAutomation(from);
		KPNode realTo = matchKPNodeForAutomation(to);
		realFrom.addChild(realTo);
	}
	
	/**
	 * For ITL automation: finds the node in the loaded graphs that is the given node
	 * or has the same id. Returns the given node if there is no such node.
	 */
	public KPNode matchKPNodeForAutomation(KPNode target) {
		for (KPGraph g : kpgp.graphs)
			for (KPNode n : g.getNodes()) {
				// An equal node returns the argument itself; only a match by id alone returns the
				// loaded node instead.
				if (n.equals(target)) return target;
				if (n.id != null && n.id.equals(target.id)) return n;
			}
		return target;
	}
	
	void createAllMyDelegates() {
	}
	
	KPNode toKPNode(ITLKPNode inode) {
		// Looks up the node by id in each loaded graph in turn and returns the first hit, or null
		// if no graph has it.
		if (inode == null || inode.getId() == null) return null;
		for (KPGraph g : kpgp.graphs) {
			KPNode f = g.findNode(inode.getId());
			if (f != null)
				return f;
		}
		return null;
	}
	
	ITLKPNode toITLKPNode(KPNode node) {
		if (node == null) return null;
		
		// The result carries only the label and id, so it must go back through toKPNode to reach
		// the real node.
		ITLKPNode output = new ITLKPNode();
		output.setLabel(node.getLabel());
		output.setId(node.getId());
		return output;
	}
	
	public void addSelectNodeListener(Runnable listener) {
		// Listeners are kept in the order they were added.
		selectNodeListeners.add(listener);
	}
	
	// ---------------------------------------------------------------------------------------
	
	// Hook for following a pre-defined script; does nothing here.
	public void followScript() {
	}
	
	class MorphSliderListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			// Rounds the slider value to the nearest graph index: 250 with a step factor of 100
			// gives 2.5, which rounds to 3; the graph is changed only when the index differs.
			int graphIndex = Math.round((float)(morphSlider.getValue())/morphSliderStepFactor);
			if (kpgp.seriesIndex != graphIndex)
				kpgp.setGraph(graphIndex);				
		}}

	class NextGraphAction extends AbstractAction {
		static final long serialVersionUID = 0;
		public void actionPerformed(ActionEvent e) {kpgp.setNextGraph();}
	}
	class PrevGraphAction extends AbstractAction {
		static final long serialVersionUID = 0;
		public void actionPerformed(ActionEvent e) {kpgp.setPrevGraph();}
	}
	
	class InterruptAction extends AbstractAction {
		static final long serialVersionUID = 0;
		/**
		 * Only sets the flag; running loops notice it on their next check.
		 */
		public void actionPerformed(ActionEvent e) {kpgp.interrupted = true;}
	}
	
	public void undoLastAction() {
		// Empty history does nothing; otherwise the last action is moved to undoneActions before
		// its undo runs.
		if (actions == null || actions.size() < 1) return;
		
		KPAction action = actions.lastElement();
		actions.remove(action);
		undoneActions.add(action);
		action.undo();
		kpgp.repaint();
	}
	
	public void redoLastAction() {
		// Mirrors undo: the last undone action goes back onto actions before redo runs.
		if (undoneActions == null || undoneActions.size() < 1) return;

		KPAction action = undoneActions.lastElement();
		undoneActions.remove(action);
		actions.add(action);
		action.redo();
		kpgp.repaint();
	}
	
	/**
	 * Selects and shows the nodes of each loaded graph that meet every part of the search string,
	 * sets the current node set and updates the title.
	 */
	public void searchByCriteria(String searchString) {
		// searchString is a list of parts joined by "&", such as "name=RPC & nations>0".
		// A part is either a text to look for in labels and attribute values,
		// or an attribute name with a comparison.
		
		String[] parts = searchString.split("&");
		// foundNodes and foundNum keep growing across graphs, and each graph's selection is set
		// from the whole list.
		foundNodes = new LinkedList<KPNode>();
		int foundNum = 0;
		// Per part: the attribute index it tests, or -1 for a text search, its comparator, and its
		// numeric threshold.
		int[] attUsed = new int[parts.length];
		String[] comparison = new String[parts.length];
		double[] threshold = new double[parts.length];
		
		for (KPGraph graph : kpgp.graphs) {
			// each graph reads the parts afresh, since the loop below cuts the comparison off them
			parts = searchString.split("&");
			for (int i = 0; i< parts.length; i++) {
				parts[i] = parts[i].trim();
				attUsed[i] = -1;
				// Two-character comparators come first so that ">=" is not read as ">"; once a
				// part has an attribute, later comparators in this list leave it alone.
				String[] comparators = {">=", "<=", "!=", "=", ">", "<"};
				for (String comp: comparators) {
					int cIndex = parts[i].indexOf(comp);
					if (cIndex > -1) {
						String start = parts[i].substring(0,cIndex).trim();					
						// found a comparison, now find the number (if any)
						// check start is the name of one of the attributes
						for (int k = 0; k < graph.attNames.size() && attUsed[i] == -1; k++) {
							// The attribute is the first one in attNames whose name is a prefix of
							// the text left of the comparator.
							if (start.startsWith(graph.attNames.get(k))) {
								attUsed[i]= k;
								comparison[i] = comp;					
								// For "=" and "!=" the value after the comparator is kept as text
								// and tested by substring.
								if ((comp.equals("=") || comp.equals("!="))) {
									// "name=RPC" keeps "RPC" as the part, to be found inside the
									// value's text.
									parts[i] = parts[i].substring(cIndex+comp.length()).trim();
								} else
									threshold[i] = Double.parseDouble(parts[i].substring(cIndex+comp.length()));
								System.out.println("Part of search is att "+k+" with comp "+comp);
							}
						}
					}
				}
			}
			for (KPNode n : graph.getNodes()) {
				boolean foundAll = true; boolean found = false;
				// Parts are ANDed: the loop stops at the first part that fails.
				for (int i = 0; foundAll && i < parts.length; i++) {
					found = false;
					// A text part matches if it appears in the label or in the text of any
					// attribute value.
					if (attUsed[i] == -1) { // looking for a name
						if (n.getLabel() != null && n.getLabel().indexOf(parts[i]) > -1)
							found = true;
						else // look at all attributes
							for (int j = 0; j < graph.attNames.size(); j++) {
								Object o = n.getAttIndex(j);
								if (o != null && o.toString().indexOf(parts[i]) > -1) found = true;
							}
					} else { // looking for a variable
						Object o = n.getAttIndex(attUsed[i]);
						if (o != null) {
							if (comparison[i].equals("=")  && o.toString().indexOf(parts[i]) > -1)
								found = true;
							else if (comparison[i].equals("!=")  && o.toString().indexOf(parts[i]) == -1)
								found = true;
							else if (o instanceof Number) {
								double v = ((Number)o).doubleValue();
								if ((comparison[i].equals("<") && v < threshold[i]) ||
									(comparison[i].equals(">") && v > threshold[i]) ||
									(comparison[i].equals("<=") && v <= threshold[i]) ||
									(comparison[i].equals(">=") && v >= threshold[i]))
									found = true;						
						}}
					}
					if (!found) foundAll = false;
				}
				// found holds the result of the last part checked, which is true only when every
				// part matched.
				if (found) {
					foundNodes.add(n);
					n.hidden = false;
					// Found nodes outside the area from 0 to 1000 in X and 0 to 800 in Y are moved
					// to (500, 500).
					if (n.getX() > 1000 || n.getX() < 0 || n.getY() < 0 || n.getY() > 800) {
						// it's out of the uninitialized area, but might be too far off to see
						n.setX(500); n.setY(500);
					}
					foundNum++;
				}
			}	
			graph.clearCurrentNodeSet();
			graph.addToCurrentNodeSet(foundNodes);
			this.setTitle(session.programString + ": selected " + foundNum + " of " + graph.size() + " nodes" );		
			
			// if Show All Nodes wasn't chosen, set all shown nodes appropriately
			if (graph.getShownNodes() != null && graph.getShownNodes().size() != 0)
				System.out.println("After search, already showing " + graph.getShownNodes().size() + " nodes");
			else 
				graph.showOnlyCurrentSelection();
			// Rebuilds the panel once per graph searched.
			refresh();
		}
	}
	
	public void filterLinksByCriteria(String searchString) {
		// Hides shown links of shown nodes in every loaded graph that lack the named attribute, or
		// that have it when the name starts with "!".
		boolean negated = false;
		// A leading "!" inverts the test: links that have the attribute are hidden instead of
		// those lacking it.
		if (searchString.startsWith("!")) {
			negated = true; searchString = searchString.substring(1);
		}
		for (KPGraph g : kpgp.graphs)
			for (KPNode n : g.getShownNodes())
				if (n.getShownChildren() != null)
					for (KPLink l : n.getShownChildren()) {
						// "unfilter" shows every link again instead of testing an attribute.
						if (searchString.equals("unfilter")) l.hide(false);
						else {
							if (l.getAttValue(searchString) == null && !negated) l.hide();
							else
								if (negated && l.getAttValue(searchString) != null)l.hide();
						}
				}
	}

	/**
	 * Prints the average degree: every unhidden child and parent link of a listed node counts once
	 * for that node.
	 */
	public void printStatistics(KPGraph g, boolean justShownNodesAndLinks) {
		int totalDegree = 0;
		List<KPNode> nodeList = justShownNodesAndLinks ? g.getShownNodes() : g.getNodes();
		if (nodeList == null) return;
		for (KPNode n : nodeList) {
			List<KPLink> children = justShownNodesAndLinks ? n.getShownChildren() : n.getChildren();
			if (children != null)
				for (KPLink l : children)
					if (!l.hidden) totalDegree++;
			List<KPLink> parents = justShownNodesAndLinks ? n.getShownParents() : n.getParents();
			if (parents != null)
				for (KPLink l : parents)
					if (!l.hidden) totalDegree++;
		}
		// A link is counted at both its ends: two nodes joined by one link give a total of 2 and
		// an average of 1.0.
		System.out.println("Average degree: "+(((double)totalDegree)/nodeList.size())+" for "+nodeList.size()+" nodes.");
	}
	
	/**
	 * One ordered pair of nodes and the number of children they share; originalStrength is the
	 * strength of the link from ni to nj before the spinner first touched it.
	 */
	class CommonChildren {
		KPNode ni, nj; int commonChildren; Double originalStrength = null;
		CommonChildren(KPNode ni, KPNode nj, int common) {
			this.ni = ni; this.nj = nj; this.commonChildren = common;
		}
	}
	
	/**
	 * It's costly to compute this each time it changes, so choose a reasonable value and stick to it.
	 * @param nodes: nodes to consider, probably shown nodes.
	 */
	public void addLinksForSharedChildren(Set<KPNode> nodes) {
		// For every ordered pair of distinct nodes in the set, counts the children of ni that are
		// also children of nj.
		List<CommonChildren> pairs = new ArrayList<CommonChildren>();
		for (KPNode ni : nodes)
			if (ni.getChildren() != null)
				for (KPNode nj : nodes) {
					int commonChildren = 0;
					if (ni != nj && nj.getChildren() != null) 
						for (KPLink l : ni.getChildren()) {
							KPNode child = l.child;
							for (KPLink m : nj.getChildren()) {
								// The break makes each child of ni count at most once, however
								// many links nj has to it.
								if (m.child == child) {
									commonChildren++;
									break;}}}
					if (commonChildren > 0) {
						CommonChildren pair = new CommonChildren(ni,nj,commonChildren);
						pairs.add(pair);}
		}
		// now ask for the cut off
		SpinDialog sp = new SpinDialog("Min number of common children to add link", 5, pairs) {
			static final long serialVersionUID = 0;
			List<CommonChildren> cm;
			{cm = pairs;}
			public void localStateChanged() {
				for (CommonChildren com : cm) {
					KPLink l = com.ni.findChildLink(com.nj);
					// The original strength is captured once, at the first change, with 0.0
					// standing for no link.
					if (com.originalStrength == null) {
						if (l == null)
							com.originalStrength = 0.0;
						else
							com.originalStrength = l.strength;
					}
					// With the cut-off at 5, a pair sharing 6 children gets a link of strength 6,
					// or its existing link set to 6.
					if (com.commonChildren >= stateValue) {
						System.out.println("Will add links between "+com.ni + " and "+com.nj + ", with strength "+com.commonChildren);
						if (l == null)
							com.ni.addChild(com.nj,com.commonChildren);
						else
							l.strength = com.commonChildren;
					} else { // undoing a setting
						// Below the cut-off a link that did not exist before is removed, and one
						// that did gets its original strength back.
						if (com.originalStrength == 0.0 && l != null) // remove link
							com.ni.removeChild(com.nj);
						else // restore link to original strength
							if (l != null) l.strength = com.originalStrength;
					}
				}
				refresh();
			}
		};
	}

	/**
	 * Window for picking the default font family and size of one graph, with apply, OK and cancel
	 * buttons that share one listener.
	 */
	public class FontChanger extends JFrame implements ActionListener {
		static final long serialVersionUID = 0;
		KPGraph graph = null;
		JList fontList; JMenu styleMenu; JTextField sizeField; String[] styles = {"Plain","Bold","Italic","BoldItalic"};
		IFont oldFont; boolean fontChanged = false;
		
		public FontChanger(KPGraph g) {
			super("Set default font for graph");
			graph = g;
			JPanel p = new JPanel();
			Font f = null;
			// The graph's default font is an IFontImpl, as set by setAWTImpls; without one the
			// panel's font is in use.
			if (g != null && g.defaultFont != null) f = ((IFontImpl)g.defaultFont).font;
			// Falls back to the panel's current graphics font when the graph has no default font.
			if (f == null && kpgp != null) f = kpgp.getGraphics().getFont();
			
			JMenuBar mb = new JMenuBar();
			String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
			fontList = new JList(fonts);
			styleMenu =	new JMenu("style");
			fontList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			fontList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			fontList.setVisibleRowCount(-1);
			// Preselects the current font's name in the family list, scrolling to it.
			if (f != null) fontList.setSelectedValue(f.getFontName(), true);
			JScrollPane listScroller = new JScrollPane(fontList);
			listScroller.setPreferredSize(new Dimension(250, 500));
			for (int i = 0; i < styles.length; i++)
				styleMenu.add(new JMenuItem(styles[i])); 
			mb.add(styleMenu);
			this.setJMenuBar(mb);

			p.add(listScroller);
			p.add(new JLabel("size: "));
			// The size field starts with the current font size, or 12.
			sizeField = new JTextField(f != null? ""+f.getSize() : "12");
			p.add(sizeField);
			JButton ok = new JButton("OK"); JButton apply = new JButton("apply"); JButton cancel = new JButton("cancel");
			ok.addActionListener(this);apply.addActionListener(this);cancel.addActionListener(this);
			p.add(ok);p.add(apply);p.add(cancel);
			getContentPane().add(p);
			this.pack();
		}
		/**
		 * Sets the graph's default font to the selected family in plain style, then rebuilds the
		 * graph's graphics.
		 */
		public void changeFont() {
			int size = 12;
			System.out.println("Text field has "+sizeField.getText());
			try {
				size = Integer.parseInt(sizeField.getText());
			} catch (Exception parseException) {size = 12;}
			// Text that is not a number, or a size outside 1 to 120, gives 12.
			if (size < 1 || size > 120) size = 12;
			if (fontList.getSelectedValue() != null) {
				System.out.println("Setting font to "+fontList.getSelectedValue()+" "+styles[0]+ ", size "+size);
				// The old font is saved only on the first change, so cancel restores the font from
				// before the window opened.
				if (!fontChanged) oldFont = graph.defaultFont;
				fontChanged = true;
				graph.defaultFont = new IFontImpl(new Font((String)fontList.getSelectedValue(), Font.PLAIN, size));
				if (!graph.changedFields.contains("defaultFont")) graph.changedFields.add("defaultFont");
			}
			graph.updateGraphics();
			graph.refresh();
		}
		/**
		 * The action command is the button's label.
		 */
		public void actionPerformed(ActionEvent e) {
			if (e.getActionCommand().equals("apply"))
				changeFont();
			else if (e.getActionCommand().equals("OK")) {
				changeFont(); this.dispose();
			} else if (e.getActionCommand().equals("cancel")) {
				// Cancel restores the saved font only if a change was applied.
				if (fontChanged) {graph.defaultFont = oldFont; graph.refresh();}
				this.dispose();
			}
		}
	}
	// -----------------------------------------------------------------------------------------


	public class MorphSeriesThread extends Thread {
		/**
		 * Milliseconds between checks of whether the current segment's morph has finished.
		 */
		public int pause = 100;
		/**
		 * Morphs through the series from the current index, one segment at a time, moving the
		 * slider with each one and stopping early on Escape.
		 */
		public void run() {
			if (kpgp != null && kpgp.graphSeries != null) {
				kpgp.interrupted = false; 
				int oldMorphIters = kpgp.morphIters;
				int end;
				// When pausing at each time point, only one segment is morphed, from the current
				// index to the next, if there is one.
				if (pauseMorphSeriesEachTimePoint)
					end = Math.min(kpgp.seriesIndex+1, kpgp.graphSeries.size()-1);
				else
					end = kpgp.graphSeries.size()-1;	
				// For example with 5 graphs at index 1: pausing gives end 2 and one segment 1 to
				// 2; otherwise end is 4 and the segments run 1 to 2, 2 to 3 and 3 to 4.
				int i;	
				for (i = kpgp.seriesIndex; i < end && !kpgp.interrupted; i++) {
					kpgp.morphing = true;
					// The title counts graphs from 1, so segment 0 to 1 shows as "Morphing from 1
					// to 2".
					KP.this.setTitle("Morphing from " + (i+1) + " to " + (i+2));
					
					morphSlider.setValue(i * morphSliderStepFactor);
					kpgp.morph(kpgp.graphSeries.get(i),kpgp.graphSeries.get(i+1));
					// Waits until the panel clears morphing before starting the next segment.
					while (kpgp.morphing)
						try {sleep(pause);} catch (InterruptedException e) {}
				}
				
				// After the loop i is the index reached, so the slider and title show where the
				// morph stopped.
				morphSlider.setValue(i * morphSliderStepFactor);
				KP.this.setTitle("Graph " + (i+1) + " of "+kpgp.graphSeries.size());
				// Puts back the frame count from before the run.
				kpgp.morphIters = oldMorphIters;
			}
		}
	}

	/**
	 * Menu item whose click runs doAction and then doEachGraph for each loaded graph on a new
	 * thread and records the run as a KPAction; built with a field name, it edits that numeric
	 * field through a spin dialog.
	 */
	public class KPMenuItem extends JMenuItem implements ActionListener{
		static final long serialVersionUID = 0;
		String name;
		String fieldName = null, fieldTypeName = null;
		String windowPrompt = null;
		/**
		 * Found by reflection in doEachGraph on the target object; lookups that fail leave it as
		 * it was.
		 */
		Field field;
		int minValue;
		KPGraph graph;
		/**
		 * The action of the current run; handlers add data to it, and some replace it before it is
		 * recorded.
		 */
		KPAction kpAction;
		
		public KPMenuItem(String passedName, JMenu menu) {
			super(passedName);
			name = passedName;
			this.addActionListener(this);
			menu.add(this);
		}
		/**
		 * The third argument is not used.
		 */
		public KPMenuItem(String passedName, JMenu menu,String ITLActionName) {
			this(passedName,menu);
		}
		
		/**
		 * Field-based item with the prompt "set " plus the item name, for example "set number of
		 * frames per segment".
		 */
		public KPMenuItem(String passedName, JMenu menu, String passedFieldName, int passedMinValue) {
			super(passedName);
			name = passedName;
			fieldName = passedFieldName;
			minValue = passedMinValue;
			windowPrompt = "set " + passedName;
			this.addActionListener(this);
			menu.add(this);
		}
		public KPMenuItem(String passedName, JMenu menu, String passedFieldName, int passedMinValue, String passedWindowPrompt) {
			super(passedName);
			name = passedName;
			fieldName = passedFieldName;
			minValue = passedMinValue;
			windowPrompt = passedWindowPrompt;
			this.addActionListener(this);
			menu.add(this);
		}
		public void actionPerformed(ActionEvent e) {
			kpAction = new KPAction() {
				// Redo clicks the same menu item again with no event, which starts a new run.
				public void redoAction() {((KPMenuItem)data.get(0)).actionPerformed(null);}
				// Lists the item name followed by every data entry after the first that is not a
				// graph, separated by commas.
				public String toString() {
					String res = name;
					if (data == null || data.size() <= 0) return res;
					for (int j = 1; j < data.size(); j++)
						if (!(data.get(j) instanceof KPGraph) )
							res += ", "+data.get(j);
					return res;}
			};
			// The work runs off the event thread, so long layouts and dialogs do not freeze the
			// window.
			Thread t = new Thread() {
				public void run() {
					kpAction.data = new ArrayList<Object>();
					kpAction.data.add(KPMenuItem.this);
					kpAction.name = name;
			    	doAction();
					for (KPGraph graph : kpgp.graphs)
						doEachGraph(graph);
					kpgp.repaint();
					// Recorded only after doAction and all graphs are done, so undo sees completed
					// actions.
					actions.add(kpAction);
				}
			};
			t.start();
		}
		/**
		 * The object whose field the item edits; subclasses return the panel or a flow instead of
		 * the graph.
		 */
		public Object targetObject(KPGraph graph) {return graph;}
		public void doAction(){}
		public void doITLAutomation() {}
		public void afterSpinnerStateChanged(){}
		/**
		 * Default per-graph work: looks up fieldName on the target and, if it is an int, double,
		 * float or long, opens a spin dialog on it; items without a field name do nothing here.
		 */
		public void doEachGraph(KPGraph g) {
			Object target = targetObject(g);
			graph = g;
			try {
				// A missing field, or a null fieldName, throws and is ignored.
				field = target.getClass().getField(fieldName);
				if (field != null) fieldTypeName = field.getType().getName();
			} catch (Exception e) {} // because the field isn't always present
			if (field != null && 	("int".equals(fieldTypeName) || "double".equals(fieldTypeName) ||
						"float".equals(fieldTypeName) || "long".equals(fieldTypeName))) {
				// The dialog re-reads its target through targetObject at each change, and after
				// each change runs afterSpinnerStateChanged and rebuilds the panel.
				SpinDialog d = new SpinDialog(windowPrompt,field,minValue,target) {
					static final long serialVersionUID = 0;
					public Object targetSpinObject() {return KPMenuItem.this.targetObject(KPMenuItem.this.graph);}
					public void afterStateChanged() {KPMenuItem.this.afterSpinnerStateChanged();refresh();}
				};
			} else if ("Color".equals(fieldTypeName)) {
				System.out.println("No code yet to set a color");
			}
		}
		public String toString() {return "KP Menu Item: "+name;}
	}
	
	/**
	 * Check-box item that flips a boolean field, by default on each graph, on the event thread and
	 * without recording an action.
	 */
	public class KPCheckBoxMenuItem extends JCheckBoxMenuItem implements ActionListener {
		static final long serialVersionUID = 0;
		String name; Field field = null; String fieldName = null; String fieldTypeName = ""; boolean fullRefresh = false;
		public KPCheckBoxMenuItem(String passedName, JMenu menu) {
			super(passedName);
			name = passedName;
			this.addActionListener(this);
			menu.add(this);
		}
		/**
		 * Reads the starting check state from the frame's graph field when the named field is a
		 * boolean of KPGraph.
		 */
		public KPCheckBoxMenuItem(String passedName, JMenu menu, String fn) {
			super(passedName);
			name = passedName;
			this.addActionListener(this);
			menu.add(this);
			fieldName = fn;
			try {
				// Fields that the graph lacks throw here and leave the initial check state unset.
				Class graphClass = KPGraph.class;
				field = graphClass.getField(fieldName);
				fieldTypeName = field.getType().getName();
				if (fieldTypeName.equals("boolean"))
					this.setSelected(field.getBoolean(graph));
			} catch (Exception e) {}// because the field isn't always present
		}
		/**
		 * Runs on the event thread, unlike KPMenuItem, and adds nothing to the undo history.
		 */
		public void actionPerformed(ActionEvent e){
			doAction();
			for (KPGraph graph : kpgp.graphs)
				doEachGraph(graph);
			kpgp.repaint();
		}
		public void doAction(){}
		public Object targetObject(KPGraph g) {return g;}
		/**
		 * Flips the boolean field on each graph's target, marks the field name as changed on the
		 * graph, and on fullRefresh updates every node and link; errors are printed.
		 */
		public void doEachGraph(KPGraph graph) {
			if (fieldName != null) {
				try {
					Object object = targetObject(graph);
					field = object.getClass().getField(fieldName);
					fieldTypeName = field.getType().getName();
					System.out.println("Field for name "+fieldName+" is "+field);
					if (fieldTypeName.equals("boolean")) {
						// Each graph's own value is negated, so graphs that started out different
						// stay different, and the check mark follows the last graph.
						boolean value = !field.getBoolean(object);
						field.setBoolean(object, value);
						System.out.println("Set "+field+" of graph to "+value);
						this.setSelected(value);
					}
					// The field name is added to changedFields even when it is not a boolean.
					if (!graph.changedFields.contains(fieldName)) graph.changedFields.add(fieldName);
					if (fullRefresh) {
						if (graph.getNodes() != null) {
							for (KPNode n : graph.getNodes()) {
								n.update(); // since size might be different
								if (n.getChildren() != null)
									for (KPLink l : n.getChildren())
										l.updateGraphics();
								if (n.getParents() != null)
									for (KPLink l : n.getParents())
										l.updateGraphics();}
							refresh();}
					}
				} catch (Exception e) {System.err.println("Check box menu item caught "+e);}			
			}
		}
	}
	
	/**
	 * Runs its layout on the current graph only, then rebuilds the panel and reports the event.
	 */
	public class LayoutMenuItem extends KPMenuItem implements ActionListener {
		static final long serialVersionUID = 0;
		public GraphLayout layout;
		public LayoutMenuItem(String passedName, JMenu menu, GraphLayout passedLayout) {
			super(passedName, menu);
			layout = passedLayout;
		}
		public void doAction() {
			KPGraph g = kpgp.getGraph();
			if (g != null) {
				layout.layout(g);
				refresh();}
			Integer d = 0;
			Object[] dummy = {d};
			doInstrumentation("AnnealGraph",dummy);
		}
	}
	
	/**
	 * Runs the anneal layout on the current graph for the scripting agent; the argument is
	 * ignored.
	 */
	public void annealGraphAuto(Integer dummy) {
		System.out.println("ITL asked me to anneal");
		anneal.layout(kpgp.getGraph());
	}
	
	/**
	 * Lets the user choose which node feature drives a visual property, such as label, fill color
	 * or shape.
	 */
	public class NodeActionMenuItem extends KPMenuItem {
		static final long serialVersionUID = 0;
		String featureName;
		NodeFeature feature;
		public NodeActionMenuItem(String pname, JMenu pmenu, String pActionName) {
			super(pname,pmenu);
			featureName = pActionName;
		}
		/**
		 * Does nothing if the graph's feature map has no feature of that name.
		 */
		public void doEachGraph(KPGraph graph) {
			NodeFeature feature = graph.featureMap.findNodeFeature(featureName);
			if (feature == null) return;
			NodeAction nodeAction =
				graph.featureMap.chooseNodeAction(kpgp,"Choose a feature to set "+featureName);
			// For the "constant" action the typed value is stored as the action's return type.
			if (nodeAction != null && nodeAction.label != null && nodeAction.label.equals("constant")) {
				String value = JOptionPane.showInputDialog(this, "Enter value to use for node label");
				nodeAction.returnType = value;
			}
			graph.featureMap.cacheNodeAction(feature, nodeAction);
			// Outside a series the graph is not refreshed here; the KPMenuItem run still repaints
			// the panel.
			if (kpgp.graphSeries == null) return;
			KPGraph current = kpgp.getGraph();
			for (KPGraph that : kpgp.graphSeries) {
				// The current graph's map is copied to the other graphs of the series, so the
				// choice carries over.
				if (that != current) that.featureMap.copyMap(current.featureMap);
			}
			graph.refresh();
		}
	}
	
	/**
	 * Lets the user choose which link feature drives a link property, then applies it to every
	 * child link of every node.
	 */
	public class LinkActionMenuItem extends KPMenuItem {
		static final long serialVersionUID = 0;
		String actionName;
		public LinkActionMenuItem(String pname, JMenu pmenu, String pActionName) {
			super(pname,pmenu);
			actionName = pActionName;
		}
		public void doEachGraph(KPGraph graph) {
			// order is important below ...
			graph.featureMap.setLinkAction(actionName,
				graph.featureMap.chooseLinkAction(kpgp,"Choose a feature to set "+actionName));
			
			// Each link is reached once, through its parent's child list.
			for (KPNode nd : graph.getNodes()) {
				if (nd.getChildren() != null)
					for (KPLink l : nd.getChildren()) {
						updateLink(l);
					}
			}
			// order is important below ...
			graph.featureMap.setLinkActionInactive(actionName);
			graph.refresh();
		}
		public void updateLink(KPLink link) {}
	}
	
	public void showText(String fileName) {
		// Load a file in HTML format into a pane that looks like a help dialog
		JFrame f = new JFrame("KP online help");
		JEditorPane ep = new JEditorPane();
		JScrollPane sp = new JScrollPane(ep);
		ep.setEditable(false);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		sp.setPreferredSize(new Dimension(300,500));
		// The path is the original data path up to its first "data", plus fileName: with
		// "/opt/kp/data", "guides/flow.html" resolves under "/opt/kp/".
		String path = "file:///"+originalDataPath.substring(0, originalDataPath.indexOf("data")) + fileName;
		try {
			ep.setPage(path);
		} catch (Exception e) {
			// A missing page shows its path in the pane instead of an error.
			ep.setText("Cannot find "+path);
		}
		f.getContentPane().add(sp);
		f.pack();
		f.setVisible(true);
	}
	
	/**
	 * Exits the process with status 0, whatever windows are open.
	 */
	public void shutDown() {System.exit(0);}
	
	public void doAbout() {	
		// Credits and citation text for the About box.
		String message = versionString + ", revision "+revisionString+", "+versionDate+"\n" +
						"Alex Doe, Sam Roe and Chris Smith\n" +
						"For the most recent version, go to http://kp.example/KP4 .\n" +
						"Please send comments to comments@kp.example\n\n" +
						"If you use this program in your work, please use the following citation:\n" +
						"  \"KrackPlot 3.0, An Improved Network Drawing Program\",\n" +
						"   Doe, Roe and Smith, Connections (17) 2: 53-55, 1994" ;
		JOptionPane.showMessageDialog(null, message);
	}
	
	/**
	 * Asks for a graph file; a ".kps" file is loaded as a series, anything else as one graph;
	 * returns the file, or null when cancelled.
	 */
	public File loadGraph() {
		JFileChooser jfc = new JFileChooser(session.dataPath);
		jfc.setDialogTitle("File containing graph data");
		ExampleFileFilter eff = new ExampleFileFilter("kp");
		// Extensions added to the filter besides "kp", followed by any registered through
		// addGraphReader.
		String[] extensions = {"kps","cgo","nod","paj","txt","dot","mif","vna","csv","sql","xml"};
		for (String extension : extensions)
			eff.addExtension(extension);
		for (String extension : extensionLoaderMap.keySet())
			eff.addExtension(extension);
		jfc.addChoosableFileFilter(eff);
		int returnVal = jfc.showOpenDialog(kpgp);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File loadFile = jfc.getSelectedFile();
			if (loadFile.getName().endsWith(".kps")) { // graph series
				// Series loads update the data path and file name here, since doLoadSeries does
				// not.
				session.dataPath = loadFile.getParent();
				lastLoadedFileName = loadFile.getName();
				doLoadSeries(jfc.getCurrentDirectory(),loadFile);
			} else
				loadGraph(loadFile);
			return loadFile;
		}
		return null;
	}
	
	public void loadGraph(File loadFile) {
		loadGraph(loadFile,true);
	}
	
	/**
	 * Loads one graph, making the file's folder the new data path and showing progress and the
	 * node count in the title.
	 */
	public void loadGraph(File loadFile, boolean showMessageAtEnd) {
		session.dataPath = loadFile.getParent();
		lastLoadedFileName = loadFile.getName();
		setTitle(session.programString + ": loading graph from " + lastLoadedFileName);
		// The graph is shown only if reading gave it a node list.
		KPGraph newg = new KPJGraph(loadFile, kpgp, session, extensionLoaderMap);
		if (newg != null && newg.getNodes() != null)
			kpgp.setGraph(newg);
		setTitle(session.programString + ": " + lastLoadedFileName + " ("+newg.size()+" nodes)" );
		// Scripted loads pass false to skip the closing dialog.
		if (showMessageAtEnd)
			JOptionPane.showMessageDialog(this,"Graph has "+newg.size()+" nodes.",
				"Finished reading file " + lastLoadedFileName, JOptionPane.INFORMATION_MESSAGE);
	}
	/**
	 * Wrapper around loadGraph for ITL (doesn't pop up a message window and uses a filename)
	 * @param filename
	 */
	public void loadGraphAuto(String filename) {
		// Loads a graph from a file name without a closing dialog.
		System.out.println("ITL wanted me to load "+filename);
		loadGraph(new File(filename),false);
	}
	
	public void addGraphReader(String extension, Runnable reader) {
		// A later registration for the same extension replaces the earlier one.
		extensionLoaderMap.put(extension, reader);
	}
	
	/**
	 * Asks for a ".kps" series file and loads it through doLoadSeries.
	 */
	public void loadGraphSeries() {
		JFileChooser jfc = new JFileChooser(session.dataPath);
		jfc.setDialogTitle("File containing graph series");
		ExampleFileFilter eff = new ExampleFileFilter("kps", "KrackPlot series files");
		jfc.addChoosableFileFilter(eff);
		int returnVal = jfc.showOpenDialog(kpgp);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File loadFile = jfc.getSelectedFile();
			doLoadSeries(jfc.getCurrentDirectory(),loadFile);
			
		}
	}
		
	/**
	 * Reads a series file of one graph file name per line, relative to directory, into
	 * kpgp.graphSeries, shows the slider and timeline if needed, and shows the first graph.
	 */
	public void doLoadSeries(File directory, File loadFile) {
		try (FileReader fr = new FileReader(loadFile)) {
			BufferedReader br = new BufferedReader(fr);
			// Clears the old series before reading, so an unreadable file leaves it empty.
			kpgp.graphSeries.clear();
			String line;
			while ((line = br.readLine()) != null) {
				// Each line becomes a graph built from directory joined to the line by "//", and
				// is tied to the panel.
				KPGraph stage = new KPJGraph(directory + "//" +line);
				stage.panel = kpgp;
				kpgp.graphSeries.add(stage);
			}
			// new panel
			if (!showingSlider)
				SwingUtilities.invokeLater(new Runnable() {public void run() {
					// Swaps the plain scroll pane for a split pane holding a new scroll pane and
					// the timeline, on the event thread.
					getContentPane().remove(scrollPane);
					scrollPane = new JScrollPane(kpgp);
					split = new JSplitPane(JSplitPane.VERTICAL_SPLIT,scrollPane,timeHolder);
					kptp.setParent(split);
					getContentPane().add(split);
					// the divider is placed by proportion only once the split pane has a size
					validate();
					split.setDividerLocation(0.7);
					for (JMenu menu : seriesMenus) menu.setEnabled(true);
					showingSlider = true;
					kpgp.setGraph(0);
					refresh();
			}});
			// Queued after the pane swap, so the slider is set up in the window that holds it.
			SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							morphSlider.setMinimum(0);
							// With 3 graphs and a factor of 100 the slider runs from 0 to 300,
							// with graphs at 0, 100 and 200.
							morphSlider.setMaximum(kpgp.graphSeries.size() * morphSliderStepFactor);
							morphSlider.setMajorTickSpacing(morphSliderStepFactor);
							morphSlider.setPaintLabels(true);
							morphSlider.setPaintTicks(true);
							Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
							for (int i = 0; i < kpgp.graphSeries.size(); i++)
								labelTable.put(i * morphSliderStepFactor, new JLabel("" + (i+1)));
							// The extra label at the far end reads "1", standing for a return to
							// the first graph.
							labelTable.put(kpgp.graphSeries.size() * morphSliderStepFactor, new JLabel("1"));
							morphSlider.setLabelTable(labelTable);
							kpgp.setGraph(0);
							repaint();}});
		} catch (java.io.IOException e) {System.out.println(e);}		
	}
	
	public void loadAttributeData() {
		// Needs a current graph; the reader's response text is shown after loading.
		if (kpgp == null || kpgp.getGraph() == null) return;
		File loadFile = askForFile("File containing attribute data for the graph");
		if (loadFile != null) {
			String response = ((KPJGraph)kpgp.getGraph()).readAttributeData(loadFile);
			kpgp.getGraph().refresh();
			JOptionPane.showMessageDialog(kpgp,response,"loaded attribute data",JOptionPane.PLAIN_MESSAGE);
		}
	}
	
	public void loadLayoutData() {
		// Takes positions from a KP file for the current graph; read errors are printed.
		if (kpgp == null || kpgp.getGraph() == null) return;

		File layoutFile = askForFile("KP file to use for layout");
		if (layoutFile != null) {
			try {
				((KPJGraph)kpgp.getGraph()).readKPReaderOld(new FileReader(layoutFile), true);
				kpgp.getGraph().refresh();
			} catch (Exception e) {System.out.println(e);}
		}
	}
	
	public void saveGraphPS() {
		// Each save asks for a file with the matching extension filter in a save dialog and does
		// nothing when cancelled.
		File f = askForFile("File to save in postscript format", "ps", false);
		if (f != null)
			((KPJGraph)kpgp.getGraph()).savePS(f);
	}
	
	public void saveGraphKP() {
		File f = askForFile("File to save in krackplot format", "kp", false);
		if (f != null)
			((KPJGraph)kpgp.getGraph()).saveKP(f);
	}
	
	public File saveGraphVNA() {
		File f = askForFile("File to save in VNA format", "vna", false);
		if (f != null) {
			((KPJGraph)kpgp.getGraph()).saveVNA(f);
			Object[] args = {f.toString()};
			// The file name is reported only when a file was chosen.
			doInstrumentation("SaveVNAFormat",args);
		}
		return f;
	}

	public void saveGraphWMF() {
		File f = askForFile("File to save in WMF format", "wmf", false);
		if (f != null)
			kpgp.saveWMF(f);
	}

	/**
	 * Save in a given type of image format, such as png or jpeg
	 * @param type: type of format to save in
	 * @param scaleFactor: a magnification factor (useful for printing or publishing)
	 * @return the file saved
	 */
	
	public File saveGraphImage(String type, int scaleFactor) {
		// No extension filter is added, since the type names more than one extension.
		File f = askForFile("File to save in "+type+" format", null, false);
		if (f != null)
			kpgp.saveImage(f,type,scaleFactor);
		return f;
	}
	
	public void saveMorphApplet() {
		// Saves through the panel with no file filter.
		JFileChooser jfc = new JFileChooser(session.dataPath);
		jfc.setDialogTitle("File to save morph applet");
		int returnVal = jfc.showSaveDialog(kpgp);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File saveFile = jfc.getSelectedFile();
			kpgp.saveMorphApplet(saveFile);
		}
	}
	
	/**
	 * Opens a read dialog with no filter.
	 */
	public File askForFile(String query) {
		return askForFile(query,null,true);
	}
	
	/**
	 * Returns the chosen file, or null when the dialog is cancelled or fails.
	 */
	public File askForFile(String query, String extension, boolean toRead) {
		JFileChooser jfc = new JFileChooser(session.dataPath);
		jfc.setDialogTitle(query);

		if (extension != null){
			ExampleFileFilter f = new ExampleFileFilter(extension);
			jfc.addChoosableFileFilter(f);
		}

		int returnVal = 0;
		if (toRead) {
			returnVal = jfc.showOpenDialog(kpgp);
		} else {
			returnVal = jfc.showSaveDialog(kpgp);
		}
		
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			return jfc.getSelectedFile();
		}
		return null;
	}
	
	public void doPrint() {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(kpgp);
		if (job.printDialog()) {
			 // Print errors are shown through the panel rather than thrown.
			 try {job.print();} catch (Exception e) {kpgp.errorMessage("Cannot print", e.toString());}
		}
	}

	/**
	 * On a new thread, anneals each graph of the series in turn, starting each graph from the
	 * previous one's layout and aligning its rotation to it, then goes back to the graph that was
	 * shown.
	 */
	public void annealSeries() {
		if (kpgp.graphSeries != null) {
			Thread t = new Thread() {
				public void run() {
					DifferenceGraph dg = null;
					int currentIndex = kpgp.seriesIndex;
					for (int i = 0; i < kpgp.graphSeries.size(); i++) {
						try {
							while (anneal.annealing)
								sleep(100);
							// From the third graph on, the previous graph is rotated to match its
							// predecessor once its anneal has finished.
							if (i > 1) {
								dg.second.setRotationClosestTo(dg);
							}
							KPGraph g = kpgp.graphSeries.get(i);
							// If a previous anneal was done, we now have the next graph for a difference graph
							if (i > 0) {
								// The first pair creates the difference graph; later pairs reuse
								// it and switch the anneal to jiggling, so graphs 0 and 1 get a
								// full anneal and the rest only jiggle.
								if (dg == null) dg = new DifferenceGraph(kpgp.getGraph(),g);
								else {
									dg.first = kpgp.getGraph(); dg.second = g;
									dg.setCorrespondence();
									anneal.justJiggle = true;
								}
								// The new graph starts from the layout of the graph shown before
								// it.
								dg.setSecondLayoutToFirst();
							}
							kpgp.setGraph(i);
							anneal.layout(g);
							sleep(100);
						} catch (InterruptedException e) {}
					}
					try {
						while (anneal.annealing) sleep(100);
					} catch (InterruptedException e) {}
					// Align the rotation of the last graph
					if (kpgp.graphSeries.size() > 0 && dg != null)
						dg.second.setRotationClosestTo(dg);
					// Jiggling is switched back off for later uses of anneal.
					anneal.justJiggle = false;
					// Puts back the graph that was current before the run.
					kpgp.setGraph(currentIndex); // reset to the graph that was current
				}
			};
			t.start();
		}
	}
	
	/**
	 * Selection window: choosing an attribute lists its possible values, and the ok button selects
	 * nodes whose value is among those picked.
	 */
	class VariableSelector implements ActionListener {
		KPGraph graph;
		JComboBox attBox;
		DefaultListModel valueListModel = new DefaultListModel();
		JList valueList = new JList(valueListModel);
		
		public VariableSelector(KPGraph g) {
			graph = g;
			
			// The combo box gets a copy of the graph's attribute names.
			attBox = new JComboBox(new Vector<String>(g.attNames));
			attBox.addActionListener(this);
			
			JFrame f = new JFrame("Select nodes based on attribute values");
			JPanel p = new JPanel();
			p.add(new JLabel("Attribute "));
			p.add(attBox);
			p.add(new JLabel("should have a value from"));
			JScrollPane listScroller = new JScrollPane(valueList);
			listScroller.setPreferredSize(new Dimension(250,80));
			p.add(listScroller);
			JButton ok = new JButton("ok"); ok.addActionListener(this);
			p.add(ok);
			f.add(p); 
			f.pack();
			f.setVisible(true);
		}
		
		public void actionPerformed(ActionEvent e) {
			// A new attribute replaces the value list with that attribute's possible values.
			if (e.getSource().equals(attBox)) { // user has selected attribute
				String att = (String)attBox.getSelectedItem();
				System.out.println("User selected attribute "+att);
				valueListModel.clear();
				for (Object value : graph.possibleValues(att))
					valueListModel.addElement(value);
			} else if (e.getSource() instanceof JButton) {
				// has selected values and wants nodes selected
				setSelectionOnValues((String)attBox.getSelectedItem(), valueList.getSelectedValues());
			}
		}
		
		/**
		 * Makes the selection exactly the nodes whose value of the attribute is in the given
		 * array, compared with equals through a HashSet.
		 */
		public void setSelectionOnValues(String attName, Object[] values) {
			int index = graph.getAttIndex(attName);
			HashSet<KPNode> selection = new HashSet<KPNode>();
			HashSet<Object> valueSet = new HashSet<Object>();
			for (Object item : values) valueSet.add(item);
			for (KPNode n: graph.getNodes()) {
				if (valueSet.contains(n.getAttValue(index)))
					selection.add(n);
			}
			graph.clearCurrentNodeSet();
			graph.addToCurrentNodeSet(selection);
		}
	}
	
	/**
	 * Replaces the graph panel with a new one built from the old, keeping the current graph and
	 * size, and swaps it into the scroll pane on the event thread.
	 */
	public void refresh() {
		// re-create the panel for the current graph
		KPGraph g = kpgp.getGraph();
		Dimension size = kpgp.getSize();
		// Code holding the old panel object keeps the old one; kpgp is the current panel from here
		// on.
		kpgp = new KPGraphPanel(this,kpgp);
		kpgp.setGraph(g);
		kpgp.setPreferredSize(size);
		// Fix up the drawing area
		SwingUtilities.invokeLater(new Runnable() {
			public void run () {scrollPane.setViewportView(kpgp); kpgp.repaint(); kpgp.revalidate(); scrollPane.revalidate();}});
	}
	
	public void setHome(String home) {
		// A given home has its backslashes turned into slashes and "/data" added: "C:\kp" becomes
		// "C:/kp/data".
		if (home != null) session.dataPath = home.trim().replace('\\', '/') + "/data";
		else {
			// Without a home the path comes from the location of KP.jar beside the class, or else
			// from the working directory.
			URL classURL = KP.class.getResource("KP.jar");
			if (classURL != null)	
				classPath = classURL.getPath();
			else
				classPath = System.getProperty("user.dir");
			// A path with slashes loses any "/java/classes" segment and its last part:
			// "/opt/kp/java/classes/lib" becomes "/opt/kp/lib" and the data path "/opt/kp/data".
			if (classPath.indexOf("/") > -1) { // Unix
				// strip a "/java/classes" segment from the path
				int sourceIndex = classPath.indexOf("/java/classes");
				if (sourceIndex > -1)
					// 13 is the length of "/java/classes"
					classPath = classPath.substring(0, sourceIndex) + classPath.substring(sourceIndex+13);
				session.dataPath = classPath.subSequence(0,classPath.lastIndexOf("/")) + "/data";
			} else session.dataPath = classPath + "/data";
		}
		System.out.println("Data path is "+session.dataPath);
		// Whatever way the path was found, it is also kept as the original path and the title is
		// reset.
		originalDataPath = session.dataPath;
		setTitle(versionString);
	}
	
	/**
	 * Set by readArgs and used by getKPFrame when building the frame.
	 */
	public static boolean useSliderInit = false;
	public static String initialHome = null;
	
	/**
	 * Echoes the arguments, then reads "-series", "-home", "-flow" with its next argument, and any
	 * argument not starting with "-" as the initial file.
	 */
	public static void readArgs(String[] args){
		if (args.length > 0) {
			for (int i = 0; i < args.length; i++)
				System.out.print(args[i] + ", ");
			System.out.println("");
		}
		if (args.length > 0) {
			for (int i = 0; i < args.length; i++)
				if (args[i].startsWith("-series")) useSliderInit = true;
				else if (args[i].startsWith("-home")) initialHome = args[i].substring(5,args[i].length()-1);
			 	else if (args[i].startsWith("-flow") && i < args.length-1) {
					Session.initialFlow = args[++i];
					System.out.println("Initial flow file is "+Session.initialFlow);
			 	} else if (!args[i].startsWith("-"))
			 		Session.initialFile = args[i];
		}
		// if given a series, set the flag
		if (Session.initialFile != null && Session.initialFile.endsWith(".kps")) useSliderInit = true;
	}

	/**
	 * Installs the AWT implementations for colors, fonts and paths; getKPFrame does this before
	 * any graph is made, and FontChanger relies on fonts being IFontImpl.
	 */
	public static void setAWTImpls() {
		IColor.impl = new IColorImpl();
		IFont.impl = new IFontImpl();
		GeneralPath.impl = new IGeneralPathImpl();
	}
	
	public static void main(String[] args) {
		// The frame is built on the main thread; packing and showing are queued for the event
		// thread.
		final KP kp = getKPFrame(args);
		// pack and show run on the event thread.
		SwingUtilities.invokeLater(new Runnable() {public void run() {
			kp.pack();kp.setVisible(true);
			// The divider proportion is applied again once the window has a size.
			if (kp.split != null) kp.split.setDividerLocation(0.7);}});

		
		// report the available resources
		Runtime rt = Runtime.getRuntime();
		System.out.println("You have "+rt.availableProcessors() + " processors available"
						+" and " + rt.freeMemory() + " memory (" + rt.maxMemory() + ") max.");
		
		// Runs the script hook after the window is queued to show.
		kp.followScript();
	}
	
	/**
	 * Builds the frame in order: implementations, arguments, the first graph from the initial file
	 * or a default graph, the frame itself, a command-line home, then the graph in the panel and
	 * any series.
	 */
	public static KP getKPFrame(String[] args) {
		setAWTImpls();
		readArgs(args);
		KPGraph g = null;
		if (Session.initialFile != null) {
			g = new KPJGraph(new File(Session.initialFile));
			if (Session.initialFlow != null) {
				// A flow file given with -flow colors flow links light blue and builds the flow
				// from that file.
				g.defaultFlowLinkColor = IColor.get(128, 128, 255);
				g.flow = new Flow(g,Session.initialFlow);
			}
		} else g = Session.buildInitialGraph(new KPJGraph());
		// The window is built before setHome is called again with a command-line home, which
		// replaces the data path read from KPHOME.
		final KP kp = new KP(useSliderInit,g,true);
		
		if (initialHome != null) kp.setHome(initialHome);
		
		// Set the graph after the home has been set
		kp.kpgp.setGraph(g);
		// A ".kps" initial file is then loaded as a series relative to its own folder, replacing
		// the graph shown just before.
		if (Session.initialFile != null && Session.initialFile.endsWith(".kps")) {
			File series = new File(Session.initialFile).getAbsoluteFile();
			kp.doLoadSeries(series.getParentFile(), series);
		}
		return kp;
	}
}
