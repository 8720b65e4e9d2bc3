package edu.calvevio.ikcap.KP;

import edu.calvevio.ikcap.KP.graph.Session;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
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
		Session.initialFile = null;
		Session.initialFlow = null;
		KP.useSliderInit = false;
		KP.initialHome = null;
		KP kp = KP.getKPFrame(args);
		SwingUtilities.invokeAndWait(() -> {});
		kp.kpgp.setSize(800, 600);
		return kp;
	}

	/** Sets the value of the spinner dialog that a menu item opened, and closes it. */
	void spin(int value) throws Exception {
		for (Window w : Window.getWindows())
			if (w instanceof SpinDialog && w.isVisible())
				SwingUtilities.invokeAndWait(() -> {((SpinDialog)w).s.setValue(value); w.dispose();});
	}

	/** Presses a menu item, given by its menu path, and waits until its work has finished. */
	void click(KP kp, String... path) throws Exception {
		int before = kp.actions.size();
		Component[] items = kp.mb.getComponents();
		JMenuItem item = null;
		for (String name : path) {
			item = null;
			for (Component c : items)
				if (c instanceof JMenuItem && ((JMenuItem)c).getText().equals(name)) item = (JMenuItem)c;
			if (item instanceof JMenu) items = ((JMenu)item).getMenuComponents();
		}
		final JMenuItem found = item;
		SwingUtilities.invokeAndWait(() -> found.doClick(0));
		if (found instanceof KP.KPMenuItem)
			for (int i = 0; i < 400 && kp.actions.size() == before; i++) Thread.sleep(25);
	}
}
