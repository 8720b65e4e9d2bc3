package edu.calvevio.ikcap.KP;

import static org.junit.Assert.*;

import edu.calvevio.ikcap.KP.graph.KPGraph;
import edu.calvevio.ikcap.KP.graph.KPNode;
import edu.calvevio.ikcap.KP.graphics.Point;

import org.junit.Test;

public class LayoutTest extends KPTestCase {
	/** After Kamada Kawai every linked pair is nearer than every unlinked pair. */
	void kamadaKawaiSeparates(String kp) throws Exception {
		KP window = start(write("g.kp", kp).getPath());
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

	@Test public void kamadaKawaiOnAPathAndAStar() throws Exception {
		// every node starts on one spot
		kamadaKawaiSeparates("5 path\n1 1 a\n1 1 b\n1 1 c\n1 1 d\n1 1 e\n01000\n00100\n00010\n00001\n00000\n");
		kamadaKawaiSeparates("6 star\n1 1 h\n1 1 a\n1 1 b\n1 1 c\n1 1 d\n1 1 e\n011111\n000000\n000000\n000000\n000000\n000000\n");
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
