package edu.calvevio.ikcap.KP;

import static org.junit.Assert.*;

import edu.calvevio.ikcap.KP.graph.KPGraph;

import org.junit.Test;

public class MorphTest extends KPTestCase {
	void waitForMorph(KPGraphPanel p) throws Exception {
		for (int i = 0; i < 400 && p.morphing; i++) Thread.sleep(25);
		assertFalse(p.morphing);
	}

	@Test public void morphEndsOnTheSecondGraphAndLeavesBothAsTheyWere() throws Exception {
		KP kp = start(write("one.kp", ABC).getPath());
		KPGraphPanel p = kp.kpgp;
		KPGraph first = p.getGraph();
		// the same people elsewhere, with B -> A instead of A -> B
		KPGraph second = new KPJGraph(write("two.kp", "3 people\n300 300 A\n100 100 B\n10 10 C\n002\n101\n000\n"));
		p.fadeLinesinMorph = p.extendLinesinMorph = true;
		p.morphIters = 5;
		p.morph(first, second);
		assertTrue(p.morphing);
		waitForMorph(p);
		assertSame(second, p.getGraph());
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
		for (int i = 0; i < 400 && (kp.kpgp.morphing || kp.kpgp.seriesIndex < 2); i++) Thread.sleep(25);
		assertFalse(kp.kpgp.morphing);
		assertEquals(2, kp.kpgp.seriesIndex);
		assertEquals(400, kp.kpgp.getGraph().findNode("B").getX());
	}
}
