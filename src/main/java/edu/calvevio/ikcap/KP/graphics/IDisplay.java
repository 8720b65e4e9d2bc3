package edu.calvevio.ikcap.KP.graphics;

import edu.calvevio.ikcap.KP.graph.Flow;
import edu.calvevio.ikcap.KP.graph.KPGraph;
import edu.calvevio.ikcap.KP.graph.KPNode;

import java.util.Collection;
import java.util.List;

/*
 * This defines a basic display interface that has a few utility methods that we may need.
 */
public interface IDisplay {
	/**
	 * Interface fields are implicitly static and final, so implementers cannot change these
	 * values.
	 */
	public boolean interrupted = false;

	/** The implementer's own background colour and loaded series. */
	public IColor getBackgroundColor();

	public List<KPGraph> getGraphSeries();

	public int getX();
	public int getY();
	public int getWidth();
	public int getHeight();

	public void resize(int w, int h);

	public void resizePanel(KPGraph g);

	public double getWidth (String label, Object font);

	public void errorMessage (String title, Object detail);

	public void saveCursor();

	public void setWaitCursor ();

	public void restoreCursor();

	public void setTitle (String title);

	public Object chooseItem (String prompt, Object[] items);

	public void refresh ();

	public void refresh (int x, int y, int width, int height);

	public void invalidate();

	/**
	 * Takes nodes as a Collection, so callers may pass any collection of KPNode.
	 */
	public void jiggleSet(Collection<KPNode> nodes);

	public void addObject (Object nObj);

	public IGraphics getIGraphics ();

	public void animateFlowMain(Flow flow);

	public void animateFlow(Flow flow);
}
