package edu.calvevio.ikcap.KP.graph;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Simulated-annealing layout: each try moves one random movable node to a nearby point and keeps
 * it if the energy drops, or otherwise with probability exp(-change/temperature).
 */
public class AnnealLayout extends GraphLayout {
	public KPGraph graph;
	
	// what we anneal with
	public int annealTemp[] = {200, 120, 60, 30, 20};
	public int annealRadius[] = {100, 50, 35,  20, 15};

	// how much do we jiggle after we anneal?
	public int jiggleTemp[] = new int[5];
	/**
	 * jiggleTemp is all zeros, so jiggle stages keep only moves that lower the energy. Each radius
	 * array is read by stage index alongside its temperature array, so it must be at least as
	 * long.
	 */
	public int jiggleRadius[] = {10, 5, 4, 3, 2};
	
	/**
	 * A stage ends after this many tries in a row without a counted improvement.
	 */
	public int maxBadRun = 500;
	/**
	 * Caps the tries per stage at this times the movable node count, e.g. 500 * 40 nodes = 20000.
	 */
	public int maxRunsPerNode = 500;
	/**
	 * Time limit per stage; a negative value turns it off.
	 */
	public double secondsPerTemperature = 5.0;
	
	public double edgeWeight = .01;
	public double negativeEdgeWeight = .001;
	public double varWeight = 0;
	public double edgeCrossWeight = 0;
	public double nodeCrossWeight = 0;
	public double edgeDownWeight = 0;
	public double typeDist = 0;
	public double nodeDistanceWeight = 1000000;
	public double edgeDistanceWeight = 0;
	// edge distance weight used while jiggling
	public double jiggleEdgeDistanceWeight = 100000;
	
	public String XAxisFeature = null;
	public String YAxisFeature = null;
	
	/**
	 * Candidate position written by newConfig and read back by annealIters and energyChange.
	 */
	int newX=0,newY=0;
	public boolean annealing=false;

	double totalNodeDistanceSquared=0;
	public boolean separateIsolates=true;		// Pull the isolates out and line them up.
	public boolean justJiggle = false;
	
	public AnnealLayout() {
	}

	public List<KPNode> moveableNodes=null;	// If this is not null, then only these can be moved

	public void layout(KPGraph g) {
		graph = g;
		doAnneal();
	}
	
	public void doAnneal() {
		annealing = true;
		if(graph.panel!=null)
			graph.panel.saveCursor();
		System.out.println("Annealing");
		if(moveableNodes!=null && moveableNodes.size()>0)
			System.out.println(moveableNodes.size()+" moveable nodes");
		if(graph.panel!=null)
			graph.panel.setWaitCursor();
		int jiggleStart = 0;
		if (!justJiggle) {
			annealIters(annealTemp.length, 0, annealTemp, annealRadius);
			jiggleStart = annealTemp.length;
		}
		if (jiggleTemp != null && jiggleTemp.length > 0) {
			// Swapped only for the jiggle stages and restored afterward, so the configured value
			// survives.
			double tmp = edgeDistanceWeight;
			edgeDistanceWeight = jiggleEdgeDistanceWeight;
			annealIters(jiggleTemp.length, jiggleStart, jiggleTemp, jiggleRadius);
			edgeDistanceWeight = tmp;
		}
		
		justJiggle = false; // Now, always anneal, not just jiggle.
		
		annealing = false;
		if(graph.panel!=null)
			graph.panel.restoreCursor();
	}
	
	HashMap<KPNode, Integer> constraintMinX = new HashMap<KPNode, Integer>();
	HashMap<KPNode, Integer> constraintMaxX = new HashMap<KPNode, Integer>();

	public int regionsX=10;
	/**
	 * Null until assigned, and newConfig draws from it, so it must be set before layout.
	 */
	public IRandom rand = null;

