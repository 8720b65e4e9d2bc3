/*
 * Tests of how a KP window starts and what it can output. They cover the default graph shown with
 * no arguments, a .kp file given on the command line, and keys and the slider stepping through a
 * series. Further checks save a scaled PNG image and print to an image page.
 */
package edu.calvevio.ikcap.KP;

import static org.junit.Assert.*;

import edu.calvevio.ikcap.KP.graph.KPGraph;
import edu.calvevio.ikcap.KP.graph.KPNode;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class StartTest extends KPTestCase {
	@Test public void startUpGraphIsShownAsOneComponent() throws Exception {
		KP kp = start();
		KPGraph g = kp.kpgp.getGraph();
		assertEquals(3, g.size());
		assertSame(kp.kpgp, g.panel);
		answers.add("OK");
		click(kp, "Analyze", "count components");
		// asked holds the messages the dialogs showed, here only the component count.
		assertEquals(List.of("Component count: 1"), asked);
	}

	@Test public void opensAKPFileFromTheCommandLine() throws Exception {
		KP kp = start(write("abc.kp", ABC).getPath());
		KPGraph g = kp.kpgp.getGraph();
		assertEquals(3, g.size());
		KPNode b = g.findNode("B");
		assertEquals(200, b.getX());
		assertNotNull(g.findNode("A").findChildLink(b));
		assertEquals(2.0, g.findNode("A").findChildLink(g.findNode("C")).strength, 0);
	}

	void key(KP kp, int code) throws Exception {
		// Dispatched to the root pane rather than a focused component, so the keys work whatever
		// holds the focus.
		KeyEvent e = new KeyEvent(kp.getRootPane(), KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
		SwingUtilities.invokeAndWait(() -> kp.getRootPane().dispatchEvent(e));
	}

	@Test public void keysAndSliderStepThroughTheSeriesWhereverTheFocusIs() throws Exception {
		write("one.kp", ABC);
		write("two.kp", ABC.replace("200 50 B", "300 60 B"));
		KP kp = start(write("s.kps", "one.kp\ntwo.kp\n").getPath());
		show(kp);
		KPGraphPanel p = kp.kpgp;
		key(kp, KeyEvent.VK_RIGHT);
		assertEquals(300, p.getGraph().findNode("B").getX());
		// Space brings the index back to 0, and left from 0 wraps around to the last index, 1.
		key(kp, KeyEvent.VK_SPACE);
		assertEquals(0, p.seriesIndex);
		key(kp, KeyEvent.VK_LEFT);
		assertEquals(1, p.seriesIndex);
		// A slider value of twice the step factor shows the first graph of the series.
		SwingUtilities.invokeAndWait(() -> kp.morphSlider.setValue(2 * kp.morphSliderStepFactor)); // the last stop
		assertSame(p.graphSeries.get(0), p.getGraph());
		key(kp, KeyEvent.VK_ESCAPE);
		// Escape sets the panel's interrupted flag.
		assertTrue(p.interrupted);
		kp.dispose();
	}

	@Test public void savesImagesAndPrints() throws Exception {
		KP kp = start();
		File f = folder.newFile("g.png");
		// A factor of 3 gives 2400 by 1800 pixels, three times 800 by 600.
		kp.kpgp.saveImage(f, "PNG", 3);
		BufferedImage image = ImageIO.read(f);
		assertEquals(2400, image.getWidth());
		assertEquals(1800, image.getHeight());
		assertNotEquals(image.getRGB(0, 0), image.getRGB(3 * 58, 3 * 105)); // inside node K
		BufferedImage page = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
		// Only page index 0 exists, so the graph prints as a single page.
		assertEquals(Printable.PAGE_EXISTS, kp.kpgp.print(page.getGraphics(), new PageFormat(), 0));
		assertEquals(Printable.NO_SUCH_PAGE, kp.kpgp.print(page.getGraphics(), new PageFormat(), 1));
	}
}
