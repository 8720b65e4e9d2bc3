package edu.calvevio.ikcap.KP.graph;

import edu.calvevio.ikcap.KP.graphics.IColor;
import edu.calvevio.ikcap.KP.graphics.IDisplay;
import edu.calvevio.ikcap.KP.graphics.IFont;
import edu.calvevio.ikcap.KP.graphics.IGraphics;
import edu.calvevio.ikcap.KP.graphics.IShape;
import edu.calvevio.ikcap.KP.graphics.Rectangle;
import edu.calvevio.ikcap.KP.graphics.Stroke;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * KPNodes are the nodes in knowledge production graphs.  They can have
 * parents and children, and have other attributes related to
 * graphical layout and representation.  Computed widths, heights and labels
 * are cached to avoid expensive font operations.
 */
public class KPNode {
	/** The graph this node belongs to. */
	public KPGraph graph;
	// parents and children
	//
	/** A list of the children of this node. */
	public LinkedList<KPLink> children=null;
	/** A list of the parents of this node.*/
	public LinkedList<KPLink> parents=null;
	// The next two are used for an optimized representation of
	// the links actually shown, which vary depending on properties
	// of the linked nodes like absorption, thresholds, etc.
	//
	/** A list of the children of this node that are actually showing
	and will be drawn.*/
	public LinkedList<KPLink> shownChildren=null;
	/** A list of the parents of this node that are actually showing
	and will be drawn.*/
	public LinkedList<KPLink> shownParents=null;
	/** A set of the nodes that have been visually absorbed into this node.*/
	public HashSet<KPNode> absorbedNodes;
	/** Keep track of the node that this node is absorbed by, if it is 
	    in the set of another node.*/
	KPNode absorbedBy = null;
	
	/** Sets of nodes this node belongs to that may be visually highlighted
	    together.*/
	public List<Set<KPNode>> highlightedSets = null;
	// how constrained the node is to move
	//
	/** This is a node that is only meant to have links
	to the left of its parents and children. */
	public boolean constrainedToLeft = false;
	/** This is a node that is only meant to have links
	to the right of its parents and children. */
	public boolean constrainedToRight = false;

	/** Hidden or shown.*/
	public boolean hidden = false;
	/** Highlighted to show a flow or select.*/
	public boolean highlighted = false;

	public boolean fixed = false;

	// actual attribute values
	//
	/** The x and y coordinates of the upper left corner of the node, ignoring size and links.*/
	public int x, y;
	/** Stores the values of any non-standard attributes this node has.*/
	public Object[] attValues = null;
	/** A string used to store a short mnemonic label of the node. */
	public String label = null;
	/** A string used to store a label of the node. */
	public String name=null;
	/** A string used as the main id of the node. */
	public String id=null;

	double value;
	/** Keep track of the color of the text in the node. The default is black.*/
	public IColor fontColor=IColor.get("black");
	/** Keep track of the basic color of the node. The default is white.*/
	public IColor fillColor=IColor.get("white");
	/** Used for when a node has a gradient fill. This can be used in a node shape draw routine. 
	    The default is null (no gradient fill effect).*/
	public IColor secondFillColor=null;
	/** Keep track of the color of the edges around the node. The default is black.*/
	public IColor outlineColor=IColor.get("black");
	/** Keep track of the color of the node when highlighted. The default is null.*/
	public IColor highlightColor=null;
	/** Some colors for the nodes, assigned to attribute values.
	 */
    public static final  IColor nodeColors[]={IColor.get(156,156,255), IColor.red,
	IColor.green,
	IColor.yellow,
	IColor.lightGray,
	IColor.orange,
	IColor.magenta, IColor.cyan,
	IColor.get(128,255,128),
	IColor.pink,
	IColor.blue,
	IColor.get(138,43,226).brighter(), // Blue Violet, lighter
	IColor.get(20,195,182),
	IColor.get(165,42,42), // brown
	
	IColor.get(107,142,35), // olive drab
    IColor.get(255,127,80), // coral 
	IColor.get(255,140,0), // dark orange
	IColor.get(255,20,147), // deep pink
	IColor.get(154,205,50), // yellow green
	IColor.get(216,191,216), // thistle
	IColor.get(220,220,220), // gainsboro
	IColor.get(222,184,135) // burly wood
	                   };

    /** The font info for the node text.*/
	 IFont font = null;
	/* A flag that is set when the user is in the middle of typing a node name;
	   the label is not drawn while it is set. */
	public boolean nameTextField=false;


	/* There are a set of different shapes used to draw different
	   nodes. */
	public static final KPNodeShape OVAL=new KPNodeOval();
	public static final KPNodeShape RECTANGLE=new KPNodeRectangle();
	public static final KPNodeShape DIAMOND=new KPNodeDiamond();
	public static final KPNodeShape TRIANGLE=new KPNodeTriangle();
	public static final KPNodeShape SHAPELESS=new KPNodeShape();
	public static final KPNodeShape PERSON=new KPNodePerson();
	public KPNodeShape []nodeShapes=null;
	
	
    public static KPNodeShape[] shapes = {OVAL,RECTANGLE,DIAMOND};
	/** The default node shape.*/
	public KPNodeShape defaultShape=OVAL;
	// miscellaneous
	/** The size, which can be the result of a computation and/or
	user input.  It is compared with other nodes, so only the numeric range matters. */
	public double size = 1.0;

	/** The bounding rectangle of this node.*/
	public Rectangle extent;
	public boolean widthNeedsRecomputing = true;
	public boolean heightNeedsRecomputing = true;
	public boolean labelNeedsRecomputing = true;


