package edu.calvevio.ikcap.KP;

import edu.calvevio.ikcap.KP.graph.KPGraph;
import edu.calvevio.ikcap.KP.graph.KPLink;
import edu.calvevio.ikcap.KP.graph.KPNode;
import edu.calvevio.ikcap.KP.graphics.IColor;
import edu.calvevio.ikcap.KP.graphics.IGraphics;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class LinkTimeLine extends TimeLine {

	/**
	 * Could be parent, could be child
	 */
	KPNode node;

	IColor highlightColor = IColor.red;

	/**
	 * colors.firstLevelIndex is time point; each sub-arraylist is one
	 * connection to show
	 */
	List<List<IColor>> colors;

	/**
	 * Constrains height, <0 for unlimited.
	 */
	int maxConnectionsAllowed = -1;

	int lineWidth = 4;

	/**
	 * In or out links, using KPTimePanel values
	 */
	int direction = KPTimePanel.OUTLINK;

	int maxConnectionsShown = 0;

	float startY;

	boolean highlighting = false;

	/**
	 * 
	 * @param node
	 * @param focusNodeLabels
	 *            Labels of the linked nodes to show; all nodes if null or empty
	 * @param direction
	 *            one of KPTimePanel.INLINK or KPTimePanel.OUTLINK
	 * @param tp
	 */
	public LinkTimeLine(KPNode node, List<String> focusNodeLabels, int direction,
			KPTimePanel tp) {
		this.node = node;
		this.direction = direction;
		timePanel = tp;
		// Construct map of connection colors
		List<KPGraph> graphSeries = tp.kp.kpgp.graphSeries;
		colors = new ArrayList<List<IColor>>();
		// Add all KPNodes with a strong enough link to given node
		for (int i = 0; i < graphSeries.size(); i++) {
			colors.add(new ArrayList<IColor>());
			int connection = 0;
			KPGraph g = graphSeries.get(i);
			// cur is this node's counterpart in graph i, looked up by id.
			KPNode cur = g.findNode(node.getId());

			for (ListIterator<KPNode> nodeIt = g.getNodes().listIterator(); nodeIt.hasNext()
					&& (maxConnectionsAllowed < 0 || connection < maxConnectionsAllowed);) {
				KPNode other = nodeIt.next();
				boolean showNode = false;
				
				// Check that node label is one of the focus labels
				if (focusNodeLabels != null && focusNodeLabels.size() > 0) {
					for (int j = 0; j < focusNodeLabels.size(); j++) {
						if(focusNodeLabels.get(j).equals(other.getLabel())) {
							showNode = true;
							break;
						}
					}
				} else {
					showNode = true;   // default if nothing is supplied
				}

				if(showNode && cur != null) {
					List<KPLink> objects = null;
					if (direction == KPTimePanel.INLINK) {
						objects = cur.getParents();
					} else if (direction == KPTimePanel.OUTLINK) {
						objects = cur.getChildren();
					}
					if (objects != null) {
						for (KPLink link : objects) {
							KPNode linkNode = null; 
							if(direction == KPTimePanel.INLINK) {
								linkNode = link.parent;
							} else if (direction == KPTimePanel.OUTLINK) {
								linkNode = link.child;
							}
						
							// Count at most one qualifying link per other node, and only links at or
							// above the graph's minimum positive strength. Each one adds a stripe in
							// the other node's fill color.
							if (link.strength >= g.minPositiveLinkStrength
									&& linkNode.equals(other)) {
								colors.get(i).add(other.getFillColor());
								connection++;
								break;
							}
						}
					}
				}
			}
			if (connection > maxConnectionsShown) {
				maxConnectionsShown = connection;
			}
		}
	}

	@Override
	public boolean intersects(Point p) {
		// Hit-testing uses only the vertical band. startY is set during paint, so it is 0 before
		// the first paint.
		if (p.y >= startY && p.y <= startY + maxConnectionsShown * lineWidth) {
			return true;
		}
		return false;
	}

	@Override
	public void paint(Graphics2D awtGraphics, Rectangle br, KPTimePanel kptp) {
		IGraphics g2 = new IGraphicsImpl(awtGraphics);
		// One column for each time index
		int segments = colors.size();

		// Lines are spaced evenly down the panel. Feature k of n starts at (k + 0.5)/n of the
		// height.
		startY = br.y + br.height * (kptp.features.indexOf(this) + .5f)
				/ kptp.features.size();
		if (highlighting) {
			g2.setColor(highlightColor);
		} else {
			IColor c = node.getFillColor();
			// A label colored like the panel background would be invisible, so black is used
			// instead.
			if(c.equals(kptp.background)) {
				c = IColor.black;
			}
			g2.setColor(c);
		}
		g2.drawString(node.getLabel(), br.x + 10, (int) startY);

		for (int i = 0; i < colors.size(); i++) {
			for (int j = 0; j < colors.get(i).size(); j++) {
				// Brighten the colors in highlight mode
				if (!highlighting) {
					g2.setColor(colors.get(i).get(j));
				} else {
					g2.setColor(colors.get(i).get(j).brighter().brighter());
				}

				g2.fillRect(br.x + i * br.width / segments,
						(int) startY + lineWidth * j, br.width / segments,
						lineWidth);
			}
		}
		if (highlighting) {
			g2.setColor(highlightColor);
			g2.drawRect(br.x, (int) startY, br.width, lineWidth
					* maxConnectionsShown);
		}
	}

	@Override
	public void highlight() {
		// Return early to avoid a redundant refresh while the mouse keeps moving within the line.
		if (highlighting) {
			return;
		}
		highlighting = true;
		timePanel.refresh();
	}

	@Override
	public void deHighlight() {
		if (!highlighting) {
			return;
		}
		highlighting = false;
		timePanel.refresh();
	}
}
