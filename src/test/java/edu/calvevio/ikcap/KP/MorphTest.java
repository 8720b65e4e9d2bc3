/*
 * Tests that drive the Morph and Series menus of a KP window over graph series read from a .kps
 * file, which lists .kp files one per line. Each test writes its files through the KPTestCase
 * helpers, starts a window on them and clicks menu items. For animations it polls the panel's
 * morphing flag until it clears, then checks which graph the panel shows and where nodes sit. The
 * last test instead draws the difference graph once and checks that a link new in the second graph
 * was drawn.
 */
package edu.calvevio.ikcap.KP;

import static org.junit.Assert.*;

import edu.calvevio.ikcap.KP.graph.KPGraph;
import edu.calvevio.ikcap.KP.graph.KPLink;

import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class MorphTest extends KPTestCase {
	/**
	 * Polls up to 400 times at 25 ms, about ten seconds, returning early once morphing clears, and
	 * fails if the morph is still running after that.
	 */
	void waitForMorph(KPGraphPanel p) throws Exception {
		for (int i = 0; i < 400 && p.morphing; i++) Thread.sleep(25);
		assertFalse(p.morphing);
	}

	@Test public void morphEndsOnTheSecondGraphAndLeavesBothAsTheyWere() throws Exception {
		write("one.kp", ABC);
		// the same people elsewhere, with B -> A instead of A -> B
		write("two.kp", "3 people\n300 300 A\n100 100 B\n10 10 C\n002\n101\n000\n");
		KP kp = start(write("s.kps", "one.kp\ntwo.kp\n").getPath());
		KPGraphPanel p = kp.kpgp;
		KPGraph first = p.getGraph(), second = p.graphSeries.get(1);
		// Turns on line fading and extending during the morph, and 20 iterations keep the
		// animation short.
		p.fadeLinesinMorph = p.extendLinesinMorph = true;
		p.morphIters = 20;
		// Morph stays disabled until both the first and the second graph are set.
		assertFalse(item(kp, "Morph", "morph").isEnabled());
		click(kp, "Morph", "set first graph");
		// Moving the slider to one step factor selects series index 1, as the next assertion
		// shows; invokeAndWait runs the change on the event thread and lets it finish before the
		// check.
		SwingUtilities.invokeAndWait(() -> kp.morphSlider.setValue(kp.morphSliderStepFactor));
		assertSame(second, p.getGraph());
		click(kp, "Morph", "set second graph");
		assertTrue(item(kp, "Morph", "morph").isEnabled());
		click(kp, "Morph", "morph");
		assertTrue(p.morphing);
		waitForMorph(p);
		assertSame(second, p.getGraph());
		// The morph ends on the second graph but leaves B at x 200 in the first and 100 in the
		// second.
		assertEquals(200, first.findNode("B").getX());
		assertEquals(100, second.findNode("B").getX());
	}

	@Test public void morphSeriesEndsAtTheLastGraph() throws Exception {
		write("one.kp", ABC);
		write("two.kp", ABC.replace("200 50 B", "300 60 B"));
		write("three.kp", ABC.replace("200 50 B", "400 70 B"));
		KP kp = start(write("s.kps", "one.kp\ntwo.kp\nthree.kp\n").getPath());
		kp.kpgp.morphIters = 3;
		click(kp, "Series", "morph series");
		// Waits until the morph stops and the index reaches the last graph, 2, capped at 400 polls
		// of 25 ms.
		for (int i = 0; i < 400 && (kp.kpgp.morphing || kp.kpgp.seriesIndex < 2); i++) Thread.sleep(25);
		assertFalse(kp.kpgp.morphing);
		assertEquals(2, kp.kpgp.seriesIndex);
		assertEquals(400, kp.kpgp.getGraph().findNode("B").getX());

		// pausing at each time point, the last graph has no segment to morph
		click(kp, "Morph", "pause at each time point");
		click(kp, "Series", "morph series");
		Thread.sleep(200);
		assertFalse(kp.kpgp.morphing);
		assertEquals("Graph 3 of 3", kp.getTitle());
	}

	@Test public void differenceGraphDrawsTheSecondGraphsNewLinks() throws Exception {
		String nodes = "5 p\n10 10 A\n100 10 B\n200 10 C\n300 10 D\n400 10 E\n";
		// Five nodes in a row; the first graph links A to B, B to C and C to D.
		KP kp = start(write("d1.kp", nodes + "01000\n00100\n00010\n00000\n00000\n").getPath());
		click(kp, "Morph", "set first graph");
		// Queued before the click so the open dialog receives this file; d2 drops C to D and adds
		// A to E and D to E.
		answers.add(write("d2.kp", nodes + "01001\n00100\n00000\n00001\n00000\n"));
		answers.add("OK"); // the message that the graph is read
		click(kp, "File", "open");
		KPGraph second = kp.kpgp.getGraph();
		click(kp, "Morph", "set second graph");
		click(kp, "Morph", "Set to difference graph");
		// D has no links in the first graph
		KPLink de = second.findNode("D").findChildLink(second.findNode("E"));
		// Clearing gfx and drawing once shows that the difference graph draws D to E, a link the
		// first graph lacks.
		de.gfx = null;
		kp.kpgp.drawGraph(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).createGraphics(), 1);
		assertNotNull(de.gfx);
	}
}