	public KPNode(){
	    makeNode(null,0,0, null, null);
	}
	
	/**
	 * The usual constructor. Not much different than the next two, which are given for
	 * convenience.
	 * 
	 * @param Id
	 * @param theGraph
	 * @param attributeValues
	 */
	
	public KPNode(String Id,KPGraph theGraph,List<Object> attributeValues){
	    makeNode(Id,0,0, theGraph, attributeValues);
	}
	
	/**
	 * This one is for new nodes where the attribute values are not yet known.
	 * @param Id
	 * @param theGraph
	 */
	public KPNode(String Id,KPGraph theGraph){
	    makeNode(Id,0,0, theGraph, null);
	}

	/**
	 * Ditto but with initial position specified.
	 * @param Id
	 * @param theGraph
	 */
	public KPNode(String Id,int X,int Y,KPGraph theGraph){
	    makeNode(Id,X, Y, theGraph, null);
	}
	
	/**
	 * Ditto, but with all that.
	 */
	public KPNode(String Id,int X,int Y,KPGraph theGraph,List<Object> attributeValues){
	    makeNode(Id,X, Y, theGraph, attributeValues);
	}
	
	public void makeNode(String Id,int X,int Y,KPGraph theGraph,List<Object> attributeValues)
	{
		id=Id;
		name=Id;
		label=Id;
		x=X;
		y=Y;
		graph=theGraph;	

		extent=new Rectangle();
		extent.x=X;
		extent.y=Y;
		
		if(attributeValues!=null){
			Object o;

			// The array is sized to the whole list up front, so setAttValue below never has to
			// grow it.
			attValues=new Object[attributeValues.size()];

			// copy attributes in, making sure not to use them up for
			// use by another node
			for(int i=0;i<attributeValues.size();i++){
				o=attributeValues.get(i);
				setAttValue(i,o);
			}
		}
	}
	
	// label, id, and name accessors
	//
	public String getId(){
	    return id;
	}

	public void setId(String i){
	    id=i;
	}

	/** Return the index of this node in the parent graph.*/
	public int getIndex(){
		int i=0;
		// Nodes are compared with equals, so the first equal node in the graph's order gives the
		// index; -1 means this node is not in the graph.
		for (KPNode n: graph.getNodes()){
		    if (n.equals(this)) {
            return i;
        }
			i++;
		}
		return -1;
	}

	String lastComputedLabel="";
	public String getLabel(){
	    // The cache holds until update() is called, so a change to the feature map alone does not
	    // show up in the label.
	    if (!labelNeedsRecomputing){
			return lastComputedLabel;
		}
		// A label from the feature map takes precedence over the node's own label field.
		String s = graph.featureMap.getText(this,"label");
		String res=null;

		// just an optimization to avoid multiple level lookups
		// in getLabel
		if (s!=null) {
            res = s;
        } else {
            res = label;
        }

		lastComputedLabel=res;
		labelNeedsRecomputing=false;
		return res;
	}

	public void setLabel(String lbl){
		label=lbl;
		// Links are refreshed and the caches invalidated because the node's size depends on the
		// label.
		updateLinks();
		update();
	}

	/** Mark the cached width, height and label as needing recomputation.*/

	public void update(){
		widthNeedsRecomputing=true;
		heightNeedsRecomputing=true;
		labelNeedsRecomputing=true;
	}

	// Stuff related to absorbing nodes into other nodes and related
	// hiding and showing etc.
	
	public boolean showNode(){
	    return !hidden;
	}
	
	public void showNode(boolean val){
	    hidden=!val;
	}

	public boolean isIn(){
	    return !hidden;
	}


	public LinkedList<KPLink> getChildren(){
	    return children;
	}

	
	public LinkedList<KPLink> getParents(){
	    return parents;
	}

	/** Return a list of children that are showing, or all children
	if the shown links have not been set up.*/

	public LinkedList<KPLink> getShownChildren(){
	    if (shownChildren!=null) {
            return shownChildren;
        } else {
            return children;
        }
	}

	/** Return a list of parents that are showing, or all parents
	if the shown links have not been set up.*/

	public LinkedList<KPLink> getShownParents(){
	    if (shownParents!=null) {
            return shownParents;
        }
	    else {
            return parents;
        }
	}

	// Sets up some lists of all links actually being shown in the parent/child 
	// relationships by preprocessing the normal complete list of
	// children and parents.  These are kept separately, since if a
	// parent or child gets absorbed or otherwise hidden by another
	// node that won't in general force an immediate recomputation of this
	// node.
	//
	public void setUpShownLinks(){
		if(getChildren()!=null){
			shownChildren=new LinkedList<KPLink>();
			for(KPLink l:getChildren()){
				// Only links whose other end is not hidden and whose link itself is showing are
				// kept.
				if(l.child.isIn()&&l.showLink()){
					shownChildren.add(l);
				}
			}
		}
		if(getParents()!=null){
			shownParents=new LinkedList<KPLink>();
			for(KPLink l:getParents()){
				if(l.parent.isIn()&&l.showLink()){
					shownParents.add(l);
				}
			}
		}
	}

	public void clearShownLinks(){
		shownChildren=null;
		shownParents=null;
	}

	/** Add a new link that represents the relationship between this
		node (as parent) and the child argument node. The first addChild/2 has
		the strength argument, while the others create or take the link.
	*/
	public KPLink addChild(KPNode child,double strength){
		KPLink link=new KPLink(this,child);
		link.setStrength(strength);
		// The child side is updated with false so that it does not call back and add the same link
		// a second time.
		return addChild(link,true);
	}

	public KPLink addChild(KPNode child) {
		return addChild(new KPLink(this,child),true);
	}
	
