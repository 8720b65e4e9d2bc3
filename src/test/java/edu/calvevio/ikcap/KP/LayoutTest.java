/*
 * Checks the layout menu items, the anneal settings frame, the generic settings frame and rotation
 * of a selection. Graphs are opened through start() and driven with click, spin and settings from
 * KPTestCase. Each test checks node places or fields after the action it triggers.
 */
package edu.calvevio.ikcap.KP;

import static org.junit.Assert.*;

import edu.calvevio.ikcap.KP.graph.KPGraph;
import edu.calvevio.ikcap.KP.graph.KPNode;
import edu.calvevio.ikcap.KP.graphics.Point;

import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class LayoutTest extends KPTestCase {
	@Test public void kamadaKawaiPutsLinkedPairsNearerThanUnlinkedOnes() throws Exception {
		// a path, every node on one spot
		KP window = start(write("g.kp", "5 path\n1 1 a\n1 1 b\n1 1 c\n1 1 d\n1 1 e\n01000\n00100\n00010\n00001\n00000\n").getPath());
		click(window, "Display", "Layout", "Kamada Kawai");
		KPGraph g = window.kpgp.getGraph();
		// linked keeps the longest distance of a linked pair and unlinked the shortest of an
		// unlinked pair, so the assertion holds only if every linked pair is nearer than every
		// unlinked one.
		double linked = 0, unlinked = Double.MAX_VALUE;
		for (KPNode a : g.getNodes())
			for (KPNode b : g.getNodes())
				if (a != b) {
					double d = Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
					if (a.findChildLink(b) != null || b.findChildLink(a) != null) linked = Math.max(linked, d);
					else unlinked = Math.min(unlinked, d);
				}
		assertTrue(linked + " < " + unlinked, linked < unlinked);
	}

	@Test public void annealSeriesLaysOutEveryGraphAndComesBack() throws Exception {
		write("one.kp", ABC);
		// D is only in the second graph, far from the others
		write("two.kp", "4 p\n10 10 A\n200 50 B\n100 300 C\n2000 2000 D\n0120\n0010\n0001\n0000\n");
		KP kp = start(write("s.kps", "one.kp\ntwo.kp\n").getPath());
		show(kp);
		click(kp, "Series", "Anneal Series");
		// Waits up to 10 seconds for the series to reach the second graph, then up to 10 more for
		// it to come back to the first.
		for (int i = 0; i < 400 && kp.kpgp.seriesIndex == 0; i++) Thread.sleep(25);
		for (int i = 0; i < 400 && kp.kpgp.seriesIndex == 1; i++) Thread.sleep(25);
		assertEquals(0, kp.kpgp.seriesIndex);
		// D started at 2000 2000; a new x shows that the second graph was laid out too.
		assertNotEquals(2000, kp.kpgp.graphSeries.get(1).findNode("D").getX());
		kp.dispose();
	}

	@Test public void annealSettingsWithAnXAxisFeatureOfNoSpread() throws Exception {
		KP kp = start(write("same.vna", "*node data\nID age role\nA 30 boss\nB 30 staff\n*tie data\nfrom to\nA B\n").getPath());
		KPGraph g = kp.kpgp.getGraph();
		click(kp, "Display", "Layout", "Anneal settings");
		// no number at all, then one number for every node: one band either way
		settings("Anneal settings", "Apply", null, null, null, null, null, null, "0.01", "role");
		assertEquals(1, g.numIntervals);
		g.numIntervals = 0;
		settings("Anneal settings", "Apply", null, null, null, null, null, null, null, "age");
		assertEquals(1, g.numIntervals);
		assertFalse(kp.anneal.annealing);
	}

	/** Fields of the kinds that a settings frame can show. */
	public static class Settings {
		/**
		 * The map starts as a=1; typing 2 must replace the value with the String 2.
		 */
		public HashMap<String, Object> weights = new HashMap<String, Object>(Map.of("a", 1));
		public long count;
		public Double ratio;
	}

	@Test public void settingsFrameWritesMapsAndOtherNumbers() throws Exception {
		Settings target = new Settings();
		SwingUtilities.invokeAndWait(() -> new SettingsFrame().settings(target,
			new String[] {"Weights", "weights", "Count", "count", "Ratio", "ratio"}, "Some settings"));
		// The three texts fill the Weights, Count and Ratio fields in order.
		settings("Some settings", "OK", "2", "7", "0.5");
		assertEquals(Map.of("a", "2"), target.weights);
		assertEquals(7, target.count);
		assertEquals(0.5, target.ratio, 0);
	}

	@Test public void rotateMovesOnlyTheSelectionToItsOwnPlace() throws Exception {
		KP kp = start(write("abc.kp", ABC).getPath());
		KPGraph g = kp.kpgp.getGraph();
		KPNode a = g.findNode("A"), b = g.findNode("B");
		// The expected place of B, node index 1, after a half-turn of the whole graph, which the
		// spinner's 180 asks for.
		Point expected = g.rotate(Math.PI, new Point[3])[1];
		int ax = a.getX(), ay = a.getY();
		b.addToCurrentNodeSet();
		click(kp, "Display", "Rotate..");
		spin(180);
		assertEquals(expected.x, b.getX(), 1);
		assertEquals(expected.y, b.getY(), 1);
		assertEquals(ax, a.getX());
		assertEquals(ay, a.getY());
	}
}
