package edu.calvevio.ikcap.KP.extra;

import static org.junit.Assert.*;

import edu.calvevio.ikcap.KP.graph.KPGraph;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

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
				boolean yes = i <= 2 ? k % 2 == 0 : i == 3 ? k % 2 == 1 : (i + k) % 3 == 0;
				csv.append(yes ? ",1" : ",2");
			}
			csv.append("," + (1 + (k / 5) % 4) + "," + (1 + k % 4) + "\n");
		}
		return csv.toString();
	}

	@Test public void countriesThatVoteAlikeAreLinked() throws Exception {
		File f = folder.newFile("votes.csv");
		Files.writeString(f.toPath(), votes());
		UN un = new UN();
		un.file = f.getPath();
		un.loadData();
		un.printDataStatistics();
		un.setGraph(4, 4, 0.05);
		KPGraph g = un.kp.kpgp.getGraph();
		assertEquals(191, g.size());
		assertNotNull(g.findNode("c1").findChildLink(g.findNode("c2")));
		assertNull(g.findNode("c1").findChildLink(g.findNode("c3")));

		// UN > set graph info: a wider threshold, Apply
		un.actionPerformed(new ActionEvent(this, 0, "set graph info"));
		JFrame settings = null;
		for (Window w : Window.getWindows())
			if (w instanceof JFrame && "Settings for graph".equals(((JFrame)w).getTitle())) settings = (JFrame)w;
		List<Component> fields = new ArrayList<Component>(), apply = new ArrayList<Component>();
		collect(settings, fields, apply);
		SwingUtilities.invokeAndWait(() -> {
			((JTextField)fields.get(0)).setText("4");
			((JTextField)fields.get(1)).setText("4");
			((JTextField)fields.get(2)).setText("1.0");
			((JButton)apply.get(0)).doClick(0);
		});
		g = un.kp.kpgp.getGraph();
		assertNotNull(g.findNode("c1").findChildLink(g.findNode("c3")));
	}

	void collect(Component c, List<Component> fields, List<Component> apply) {
		if (c instanceof JTextField) fields.add(c);
		if (c instanceof JButton && ((JButton)c).getText().equals("Apply")) apply.add(c);
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents()) collect(child, fields, apply);
	}
}