	/**
	 * Splits the panel width into min(distinct values, regionsX) bands and confines each node to
	 * the band for its X-feature value. Integers, Doubles (truncated) and numeric Strings count;
	 * other values leave the node unconstrained. Example: width 1000, 4 distinct values from 0 to
	 * 30, bands 250 wide; value 15 gives band 15*4/30 = 2, so X 500..750.
	 */
	void setMinandMaxX(List<KPNode> usedNodes) {
		int minValue=0, maxValue=0;
		boolean seenOne=false;
		int index = -1;
		if(XAxisFeature!=null)
			index = graph.attNames.indexOf(XAxisFeature);
		// Null maps tell newConfig that no node is constrained.
		if(index == -1) {
			System.out.println("Coulnd't find feature called "+XAxisFeature);
			constraintMaxX=null;
			constraintMinX=null;
			return;
		}
		HashMap<KPNode, Integer> values = 
			new HashMap<KPNode, Integer>();	
		HashSet<Integer> distinctValues = new HashSet<Integer>();
		for(KPNode n:usedNodes) {
			Object value = n.getAttIndex(index);
			int intval=0;
			boolean found=false;
			if (value instanceof Integer) {
				intval = ((Integer) value).intValue();
				found=true;
			} else if (value instanceof Double) {
				intval = ((Double) value).intValue();
				found=true;
			} else if (value instanceof String) {
				try {
					intval = Integer.parseInt((String) value);
					found=true;
				} catch (NumberFormatException e) {
					found = false;
				}
			} 

			if(found) {
				values.put(n, new Integer(intval));
				distinctValues.add(new Integer(intval));
				if (!seenOne || intval<minValue)
					minValue = intval;
				if (!seenOne || intval>maxValue)
					maxValue = intval;
				seenOne = true;
			}
		}
		System.out.println(distinctValues.size()+" distinct values seen between "+minValue+" and "+maxValue);
		// With no numeric value there is one band, which constrains no node.
		int rangeSplit = Math.max(1, Math.min(distinctValues.size(), regionsX));
		int width = graph.panel.getWidth();  // We set up 0 to be the left hand side of the canvas
		int panelWidth = width/rangeSplit;
		System.out.println("Width is "+width+", range split is "+rangeSplit+", and panel width is "+panelWidth);
		if(constraintMinX==null)
			constraintMinX = new HashMap<KPNode, Integer>();
		if(constraintMaxX==null)
			constraintMaxX = new HashMap<KPNode, Integer>();
		for (KPNode n:values.keySet()) {
			int val = values.get(n);
			// When every value is the same, all nodes share the first band.
			int panel = maxValue == minValue ? 0 : (int) ((val-minValue)*rangeSplit/(maxValue-minValue));
			// The maximum value lands one past the last band, so it is pulled back into it.
			if (panel==rangeSplit) panel--;
			
			constraintMinX.put(n, new Integer( panel*panelWidth));
			constraintMaxX.put(n, new Integer( (panel+1)*panelWidth));
		}
		graph.intervalWidth = panelWidth;
		graph.minIntervalValue=minValue;
		graph.maxIntervalValue=maxValue;
		graph.numIntervals=rangeSplit;
	}

