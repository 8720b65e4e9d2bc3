/*
 * Reads small graphs in each format the program opens and checks their nodes, links, places and
 * attributes, then saves graphs as KP, VNA and PostScript and checks what comes back. Most tests
 * write text to a temporary file and read it with KPJGraph, naming the file with the extension of
 * the format its text is in. The Cora and layout tests go through menu items instead, answering
 * each file chooser from the answers queue in order.
 */
package edu.calvevio.ikcap.KP;

import static org.junit.Assert.*;

import edu.calvevio.ikcap.KP.graph.KPGraph;
import edu.calvevio.ikcap.KP.graph.KPLink;
import edu.calvevio.ikcap.KP.graph.KPNode;
import edu.calvevio.ikcap.KP.graph.Session;
import edu.calvevio.ikcap.KP.graphics.IColor;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FileTest extends KPTestCase {
	KPGraph read(String name, String text) throws Exception {
		return new KPJGraph(write(name, text));
	}

	/**
	 * Looks in one direction only, so an undirected edge needs a check each way.
	 */
	boolean linked(KPGraph g, String from, String to) {
		return g.findNode(from).findChildLink(g.findNode(to)) != null;
	}

	@Test public void kpWithLabelsOnly() throws Exception {
		// The header count 3 is followed by the !nc line and labels without coordinates; row i,
		// column j of the 0/1 matrix gives a link from node i to node j, so 010 and 001 give A->B
		// and B->C, and the last line turns showArrows off.
		KPGraph g = read("nc.kp", "3 labels only\n!nc\nA\nB\nC\n010\n001\n000\nshowArrows false\n");
		assertEquals(3, g.size());
		assertTrue(linked(g, "A", "B") && linked(g, "B", "C"));
		assertFalse(linked(g, "A", "C"));
		assertFalse(g.showArrows);
	}

	@Test public void kpCoordinateThatIsNotANumberLeavesTheRest() throws Exception {
		// A's x is the word ten; both nodes, B's place and the A->B link are still expected.
		KPGraph g = read("bad.kp", "2 p\nten 10 A\n20 30 B\n01\n00\n");
		assertEquals(2, g.size());
		assertEquals(20, g.findNode("B").getX());
		assertTrue(linked(g, "A", "B"));
	}

	@Test public void cgoWithoutAFinalNewline() throws Exception {
		// Coordinates are fractions here, with 0.5 expected to give an x of 320, and the last line
		// has no newline.
		KPGraph g = read("g.cgo", "A 0.5 0.25 B\nB 0.1 0.1");
		assertEquals(320, g.findNode("A").getX());
		assertTrue(linked(g, "A", "B"));
	}

	@Test public void nod() throws Exception {
		// Each line gives a node, its x and y, then its children; C is only named as a child.
		KPGraph g = read("g.nod", "A 10 20 B C\nB 30 40 C\n");
		assertEquals(20, g.findNode("A").getY());
		assertTrue(linked(g, "A", "C") && linked(g, "B", "C"));
	}

	@Test public void pajek() throws Exception {
		// The word after each vertex is expected as its attribute value at index 0.
		KPGraph g = read("g.paj", "*Vertices 2\nA red\nB blue\n*Edges\nA B\n");
		assertEquals("blue", g.findNode("B").getAttValue(0));
		assertTrue(linked(g, "A", "B"));
	}

	@Test public void ucinetDL() throws Exception {
		// The cell 2 at row B, column C is expected as the link's strength, not only as a flag.
		KPGraph g = read("net-dl.txt", "DL n=3\nlabels:\nA\nB\nC\ndata:\n0 1 0\n0 0 2\n0 0 0\n");
		assertTrue(linked(g, "A", "B"));
		assertEquals(2.0, g.findNode("B").findChildLink(g.findNode("C")).strength, 0);
	}

	@Test public void tabDelimitedArcs() throws Exception {
		// Four heading lines precede the tab-separated rows; the third column, headed Sage, must
		// reach A as attribute age with the text 30.
		KPGraph g = read("arcs.txt", "Sname\tDname\tSage\nSname\tSage\nDname\nLw\nA\tB\t30\nA\tC\t30\n");
		assertTrue(linked(g, "A", "B") && linked(g, "A", "C"));
		assertEquals("30", g.findNode("A").getAttValue("age"));
	}

	@Test public void dot() throws Exception {
		// An undirected -- edge is expected to give links both ways.
		KPGraph g = read("g.dot", "graph g {\n\"A\" -- \"B\";\n}\n");
		assertTrue(linked(g, "A", "B") && linked(g, "B", "A"));
	}

	@Test public void mifKeepsEveryPolylineAndJoinsSharedEnds() throws Exception {
		// Three two-point polylines have six ends, but the first two share 100 100, so 5 nodes and
		// 3 links are expected.
		KPGraph g = read("g.mif", "Data\nPline 2\n0\t0\n100\t100\nPline 2\n100\t100\n200\t0\nPline 2\n0\t200\n50\t300\n");
		assertEquals(5, g.size());
		int links = 0;
		for (KPNode n : g.getNodes()) links += n.getChildren() == null ? 0 : n.getChildren().size();
		assertEquals(3, links);
	}

	@Test public void pipelinesXml() throws Exception {
		// FNODE_ and TNODE_ give the link 1->2, and node 2 is expected at x 1000.
		KPGraph g = read("g.xml", "<record>\n<FNODE_>1</FNODE_>\n<TNODE_>2</TNODE_>\n<geometry>0 0,100 50</geometry>\n<C190201>1</C190201>\n</record>\n");
		assertTrue(linked(g, "1", "2"));
		assertEquals(1000, g.findNode("2").getX());
	}

	@Test public void vnaWithABlankLineAndAnEmptyField() throws Exception {
		// A's dept field is empty between two tabs and each section has a blank line; age 20 must
		// come back as an Integer to equal the boxed 20.
		KPGraph g = read("g.vna", "*node data\nID\tdept\tage\nA\t\t20\n\nB\tsales\t30\n*tie data\nfrom\tto\nA\tB\n\nB\tA\n");
		assertEquals(20, g.findNode("A").getAttValue("age"));
		assertTrue(linked(g, "A", "B") && linked(g, "B", "A"));
	}

	@Test public void coraPapersGetTheirYears() throws Exception {
		KP kp = start();
		click(kp, "File", "New");
		// After File New, the two answers feed Cora's two file choosers in order: citations, then
		// papers. p2's block lists p1, giving p2->p1, and the year text c. 1998 must still give
		// 1998.
		answers.add(write("cites.txt", "***\np1\nx/ai/ml:c\n*\nann\n***\np2\nx/ai/ml:c\np1\n*\nbob\n"));
		answers.add(write("papers.txt", "p1\tT\t<year>2001</year>\np2\tU\t<year>c. 1998</year>\n"));
		click(kp, "File", "Open special format", "Cora");
		KPGraph g = kp.kpgp.getGraph();
		assertEquals(2001, g.findNode("p1").getAttValue("year"));
		assertEquals(1998, g.findNode("p2").getAttValue("year"));
		assertTrue(linked(g, "p2", "p1"));
	}

	@Test public void enronDumpWritesItsLogInTheDataFolder() throws Exception {
		Session session = new Session();
		// The data folder is the temporary one, where a log named after the message's month,
		// 1999-11.txt, must appear.
		session.dataPath = folder.getRoot().getPath();
		KPGraph g = new KPJGraph(write("g.sql", "INSERT INTO employeelist VALUES (1,'Ann','Lee','ann@enron.com');\n"
			+ "INSERT INTO employeelist VALUES (2,'Bob','Ray','bob@enron.com');\n"
			+ "INSERT INTO message VALUES (10,'ann@enron.com','1999-11-05 10:00:00','hi');\n"
			+ "INSERT INTO recipientinfo VALUES (1,10,'TO','bob@enron.com',0);\n"), null, session, null);
		assertTrue(linked(g, "Ann Lee", "Bob Ray"));
		assertTrue(new File(folder.getRoot(), "1999-11.txt").exists());
	}

	@Test public void openLayoutMovesTheNodesOfTheSameNames() throws Exception {
		KP kp = start(write("abc.kp", ABC).getPath());
		// The answer feeds Open layout's chooser; B of the open graph must take the layout's B
		// place.
		answers.add(write("layout.kp", ABC.replace("200 50 B", "250 60 B")));
		click(kp, "File", "Open layout");
		KPGraph g = kp.kpgp.getGraph();
		assertEquals(250, g.findNode("B").getX());
		// a layout's y runs up from the bottom
		assertEquals(g.getMaxY() - 60, g.findNode("B").getY());
	}

	@Test public void savedKPOpensToTheSameGraph() throws Exception {
		KP kp = start(write("abc.kp", ABC).getPath());
		KPJGraph g = (KPJGraph)kp.kpgp.getGraph();
		KPLink ac = g.findNode("A").findChildLink(g.findNode("C"));
		// Strength, curve mode, internal point, label and showArrows are changed so each can be
		// checked after the round trip; B is then found by its new label Bea.
		ac.strength = g.maxLinkStrengthSeen = 12;
		ac.mode = KPLink.QuadCurve;
		ac.internalX = new double[] {0.5};
		ac.internalY = new double[] {-0.25};
		g.findNode("B").setLabel("Bea");
		g.showArrows = false;
		g.changedFields.add("showArrows");
		File f = folder.newFile("saved.kp");
		g.saveKP(f);
		KPGraph h = new KPJGraph(f, kp.kpgp, kp.session, null);
		assertEquals(g.findNode("B").getY(), h.findNode("Bea").getY());
		KPLink l = h.findNode("A").findChildLink(h.findNode("C"));
		assertEquals(12, l.strength, 0);
		assertEquals(KPLink.QuadCurve, l.mode);
		assertEquals(-0.25, l.internalY[0], 0);
		assertFalse(h.showArrows);
	}

	@Test public void savedVNAOpensToTheSameGraph() throws Exception {
		KP kp = start(write("staff.vna", MenuTest.STAFF).getPath());
		KPJGraph g = (KPJGraph)kp.kpgp.getGraph();
		KPNode b = g.findNode("B");
		// Place, fill colour, shape and hidden state are changed on B and C, and must survive a
		// VNA save and reload along with the A->D tie.
		b.setPosition(123, 45);
		b.setDefaultFillColor(IColor.get(10, 20, 200));
		b.setShape(KPNode.RECTANGLE);
		g.findNode("C").hidden = true;
		File f = folder.newFile("saved.vna");
		g.saveVNA(f);
		KPGraph h = new KPJGraph(f, kp.kpgp, kp.session, null);
		KPNode b2 = h.findNode("B");
		assertEquals(123, b2.getX());
		assertEquals(45, b2.getY());
		assertEquals(200, b2.fillColor.getBlue());
		assertEquals(10, b2.fillColor.getRed());
		assertSame(KPNode.RECTANGLE, b2.getShape());
		assertTrue(h.findNode("C").hidden);
		assertFalse(b2.hidden);
		assertTrue(linked(h, "A", "D"));
	}

	@Test public void postscriptShowsEveryNodeOfTheStartUpGraph() throws Exception {
		// With no file, start() gives the start-up graph; its PostScript must hold the shape
		// dispatch, a node drawn as n_2 and a pair n_0 n_1.
		KP kp = start();
		File f = folder.newFile("g.ps");
		((KPJGraph)kp.kpgp.getGraph()).savePS(f);
		String ps = Files.readString(f.toPath());
		assertTrue(ps.contains("shape /Shapeless eq {Shapelessshow} if"));
		assertTrue(ps.contains("n_2 nodeshow"));
		assertTrue(ps.contains("n_0 n_1 "));
	}
}
