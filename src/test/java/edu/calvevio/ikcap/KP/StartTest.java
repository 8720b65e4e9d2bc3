package edu.calvevio.ikcap.KP;

import static org.junit.Assert.*;

import edu.calvevio.ikcap.KP.graph.KPGraph;
import edu.calvevio.ikcap.KP.graph.KPNode;
import edu.calvevio.ikcap.KP.graphics.Point;

import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class StartTest extends KPTestCase {
	@Test public void startUpGraphIsShownAndRotates() throws Exception {
		KP kp = start();
		KPGraph g = kp.kpgp.getGraph();
		assertEquals(3, g.size());
		assertSame(kp.kpgp, g.panel);
		assertEquals(1, KP.countComponents(g));
		// a half turn sends each node to the point opposite it around the same centre
		Point[] turned = g.rotate(Math.PI, new Point[g.size()]);
		for (int i = 1; i < 3; i++) {
			KPNode first = g.getNodes().get(0), n = g.getNodes().get(i);
			assertEquals(turned[0].x + first.getX(), turned[i].x + n.getX(), 2);
			assertEquals(turned[0].y + first.getY(), turned[i].y + n.getY(), 2);
		}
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

	@Test public void seriesStepsAndWraps() throws Exception {
		write("one.kp", ABC);
		write("two.kp", ABC.replace("200 50 B", "300 60 B"));
		KP kp = start(write("s.kps", "one.kp\ntwo.kp\n").getPath());
		KPGraphPanel p = kp.kpgp;
		assertEquals(2, p.graphSeries.size());
		p.setGraph(1);
		assertEquals(300, p.getGraph().findNode("B").getX());
		p.setNextGraph();
		assertEquals(0, p.seriesIndex);
		p.setGraph(2); // the slider's last stop
		assertSame(p.graphSeries.get(0), p.getGraph());
		p.setPrevGraph();
		assertSame(p.graphSeries.get(1), p.getGraph());
	}

	@Test public void savesImagesAndPrints() throws Exception {
		KP kp = start();
		File f = folder.newFile("g.png");
		kp.kpgp.saveImage(f, "PNG", 3);
		BufferedImage image = ImageIO.read(f);
		assertEquals(2400, image.getWidth());
		assertEquals(1800, image.getHeight());
		assertNotEquals(image.getRGB(0, 0), image.getRGB(3 * 58, 3 * 105)); // inside node K
		BufferedImage page = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
		assertEquals(Printable.PAGE_EXISTS, kp.kpgp.print(page.getGraphics(), new PageFormat(), 0));
		assertEquals(Printable.NO_SUCH_PAGE, kp.kpgp.print(page.getGraphics(), new PageFormat(), 1));
	}
}