	/**
	 * Collects the movable nodes, then runs one stage per entry using temperature[i] and
	 * radius[i].
	 */
	void annealIters(int iters, int itStart, int temperature[], int radius[]) {
		List<KPNode> usedNodes = new LinkedList<KPNode>();
		int cur_run=0;
		int socialites=0;
		double energyChange=0.0;
		boolean someNodesFixed = false;
		
		// First grab up all the isolates, pull them out
		//   and then line them up.
		if (separateIsolates) {
			int y = 10; // isolates will start at 10, and move down thirty a piece
			AbstractCollection<KPNode> refNodes = graph.getCurrentSetOrShown();
			System.out.println("There are "+refNodes.size()+" reference nodes for isolates");
			for(KPNode n:refNodes) {
				// Unfixed isolates are stacked down the right edge and never join the moving set.
				if(n.isIsolate(graph.getCurrentSetOrShown()) && !n.fixed) {
					n.setX(n.getMaxX()-n.getWidth()-20);
					n.setY(y);
					y+=30;
				} else {
					// Only nodes that are in, not fixed and, when moveableNodes is set, listed
					// there get moved. Any fixed node stops recentering.
					if(n.isIn() && !n.fixed && (moveableNodes==null || moveableNodes.contains(n))) {
						usedNodes.add(n);
						n.setUpShownLinks();
						socialites++;
					} else if(n.fixed)
						someNodesFixed=true;
				}
			}
		} else {
			for(KPNode n:graph.getCurrentSetOrShown()) {
				if(n.isIn() && !n.fixed && (moveableNodes==null || moveableNodes.contains(n))) {
					usedNodes.add(n);
					n.setUpShownLinks();
					socialites++;
				} else if(n.fixed)
					someNodesFixed=true;
			}
		}
		usedNodes = new ArrayList<KPNode>(usedNodes);	// Make it certainly random access

		System.out.println(socialites+" nodes will be considered for moving");

		// The literal text "null" counts as no feature.
		if(XAxisFeature!=null && !XAxisFeature.equals("null")) {
			setMinandMaxX(usedNodes);
		} else {
			constraintMaxX=null;
			constraintMinX=null;
			graph.intervalWidth=0;
		}

		// here's where we can force nodes back into the viewing area.
		// we may have to force nodes to keep within their boundaries, and move them into
		//   them if they're outside
		for (KPNode n:usedNodes) {
			// Nodes more than radius[0] outside the bounds are snapped to the edge; nearer ones
			// are left to the moves.
			if (n.getX()<=n.getMinX()-radius[0])
				n.setX(n.getMinX());
			if (n.getY()<=n.getMinY()-radius[0])
				n.setY(n.getMinY());
			if (n.getX()>=n.getMaxX()-n.getWidth()+radius[0])
				n.setX(n.getMaxX()-n.getWidth());
			if (n.getY()>=n.getMaxY()-n.getHeight()+radius[0])
				n.setY(n.getMaxY()-n.getHeight());
		}
		
		/* Add up the squared edge lengths once, the brute force way,
		   into totalNodeDistanceSquared; energyChange then updates it
		   based on new configurations. */
		initialEnergy(usedNodes);

		int total=0;
		long start = System.currentTimeMillis();
		for(int iter=0;iter<iters;iter++) {
			int runMax = maxRunsPerNode*usedNodes.size();
			int tried=0,changes=0;
			double cume_change=0.0;
			cur_run=0;
			long startTime = System.currentTimeMillis();
			// Whichever comes first ends the stage: try budget, bad-run limit or time limit.
			while (runMax>0 && cur_run<maxBadRun) {
				if (secondsPerTemperature>=0 && (System.currentTimeMillis()-startTime)>=secondsPerTemperature*1000) break;
				runMax--;
				KPNode moved = newConfig(radius[iter], socialites, usedNodes);
				tried++;
				// energyChange adds the move to the total, which a rejected move takes back
				double oldTotal = totalNodeDistanceSquared;
				energyChange = energyChange(usedNodes, socialites,moved, newX, newY);
				// Only an improvement at a radius above 4 resets the run of
				//  unproductive tries
				if(energyChange<0 && radius[iter]>4)
					cur_run=0;
				else
					cur_run++;
				
				// A worse move survives with chance exp(-change/T), e.g. change 60 at T 120 gives
				// about 0.61. At T 0 only improvements are kept.
				// newConfig gives no node when it finds no place to move to.
				if(moved != null && (energyChange < 0 ||
					(temperature[iter]>0 && Math.random()<Math.exp(-energyChange/temperature[iter])))) {
					moved.setX(newX); moved.setY(newY);
					changes++;
					cume_change+=energyChange;
				} else
					totalNodeDistanceSquared = oldTotal;
			}
			// When we anneal, be sure to recenter
			if(!someNodesFixed)
				graph.recenter();
			graph.refresh();			
			total+=tried;
		}
		// Links set up when the nodes were collected are cleared once all stages finish.
		for (KPNode n:usedNodes) {
			n.clearShownLinks();
		}

		float seconds = (System.currentTimeMillis()-start)/1000.0f;
		System.out.println(total+" iterations in "+seconds+" seconds, for "+
				(total/seconds)+" iterations per second");

	}
	
	public double maxAttempts = 10;
	KPNode newConfig(int radius,  int socialites, List<KPNode> usedNodes) {
		return newConfig(radius, socialites, usedNodes, 0);
	}
	
