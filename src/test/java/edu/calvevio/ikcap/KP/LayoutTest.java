package edu.calvevio.ikcap.KP;

import static org.junit.Assert.*;

import edu.calvevio.ikcap.KP.graph.KPGraph;
import edu.calvevio.ikcap.KP.graph.KPNode;
import edu.calvevio.ikcap.KP.graphics.Point;

import org.junit.Test;

public class LayoutTest extends KPTestCase {
	@Test public void kamadaKawaiPutsLinkedPairsNearerThanUnlinkedOnes() throws Exception {
		// a path, every node on one spot
		KP window = start(write("g.kp", "5 path\n1 1 a\n1 1 b\n1 1 c\n1 1 d\n1 1 e\n01000\n00100\n00010\n00001\n00000\n").getPath());
		click(window, "Display", "Layout", "Kamada Kawai");
		KPGraph g = window.kpgp.getGraph();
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
		for (int i = 0; i < 400 && kp.kpgp.seriesIndex == 0; i++) Thread.sleep(25);
		for (int i = 0; i < 400 && kp.kpgp.seriesIndex == 1; i++) Thread.sleep(25);
		assertEquals(0, kp.kpgp.seriesIndex);
		assertNotEquals(2000, kp.kpgp.graphSeries.get(1).findNode("D").getX());
		kp.dispose();
	}

	@Test public void rotateMovesOnlyTheSelectionToItsOwnPlace() throws Exception {
		KP kp = start(write("abc.kp", ABC).getPath());
		KPGraph g = kp.kpgp.getGraph();
		KPNode a = g.findNode("A"), b = g.findNode("B");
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