	/**
	 * This is used to add a link to the node.
	 * 
	 * @param link
	 */
	public KPLink addChild(KPLink link,boolean childNeedsUpdate){
		if(children==null) {
            children=new LinkedList<KPLink>();
        }
		children.add(link);
		if (childNeedsUpdate){
			link.child.addParent(link,false);
		}
		return(link);
	}

	/**
	 * Convenience method for simple parent adding
	 * 
	 */
	public KPLink addParent(KPNode parent){
		return addParent(new KPLink(parent,this),true);
	}

	

	public KPLink addParent(KPLink link,boolean parentNeedsUpdate){
		if(parents==null) {
            parents=new LinkedList<KPLink>();
        }
		parents.add(link);
		if (parentNeedsUpdate) {
            // Passing false stops addChild from calling addParent back, which would otherwise
            // recurse without end.
            link.parent.addChild(link,false);
        }
		return link;
	}


	


	/** Returns null if there is no such link.
	 */
	public KPLink findChildLink(KPNode child){
	    if (getChildren()==null) {
            return null;
        }
	    for(KPLink l:getChildren()){
			if (l.child==child) {
                return l;
            }
		}
		return null;
	}

	/** Returns null if there is no such link.
	 */
	public KPLink findParentLink(KPNode parent){
	    if (getParents()==null) {
            return null;
        }
	    for(KPLink l:getParents()){
			if (l.parent==parent) {
                return l;
            }
		}
		return null;
	}

	/** Remove the child node given, and also remove the corresponding parent in the child.*/

	public void removeChild(KPNode child){
	    if (getChildren()==null){
			return;
		}
		
		for(KPLink childLink:getChildren()){
			if (childLink.child==child) {
				// The method returns right after removing, so the list is not iterated again after
				// being modified.
				getChildren().remove(childLink);
				// removeParent finds no matching link left in the child and ends the mutual
				// recursion there.
				child.removeParent(this);
				return;
			}
		}
	}

	/** Remove the parent node given, and also remove the corresponding
	child in the parent.*/

	public void removeParent(KPNode parent){
	    if (getParents()==null){
			return;
		}

		for(KPLink parentLink:getParents()){
			if (parentLink.parent==parent) {
				getParents().remove(parentLink);
				parent.removeChild(this);
				return;
			}
		}
	}

	/** Runs the update method on all parent and child links for drawing.*/

	public void updateLinks(){
	    if (getParents()!=null){
			for(KPLink l:getParents()){
				l.updateGraphics();
			}
		}
		if (getChildren()!=null) {
			for(KPLink l:getChildren()){
				l.updateGraphics();
			}
		}
	}

	public KPGraph getGraph(){
		return graph;
	}

	/** Hides the other node and records it as absorbed into this one,
	    so that assemblies of nodes can be displayed as a single item.
	*/

	public void absorb(KPNode other){
		System.out.println("Ingesting "+other+" into "+this);
		other.hidden=true;
		other.absorbedBy=this;
		if(this.absorbedNodes==null){// Make the structure for the node holding the absorbedNodes
			absorbedNodes=new HashSet<KPNode>();
		}
		// If already absorbed, make sure not to add multiple times.
		if(!absorbedNodes.contains(other)){
			absorbedNodes.add(other);
		}
	}

	/**
	 * This has the opposite effect from absorb, taking a node that has been absorbed into
	 * this node and showing it again next to this node.
	 * 
	 *  @param other	This is the node to disconnect and show again.
	 * */
	public void unAbsorb(KPNode other){
		// The node is shown again offset by 10 in each direction, but it stays in absorbedNodes.
		if(this.absorbedNodes!=null&&this.absorbedNodes.contains(other)){
			other.setX(getX()+10);
			other.setY(getY()+10);
			other.hidden=false;
			other.absorbedBy=null;
		}
	}

	public boolean isIsolate(){
	    return isIsolate(null);
	}
	
	/** Returns true if all neighbors are either hidden, linked below
	    the strength thresholds, or, if the argument is not null, not in the
	    set specified.
	*/
	public boolean isIsolate(AbstractCollection<KPNode> referenceNodes){
		if(parents!=null){
			for(KPLink l:parents){
				KPNode parent=l.parent;
				// A link counts only when its strength is at least the positive threshold or at
				// most the negative one, and the neighbour is not hidden.
				if ((l.strength>=graph.minPositiveLinkStrength||l.strength<=graph.maxNegativeLinkStrength)&&parent.isIn()){
					// Neighbours outside the reference set are ignored rather than breaking
					// isolation.
					if(referenceNodes!=null&&!referenceNodes.contains(parent)){
						continue;
					}else{
						return false;
					}
				}
			}
		}
		if(children!=null){
			for(KPLink l:children){
				KPNode child=l.child;
				if ((l.strength>=graph.minPositiveLinkStrength||l.strength<=graph.maxNegativeLinkStrength)&&child.isIn()){
					if(referenceNodes!=null&&!referenceNodes.contains(child)){
						continue;
					}else{
						return false;
					}
				}
			}
		}
		return true;
	}

	// Attributes
	
	/**
	 * Return the number of attributes for this node.
	 * 
	 * @return
	 */
	public int getNumAtts(){
		if(attValues==null) {
            return(0);
        } else {
            return(attValues.length);
        }
	}

	/**
	 * Return the attribute value at the index indicated.
	 * 
	 * @param i
	 * @return
	 */
	public Object getAttIndex(int i){
		if(attValues==null||i<0||i>=attValues.length) {
            return(null);
        } else {
            return(attValues[i]);
        }
	}
	
