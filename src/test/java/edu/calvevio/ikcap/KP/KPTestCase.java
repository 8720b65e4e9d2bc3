package edu.calvevio.ikcap.KP;

import edu.calvevio.ikcap.KP.graph.Session;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Starts KP as main() does, writes small graph files, and presses menu items. */
public abstract class KPTestCase {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/** Three people: A -> B -> C, and A -> C with strength 2. */
	static final String ABC = "3 people\n10 10 A\n200 50 B\n100 300 C\n012\n001\n000\n";

	File write(String name, String text) throws IOException {
		File f = new File(folder.getRoot(), name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	KP start(String... args) throws Exception {
		// These are static, so they are reset to keep one test's start-up file, flow or home out
		// of the next.
		Session.initialFile = null;
		Session.initialFlow = null;
		KP.useSliderInit = false;
		KP.initialHome = null;
		KP kp = KP.getKPFrame(args);
		// An empty task waits until the events queued during start-up have run.
		SwingUtilities.invokeAndWait(() -> {});
		// A fixed 800 × 600 panel gives layouts and drawings the same area in every test.
		kp.kpgp.setSize(800, 600);
		return kp;
	}

	/** Sets the value of the spinner dialog that a menu item opened, and closes it. */
	void spin(int value) throws Exception {
		// Only visible spinner dialogs are set; if none is open, nothing happens.
		for (Window w : Window.getWindows())
			if (w instanceof SpinDialog && w.isVisible())
				SwingUtilities.invokeAndWait(() -> {((SpinDialog)w).s.setValue(value); w.dispose();});
	}

	/** Answers to the dialogs that the next clicks open, in order: a file for a file chooser, else a choice or text. */
	LinkedList<Object> answers = new LinkedList<Object>();
	/** The titles of the dialogs answered. */
	List<String> asked = new ArrayList<String>();

	/** A menu item, given by its menu path, or null. */
	JMenuItem item(KP kp, String... path) {
		Component[] items = kp.mb.getComponents();
		JMenuItem item = null;
		for (String name : path) {
			// Reset for each name: a name with no match leaves null, and the last match wins when
			// several items share a text.
			item = null;
			for (Component c : items)
				if (c instanceof JMenuItem && ((JMenuItem)c).getText().equals(name)) item = (JMenuItem)c;
			if (item instanceof JMenu) items = ((JMenu)item).getMenuComponents();
		}
		return item;
	}

	/** Presses a menu item, answers the dialogs it opens, and waits until its work has finished. */
	void click(KP kp, String... path) throws Exception {
		// The work counts as finished when kp.actions grows. Only KPMenuItems are waited on, for
		// at most 400 × 25 ms = 10 s, and running out of time is not reported.
		int before = kp.actions.size();
		final JMenuItem found = item(kp, path);
		SwingUtilities.invokeAndWait(() -> found.doClick(0));
		if (found instanceof KP.KPMenuItem)
			for (int i = 0; i < 400 && kp.actions.size() == before; i++) {
				Thread.sleep(25);
				answerDialogs();
			}
	}

	/** Answers the dialogs that are open, while answers are left. */
	void answerDialogs() throws Exception {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isVisible() && !answers.isEmpty()) answer((JDialog)w);
	}

	void answer(JDialog d) throws Exception {
		Component c = d.getContentPane().getComponent(0);
		// Dialogs of other kinds are left open and use up no answer.
		if (!(c instanceof JFileChooser || c instanceof JOptionPane)) return;
		asked.add(d.getTitle());
		Object answer = answers.remove();
		SwingUtilities.invokeAndWait(() -> {
			if (c instanceof JFileChooser) {
				((JFileChooser)c).setSelectedFile((File)answer);
				((JFileChooser)c).approveSelection();
				return;
			}
			JOptionPane pane = (JOptionPane)c;
			Object value = answer;
			if (pane.getSelectionValues() != null)
				for (Object o : pane.getSelectionValues()) if (o.toString().equals(answer)) value = o;
			pane.setInputValue(value);
			pane.setValue(JOptionPane.OK_OPTION);
		});
	}

	/** Types into the text fields of the newest settings frame of this title, in order (null skips
	 *  a field), and presses one of its buttons. */
	public static void settings(String title, String button, String... texts) throws Exception {
		Window frame = null;
		for (Window w : Window.getWindows())
			if (w instanceof JFrame && w.isVisible() && title.equals(((JFrame)w).getTitle())) frame = w;
		List<Component> parts = new ArrayList<Component>();
		collect(frame, parts);
		SwingUtilities.invokeAndWait(() -> {
			int i = 0;
			for (Component c : parts)
				if (c instanceof JTextField && i < texts.length) {
					if (texts[i] != null) ((JTextField)c).setText(texts[i]);
					i++;
				}
			for (Component c : parts)
				if (c instanceof JButton && ((JButton)c).getText().equals(button)) ((JButton)c).doClick(0);
		});
	}

	static void collect(Component c, List<Component> parts) {
		parts.add(c);
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents()) collect(child, parts);
	}

	/** Shows the window, as main() does. */
	void show(KP kp) throws Exception {
		SwingUtilities.invokeAndWait(() -> {kp.pack(); kp.setVisible(true);});
	}
}
