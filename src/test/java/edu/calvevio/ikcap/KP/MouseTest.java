/*
 * Tests that feed synthetic mouse events to the graph panel of a KP window. A left press on a node
 * selects it and a drag moves it; a right press opens a popup whose item is clicked by its text,
 * while queued answers are fed to any dialog it opens. The checks cover the current node set, the
 * neighbourhood selection and flow values after toggling sources, sinks and blocked nodes.
 */
package edu.calvevio.ikcap.KP;

import static org.junit.Assert.*;

import edu.calvevio.ikcap.KP.graph.KPGraph;
import edu.calvevio.ikcap.KP.graph.KPNode;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class MouseTest extends KPTestCase {
	/**
	 * Rows give A to B, A to C, B to D and C to D, so there are two routes from A to D.
	 */
	static final String ROUTES = "4 two routes\n10 10 A\n200 10 B\n10 200 C\n200 200 D\n0110\n0001\n0001\n0000\n";

	/**
	 * Places the pointer 4 pixels right of and below the node's stored coordinate, shifted by dx
	 * horizontally; the BUTTON3 mask selects the right button, anything else the left. The event
	 * is dispatched on the event thread and waited for.
	 */
	void mouse(KPGraphPanel p, int id, KPNode n, int dx, int modifiers) throws Exception {
		MouseEvent e = new MouseEvent(p, id, 0, modifiers, n.getX() + 4 + dx, n.getY() + 4, 1, false,
			(modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0 ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1);
		SwingUtilities.invokeAndWait(() -> p.dispatchEvent(e));
	}

	@Test public void clickSelectsAndDragMovesShowingTheEnergyChange() throws Exception {
		KP kp = start(write("r.kp", ROUTES).getPath());
		click(kp, "Display", "Layout", "Show energy change when moving a node");
		// A one-element array, since the lambda may only capture effectively final locals but must
		// count calls.
		int[] heard = {0};
		kp.addSelectNodeListener(() -> heard[0]++);
		KPGraph g = kp.kpgp.getGraph();
		KPNode b = g.findNode("B");
		mouse(kp.kpgp, MouseEvent.MOUSE_PRESSED, b, 0, InputEvent.BUTTON1_DOWN_MASK);
		assertTrue(b.isInCurrentNodeSet());
		assertEquals(1, g.currentNodeSet.size());
		assertEquals(1, heard[0]);
		// The press was at x 204 and the drag at 234, so B moves by the 30-pixel offset, from 200
		// to 230.
		mouse(kp.kpgp, MouseEvent.MOUSE_DRAGGED, b, 30, InputEvent.BUTTON1_DOWN_MASK);
		assertEquals(230, b.getX());
		assertTrue(kp.getTitle().startsWith("Energy change "));
	}

	/**
	 * Takes the first element of the selected menu path as the popup; clicks the matching item
	 * with invokeLater so a dialog it opens does not block this thread, then answers dialogs for
	 * up to 40 polls of 25 ms until the queue empties, and hides the menu.
	 */
	void popup(KP kp, KPNode n, String item) throws Exception {
		mouse(kp.kpgp, MouseEvent.MOUSE_PRESSED, n, 0, InputEvent.BUTTON3_DOWN_MASK);
		JPopupMenu menu = (JPopupMenu)MenuSelectionManager.defaultManager().getSelectedPath()[0];
		for (java.awt.Component c : menu.getComponents())
			if (((JMenuItem)c).getText().equals(item)) SwingUtilities.invokeLater(() -> ((JMenuItem)c).doClick(0));
		for (int i = 0; i < 40 && !answers.isEmpty(); i++) {
			Thread.sleep(25);
			answerDialogs();
		}
		SwingUtilities.invokeAndWait(() -> menu.setVisible(false));
	}

	@Test public void neighbourhoodOfDepthOne() throws Exception {
		KP kp = start(write("r.kp", ROUTES).getPath());
		show(kp);
		KPGraph g = kp.kpgp.getGraph();
		// Answers the depth prompt with 1.
		answers.add("1");
		popup(kp, g.findNode("B"), "Select its neighbourhood..");
		// Depth one from B reaches its parent A and its child D, but not C.
		assertEquals(Set.of(g.findNode("A"), g.findNode("B"), g.findNode("D")), g.currentNodeSet);
		kp.dispose();
	}

	/**
	 * E has no links, so toggling it as a source adds nothing; with A as source and D as sink the
	 * flow is 2 over the two routes, and blocking B leaves only the route through C, giving 1.
	 */
	@Test public void popupTogglesSourceAndSinkForAFlow() throws Exception {
		KP kp = start(write("r.kp", "5 two routes and E alone\n10 10 A\n200 10 B\n10 200 C\n200 200 D\n300 300 E\n"
			+ "01100\n00010\n00010\n00000\n00000\n").getPath());
		show(kp);
		KPGraph g = kp.kpgp.getGraph();
		click(kp, "Simulation", "Initialize flow");
		click(kp, "Simulation", "Ignore link direction");
		popup(kp, g.findNode("E"), "Toggle as source");
		popup(kp, g.findNode("A"), "Toggle as source");
		popup(kp, g.findNode("D"), "Toggle as sink");
		assertEquals(2.0, g.flow.value, 0);
		popup(kp, g.findNode("B"), "Toggle as blocked");
		assertEquals(1.0, g.flow.value, 0);
		kp.dispose();
	}
}