	public void setAttIndex(int attIndex, Object val) {
		if (attValues==null || attIndex<0 || attIndex>=attValues.length) {
            return;
        }
		attValues[attIndex]=val;
	}

	/**
	 * Accessor for an attribute value by index.
	 * 
	 * @param i
	 * @return
	 */
	public Object getAttValue(int i){
		if(attValues==null) {
            return(null);
        } else if(graph!=null){
			// A node without a graph always returns null here, even when it holds values.
			if(i<0||i>=attValues.length) {
                return(null);
            } else {
                return(attValues[i]);
            }
		}else{
			return(null);
		}
	}
	
	/** Return the attribute value for the named attribute of the graph.
	 * If the node has no graph, return null.
	 */
	public Object getAttValue(String attName) {
		if (graph!=null) {
            return getAttValue(graph.getAttIndex(attName));
        } else {
            return null;
        }
	}

	/** Set an attribute value at an index in the array.  If the index
	 * is beyond the end of the array, the array is re-created large enough
	 * and all old values are copied over.
	 */
	public void setAttValue(int i,Object value){
		if(attValues==null){
			// Arrays are grown to exactly i+1 entries, so sparse high indexes leave nulls before
			// them.
			attValues=new Object[i+1];
		}else if(attValues.length<i+1){
			Object[] tmp=new Object[i+1];
			//reassign old atts
			System.arraycopy(attValues,0,tmp,0,attValues.length);
			attValues=tmp;
		}
		attValues[i]=value;
	}

	/**
	 * Convenience function to append a single attribute value.
	 * This causes excessive copying, so it is better to
	 * collect values and then add them all at once.
	 * @param val	This is the attribute value to add.
	 */
	public void addAttValue(Object val){
		Object[] tmp;
		if(attValues==null){
			tmp=new Object[1];
		}else{
			tmp=new Object[attValues.length+1];
		}
		// The loop copies nothing when attValues was null, because tmp then has length 1.
		for(int i=0;i<tmp.length-1;i++){
			tmp[i]=attValues[i];
		}
		tmp[tmp.length-1]=val;
		attValues=tmp;
	}

	/**
	 * Convenience function to append several attribute values at once.
	 * This causes less copying.
	 * 
	 * @param values	A list of the attributes to add at once.
	 */
	public void addAttValues(List<Object> values){
		Object[] tmp;
		int offSet;
		if(attValues!=null){
			tmp=new Object[attValues.length+values.size()];
			for(int i=0;i<attValues.length;i++){
				tmp[i]=attValues[i];
			}
			offSet=attValues.length;
		}else{
			tmp=new Object[values.size()];
			offSet=0;
		}
		for (Object o:values) {
            tmp[offSet++]=o;
        }
		attValues=tmp;
	}

	/** A basic drawing routine for the node and its label.*/

	public void draw(IGraphics g){
	    if (hidden) {
            return;
        }
	    IColor fill=getFillColor();
		g.setStroke(new Stroke());
		KPNodeShape shape=getShape();
		int width=getWidthUsingLabel();
		// Height is measured with the real graphics object, since the font metrics come from it.
		int height=getHeight(g); // need actual graphics object
		shape.draw(this,fill,secondFillColor,g,width,height);

		g.setColor(getFontColor());
		
		if(getFont()!=null) {
            g.setFont(getFont());
        }
		if (getLabel()!=null && !nameTextField){
			int labelWidth=(int)g.getWidth(getFont(),getLabel());
			// A person's label is placed below the middle of the shape rather than centred
			// vertically.
			if (shape==PERSON) {
				g.drawString(getLabel(),getX()+(shape.width(width)-labelWidth)/2,
						getY()+g.getAscent(getFont())+height/2);
			} else {
				int textY=getY()+(height+g.getAscent(getFont()))/2;
				// XXX looks  bad, but don't know baseline of triangle yet
				if (shape instanceof KPNodeTriangle) {
                    textY=textY+3;
                }
				g.drawString(getLabel(),getX()+(shape.width(width)-labelWidth)/2,textY);
			}
		}

		// if this node is blocked, draw a big X
		//
		if (graph.flow!=null 
				&& graph.flow.blockedNodes.contains(this)){
			// Both diagonals reach out by the smaller of width and height from the centre, so the
			// X extends beyond the node.
			int reach=Math.min(width,height),
			    cx=getX()+width/2,
			    cy=getY()+height/2;
			g.setColor(IColor.red);
			g.setStroke(new Stroke(2));
			g.drawLine(cx-reach,cy-reach,cx+reach,cy+reach);
			g.drawLine(cx-reach,cy+reach,cx+reach,cy-reach);
		}

	}

	/* Sets the highlight color and marks the node as highlighted,
	   which makes getFillColor use the highlight color.
	*/

	
	public void highlight(IColor highlightCol) {
	    highlightColor=highlightCol;
	    highlighted=true;
	}

	public void dehighlight() {
	    highlighted=false;
	}

	
	// Getters and setters.  Some of these
	// just forward to functions in the
	// graph.

	public int getX(){
		return x;
	}

	public int getY(){
		return y;
	}

	public void setX(int xval){
		extent.x=x=xval;
		updateLinks();
	}

	public void setY(int yval){
		extent.y=y=yval;
		updateLinks();
	}

	public void setPosition(int xval, int yval){
		extent.x=x=xval;
		extent.y=y=yval;
		updateLinks();
	}

	public int getMaxX(){
		return graph.getMaxX();
	}

	public int getMaxY(){
		return graph.getMaxY();
	}

	public int getMinX(){
		return graph.getMinX();
	}

	public int getMinY(){
		return graph.getMinY();
	}


