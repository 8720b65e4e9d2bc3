/*
 * Tests of the time panel, kptp, which plots features of each graph in a series along a timeline.
 * A GraphAction feature gives per-graph change counts, and link streams give one LinkTimeLine per
 * source node, holding a colour for each matching link in each graph. Painting checks that the
 * plot frame is placed in the panel's own coordinates, and a subclass records the y-axis legends
 * that the grid draws.
 */
package edu.calvevio.ikcap.KP;

import static org.junit.Assert.*;

import edu.calvevio.ikcap.KP.graph.GraphAction;
import edu.calvevio.ikcap.KP.graph.KPNode;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TimelineTest extends KPTestCase {
	/** A -> B -> C, then A -> B and A -> C twice; at last D joins, with D -> A. */
	KP series() throws Exception {
		// Rows list each node's outgoing links: graph 1 has A to B and B to C, graph 2 A to B and
		// A to C, and graph 3 adds D with D to A.
		write("1.kp", "3 p\n10 10 A\n100 10 B\n10 100 C\n010\n001\n000\n");
		write("2.kp", "3 p\n10 10 A\n100 10 B\n10 100 C\n011\n000\n000\n");
		write("3.kp", "4 p\n10 10 A\n100 10 B\n10 100 C\n50 50 D\n0110\n0000\n0000\n1000\n");
		return start(write("s.kps", "1.kp\n2.kp\n3.kp\n").getPath());
	}

	@Test public void changeFromPreviousTimePoint() throws Exception {
		KP kp = series();
		GraphAction change = kp.kpgp.getGraph().featureMap.allGraphActions.get(0);
		// The added feature becomes features entry 0, as an ActionTimeLine.
		kp.kptp.addFeature(change, kp.kpgp.graphSeries);
		ActionTimeLine line = (ActionTimeLine)kp.kptp.features.get(0);
		// the second graph gains A -> C and loses B -> C; the third gains the new D's link
		assertEquals(0, line.valueAt(0), 0);
		assertEquals(2, line.valueAt(1), 0);
		assertEquals(1, line.valueAt(2), 0);
	}

	@Test public void plotSitsInThePanelWhereverThePanelIs() throws Exception {
		KP kp = series();
		// The panel sits 300 down, yet its frame is painted at row 20 of its own image, so drawing
		// ignores the bounds' offset.
		kp.kptp.setBounds(0, 300, 300, 200);
		BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		kp.kptp.paint(image.createGraphics());
		// the plot's frame starts 20 below the panel's own top
		assertEquals(kp.kptp.background.getRGB(), image.getRGB(150, 21));
		assertEquals(0xff000000, image.getRGB(150, 20));
	}

	@Test public void gridLegendsKeepTheirFraction() throws Exception {
		List<String> legends = new ArrayList<String>();
		// Overrides drawYTick to record each legend instead of drawing it.
		KPTimePanel panel = new KPTimePanel(series()) {
			void drawYTick(String legend, double value, Graphics2D g2, Rectangle br) {legends.add(legend);}
		};
		panel.min = 10;
		panel.max = 13;
		// A range of 10 to 13 yields legends in half steps, 10.0 to 12.5, keeping the .5 rather
		// than rounding.
		panel.paintGrid(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics(), new Rectangle(0, 0, 300, 200));
		assertEquals(List.of("10.0", "10.5", "11.0", "11.5", "12.0", "12.5"), legends);
	}

	@Test public void linkTargetsGiveAStripeForEachLinkInEachGraph() throws Exception {
		KP kp = series();
		KPNode a = kp.kpgp.getGraph().findNode("A"), c = kp.kpgp.getGraph().findNode("C");
		// Sources A and C with targets B and C: A's line holds one link in graph 1 and two in
		// graph 2, and C has no outgoing links in graph 3.
		kp.kptp.setLinkStream(new KPNode[] {a, c}, List.of("B", "C"), KPTimePanel.OUTLINK);
		LinkTimeLine line = (LinkTimeLine)kp.kptp.features.get(0);
		assertEquals(1, line.colors.get(0).size());
		assertEquals(2, line.colors.get(1).size());
		assertEquals(0, ((LinkTimeLine)kp.kptp.features.get(1)).colors.get(2).size());
		kp.kptp.setBounds(0, 40, 300, 200);
		BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		kp.kptp.paint(image.createGraphics());
		// the second graph's column holds a stripe on the plot's background
		assertNotEquals(image.getRGB(150, (int)line.startY - 5), image.getRGB(150, (int)line.startY + 1));
	}
}
