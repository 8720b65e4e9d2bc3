package edu.calvevio.ikcap.KP;

import static org.junit.Assert.*;

import edu.calvevio.ikcap.KP.graph.Flow;
import edu.calvevio.ikcap.KP.graph.KPGraph;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FlowTest extends KPTestCase {
	@Test public void maximumFlowOverTwoRoutesAndItsAnimation() throws Exception {
		KP kp = start(write("r.kp", MouseTest.ROUTES).getPath());
		KPGraph g = kp.kpgp.getGraph();
		List<Integer> steps = new ArrayList<Integer>();
		Flow flow = new Flow(g) {
			public void oncePerAnimationStep(int step) {steps.add(step);}
		};
		g.flow = flow;
		flow.bubbleIterations = 2;
		flow.toggleNodeAsSource(g.findNode("A"));
		flow.toggleNodeAsSink(g.findNode("D"));
		assertEquals(2.0, flow.value, 0);
		assertTrue(flow.getActiveLinks(0).isEmpty());
		kp.kpgp.animateFlowMain(flow);
		assertEquals(List.of(1, 2), steps);
	}

	@Test public void flowFileGivenAtStartShowsAndAnimates() throws Exception {
		// A sends 1 through B to D
		String flowFile = write("r.flow", "; A B C D\n0 1 0 0\n0 0 0 1\n0 0 0 0\n0 0 0 0\n").getPath();
		KP kp = start(write("r.kp", MouseTest.ROUTES).getPath(), "-flow", flowFile);
		KPGraph g = kp.kpgp.getGraph();
		assertEquals(1.0, g.flow.value, 0);
		assertEquals(1.0, g.flow.flowValue(g.findNode("B").findChildLink(g.findNode("D"))), 0);
		assertTrue(g.flow.sources.contains(g.findNode("A")));
		assertEquals(1, g.flow.getActiveLinks(2).size());
		g.flow.bubbleIterations = 1;
		kp.kpgp.animateFlowMain(g.flow);
	}
}
