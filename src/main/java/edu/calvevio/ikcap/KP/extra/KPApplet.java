/*
 * Runs as an applet that shows one graph and animates a morph between two graphs. init builds the
 * GUI on the event-dispatching thread, where createGUI reads the applet parameters, adds the
 * First, morph and Second buttons and a status field, and loads both graphs. The morph button
 * starts a ScriptThread, which drives kpgp.morph forward and, unless oneWay, back again. The
 * thread and the button handler share st, threadShouldDie and kpgp.morphing. The remaining methods
 * are menu-style helpers for layout, loading, printing and refreshing the panel.
 */
package edu.calvevio.ikcap.KP.extra;

import edu.calvevio.ikcap.KP.KPGraphPanel;
import edu.calvevio.ikcap.KP.KPJGraph;
import edu.calvevio.ikcap.KP.graph.AnnealLayout;
import edu.calvevio.ikcap.KP.graph.GraphLayout;
import edu.calvevio.ikcap.KP.graph.KPGraph;
import edu.calvevio.ikcap.KP.graph.KPNode;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class KPApplet extends JApplet {
	static final long serialVersionUID = 0; 

	/**
	 * Created in createGUI and replaced by refresh, so handlers must read this field rather than
	 * keep their own reference.
	 */
	public KPGraphPanel kpgp; //the panel in which the graph is displayed
	/**
	 * Both graphs stay null unless the firstGraph or secondGraph parameter is given; the morph
	 * loop checks for this before morphing.
	 */
	public KPGraph firstGraph = null;
	public KPGraph secondGraph = null;

	public String dataPath = "";  //starting directory for the graph file chooser
	public String versionString = "KP 4.0 alpha";
	AnnealLayout al = null;

	JButton runButton = null;
	JTextField text = null;

	/**
	 * Non-null while a morph run is active; the button handler uses it to choose between starting
	 * a run and asking it to stop.
	 */
	ScriptThread st = null;

	boolean oneWay = false;
	/**
	 * Set by the button handler and read by ScriptThread between morph passes, so a stop takes
	 * effect only after the current pass ends.
	 */
	boolean threadShouldDie = false;

	public void init() {
		//Execute a job on the event-dispatching thread:
		//creating this applet's GUI.
		try {
			// The GUI is built on the event-dispatching thread; any failure inside createGUI is
			// only reported to stderr, with its cause, and the applet is left partly built.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					createGUI();
				}
			});
		} catch (Exception e) {
			System.err.println("createGUI didn't successfully complete");
			e.printStackTrace();
		}
	}

	/**
	 * A button is omitted when its name parameter is the empty string, and the menu bar is
	 * installed only if at least one button was added. The boolean flags are present-or-absent
	 * parameters: any value turns them on.
	 */
	public void createGUI() {
		JMenuBar mb = new JMenuBar();
		boolean menuUsed = false;
		text = new JTextField();
		String butName;

		// Any value, even an empty one, makes the morph go only from first to second.
		if (getParameter("oneWay") != null)
			oneWay = true;

		butName = "First";
		if (getParameter("firstGraphButton") != null)
			butName = getParameter("firstGraphButton");

		if (!butName.equals("")) {
			JButton beforeButton = new JButton(butName);
			beforeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					kpgp.setGraph(firstGraph);
				}
			});
			mb.add(beforeButton);
			menuUsed = true;
		}

		if (getParameter("noMorph") == null) {
			//unless otherwise specified
			runButton = new JButton("morph ->");
			runButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					//check whether the thread is already running

					if (st == null) {
						// The button stays disabled until the thread re-enables it after its first
						// pass, so a second click can only arrive between passes of a continuous
						// run.
						runButton.setEnabled(false);
						st = new ScriptThread();
						threadShouldDie = false;
						st.start();
					}
					else {
						// Only requests a stop; the running thread notices the flag after its
						// current pass and then exits.
						threadShouldDie = true;
						st = null;
					}
				}
			});
			mb.add(runButton);
			menuUsed = true;
		}

		if (getParameter("secondGraphButton") != null)
			butName = getParameter("secondGraphButton");
		else
			butName = "Second";

		if (!butName.equals("")) {
			JButton afterButton = new JButton(butName);
			afterButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					kpgp.setGraph(secondGraph);
				}
			});
			mb.add(afterButton);
			menuUsed = true;
		}
		text.setText("Click 'morph' to start.");
		mb.add(text);

		kpgp = new KPGraphPanel(false);
		if (menuUsed)
			setJMenuBar(mb);

		getContentPane().add(kpgp, BorderLayout.CENTER);

		if (getParameter("fadeLines") != null)
			kpgp.fadeLinesinMorph = true;
		else
			kpgp.fadeLinesinMorph = false;

		if (getParameter("extendLines") != null)
			kpgp.extendLinesinMorph = true;
		else
			kpgp.extendLinesinMorph = false;

		if (getParameter("continuousMorph") != null)
			kpgp.continuousMorphing = true;
		else
			kpgp.continuousMorphing = false;

		if (getParameter("randomMorphSettings") != null)
			kpgp.randomMorphSettings = true;
		else
			kpgp.randomMorphSettings = false;

		if (getParameter("cycleMorphSettings") != null)
			kpgp.cycleMorphSettings = true;
		else
			kpgp.cycleMorphSettings = false;

		String fileName;
		// An inline value carries the graph text itself after a one-character separator:
		// substring(7) skips the six letters of "inline" plus that separator, so "inline:abc"
		// yields "abc". Any other value is a path relative to the document base.
		if ((fileName = getParameter("firstGraph")) != null) {
			if (fileName.startsWith("inline"))
				firstGraph = new KPJGraph(
						new StringReader(fileName.substring(7)), kpgp);
			else
				firstGraph = loadGraph(fileName);
			setGraphMinY(firstGraph, 10);
		}

		if ((fileName = getParameter("secondGraph")) != null) {
			if (fileName.startsWith("inline"))
				secondGraph = new KPJGraph(new StringReader(fileName
						.substring(7)), kpgp);
			else
				secondGraph = loadGraph(fileName);
			setGraphMinY(secondGraph, 10);
		}
		kpgp.setGraph(firstGraph);
	}

	/**
	 * Resolves fileName against the applet's document base. On an IOException it prints the error
	 * and returns null.
	 */
	public KPGraph loadGraph(String fileName) {
		try {
			return new KPJGraph(new URL(getDocumentBase(), fileName)
					.openStream());

		} catch (IOException ex) {
			System.out.println(ex);
			return null;
		}
	}

	/**
	 * Shifts every node vertically so the topmost node sits at offset. For example, y values 40,
	 * 25 and 60 with offset 10 become 25, 10 and 45.
	 */
	public void setGraphMinY(KPGraph g, int offset) {
		// loadGraph gives no graph for a file it cannot read
		if (g == null) return;
		boolean setNodeY = false;
		int minNodeY = 0;
		for (KPNode n : g.getNodes()) {
			// The setNodeY flag makes the first node's y the starting minimum, so graphs lying
			// entirely below 0 are also handled.
			if (n.getY() < minNodeY || !setNodeY) {
				minNodeY = n.getY();
				setNodeY = true;
			}
		}
		for (KPNode n : g.getNodes()) {
			n.setY(n.getY() - minNodeY + offset);
		}
	}

	/**
	 * Registers itself as its own listener and adds itself to the given menu. Subclasses supply
	 * the behaviour by overriding doAction.
	 */
	public class KPMenuItem extends JMenuItem implements ActionListener {
		static final long serialVersionUID = 0;  
		String name;

		public KPMenuItem(String passedName, JMenu menu) {
			super(passedName);
			name = passedName;
			addActionListener(this);
			menu.add(this);
		}

		public void actionPerformed(ActionEvent e) {
			doAction();
		}

		public void doAction() {
			//override me!
		}
	}

	public class LayoutMenuItem extends KPMenuItem implements ActionListener {
		static final long serialVersionUID = 0; 
		public GraphLayout layout;

		public LayoutMenuItem(String passedName, JMenu menu,
				GraphLayout passedLayout) {
			super(passedName, menu);
			layout = passedLayout;
		}

		/**
		 * Runs the layout on whatever graph is currently shown, then rebuilds the panel so the new
		 * positions are displayed.
		 */
		public void doAction() {
			KPGraph g = kpgp.getGraph();
			if (g != null) {
				layout.layout(g);
				refresh();
			}
		}
	}

	public class ScriptThread extends Thread {

		/**
		 * Each pass needs both graphs to be non-empty; otherwise it only re-enables the button.
		 * After starting a morph it polls kpgp.morphing every 100 ms, so the panel is expected to
		 * clear that flag when the animation finishes. Passes repeat only while continuousMorphing
		 * is on and no stop has been requested.
		 */
		public void run() {
			int iteration = 1;
			try {
				while (true) {
					if (firstGraph != null && firstGraph.size != 0
							&& secondGraph != null && secondGraph.size != 0) {
						kpgp.morphing = true;
						// iteration counts passes from 1 and selects the line style used when
						// cycling settings.
						setSettings(iteration++);
						kpgp.morph(firstGraph, secondGraph);

						while (kpgp.morphing)
							sleep(100);

						if (!oneWay && !threadShouldDie) {
							sleep(500);
							runButton.setText("<- morph");
							kpgp.morphing = true;
							kpgp.morph(secondGraph, firstGraph);
							while (kpgp.morphing)
								sleep(100);
							runButton.setText("morph ->");
						}
					}

					runButton.setEnabled(true);
					sleep(500);

					if (!kpgp.continuousMorphing || threadShouldDie)
						break;
				}
				text.setText("Click 'morph' to re-start");
			} catch (InterruptedException e) {
				runButton.setEnabled(true);
			}
			// the next click starts a new run
			st = null;
		}

		/**
		 * With random settings each flag is set independently with probability one half. With
		 * cycling, iteration % 4 picks the stage: pass 1 uses neither flag, pass 2 fade only, pass
		 * 3 extend only, and pass 4 (stage 0) both, after which the cycle repeats.
		 */
		public void setSettings(int iteration) {
			int stage = 0;
			boolean describeMorphStyle = false;
			if (kpgp.randomMorphSettings) {
				if (Math.random() < 0.5)
					kpgp.extendLinesinMorph = true;
				else
					kpgp.extendLinesinMorph = false;

				if (Math.random() < 0.5)
					kpgp.fadeLinesinMorph = true;
				else
					kpgp.fadeLinesinMorph = false;
			}
			else if (kpgp.cycleMorphSettings) {
				stage = iteration % 4;

				if (stage == 1) {
					//neither
					kpgp.extendLinesinMorph = kpgp.fadeLinesinMorph = false;
				}
				else if (stage == 2) {
					kpgp.extendLinesinMorph = false;
					kpgp.fadeLinesinMorph = true;
				}
				else if (stage == 3) {
					kpgp.extendLinesinMorph = true;
					kpgp.fadeLinesinMorph = false;
				}
				else if (stage == 0) {
					kpgp.extendLinesinMorph = true;
					kpgp.fadeLinesinMorph = true;
				}
			}

			if (describeMorphStyle) {
				String line = "";
				if (kpgp.extendLinesinMorph)
					line += "Links extend and shrink";
				if (kpgp.fadeLinesinMorph) {
					if (kpgp.extendLinesinMorph)
						line += " and also fade";
					else
						line += "Links fade in and out";
				}
				if (!kpgp.fadeLinesinMorph && !kpgp.extendLinesinMorph)
					line += "Links change midway";
				text.setText(line);
			}
		}
	}

	public void shutDown() {
		System.exit(0);
	}

	public void doAbout() {
		JOptionPane.showMessageDialog(null,
				"Oct 25 04 (applet version), Alex Morgan.\nComments welcome!");
	}

	/**
	 * Remembers the chosen file's directory in dataPath so the next dialog opens there. The graph
	 * is shown only if it has a node collection.
	 */
	public void loadGraph() {
		File loadFile;
		JFileChooser jfc = new JFileChooser(dataPath);

		jfc.setDialogTitle("File containing graph data");
		int returnVal = jfc.showOpenDialog(kpgp);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			loadFile = jfc.getSelectedFile();
			dataPath = loadFile.getParent();
			KPGraph newg = new KPJGraph(loadFile);
			if (newg != null) {
				if (newg.getNodes() != null)
					kpgp.setGraph(newg);
			}
		}
	}

	/**
	 * The panel itself is the Printable. Printing runs only if the user confirms the dialog, and
	 * failures are reported through the panel.
	 */
	public void doPrint() {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(kpgp);
		if (job.printDialog())
			try {
				job.print();
			} catch (Exception e) {
				kpgp.errorMessage("Cannot print", e.toString());
			}
	}

	/**
	 * Swaps in a fresh panel that holds the same graph, then revalidates so the content pane lays
	 * it out again.
	 */
	public void refresh() {
		KPGraph g = kpgp.getGraph();
		getContentPane().remove(kpgp);
		kpgp = new KPGraphPanel(null);
		kpgp.setGraph(g);
		getContentPane().add(kpgp);
		kpgp.revalidate();
	}

	public String getAppletInfo() {
		return "Shows a linear morph of two layouts of the same network. Author: Alex Morgan, version 0.5";
	}
}
