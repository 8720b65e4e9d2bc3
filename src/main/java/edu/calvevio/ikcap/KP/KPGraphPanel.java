/*
 * Swing panel that paints the first graph of its graphs list, scaled by that graph's
 * magnification, and serves the graph code as its display for text measuring, dialogs, cursors and
 * flow animation. setGraph and the series index choose what is shown. morph and animateFlow run on
 * threads of their own: they change node positions, morphPairs, morphTime or link bubble positions
 * and call repaint, and paintComponent and drawGraph read those values. The interrupted flag stops
 * both loops between frames. Saving and printing reuse drawGraph at other scales, and GraphMouse
 * maps the pointer through the magnification to select nodes, drag them and open their menus.
 */
package edu.calvevio.ikcap.KP;

import edu.calvevio.ikcap.KP.graph.AnnealLayout;
import edu.calvevio.ikcap.KP.graph.DifferenceGraph;
import edu.calvevio.ikcap.KP.graph.Flow;
import edu.calvevio.ikcap.KP.graph.KPGraph;
import edu.calvevio.ikcap.KP.graph.KPLink;
import edu.calvevio.ikcap.KP.graph.KPNode;
import edu.calvevio.ikcap.KP.graph.NodeAction;
import edu.calvevio.ikcap.KP.graphics.IColor;
import edu.calvevio.ikcap.KP.graphics.IDisplay;
import edu.calvevio.ikcap.KP.graphics.IGraphics;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * The drawing surface of one window: it shows the current graph, holds the series, morphs between
 * graphs, animates flow, saves pictures and prints.
 */
public class KPGraphPanel extends JPanel implements IDisplay, Printable {
	static final long serialVersionUID = 0;

	/**
	 * Null when the panel is built for the applet; the uses of it check for null first.
	 */
	KP kp = null;
	/**
	 * Only the first element is shown; setGraph replaces the whole list with one holding the new
	 * graph, or with an empty list for null.
	 */
	public LinkedList<KPGraph> graphs = new LinkedList<KPGraph>();
	public List<KPGraph> graphSeries = new ArrayList<KPGraph>();
	/**
	 * Position of the shown graph in graphSeries; setGraph(int) keeps it in range by wrapping.
	 */
	public int seriesIndex = 0;
	public boolean interrupted = false;
	public IColor backgroundColor;

	public boolean morphing = false;
	public KPGraph morphOrigin = null, morphDestination = null;
	/**
	 * morph draws frames 0 to morphIters, so 30 gives 31 frames, each followed by a pause of
	 * morphFramePause milliseconds.
	 */
	public int morphIters = 30;
	public int morphFramePause = 30;
	public boolean fadeLinesinMorph = false, extendLinesinMorph = false, continuousMorphing = false,
		randomMorphSettings = false, cycleMorphSettings = false;
	public boolean showEnergyChange = false;

	// the morph being drawn: its node pairs and how far it has gone, from 0 to 1
	DifferenceGraph morphPairs = null;
	double morphTime = 0;
	/**
	 * Put back by restoreCursor; if saveCursor has not run, it is null and the panel takes its
	 * parent's cursor.
	 */
	Cursor savedCursor = null;

