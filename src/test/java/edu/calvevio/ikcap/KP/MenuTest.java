package edu.calvevio.ikcap.KP;

import static org.junit.Assert.*;

import edu.calvevio.ikcap.KP.graph.KPGraph;
import edu.calvevio.ikcap.KP.graph.KPLink;
import edu.calvevio.ikcap.KP.graph.KPNode;

import java.awt.image.BufferedImage;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

import org.junit.Test;

public class MenuTest extends KPTestCase {
	/** A star: A leads B, C and D. */
	static final String STAFF = "*node data\nID age role\nA 20 boss\nB 30 staff\nC 40 staff\nD 50 staff\n"
		+ "*tie data\nfrom to strength\nA B 1\nA C 1\nA D 1\n";

	Set<String> found(KP kp, String search) {
		kp.searchByCriteria(search);
		Set<String> labels = new TreeSet<String>();
		for (KPNode n : kp.foundNodes) labels.add(n.getLabel());
		return labels;
	}

	@Test public void searchComparators() throws Exception {
		KP kp = start(write("staff.vna", STAFF).getPath());
		assertEquals(Set.of("B", "C", "D"), found(kp, "age>=30"));
		assertEquals(Set.of("A", "B"), found(kp, "age<=30"));
		assertEquals(Set.of("A"), found(kp, "age<30"));
		assertEquals(Set.of("B", "C", "D"), found(kp, "role!=boss"));
		assertEquals(Set.of("C", "D"), found(kp, "age>30 & role=staff"));
		assertEquals(Set.of(), found(kp, "nobody"));
	}

	@Test public void hubOfAStarHasTheHighestBetweenness() throws Exception {
		KPGraph g = start(write("staff.vna", STAFF).getPath()).kpgp.getGraph();
		assertTrue(g.findNode("A").twoBetweenness() > g.findNode("B").twoBetweenness());
	}

	@Test public void editStructuralEquivalenceLinks() throws Exception {
		KP kp = start(write("staff.vna", STAFF).getPath());
		KPGraph g = kp.kpgp.getGraph();
		click(kp, "Edit", "Add structural equivalence links");
		assertNotNull(g.findNode("B").findChildLink(g.findNode("C")));
		assertNull(g.findNode("B").findChildLink(g.findNode("B")));
		click(kp, "Edit", "remove structural equivalence links");
		assertNull(g.findNode("B").findChildLink(g.findNode("C")));
		assertNotNull(g.findNode("A").findChildLink(g.findNode("C")));
	}

	@Test public void newGraphDrawsEmptyThenShowsAFoundOrCreatedNode() throws Exception {
		KP kp = start();
		click(kp, "File", "New");
		BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		kp.kpgp.drawGraph(image.createGraphics(), 1);
		kp.findOrCreateNodeAuto("X");
		kp.kpgp.drawGraph(image.createGraphics(), 1);
		assertEquals(1, kp.kpgp.getGraph().size());
		assertTrue(kp.kpgp.getGraph().findNode("X").highlighted);
	}

	@Test public void styleChecksStartAsTheGraphIsAndNodesCanGoUnfilled() throws Exception {
		KP kp = start(write("abc.kp", ABC).getPath());
		JMenu style = (JMenu)((JMenu)kp.mb.getMenu(2)).getMenuComponent(1);
		for (java.awt.Component c : style.getMenuComponents())
			if (c instanceof JCheckBoxMenuItem && ((JCheckBoxMenuItem)c).getText().equals("Arrows"))
				assertTrue(((JCheckBoxMenuItem)c).isSelected());
		click(kp, "Display", "Style", "Nodes use colors for types");
		KPGraph g = kp.kpgp.getGraph();
		assertFalse(g.nodesUseFill);
		assertSame(kp.kpgp.backgroundColor, g.findNode("A").getFillColor());
		// a link above the whole number below the strongest is drawn too
		KPLink l = g.findNode("A").findChildLink(g.findNode("C"));
		l.strength = g.maxLinkStrengthSeen = 2.5;
		l.gfx = null;
		kp.kpgp.drawGraph(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).createGraphics(), 1);
		assertNotNull(l.gfx);
	}
}
