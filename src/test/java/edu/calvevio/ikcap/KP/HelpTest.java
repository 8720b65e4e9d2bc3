/*
 * Opens each guide page in the help window and checks that its text loads from the home given on
 * the command line. The window is found by its title among visible frames, and its editor pane is
 * found by a search of the component tree.
 */
package edu.calvevio.ikcap.KP;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JEditorPane;
import javax.swing.JFrame;

import org.junit.Test;

public class HelpTest extends KPTestCase {
	/**
	 * Depth-first search for the first editor pane; a child that holds one is searched twice, once
	 * to test and once to return it.
	 */
	JEditorPane find(Component c) {
		if (c instanceof JEditorPane) return (JEditorPane)c;
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents())
				if (find(child) != null) return find(child);
		return null;
	}

	@Test public void tutorialsAreFoundFromKPHOME() throws Exception {
		// the command line's home, whose last character is dropped
		KP kp = start("-home" + System.getProperty("user.dir") + "/");
		for (String page : new String[] {"dynamic", "flow", "search", "policy"}) {
			kp.showText("guides/" + page + ".html");
			JEditorPane pane = null;
			for (Window w : Window.getWindows())
				if (w.isVisible() && w instanceof JFrame && ((JFrame)w).getTitle().equals("KP online help"))
					pane = find(w);
			// the page loads on a thread of its own; "Cannot find ..." is shorter
			for (int i = 0; i < 100 && pane.getDocument().getLength() < 100; i++) Thread.sleep(20);
			assertTrue(pane.getDocument().getLength() >= 100);
			// Disposing the frame means the next page's search finds only its own visible frame.
			javax.swing.SwingUtilities.getWindowAncestor(pane).dispose();
		}
	}

}
