package edu.calvevio.ikcap.KP.graph;

import edu.calvevio.ikcap.KP.graphics.GeneralPath;
import edu.calvevio.ikcap.KP.graphics.IColor;
import edu.calvevio.ikcap.KP.graphics.IGraphics;
import edu.calvevio.ikcap.KP.graphics.IShape;
import edu.calvevio.ikcap.KP.graphics.Stroke;

import java.util.HashMap;

/**
<P>A directed link from a parent node to a child node. The strength of the
link determines its drawn width; negative strengths are drawn dashed and
end in a cut bar instead of an arrow.</P>

<P>Drawing geometry is cached in a LinkGraphics object and recomputed
when the corresponding flags are set.</P>

@see LinkGraphics

@see KPNode
**/
public class KPLink
 {
    public KPNode parent;
    public KPNode child;
    public KPGraph graph;

    public double strength = 1.0;// default is 1. Higher value is thicker.
    
    public LinkGraphics gfx = null;
    
    public boolean lengthNeedsRecomputing = true; 
    public boolean angleNeedsRecomputing = true; 
    public boolean arrowNeedsRecomputing = true; 
    public boolean intersectionNeedsRecomputing = true; 

    public boolean hidden=false;
    String label = null;
    //Hash of attvalues is name/value pairs
    public HashMap<Object, Object> attValues = null;
    
    //Links are normally straight lines, but may be drawn through internal points or as curves
    public static int StraightLine = 0;//STRAIGHT LINE
    public static int StraightLineSegments=1;//Make internal line segments
    public static int QuadCurve = 2;//ONE ADJUSTABLE POINT
    public static int CubicCurve =3; //TWO adjustable points


    public int mode=StraightLine;

    // These vectors hold points indicating internal bend points, beyond the
    // endpoints (for curved, multipoint links), relative to the endpoint offsets
    public double internalX[]=null;
    public double internalY[]=null;

    public static IColor[] linkColors = {
	IColor.get(128,128,255), // light blue -- default
	IColor.red,
	IColor.green,
	IColor.orange,
	IColor.lightGray,
	IColor.magenta,
	IColor.cyan,
	IColor.get(128,255,128), // light green 
	IColor.pink,
	IColor.blue,
	IColor.darkGray,
	IColor.get(138,43,226),
	IColor.get(165,42,42),
	IColor.get(107,142,35),
	IColor.get(255,127,80),
	IColor.get(255,140,0),
	IColor.get(255,20,147),
	IColor.get(154, 205,50),
	IColor.get(216, 191, 216),
	IColor.get(220,220,220),
	IColor.get(222,184,135)
    };

    public KPLink(KPNode origin, KPNode destination) {
	parent = origin;
	child = destination;
	if (parent != null)
	    graph = parent.graph;

	strength = 1.0;
	if (graph != null) {
	    if (strength > graph.maxLinkStrengthSeen)
		graph.maxLinkStrengthSeen = strength;
	    if (strength < graph.minLinkStrengthSeen)
		graph.minLinkStrengthSeen = strength;
}}

    /** Sometimes we want to know if an attribute is true or false for a
	link.  Other times we want its value. This helps give us a uniform 
	way of doing this. **/
    public void addAttValue(Object attName,Object attValue){
	if (attValues==null)
	    attValues = new HashMap<>();
	attValues.put(attName,attValue);
    }

    public int getNumAtts()
	{
	    if (attValues==null)
		return 0;
	    return attValues.size();
	}


    //Attributes are optional. Some links have them, others do not.
    public Object getAttValue(Object key){
	if (attValues==null)
	    return null;
	return attValues.get(key);
    }

    public void updateGraphics() {
	lengthNeedsRecomputing = true; 
	angleNeedsRecomputing = true; 
	arrowNeedsRecomputing = true; 
	intersectionNeedsRecomputing = true; 
    }

    public boolean showLink ()
	{
	    //Short circuit: I am a self-loop. parent and child are the same node.
	    if (parent == child)
		return false;
	    
	    // Positive links weaker than the graph's minimum, and negative links closer to zero than
	    // maxNegativeLinkStrength, are filtered out. A graph is required here even for a link with
	    // no parent.
	    if (strength >= 0 &&    strength < graph.minPositiveLinkStrength)
		return false;
	    if ((strength < 0) && (strength > graph.maxNegativeLinkStrength))
		return false;
	    return !hidden;
	}

    public void hide() {
	hide(true);
    }
    
    public void hide(boolean  hideOrNot) {
	hidden = hideOrNot;
    }

    public boolean showArrow ()
	{
	    return graph.showArrows;
	}


    public String getLabel()
    {
	// Feature-map text wins; the stored label is used only when no label action is mapped.
	String s = graph.featureMap.getText(this,"label");
	if (s != null)
	    return s;
	if (graph.featureMap.getLinkAction("label") == null)
	    return label;
	else
	    return null;
    }

    public void setLabel(String l)
    {
	label = l;
    }


    public void setStrength(double s)
	{	  
	    // Observed strength extremes only ever widen; lowering a link's strength never shrinks
	    // them back.
	    if (s != strength)
		{
		    strength = s;
		    if (strength > graph.maxLinkStrengthSeen)
			graph.maxLinkStrengthSeen = s;
		    if (strength < graph.minLinkStrengthSeen)
			graph.minLinkStrengthSeen = s;
		    arrowNeedsRecomputing = true; 
		    intersectionNeedsRecomputing = true; 
		}
	}

    public int getWidth()
	{
	    //Width is scaled by numberDistinctLineWidths over the range of
	    //strengths seen, separately for negative and positive strengths

	    if (strength < 0)
		{
		    // Negative widths scale from maxNegativeLinkStrength (width 1) to minLinkStrengthSeen
		    // (widest). If these two are equal, the division below is by zero.
		    if ((strength > graph.maxNegativeLinkStrength) || (graph.numberDistinctLineWidths <= 1))
			return 1;

		    return 	1 +(int)((graph.numberDistinctLineWidths * (graph.maxNegativeLinkStrength - strength))/ 
						 (graph.maxNegativeLinkStrength - graph.minLinkStrengthSeen));

		}

	    if ((strength < graph.minPositiveLinkStrength) || (graph.numberDistinctLineWidths <= 1))
		return 1;

	    // Example: with 4 widths, min positive 0, max seen 8 and strength 4, the width is
	    // 1+(4*4)/8 = 3. The strongest link gets numberDistinctLineWidths+1.
	    return 			 1+(int)((graph.numberDistinctLineWidths * (strength - graph.minPositiveLinkStrength))/ 
						 (graph.maxLinkStrengthSeen - graph.minPositiveLinkStrength));

	}

    public  Stroke getStroke() {
	float wStroke = getWidth();

	// choose dashed link if negative or blocked
	if ((strength < 0) ||  ((graph.flow != null) && graph.flow.blockedLinks.contains(this))) {
	    float dash[] = {5.0f,  10.0f};
		return new Stroke(wStroke,Stroke.CAP_BUTT,Stroke.JOIN_MITER,10f,dash,0.0f);   
	}
	else
	    return new Stroke(wStroke,Stroke.CAP_BUTT,Stroke.JOIN_MITER);

   }

    public IColor getColor() {
        IColor c = null;
	if ((gfx != null) && gfx.highlighted) {
	    c = gfx.highlightColor;
	} else {
	    c =  graph.featureMap.getColor(this,"color");
	    if (c == null) { 
		if ((gfx != null) && (gfx.color != null))  {
		    c = gfx.color;
		} else {
		    c =  graph.defaultLineColor;
		}
	    }
	}

	// Transparency replaces any alpha with 128, including a highlight color's.
	if (graph.linksAreTransparent)
	    c = IColor.get(c.getRed(), c.getGreen(), c.getBlue(), 128);       
    
	return c;
    }

    public void setColor(IColor col) {
	if (gfx != null)
	    gfx.color = col;
    }


    // Main entry point
    public void draw(IGraphics g, KPGraph passedGraph, boolean isDifferenceGraph) {
	if (isDifferenceGraph) {
	    // Each side is drawn with its own graph, and the larger link goes first so the smaller one
	    // stays visible on top.
	    DifferenceGraph dg = (DifferenceGraph)passedGraph;
	    KPLink l2 = dg.getSecond(this);
	    if (l2 == null) {
		draw(g, dg.first, false);
	    } else {
		if ((l2.strength > strength) && (graph.numberDistinctLineWidths > 1)) {
		    // l2 is bigger and widths are distinguishable: draw the smaller first link last
		    System.out.println(parent.getLabel()+"->"+child.getLabel()+". "+strength+", "+l2.strength+" First is smaller, printed second");

		    l2.draw(g, dg.second, false);
		    draw(g, dg.first, false);
		} else {
		    System.out.println(parent.getLabel()+"->"+child.getLabel()+". "+strength+", "+l2.strength+" Second is smaller, printed second");
		    draw(g, dg.first, false);
		    l2.draw(g, dg.second, false);
		}
	    }
	    return;
	}
	if (showLink() && !parent.hidden && !child.hidden) {
	    if (gfx == null) {
		gfx = new LinkGraphics();
	    }
	    // Endpoints are node centers. These are recomputed on every draw, while the length, angle
	    // and arrow caches are not, so callers must call updateGraphics after nodes move.
	    gfx.x1 = parent.getX()+ parent.getWidthUsingLabel()/2;
	    gfx.y1 = parent.getY()+ parent.getHeight(g)/2;
	    gfx.x2 = child.getX()+ child.getWidthUsingLabel()/2;
	    gfx.y2 = child.getY()+ child.getHeight(g)/2;

	    double p = 1.0;
	    
	    IColor color = getColor();
	    
	    // A proportion below 1 pulls the drawn end toward the parent. Example: p=0.5 ends the line
	    // midway between the centers.
	    if (graph.defaultLineLengthProportion < 1.0) {
		p = graph.defaultLineLengthProportion;
		gfx.x2 = (int)((gfx.x1*(1.0 - p)) + gfx.x2*p);
		gfx.y2 = (int)((gfx.y1*(1.0 - p)) + gfx.y2*p);
	    }
	    if (strength >= 0) {
		if ((graph.flow == null) || (graph.flow.flowValue(this) == 0.0) || (!gfx.showFlow)) {
		    g.setPaint(color);
		    g.setStroke(getStroke());	
		    if ((internalX == null) || (!graph.showMultiLines) || (mode == StraightLine))
		    {
			gfx.drawnLine = null;
			g.drawLine(gfx.x1, gfx.y1, gfx.x2, gfx.y2);
		    }
		    else   // multipoint or curved link
		    { 
			gfx.drawnLine =  GeneralPath.makeGeneralPath(GeneralPath.WIND_EVEN_ODD,internalX.length+2);
			gfx.drawnLine.moveTo(gfx.x1,gfx.y1);
			int diffx = 0;
			int diffy = 0;
			if (internalX.length >0)
			{
			    // A zero span is treated as 1 so internal points, stored as fractions of the span,
			    // still spread along that axis instead of collapsing onto it.
			    diffx = (gfx.x2==gfx.x1) ? 1 : gfx.x2 - gfx.x1;
			    diffy = (gfx.y2==gfx.y1) ? 1 : gfx.y2 - gfx.y1;
			}

			if ((mode == StraightLine) || (mode == StraightLineSegments))
			{
			    for (int i=0; i < internalX.length; i++)
				gfx.drawnLine.lineTo((float)(gfx.x1+internalX[i]*diffx), (float)(gfx.y1+internalY[i]*diffy));
			    gfx.drawnLine.lineTo(gfx.x2, gfx.y2);
			} else if ((mode == QuadCurve) && (internalX.length > 0)) {
			    gfx.drawnLine.quadTo((float)(gfx.x1+internalX[0]*diffx),(float)(gfx.y1+internalY[0]*diffy),
			    gfx.x2, gfx.y2);
			}
			else if ((mode == CubicCurve) && (internalX.length > 1))
			{ //had better be at least two
			    gfx.drawnLine.curveTo((float)(gfx.x1+internalX[0]*diffx),(float)(gfx.y1+internalY[0]*diffy),
			    (float)(gfx.x1+internalX[1]*diffx),(float)(gfx.y1+internalY[1]*diffy),
			    gfx.x2, gfx.y2);
			}
			g.draw(gfx.drawnLine);
			if (gfx.highlighted)
			    for (int i=0; i < internalX.length; i++)
				g.fillRect((int)(gfx.x1+internalX[i]*diffx-2), (int)(gfx.y1+internalY[i]*diffy-2), 4, 4);
		    }
		} else {
		    if (lengthNeedsRecomputing) {
			gfx.length = (float) Math.sqrt(((gfx.x1- gfx.x2)*(gfx.x1- gfx.x2) + 
							     (gfx.y1- gfx.y2)*(gfx.y1- gfx.y2)));
			lengthNeedsRecomputing = false;
			if (showArrow()) {
			    // The length is shortened by the arrow length so the flow bars stop where the
			    // arrowhead starts.
			    gfx.length -= parent.graph.minArrowLength;
			}
			lengthNeedsRecomputing = false;
		    }
		    if (angleNeedsRecomputing) {
			// The angle is measured from the downward y axis, so rotating by -angle makes the link
			// run straight down from (x1,y1). Both bars are drawn vertically in that frame.
			gfx.angle = Math.PI/2.0;// correct for y1 == y2
			if (gfx.y1 == gfx.y2) {
			    if (gfx.x1 > gfx.x2)
				gfx.angle = -Math.PI/2.0;
			} else  {
			    gfx.angle = Math.atan((double)(gfx.x2- gfx.x1)/(double)(gfx.y2- gfx.y1));
			}	    
			if (gfx.y1 > gfx.y2)
			    gfx.angle = Math.PI + gfx.angle;
			angleNeedsRecomputing = false;
		    }
		    // draw in a frame where the link runs straight down from (x1, y1)
		    g.rotate(-gfx.angle, gfx.x1, gfx.y1); 
		    float width = getWidth();
		    double flow = Math.abs(graph.flow.flowValue(this));
		    // Flow and spare capacity split the full width side by side. These divide by strength,
		    // so zero strength yields non-finite widths.
		    float flowX = (float)(gfx.x1 + (width* (flow-strength)/(2*strength)));
		    float flowPart =  (float)(width*flow/strength);
		    float halfFlow =  (float)(flowPart/2.0);
		    gfx.drawnLine = null;
		    if ((flow > 0) && graph.flow.showFlowAndCapacity) {
			g.setPaint(graph.flow.defaultFlowLinkColor);
			g.setStroke(new Stroke((float)(width * flow/strength),Stroke.CAP_BUTT,Stroke.JOIN_MITER));
			g.drawLine((int) flowX, gfx.y1, (int) flowX, gfx.y1+(int) gfx.length);	
		    }
		    if (strength - flow > 0 || !graph.flow.showFlowAndCapacity ) {
			g.setPaint(color);
			g.setStroke(new Stroke((float)(width *(strength - flow)/strength),Stroke.CAP_BUTT,Stroke.JOIN_MITER));
			g.drawLine(gfx.x1+ (int) halfFlow, gfx.y1, gfx.x1+ (int) halfFlow, gfx.y1+(int) gfx.length);
		    }

		    if (gfx.bubbleColor != null) {
			g.setPaint(gfx.bubbleColor);
			float lowEnd = flowPart + (2*graph.flow.bubbleRadius);
			g.fillOval((int) flowX - graph.flow.bubbleRadius, gfx.y1+(int)(gfx.bubblePosition*gfx.length),(int) lowEnd, (int) lowEnd);
			if ((graph.flow.animationLeavesTrails) && (gfx.bubblePosition > 0))
			{
			    float trailWidth = flowPart;
			    if (!graph.flow.showFlowAndCapacity)
				trailWidth = graph.flow.bubbleRadius;
			    g.setStroke(new Stroke(trailWidth,Stroke.CAP_BUTT,Stroke.JOIN_MITER));
			    g.drawLine((int) flowX, gfx.y1, (int) flowX, gfx.y1+(int) (gfx.bubblePosition*gfx.length));
			}
		    }
		    g.setPaint(color);
		    // Undo the rotation so later drawing, such as the label and arrow, uses unrotated
		    // coordinates.
		    g.rotate(gfx.angle, gfx.x1, gfx.y1); 
		}
	    }
	    String l = getLabel();
	    if (l!=null) {
		double width = g.getWidth(null, l);
		g.drawString(l, (gfx.x1 + gfx.x2)/2 - (int) (width/2.0),
			     (gfx.y1 + gfx.y2)/2 + g.getAscent(null));
	    }

	  // Positive links without arrows stop here; negative links always go on to draw their cut
	  // bar.
	  if (( !showArrow()) && (strength >= 0))
	      return;

	 if (arrowNeedsRecomputing)  {      
	     // intersects the BOUNDARY of the child node with the line into the child's centroid 
  	     gfx.isectX=0;
	     gfx.isectY=0;

	     //Start of the line: the parent center,
	     //but if line has internal points, the last internal point
	     int px = gfx.x1; 
	     int py = gfx.y1; 

	     // With internal points, the boundary is intersected with the last segment rather than the
	     // center-to-center line.
	     if ((internalX != null) && (internalX.length > 0)) {
		 int diffx = 0;
		 int diffy = 0;
		 diffx = (gfx.x2==gfx.x1) ? 1 : gfx.x2 - gfx.x1;
		 diffy = (gfx.y2==gfx.y1) ? 1 : gfx.y2 - gfx.y1;
		 px = gfx.x1 + (int) (diffx*internalX[internalX.length-1]);
		 py = gfx.y1 + (int) (diffy*internalY[internalX.length-1]);
	     }

	     if (child.getShape() == KPNode.DIAMOND) {
		 setIntersect(px,py,gfx.x2,gfx.y2,gfx.x2,child.getY(), // topmost point
			      child.getX()+child.getWidthUsingLabel(),gfx.y2, // right
			      gfx);
		 // Each diamond edge is tried only while no hit has been found, so the first edge crossed
		 // in this order wins.
		 if ((gfx.isectX==0) && (gfx.isectY==0))
		 setIntersect(px,py,gfx.x2,gfx.y2,
			      child.getX()+child.getWidthUsingLabel(),gfx.y2,
			      gfx.x2,child.getY()+child.getHeight(g), // bottom point
			      gfx);
		 if ((gfx.isectX==0) && (gfx.isectY==0))
		 setIntersect(px,py,gfx.x2,gfx.y2,
			      gfx.x2,child.getY()+child.getHeight(g), // bottom point
			      child.getX(),gfx.y2, // left 
			      gfx);
		 if ((gfx.isectX==0) && (gfx.isectY==0))
		 setIntersect(px,py,gfx.x2,gfx.y2,
			      child.getX(),gfx.y2, // left 
			      gfx.x2,child.getY(), // topmost point
			      gfx);
	     } else if (child.getShape() == KPNode.OVAL) {
		 // intersection point is alpha*p + (1-alpha)*center of oval
		     double div1,div2;
		     // Offsets are scaled by the full width and height, so the boundary sits at a
		     // normalized distance of 0.5. Example: a start point 100 px right of a 100 px wide
		     // oval gives div1=1, alpha=0.5, so the hit is halfway back to the center.
		     div1 = (float)(px - gfx.x2)/ (float) (child.getWidthUsingLabel());
		     div2 = (float)(py -gfx.y2)/(float) (child.getHeight(g));
		     double alpha;
		     // A start point at the center would divide by zero; alpha 1.0 puts the hit on the
		     // start point.
		     if ((div1 == 0) && (div2==0))
		     	 alpha = 1.0;
		     else
			 alpha = .5/Math.sqrt(div1*div1 + div2*div2); 
		 if (alpha > 1.0) 
		     ; // start point lies inside the oval
		 else
		 {
		     gfx.isectX = alpha * px + (1.0-alpha)*gfx.x2;
		     gfx.isectY = alpha * py + (1.0-alpha)*gfx.y2;
		 }
	     } else { // RECTANGLE
		//top edge
		 setIntersect(px,py,gfx.x2,gfx.y2,child.getX(),child.getY(),
			      child.getX()+child.getWidthUsingLabel(),child.getY(),
			      gfx);
		if ((gfx.isectX==0) && (gfx.isectY==0))
		// right edge
		setIntersect(px,py,gfx.x2,gfx.y2,
			     child.getX()+child.getWidthUsingLabel(),child.getY(), //upper right
			     child.getX()+child.getWidthUsingLabel(),child.getY()+child.getHeight(g), // down
			     gfx);
		//bottom edge
		if ((gfx.isectX==0) && (gfx.isectY==0))
		setIntersect(px,py,gfx.x2,gfx.y2,
			     child.getX()+child.getWidthUsingLabel(),child.getY()+child.getHeight(g), // lower right
			     child.getX(), child.getY()+child.getHeight(g), //lower left
			     gfx);
		//left edge
		if ((gfx.isectX==0) && (gfx.isectY==0))
		setIntersect(px,py,gfx.x2,gfx.y2,
			     child.getX(), child.getY()+child.getHeight(g), // lower left
			     child.getX() , child.getY(), //upper left
			     gfx);
	     }

	     // no boundary intersection found
	     if ((gfx.isectX==0) && (gfx.isectY==0)) {
		 // With a shortened line (p<1) the end point is already short of the child, so the arrow
		 // sits on it; otherwise it backs off 10% toward the start.
		 if (p < 1.0) {
		     gfx.isectX = gfx.x2;
		     gfx.isectY = gfx.y2;
		 } else {
		     gfx.isectX = .9*gfx.x2 + .1*px;
		     gfx.isectY = .9*gfx.y2 + .1*py;
		 }
	     }
	     // The arrow angle is taken from the arrow tip back to the last internal point when there
	     // is one, so it follows the final segment rather than the whole link.
	     double alpha = 0; 
	     // alpha measures angle of arrow
	     if (gfx.x1 ==gfx.isectX)
		 alpha = Math.PI/2.0;
	     else if ((internalX != null) && (internalX.length > 0)) {
		 int diffx = 0;
		 int diffy = 0;

		 diffx = (gfx.x2==gfx.x1) ? 1 : gfx.x2 - gfx.x1;
		 diffy = (gfx.y2==gfx.y1) ? 1 : gfx.y2 - gfx.y1;
		 
		 // starting point from last internal point
		 double dpx = gfx.x1 + (diffx*internalX[internalX.length-1]);
		 double dpy = gfx.y1 + (diffy*internalY[internalX.length-1]);
		 alpha = Math.atan((gfx.isectY - dpy)/(gfx.isectX - dpx));
	     } else
		 alpha = Math.atan((gfx.isectY - py)/(gfx.isectX - px));

	     // either pointing left, or vertical and pointing up
	     if ((gfx.isectX < px) || ((gfx.isectX == px) && (py > gfx.isectY)))
		 alpha = alpha - Math.PI;

	     double arrowLength = parent.graph.minArrowLength; 
	     double arrowFan = parent.graph.minArrowFan;
	     double width = getWidth();
	     // try widening the arrow if the link is very fat
	     if (2*arrowLength*Math.sin(arrowFan) < (1.5*width)) { 
		 arrowFan = 2*arrowFan;
		 // retry with 2x fan
		 if (2*arrowLength*Math.sin(arrowFan) < (1.5*width)) {
		     // extend length instead
		     arrowLength = (1.5*width)/(2*Math.sin(arrowFan));
		 }
	     }
	     gfx.arrowPoints[0] = (float) gfx.isectX;
	     gfx.arrowPoints[1] = (float) gfx.isectY;
	     gfx.arrowPoints[2] = (float) gfx.isectX - (float) (arrowLength * Math.cos(alpha+ arrowFan));
	     gfx.arrowPoints[3] = (float) gfx.isectY - (float) (arrowLength * Math.sin(alpha+ arrowFan));
	     gfx.arrowPoints[4] = (float) gfx.isectX - (float) (arrowLength * Math.cos(alpha- arrowFan));
	     gfx.arrowPoints[5] = (float) gfx.isectY - (float) (arrowLength * Math.sin(alpha- arrowFan));
	     arrowNeedsRecomputing = false;
	 }

     GeneralPath decoration = GeneralPath.makeGeneralPath(GeneralPath.WIND_EVEN_ODD,3);

     if (strength >= 0) {
	 // Positive links consume the intersection as is, so the backup step below will run fresh if
	 // the link later turns negative.
	 intersectionNeedsRecomputing = false;
         decoration.moveTo(gfx.arrowPoints[0], gfx.arrowPoints[1]);
	 decoration.lineTo(gfx.arrowPoints[2], gfx.arrowPoints[3]);
	 decoration.lineTo(gfx.arrowPoints[4], gfx.arrowPoints[5]);
	 decoration.closePath();
     } else {
	 // negative link: draw a cut bar across the line, backed up a little from the node boundary
	 int backUp=10;
	 
	 // The bar's size and position are fixed in pixels and turned into fractions of the link
	 // length. A zero-length link would divide by zero here.
	 int halfWidth=10; // 2*halfWidth is the length of the cut bar
	 int depth=2; // depth of bar, along the link
	 double length = Math.sqrt((gfx.isectX - gfx.x1)*(gfx.isectX - gfx.x1) + (gfx.isectY - gfx.y1)*(gfx.isectY - gfx.y1));
	 double backupFactor = backUp/length;
	 double halfWidthFactor = halfWidth/length;
	 double depthFactor = depth/length;
	 // The backup is capped at a third of the link so short negative links still show a line
	 // before the bar.
	 if (backupFactor > .33) 
	     backupFactor = .33;

	 // This moves the stored intersection itself, so it must happen only once per arrow recompute,
	 // or each redraw would creep the bar further back.
	 if (intersectionNeedsRecomputing) {
	     gfx.isectX = (1.0-backupFactor)*gfx.isectX+backupFactor*gfx.x1;
	     gfx.isectY = (1.0-backupFactor)*gfx.isectY+backupFactor*gfx.y1;
	     intersectionNeedsRecomputing = false;
	 }

	 g.setPaint(color);
	 g.setStroke(getStroke());
	 // The dashed body is drawn from backupFactor along the line up to the bar, so it too is
	 // shortened at the parent end.
	 g.drawLine((int) ((1.0-backupFactor)*gfx.x1+backupFactor*gfx.isectX), 
		     (int) ((1.0-backupFactor)*gfx.y1+backupFactor*gfx.isectY),
		     (int) (gfx.isectX), (int) (gfx.isectY));
 
 	 double p1x,p1y;
	 //Move to one end of cut bar
         decoration.moveTo((float)(p1x=gfx.isectX+halfWidthFactor*(gfx.y1-gfx.isectY)), (float) (p1y=gfx.isectY-halfWidthFactor*(gfx.x1-gfx.isectX)));
	 // depth into the link
	 decoration.lineTo((float)(p1x + depthFactor*(gfx.x1-gfx.isectX)), 
			   (float)(p1y + depthFactor*(gfx.y1-gfx.isectY)));
	 //Move to other end of cut bar
	 p1x=gfx.isectX-halfWidthFactor*(gfx.y1-gfx.isectY);
	 p1y=gfx.isectY+halfWidthFactor*(gfx.x1-gfx.isectX);
	 // depth into the link
	 decoration.lineTo((float)(p1x + depthFactor*(gfx.x1-gfx.isectX)), 
			   (float)(p1y + depthFactor*(gfx.y1-gfx.isectY)));
	 decoration.lineTo((float)p1x,
			   (float)p1y);
	 decoration.closePath();

     }
    g.setPaint(color);
    g.fill(decoration);
  }
   }

    public void highlight(IColor c ) {
	if (gfx != null) {
	    gfx.highlighted = true;
	    gfx.highlightColor = c;	
	}
    }

    public void dehighlight() {
	if (gfx != null)    
	    gfx.highlighted = false;
    }


    /////////////////////////Deletion
    public void removeSelf() {
	// this link alone, not the first one between its two nodes
	parent.getChildren().remove(this);
	child.getParents().remove(this);
    }
    ///////////////////Intersection test: bounding box of the line between node centers
    public boolean intersects(IShape shape)
	{
	    if (shape == null)
		return true;
	    // The box uses widths from the last layout, not a graphics context, so it can lag behind
	    // the drawn line.
	    int px = parent.getX() + parent.lastComputedWidth / 2;
	    int py = parent.getY() + parent.lastComputedHeight / 2;
	    int cx = child.getX() + child.lastComputedWidth / 2;
	    int cy = child.getY() + child.lastComputedHeight / 2;
	    
	    int minx, miny, width, height;
	    minx = px < cx ? px : cx;
	    miny = py < cy ? py : cy;
	    width = px < cx ? cx - minx: px - minx;
	    height = py < cy ? cy - miny : py - miny;
	    // A box at least 1 pixel wide and high keeps horizontal and vertical links testable.
	    if (width < 1) { width = 1;} // prevent rectangle from being 0
	    if (height < 1) { height = 1;}
	    return shape.intersects(minx, miny, width, height);
	}


     public boolean intersectsRect(IShape r) {
     	if (gfx == null)
     	    return false;
	if (gfx.drawnLine == null)
	    return r.intersectsLine(gfx.x1, gfx.y1, gfx.x2, gfx.y2);
	else
	    return gfx.drawnLine.intersects(r);
    }  


    // Intersects segment (x1,y1)-(x2,y2) with edge (x3,y3)-(x4,y4); result in gfx.isectX/Y, or 0,0 if none
    public void setIntersect  (int x1, int y1, int x2, int y2, 
			       int x3, int y3, int x4, int y4,
			       LinkGraphics gfx)
    {
	// Result starts as 0,0, which callers read as "no intersection"; every early return leaves it
	// there, so a real hit exactly at the origin looks like a miss.
	gfx.isectY = 0.0;
	gfx.isectX = 0.0;
	if (y3 == y4) { //horizontal edge
	    if (y1 == y2) // horizontal link too
		return;
	    // Fraction along the link from (x2,y2) toward (x1,y1) where it reaches the edge's y.
	    // Example: y1=0, y2=100, y3=50 gives alpha 0.5.
	    double alpha = (double) (y3-y2)/(double) (y1-y2);
	    if ((alpha < 0) || (alpha > 1))// outside segment
		return;
	    // This uses gfx.x2 rather than the x2 argument; the two agree because every caller passes
	    // gfx.x2.
	    gfx.isectX = alpha*x1+(1.0-alpha)*gfx.x2;
	    if (((gfx.isectX < x3) && (gfx.isectX < x4)) ||
		((gfx.isectX > x3) && (gfx.isectX > x4)))
		{
		    gfx.isectY = 0.0;
		    gfx.isectX = 0.0;
		    return;
		}
	    gfx.isectY = alpha*y1+(1.0-alpha)*y2;
	    return;
	}
	// compute infinite line intersect
  	double div= ((x1 - x2)*(y3 - y4) - (y1 - y2)*(x3 - x4));
	
	if (div == 0.0)
	    return;
	       
	double 	alpha= ((y2 - y4)*(x3-x4) + (x4-x2)*(y3-y4))/div;
	   
	if ((alpha < 0) || (alpha > 1))// outside segment
	    return;
	
	// Dividing by y3-y4 is only reached for non-horizontal edges, since equal y3 and y4 returned
	// above.
	double 	beta= (alpha*(y1-y2) + y2 -y4)/(y3-y4);
	if ((beta < 0)||(beta > 1))
	    return;

	gfx.isectX = alpha*x1+(1.0-alpha)*x2;
	gfx.isectY = alpha*y1+(1.0-alpha)*y2;
    }
	
	        
    @Override
    public String toString() {
	return 	parent.id+"->"+child.id+""+
	    ((internalX!=null) && (internalX.length>0) ?" ("+(internalX.length+1)+" segments)": "");
    }
}
