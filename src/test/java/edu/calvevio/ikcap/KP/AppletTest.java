/*
 * Checks that a morph saved as an applet page brings both graphs back in the applet and ends on
 * the second graph. The page is written from the panel's morph origin and destination, whose
 * graphs differ only in B's x, 200 against 300. A second page whose first graph file is missing
 * still yields the second graph.
 */
package edu.calvevio.ikcap.KP;

import static org.junit.Assert.*;

import edu.calvevio.ikcap.KP.extra.AppletHost;
import edu.calvevio.ikcap.KP.extra.KPApplet;
import edu.calvevio.ikcap.KP.graph.KPGraph;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AppletTest extends KPTestCase {
	@Test public void savedPageMorphsInTheApplet() throws Exception {
		KP kp = start(write("one.kp", ABC).getPath());
		KPGraphPanel p = kp.kpgp;
		p.setMorphOrigin();
		p.setGraph(new KPJGraph(write("two.kp", ABC.replace("200 50 B", "300 60 B")), p, kp.session, null));
		p.setMorphDestination();
		p.fadeLinesinMorph = true;
		File page = new File(folder.getRoot(), "morph.html");
		p.saveMorphApplet(page);
		String html = Files.readString(page.toPath());
		// The page names its graphs as files beside it, morph-firstGraph.kp and
		// morph-secondGraph.kp, which the next checks read.
		assertTrue(html.contains("<param name=\"firstGraph\" value=\"morph-firstGraph.kp\">"));
		assertTrue(html.contains("<param name=\"fadeLines\""));
		assertEquals(300, new KPJGraph(new File(folder.getRoot(), "morph-secondGraph.kp")).findNode("B").getX());

		KPApplet applet = new KPApplet();
		applet.setStub(new AppletHost(page));
		applet.init();
		assertEquals(200, applet.firstGraph.findNode("B").getX());
		assertEquals(300, applet.secondGraph.findNode("B").getX());
		assertTrue(applet.kpgp.fadeLinesinMorph);
		// Two morph iterations keep the run short; the loop polls every 20 ms, up to about 4
		// seconds, until morphing turns false.
		applet.kpgp.morphIters = 2;
		applet.kpgp.morph(applet.firstGraph, applet.secondGraph);
		for (int i = 0; i < 200 && applet.kpgp.morphing; i++) Thread.sleep(20);
		assertSame(applet.secondGraph, applet.kpgp.getGraph());

		// a first graph that cannot be read leaves the second one in place
		File broken = write("broken.html", html.replace("morph-firstGraph.kp", "missing.kp"));
		applet = new KPApplet();
		applet.setStub(new AppletHost(broken));
		applet.init();
		assertNull(applet.firstGraph);
		assertEquals(300, applet.secondGraph.findNode("B").getX());
	}
}
