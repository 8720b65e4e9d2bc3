/*
 * Link action yielding each link's value for the named attribute it was built with.
 */
package edu.calvevio.ikcap.KP.graph;

class AttLinkAction extends LinkAction {
	String name = null;
	
	public AttLinkAction(KPGraph g, String nm) {
		super(nm, g);
		name = nm;
	}

	public Object ObjectAction(KPLink l) {
		return l.getAttValue(name);
	}
}
