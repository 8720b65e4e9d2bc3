package edu.calvevio.ikcap.KP.graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The Kamada-Kawai spring layout: every pair of shown nodes is joined by a spring whose ideal
 * length grows with their graph-theoretic distance, and the springs' energy is lowered by
 * moving one node at a time with Newton steps. Nodes start on a circle, fixed nodes stay where
 * they are, and all nodes are kept inside the graph's area.
 */
public class KamadaKawai extends GraphLayout {
	/**
	 * EPSILON is the gradient length below which a node counts as settled. MAX_ITERATIONS caps how
	 * many moves are made, and MAX_STEPS_PER_NODE caps the Newton steps in one move.
	 */
	static final double EPSILON = 0.1;
	static final int MAX_ITERATIONS = 2000, MAX_STEPS_PER_NODE = 50;

	// the longest distance that distances() gave a pair
	int longest;

	public void layout(KPGraph graph) {
		List<KPNode> nodes = new ArrayList<KPNode>();
		if (graph.getShownNodes() != null)
			for (KPNode n : graph.getShownNodes())
				if (!n.hidden) nodes.add(n);
		int n = nodes.size();
		// With fewer than two shown nodes there are no springs, so the layout returns without
		// refreshing the graph.
		if (n < 2) return;
		int minX = graph.getMinX(), minY = graph.getMinY(), maxX = graph.getMaxX(), maxY = graph.getMaxY();
		// distances() must run first, because it sets longest, which the unit below divides by.
		int[][] d = distances(nodes);
		double side = Math.min(maxX - minX, maxY - minY);
		// This is the spring length per step of graph distance, chosen so the longest distance
		// spans half the shorter side. For example, a 600 by 400 area with longest 4 gives 200 / 4
		// = 50.
		double unit = side / 2 / longest;
		double[][] l = new double[n][n], k = new double[n][n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				if (i != j) {
					l[i][j] = unit * d[i][j];
					// Distinct nodes are always at least 1 apart, so this never divides by zero.
					// Far pairs get weak springs: distance 3 gives 1/9.
					k[i][j] = 1.0 / (d[i][j] * d[i][j]);
				}
		double[] x = new double[n], y = new double[n];
		for (int i = 0; i < n; i++) {
			KPNode nd = nodes.get(i);
			// Free nodes start on a circle of radius side/2 around the centre. The centre is found
			// by integer division, so it rounds down.
			x[i] = nd.fixed ? nd.getX() : (maxX + minX) / 2 + side / 2 * Math.sin(2 * Math.PI * i / n);
			y[i] = nd.fixed ? nd.getY() : (maxY + minY) / 2 + side / 2 * Math.cos(2 * Math.PI * i / n);
		}
		for (int iter = 0; iter < MAX_ITERATIONS; iter++) {
			// the node with the largest gradient moves next
			int m = -1; double maxDelta = EPSILON;
			for (int i = 0; i < n; i++) {
				if (nodes.get(i).fixed) continue;
				double[] g = gradient(i, x, y, l, k);
				double delta = Math.sqrt(g[0] * g[0] + g[1] * g[1]);
				if (delta > maxDelta) {maxDelta = delta; m = i;}
			}
			if (m < 0) break;
			for (int step = 0; step < MAX_STEPS_PER_NODE; step++) {
				double[] g = gradient(m, x, y, l, k);
				if (Math.sqrt(g[0] * g[0] + g[1] * g[1]) <= EPSILON) break;
				// a, b and c are the second derivatives of the energy by x twice, by x and y, and
				// by y twice.
				double a = 0, b = 0, c = 0;
				for (int i = 0; i < n; i++) {
					if (i == m) continue;
					double dx = x[m] - x[i], dy = y[m] - y[i];
					// The distance is floored at 0.01, as in gradient(), so nodes on one spot
					// don't divide by zero.
					double dist3 = Math.pow(Math.max(Math.sqrt(dx * dx + dy * dy), 0.01), 3);
					a += k[m][i] * (1 - l[m][i] * dy * dy / dist3);
					b += k[m][i] * l[m][i] * dx * dy / dist3;
					c += k[m][i] * (1 - l[m][i] * dx * dx / dist3);
				}
				double det = a * c - b * b;
				// A singular matrix gives no Newton step, so this node's move ends.
				if (det == 0) break;
				// This solves [a b; b c] times the step = -g by Cramer's rule, then clamps the
				// result into the graph's area.
				x[m] = Math.max(minX, Math.min(maxX, x[m] + (b * g[1] - c * g[0]) / det));
				y[m] = Math.max(minY, Math.min(maxY, y[m] + (b * g[0] - a * g[1]) / det));
			}
		}
		// Fixed nodes are never written back. The others are rounded to whole pixels.
		for (int i = 0; i < n; i++)
			if (!nodes.get(i).fixed)
				nodes.get(i).setPosition((int)Math.round(x[i]), (int)Math.round(y[i]));
		graph.refresh();
	}

	/** The partial derivatives of the energy by node m's x and y. */
	double[] gradient(int m, double[] x, double[] y, double[][] l, double[][] k) {
		double[] g = new double[2];
		for (int i = 0; i < x.length; i++) {
			if (i == m) continue;
			double dx = x[m] - x[i], dy = y[m] - y[i];
			double dist = Math.max(Math.sqrt(dx * dx + dy * dy), 0.01);
			g[0] += k[m][i] * (dx - l[m][i] * dx / dist);
			g[1] += k[m][i] * (dy - l[m][i] * dy / dist);
		}
		return g;
	}

	/**
	 * Breadth-first distances over parent and child links, both directions; pairs that are not
	 * connected get the largest distance plus one.
	 */
	int[][] distances(List<KPNode> nodes) {
		int n = nodes.size();
		HashMap<KPNode, Integer> index = new HashMap<KPNode, Integer>();
		for (int i = 0; i < n; i++) index.put(nodes.get(i), i);
		int[][] d = new int[n][n];
		// Starting at 1 keeps unit finite when no two nodes are linked.
		longest = 1;
		for (int s = 0; s < n; s++) {
			Arrays.fill(d[s], -1);
			d[s][s] = 0;
			LinkedList<KPNode> queue = new LinkedList<KPNode>();
			queue.add(nodes.get(s));
			while (!queue.isEmpty()) {
				KPNode nd = queue.removeFirst();
				List<KPNode> neighbours = new ArrayList<KPNode>();
				if (nd.getChildren() != null) for (KPLink link : nd.getChildren()) neighbours.add(link.child);
				if (nd.getParents() != null) for (KPLink link : nd.getParents()) neighbours.add(link.parent);
				for (KPNode other : neighbours) {
					Integer j = index.get(other);
					// j is null for neighbours outside the shown list, so paths never pass through
					// them. A negative entry means the node has not been reached yet.
					if (j != null && d[s][j] < 0) {
						d[s][j] = d[s][index.get(nd)] + 1;
						longest = Math.max(longest, d[s][j]);
						queue.add(other);
					}
				}
			}
		}
		// Unconnected pairs get one more than the longest real distance, and longest takes that
		// value too. For example, a longest of 3 gives unconnected pairs 4 and sets longest to 4.
		int connected = longest;
		for (int[] row : d)
			for (int j = 0; j < n; j++)
				if (row[j] < 0) longest = row[j] = connected + 1;
		return d;
	}
}
