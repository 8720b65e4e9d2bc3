/*
 * Node action returning each node's value at a fixed attribute index, named after that attribute.
 */
package edu.calvevio.ikcap.KP.graph;

class AttNodeAction extends NodeAction {
	int attIndex;
	
	public AttNodeAction(KPGraph g, int index) {
		super(g.getAttName(index), g);
		attIndex = index;
	}

	public Object ObjectAction(KPNode node) {
		return node.getAttValue(attIndex);
	}
	
}