	public int lastComputedWidth=40;
	
	public int getWidth(){
		if (!widthNeedsRecomputing){
		    return lastComputedWidth;
		}
		// Without a panel no font metrics are available, so the cached default of 40 is kept.
		if (graph.panel != null){
		    return getWidthUsingLabel();
		}
		widthNeedsRecomputing=false;
		return lastComputedWidth; // the default
	}

	// The scaling factors per shape are tuned by trial and error
	public int getWidthUsingLabel(){
		if (!widthNeedsRecomputing){
		    return lastComputedWidth;
		}
		// The width never falls below graph.minNodeWidth, both with and without label stretching.
		int width=graph.minNodeWidth;

		if(graph.nodesStretchToLabel) {
			Object f=getFont();
			double rectWidth=graph.panel.getWidth(getLabel(),f);
			KPNodeShape shape=getShape();
			if(shape==OVAL) {
                // Ovals and diamonds are widened beyond the text width so that the label fits
                // inside the curved or slanted outline.
                width=(int)(rectWidth*1.2);
            } else if(shape==DIAMOND) {
                width=(int)(rectWidth*1.5);
            } else {
                width=(int)rectWidth;
            }
			if(width<graph.minNodeWidth) {
                width=graph.minNodeWidth;
            }
		}
		if(graph.nodesUseSize){
			// Size scales linearly against the largest node, for example size 2 with maxNodeSize 4
			// and maxNodeWidth 100 gives 50; this only ever widens the node, never narrows it.
			double altWidth=size/graph.maxNodeSize*graph.maxNodeWidth;

			// The smallest node is pinned to the minimum width rather than its proportional share.
			if(size==graph.minNodeSize) {
                altWidth=graph.minNodeWidth;
            }
			if(altWidth>width) {
                width=(int)altWidth;
            }
		}

		lastComputedWidth=width;
		// The extent includes the margin of nodes in the current node set, but lastComputedWidth
		// does not.
		if (isInCurrentNodeSet()){
			extent.width=width+2*graph.nodeMargin;
		} else {
			extent.width=width;
		}
		widthNeedsRecomputing=false;
		return width;
	}


	public int lastComputedHeight=15;
	
	public int getHeight(){
	    return lastComputedHeight;
	}
	
	/** A more general version that takes a graphics object,
	 * which is more expensive than just returning the cached height.
	 * */
	public int getHeight(IGraphics g) {
		// if the info has already been computed, then use it
		//
	    if (!heightNeedsRecomputing){
	    	return lastComputedHeight;
	    }
	    IFont f=getFont();
		double rectHeight;

		// report a missing graphics object
	    if (g==null){
			System.out.println("Null graphics object");
		}
		// g is still used after the null report, so a null graphics object throws here.
		rectHeight=g.getHeight(f,getLabel());
		if(getShape()==OVAL){
			lastComputedHeight=(int)(rectHeight*1.2);
		}else if(getShape()==PERSON){
			lastComputedHeight=(int)(rectHeight*3.5);
			// People are never drawn shorter than 20, whatever the label height.
			if (lastComputedHeight<20) {
                lastComputedHeight=20;
            }
		}else{
			lastComputedHeight=(int)rectHeight;
		}

		if(graph.nodesUseSize){
			double altHeight=size/graph.maxNodeSize*graph.maxNodeHeight;
			if(size==graph.minNodeSize) {
                altHeight=graph.minNodeHeight;
            }
			if(altHeight>lastComputedHeight) {
                lastComputedHeight=(int)altHeight;
            }
		}
		// remember the height just computed so we don't have to do it again
		//
		heightNeedsRecomputing=false;
		
		// the height given is just the vertical label extent, so
		// it should be adjusted to include the margin.
		if (isInCurrentNodeSet()){
			extent.height=lastComputedHeight+2*graph.nodeMargin;
		} else {
			extent.height=lastComputedHeight;
		}
		
		return lastComputedHeight;
	}

	// Colors, shapes and fonts

	public IColor getFontColor(){
		IColor c=null;
		c=graph.featureMap.getColor(this,"labelColor");
		if (c==null) {
            return fontColor;
        }
		return c;
	}

	public void setFontColor(IColor color){
		fontColor=color;
	}

	public IColor getFillColor(){
		IColor c=null;
		if (highlighted) {
            c=highlightColor;
        } else {
			// This only reports the missing graph or feature map; the next line still uses them.
			if (graph==null || graph.featureMap==null) {
                System.out.println("no graph of feature map for node "+id);
            }
			c=graph.featureMap.getColor(this,"fillColor");
			if (c==null) {
				if (!graph.nodesUseFill) {
                    c=graph.panel.getBackgroundColor();
                } else if (graph!=null && getAttIndex(graph.currentAtt)!=null) {
					// color by the value of the current attribute
					IColor res=graph.getAttValueColor(graph.currentAtt,getAttIndex(graph.currentAtt));
					if (res!=null) {
                        c=res;
                    } else {
                        // A value with no colour yet gets the next one from nodeColors, assigned
                        // through the graph.
                        c=graph.setNextColor(graph.currentAtt,getAttIndex(graph.currentAtt),nodeColors);
                    }
				} else {
                    c=fillColor;
                }
			}
		}
		if (graph.nodesAreTransparent) {
            // Transparency keeps the colour and sets alpha to 128, about half opaque.
            return IColor.get(c.getRed(),c.getGreen(),c.getBlue(),128);
        }
		return c;
	}

	public IColor getOutlineColor(){
		if (!graph.nodesUseOutline) {
            return null;
        }
		IColor c=graph.featureMap.getColor(this,"outlineColor");
		if (c==null) {
            return outlineColor;
        }
		return c;
	}

