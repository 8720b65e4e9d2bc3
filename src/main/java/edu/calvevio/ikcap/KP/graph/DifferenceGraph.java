/*
 * Pairs the nodes of two graphs by label and copies layout positions between matched nodes. The
 * constructor takes the wider link-strength range of the two graphs, then builds forward and
 * reverse node maps. setFirstLayoutToSecond saves the first graph's coordinates before overwriting
 * them, and restoreFirstLayout puts them back. Node iteration reports only the first graph's
 * nodes.
 */
package edu.calvevio.ikcap.KP.graph;

import edu.calvevio.ikcap.KP.graphics.Point;

import java.util.HashMap;
import java.util.LinkedList;

public class DifferenceGraph extends KPGraph {
	public KPGraph first, second;
	/**
	 * correspondence keys every non-null first node, with a null value when no label matches;
	 * revCorr holds only the non-null matches.
	 */
	HashMap<KPNode, KPNode> correspondence, revCorr;

	
	// saved positions of the first graph's nodes, indexed by node order
	Point[] tmpPoints = null;
	
	public DifferenceGraph(KPGraph g1, KPGraph g2) {
		this.first = g1;
		this.second = g2;
		this.tmpPoints = new Point[g1.size()];
		
		this.minLinkStrengthSeen = g1.minLinkStrengthSeen;
		if (g2.minLinkStrengthSeen < this.minLinkStrengthSeen) {
			this.minLinkStrengthSeen = g2.minLinkStrengthSeen;
		}

		this.maxLinkStrengthSeen = g1.maxLinkStrengthSeen;
		if (g2.maxLinkStrengthSeen > this.maxLinkStrengthSeen) {
			this.maxLinkStrengthSeen = g2.maxLinkStrengthSeen;
		}
		
		this.setCorrespondence();
	}
	
	public void setCorrespondence() {
		this.correspondence = new HashMap<>(this.first.size());
		this.revCorr = new HashMap<>(this.first.size());
		for (KPNode nd : this.first.getNodes()) {
			if (nd != null) {
				KPNode nd2 = this.second.findNode(nd.getLabel());
				this.correspondence.put(nd, nd2);
				if (nd2 != null) {
					// If two first nodes share a label, the later one overwrites the earlier in
					// revCorr.
					this.revCorr.put(nd2, nd);
				}
			}
		}
	}
	
	public KPNode getSecond(KPNode nd) {
		return this.correspondence.get(nd);
	}
	
	public KPNode getFirst(KPNode nd) {
		return this.revCorr.get(nd);
	}
	
	public KPLink getSecond(KPLink l) {
		KPNode parent = this.getSecond(l.parent);
		KPNode child = this.getSecond(l.child);
		// Only a missing parent returns null here; a missing child is still passed to
		// findChildLink.
		if (parent == null) return null;
		return parent.findChildLink(child);
	}
	
	public KPLink getFirst(KPLink l) {
		KPNode parent = this.getFirst(l.parent);
		KPNode child = this.getFirst(l.child);
		if (parent == null) return null;
		return parent.findChildLink(child);
	}
	
	public void setSecondLayoutToFirst() {
		for (KPNode nd : this.second.getNodes()) {
			KPNode f = this.getFirst(nd);
			if (f!= null) {
				nd.setX(f.getX());
				nd.setY(f.getY());
			}
		}
	}
	
	public void setFirstLayoutToSecond() {
		int i = 0;
		for (KPNode nd : this.first.getNodes()) {
			KPNode s = this.getSecond(nd);
			if (s != null) {
				// Slot i follows first's node order, so a node with no match keeps a null slot and
				// restoreFirstLayout skips it.
				if (this.tmpPoints[i] == null) 
					this.tmpPoints[i] = new Point();
				this.tmpPoints[i].x = nd.getX();
				this.tmpPoints[i].y = nd.getY();
				
				nd.setX(s.getX());
				nd.setY(s.getY());
			}
			i++;
		}
		
	}
	
	public void restoreFirstLayout() {
		int i = 0;
		for (KPNode nd : this.first.getNodes()) {
			if (this.tmpPoints[i] != null) {
				nd.setX(this.tmpPoints[i].x);
				nd.setY(this.tmpPoints[i].y);
			}
			i++;
		}
	}

	@Override
	public LinkedList<KPNode> getNodes() {
		return this.first.getNodes();
	}
}
