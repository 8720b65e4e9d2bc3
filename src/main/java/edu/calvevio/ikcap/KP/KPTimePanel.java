package edu.calvevio.ikcap.KP;

import edu.calvevio.ikcap.KP.graph.GraphAction;
import edu.calvevio.ikcap.KP.graph.KPGraph;
import edu.calvevio.ikcap.KP.graph.KPNode;
import edu.calvevio.ikcap.KP.graph.NodeAction;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class KPTimePanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	public Color background = new Color(230, 230, 230);

	public Color[] highlightColor = { Color.orange, Color.cyan, Color.pink,
			Color.green };
	public double min;

	public double max;

	public boolean showGrid = true;

	public boolean yLegend = false;

	public boolean xLegend = false;

	public int gridXTick = 5;

	List<String> targets = null;

	KP kp;

	// Max connections shown for any single node
	int maxConnectionsShown;

	JComponent parent = null;

	public static final int INLINK = 0;

	public static final int OUTLINK = 1;

	public static final int UNDIRECTED = 2;

	// Are we looking at in links or out links?
	int linkStreamDirection = INLINK;

	KPNode[] subjectNodes = null;

	/**
	 * Any LinkTimeLines must be added using the setLinkStream() rather than
	 * addFeature()
	 */
	public List<TimeLine> features = new ArrayList<TimeLine>();

	TimeLine highlightedFeature = null;

	public KPTimePanel(KP kp) {
		this.kp = kp;

		targets = new ArrayList<String>();

		for (int i = 0; i < highlightColor.length; i++) {
			highlightColor[i] = highlightColor[i].darker();
		}

		MouseMotionAdapter mml = new MouseMotionAdapter() {

			@Override
			public void mouseMoved(MouseEvent e) {
				highlightFeaturesAsNeeded(e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				highlightFeaturesAsNeeded(e);
			}

		};
		addMouseMotionListener(mml);

		MouseAdapter ma = new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				maybeShowMenu(e);
			}

		};
		addMouseListener(ma);

		parent = kp.split;
		if (parent == null) {
			System.err.println("No split pane for time panel!");
		}
	}

	/**
	 * A component that needs to grow when the time panel is added
	 * 
	 * @param parent
	 */
	public void setParent(JComponent parent) {
		this.parent = parent;
	}

	public void maybeShowMenu(MouseEvent e) {
		if (highlightedFeature != null) {
			highlightedFeature.showMenu(e, this);
		}
	}

	public void highlightFeaturesAsNeeded(MouseEvent e) {
		// Clear the old highlight before scanning for a new one. Only the first feature under the
		// pointer is highlighted.
		if (highlightedFeature != null
				&& (!highlightedFeature.intersects(e.getPoint()))) {
			highlightedFeature.deHighlight();
			highlightedFeature.mousePoint = null;
			highlightedFeature = null;
		}
		for (TimeLine tl : features) {
			if (tl.intersects(e.getPoint())) {
				if (highlightedFeature != null && highlightedFeature != tl) highlightedFeature.deHighlight();
				highlightedFeature = tl;
				tl.highlight();
				tl.mousePoint = e.getPoint();
				break;
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (command.equals("Delete")) {
			// Delete acts on whatever is highlighted at the moment the menu command fires.
			removeFeature(highlightedFeature);
			highlightedFeature = null;
		} else if (command.equals("Change color")) {
		}
	}

	public void addFeature(NodeAction na, KPNode[] nodes) {
		if (nodes != null) {
			ActionTimeLine nt = new ActionTimeLine(na, nodes);
			// Colors cycle by the current feature count, so the fifth feature reuses the first
			// color. The chosen color also outlines the nodes.
			nt.lineColor = highlightColor[features.size()
					% highlightColor.length];
			for (int i = 0; i < nodes.length; i++) {
				nodes[i].outlineColor = new IColorImpl(nt.lineColor);
			}
			addFeature(nt);

		}
	}

	public void addFeature(GraphAction ga, List<KPGraph> graphSeries) {
		if (graphSeries != null) {
			addFeature(new ActionTimeLine(ga, graphSeries));
		}
	}

	/**
	 * @return New feature
	 */
	public ActionTimeLine addFeature(String name, List<Double> values) {
		ActionTimeLine newFeature = new ActionTimeLine(name, values);
		addFeature(newFeature);
		return newFeature;
	}

	public void addFeature(ActionTimeLine feature) {
		feature.timePanel = this;
		// The first feature sets min and max outright. Later features only widen the range, and
		// removing a feature never narrows it.
		if (features.size() == 0 || feature.min < min) {
			min = feature.min;
		}
		if (features.size() == 0 || feature.max > max) {
			max = feature.max;
		}
		features.add(feature);
		refresh();
	}

	public void removeFeature(TimeLine feature) {
		features.remove(feature);
		revalidate();
		repaint();
	}

	public void clear() {
		features.clear();
		refresh();
	}

	/**
	 * Apparently only ActionTimeLine supports this operation
	 */
	public void recomputeBounds() {
		boolean minSet = false;
		boolean maxSet = false;
		for (TimeLine tl : features) {
			if (tl instanceof ActionTimeLine) {
				ActionTimeLine atl = (ActionTimeLine) tl;
				atl.recomputeBounds();
				if (!minSet || min > atl.min) {
					min = atl.min;
					minSet = true;
				}
				if (!maxSet || max < atl.max) {
					max = atl.max;
					maxSet = true;
				}
			}
		}
	}

	/**
	 * Replaces the features with one LinkTimeLine per subject node
	 * 
	 * @param subjectNodes
	 * @param objectLabels
	 * @param direction
	 *            One of INLINK or OUTLINK
	 */
	public void setLinkStream(KPNode[] subjectNodes,
			List<String> objectLabels, int direction) {
		// Clear out the current value
		features.clear();
		// maxConnectionsShown becomes the largest count over all new lines.
		maxConnectionsShown = 0;

		// Add all the labels we were given
		targets = objectLabels;

		// Make some new linkTimeLines
		this.subjectNodes = subjectNodes;
		this.linkStreamDirection = direction;
		if (subjectNodes != null) {
			for (int i = 0; i < subjectNodes.length; i++) {
				LinkTimeLine cur = new LinkTimeLine(subjectNodes[i], targets,
						direction, this);
				features.add(cur);
				if (cur.maxConnectionsShown > maxConnectionsShown) {
					maxConnectionsShown = cur.maxConnectionsShown;
				}
			}
		} else {
			// We haven't been given any subject nodes, so display links for
			// every node
			for (KPNode node : kp.kpgp.getGraph().getNodes()) {
				LinkTimeLine cur = new LinkTimeLine(node, targets, direction,
						this);
				features.add(cur);
				if (cur.maxConnectionsShown > maxConnectionsShown) {
					maxConnectionsShown = cur.maxConnectionsShown;
				}
			}
		}
		refresh();
	}

	public void changeTargets() {
		// The order of labels follows getNodes(), so list indices match node positions when
		// preselecting targets.
		String[] nodeNames = new String[kp.kpgp.getGraph().getNodes().size()];
		List<Integer> selected = new ArrayList<Integer>();
		int i = 0;
		// Convert list of nodes into an array of labels
		for (KPNode node : kp.kpgp.getGraph().getNodes()) {
			nodeNames[i] = node.getLabel();
			if (targets.contains(nodeNames[i])) {
				selected.add(i);
			}
			i++;
		}
		// Put that array into a JList and dump it into a scrollpane and get ok
		// or cancel
		JList jl = new JList(nodeNames);
		int[] selectedArray = new int[selected.size()];
		int selectedIndex = 0;
		for (Integer sel : selected)
			selectedArray[selectedIndex++] = sel;
		jl.setSelectedIndices(selectedArray);
		JScrollPane sp = new JScrollPane(jl);
		String[] options = { "ok", "cancel" };
		int result = JOptionPane.showOptionDialog(kp, sp, "title",
				JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				options, "ok");

		System.out.println("Chose option " + result);

		// If okay, get selected values and make that the new list of targets
		if (result == JOptionPane.OK_OPTION) {
			Object[] vals = jl.getSelectedValues();
			targets.clear();
			for (Object val : vals)
				targets.add((String) val);
			// Redraw the links based on the new targets
			setLinkStream(subjectNodes, targets, linkStreamDirection);
		}

	}

	public void refresh() {
		revalidate();
		repaint();
		if (parent != null) {
			parent.revalidate();
			parent.repaint();
		}

	}

	/**
	 * Note that this reworks the bounds for the other functions
	 * 
	 * @param g
	 */
	@Override
	public void paint(Graphics g) {
		Rectangle br = new Rectangle();

		// Size blank rectangle
		Graphics2D g2 = (Graphics2D) g;
		// The panel's own size, at its own origin, which is where the paint and the mouse are
		br.setSize(getSize());

		// Inset the plot area inside the panel bounds. y is shifted down by 20 while the height
		// shrinks by 30.
		br.x += 8;
		br.y += 20;
		br.width -= 16;
		br.height -= 30;

		// Get the maximum label width
		int maxLabelWidth = 0;
		for (TimeLine feature : features) {
			int labelWidth = feature.labelWidth(g2);
			if (labelWidth > maxLabelWidth) {
				maxLabelWidth = labelWidth;
			}
		}

		// Shrink based on larest label size and legend, if shown
		if (maxLabelWidth > 0) {
			br.x += maxLabelWidth + 5;
			br.width -= maxLabelWidth + 5;
		}
		// With a y legend and narrow labels, move the plot right so the legend text at br.x - 20
		// stays inside the panel.
		if (yLegend && maxLabelWidth < 20) {
			br.x += 20 - maxLabelWidth - 5;
			if (maxLabelWidth == 0)
				br.width -= 40;
		}
		if (xLegend) {
			br.height -= 30;
		}

		// Paint background
		g.setColor(background);
		g.fillRect(br.x, br.y, br.width, br.height);

		// Paint frame
		g2.setPaint(Color.black);
		g2.draw(new Rectangle2D.Float(br.x, br.y, br.width, br.height));

		if (showGrid) {
			paintGrid(g2, br);
		}

		// Now paint features!
		for (TimeLine feature : features) {
			// Draw highlighted features in a second pass so they appear on top of the others.
			if (!feature.highlighted) {
				feature.paint(g2, br, this);
			}
		}

		// Highlighted features get drawn last
		for (TimeLine feature : features) {
			if (feature.highlighted) {
				feature.paint(g2, br, this);
			}
		}
	}

	/**
	 * Draws y grid lines and x ticks
	 * 
	 * @param g2
	 * @param br
	 */
	void paintGrid(Graphics2D g2, Rectangle br) {
		double gridYInterval = 0.0;
		double gridXInterval = 0.2;

		int gridYIntervalPower = 5;
		boolean multOf5 = false;

		// Compute y interval
		double interval = max - min;
		// Choose the largest step of the form 10^p or 5*10^(p-1) that fits at least four times in
		// the range, stepping 10^5, 5*10^4, 10^4, and so on. For a range of 0 to 3, this ends at p
		// = -1 with multOf5 true, so the step is 0.5. If the range is zero or negative the loop
		// never ends.
		while (Math.pow(10, gridYIntervalPower) * (multOf5 ? 5 : 1) * 4 > interval) {
			if (!multOf5) {
				gridYIntervalPower--;
			}
			multOf5 = !multOf5;
		}

		gridYInterval = Math.pow(10, gridYIntervalPower) * (multOf5 ? 5 : 1);
		// The first grid value at or above min that is a whole multiple of the interval. For min =
		// 0.3 and an interval of 0.5 this gives 0.5.
		double firstYVal = Math.ceil(min / gridYInterval) * gridYInterval;

		// The first tick is always drawn at min. After it the loop jumps to firstYVal so later
		// lines fall on round multiples.
		for (double tick = min; tick < max; tick += gridYInterval) {
			// If it's a whole number greater than 0 use round. Otherwise, move
			// decimal def places to the right, then round, then move back
			String legend = tick + "";
			if (gridYIntervalPower >= 0) {
				legend = Math.round(tick) + "";
			} else {
				long increased = Math.round(tick
						* Math.pow(10, -gridYIntervalPower));
				double backDown = increased
						* Math.pow(10, gridYIntervalPower);
				legend = backDown + "";
				// Keep -p digits after the point, which is 1 for p = -1. For example "10.5000000001"
				// is cut to "10.5".
				if (legend.length() > legend.indexOf('.') + 1 - gridYIntervalPower) {
					legend = legend.substring(0, legend.indexOf('.') + 1 - gridYIntervalPower);
				}
			}
			drawYTick(legend, tick, g2, br);

			// After the first tick, continue from the first multiple of the
			// interval
			if (tick == min && min != firstYVal) {
				// Subtract one interval because the loop increment adds it back, so the next tick
				// lands exactly on firstYVal.
				tick = firstYVal - gridYInterval;
			}
		}

		if (gridXInterval != 0) {
			// With gridXInterval 0.2 this draws five ticks at 0, 0.2, 0.4, 0.6 and 0.8 of the
			// width. Each tick is labelled i * gridXTick.
			for (int i = 0; gridXInterval * i < 1; i++) {
				int x = (int) (br.x + br.width * gridXInterval * i);
				g2.drawLine(x, br.y + br.height, x, br.y + br.height + 5);
				if (xLegend) {
					g2.drawString(i * gridXTick + "", x - 10, br.y + br.height
							+ 20);
				}
			}
		}

	}

	void drawYTick(String yPointString, double yPoint, Graphics2D g2,
			Rectangle br) {
		// Map a value linearly so that min sits on the bottom edge and max sits on the top edge.
		int y = (int) (br.y + br.height - (yPoint - min) * br.height
				/ (max - min));
		g2.setPaint(Color.gray);
		g2.drawLine(br.x, y, br.width + br.x, y);
		g2.setPaint(Color.black);
		if (yLegend) {
			g2.drawString(yPointString, br.x - 20, y);
		}
	}
}