	public void setOutlineColor(IColor c){
		outlineColor=c;
	}

	public void setDefaultFillColor(IColor color){
		fillColor=color;
	}

	public void setFillColor(IColor c){
		fillColor=c;
	}

	public void setFillColor(int value){
		// value must be a valid index into nodeColors, from 0 to 21.
		fillColor=nodeColors[value];
	}

	public KPNodeShape getShape(){
		KPNodeShape featureShape=graph.featureMap.getShape(this,"shape");
		if (featureShape!=null) {
            return featureShape;
        }
		// A shape feature wins first, then a shape chosen from the current shape attribute, and
		// the default shape last.
		Object val=getAttIndex(graph.currentShapeAtt);
		if (val!=null) {
            return graph.getShape(graph.currentShapeAtt,val,shapes);
        }
		return defaultShape;
	}

	public void setDefaultShape(KPNodeShape newShape){
		defaultShape=newShape;
	}

	public void setShape(KPNodeShape newShape){
		defaultShape=newShape;
	}

	public IFont getFont(){
		if (font==null) {
            // A node without its own font uses the graph's default font.
            return graph.defaultFont;
        }
		return font;
	}

	public void setFont(IFont ft){
		font=ft;
	}

	public void setNameTextField(boolean val){
		System.out.println("Setting name text field to "+val);
		nameTextField=val;
	}

	/** Set the size, keeping the graph's maximum and minimum node sizes up to date.*/
	public void setSize(double newSize){
		// Shrinking the node that held the graph maximum, or growing the one that held the
		// minimum, may change the extreme, so the graph rescans all sizes.
		if (size==graph.maxNodeSize && newSize<size) {
			size=newSize;
			graph.recomputeMaxAndMinSize();
		} else if (size==graph.minNodeSize && newSize>size) {
			size=newSize;
			graph.recomputeMaxAndMinSize();
		} else {
			size=newSize;
			// Otherwise the new size can only widen the range.
			if (size>graph.maxNodeSize) {
                graph.maxNodeSize=size;
            }
			if (size<graph.minNodeSize) {
                graph.minNodeSize=size;
            }
		}
	}

	public boolean isInCurrentNodeSet(){
		return graph.currentNodeSet.contains(this);
	}

	public void addToCurrentNodeSet(){
		if (!isInCurrentNodeSet()){
			graph.currentNodeSet.add(this);
			// The node set adds a margin of nodeMargin on every side, so width and height grow by
			// twice it; removeFromCurrentNodeSet undoes exactly the same amounts, and the
			// membership test keeps it from being applied twice.
			extent.x+=graph.nodeMargin;
			extent.y+=graph.nodeMargin;
			extent.width+=2*graph.nodeMargin;
			extent.height+=2*graph.nodeMargin;
		}
	}

	public void removeFromCurrentNodeSet(){
		if (isInCurrentNodeSet()){
			graph.currentNodeSet.remove(this);
			extent.x-=graph.nodeMargin;
			extent.y-=graph.nodeMargin;
			extent.width-=2*graph.nodeMargin;
			extent.height-=2*graph.nodeMargin;
		}
	}

	/** Weighted count of the nodes within two hops of this node, ignoring
	    link direction: direct neighbors count twice, nodes two hops out once.
	 */

	public double undirectedTwoEigenvectorMeasure(Object weightingFeature) {
		HashSet<KPNode> nbr=new HashSet<KPNode>();
		HashSet<KPNode> nbr2=new HashSet<KPNode>();
		int field=-1;
		HashMap<KPNode, Double> weightHash=null;
		// weightHash, if not null, is a HashMap that holds the score
		// for all of the nodes.
		double totalWeight=0;
		if (getChildren()!=null) {
            for (KPLink l: getChildren()){
			nbr.add(l.child);
		}
        }
		if (getParents()!=null) {
            for (KPLink l: getParents()){
			nbr.add(l.parent);
		}
        }
		// Find all nbr2, nodes 2 hops out
		for (KPNode n: nbr) {
            if (n.getChildren()!=null){
	    	for(KPLink l:n.getChildren()){
	    		if (!nbr.contains(l.child)){
	    			nbr2.add(l.child);
	    		}
	    	}
            }
	    if (n.getParents()!=null){
		for(KPLink l:n.getParents()){
		    if (!nbr.contains(l.parent)) {
                nbr2.add(l.parent);
            }
		}
	    }
		}
		// the two-hop scan comes back to this node through any neighbour
		nbr2.remove(this);
		// if no feature, then weight each node 1
		if (weightingFeature==null) {
		    // Neighbours weigh 2 and two-hop nodes 1. For 3 neighbours and 3 further nodes the
		    // result is 2*3+3 = 9.
		    return 2*nbr.size()+nbr2.size();
		}
		// The following lets you specify an attribute

		if (weightingFeature instanceof String) {
		    // The last attribute name that matches wins; no match leaves field at -1 and falls
		    // back to the unweighted count.
		    for (int i=0; i<graph.attNames.size(); i++) {
				if (weightingFeature.equals(graph.attNames.get(i))) {
					field=i;
				}
		    }
		} else if (weightingFeature instanceof HashMap) {
		    // A map argument gives a per-node weight; every neighbour must have an entry, since a
		    // missing one unboxes null and throws.
		    weightHash=(HashMap)weightingFeature;
		}

		if (field==-1 && weightHash==null) {
            return(2*nbr.size()+nbr2.size());
        }

		for (KPNode n:nbr){
		    if (field !=-1) {
                // The attribute value must be a String holding a number for every neighbour, or
                // the cast or parse throws.
                totalWeight+=2*Double.parseDouble((String)n.getAttValue(field));
            } else if (weightHash!=null) {
                totalWeight+=2*weightHash.get(n);
            } else {
                totalWeight+=2;
            }
		}
		for (KPNode n2:nbr2){
		    if (field !=-1) {
                totalWeight+=Double.parseDouble((String)n2.getAttValue(field));
            } else if (weightHash!=null) {
                totalWeight+=weightHash.get(n2);
            } else {
                totalWeight++;
            }
		}
		return totalWeight;
	}