	public KPGraphPanel(KP kp) {
		// the applet builds its panel before anything has installed the AWT implementations
		if (IColor.impl == null) KP.setAWTImpls();
		this.kp = kp;
		setBackground(Color.white);
		backgroundColor = IColor.white;
		setPreferredSize(new Dimension(800, 600));
		MouseAdapter mouse = new GraphMouse();
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	public KPGraphPanel(boolean applet) {
		this((KP)null);
	}

	/**
	 * A new panel that carries over the whole state of the old one, and points its graphs at
	 * itself.
	 */
	public KPGraphPanel(KP kp, KPGraphPanel old) {
		this(kp);
		// The lists are shared with the old panel, not copied, so changes made through either
		// panel show in both.
		graphs = old.graphs;
		graphSeries = old.graphSeries;
		seriesIndex = old.seriesIndex;
		interrupted = old.interrupted;
		morphing = old.morphing;
		morphOrigin = old.morphOrigin;
		morphDestination = old.morphDestination;
		morphIters = old.morphIters;
		morphFramePause = old.morphFramePause;
		fadeLinesinMorph = old.fadeLinesinMorph;
		extendLinesinMorph = old.extendLinesinMorph;
		continuousMorphing = old.continuousMorphing;
		randomMorphSettings = old.randomMorphSettings;
		cycleMorphSettings = old.cycleMorphSettings;
		showEnergyChange = old.showEnergyChange;
		// Every graph the panel may draw is pointed at this panel, so its repaints and
		// measurements come here; morph ends may be null and are skipped.
		List<KPGraph> held = new ArrayList<KPGraph>(graphs);
		held.addAll(graphSeries);
		held.add(morphOrigin);
		held.add(morphDestination);
		for (KPGraph g : held)
			if (g != null) g.setPanel(this);
	}

	public KPGraph getGraph() {
		return graphs.isEmpty() ? null : graphs.getFirst();
	}

	/**
	 * Makes g the only shown graph: it points g at this panel, gives g the window's session if g
	 * has none, refreshes g's drawing data and sizes the panel to it; null leaves nothing shown.
	 * seriesIndex follows g only when g is in the series, so showing an outside graph keeps the
	 * slider's place.
	 */
	public void setGraph(KPGraph g) {
		LinkedList<KPGraph> newGraphs = new LinkedList<KPGraph>();
		if (g != null) {
			g.setPanel(this);
			if (g.session == null && kp != null) g.session = kp.session;
			g.updateGraphics();
			newGraphs.add(g);
			if (graphSeries.indexOf(g) > -1) seriesIndex = graphSeries.indexOf(g);
			resizePanel(g);
		}
		graphs = newGraphs;
		repaint();
	}

	/** Shows graph i of the series; the slider's last stop wraps to the first graph. */
	public void setGraph(int i) {
		if (graphSeries.isEmpty()) return;
		// Wraps by one step either way: with five graphs, -1 gives (-1 + 5) % 5 = 4 and 5 gives 10
		// % 5 = 0.
		seriesIndex = (i + graphSeries.size()) % graphSeries.size();
		setGraph(graphSeries.get(seriesIndex));
		// setGraph(KPGraph) does not move the slider, so it is moved to the matching stop here.
		if (kp != null) kp.morphSlider.setValue(seriesIndex * kp.morphSliderStepFactor);
	}

	public void setNextGraph() {
		setGraph(seriesIndex + 1);
	}

	public void setPrevGraph() {
		setGraph(seriesIndex - 1);
	}

	public void setMagnification(KPGraph g, double m) {
		g.magnification = m;
		resizePanel(g);
	}

	/**
	 * Sizes the panel to hold every node with a 20 pixel margin, never below 800 by 600, then
	 * scales by the magnification. A node at x 900 with width 50 gives a width of 970, or 1940 at
	 * magnification 2. A magnification of zero or less counts as 1.
	 */
	public void resizePanel(KPGraph g) {
		int w = 800, h = 600;
		if (g.getNodes() != null)
			for (KPNode n : g.getNodes()) {
				w = Math.max(w, n.getX() + n.getWidth() + 20);
				h = Math.max(h, n.getY() + n.getHeight() + 20);
			}
		double m = g.magnification > 0 ? g.magnification : 1;
		setPreferredSize(new Dimension((int)(w * m), (int)(h * m)));
		revalidate();
	}

	public void refresh() {
		repaint();
	}

	public void refresh(int x, int y, int width, int height) {
		KPGraph g = getGraph();
		double m = g == null ? 1 : g.magnification;
		// The region is given in graph coordinates and is scaled to panel pixels; ceil keeps
		// partly covered pixels, so x 10 and width 5 at magnification 1.5 repaint from 15 for 8
		// pixels.
		repaint((int)(x * m), (int)(y * m), (int)Math.ceil(width * m), (int)Math.ceil(height * m));
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		KPGraph graph = getGraph();
		// create gives drawGraph a copy, so its scale and hints do not carry over to the rest of
		// the painting.
		if (graph != null) drawGraph((Graphics2D)g.create(), graph.magnification);
	}

	/** Draws the current graph, or the morph in progress, at the given scale. */
	void drawGraph(Graphics2D g2, double scale) {
		KPGraph graph = getGraph();
		if (graph == null || graph.getNodes() == null || scale <= 0) return;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The clip is read after scaling, so it is in graph coordinates when it is passed as the
		// area to draw.
		g2.scale(scale, scale);
		Rectangle clip = g2.getClipBounds();
		IShapeImpl shape = clip == null ? null : new IShapeImpl(clip);
		IGraphicsImpl gi = new IGraphicsImpl(g2);
		// Read once, since the morph thread may set the field to null while this draws.
		DifferenceGraph pairs = morphPairs;
		if (pairs == null) {
			graph.draw(gi, shape);
			return;
		}
		double t = morphTime;
		// A link of the first graph stays fully shown when the second graph has it too, and fades
		// out otherwise; links that only the second graph has fade in.
		for (KPNode n : pairs.first.getShownNodes())
			if (n.getShownChildren() != null)
				for (KPLink l : n.getShownChildren())
					drawMorphLink(g2, gi, l, pairs.getSecond(l) != null ? 1 : 1 - t);
		for (KPNode n : pairs.second.getShownNodes())
			if (n.getShownChildren() != null)
				for (KPLink l : n.getShownChildren())
					if (pairs.getFirst(l) == null) drawMorphLink(g2, gi, l, t);
		// nodes that only one graph has switch at the midway point
		for (KPNode n : pairs.first.getShownNodes())
			if (pairs.getSecond(n) != null || t < 0.5) n.draw(gi);
		// The second graph adds only its unshared nodes; shared ones were drawn from the first
		// graph, since morph keeps each counterpart on its partner's place.
		if (t >= 0.5)
			for (KPNode n : pairs.second.getShownNodes())
				if (pairs.getFirst(n) == null) n.draw(gi);
	}

	/**
	 * Draws a link of a morph that is shown for the given share: faded to it, shortened to it,
	 * or, with neither, shown while the share is at least a half.
	 */
	void drawMorphLink(Graphics2D g2, IGraphicsImpl gi, KPLink l, double share) {
		// With neither option a link is just on or off: share 0.3 hides it and share 0.7 draws it
		// whole.
		if (share < 0.5 && !fadeLinesinMorph && !extendLinesinMorph) return;
		Composite composite = g2.getComposite();
		double proportion = l.graph.defaultLineLengthProportion;
		if (share < 1 && fadeLinesinMorph)
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)Math.max(share, 0)));
		if (share < 1 && extendLinesinMorph)
			l.graph.defaultLineLengthProportion = Math.max(share, 0.001);
		l.updateGraphics();
		l.draw(gi, l.graph, false);
		// The proportion is put back and the link's drawing data rebuilt, so later normal draws of
		// the graph are not left shortened.
		l.graph.defaultLineLengthProportion = proportion;
		l.updateGraphics();
		g2.setComposite(composite);
	}

	// ----------------------------------------------------------------------------------
	// IDisplay

	public double getWidth(String label, Object font) {
		if (label == null) return 0;
		// Text in a font not made by IFontImpl is measured in the panel's own font.
		Font f = font instanceof IFontImpl ? ((IFontImpl)font).font : getFont();
		return getFontMetrics(f).getStringBounds(label, null).getWidth();
	}

	public void errorMessage(String title, Object detail) {
		JOptionPane.showMessageDialog(this, detail, title, JOptionPane.ERROR_MESSAGE);
	}

	public void saveCursor() {
		savedCursor = getCursor();
	}

	public void setWaitCursor() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void restoreCursor() {
		setCursor(savedCursor);
	}

	public void setTitle(String title) {
		if (kp != null) kp.setTitle(title);
	}

	public Object chooseItem(String prompt, Object[] items) {
		// Returns the chosen item, or null if the dialog is cancelled; the first item is
		// preselected.
		return JOptionPane.showInputDialog(this, prompt, prompt, JOptionPane.QUESTION_MESSAGE, null,
			items, items.length > 0 ? items[0] : null);
	}

	/** A short anneal that moves only the given nodes. */
	public void jiggleSet(Collection<KPNode> nodes) {
		// Uses the window's short annealer when there is one, otherwise a fresh one that is given
		// a random source.
		AnnealLayout al = kp != null ? kp.shortAl : new AnnealLayout();
		if (al.rand == null) al.rand = new IRandomImpl();
		al.moveableNodes = new ArrayList<KPNode>(nodes);
		al.justJiggle = true;
		al.layout(getGraph());
		// Cleared so that later layouts by the same annealer are not limited to this set.
		al.moveableNodes = null;
	}

	public IColor getBackgroundColor() {
		return backgroundColor;
	}

	public List<KPGraph> getGraphSeries() {
		return graphSeries;
	}

	public void addObject(Object nObj) {
	}

	public IGraphics getIGraphics() {
		Graphics g = getGraphics();
		// getGraphics gives null before the panel is shown, so a 1 by 1 image supplies a context
		// that can still measure text.
		if (g == null) g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics();
		KPGraph graph = getGraph();
		// Scaled as paintComponent is, so whatever is drawn through it lands where the painted
		// graph is.
		if (graph != null && graph.magnification > 0)
			((Graphics2D)g).scale(graph.magnification, graph.magnification);
		return new IGraphicsImpl(g);
	}

	public void animateFlow(final Flow flow) {
		interrupted = false;
		// The animation runs off the event thread, so repaints can be painted during its pauses.
		new Thread() {
			public void run() {animateFlowMain(flow);}
		}.start();
	}

	/**
	 * Runs the flow's steps from 1: at each step the bubbles move along the step's links, then
	 * the trails are kept or cleared; again from the start while the flow repeats.
	 */
	public void animateFlowMain(Flow flow) {
		HashSet<KPLink> allLinks = flow.getAllFlowLinks();
		do {
			// Steps start at 1 and go on until the flow ends them or the panel is interrupted;
			// when skipStepsWithNoFlow is set, a step with no active links is skipped without a
			// pause.
			for (int step = 1; !flow.terminateAtStep(step) && !interrupted; step++) {
				flow.step = step;
				flow.oncePerAnimationStep(step);
				HashSet<KPLink> links = flow.getActiveLinks(step);
				if (links.isEmpty() && flow.skipStepsWithNoFlow) continue;
				List<IColor> oldChildColors = new ArrayList<IColor>(), oldParentColors = new ArrayList<IColor>();
				// The colour lists are filled here and handed back to deBriefActiveLinks at the
				// end of the step.
				flow.prepareActiveLinks(links, oldChildColors, oldParentColors);
				for (int i = 0; i <= flow.bubbleIterations && !interrupted; i++) {
					// Bubbles move in bubbleIterations + 1 frames from 0 to 1: with 4 iterations
					// they stand at 0, 0.25, 0.5, 0.75 and 1, and each pause is a quarter of
					// targetAnimationTimePerLink; Math.max keeps that division away from zero.
					for (KPLink l : links) l.gfx.bubblePosition = (double)i / flow.bubbleIterations;
					repaint();
					pause(flow.targetAnimationTimePerLink / Math.max(flow.bubbleIterations, 1));
				}
				flow.trackTrails(allLinks, links);
				flow.deBriefActiveLinks(links, oldChildColors, oldParentColors);
			}
		} while (flow.animationRepeats && !interrupted);
		// A last repaint shows the state after the final step or the interruption.
		repaint();
	}

	void pause(long ms) {
		// An interrupted sleep stops the running animation or morph through the flag rather than
		// by throwing.
		try {Thread.sleep(ms);} catch (InterruptedException e) {interrupted = true;}
	}

	// ----------------------------------------------------------------------------------
	// Morphing

	public void setMorphOrigin() {
		morphOrigin = getGraph();
	}

	public void setMorphDestination() {
		morphDestination = getGraph();
	}

	public void morph() {
		morph(morphOrigin, morphDestination);
	}

	/**
	 * Moves the nodes that the two graphs share from their places in one to those in the other,
	 * on a thread of its own; it ends showing the second graph, with both graphs as they were.
	 */
	public void morph(final KPGraph from, final KPGraph to) {
		// Set before the thread starts, so callers see the morph as running at once; it is cleared
		// only when the thread ends.
		morphing = true;
		new Thread() {
			public void run() {
				from.setPanel(KPGraphPanel.this);
				to.setPanel(KPGraphPanel.this);
				DifferenceGraph pairs = new DifferenceGraph(from, to);
				// Only nodes with a counterpart in the second graph move; the places of both are
				// kept so they can be put back at the end.
				HashMap<KPNode, int[]> start = new HashMap<KPNode, int[]>(), end = new HashMap<KPNode, int[]>();
				for (KPNode n : from.getNodes()) {
					KPNode m = pairs.getSecond(n);
					if (m != null) {
						start.put(n, new int[] {n.getX(), n.getY()});
						end.put(m, new int[] {m.getX(), m.getY()});
					}
				}
				try {
					morphPairs = pairs;
					for (int k = 0; k <= morphIters && !interrupted; k++) {
						morphTime = (double)k / morphIters;
						for (KPNode n : start.keySet()) {
							KPNode m = pairs.getSecond(n);
							int[] a = start.get(n), b = end.get(m);
							// Straight path from the node's place in the first graph to its
							// counterpart's place in the second: from (0, 0) to (100, 50) with 30
							// iterations, frame 15 has morphTime 0.5 and puts the node at (50,
							// 25). The counterpart is then set to the same place.
							n.setPosition((int)Math.round((1 - morphTime) * a[0] + morphTime * b[0]),
								(int)Math.round((1 - morphTime) * a[1] + morphTime * b[1]));
							m.setPosition(n.getX(), n.getY());
						}
						repaint();
						pause(morphFramePause);
					}
				} finally {
					// Whether the loop finishes or is interrupted, drawing returns to a single
					// graph, both graphs get their own positions back and the second graph is
					// shown.
					morphPairs = null;
					for (KPNode n : start.keySet()) n.setPosition(start.get(n)[0], start.get(n)[1]);
					for (KPNode m : end.keySet()) m.setPosition(end.get(m)[0], end.get(m)[1]);
					setGraph(to);
					morphing = false;
				}
			}
		}.start();
	}

	// ----------------------------------------------------------------------------------
	// Saving and printing

	/** The panel's size, or the size it asks for before it is laid out. */
	Dimension drawingSize() {
		// getWidth is 0 until the panel has been laid out.
		return getWidth() > 0 ? getSize() : getPreferredSize();
	}

	public void saveImage(File f, String type, int scale) {
		Dimension size = drawingSize();
		int w = size.width, h = size.height;
		// JPEG gets an image without alpha; other types keep the alpha channel.
		BufferedImage image = new BufferedImage(w * scale, h * scale,
			type.equalsIgnoreCase("jpeg") ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = image.createGraphics();
		// The background is painted first, so areas with no shape keep the panel's colour instead
		// of being transparent.
		g2.setColor(getBackground());
		g2.fillRect(0, 0, w * scale, h * scale);
		KPGraph graph = getGraph();
		// The panel size already includes the magnification, so the image is scale times larger
		// and the drawing scale is scale times the magnification: at scale 2, an 800 by 600 panel
		// gives a 1600 by 1200 image.
		if (graph != null) drawGraph(g2, scale * graph.magnification);
		g2.dispose();
		try {
			ImageIO.write(image, type, f);
		} catch (IOException e) {
			errorMessage("Cannot save image", e.toString());
		}
	}

	/** The graph as a Windows Metafile the size of the panel. */
	public void saveWMF(File f) {
		KPGraph graph = getGraph();
		double m = graph.magnification > 0 ? graph.magnification : 1;
		// The graph draws in unmagnified coordinates, so the panel size is divided back by the
		// magnification.
		WMFGraphics wmf = new WMFGraphics((int)(drawingSize().width / m), (int)(drawingSize().height / m));
		graph.draw(wmf, null);
		try {
			wmf.write(f);
		} catch (IOException e) {
			errorMessage("Cannot save WMF", e.toString());
		}
	}

	/**
	 * Writes a page that shows KPApplet morphing between the morph's ends, or else the current
	 * graph and the next of the series, each saved as a KP file beside the page.
	 */
	public void saveMorphApplet(File page) {
		KPGraph first = morphOrigin != null ? morphOrigin : getGraph(), second = morphDestination;
		// With no morph destination, the next graph of the series is used, wrapping to the first
		// after the last.
		if (second == null && !graphSeries.isEmpty()) second = graphSeries.get((seriesIndex + 1) % graphSeries.size());
		// Strips the last extension: "morph.html" gives the base "morph" and the files
		// "morph-firstGraph.kp" and "morph-secondGraph.kp" in the page's folder.
		String base = page.getName().replaceFirst("\\.[^.]*$", "");
		try {
			PrintStream html = new PrintStream(page);
			html.println("<html><body>");
			html.println("<applet code=\"edu.calvevio.ikcap.KP.extra.KPApplet\" archive=\"KP.jar\" width=\""
				+ getWidth() + "\" height=\"" + (getHeight() + 40) + "\">");
			String[] names = {"firstGraph", "secondGraph"};
			KPGraph[] ends = {first, second};
			for (int i = 0; i < 2; i++)
				if (ends[i] != null) {
					// The cast on the next line requires each end to be a KPJGraph.
					File graphFile = new File(page.getParentFile(), base + "-" + names[i] + ".kp");
					((KPJGraph)ends[i]).saveKP(graphFile);
					html.println("<param name=\"" + names[i] + "\" value=\"" + graphFile.getName() + "\">");
				}
			// Only the line options that are on are written as parameters.
			if (fadeLinesinMorph) html.println("<param name=\"fadeLines\" value=\"true\">");
			if (extendLinesinMorph) html.println("<param name=\"extendLines\" value=\"true\">");
			html.println("</applet>");
			html.println("</body></html>");
			html.close();
		} catch (IOException e) {
			errorMessage("Cannot save morph applet", e.toString());
		}
	}

	/** Page 0 is the graph, scaled to the printable area. */
	public int print(Graphics g, PageFormat pf, int page) {
		KPGraph graph = getGraph();
		if (page > 0 || graph == null) return NO_SUCH_PAGE;
		Graphics2D g2 = (Graphics2D)g;
		g2.translate(pf.getImageableX(), pf.getImageableY());
		Dimension size = drawingSize();
		int w = size.width, h = size.height;
		// Fits the panel to the printable area and keeps its shape, because the smaller ratio is
		// used. A 468 by 648 area and an 800 by 600 panel give 0.585. That ratio is multiplied by
		// the magnification, since the panel size already includes it and drawGraph scales graph
		// coordinates.
		drawGraph(g2, Math.min(pf.getImageableWidth() / w, pf.getImageableHeight() / h) * graph.magnification);
		return PAGE_EXISTS;
	}

	// ----------------------------------------------------------------------------------
	// Mouse

	/** The shown node under a point of the panel, or null. */
	KPNode nodeAt(KPGraph graph, int x, int y) {
		if (graph == null || graph.getShownNodes() == null || graph.magnification <= 0) return null;
		// The point is turned into graph coordinates and tested as a 1 by 1 square; where nodes
		// overlap, the first in shown order is picked.
		IShapeImpl spot = new IShapeImpl(new Rectangle((int)(x / graph.magnification), (int)(y / graph.magnification), 1, 1));
		for (KPNode n : graph.getShownNodes())
			if (!n.hidden && n.intersects(spot)) return n;
		return null;
	}

	/**
	 * A click selects the node under it, or clears the selection; a drag moves the node; a right
	 * click opens the node's menu.
	 */
	class GraphMouse extends MouseAdapter {
		KPNode dragged = null;
		/**
		 * Grab offset in graph coordinates, so a dragged node keeps its place under the pointer
		 * instead of jumping to it.
		 */
		int dx, dy;

		public void mousePressed(MouseEvent e) {
			KPGraph graph = getGraph();
			KPNode node = nodeAt(graph, e.getX(), e.getY());
			dragged = null;
			// A right click on a node opens its menu and leaves the selection alone; a right click
			// on empty space falls through and clears the selection.
			if (node != null && SwingUtilities.isRightMouseButton(e)) {
				nodeMenu(graph, node).show(KPGraphPanel.this, e.getX(), e.getY());
				return;
			}
			if (graph == null) return;
			graph.clearCurrentNodeSet();
			if (node != null) {
				node.addToCurrentNodeSet();
				// Listeners run only when a node is selected, not when the selection is just
				// cleared.
				if (kp != null)
					for (Runnable listener : kp.selectNodeListeners) listener.run();
				dragged = node;
				dx = (int)(e.getX() / graph.magnification) - node.getX();
				dy = (int)(e.getY() / graph.magnification) - node.getY();
			}
			repaint();
		}

		public void mouseDragged(MouseEvent e) {
			KPGraph graph = getGraph();
			if (dragged == null || graph == null) return;
			int x = (int)(e.getX() / graph.magnification) - dx, y = (int)(e.getY() / graph.magnification) - dy;
			// The energy change of moving the node to the new place is shown in the title before
			// the move is made.
			if (showEnergyChange) {
				AnnealLayout al = kp != null ? kp.anneal : new AnnealLayout();
				al.graph = graph;
				List<KPNode> shown = new ArrayList<KPNode>(graph.getShownNodes());
				setTitle("Energy change " + al.energyChange(shown, shown.size(), dragged, x, y));
			}
			dragged.setPosition(x, y);
			repaint();
		}
	}

	/** The operations on one node. */
	JPopupMenu nodeMenu(final KPGraph graph, final KPNode node) {
		JPopupMenu menu = new JPopupMenu(node.getLabel());
		menu.add("Select its component").addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {graph.selectOnlyComponent(node); repaint();}});
		menu.add("Select its neighbourhood..").addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String depth = JOptionPane.showInputDialog(KPGraphPanel.this, "Depth of the neighbourhood", "1");
				// Cancel leaves the selection as it is; the entered text must parse as an integer.
				if (depth != null) graph.selectOnlyNeighborhood(node, Integer.parseInt(depth.trim()));
				repaint();
			}});
		menu.add("Select by path..").addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				graph.selectDefinedNeighborhood(JOptionPane.showInputDialog(KPGraphPanel.this, "Path, such as focal.children+focal.parents"), node);
				repaint();
			}});
		menu.add(node.fixed ? "Unfix its position" : "Fix its position").addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {node.fixed = !node.fixed;}});
		final Flow flow = graph.flow;
		if (flow != null) {
			menu.add("Toggle as source").addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {flow.toggleNodeAsSource(node);}});
			menu.add("Toggle as sink").addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {flow.toggleNodeAsSink(node);}});
			menu.add("Toggle as blocked").addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {flow.toggleNodeAsBlocked(node);}});
		}
		if (kp != null && graphSeries.size() > 1)
			menu.add("Plot a feature over the series..").addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					NodeAction action = graph.featureMap.chooseNodeAction(KPGraphPanel.this, "Feature to plot");
					// Counterparts are matched by node id, and graphs without that id are left
					// out, so the plot may have fewer points than the series has graphs.
					List<KPNode> counterparts = new ArrayList<KPNode>();
					for (KPGraph g : graphSeries)
						if (g.findNode(node.getId()) != null) counterparts.add(g.findNode(node.getId()));
					if (action != null) kp.kptp.addFeature(action, counterparts.toArray(new KPNode[0]));
				}});
		return menu;
	}

	public File askForFile(String prompt) {
		if (kp != null) return kp.askForFile(prompt);
		JFileChooser jfc = new JFileChooser();
		jfc.setDialogTitle(prompt);
		return jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION ? jfc.getSelectedFile() : null;
	}
}