	/**
	 * Picks a random node among the first socialites and draws up to about 500 candidate points
	 * within radius, each strictly inside its bounds. If none fits, it starts over with a fresh
	 * node, up to maxAttempts more times, and then returns null. Sets newX and newY as a side
	 * effect.
	 */
	KPNode newConfig(int radius,  int socialites, List<KPNode> usedNodes, int attempt) {
		KPNode moved = usedNodes.get(rand.nextInt(socialites));
		int iter = 500;
		boolean constrained=false;
		int minX=0, maxX=0;
		if (constraintMinX!=null && (constraintMinX.get(moved)!=null)) {
			constrained=true;
			minX = constraintMinX.get(moved);
			maxX = constraintMaxX.get(moved) - moved.getWidth();
			// A band narrower than the node collapses to its left edge.
			if(maxX<minX) maxX = minX;
		} else {
			minX = moved.getMinX();
			maxX = moved.getMaxX()-moved.getWidth();
		}
		// If we're constrained and we're out of bounds,
		//   better to just punt to the middle of the window

		if (constrained && ((moved.getX()+radius<minX) || (moved.getX()-radius>maxX))) {
			// This moves the node right away, before any energy is measured.
			moved.setX((minX+maxX)/2);
		}
		
		//  pick some new location
		do {
			int chosenRadius = rand.nextInt(radius)+1; // Get rid of the zero radius
			// About one angle per unit of circumference: radius 10 gives 63 angles.
			int options = (int) (Math.PI*2*chosenRadius)+1;
			double angle = (Math.PI*2.0*rand.nextInt(options))/options;
			newX = moved.getX()+(int)(chosenRadius*Math.sin(angle));
			newY = moved.getY()+(int)(chosenRadius*Math.cos(angle));
			
		} while (((newX<=minX) || (newX>=maxX) || 
				(newY<=moved.getMinY()) || (newY+moved.getHeight()>=moved.getMaxY())) &&
				(iter-- >0));
		if (iter<=0) {
			if (attempt < maxAttempts)
				return newConfig(radius, socialites, usedNodes, attempt+1);
			return null;
		}
		return moved;
	}
	
	/**
	 * Sums squared lengths of shown child links from the movable nodes. Positive strength adds the
	 * full length; other strengths subtract it times negativeEdgeWeight. The sum seeds
	 * totalNodeDistanceSquared.
	 */
	double initialEnergy(List<KPNode> usedNodes) {
		double edgeLength=0.0, edgesUpScore=0.0;
		
		double res=0.0;

		for( KPNode n:usedNodes) {
			if (n.getShownChildren() != null)
				for(KPLink l: n.getShownChildren()) {
					KPNode k = l.child;
					if((k==n) ||
					   (!l.showLink()) ||
					   (k.isIn()==false)) continue;
					double distSquare = distSquare(n.getX(), n.getY(), k.getX(), k.getY());
					if(l.strength > 0)
						edgeLength += distSquare;
					else
						edgeLength -= distSquare*negativeEdgeWeight;

					if(edgeDownWeight != 0)
						edgesUpScore += anglePenalty(n.getX(), n.getY(), k.getX(), k.getY());
				}
		}
		totalNodeDistanceSquared = edgeLength;

		res += edgeLength*edgeWeight;
		
		if(edgeDownWeight != 0)
			res += edgesUpScore*edgeDownWeight;
		
		return res;
	}

