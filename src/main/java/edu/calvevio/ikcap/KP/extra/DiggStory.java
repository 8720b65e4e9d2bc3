/*
 * Holds one submitted story with its topic and day offsets, and provides static helpers that give
 * each topic a node color and pick a node's most frequent recent topic from the stories on its
 * parent links. Topic colors live in a static map shared by all graphs, built once on first use
 * and then extended as new topics appear.
 */
package edu.calvevio.ikcap.KP.extra;

import edu.calvevio.ikcap.KP.IColorImpl;
import edu.calvevio.ikcap.KP.graph.KPGraph;
import edu.calvevio.ikcap.KP.graph.KPLink;
import edu.calvevio.ikcap.KP.graph.KPNode;
import edu.calvevio.ikcap.KP.graph.NodeAction;
import edu.calvevio.ikcap.KP.graphics.IColor;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DiggStory {
	
	String link;
	String title;
	String submittedBy;
	String topic;
	public int daysAgoSubmitted;
	public int daysAgoMadePopular;

	/**
	 * Created lazily by topicColor and null until then.
	 */
	public static HashMap<String,IColor> topicColorMap = null;
	
	public static int nextColorIndex = 0;
	
	public DiggStory(String link, String title, String submittedBy, String topic,
			int daysAgoSubmitted, int daysAgoMadePopular) {
		this.link = link;
		this.title = title;
		this.submittedBy = submittedBy;
		this.topic = topic;
		this.daysAgoSubmitted = daysAgoSubmitted;
		this.daysAgoMadePopular = daysAgoMadePopular;
	}
	
	public String toString() {
		return title + " (" + daysAgoSubmitted + ")";
	}
	
	public static IColor topicColor(KPGraph graph, String topic) {
		
		if (topic == null)
			return IColor.white;
		
		// Seeded only on the first call, from the graph passed then; later graphs reuse the same
		// map.
		if (topicColorMap == null) {
			// re-use color map from any defined fillColor attribute
			NodeAction na =
				graph.featureMap.storedNodeAction.get(
					graph.featureMap.findNodeFeature("fillColor"));
			topicColorMap = new HashMap<String,IColor>();
			if (na != null)
				for (Object key:na.objectColorMap.keySet()) {
					if (key instanceof String) {
						topicColorMap.put((String)key,
								na.objectColorMap.get(key));
						nextColorIndex++;
						// The index wraps at length minus one, so it cycles 0 through length-2:
						// with 5 colors it runs 0,1,2,3,0.
						if (nextColorIndex >= KPNode.nodeColors.length - 1)
							nextColorIndex = 0;
					}
				}
		}
		
		IColor c = topicColorMap.get(topic);
		if (c != null)
			return c;
		
		c = KPNode.nodeColors[nextColorIndex++];
		if (nextColorIndex >= KPNode.nodeColors.length - 1)
			nextColorIndex = 0;
		topicColorMap.put(topic, c);
		
		return c;
	}
	
	public IColor colorBasedOnTopic(KPGraph graph) {
		return topicColor(graph, topic);
	}
	
	/**
	 * Counts topics of parent-link stories made popular in the window (time - window, time], or on
	 * any day up to time when window is zero or less; e.g. time 5, window 10 accepts days -4 to 5.
	 * Ties go to the topic that first reached the higher count, as the test is strictly greater.
	 * Returns null with no parents or no matching story.
	 */
	public static String dominantTopic(KPNode node, int time, int window) {

		// make hash to calculate topic frequency as of this time
		HashMap<String,Integer> topicFreq = new HashMap<String,Integer>();
		
		// bail if no parents upon which to base decision
		if (node.getParents() != null) {

			topicFreq.clear();
			int max = 0;
			String dominantTopic = null;
			for (KPLink pl:node.getParents()) {
				ArrayList<DiggStory> plstories =
					(ArrayList<DiggStory>) pl.getAttValue("story list");
				if (plstories == null)
					continue;
				for (DiggStory ds:plstories) {
					if (ds.daysAgoMadePopular <= time &&
							(window <= 0 || ds.daysAgoMadePopular > time - window)) {
						if (topicFreq.get(ds.topic) == null)
							topicFreq.put(ds.topic,1);
						else
							topicFreq.put(ds.topic,
									1 + topicFreq.get(ds.topic));
						if (topicFreq.get(ds.topic) > max) {
							max = topicFreq.get(ds.topic);
							dominantTopic = ds.topic;
						}
					}
				}
			}
			return dominantTopic;
		}
		return null;
	}
	
	// debugging
	public static void showColorMap() {
		// Does nothing before topicColor has built the map.
		if (topicColorMap != null) {
			JFrame jf = new JFrame("Topic color map");
			JPanel p = new JPanel();
			jf.add(p);
			for (String topic:topicColorMap.keySet()) {
				JLabel l = new JLabel(topic);
				l.setBackground((((IColorImpl)topicColorMap.get(topic)).color));
System.out.println("Adding to colormap: " +
								   topic + " -> " +
								   topicColorMap.get(topic));
				p.add(l);
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					jf.pack();
					jf.setVisible(true);
				}
			});
		}
	}
}