	public double directedTwoEigenvectorMeasure(HashMap<KPNode,Double> weightingFeature,
			double childWeight){
		// all parents of this node
		HashSet<KPNode> savedParents=new HashSet<KPNode>(),
		// also all children who are not parents
		savedJustChildren=new HashSet<KPNode>();
		
		HashSet<KPNode> nbr2=new HashSet<KPNode>();
		
		// Parent links are weighted more heavily than child links throughout; since this is
		// positive, the parentWeight>0.0 tests below always hold.
		double parentWeight=0.9; // should be pretty high since these are 
		// the conditions that make it likely that there are things that we
		//should also recommend.
		double weightOfParents=0.0;
		double weightOfChildren=0.0;
		double tmpWeight=0.0;
		double result=0.0;
		if(parentWeight>0.0&&getParents()!=null){
			for(KPLink l:getParents()){
				savedParents.add(l.parent);
				weightOfParents+=(weightingFeature==null)?1:(weightingFeature.get(l.parent));
			}
		}
		if(childWeight>0.0&&getChildren()!=null){
			for(KPLink l:getChildren()){
				// A node that is both parent and child is counted only once, as a parent.
				if(!savedParents.contains(l.child)){
					savedJustChildren.add(l.child);
					weightOfChildren+=(weightingFeature==null)?1:(weightingFeature.get(l.child));
				}
			}
		}
		// Direct neighbours count double, the same as in the undirected measure.
		result=2*(parentWeight*weightOfParents+childWeight*weightOfChildren);
		for(KPNode n:savedParents){
			if(parentWeight>0.0&&n.getParents()!=null){
				tmpWeight=0.0;
				for(KPLink l:n.getParents()){
					KPNode n2=l.parent;
					if(!savedParents.contains(n2)&&!savedJustChildren.contains(n2)&&!nbr2.contains(n2)&&n2!=this){
						nbr2.add(n2);
						tmpWeight+=(weightingFeature==null)?1:(weightingFeature.get(n2));
					}
				}
				// Two-hop terms multiply the weights of both hops, for example a grandparent
				// reached by two parent links adds 0.9*0.9 = 0.81 times its weight.
				result+=(parentWeight*parentWeight*tmpWeight);
			}
			if(childWeight>0.0&&parentWeight>0.0&&n.getChildren()!=null){
				tmpWeight=0.0;
				for(KPLink lc:n.getChildren()){
					KPNode n2=lc.child;
					// Nodes already reached through an earlier two-hop step are skipped, here and
					// in the parent loops, so each is counted once.
					if((!savedParents.contains(n2)&&!savedJustChildren.contains(n2)&&!nbr2.contains(n2)&&n2!=this)){
						nbr2.add(n2);
						tmpWeight+=(weightingFeature==null)?1:(weightingFeature.get(n2));
					}
				}
				result+=(parentWeight*childWeight*tmpWeight);
			}
		}
		for(KPNode n:savedJustChildren){
			if(childWeight>0.0&&parentWeight>0.0&&n.getParents()!=null){
				tmpWeight=0.0;
				for(KPLink l:n.getParents()){
					KPNode n2=l.parent;
					if(!savedParents.contains(n2)&&!savedJustChildren.contains(n2)&&!nbr2.contains(n2)&&n2!=this){
						nbr2.add(n2);
						tmpWeight+=(weightingFeature==null)?1:(weightingFeature.get(n2));
					}
				}
				result+=(childWeight*parentWeight*tmpWeight);
			}
			if(childWeight>0.0&&n.getChildren()!=null){
				tmpWeight=0.0;
				for(KPLink lc:n.getChildren()){
					KPNode n2=lc.child;
					if((!savedParents.contains(n2)&&!savedJustChildren.contains(n2)&&!nbr2.contains(n2)&&n2!=this)){
						nbr2.add(n2);
						tmpWeight+=(weightingFeature==null)?1:(weightingFeature.get(n2));
					}
				}
				result+=(childWeight*childWeight*tmpWeight);
			}
		}
		return result;
	}

