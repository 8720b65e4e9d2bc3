package edu.calvevio.ikcap.KP.extra;

import static org.junit.Assert.*;

import edu.calvevio.ikcap.KP.KPTestCase;
import edu.calvevio.ikcap.KP.graph.KPGraph;

import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UNTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * 191 countries and 20 resolutions: c1 and c2 always vote alike, c3 always against c1, the
	 * others in a pattern; resolutions 15 and 19 are of time 4 and type 4.
	 */
	static String votes() {
		StringBuilder csv = new StringBuilder("resolution");
		for (int i = 1; i <= 191; i++) csv.append(",c" + i);
		csv.append(",type,time\n");
		for (int k = 0; k < 20; k++) {
			csv.append("r" + k);
			for (int i = 1; i <= 191; i++) {
				// c1 and c2 vote yes on even k, c3 on odd k, and the others when (i + k) % 3 == 0.
				boolean yes = i <= 2 ? k % 2 == 0 : i == 3 ? k % 2 == 1 : (i + k) % 3 == 0;
				csv.append(yes ? ",1" : ",2");
			}
			// For k = 15, type is 1 + 3 % 4 = 4 and time is 1 + 15 % 4 = 4; k = 19 also gives 4
			// and 4.
			csv.append("," + (1 + (k / 5) % 4) + "," + (1 + k % 4) + "\n");
		}
		return csv.toString();
	}

	/** A UN window with the votes loaded, as main() starts it. */
	UN load(String csv) throws Exception {
		File f = new File(folder.getRoot(), "votes.csv");
		Files.writeString(f.toPath(), csv);
		UN un = new UN();
		un.file = f.getPath();
		un.loadData();
		return un;
	}

	@Test public void countriesThatVoteAlikeAreLinked() throws Exception {
		UN un = load(votes());
		un.printDataStatistics();
		un.setGraph(4, 4, 0.05);
		KPGraph g = un.kp.kpgp.getGraph();
		assertEquals(191, g.size());
		assertNotNull(g.findNode("c1").findChildLink(g.findNode("c2")));
		// c3 always votes against c1, so the threshold of 0.05 leaves them unlinked.
		assertNull(g.findNode("c1").findChildLink(g.findNode("c3")));

		// UN > set graph info: a wider threshold, Apply
		un.actionPerformed(new ActionEvent(this, 0, "set graph info"));
		KPTestCase.settings("Settings for graph", "Apply", "4", "4", "1.0");
		g = un.kp.kpgp.getGraph();
		// A threshold of 1.0 links even c1 and c3.
		assertNotNull(g.findNode("c1").findChildLink(g.findNode("c3")));
	}

	@Test public void tablesAndAnyTypeOfResolution() throws Exception {
		UN un = load(votes());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Output is captured and, through the finally block, restored even if the table throws.
		System.setOut(new PrintStream(out, true));
		try {
			un.resolutionDistanceTable(4, 4);
		} finally {
			System.setOut(stdout);
		}
		// r15 and r19 differ on the countries where exactly one of them votes yes
		assertTrue(out.toString(), out.toString().contains("\nr15 0 125 \n"));
		// A type of -1 takes resolutions of any type.
		un.setGraph(4, -1, 0.05);
		KPGraph g = un.kp.kpgp.getGraph();
		assertEquals("any", g.findNode("c1").findChildLink(g.findNode("c2")).getAttValue("type"));

		// rows without type and time columns
		un = load(votes().replaceAll(",[0-9a-z]+,[0-9a-z]+\n", "\n"));
		// All 20 rows are still read, with type and time left at 0.
		assertEquals(20, un.votes.size());
		assertEquals(0, un.votes.get(0).type);
		assertEquals(0, un.votes.get(0).time);
	}
}
