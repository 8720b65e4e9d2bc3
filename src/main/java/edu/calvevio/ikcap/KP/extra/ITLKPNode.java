package edu.calvevio.ikcap.KP.extra;

/**
 * A node as the automation calls pass it: its label and its id.
 */
public class ITLKPNode {
	/**
	 * Both fields stay null until set; nothing here checks them.
	 */
	String label, id;

	public String getLabel() {return label;}
	public void setLabel(String label) {this.label = label;}
	public String getId() {return id;}
	public void setId(String id) {this.id = id;}
}
