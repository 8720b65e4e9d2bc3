/*
 * Drives menu items of a started KP window and checks search, betweenness, link editing, showing
 * and hiding, styling, redraws, new graphs, magnification and fonts. Most tests open STAFF, a
 * four-node star, as a VNA file. The answers queue holds, in order, the choices that the dialogs
 * opened by each click ask for, and spin sets a spinner dialog.
 */
package edu.calvevio.ikcap.KP;

import static org.junit.Assert.*;

import edu.calvevio.ikcap.KP.graph.KPGraph;
import edu.calvevio.ikcap.KP.graph.KPLink;
import edu.calvevio.ikcap.KP.graph.KPNode;
import edu.calvevio.ikcap.KP.graphics.IColor;

import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class MenuTest extends KPTestCase {
	/** A star: A leads B, C and D. */
	static final String STAFF = "*node data\nID age role\nA 20 boss\nB 30 staff\nC 40 staff\nD 50 staff\n"
		+ "*tie data\nfrom to strength\nA B 1\nA C 1\nA D 1\n";

	/**
	 * The labels go into a sorted set, so failure messages list them in order.
	 */
	Set<String> found(KP kp, String search) {
		kp.searchByCriteria(search);
		Set<String> labels = new TreeSet<String>();
		for (KPNode n : kp.foundNodes) labels.add(n.getLabel());
		return labels;
	}

	@Test public void searchComparators() throws Exception {
		KP kp = start(write("staff.vna", STAFF).getPath());
		// Ages are 20, 30, 40 and 50: >= and <= keep 30 and < drops it, & joins two criteria, and
		// a search with no comparator must find nothing.
		assertEquals(Set.of("B", "C", "D"), found(kp, "age>=30"));
		assertEquals(Set.of("A", "B"), found(kp, "age<=30"));
		assertEquals(Set.of("A"), found(kp, "age<30"));
		assertEquals(Set.of("B", "C", "D"), found(kp, "role!=boss"));
		assertEquals(Set.of("C", "D"), found(kp, "age>30 & role=staff"));
		assertEquals(Set.of(), found(kp, "nobody"));
	}

	@Test public void hubOfAStarHasTheHighestBetweenness() throws Exception {
		KPGraph g = start(write("staff.vna", STAFF).getPath()).kpgp.getGraph();
		// Every path between two leaves of the star runs through A, so A must score above leaf B.
		assertTrue(g.findNode("A").twoBetweenness() > g.findNode("B").twoBetweenness());
	}

	@Test public void structuralLinksComeOneEachWayAndGoWithoutTheOthers() throws Exception {
		// cat and eve share the parents ann and bob, and cat -> eve is a link of the file
		KP kp = start(write("g.kp", "4 p\n10 10 ann\n100 10 bob\n10 100 cat\n100 100 eve\n0011\n0011\n0001\n0000\n").getPath());
		KPGraph g = kp.kpgp.getGraph();
		KPNode cat = g.findNode("cat"), eve = g.findNode("eve");
		// cat then holds two links to eve, its file link and a structural one, and eve holds one
		// back to cat.
		click(kp, "Edit", "Add structural equivalence links");
		assertEquals(2, cat.getChildren().size());
		assertEquals(1, eve.getChildren().size());
		click(kp, "Edit", "remove structural equivalence links");
		assertEquals(1, cat.getChildren().size());
		// Only cat's file link to eve is left, and it has no attribute values.
		assertNull(cat.findChildLink(eve).attValues);
		assertTrue(eve.getChildren().isEmpty());
	}

	@Test public void filterLinksByAnAttributeAndUnfilter() throws Exception {
		KP kp = start(write("t.vna", "*node data\nID\nA\nB\nC\n*tie data\nfrom to kind\nA B work\nA C\n").getPath());
		KPGraph g = kp.kpgp.getGraph();
		KPLink ab = g.findNode("A").findChildLink(g.findNode("B")), ac = g.findNode("A").findChildLink(g.findNode("C"));
		// The answer kind names the attribute: A-B has it and stays shown, A-C lacks it and is
		// hidden, and the answer unfilter shows every link again.
		answers.add("kind");
		click(kp, "Edit", "Filter links");
		assertTrue(ab.showLink());
		assertFalse(ac.showLink());
		answers.add("unfilter");
		click(kp, "Edit", "Filter links");
		assertTrue(ac.showLink());
	}

	@Test public void linkForSharedChildren() throws Exception {
		// B and C both lead D and E
		KP kp = start(write("g.kp", "5 p\n1 1 A\n1 1 B\n1 1 C\n1 1 D\n1 1 E\n01100\n00011\n00011\n00000\n00000\n").getPath());
		KPGraph g = kp.kpgp.getGraph();
		for (KPNode n : g.getNodes()) n.addToCurrentNodeSet();
		click(kp, "Edit", "Add link for shared children");
		// The spinner is set to 2; B and C share the two children D and E and must get a link of
		// strength 2.
		spin(2);
		assertEquals(2, g.findNode("B").findChildLink(g.findNode("C")).strength, 0);
		assertNull(g.findNode("A").findChildLink(g.findNode("D")));
	}

	@Test public void showOnlyAndAddInTheSelectionCountInTheTitle() throws Exception {
		KP kp = start(write("staff.vna", STAFF).getPath());
		KPGraph g = kp.kpgp.getGraph();
		g.findNode("B").addToCurrentNodeSet();
		click(kp, "Display", "Show only current selection");
		// The title counts the shown nodes: B alone gives 1 of 4, and adding C after clearing the
		// selection gives 2.
		assertTrue(kp.getTitle().endsWith("showing 1 of 4 nodes."));
		g.clearCurrentNodeSet();
		g.findNode("C").addToCurrentNodeSet();
		click(kp, "Display", "Add in current selection");
		assertTrue(kp.getTitle().endsWith("showing 2 of 4 nodes."));
	}

	@Test public void nodesToShowFromAFile() throws Exception {
		KP kp = start(write("staff.vna", STAFF).getPath());
		KPGraph g = kp.kpgp.getGraph();
		// Every node is hidden first, so the nodes the file names are the only ones shown.
		click(kp, "Display", "Style", "Hide all nodes");
		// two heading lines, then nodes while the fifth field keeps its first value
		answers.add(write("show.txt", "id\n-\nB x x x 1\nC x x x 1\nD x x x 2\n"));
		click(kp, "Display", "Style", "Select nodes to show from file");
		assertFalse(g.findNode("B").hidden || g.findNode("C").hidden);
		assertTrue(g.findNode("A").hidden && g.findNode("D").hidden);
		// Only B and C come before the fifth field changes from 1, so D stays hidden and the
		// selection holds just B and C.
		assertEquals(Set.of(g.findNode("B"), g.findNode("C")), g.currentNodeSet);
	}

	@Test public void menuItemsRedrawTheGraphWhenDone() throws Exception {
		KP kp = start(write("staff.vna", STAFF).getPath());
		Set<Component> dirty = ConcurrentHashMap.newKeySet();
		// Records each component marked dirty, so the panel must be among them after each click.
		RepaintManager.setCurrentManager(new RepaintManager() {
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {dirty.add(c); super.addDirtyRegion(c, x, y, w, h);}
		});
		try {
			click(kp, "Display", "Style", "Draw nodes");
			// remove clears the record, so the next check sees only the repaint from Filter links.
			assertTrue(dirty.remove(kp.kpgp));
			answers.add("unfilter");
			click(kp, "Edit", "Filter links");
			assertTrue(dirty.contains(kp.kpgp));
		} finally {
			// Setting null puts back a default repaint manager for later tests.
			RepaintManager.setCurrentManager(null);
		}
	}

	KPGraph styled(String item) throws Exception {
		// The answer role groups the star into one boss and three staff.
		KP kp = start(write("staff.vna", STAFF).getPath());
		answers.add("role");
		click(kp, "Display", "Style", item);
		return kp.kpgp.getGraph();
	}

	@Test public void nodeShapesByAnAttribute() throws Exception {
		KPGraph g = styled("Set node shape");
		assertSame(g.findNode("B").getShape(), g.findNode("C").getShape());
		assertSame(g.findNode("B").getShape(), g.findNode("D").getShape());
		assertNotSame(g.findNode("A").getShape(), g.findNode("B").getShape());
	}

	@Test public void nodeOutlinesByAnAttribute() throws Exception {
		KPGraph g = styled("Set node outline color");
		assertSame(g.findNode("B").getOutlineColor(), g.findNode("C").getOutlineColor());
		assertNotSame(g.findNode("A").getOutlineColor(), g.findNode("B").getOutlineColor());
	}

	@Test public void fillColorByANumberThatNeverChanges() throws Exception {
		// Both nodes have age 30, so the attribute's range is zero.
		KP kp = start(write("same.vna", "*node data\nID age\nA 30\nB 30\n*tie data\nfrom to\nA B\n").getPath());
		answers.add("age");
		click(kp, "Display", "Style", "Set node fill color");
		// midway between the black and white ends of the scale
		assertEquals(127, kp.kpgp.getGraph().findNode("A").getFillColor().getRed());
	}

	@Test public void defaultColorsAndShapesComeBack() throws Exception {
		KP kp = start(write("staff.vna", STAFF).getPath());
		// The two role answers go to the fill colour and shape dialogs; the reset must bring every
		// node back to white and OVAL.
		answers.addAll(List.of("role", "role"));
		click(kp, "Display", "Style", "Set node fill color");
		click(kp, "Display", "Style", "Set node shape");
		click(kp, "Display", "Style", "Use default colors and shapes");
		for (KPNode n : kp.kpgp.getGraph().getNodes()) {
			assertSame(IColor.white, n.getFillColor());
			assertSame(KPNode.OVAL, n.getShape());
		}
	}

	@Test public void newGraphDrawsEmptyThenShowsAFoundOrCreatedNode() throws Exception {
		KP kp = start();
		click(kp, "File", "New");
		BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		// Drawing an empty graph must not fail; findOrCreateNodeAuto then makes X, the only node,
		// and highlights it.
		kp.kpgp.drawGraph(image.createGraphics(), 1);
		kp.findOrCreateNodeAuto("X");
		kp.kpgp.drawGraph(image.createGraphics(), 1);
		assertEquals(1, kp.kpgp.getGraph().size());
		assertTrue(kp.kpgp.getGraph().findNode("X").highlighted);
	}

	@Test public void styleChecksStartAsTheGraphIsAndNodesCanGoUnfilled() throws Exception {
		KP kp = start(write("abc.kp", ABC).getPath());
		// Arrows starts checked as the graph shows arrows; the next item turns nodesUseFill off,
		// after which A's fill is the panel's background.
		assertTrue(item(kp, "Display", "Style", "Arrows").isSelected());
		click(kp, "Display", "Style", "Nodes use colors for types");
		KPGraph g = kp.kpgp.getGraph();
		assertFalse(g.nodesUseFill);
		assertSame(kp.kpgp.backgroundColor, g.findNode("A").getFillColor());
		// a link above the whole number below the strongest is drawn too
		KPLink l = g.findNode("A").findChildLink(g.findNode("C"));
		l.strength = g.maxLinkStrengthSeen = 2.5;
		// gfx is cleared, so a value after the draw shows that this draw made it.
		l.gfx = null;
		kp.kpgp.drawGraph(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).createGraphics(), 1);
		assertNotNull(l.gfx);
	}

	@Test public void magnification() throws Exception {
		KP kp = start();
		KPGraph g = kp.kpgp.getGraph();
		// 200% doubles the 800-pixel width set by start() to a preferred 1600, and the spinner's
		// 50 gives 0.5.
		click(kp, "Display", "Magnification", "200%");
		assertEquals(2.0, g.magnification, 0);
		assertEquals(1600, kp.kpgp.getPreferredSize().width);
		click(kp, "Display", "Magnification", "Choose value..");
		spin(50);
		assertEquals(0.5, g.magnification, 0);
	}

	@Test public void defaultNodeFont() throws Exception {
		KP kp = start();
		// The window is shown first; the font dialog is found among visible windows, given Serif
		// at size 20 and confirmed on the event thread.
		show(kp);
		click(kp, "Display", "Style", "Default node font");
		KP.FontChanger changer = null;
		for (Window w : Window.getWindows())
			if (w instanceof KP.FontChanger && w.isVisible()) changer = (KP.FontChanger)w;
		final KP.FontChanger fc = changer;
		SwingUtilities.invokeAndWait(() -> {
			fc.fontList.setSelectedValue("Serif", false);
			fc.sizeField.setText("20");
			fc.actionPerformed(new ActionEvent(fc, 0, "OK"));
		});
		Font f = ((IFontImpl)kp.kpgp.getGraph().defaultFont).font;
		assertEquals("Serif", f.getFamily());
		assertEquals(20, f.getSize());
		// The dialog must be disposed once OK is handled.
		assertFalse(fc.isDisplayable());
		kp.dispose();
	}
}