	public double twoBetweenness(){
		HashSet<KPNode> neighbors1=new HashSet<KPNode>();
		HashSet<KPNode> neighbors2=new HashSet<KPNode>();
		int totalOnPath=0;

		if(getChildren()!=null){
			for(KPLink l:getChildren()){
				neighbors1.add(l.child);
			}
		}
		if(getParents()!=null){
			for(KPLink l:getParents()){
				neighbors1.add(l.parent);
			}
		}
		for(KPNode n:neighbors1){
			// The direct neighbours are included themselves, and the two-hop expansion may add
			// this node too, since nothing excludes it.
			neighbors2.add(n);
			if(n.getChildren()!=null){
				for(KPLink l:n.getChildren()){
					neighbors2.add(l.child);
				}
			}
			if(n.getParents()!=null){
				for(KPLink l:n.getParents()){
					neighbors2.add(l.parent);
				}
			}
		}
		// Each unordered pair is counted once: for a given n only the members that come after n in
		// the set's iteration order are tested.
		for(KPNode n:neighbors2){	// for all neighbors n
			// Find shortest paths to all other neighbors
			HashMap<KPNode, Integer> pathLength=n.buildShortestPathsMap(neighbors2); 
			// Count the neighbors after n for which this node lies on a shortest path;
			// the result is normalized by the number of node pairs.
			boolean lookingAfterSelf=false;
			for(KPNode m:neighbors2){
				if (lookingAfterSelf){
					if (isOnSubgraphShortestPath(n, m, pathLength)){
					   totalOnPath++;	
					}
				} else if (m.equals(n)){
					lookingAfterSelf = true;
				}
			}
		}
		// With zero or one node there are no pairs, and the divisor n*(n-1) would be zero.
		if (neighbors2.size()==0||neighbors2.size()==1) {
            return 0;
        }
		// Normalizes by the number of unordered pairs, for example 6 pairs on path among 4 nodes
		// gives 2.0*6/(4*3) = 1.0.
		double res=2.0*totalOnPath/(neighbors2.size()*(neighbors2.size()-1));
		return Double.isNaN(res) ? 0:res;
	}
	

	// This gets the distances from this node to every reachable node
	// in the subgraph, by breadth-first expansion.
	
	public HashMap<KPNode, Integer> buildShortestPathsMap(HashSet<KPNode> subgraph){
		HashMap<KPNode,Integer> result=new HashMap<KPNode, Integer>();
		boolean addedNodes=true;
		int distance=0;
		List<KPNode> currentKeys=new ArrayList<KPNode>(); // copy of the keys, since result is modified while they are visited
		// Disconnected components will just return partial maps
		
		result.put(this, distance);
		// Expansion stops once every node of the subgraph has a distance, or when a whole pass
		// adds nothing, which is what happens for disconnected components.
		while (result.size()<subgraph.size() && addedNodes){
			addedNodes=false;
			distance++;
			// The keys are copied before visiting because result is modified inside the loop;
			// currentKeys is never cleared, so later passes revisit earlier nodes too, which only
			// costs time since already-mapped nodes are skipped.
			for (KPNode n:result.keySet()){
				currentKeys.add(n);
			}
			for(KPNode n:currentKeys){
				if (n.getChildren()!=null){
					for (KPLink l: n.getChildren()){
						KPNode child=l.child;
						// don't need to check isIn here since we do this on induced subgraphs
						if (!result.containsKey(child) && (child==this || subgraph.contains(child))){
							result.put(child,distance);
							addedNodes=true;
						}   		
					}
				}
				
				if (n.getParents()!=null){
					for (KPLink l: n.getParents()){
						KPNode parent=l.parent;
						// don't need to check isIn here since we do this on induced subgraphs
						if (!result.containsKey(parent) && ((parent==this)||subgraph.contains(parent))){
							result.put(parent,distance);
							addedNodes=true;
						}   		
					}
				}   	
			}
		}
		return result;
	}

	public boolean isOnSubgraphShortestPath(KPNode n1,KPNode n2,HashMap<KPNode, Integer> pathLengths){
		// A node always counts as lying on a path that ends at itself.
		if (this==n2){
			return true;
		}
		if (pathLengths.get(this)==null || pathLengths.get(n2)==null ){
			return false;
		} else if (pathLengths.get(this)<pathLengths.get(n2)){
			return boundedSearch(n2,pathLengths.get(this),pathLengths.get(n2),pathLengths);
		} else {
			return false;
		}
	}
	
	public boolean boundedSearch(KPNode n,int myDistance,
			int nDistance,HashMap<KPNode, Integer> pathLengths){
		// This won't cause infinite recursion since it looks for steps that
		// increase cumulative distance from the start node.
		if (getChildren()!=null){
			for (KPLink l:getChildren()){
				KPNode child=l.child;
				// Reaching the target ends the search with success.
				if (child==n) {
                    return true;
                }
				Integer newDistance=pathLengths.get(child);
				// Only a neighbour exactly one step farther from the start node than the current
				// step, and still short of the target's distance, is followed; each recursion
				// raises myDistance by one, so the depth is bounded by nDistance.
				if (newDistance==null || newDistance!=myDistance+1 || myDistance+1>=nDistance) {
                    continue;
                };
				if (!child.boundedSearch(n,myDistance+1,nDistance,pathLengths)) {
                    continue;
                }
				return true;
			}
		}
		if (getParents()!=null){
			for (KPLink l:getParents()){
				KPNode parent=l.parent;
				if (parent==n) {
                    return true;
                }
				Integer newDistance=pathLengths.get(parent);
				if (newDistance==null || newDistance!=myDistance+1 || myDistance+1>=nDistance) {
                    continue;
                };
				if (!parent.boundedSearch(n,myDistance+1,nDistance,pathLengths)) {
                    continue;
                }
				return true;
			}
		}
		return false;
	}
		
	
	/** Return whether the given shape intersects the bounding rectangle
	of this node; a null shape always intersects. Used for mouse selection tests.*/

	public boolean intersects(IShape el){
		if (el==null) {
            return true;
        }
		// The test uses the cached width and height, which may be stale until they are recomputed.
		return el.intersects(getX(),getY(),getWidth(),getHeight());
	}

	// Output operators
	//
	
	@Override
	public String toString(){
		return(getLabel());
	}

	/** This is a very primitive text based dump of the children, useful for
	   debugging tasks.
	*/
	
	public String childReport(){
		String res=getLabel()+"\n";
		if (getChildren()!=null){
			for(KPLink l:getChildren()){
				res=res+"  --> "+l.child.getLabel()+"(strength "+l.strength+") \n";
			}
		}
		return res;
	}
}
