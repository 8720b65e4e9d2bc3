/*
 * Starts KP with a graph and a flow file, checks the flow's value, sources and active links per
 * step, then animates it with a trail. The flow matrix sends 1 from A to B and from B to D. After
 * the animation, both links of that path must keep a bubble colour.
 */
package edu.calvevio.ikcap.KP;

import static org.junit.Assert.*;

import edu.calvevio.ikcap.KP.graph.KPGraph;
import edu.calvevio.ikcap.KP.graph.KPLink;

import org.junit.Test;

public class FlowTest extends KPTestCase {
	@Test public void flowFileGivenAtStartShowsAndAnimatesWithATrail() throws Exception {
		// A sends 1 through B to D
		String flowFile = write("r.flow", "; A B C D\n0 1 0 0\n0 0 0 1\n0 0 0 0\n0 0 0 0\n").getPath();
		KP kp = start(write("r.kp", MouseTest.ROUTES).getPath(), "-flow", flowFile);
		KPGraph g = kp.kpgp.getGraph();
		assertEquals(1.0, g.flow.value, 0);
		KPLink ab = g.findNode("A").findChildLink(g.findNode("B")), bd = g.findNode("B").findChildLink(g.findNode("D"));
		assertEquals(1.0, g.flow.flowValue(bd), 0);
		assertTrue(g.flow.sources.contains(g.findNode("A")));
		assertTrue(g.flow.getActiveLinks(0).isEmpty());
		assertEquals(1, g.flow.getActiveLinks(2).size());
		g.flow.bubbleIterations = 1;
		click(kp, "Simulation", "Animation leaves a trail");
		click(kp, "Simulation", "animate flow");
		// Polls every 20 ms, up to about 4 seconds, until the B->D link has been drawn with a
		// bubble colour.
		for (int i = 0; i < 200 && (bd.gfx == null || bd.gfx.bubbleColor == null); i++) Thread.sleep(20);
		// each link of the path keeps its bubble's colour
		assertNotNull(bd.gfx.bubbleColor);
		assertNotNull(ab.gfx.bubbleColor);
	}
}