	/**
	 * Energy difference if moved went to (newX, newY); negative means better. Only terms that
	 * touch moved are computed, and moved itself is not moved. It does update
	 * totalNodeDistanceSquared.
	 */
	public double energyChange(List<KPNode> usedNodes,  int socialites, KPNode moved, int newX, int newY) {
		double eChange=0.0;
		double varDelta=0.0;
		double edgeLength=0.0, edgesUpScore=0.0;
		int edgeCrossings=0, nodeCrossings=0;
		
		if (moved==null) 
			return 0.0;

		if(moved.getShownChildren()!=null)
		for( KPLink l: moved.getShownChildren()) {
			KPNode k = l.child;
			if(k==moved) continue;
			if(!l.showLink() || (k.isIn()==false)) continue;
			
			double oldDistSquare = distSquare( moved.getX(), moved.getY(), k.getX(), k.getY());
			double newDistSquare = distSquare( newX, newY, k.getX(), k.getY());
			double delta = newDistSquare-oldDistSquare;
			// Uses the total before the next line adds delta, so these two lines must stay in this
			// order.
			varDelta+= delta*(newDistSquare+oldDistSquare - (2.0*totalNodeDistanceSquared+delta)/socialites);
			totalNodeDistanceSquared+= delta;

			if(l.strength>0)
				edgeLength+=delta;
			else
				edgeLength-= delta*negativeEdgeWeight;

			/* Changing energy due to edge crossings:
			   How has the new position of moved changed the number of edge crossings?
			   Examine every edge and compute the number that cross in the new
			   position, minus those crossing in the old one.
			 */
			
			if(edgeCrossWeight != 0 && k != moved) {
				for(KPNode o:usedNodes) {
					if(o.getShownChildren()!=null)
						for( KPLink l2:o.getShownChildren()) {
							KPNode k2 = l2.child;
							if(l2.strength>0 && k2!=moved && k2.isIn()) {
								// Counts crossings with the edge's new position minus those with
								// its old one, over positive-strength edges not ending at moved.
								if (lineCross(newX, newY, k.getX(), k.getY(),
										o.getX(), o.getY(), k2.getX(), k2.getY()))
									edgeCrossings++;
								if (lineCross(moved.getX(), moved.getY(), k.getX(), k.getY(),
										o.getX(), o.getY(), k2.getX(), k2.getY()))
									edgeCrossings--;
							}
						}
				}
			}
			
			if (edgeDownWeight != 0 && k != moved) {
				edgesUpScore -= anglePenalty(moved.getX(), moved.getY(), k.getX(), k.getY());
				edgesUpScore += anglePenalty(newX, newY, k.getX(), k.getY());
			}
		}
		
		// Now do it for the parents
		if(moved.getShownParents()!=null)
		for(KPLink l:moved.getShownParents()) {
			KPNode p = l.parent;
			if((p==moved) ||
			   (!l.showLink()) ||
			   (p.isIn() == false)) continue;
			double oldDistSquare = distSquare( moved.getX(), moved.getY(), p.getX(), p.getY());
			double newDistSquare = distSquare( newX, newY, p.getX(), p.getY());
			double delta = newDistSquare-oldDistSquare;
			varDelta+= delta*(newDistSquare+oldDistSquare - (2.0*totalNodeDistanceSquared+delta)/socialites);
			totalNodeDistanceSquared+= delta;
			if(l.strength>0)
				edgeLength+=delta;
			else
				edgeLength-=delta*negativeEdgeWeight;
			
			if (edgeCrossWeight != 0 && p != moved) {
				for(KPNode o:usedNodes) {
					if(o.getShownChildren()!=null)
						for(KPLink l3:o.getShownChildren()) {
							if (l3.strength>0) {
								KPNode k2 = l3.child;
								if(k2!=moved && k2.isIn()) {
									if (lineCross(newX, newY, p.getX(), p.getY(),
											o.getX(), o.getY(), k2.getX(), k2.getY()))
										edgeCrossings++;
									if (lineCross(moved.getX(), moved.getY(), p.getX(), p.getY(),
											o.getX(), o.getY(), k2.getX(), k2.getY()))
										edgeCrossings--;
								}
							}
						}
				}
			}	
			if (edgeDownWeight != 0 && p != moved) {
				// Parent first, matching the argument order anglePenalty expects.
				edgesUpScore -= anglePenalty(p.getX(), p.getY(), moved.getX(), moved.getY());
				edgesUpScore += anglePenalty(p.getX(), p.getY(), newX, newY);
			}				
		}
		
		eChange += edgeLength*edgeWeight;
		eChange += varDelta*varWeight;
		eChange += edgeCrossWeight*edgeCrossings;
		eChange += edgeDownWeight*edgesUpScore;


		// Node Crossings
		if(nodeCrossWeight != 0 || edgeDistanceWeight != 0) {
			// Both terms scan every shown edge that doesn't touch moved.
			for(KPNode o:graph.getShownNodes()) {
				if (o==moved) continue;
				// grab all the edges and see what we've got
				if(o.getShownChildren()!=null)
					for(KPLink l:o.getShownChildren()) {
						KPNode k = l.child;

						if(!l.showLink() || (k.isIn()==false)) continue;
						if (k==moved) continue;
	
						// Not a child node, not a moved node... safe to check node encroachment
						if(nodeCrossWeight != 0) {
							if(labelHitsNode(moved, newX, newY, o, k))
								nodeCrossings++;
							// subtract the crossings at the current location
							if(labelHitsNode(moved, moved.getX(), moved.getY(), o, k))
								nodeCrossings--;
						}
						
						if(edgeDistanceWeight != 0) {
							// Inverse squared distance to each edge, new minus old, so moving
							// closer to an edge costs more.
							eChange+=edgeDistanceWeight/edgeDistance(o, k, newX, newY);
							eChange-=edgeDistanceWeight/edgeDistance(o, k, moved.getX(), moved.getY());
						}
					}
			}
			eChange += nodeCrossWeight*nodeCrossings;
		}
		
		// Repulsion from every shown node, fixed ones included: 1,000,000/100² = 100 at 100
		// pixels, against 25 at 200.
		for(KPNode other:graph.getShownNodes()) {
			if (other == moved) continue;
			double  distSquare = distSquare( newX, newY, other.getX(), other.getY());
			eChange+=nodeDistanceWeight/distSquare;
			// we're done with distSquare, so feel free to use as one value
			distSquare = distSquare( moved.getX(), moved.getY(), other.getX(), other.getY());
			eChange -= nodeDistanceWeight/distSquare;			
		}
		
		return eChange;
	}

