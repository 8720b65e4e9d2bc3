package edu.calvevio.ikcap.KP.extra;

import edu.calvevio.ikcap.KP.graph.Flow;
import edu.calvevio.ikcap.KP.graph.KPGraph;
import edu.calvevio.ikcap.KP.graph.KPLink;
import edu.calvevio.ikcap.KP.graph.KPNode;
import edu.calvevio.ikcap.KP.graphics.IColor;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Animates flow along shown links using the "story list" of each link, with step 0 mapped to the
 * earliest active day.
 */
public class DiffusionFlow
	extends Flow
{
	
	/**
	 * Kept at or below zero: the smallest daysAgoSubmitted minus one over visible links, so step +
	 * offset gives daysAgoSubmitted. E.g. earliest 5 gives offset 0; earliest -4 gives offset -5.
	 */
	int offset = 0;// amount we have shifted
	// time so that 0 is the first active time
	
	// sliding window in days over which to use
	// most-recent-topic heuristic to color nodes
	public int nodeDominantTopicWindow = 10;
	
	public DiffusionFlow(KPGraph g) {
		super(g);
		bubbleRadius = 6;
		minLinkTime = 1000L;
		bubbleIterations = 50;
		skipStepsWithNoFlow = true;
		reColorNodesWhenFlowPassesThrough = false;
		animationLeavesTrails = true;
		trailsFade = true;
		maxTrailAge = 10.0;
		
		// calculate minimum active time for shown nodes
		for (KPNode n:graph.getShownNodes()) {
			if (n.getChildren() != null)
				for (KPLink l:n.getChildren()) {
					if (!l.child.hidden) {
						ArrayList<DiggStory> stories =
							(ArrayList<DiggStory>) l.getAttValue("story list");
						if (stories == null)
							continue;
						for (DiggStory story: stories) {
							// subtract one from daysAgoSubmitted to get active time
							if (story.daysAgoSubmitted - 1 < offset)
								offset = story.daysAgoSubmitted - 1;
						}
					}
				}
		}
		System.out.println("Offset is " + offset);
	}
	
	public void recompute() {
		// nothing
	}
	
	// all links on which flow might be possible
	public HashSet<KPLink> getAllFlowLinks() {
		HashSet<KPLink> result = new HashSet<KPLink>();
		for (KPNode n:graph.getShownNodes()) {
			if (n.getChildren() != null)
				for (KPLink l:n.getChildren()) {
					if (!l.child.hidden)
						result.add(l);
				}
		}
		return result;
	}

	// links on which flow is allowed for the given step
	public HashSet<KPLink> getActiveLinks(int step) {
		HashSet<KPLink> result = new HashSet<KPLink>();
		for (KPNode n:graph.getShownNodes()) {
			if (n.getChildren() != null) {
				boolean found = false;
				for (KPLink l:n.getChildren()) {
					if (!l.child.hidden) {
						ArrayList<DiggStory> stories =
							(ArrayList<DiggStory>) l.getAttValue("story list");
						if (stories != null)
							for (DiggStory story: stories) {
								if (story.daysAgoSubmitted == 
									step + offset) {
									found = true;
									break;
								}
							}
						if (found) {
							result.add(l);
							found = false;
						}
					}
				}
			}
		}
		System.out.println(result.size() + " active links at step " + step);
		return result;
	}
	
	/**
	 * Every link carries equal flow.
	 */
	public double flowValue(KPLink l) {
		return 1.;
	}

	/**
	 * Colors the bubble by the topic of the first story submitted at this step, or black when none
	 * match.
	 */
	public IColor getBubbleColor(KPLink l, int step, int pathNum) {
		ArrayList<DiggStory> stories =
		(ArrayList<DiggStory>) l.getAttValue("story list");
		if (stories == null)
			return IColor.black;
		for (DiggStory story: stories)
			if (story.daysAgoSubmitted == step + offset) {
				return story.colorBasedOnTopic(l.graph);
			}
		return IColor.black;
	}

	// may be subclassed for other behavior
	public boolean terminateAtStep(int step) {
		if (step + offset > 0)
			return true;
		else
			return false;
	}
	
	// may be subclassed for other behavior
	public void oncePerAnimationStep(int step) {
		for (KPNode n:graph.getShownNodes()) {
			String topic = DiggStory.dominantTopic(n, step + offset, nodeDominantTopicWindow);
			if (topic != null)
				n.setFillColor(DiggStory.topicColor(graph, topic));
		}
	}
	
}