	/**
	 * Child below the parent scores under π/2, child above scores π/2 or more, and equal heights
	 * score π/2.
	 */
	public double anglePenalty(int px, int py, int cx, int cy) {
		if(py==cy)	// Oops
			 return Math.PI/2.0;	// maximally vertical!
		double angle = Math.abs(Math.atan((double)(px-cx)/(py-cy)));
		if(py>cy)	// angle check is relative to vertical.
			angle += Math.PI/2.0;
		return angle;
	}
	
	/* example node crossing:  parent node and child node form the edge.  
	   moved node is moving from x,y to newX,newY, with X,Y as measured at the
	   top, left hand corner of the node */
	public boolean labelHitsNode(KPNode node, int x, int y, KPNode parent, KPNode child) {
		if (lineCross(x, y, x + node.getWidth(), y, parent.getX(), parent.getY(), child.getX(), child.getY()))
			return true;
		if (lineCross(x + node.getWidth(), y, x + node.getWidth(), y + node.getHeight(), parent.getX(), parent.getY(), child.getX(), child.getY()))
			return true;
		if (lineCross(x + node.getWidth(), y + node.getHeight(), x, y + node.getHeight(), parent.getX(), parent.getY(), child.getX(), child.getY()))
			return true;
		if (lineCross(x, y + node.getHeight(), x, y, parent.getX(), parent.getY(), child.getX(), child.getY()))
			return true;
		return false;
	}
	
	// This finds the squared distance of a point from an edge.
	public double edgeDistance(KPNode parent, KPNode child, int x, int y) {
		double lambdaTimesDS = (parent.getX()-child.getX())*(x-child.getX()) + (parent.getY() - child.getY())*(y-child.getY());
		if (lambdaTimesDS<0)
			return distSquare(x, y, child.getX(), child.getY());
		double DS = distSquare(parent.getX(), parent.getY(), child.getX(), child.getY()); 
		if (lambdaTimesDS > DS) {
			return distSquare(x, y, parent.getX(), parent.getY());
		}
		double lambda = lambdaTimesDS / DS;
		int xlam = child.getX() + (int) (lambda*(parent.getX() - child.getX()));
		int ylam = child.getY() + (int) (lambda*(parent.getY() - child.getY()));
		return distSquare(x, y, xlam, ylam);
		
	}
	
	public double distSquare( int x1, int y1, int x2, int y2) {
		int dx = x1-x2;
		int dy = y1-y2;
		return dx*dx+dy*dy;
	}

	/**
	 * Crossing means the bounding boxes overlap and the second segment's endpoints lie strictly on
	 * opposite sides of the line through the first. An endpoint lying on that line doesn't count.
	 */
	boolean lineCross(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		int mina, maxa, minb, maxb;
		
		if (x1<x2){
			mina = x1;
			maxa = x2;
		} else {
			mina = x2;
			maxa = x1;
		}
		if (x3<x4) {
			minb = x3;
			maxb = x4;
		} else {
			minb = x4;
			maxb = x3;
		}
		if ((mina>maxb) || (maxa<minb) ) return false;
		
		
		if (y1<y2){
			mina = y1;
			maxa = y2;
		} else {
			mina = y2;
			maxa = y1;
		}
		if (y3<y4) {
			minb = y3;
			maxb = y4;
		} else {
			minb = y4;
			maxb = y3;
		}
		
		if ((mina>maxb) || (maxa<minb)) return false;
		
		double n3const, n4const;
		if(x2==x1) {	// Vertical line, special case
			n3const = x3-x1;
			n4const = x4-x1;
		} else if(y2 == y1) {	// Horizontal line, special case			
			n3const = y3-y1;
			n4const = y4-y1;
		} else {
			// Long and double arithmetic keep the cross products from overflowing int.
			long ydelt = y2-y1;
			long xdelt = x2-x1;
			n3const = (double) (x3-x1)*ydelt-(double) (y3-y1)*xdelt;
			n4const = (double) (x4-x1)*ydelt-(double) (y4-y1)*xdelt;		
		}
		// The segments cross when the other endpoints lie on opposite sides
		if((n3const>0 && n4const<0) || (n3const<0 && n4const>0)) {
			return true;
		}
		return false;
	}
}
