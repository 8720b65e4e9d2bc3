/*
 * Loads graphs from many text formats into the inherited node, link and attribute structures, and
 * writes them back out as matrix text, PostScript or VNA tables. Construction always calls
 * graphInit first and then a reader. readGraph picks the reader from the file extension and hands
 * it the open file. Afterwards it turns node and link attributes into feature actions, resizes any
 * panel, remaps 0 to 16 strength scales and hides every node of graphs above 1000 nodes. Most
 * readers build nodes through addNode or findOrAddNode and links through addChild, and many also
 * set maxLinkStrengthSeen and minLinkStrengthSeen. saveKP writes the layout readKPReaderOld
 * parses, so the two must change together.
 */
package edu.calvevio.ikcap.KP;

import edu.calvevio.ikcap.KP.graph.Flow;
import edu.calvevio.ikcap.KP.graph.KPGraph;
import edu.calvevio.ikcap.KP.graph.KPLink;
import edu.calvevio.ikcap.KP.graph.KPNode;
import edu.calvevio.ikcap.KP.graph.KPNodeRectangle;
import edu.calvevio.ikcap.KP.graph.KPNodeShape;
import edu.calvevio.ikcap.KP.graph.NodeAction;
import edu.calvevio.ikcap.KP.graph.NodeFeature;
import edu.calvevio.ikcap.KP.graph.RandomLayout;
import edu.calvevio.ikcap.KP.graph.Session;
import edu.calvevio.ikcap.KP.graphics.IColor;
import edu.calvevio.ikcap.KP.graphics.IFont;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class KPJGraph extends KPGraph {

  /**
   * Holds the path given to the String constructor, then the bare file name once readGraph runs;
   * readGraph takes the extension from it.
   */
  String fileName;  
  /**
   * The file last passed to readGraph; readSetting resolves relative image paths against its
   * parent folder, so an image setting in a graph not loaded through readGraph fails there and the
   * error is printed.
   */
  File file;      
	
  /**
   * Any exception from reading is caught and printed, so a bad path leaves an initialized empty
   * graph instead of failing construction. readGraph calls graphInit again and replaces fileName
   * with the bare name.
   */
  public KPJGraph(String pfn) {
    graphInit();
    fileName = pfn;
    try {
      readGraph(new File(pfn));
    } catch(Exception e) {
       System.out.println(e);
    }    
  }

  /**
   * panel and session are set before reading because readGraph resizes the panel and dataFile
   * reads the session's data folder; the map supplies readers for extensions this class does not
   * know, keyed by lowercase extension.
   */
  public KPJGraph(File pf, KPGraphPanel pnl, Session session, HashMap<String, Runnable> extensionLoaderMap) {
    panel = pnl;
    this.session = session;
    graphInit();
    readGraph(pf,extensionLoaderMap);
  }
  
  /**
   * Reads a file chosen by extension, with no panel, session or custom readers.
   */
  public KPJGraph(File pf) {
    graphInit();    
    readGraph(pf);
  }

  /**
   * With no file name to inspect, stream input is always parsed as the matrix text format of
   * readKPReader.
   */
  public KPJGraph(InputStream is) {
    graphInit();
    readKPReader(new InputStreamReader(is));
  }

  public KPJGraph(Reader r) {
    graphInit();
    readKPReader(r);
  }
  
  public KPJGraph(Reader r, KPGraphPanel pnl) {
    panel = pnl;
    graphInit();
    readKPReader(r);
  }


  /**
   * Leaves an empty initialized graph for callers that add nodes themselves.
   */
  public KPJGraph() {
    graphInit();
  }

  /**
   * Without an extension map, unrecognized extensions go straight to guessing from the first line.
   */
  public void readGraph(File pf) {
    readGraph(pf,null);
  }
  
  /**
   * Every call starts from a fresh graphInit and records the file. A null file skips reading,
   * attribute mapping and panel resizing, but the strength remap and large-graph hiding below
   * still run on whatever graphInit left.
   */
  public void readGraph(File pf, HashMap<String, Runnable> extensionLoaderMap) {
    graphInit();
    file = pf;
    if (file != null) {
      fileName = file.getName();
	  // Text after the last dot, lowercased, chooses the reader: "Net.KP" gives "kp". With no dot
	  // lastIndexOf returns -1, so the whole name is compared, e.g. "README" gives "readme".
	  String extension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
      // The try-with-resources block closes the reader after the chosen reader returns or throws,
      // so the readers called here need not close it.
      try (FileReader in = new FileReader(file)) {
	    
        if (extension.equals("kp")) {
		  readKPReader(in);
        } else if (extension.equals("cgo")) {
          readCGOStreamReader(in);
        } else if (extension.equals("nod")) {
          readNODStreamReader(in);
        } else if (extension.equals("paj")) {
          readPajekStreamReader(in);
        } else if (extension.equals("txt") && fileName.toLowerCase().indexOf("dl") != -1) {
          // The "txt" test looks for "dl" anywhere in the lowercased full name, so "net_dl.txt" is
          // read as a labelled matrix here while "arcs.txt" goes on to the tab-delimited arc
          // reader.
          readUCINetTextBufferedReader(in);
        } else if (extension.equals("txt")) {
          readTabDelimitedArcs(in);
        } else if (extension.equals("sql")) {
          readEnronDump(in);
        } else if (extension.equals("dot")) {
          readDot(in);
        } else if (extension.equals("mif")) {
          readMif(in);
        } else if (extension.equals("vna") || extension.equals("csv")) {
          readVNA(in);
        } else if (extension.equals("xml")) {
          readCAPipes(in);
        } else {
    		// maybe it's a custom extension
        	if (extensionLoaderMap != null && extensionLoaderMap.get(extension) != null) {
        		Runnable runner = extensionLoaderMap.get(extension);
        		try {
					Field f = runner.getClass().getField("graphReader");
					f.set(runner, in);
					f = runner.getClass().getField("graphToRead");
					f.set(runner, this);
					runner.run();
				} catch (NoSuchFieldException | IllegalAccessException e) {
					System.err.println("The reader for " + extension + " files cannot be given the file: " + e);
				}
	    	} else {
	          // Guessing only recognizes a first line containing "Vertices"; any other content
	          // leaves the graph empty.
	          System.out.println("Unrecognized extension: " + extension + ", trying to recognize the type from the content");
	          BufferedReader br = new BufferedReader(in);
	          try {
                String line = br.readLine();
                if (line != null && line.contains("Vertices")) {
			      System.out.println("Guessing it's a Pajek file");
			      // The first line has already been consumed, so the file is reopened with a fresh
			      // FileReader and read from its start.
			      br.close();
			      readPajekStreamReader(new FileReader(pf));
                }
              } catch (IOException e) {
                System.err.println("Problem reading input file " + pf);
                e.printStackTrace(System.err);
              }
	    	}
        }
      } catch (IOException e) {
          System.out.println("file exception: " + e);
      }
      // These run after any reader, including one that stopped part way, so actions reflect
      // whatever attributes were loaded.
      featureMap.updateNodeAttsIntoNodeActions();
      featureMap.updateLinkAttsIntoLinkActions();
	  // panel is null for graphs built without a display, such as those from the single-argument
	  // constructors.
	  if (panel != null) {
	      panel.resizePanel(this);
	  }
    }
    // graphs with strengths from 0 to 16 are remapped to strengths from -7 to 8
    if (minLinkStrengthSeen == 0 && maxLinkStrengthSeen == 16) {      
      // These two thresholds are only set for the remapped scale; other graphs keep whatever
      // values they already had.
      minPositiveLinkStrength = 6;
      maxNegativeLinkStrength = -8;
      for(KPNode n : getNodes()) {
        if (n.getChildren() != null) {
          for(KPLink child : n.getChildren()) {
            child.strength = 9 - child.strength;
            if (child.strength <= maxNegativeLinkStrength) {
              System.out.println("Link from " + child.parent.getLabel() + " to " + child.child.getLabel() + " now has strength " + child.strength);
            }
          }
        }
      }
      minLinkStrengthSeen = -7;
      maxLinkStrengthSeen = 8;
    }
    
    
    //
	// - hide all nodes in large graphs, to speed up display
	int maxNodesBeforeHiding = 1000;
	// Above 1000 nodes every node is hidden, shownNodes is replaced by an empty list and
	// allNodesVisible is cleared, so the display starts from an empty shown set.
	if (getNodes() != null && getNodes().size() > maxNodesBeforeHiding) {
		System.out.println("Hiding all nodes, since there are more than " + maxNodesBeforeHiding);
		for (KPNode n : getNodes()) {
			n.hidden = true;
		}
		shownNodes = new LinkedList<KPNode>();
		allNodesVisible = false;
		return;
	}
  }
  
  /**
   * Each line holds a node name, an x and a y fraction, then the names of child nodes, and ends at
   * its line end. Positions are scaled to a 640 by 480 area, so "a 0.5 0.25 b c" puts a at (320,
   * 120) and links a to b and to c. Numeric names are cut to integers, so a name read as 3.0
   * becomes "3". Reading stops at the first line that begins with neither a number nor a word.
   */
  public void readCGOStreamReader(Reader in) {
    try {
      StreamTokenizer st = new StreamTokenizer(in);
      // Line ends must be tokens to end each child list; carriage return is made whitespace so
      // CRLF files give one line end per line.
      st.eolIsSignificant(true);
      st.whitespaceChars(13,13);
      String parentName;
      String childName;
      KPNode parent;
      KPNode child;
      st.nextToken();
      while (st.ttype == StreamTokenizer.TT_NUMBER || st.ttype == StreamTokenizer.TT_WORD) {
        parentName = st.sval;
        if (parentName == null) {
          parentName = String.valueOf((int) st.nval);
        }
        parent = findOrAddNode(parentName);
        st.nextToken();
        // A coordinate that is not a number leaves the node's position as it was, but its token is
        // still consumed.
        if (st.ttype == StreamTokenizer.TT_NUMBER) {
          parent.setX((int) (640 * st.nval));
        }
        st.nextToken();
        if (st.ttype == StreamTokenizer.TT_NUMBER) {
          parent.setY((int) (480 * st.nval));
        }
        st.nextToken();        
        while (st.ttype != StreamTokenizer.TT_EOL && st.ttype != StreamTokenizer.TT_EOF) {
          if (st.ttype == StreamTokenizer.TT_NUMBER || st.ttype == StreamTokenizer.TT_WORD) {
            childName = st.sval;
            if (childName == null) {
              childName = String.valueOf((int) st.nval);
            }
            child = findOrAddNode(childName);            
            parent.addChild(child);
          }
          st.nextToken();
        }
        // Steps past the line end to the next line's first token, which the outer loop tests.
        st.nextToken();
        
      }
	  // This format has no strength column, so the seen range is fixed at 1.
	  maxLinkStrengthSeen = 1;
	  minLinkStrengthSeen = 1;
    } catch(IOException e) {
      System.out.println(e);
      return;
    }
  }
  
  /**
   * All lines are buffered and handed to the inherited loadNOD as an array; a read error is
   * printed and the lines read before it are still loaded.
   */
  public void readNODStreamReader(Reader in) {
    BufferedReader br = new BufferedReader(in);
    List<String> lines = new ArrayList<String>();
    try {
      String line = br.readLine();
      while (line != null) {
        lines.add(line);
        line = br.readLine();
      }
    } catch (IOException e) {
      System.err.println("Problem reading nod file: " + e);
    }
    String[] lineArray = new String[lines.size()];
    for(int i = 0;i < lines.size(); i++) {
      lineArray[i] = lines.get(i);
    }
    loadNOD(lineArray);    
  }
  
  /**
   * A "*Vertices N" header is followed by exactly N lines of a name and attribute values; an
   * "*Edges" header is followed by "from to" lines up to the next line starting with '*'. Fields
   * are split on runs of spaces only, so tabs stay inside fields. Lines under any other header,
   * such as "*Arcs", fall to the last branch and are skipped one at a time.
   */
  public void readPajekStreamReader(Reader in) {
    BufferedReader br = new BufferedReader(in);
    try {
      KPNode from;
      KPNode to;
      KPNode n;
      String line = br.readLine();
      int nVertices = 0;
      String[] lineData;
      while (line != null) {
        lineData = line.split(" +");
        if (lineData[0].equals("*Vertices")) {
          // read a list of vertices
          nVertices = Integer.parseInt(lineData[1]);
          for(int i = 0;i < nVertices; i++) {
            line = br.readLine();
            lineData = line.split(" +");
            n = findOrAddNode(lineData[0]);
            // Extra columns append attribute values and name any missing attribute slot: with no
            // names yet, "5 red 3" gives node "5" the values "red" and "3" and adds the names
            // field1 and field2.
            for(int j = 1 ; j < lineData.length; j++) {
              n.addAttValue(lineData[j]);
              if (j > attNames.size()) {
                addAttName("field" + j);
              }
            }
          }
          
          // Reads the line after the vertex block so the outer loop tests it as the next header.
          line = br.readLine();
        } else if (lineData[0].equals("*Edges")) {
          line = br.readLine();
          // The header line that ends the edge block stays in line, unconsumed, so the outer loop
          // handles it.
          while (line != null && ! line.startsWith("*")) {
            lineData = line.split(" +");
            from = findOrAddNode(lineData[0]);
            to = findOrAddNode(lineData[1]);
            from.addChild(to);
            line  = br.readLine();            
          }
        } else {
          line = br.readLine();
        }
      }
      
    } catch(IOException e) {
      System.err.println("IO problem reading Pajek file: ");
      e.printStackTrace(System.err);
    }
  }
  
  /**
   * Reads a whole graph: nodes, strength matrix and settings.
   */
  public void readKPReader(Reader in) {
    readKPReaderOld(in, false);
  }

  
  /**
   * Parses the matrix text format: a node count and comment line, optional directive lines "!nc"
   * (no coordinates), "!nl" (no labels) and "!sp" (space-separated strengths), one "x y label
   * values" line per node, one matrix row per node, then settings lines. With readLayoutOnly the
   * node lines only move existing nodes found by label, and reading stops before the matrix.
   */
  public void readKPReaderOld(Reader in, boolean readLayoutOnly) {
    boolean coordinates = true;
    boolean labels = true;
    boolean strengthsUseSpace = false; 
    
    KPLink l;
    String label;
    int x, y, strength;
    int n = 0;
    
	BufferedReader br = new BufferedReader(in);
    StreamTokenizer st = new StreamTokenizer(br);
    st.eolIsSignificant(true);
    // '!' and '_' become word characters, so "!nc" and names like "big_node" are each one word
    // token.
    st.wordChars(33,33);
    st.wordChars(95,95);
    st.whitespaceChars(13,13);
    st.whitespaceChars(10,10);
    String var;
    try {
      // read in the number of nodes and the comment line
      st.nextToken();
      // A first token that is not a number leaves n at 0, so no node lines are read.
      if (st.ttype == StreamTokenizer.TT_NUMBER) {
        n = (int) st.nval;
        System.out.println(n + " nodes");
      }
      while (st.nextToken() != StreamTokenizer.TT_EOF && ! isEol(st)) {        
        System.out.println(st.sval);
        // read in comment- do nothing with it
      }
      //
      // read in directives for node reading
      boolean readingDirectives = true;
      do {
        // The mark lets the first node line be read again as a whole line after the tokenizer has
        // taken its first token; reset only works while fewer than 65536 characters have been read
        // past the mark.
        br.mark(1 << 16);
        st.nextToken();
        if (st.ttype == StreamTokenizer.TT_WORD && st.sval.equals("!nc")) {
          coordinates = false;
          System.out.println("No coordinates");          
        } else if (st.ttype == StreamTokenizer.TT_WORD && st.sval.equals("!nl")) {
          labels = false;
          System.out.println("No labels");
        } else if (st.ttype == StreamTokenizer.TT_WORD && st.sval.equals("!sp")) {
          strengthsUseSpace = true;
          System.out.println("Expecting spaces between strengths");
        } else if (! isEol(st)) {
          readingDirectives = false;          
          System.out.println(st.ttype + "," + st.sval + "," + st.nval);
        }
      } while (readingDirectives == true);
      //
      // if there are no labels or coordinates, read nodes without them
      if (coordinates == false && labels == false) {
        // Without coordinates or labels the node lines are not parsed at all, and n nodes with
        // empty labels are made.
        for(int i = 0;i < n;i++) {
          addNode(new KPNode("",this,null));
        }
        //
        // if there are labels and/or coordinates, the first token of the first node line has already been read
      } else {
        LinkedList<Object> atts = new LinkedList<Object>();
        //
        // read in the node lines
        for(int i = 0;i < n; i++) {
          x = 0;
          y = 0;
		  if (i == 0) {
		    // The tokenizer has already read the first token of the first node line, and the
		    // character after it, while looking for directives, so that line is read again.
		    br.reset();
  		  }
		  String line = br.readLine();
		  if (i == 0 && line.isEmpty()) {
		    line = br.readLine(); // the LF of a CRLF that ended the line before
		  }
		  if (i == 0 && line.trim().split("[ \t]+").length == 1) {
		    st.nextToken(); // the line end that the tokenizer took after the token
		  }
  		  String[] dataArray = line.split("[ \t]+");
          LinkedList<String> data = new LinkedList<String>();
          for(int d = 0;d < dataArray.length; d++) {
            // Empty pieces from leading whitespace are dropped, so "  10 20 a" yields "10", "20"
            // and "a".
            if (dataArray[d] != "" && dataArray[d] != null && dataArray[d].length() > 0) {
              data.add(dataArray[d]);
            }
          }
          
          int attNum = 0;          
          label = "";
          // With coordinates and labels, "10 20 alice red 3" gives x 10, y 20, label "alice" and
          // the attributes "red" and "3". If the coordinates do not parse, x and y stay 0 yet the
          // first two fields are still skipped.
          if (coordinates) {
            try {
              x = Integer.parseInt(data.get(0));
              y = Integer.parseInt(data.get(1));
            } catch(NumberFormatException e) {
              System.out.println("Warning, could not read coordinates for node " + (i+1) + " from " + line);
            }
            attNum = 2;
          }
          if (labels) {
            if (attNum < data.size()) {
              label = data.get(attNum++);            
            } else {
              System.out.println("Warning: can't read the node label at line: " + line);
            }
          }
          // Taking the smaller index keeps subList in range when a line is shorter than its
          // directives require, leaving no attributes.
          atts = new LinkedList<Object>(data.subList(Math.min(attNum, data.size()),data.size()));
          // Read the existing node and set its layout    
          // 
          if (coordinates) {
              // In layout-only mode y is flipped against getMaxY(), matching saveKP, which writes
              // maxy minus y; a label with no node is reported and skipped. A full read passes the
              // raw y to the node and calls doUD at the end.
              if (readLayoutOnly) {
            	  KPNode nd = findNode(label);
            	  if (nd != null) {
            	  	nd.setPosition(x, getMaxY() - y);
            	  } else {
            		  System.out.println("couldn't find it");
            	  }
              } else {
            	  addNode(new KPNode(label, x, y, this, atts));
              }
          } else {
        	  if (readLayoutOnly == false)
        		  addNode(new KPNode(label, this, atts));
          }
        } // end for i loop
      }

      // Layout-only reads skip the matrix, the settings, the closing of the reader and the final
      // layout step.
      if (readLayoutOnly) {
          return;
      }
      
      // Now it should be at the end of the first line of network data      
      
      // read in the strength for each link 
      //
      if (strengthsUseSpace == false) {
        // Without "!sp" each digit and minus sign becomes its own token, so the row "0105" gives
        // strengths 0, 1, 0 and 5. With "!sp" numbers stay parsed as numbers and must be
        // separated, as in "0 12 -3".
        st.ordinaryChars(0x30,0x39);
        st.ordinaryChar(0x2d);
      }
      
      boolean negativeStrength = false;
	  // Rows and columns both follow getNodes() order, so column j of every row means the j-th
	  // node; saveKP writes the same order.
	  if (size > 0) {
	    maxLinkStrengthSeen = 0;
	    minLinkStrengthSeen = 0;
        for(KPNode from:getNodes()) {          
          for(KPNode to:getNodes()) {
            strength = 0;
            negativeStrength = false;     
            st.nextToken();            
            if (strengthsUseSpace) {
              if (st.ttype == StreamTokenizer.TT_NUMBER) {
                strength = (int) st.nval;
              } else {
                System.out.println("Expecting a number, got " + st.sval);
                strength = 0;
              }
            } else {
              // A minus token makes the following digit negative, so "-3" gives -3.
              if (st.ttype == 0x2d) {
                System.out.println("Found negative strength from " + from.getLabel() + " to " +
                                  to.getLabel());
                negativeStrength = true;                            
                st.nextToken();            
              }
              // A row that ends early leaves its remaining columns at zero and moves on to the
              // next row.
              if (isEol(st) || st.ttype == StreamTokenizer.TT_EOF) {
                break;
              }              
              // An ordinary character's token type is its character code, so subtracting the code
              // of '0' gives the digit: '7' gives 7, while '0' fails the test and stays 0.
              if (st.ttype > 0x30) {
                strength = st.ttype - 0x30;
                if (negativeStrength) {
                  strength = strength * -1;
                }
              }
            }
            // Both bounds start at 0 and zero cells are counted, so after the matrix the minimum
            // is at most 0 and the maximum at least 0.
            if (strength < minLinkStrengthSeen) {
              minLinkStrengthSeen = strength;
            }
            if (strength > maxLinkStrengthSeen) {
              maxLinkStrengthSeen = strength;
            }
            // Zero means no link; only nonzero cells call addChild.
            if (strength != 0) {
              from.addChild(to, strength);            
            }
          }          
          // Skips any extra columns so the next row starts on its own line.
          while ( ! isEol(st) && st.ttype != StreamTokenizer.TT_EOF) {
            st.nextToken();
          }
          // Running out of input before the last row stops the matrix with a warning; the
          // remaining rows get no links.
          if (st.ttype == StreamTokenizer.TT_EOF && from != getNodes().getLast()) {
            System.out.println("Warning: didn't get enough rows for data in KP file. Still on " + from);
            break;
          }          
        }
	  }
      
      // After the matrix, digits and minus are word characters again, so "key = value" lines give
      // numbers as words, and '=' becomes a token of its own; with "!sp" they were still numbers.
      st.ordinaryChars(0x30,0x39);
      st.ordinaryChar(0x2d);
      st.wordChars(0x30,0x39);
      st.wordChars(0x2d,0x2d); // minus sign        
      st.ordinaryChar(0x3d); // =
      
      // Each pass reads one settings line. A word, '=' and a value handle "arrows", "fields",
      // "names" (accepted and ignored) and "defaultFont"; two words in a row handle attribute
      // colours, curves and public fields set by reflection.
      while (st.ttype != StreamTokenizer.TT_EOF) {
        var = "";
        st.nextToken();                
        // Steps over one line end so a blank line or the end of the previous line is not taken as
        // a setting.
        if (isEol(st)) {
          st.nextToken();
        }
        if (st.ttype == StreamTokenizer.TT_WORD) {
          var = st.sval;
          st.nextToken();
          if (st.ttype == 0x3d) {
            st.nextToken();
            if (st.ttype == StreamTokenizer.TT_WORD) {
              System.out.println("Setting: " + var + " = " + st.sval);
              if (var.equals("arrows")) {
                // Only the value "n" turns arrows off; any other value leaves showArrows
                // unchanged.
                if (st.sval.equals("n")) {
                  showArrows = false;
                }
              } else if (var.equals("fields")) {
                // The names up to the line end replace all attribute names.
                attNames.clear();
                while (isEol(st) == false) {
                  addAttName(st.sval);
                  st.nextToken();
                }
              } else if (var.equals("names")) {
              } else if (var.equals("defaultFont")) {
                // The line is "defaultFont = family style size". Underscores in the family become
                // spaces, as saveKP writes them, and the style is the index of the matching
                // fontStyles entry, 0 when none matches. The size is parsed from a word because
                // digits are word characters here.
                String family = st.sval;
                st.nextToken();
                String styleString = st.sval;
                st.nextToken();
                int size = Integer.parseInt(st.sval);
                
                int style = 0;
                for(int i = 0;i < fontStyles.length; i++) {
                    if (fontStyles[i].equals(styleString)) {
                        style = i;
                    }
                }
                System.out.println("Reading default font as " + family + " " + fontStyles[style] + ", " + size);
                defaultFont = IFont.get(family.replaceAll("_", " ") , style, size);                
                if (defaultFont == null) {
                	System.out.println(".. couldn't create the font");
                }
                
              } 
            } else {
              System.out.println("Couldn't read after " + var + ", " + st.sval);
            }
          } else if (st.ttype == StreamTokenizer.TT_WORD || st.ttype == StreamTokenizer.TT_NUMBER) {
            // it could be two names
            // one of them might be an attribute name 
            if (attNames.contains(var)) {
              // For "colour red = color 255 0 0", the value "red" of attribute "colour" gets
              // IColor.get(255, 0, 0); a colour given as any other word is passed on as that
              // string.
              System.out.println("Line matched field " + var + ", " + st.sval);
              // set the colour of the value
              int att = attNames.indexOf(var);
              String value = st.sval;
              st.nextToken();
              if (st.ttype == 0x3d) {
                  st.nextToken();
                  if (st.ttype == StreamTokenizer.TT_WORD) {
                      if (st.sval.equals("color")) {
                          st.nextToken();
                          int red = Integer.parseInt(st.sval);
                          st.nextToken();
                          int green = Integer.parseInt(st.sval);
                          st.nextToken();
                          int blue = Integer.parseInt(st.sval);
                          System.out.println("Sett att value as " + red + ", " + green + ", " + blue);
                          setAttValueColor(att, value, IColor.get(red, green, blue));                 
                      } else {
                          setAttValueColor(att, value, st.sval);
                      }
                      System.out.println("Set att value color for " + att + ", " + value + " to " + getAttValueColor(att, value));
                  }
              }
            } else if (var.equals("bezier") || var.equals("curve")){
              // reading a bezier curve
              KPNode parent = findNode(st.sval);
              // The line reads "bezier A B = n x1..xn y1..yn" with nodes named by label; bezier
              // sets cubic mode and curve quadratic mode. If A has no link to B, the rest of the
              // line is skipped by the loop at the end.
              st.nextToken();
              KPNode child = findNode(st.sval);
              l = parent.findChildLink(child);
              if (l != null) {
                  if (var.equals("bezier")) {
                      l.mode = KPLink.CubicCurve;
                  } else {
                      l.mode = KPLink.QuadCurve;
                  }
                  st.nextToken(); // skip the '=' token
                  st.nextToken();
                  int nPoints = Integer.parseInt(st.sval);
                  l.internalX = new double[nPoints];           
                  l.internalY = new double[nPoints];
                  for(int i = 0;i < nPoints ;i++) {
                      st.nextToken();                  
                      l.internalX[i] = Double.parseDouble(st.sval);
                  }
                  for(int i = 0;i < nPoints ;i++) {
                      st.nextToken();
                      l.internalY[i] = Double.parseDouble(st.sval);
                  }
                  
              }
            } else {
              // getField finds only public fields, inherited ones included. A field whose type
              // name equals "KPGraphPanel" takes one more word naming a public field of that
              // object. Booleans, ints, longs, doubles and floats are set; any failure is printed
              // and the next line is read.
              try {
                Field f = getClass().getField(var);
                String type = f.getType().getName();                
                Object target = this;
                // if this is a tuple we need to get a 2-level field
                if ("KPGraphPanel".equals(type)) {
                    Field f2 = Class.forName(type).getField(st.sval);
                    target = f.get(this);
                    f = f2;
                    st.nextToken(); // get to the field in the parent
                }
                if (st.ttype == StreamTokenizer.TT_WORD) {
                    
                    if ("boolean".equals(type)) {
                        f.setBoolean(target, Boolean.parseBoolean(st.sval));            
                        System.out.println("Set " + f.getName() + " to " + Boolean.parseBoolean(st.sval));
    				} else if ("int".equals(type) || "long".equals(type)) {
    					f.setInt(target, Integer.parseInt(st.sval));
                        System.out.println("Set " + f.getName() + " to " + Integer.parseInt(st.sval));
    				} else if ("double".equals(type) || "float".equals(type)) {
                        f.setDouble(target, Double.parseDouble(st.sval));            
                        System.out.println("Set " + f.getName() + " to " + Double.parseDouble(st.sval));
    				} else {
    				    System.out.println("Unrecognized type: " + type + " for field " + var);
                    }
                } else {
                    if ("int".equals(type) || "long".equals(type)) {
                        f.setInt(target, (int) st.nval);            
    			    } else if ("double".equals(type) || "float".equals(type)) {
                        f.setDouble(target, st.nval);            
                    } else {
    				    System.out.println("Unrecognized type: " + type + " for field " + var);
                    }
                 }
              } catch (Exception e) {
                System.err.println(e);
              }
            }
          }
        }
        // read past the rest of the line
        while ( ! isEol(st) && st.ttype != StreamTokenizer.TT_EOF) {
          st.nextToken();
        }        
      }

    } catch (IOException e) {
    	System.out.println("ahem: "+e);
    }
    // Errors from closing are ignored.
    try {
      in.close();  
    } catch (IOException e) {
      
    }
    // if there were no coordinates, do a random layout    
    if (coordinates == false) {
		// Nodes read without coordinates get their positions from RandomLayout.
		new RandomLayout().layout(this);
    } else {
    	doUD();
    }
  }
  //
  // is the next token an eol?
  boolean isEol(StreamTokenizer st) {
    // The word "eol" also counts as a line end, so files written by saveKP with writeExplicitEol
    // parse even where real line breaks are lost.
    if (st.ttype == StreamTokenizer.TT_EOL || 
        (st.ttype == StreamTokenizer.TT_WORD && st.sval.equals("eol"))) {
      return true;
    }
    return false;
  }
    
  /**
   * Reads a token-based matrix file: the fourth token must be the node count, tokens are skipped
   * up to a word starting with "labels", then n labels and, after four more tokens, an n by n
   * matrix of numbers. Each nonzero cell becomes a link with that value as strength, and the seen
   * range follows the values. The nodes always get a random layout.
   */
  public void readUCINetTextStreamReader(Reader in) {
    System.out.println("Reading UCNet file");
    String label;
    int n = 0;
    maxLinkStrengthSeen = 0;
    minLinkStrengthSeen = 0;
    StreamTokenizer st = new StreamTokenizer(in);
    st.eolIsSignificant(true);
    st.wordChars(33,33);
    st.wordChars(95,95);
    st.whitespaceChars(13,13);
    st.whitespaceChars(10,10);
    String numString;
    try {
      // read in the header
      st.nextToken(); // line with "DL"
      st.nextToken(); // line with "N="
      st.nextToken(); // line with n
      st.nextToken(); // line fo "Format"
      if (st.ttype != StreamTokenizer.TT_NUMBER) {      
        System.out.println("Number token is " + st.sval);
        return;
      }
      n = (int) st.nval;
      System.out.println(n + " nodes");
      
      boolean labelsFound = false;
      // The loop test reads a token before checking labelsFound, so the token right after the
      // labels word, normally its line end, is consumed as the loop exits.
      while (st.nextToken() != StreamTokenizer.TT_EOF && !labelsFound) {        
        System.out.println(st.sval);
        // read in comment- do nothing with it
        if (st.ttype == StreamTokenizer.TT_WORD && st.sval.toLowerCase().startsWith("labels")) {
          System.out.println("Found the labels designator");
          labelsFound = true;          
        }
      }
      //
      // read in the node labels
      int i = 0;
      while (i < n) {        
        label = "";
        st.nextToken();
        // One line end between labels is skipped; a numeric label such as 7 becomes "7".
        if (st.ttype == StreamTokenizer.TT_EOL) {
          st.nextToken();
        }
        if (st.ttype == StreamTokenizer.TT_EOF) {
          break; // fewer labels than nodes
        }
        if (st.ttype == StreamTokenizer.TT_WORD) {
          label = st.sval;
          System.out.println(i + ": label is " + label);
          i++;
        } else if (st.ttype == StreamTokenizer.TT_NUMBER) {
          label = (new Integer((int)st.nval)).toString();
          i++;
        } else if (st.ttype == StreamTokenizer.TT_EOL || st.ttype == StreamTokenizer.TT_EOF) {
          // skip it
        } else {
          // Any other single character gives a node named by its character code, without counting
          // toward n.
          label = (new Integer(st.ttype)).toString();
        }
        addNode(new KPNode(label, this));
      }            
      
      st.nextToken();// line containing "N=" for the data
      st.nextToken(); // line with n
      System.out.println("The expected data token was " + st.sval);
      st.nextToken(); // line "Format"
      st.nextToken(); // line containing "Data"
      //            
      // read in data
      if (size > 0) {
        
        for(KPNode from:getNodes()) {          
          for(KPNode to:getNodes()) {
            st.nextToken();
            // A line end ends the current row; later columns of that row stay unlinked.
            if (st.ttype == StreamTokenizer.TT_EOL) {
              break;
            }
            if (st.ttype == StreamTokenizer.TT_NUMBER 
            && st.nval != 0
            ) {
              double strength = st.nval;
              if (strength > maxLinkStrengthSeen) {
                maxLinkStrengthSeen = strength;
              }
              if (strength < minLinkStrengthSeen) {
                minLinkStrengthSeen = strength;
              }
              from.addChild(to, strength);
            } else {
              if (st.ttype != StreamTokenizer.TT_NUMBER) {
                numString = st.sval;
              
              }
            }
          }          
          while (st.ttype != StreamTokenizer.TT_EOL && st.ttype != StreamTokenizer.TT_EOF) {
            st.nextToken();
          }
        }
      }
      
      in.close();  
    } catch(IOException e) {
      System.out.println("ahem: " + e);
    }
    // there are no coordinates, so do a random layout
    new RandomLayout().layout(this);
  }

  
  /**
   * States for readUCINetTextBufferedReader: which label list is being filled, or whether matrix
   * rows are being read.
   */
  static int unknown = -1;
  static int readingRowLabels = 0;
  static int readingColumnLabels = 1;
  static int readingLabels = 2;
  static int readingData = 3;
    
  /**
   * Reads a line-based matrix file. The header is the first line holding '=' among the first two;
   * "nr=" or "nc=" marks a two-mode file with separate row and column labels, and the column count
   * comes from "nc=" or else "n=". So "dl n=3" gives one mode and 3 columns, and "dl nr=2 nc=4"
   * two modes and 4 columns. Lines starting "row labels", "column labels", "labels" or "data"
   * switch state; lines before any of them are ignored.
   */
  public void readUCINetTextBufferedReader(Reader in) {
    BufferedReader br = new BufferedReader(in);
    int nColumns = 0;
    
    try {
      String line = br.readLine();
      if (!line.contains("=")) {
        line = br.readLine();
      }
      boolean bipartite = false;
      if (line.toLowerCase().contains("nr=")) {
        bipartite = true;
      }
      if (line.toLowerCase().contains("nc=")) {
          bipartite = true;
        nColumns = readUCINetInteger(line.toLowerCase(),"nc=");
      } else if (line.toLowerCase().contains("n=")) {
        bipartite = false;
        nColumns = readUCINetInteger(line.toLowerCase(),"n=");
      }
      
      
      int state = unknown;
      int currentRow = -1;
      List<KPNode> rows= new ArrayList<KPNode>();
      List<KPNode> columns = new ArrayList<KPNode>();
      List<KPNode> labels = new ArrayList<KPNode>();
      List<KPNode> currentList = null;
      // In a one-mode file the row, column and plain label lists are one list, so a single labels
      // section names both axes.
      if (!bipartite) {
        columns = labels;
        rows = labels;
      }
      while ((line = br.readLine()) != null) {
        if (line.toLowerCase().startsWith("row labels")) {        
          state = readingRowLabels;
          currentList = rows;
        } else if (line.toLowerCase().startsWith("column labels")) {
          state = readingColumnLabels;
          currentList = columns;          
        } else if (line.toLowerCase().startsWith("labels")) {
          state = readingLabels;
          currentList = labels;
        } else if (line.toLowerCase().startsWith("data")) {
          state = readingData;
          currentRow = 0;
        } else if (state == readingRowLabels || state == readingColumnLabels || state == readingLabels) {
          // One quote is removed from each end, so "\"Ann\"" gives Ann.
          if (line.startsWith("\"")) {
            line = line.substring(1);
          }
          if (line.endsWith("\"")) {
            line = line.substring(0,line.length() - 1);
          }

          currentList.add(findOrAddNode(line));
        } else if (state == readingData && currentRow < rows.size()) {
          // Matrix row k links rows.get(k) to column nodes by position: "0 1 2.5" links to the
          // second column at the strength addChild gives and to the third at 2.5. Rows past the
          // row list and cells past nColumns are ignored.
          String[] values = line.trim().split("\\s+");
          for(int column = 0;column < values.length && column < nColumns;column++) {
            if (!values[column].equals("0")) {
 	          KPLink l = rows.get(currentRow).addChild(columns.get(column));
              if (!values[column].equals("1")) {
                Double s = Double.parseDouble(values[column]);
                System.out.println("Setting strength of " + l + " to " + s);
                l.setStrength(s); 
              }	                  
            }
          }
          currentRow++;
        } else {
          // ignore it
        }
      }
    } catch(IOException e) {
      e.printStackTrace();
    }
    
    // The seen range is fixed at 1 whatever strengths were set.
    maxLinkStrengthSeen = 1;
    minLinkStrengthSeen = 1;
  }
  
  /**
   * The number starts right after the prefix and runs over following digits; its first character
   * is taken unchecked, so "n=12 format" gives 12, while "n= 12" does not parse and throws
   * NumberFormatException.
   */
  int readUCINetInteger(String line, String prefix) {
    int start = line.indexOf(prefix) + prefix.length();
    int end = start + 1;
    while (end < line.length() && Character.isDigit(line.charAt(end))) {
      end++;
    }
    return Integer.parseInt(line.substring(start,end));
  }
  
  /**
   * Reads tab-delimited arcs from a file through readDelimitedArcs.
   */
  public void readTabDelimitedArcs(File file) {
    readDelimitedArcs(file, "\t");    
  }

  /**
   * The delimiter is a regular expression for String.split. An IOException is printed and leaves
   * the graph as it was.
   */
  public void readDelimitedArcs(File file, String delimiter) {
    try {
      FileReader in = new FileReader(file);
      readDelimitedArcs(in, delimiter);
    } catch (IOException ioe) {
        System.out.println("IO exception reading delimited file: " + ioe);
    }
  }

  public void readTabDelimitedArcs(FileReader in) {
    readDelimitedArcs(in, "\t");
  }

  
  /**
   * The input starts with an optional "Layout: name" line, then a header of column names and three
   * lines naming source, sink and link columns; the first name on the source and sink lines marks
   * the column holding node names. Each later line links its source node to its sink node and
   * stores source and sink columns as node attributes. A named layout file is then read in
   * layout-only mode to place the nodes.
   */
  public void readDelimitedArcs(FileReader in, String delimiter) {
    try {
      String line;
      BufferedReader br = new BufferedReader(in);
      line = br.readLine();
      int sourceIndex = -1;
      int sinkIndex = -1;
      
      // check for a layout file in the first line
      String layoutFileName = null;
      if (line.startsWith("Layout: ")) {
        layoutFileName = line.substring("Layout: ".length());
        System.out.println("read layout file: " + layoutFileName);
        line = br.readLine();
      }      
      
      // Split the name of the atts and the source and sink specifications
      String[] atts = line.split(delimiter);
      String[] sourceAtts = br.readLine().split(delimiter);
      String[] sinkAtts = br.readLine().split(delimiter);            
      String[] linkAtts = br.readLine().split(delimiter);            

      int[] attPlace = new int[atts.length];
      
      System.out.println("Atts: " + atts.length);
      System.out.println("Source atts: " + sourceAtts.length);
      System.out.println("Sink atts: " + sinkAtts.length);
      System.out.println("Link atts: " + linkAtts.length);
      
      // Both names must appear in the header, else the method returns before reading any arcs.
      sourceIndex = stringPosition(sourceAtts[0],atts);
      sinkIndex = stringPosition(sinkAtts[0],atts);

      System.out.println("Position of source " + sourceAtts[0] + " is " + sourceIndex);
      System.out.println("Position of sink " + sinkAtts[0] + " is " + sinkIndex);
      
      if (sourceIndex == -1 || sinkIndex == -1) {
        System.out.println("Can't find the source and sink attributes " + sourceAtts[0] + " and " + sinkAtts[0]);
        return;
      }
      // Each att belongs to the source node (0), the sink node (1), the link (2)
      // or remains unassigned (-1). Node att names drop their first character.
      for(int i = 0;i < atts. length;i++) {
        if (stringPosition(atts[i],sourceAtts) != -1) {
          attPlace[i] = 0;
        } else if (stringPosition(atts[i],sinkAtts) != -1) {
          attPlace[i] = 1;
        } else if (stringPosition(atts[i],linkAtts) != -1) {
          attPlace[i] = 2;
        } else {
          attPlace[i] = -1;
        }
        // Example: header "xid\txcr\tyid" with source line "xid\txcr" and sink line "yid" gives
        // xid and xcr to the source and yid to the sink, and adds the node attributes "id" and
        // "cr" once each.
        if (attPlace[i] == 0 || attPlace[i] == 1) {
           if (!attNames.contains(atts[i].substring(1)))
               addAttName(atts[i].substring(1));
        }
      }
      featureMap.updateNodeAttsIntoNodeActions();
      // process each of the remaining lines.
      // The from and to fields are found first and added to from and to nodes
      // Source and sink atts are added to the from and to nodes
      // Link atts are currently not saved.
      
      line = br.readLine();
      String[] vals;
      KPNode sourceNode;
      KPNode sinkNode;
      while (line != null) {
        vals = line.split(delimiter);        
        // Names that parse as integers are normalized, so "007" and "7" name the same node; other
        // names are kept trimmed.
        String sourceName = vals[sourceIndex].trim();
        try {
            sourceName = "" + Integer.parseInt(sourceName);
        } catch (Exception e) {
        }
        sourceNode = findOrAddNode(sourceName);
        String sinkName = vals[sinkIndex].trim();
        try {
            sinkName = "" + Integer.parseInt(sinkName);
        } catch (Exception e) {
        }
        sinkNode = findOrAddNode(sinkName);        
        System.out.println("Adding link " + sourceNode + " to " + sinkNode);
        sourceNode.addChild(sinkNode);
        // Only a file with at least one arc sets the maximum strength to 1.
        maxLinkStrengthSeen = 1;          
        // Arrays are sized to the attribute names known now so setAttValue has a slot for each.
        if (sourceNode.attValues == null) {
            sourceNode.attValues = new Object[attNames.size()];
        }
        if (sinkNode.attValues == null) {
            sinkNode.attValues = new Object[attNames.size()];
        }
        // Column 0 is never stored as an attribute, since the loop starts at 1.
        for(int i = 1;i < vals.length;i++) {
     
             
            // Columns whose name without its first character is "cr" turn letter grades into
            // ranks: two or three spaces give 0, D 1, C 2, B 3, A- 4, A 5 and A+ 6; anything else
            // is kept and reported.
            if (atts[i].substring(1).equals("cr")) {
                if (vals[i].equals("   ") || vals[i].equals("  ")) {
                vals[i] = "0";
                } else {
                    if (vals[i].trim().equals("D")) {
                        vals[i] = "1";
                    } else if (vals[i].trim().equals("C")) {
                        vals[i] = "2";
                    } else if (vals[i].trim().equals("B")) {
                        vals[i] = "3";
                    } else if (vals[i].trim().equals("A-")) {
                        vals[i] = "4";
                    } else if (vals[i].trim().equals("A")) {
                        vals[i] = "5";
                    } else if (vals[i].trim().equals("A+")) {
                        vals[i] = "6";
                    } else {
                        System.out.println("Unrecognized CR value: |" + vals[i] + "|"); 
                    }
                }
            }

              
              
            if (attPlace[i] == 0) {
                // reading source node att
                int pos = attNames.indexOf(atts[i].substring(1));
                if (pos > -1) {
                    sourceNode.setAttValue(pos,vals[i]);
                }
            } else if (attPlace[i] == 1) {
                // reading sink node att
                int pos = attNames.indexOf(atts[i].substring(1));
                if (pos > -1) {
                    sinkNode.setAttValue(pos, vals[i]);
                }
            } 
        }
        System.out.println(sourceNode + " has " + sourceNode.getNumAtts() + " atts");
        line = br.readLine();        
      }
      if (layoutFileName != null) {
          // The layout file is found through dataFile, so it sits in the session's data folder or
          // the working folder.
          readKPReaderOld(new FileReader(dataFile(layoutFileName)), true);
      }
      
    } catch (IOException ioe) {
      System.out.println("IO exception reading delimited file: " + ioe);
    }
  }
  
  /**
   * Links that carry at least one focal-month message from a shown sender; the Flow built in
   * readEnronDump draws from this set.
   */
  HashSet<KPLink> activeLinks = new HashSet<KPLink>();
  /**
   * All recipient rows per sender-to-recipient link, filled by readRecipientsLine and scanned by
   * the Flow for message dates.
   */
  HashMap<KPLink, LinkedList<Recipient>> messagesOnLink = new HashMap<KPLink, LinkedList<Recipient>>();
  /**
   * Kept messages by id; readRecipientsLine rejects rows whose message id is not here.
   */
  HashMap<String, Message> messages = new HashMap<String, Message>();
  
  /** A file in the session's data folder, else in the working folder. */
  File dataFile(String name) {
    return new File(session != null && session.dataPath != null ? session.dataPath : ".", name);
  }

  /**
   * Reads a SQL dump whose INSERT lines come in table order: employees, messages, recipients,
   * references. Only messages dated in the month held by focalDate are kept, lines that were used
   * are copied to a text file named after that month in the data folder, and summary counts are
   * printed. All nodes and links are then hidden except senders with kept messages and the
   * recipients on their focal-month links, and a Flow shows the links active on each day.
   */
  public void readEnronDump(Reader in) {
    BufferedReader br = new BufferedReader(in);
    String line;
    
    HashMap<String, KPNode> employees = new HashMap<String, KPNode>();
    HashSet<String> unfound = new HashSet<String>();
    HashMap<String, LinkedList<Message>> messagesByDate = new HashMap<String, LinkedList<Message>>();
    // The three shared collections are cleared so a second read does not mix two dumps.
    activeLinks.clear();
    messagesOnLink.clear();
    messages.clear();
    String focalDate="1999-11";
    
    long start = System.currentTimeMillis();
    long startMessages = 0;
    long startRecipients = 0;
    long startReferences = 0;
    try {
      line = br.readLine();        
      
      // save the lines that were read successfully
      PrintStream out = new PrintStream(dataFile(focalDate + ".txt"));
      
      int num_messages = 0;
      int num_successful_messages = 0;
      int allStrength = 0;
      int numRecipients = 0;
      int bumRecipients = 0;
      int references = 0;
      boolean finishedMessages = false;
      
      boolean beforeEmployees = true;
      boolean beforeMessages = true;
      boolean beforeRecipients = true;
      // Each table is only accepted until a later one starts: the first message line ends employee
      // reading, the first recipient line ends message reading, and the first reference line ends
      // recipient reading.
      while (line != null && !finishedMessages) {
        if (beforeEmployees && line.startsWith("INSERT INTO employeelist")) {
          readEmployeeLine(line, employees);
        } else if (beforeMessages && line.startsWith("INSERT INTO message")) {
          beforeEmployees = false;
          if (startMessages == 0) startMessages = System.currentTimeMillis();
          if (readMessageLine(line, messages, employees, unfound, messagesByDate, focalDate)) {
            num_successful_messages++;
            out.println(line);
          }
          if (num_messages < 2) {
            System.out.println(line);            
          }
          num_messages++;
        } else if (beforeRecipients && (line.startsWith("INSERT INTO recipientinfo"))) {
          beforeMessages = false;
          if (startRecipients == 0) startRecipients = System.currentTimeMillis();
          if (readRecipientsLine(line, unfound, employees)) {
            allStrength++;
            numRecipients++;
            out.println(line);
          } else {
            bumRecipients++;
          }
          if (numRecipients + bumRecipients < 5) {
            System.out.println("Recipient: " + line);            
          }
        } else if (line.startsWith("INSERT INTO referenceinfo")) {
          beforeRecipients = false;
          if (startReferences == 0) startReferences = System.currentTimeMillis();
          if (references++ < 5) {
            System.out.println(line);            
          }
        }
        
        //  now read the next line...
        line = br.readLine();
      }
      long startProcessing = System.currentTimeMillis();
      System.out.println(num_successful_messages + " messages were successfully read out of " + num_messages);
      // The average is whole-number division of recipient rows by links, so 250 rows over 100
      // links prints 2; with no links it prints -1.
      System.out.println(messagesOnLink.size() + " links added, average strength " + (messagesOnLink.size() > 0 ? (allStrength/messagesOnLink.size()) : -1));
      System.out.println(unfound.size() + " unfound email names");
      System.out.println("First 10 unfound email names: ");
      Iterator<String> e = unfound.iterator();      
      for(int i = 0;i < 10;i++) {
        if (e.hasNext()) {
          System.out.println("  " + e.next());
        }
      }
      System.out.println("There were " + numRecipients + " successfully read recipient lines and " + bumRecipients + " that could not be read.");            
      System.out.println("   (" + unknownMessage + " with unknown message and " + unfoundFromOrTo + " with unfound from or to)");
      System.out.println("There were " + references + " references");
      
      System.out.println(messagesByDate.size() + " different dates are mentioned:");
      int i = 0;
      for(String key : messagesByDate.keySet()) {
        System.out.println("  " + key + ": " + messagesByDate.get(key).size());
        // The check after each print stops the listing after 102 dates.
        if (i++ > 100) {
          break;
        }
      }
      //
      // Count the messages per month
      
      HashMap<String, Integer> numMessagesByMonth = new HashMap<String, Integer>();
      for(String key : messagesByDate.keySet()) {
        // Keys look like year-month-day, so the first seven characters group them by month.
        String month = key.substring(0,7);
        if (numMessagesByMonth.get(month) == null) {
          numMessagesByMonth.put(month, messagesByDate.get(key).size());
        } else {          
          numMessagesByMonth.put(month, numMessagesByMonth.get(month) + messagesByDate.get(key).size());
        }
      }
      for(String month : numMessagesByMonth.keySet()) {
        System.out.println(month + ": " + numMessagesByMonth.get(month));
      }      
      
      // Everything starts hidden; only focal-month activity is revealed below.
      for(KPNode d:getNodes()) {
          d.hidden = true;
          if (d.getChildren() != null) {
              for(KPLink l:d.getChildren()) {
                l.hidden = true;
              }
          }
      }
      
      HashSet<KPNode> selection = new HashSet<KPNode>();
      // Days 1 to 31 are zero-padded, so day 5 looks up focalDate plus "-05"; days a month lacks
      // have no list.
      for(i = 1;i < 32;i++) {
          String day = i + "";
          if (i < 10) {
              day = "0" + i;
          }
          LinkedList<Message> v = messagesByDate.get(focalDate + "-" + day);
          if (v != null) {
              for(Message m : v) {
                  m.from.hidden = false;
                  selection.add(m.from);
                  if (m.from.getChildren() != null) {
                      for(KPLink link:m.from.getChildren()) {
                          if (messagesOnLink.get(link) != null) {
                              for(Recipient r : messagesOnLink.get(link)) {
                                  // A link is revealed only if one of its recipient rows names a
                                  // kept focal-month message; rows for messages outside the month
                                  // find nothing in messages.
                                  if (messages.get(r.message_id) != null && messages.get(r.message_id).date.startsWith(focalDate)) {
                                      activeLinks.add(link);
                                      link.child.hidden = false;
                                      link.hidden = false;
                                      selection.add(link.child);
                                  } 
                              }
                          }                          
                      }
                  }
              }
          }
          System.out.println(focalDate + "-" + day + ": " + (v == null ? "0" : (v.size() + "")));
      }
      System.out.println(selection.size() + " nodes are in the current set");
      currentNodeSet = selection;      
      // Steps are days of the month: getActiveLinks(3) returns the active links with a message
      // whose date has "03" at characters 8 and 9, flowValue weights every active link 1 and
      // others 0, and stepping ends after day 31.
      flow = new Flow(this) {
          public HashSet<KPLink> getAllFlowLinks() {
              return KPJGraph.this.activeLinks;
          }
          public HashSet<KPLink> getActiveLinks(int step) {
              HashSet<KPLink> result = new HashSet<KPLink>();
              String day = step + "";
              if (step < 10) {
                  day = "0" + step;
              }
              for(KPLink link : KPJGraph.this.activeLinks) {
                  if (KPJGraph.this.messagesOnLink.get(link)!= null) {
                      for(Recipient r : KPJGraph.this.messagesOnLink.get(link)) {
                          Message m = KPJGraph.this.messages.get(r.message_id);
                          if (m != null && m.date != null && m.date.length() >= 10 && m.date.substring(8,10).equals(day)) {
                              result.add(link);
                          }
                      }
                  }
              }              
              return result;
          }
          public boolean terminateAtStep(int step) {
             if (step > 31) return true;
             return false;
          }
          public double flowValue(KPLink l) {
             if (KPJGraph.this.activeLinks.contains(l)) {
               return 1;
             }
             return 0;
          }
      };
      flow.bubbleRadius = 6;
      flow.skipStepsWithNoFlow = true;
      System.out.println("Started messages at " + (startMessages - start) + ", recipients at " 
                                    + (startRecipients - start) + ", references at " + (startReferences - start)
                                    + ", processing at " + (startProcessing - start) 
                                    + " and finished at " + (System.currentTimeMillis() - start));
      
      int coveredMessages = 0;
      // Counts kept messages that at least one recipient row referred to.
      for(Message m : messages.values()) {
        if (m.coveredByRecipient) {
          coveredMessages++;
        }
      }
      System.out.println(coveredMessages + " messages were covered by recipientinfo out of " + messages.size() + " stored.");
      out.close();
    } catch(IOException e) {
      System.out.println("Reading exception for enron file: " + e);
    }
  }
  
  /**
   * Parses one employee insert: commas after the first '(' split the fields, so fields must not
   * contain commas. The label joins the second and third fields without their quotes; the fourth
   * field, less its first character and last three, is the address that senders and recipients are
   * matched against in employees. Attributes are type, id, address and a fixed domain string.
   */
  public void readEmployeeLine(String line, HashMap<String, KPNode> employees) {
    line = line.substring(line.indexOf('(')+1);
    String[] words = line.split(",");
    KPNode n;
    LinkedList<Object> atts = new LinkedList<Object>();
    String email = words[3].substring(1,words[3].length()-3);
    atts.add("employee");
    atts.add(words[0]);
    atts.add(email);
    atts.add("enron.com");
    String name = words[1].substring(1,words[1].length()-1)
      + " " + words[2].substring(1,words[2].length()-1);
    n = new KPNode(name, this, atts);
    addNode(n);
    employees.put(email, n);
  }
  
  /**
   * One kept message row; coveredByRecipient is set once a recipient row refers to it.
   */
  class Message {
    String id;
    String date;
    KPNode from;
    boolean coveredByRecipient = false;
    
    Message(String messageId, KPNode sender, String sentDate) {
      id = messageId;
      from = sender;
      date = sentDate;
    }
  }
  
  /**
   * One recipient row: its own id, the message id text as written, the recipient kind and the
   * address.
   */
  class Recipient {
    int id;
    String message_id;
    String to;
    
    String type;
    Recipient(int recipientId, String mid, String typeName, String toName) {
      id = recipientId;
      message_id = mid;
      to = toName;
      type = typeName;    
    }
  }
  
  //
  // returns true if message was successfully read
  public boolean readMessageLine(String line, HashMap<String, Message> messages, HashMap<String, KPNode> employees, HashSet<String> unfound, 
                             HashMap<String, LinkedList<Message>> messagesByDate, String focalDate) {
    // Takes the id up to the first comma, the sender between the first pair of quotes and the
    // timestamp after the next comma and quote, as in "(12,'from','YYYY-MM-DD hh:mm:ss',...". Rows
    // outside focalDate are rejected before any node is made. The timestamp must contain a space,
    // because the day key is the text before it.
    line = line.substring(line.indexOf('(')+1);    
    String id = line.substring(0,line.indexOf(','));    
    line = line.substring(line.indexOf('\'')+1);        
    String from = line.substring(0, line.indexOf('\''));    
    line = line.substring(line.indexOf(',')+2);        
    String dateTime = line.substring(0, line.indexOf('\''));
    
    if (focalDate != null && focalDate.length() > 0 && !dateTime.startsWith(focalDate)) {
      return false;
    }
    
    // find the node representing the sender
    KPNode fNode = employees.get(from);
    // A sender missing from the employee table becomes an "originator" node holding its address
    // and domain, and is put in employees so later messages reuse it. Senders on the fixed domain
    // are labelled with the part before '@'.
    if (fNode == null) {
      // no luck finding employee, just make up a new person
      unfound.add(from);
      LinkedList<Object> atts = new LinkedList<Object>();
      atts.add("originator");
      atts.add("");
      atts.add(from);
      // The domain attribute keeps its leading '@'; a sender with no '@' has an empty domain.
      atts.add(from.indexOf('@') < 0 ? "" : from.substring(from.indexOf('@')));
      if (from.contains("@enron.com")) {
        fNode = new KPNode(from.substring(0, from.indexOf('@')), this, atts);
      } else {
        fNode = new KPNode(from, this, atts);
      }
      addNode(fNode);
      employees.put(from, fNode);
    }
    Message m = new Message(id, fNode, dateTime);
    messages.put(id, m);
    String onlyDate = dateTime.substring(0,dateTime.indexOf(' '));
    LinkedList<Message> l = messagesByDate.get(onlyDate);
    if (l == null) {
      l = new LinkedList<Message>();
      messagesByDate.put(onlyDate, l);
    }
    l.add(m);
    return true;
  }
    
  /**
   * Counts of recipient rows rejected for an unknown message and for an unknown sender or
   * recipient, printed by readEnronDump.
   */
  int unknownMessage=0;
  int unfoundFromOrTo=0;
  
  //
  // returns true if the message was successfully read
  public boolean readRecipientsLine(String line, HashSet<String> unfound, HashMap<String, KPNode> employees) {
    // Splits the row on commas after '(' into id, message id, kind and address, dropping one
    // character from each end of the last two. A row whose message was not kept, or whose address
    // has no node, returns false. The first row for a sender-recipient pair creates a link of
    // strength 1 and each later row adds 1, so three rows from A to B give strength 3.
    line = line.substring(line.indexOf('(')+1);
    String[] words = line.split(",");
    Recipient r = new Recipient(Integer.parseInt(words[0]),words[1],
        words[2].substring(1,words[2].length()-1),words[3].substring(1,words[3].length()-1));
        
    Message m = messages.get(r.message_id);
    if (m == null) {
      unknownMessage++;
      return false;
    }
    m.coveredByRecipient = true;
    KPNode to = employees.get(r.to);        
    if ((m.from == null || to == null)) {
      if (to == null && !unfound.contains(r.to)) {
        unfound.add(r.to);
      }
      unfoundFromOrTo++;
      return false;
    }        
    // add a link from m.from to to if it doesn't exist, and put it in the
    // hash map with this recipient. Otherwise add this recipient to the
    // linked list associated with the link.
    KPLink l = m.from.findChildLink(to);
    if (l == null) {
      l = m.from.addChild(to, 1.0);
      LinkedList<Recipient> rl = new LinkedList<Recipient>();
      rl.add(r);
      messagesOnLink.put(l, rl);
      if (messagesOnLink.size() < 5 || messagesOnLink.size() % 10000 == 0) {
        System.out.println("Added link " + messagesOnLink.size() + ": " + l);
      }
    } else {
      messagesOnLink.get(l).add(r);
      l.strength = l.strength + 1;
      // The maximum is only raised on repeats; a new link at strength 1 does not touch it.
      if (l.strength > maxLinkStrengthSeen) {
        maxLinkStrengthSeen = l.strength;
      }
    }
    return true;    
  }
  
  
  /**
   * Linear scan returning the index of the first exact match, or -1.
   */
  public int stringPosition(String target, String[] array){
      for(int i = 0;i < array.length;i++) {
          if (array[i].equals(target)) {
              return i;
          }
      }
      return -1;
  }
  
  //
  // Reads in the companies, directors and institutions
  // in the They Rule data set
  public void readTheyRule(Reader in) {
    // Three kinds of INSERT lines are read, each split on ", '". A company line makes a node
    // labelled from the seventh field with the second as its type, keyed by the first field; a
    // director line makes a node whose label joins two name fields and links it to every company
    // id in its fifth field; an institution line links each listed director to a new institution
    // node. Unknown ids are printed, and any exception ends the whole read after printing the
    // fields.
    BufferedReader br = new BufferedReader(in);
    
    HashMap<String, KPNode> company = new HashMap<String, KPNode>();
    HashMap<String, KPNode> member = new HashMap<String, KPNode>();
    
    KPNode companyNode;
    KPNode instNode;
    KPNode comp;
    KPNode memberNode;

    String line = null;
    String[] data = null;
    LinkedList<Object> atts;
    
    String values;
    String[] companies;
    String[] members;

    addAttName("Fullname");
    
    try {
      // each line is marked INSERT INTO us2004
      line = br.readLine();      
      
      while (line != null ) {
        if (line.startsWith("INSERT INTO us2004_companies")) {
                    
          // parse data
          values = line.substring(line.indexOf('(') + 1, line.indexOf(')'));
          data = values.split(", '");
          // create company nodes.
          atts = new LinkedList<Object>();
          atts.add(data[1].substring(0,data[1].length()-1)); // second field is the type of company
          companyNode = new KPNode(data[6].substring(0,data[6].length()-1), this, atts);// last field is the name
          addNode(companyNode);
           System.out.println("adding company " + data[0] + ": " + companyNode);
           company.put(data[0], companyNode);
        } else if (line.startsWith("INSERT INTO us2004_directors")) {
          // the name is made up from name1 and name2, the fifth field holds the company ids
          values = line.substring(line.indexOf('('), line.indexOf(");"));
          data = values.split(", '");
          memberNode = new KPNode(data[1].substring(0,data[1].length()-1) + data[2].substring(0,data[2].length()-1),this);
          addNode(memberNode);
          // Director values keep the '(' from the substring, so the first character is dropped
          // from the key.
          member.put(data[0].substring(1),memberNode);
          
          // connect memberNode to companyNode
          // 
          companies = data[4].substring(0,data[4].length()-1).split(",");
          for(int i = 0;i < companies.length;i++) {
            comp = company.get(companies[i]);
            if (comp != null) {
              memberNode.addChild(comp);
            } else {
              System.out.println("Can't find company " + companies[i]);
            }
          }
        } else if (line.startsWith("INSERT INTO us2004_institutions")) {
          values = line.substring(line.indexOf('(')+1, line.indexOf(");"));
          data = values.split(", '");
          // Create institution nodes
          atts = new LinkedList<Object>();
          atts.add(data[7]);
          instNode = new KPNode(data[1].substring(0,data[1].length()-1),this, atts);
          addNode(instNode);
          System.out.println("adding institution " + data[0] + ": " + instNode);
          // connect institution node to the directors
          members = data[4].substring(0,data[4].length()-1).split(",");
          
          for(int i = 0;i < members.length;i++) {
            memberNode = member.get(members[i]);
            if (memberNode != null) {
              memberNode.addChild(instNode);
            } else {
              System.out.println("Can't find member " + members[i]);
            }
          }
         } 
        line = br.readLine();
      }        
    } catch(Exception e) {
      System.err.println("Problem reading sql file line:" + line);
      System.err.println("Data length " + data.length + ", index 4 = " + (data.length > 4 ? data[4] : ""));
      System.err.println("Data 0 = " + data[0]);
      System.err.println("Data 1 = " + data[1]);
      System.err.println("Data 2 = " + data[2]);
      e.printStackTrace();
    }
    maxLinkStrengthSeen = 1;
    minLinkStrengthSeen = 1;
  }

  /**
   * A first line containing "digraph" passes the rest of the input to readGVDot. Otherwise each
   * line with "--" is split on double quotes, so "\"a\" -- \"b\"" gives the pieces "", a, " -- "
   * and b, and links a to b and b to a. Names must be quoted.
   */
  public void readDot(Reader in) {
    BufferedReader br = new BufferedReader(in);
    String[] lines;
    KPNode n1, n2;
    try {
      String line = br.readLine();
      if (line.contains("digraph")) {
        readGVDot(br);
        return;
      }
      while(line != null) {
        if (line.indexOf("--") != -1) {            
          lines = line.split("\"");
          if (lines[2].trim().equals("--")) {
            System.out.println("Edge joining " + lines[1] + " and " + lines[3]);
            n1 = findOrAddNode(lines[1]);
            n2 = findOrAddNode(lines[3]);
            n1.addChild(n2);
            n2.addChild(n1);            
          }
        }
        line = br.readLine();       
      }
    } catch (IOException e) {
      System.err.println("Problem reading dot file: " + e);
    }
    maxLinkStrengthSeen = 1;
    minLinkStrengthSeen = 1;
    System.out.println(toString());
  }

  /**
   * Blocks opened by "node[" are skipped up to a line with ']'; other lines with '[' give a node
   * id before the bracket and "key=value" pairs separated by ", "; lines with " -> " link the two
   * sides. A label loses its surrounding quotes and two fixed prefixes and is lowercased; colours
   * yellow, pink and green set the fill; shape polygon gives a rectangle.
   */
  public void readGVDot(BufferedReader br) {
    KPNode n1,n2,n;
    try {
      String line = br.readLine();
      while(line != null) {
        if (line.contains("node[")) {
            // expect to read until the next line with a "]" on it
            while (! line.contains("]")) {
              line = br.readLine();              
            }
        } else if (line.contains("[")) { // should be a node attribute line
            String id = line.substring(0,line.indexOf("["));
            n = findOrAddNode(id);
            String[] atts = line.substring(line.indexOf("[")+1, line.indexOf("]")).split(", ");
	    for(String att : atts) {
              String[] field = att.split("=");
              if (field[0].equals("label")) {
                String label = field[1].substring(1,field[1].length()-1);
                label = label.replace("SOURCE_","");
                label = label.replace("SYSGEN_OPER","");
                System.out.println("Label = " + label);                
                n.setLabel(label.toLowerCase());
              } else if (field[0].equals("color")) {
                if (field[1].equals("yellow")) {
                    n.setFillColor(IColor.yellow);
                } else if (field[1].equals("pink")) {
                    n.setFillColor(IColor.pink);
                } else if (field[1].equals("green")) {
                    n.setFillColor(IColor.green);
                }                  
              } else if (field[0].equals("shape")) {
                if (field[1].equals("polygon")) {
                    n.setShape(new KPNodeRectangle());
                }
              }
            }            
        } else if (line.contains(" -> ")) { // should be a node-node line
            String[] nodes = line.split(" -> ");
            n1 = findOrAddNode(nodes[0]);
            n2 = findOrAddNode(nodes[1]);
            n1.addChild(n2);
        }
        line = br.readLine();       
      }
    } catch (IOException e) {
      System.err.println("Problem reading graphviz dot file: " + e);
    }    
  }
  
  /**
   * A raw coordinate pair from map input, before scaling to the graph area.
   */
  class DoublePoint {
    double x;
    double y;
    
    DoublePoint(double x, double y) {
      this.x = x;
      this.y = y;
    }
  }
  
  /**
   * Reads map polylines: a "data" line starts the data, a "settings" line sends each following
   * line to readSetting, and in data each "pline" line closes the previous polyline through
   * newPointsAndLink and starts a new one. Point lines are tab-separated x and y. The bounds of
   * all points later scale node positions into the current graph area, and nodes with one
   * neighbour are joined to near ones.
   */
  public void readMif(Reader in) {
    BufferedReader br = new BufferedReader(in);
    List<DoublePoint> points;    
    HashMap<KPNode, DoublePoint> pointHash = new HashMap<KPNode, DoublePoint>();
    double minx = 0;
    double miny = 0;
    double maxx = 0;
    double maxy = 0;
    boolean seenAPoint = false;
    
    int nothing = 0;
    int data = 1;
    int settings = 2;    
    int state = nothing;
    String line;
    String[] coords;
    DoublePoint p;
    String delimiter = "\t";
    long curTime = System.currentTimeMillis();
    
    // newPointsAndLink adds each new node's y then x, so "lat" holds y and "long" holds x.
    addAttName("lat");
    addAttName("long");
    
    try {
        line = br.readLine();
        points = null;
        while(line != null) {
            if (line.toLowerCase().startsWith("data")) {
                state = data;
            } else if (line.toLowerCase().startsWith("settings")) {
                state = settings;
            } else if (state == data && line.toLowerCase().startsWith("pline")) {
                newPointsAndLink(points,pointHash);
                points = new ArrayList<DoublePoint>();
            } else if (state == data) {                
                // A line that fails to parse, including a point before the first "pline" while the
                // list is still null, is dropped by the empty catch.
                coords = line.split(delimiter);
                try {
                    p = new DoublePoint(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
                    points.add(p);
                    if (seenAPoint == false || p.x < minx) {
                        minx = p.x;
                    }
                    if (seenAPoint == false || p.x > maxx) {
                        maxx = p.x;
                    }
                    if (seenAPoint == false || p.y < miny) {
                        miny = p.y;
                    }
                    if (seenAPoint == false || p.y > maxy) {
                        maxy = p.y;
                    }
                    seenAPoint = true;
                } catch (Exception e) {                    
                }
            } else if (state == settings) {                
                readSetting(line);
            }
            
            line = br.readLine();
        }
        // the end of the data closes the last polyline
        newPointsAndLink(points,pointHash);
    } catch (IOException e) {
        
    }
    // scale all of the coordinates
    if (getNodes() != null) {
        int left = getMinX();
        int top = getMinY();
        int right = getMaxX();
        int bottom = getMaxY();
        
        // One factor for both axes keeps the shape: with an area 1000 wide and 500 high and data
        // spanning 10 by 10, the factors are 100 and 50, so 50 is used.
        double xperspective = (right-left)/(maxx - minx);
        double yperspective = (bottom-top)/(maxy - miny);
        double perspective = xperspective < yperspective ? xperspective : yperspective;
        for(KPNode n : getNodes()) {
            p = pointHash.get(n);
            // With minima 0, a point at (4, 2) lands at x 200 and y 500 minus 100, i.e. 400, since
            // y is flipped so larger source y is drawn higher. An axis with no spread keeps its
            // positions.
            if (p != null && minx != maxx) {
                n.extent.x = n.x = left + (int)((p.x - minx)*perspective);
            }
            if (p != null && miny != maxy) {
                n.extent.y = n.y = bottom - (int)((p.y - miny)*perspective);
            }
        }                
    }
    maxLinkStrengthSeen = 1;
    minLinkStrengthSeen = 1;
    
    System.out.println("Time before joining near misses: " + (System.currentTimeMillis() - curTime) + " milliseconds");
    // Threshold 14 with attribute 1 as x and 0 as y, measured by latLongDistance.
    joinNearMisses(14.0,1, 0,true);
    System.out.println("Time after joining near misses: " + (System.currentTimeMillis() - curTime) + " milliseconds");
  }
  
  /**
   * Turns one polyline into a link from its first point to its last. Polylines with fewer than two
   * points are ignored. An end that exactly matches a point already recorded for a node reuses
   * that node; otherwise a node is created with latitude and longitude from that point.
   */
  public void newPointsAndLink(List<DoublePoint> points, HashMap<KPNode, DoublePoint> pointHash) {
    DoublePoint o, d, p;
    
    if (points == null || points.size() < 2) {
      return;
    }
    KPNode origin, dest;
    o = points.get(0);
    d = points.get(points.size() - 1);
    //
    // add origin and destination
    origin = null;
    dest = null;
    if (getNodes() != null) {
      ListIterator<KPNode> li = getNodes().listIterator();
      while (li.hasNext() && (origin == null || dest == null)) {
        KPNode n = li.next();
        // Every node must have a point in pointHash, so this relies on all nodes having come from
        // polylines.
        p = pointHash.get(n);
        if (p.x == o.x && p.y == o.y) {
          origin = n;
        }
        if (p.x == d.x && p.y == d.y) {
          dest = n;
        }
      }
    }
    if (origin == null) {
      // New node names are built from the current size plus "-o" or "-d". Attributes are
      // added as latitude then longitude.
      origin = findOrAddNode(this.size + "-o");
      origin.addAttValue(new Double(o.y));
      origin.addAttValue(new Double(o.x));
    }
    if (dest == null) {
      dest = findOrAddNode(this.size + "-d");
      dest.addAttValue(new Double(d.y));
      dest.addAttValue(new Double(d.x));      
    }
    pointHash.put(origin, o);
    pointHash.put(dest, d);
    KPLink l = origin.addChild(dest);
    // Interior points are stored as fractions of the span between the ends: with o.x 0, d.x 10 and
    // p.x 5 the value is 0.5; a zero span stores the plain difference. If any value exceeds 2 the
    // bends are dropped and the link is drawn straight.
    if (points.size() > 2) {
      l.internalX = new double[points.size() - 2];
      l.internalY = new double[points.size() - 2];
      for(int i = 0;i < points.size() - 2; i++) {
        p = points.get(i+1);
        // convert to offset from parent and child
        if (o.x == d.x) {
          l.internalX[i] = p.x - o.x;
        } else {
          l.internalX[i] = (p.x - o.x)/(d.x - o.x);
        }
        if (o.y == d.y) {
          l.internalY[i] = p.y - o.y;          
        } else {
          l.internalY[i] = (p.y - o.y)/(d.y - o.y);          
        }
        
        if (l.internalX[i] > 2 || l.internalY[i] > 2) {
          l.internalX = null;
          l.internalY = null;
          break;
        }        
      }
    }    
  }
  
  /**
   * For every node with exactly one neighbour, counting children and parents, the distance to each
   * other node is measured from its attribute values, which must be Doubles at both indexes. If
   * the nearest is under the threshold, the node is linked to every node under it. Links added
   * during the loop change neighbour counts for nodes visited later, and the work grows with the
   * square of the node count.
   */
  public void joinNearMisses(double thresholdDistance, int xAttIndex, int yAttIndex, boolean isLatLong) {
      if (getNodes() != null) {
          System.out.println("There are " + getNodes().size() + " nodes");
          int leaves=0;
          int joined = 0;
          int added = 0;
          LinkedList<KPNode> close = new LinkedList<KPNode>();
          for(KPNode n : getNodes()) {
              close.clear();
              int neighbours = 0;
              if (n.getChildren() != null && n.getChildren().size() > 0) {
                  neighbours = neighbours + n.getChildren().size();
              }
              if (n.getParents() != null && n.getParents().size() > 0) {
                  neighbours = neighbours + n.getParents().size();
              }
              if (neighbours == 1) {
                  leaves++;
                  // -1 marks that no distance has been measured yet.
                  double distance = -1.0;
                  double nlat = (Double)n.getAttValue(yAttIndex);
                  double nlong = (Double)n.getAttValue(xAttIndex);
                  for(KPNode o : getNodes()) {
                      double olat,olong;
                      if (o != n) {
                          olat = (Double)o.getAttValue(yAttIndex);
                          olong = (Double)o.getAttValue(xAttIndex);
                          double odist;
                          if (isLatLong) {
                              odist = latLongDistance(nlat,nlong,olat,olong);
                          } else {
                              odist = Math.sqrt((nlat - olat)*(nlat - olat) + (nlong - olong)*(nlong - olong));
                          }
                          if (odist < thresholdDistance) {
                              close.add(o);
                          }
                          if (odist < distance || distance == -1.0) {
                              distance = odist;
                          }
                      }
                  }
                  // With no other node, distance stays -1 and passes the test; close is empty, so
                  // nothing is linked, but the node still counts as joined.
                  if (distance < thresholdDistance) {
                      for(KPNode c : close) {
                          n.addChild(c);
                          added++;
                      }
                      joined++;
                  }
              }
          }
          System.out.println("There were " + leaves + " nodes with only one neighbour, " + joined + " were joined to " + added + " nodes.");
      }
  }

  /**
   * Inputs are in degrees and converted to radians. The haversine form a = sin²(dlat/2) + cos lat1
   * · cos lat2 · sin²(dlon/2) and c = 2·atan2(√a, √(1−a)) gives the central angle, and the result
   * is R times it, so identical points give 0 and the units are those of R.
   */
  public double latLongDistance(double lat1, double long1, double lat2, double long2) {
      
      // convert to radians
      lat1 = lat1 * 0.017453293;
      long1 = long1 * 0.017453293;
      lat2 = lat2 * 0.017453293;
      long2 = long2 * 0.017453293;
      
      double R = 3956.0; 
      double dlon = long2 - long1;
      double dlat = lat2 - lat1;
      
      double a = Math.sin(dlat/2.0);
      double b = Math.sin(dlon/2.0);
      a = a*a + Math.cos(lat1)*Math.cos(lat2)*b*b;
      
      double c = 2.0*Math.atan2(Math.sqrt(a),Math.sqrt(1.0-a));
      
      return R*c;
  }
  
  /**
   * VNA shape codes start at 1: code k uses entry (k - 1) mod 3, so 1 is oval, 3 diamond and 4
   * oval again; VNAShapeIndex maps back.
   */
  KPNodeShape[] VNAShapes = new KPNodeShape[]{KPNode.OVAL, KPNode.RECTANGLE, KPNode.DIAMOND};
  //
  // read data in VNA format
  public void readVNA(Reader in) {
      // Sections start with "*node data", "*node properties", "*tie data" or "*tie properties" in
      // any case; the line after each header names its columns and later lines are rows. Node data
      // rows create nodes with typed attributes, property rows add values to existing nodes and
      // apply known display properties, and tie rows add links. Tie columns Tick, X_loc and Y_loc
      // switch to the meeting model of addHatsMeetingNodes. An exception in any row stops the read
      // and is reported to the panel if there is one.
      BufferedReader br = new BufferedReader(in);
      String line;
      int numNodes = 0;
      int links = 0;
      KPLink l;
      KPNode n;
      KPNode parent;
      KPNode child;
      int lineNum = 0;
      ArrayList<String> localLinkAttNames = new ArrayList<String>();
      // Tie rows set no strengths, so the seen range is fixed at 1 from the start.
      maxLinkStrengthSeen = 1;
      minLinkStrengthSeen = 1;
      try {
          line = br.readLine();
          String[] separator = new String[]{"\t","\\s+"};
          String[] data;
          
          boolean readingNodeData = false;
          boolean readingNodeDataColumns = false;
          boolean readingNodeProperties = false;
          boolean readingNodePropertyColumns = false;
          boolean readingLineData = false;
          boolean readingLineProperties = false;
          boolean readingLineDataColumns = false;
          boolean readingLinePropertyColumns = false;
          int nodeDataAtts = 0;
          
          // Meetings after tick 400 are skipped, and distances are measured to (100, 100).
          int targetX = 100;
          int targetY = 100;
          int cutoffTime = 400;                    
          
          int i, j;
          int meetingsAdded = 0;
          while (line != null) {
              lineNum++;
              if (line.toLowerCase().startsWith("*node data")) {
                  readingNodeDataColumns = true;
              } else if (line.toLowerCase().startsWith("*node properties")) {
                  readingNodeData = false;
                  readingNodePropertyColumns = true;
              } else if (line.toLowerCase().startsWith("*tie data")) {
                  readingNodeData = false;
                  readingNodeProperties = false;
                  readingLineDataColumns = true;
              } else if (line.toLowerCase().startsWith("*tie properties")) {
                  readingNodeData = false;
                  readingNodeProperties = false;
                  readingLinePropertyColumns = true;
              } else if (!line.trim().isEmpty()) {  
                  data = null;
                  // Tab is tried first; if it leaves the line in one piece, whitespace is used, so
                  // "a b c" without tabs still gives three fields.
                  for(i = 0;i < separator.length && (data == null || data.length <= 1) ;i++) {
                      // try each separator until one splits the line
                      data = cleanVNAAtts(line, separator[i]);
                  }
                  // Column names after the first, the node id, become attribute names; property
                  // columns get "_VNA" appended, so "x" becomes "x_VNA".
                  if (readingNodeDataColumns || readingNodePropertyColumns) {
                      for(i = 1;i < data.length; i++) {
                         String feature = data[i];
                         if (readingNodePropertyColumns) {
                             feature = feature + "_VNA";
                         }
                         addAttName(feature);
                      }
                      System.out.println(attNames.size() + " atts: " + attNames);
                      if (readingNodeDataColumns) {
                          readingNodeDataColumns = false;
                          readingNodeData = true;
                          // Remembers how many node data names precede the property names in
                          // attNames.
                          nodeDataAtts = data.length - 1;
                      } else {
                          readingNodePropertyColumns = false;
                          readingNodeProperties = true;
                      }
                  } else if (readingNodeData || readingNodeProperties) {
                      
                      // Each value becomes an Integer if it parses as one, else a Double, else
                      // stays a String: "3", "2.5" and "red" give 3, 2.5 and "red".
                      List<Object> atts = new LinkedList<Object>();
                      try {
                           for(i = 1;i < data.length;i++) {
                              String value = data[i];
                              try {
                                  int val = new Integer(value);
                                  atts.add(val);
                              } catch(NumberFormatException nfe) {
                                  try {
                                      double d = new Double(value);
                                      atts.add(d);
                                  } catch(NumberFormatException nfe2) {
                                      atts.add(value);
                                  }
                              }
                          }
                          if (readingNodeData) {
                              addNode(new KPNode(data[0], this, atts));
                              numNodes++;
                          } else {
                              n = findNode(data[0]);
                              n.addAttValues(atts);
                              // also consult the node properties,
                              // if they exist and apply the info        
                              j = nodeDataAtts;
                              // Property names follow the node data names in attNames, so j starts
                              // at nodeDataAtts; this needs the node data section to come before
                              // the properties.
                              for(Iterator it = atts.iterator(); it.hasNext();) {
                                  if (attNames.get(j).equals("x_VNA")) {
                                      // x and y must be integers here; a decimal value throws
                                      // ClassCastException and ends the read.
                                      n.setX((Integer) it.next());
                                  } else if (attNames.get(j).equals("y_VNA")) {
                                      n.setY((Integer) it.next());
                                  } else if (attNames.get(j).equals("color_VNA")) {
                                      int colorVal = (Integer)it.next();
                                      IColor c = IColor.get(colorVal);
                                      // Red and blue are swapped after decoding to match vnaColor,
                                      // which puts red in the lowest byte.
                                      c = IColor.get(c.getBlue(), c.getGreen(), c.getRed());
                                      n.setDefaultFillColor(c);
                                  } else if (attNames.get(j).equals("labelcolor_VNA")) {
                                      int colorVal = (Integer)it.next();
                                      IColor c = IColor.get(colorVal);
                                      c = IColor.get(c.getBlue(), c.getGreen(), c.getRed());
                                      n.setFontColor(c);
                                  } else if (attNames.get(j).equals("shape_VNA")) {
                                      int shape = (Integer)it.next();
                                      n.setShape(VNAShapes[(shape - 1) % VNAShapes.length]);                    
                                  } else if (attNames.get(j).equals("labeltext_VNA")) {
                                      n.setLabel(it.next().toString());
                                  } else if (attNames.get(j).equals("active_VNA")) {
                                      // Only the text FALSE, in any case, hides a node; the value
                                      // must be a String, so a numeric active value throws.
                                      String active = (String)it.next();
                                  	if ("FALSE".equalsIgnoreCase(active)) {
                                  		n.hidden = true;
                                  	}
                                  } else {
                                      it.next(); // read the value and do nothing
                                  }
                                  j++;
                              }
                          }
                      } catch (Exception e) {
                          System.err.println("Exception at line " + lineNum);
                          System.err.println(line);
                          e.printStackTrace();          
						  if (panel != null) {
						      panel.errorMessage("Error loading VNA file", "Exception at line " + lineNum + " " + e);
						  }
                          return;
                      }
                  } else if (readingLineDataColumns || readingLinePropertyColumns) {
                      // Columns after FROM and TO become link attribute names in order; property
                      // columns get "_VNA" appended.
                      for(i = 2;i < data.length; i++) {                         
                         String feature = data[i];
                         if (readingLinePropertyColumns) {
                             feature = feature + "_VNA";
                         }
                         localLinkAttNames.add(feature);
                      }
                      linkAttNames = new HashSet<String>(localLinkAttNames);
                      if (readingLineDataColumns) {
                          readingLineDataColumns = false;
                          readingLineData = true;
                      } else {
                          readingLinePropertyColumns = false;
                          readingLineProperties = true;
                      }
                            
                      // Tick, X_loc and Y_loc together mark meeting data; rows are then turned
                      // into meeting nodes instead of plain links.
                      if (linkAttNames.size() >= 3
                      &&  linkAttNames.contains("Tick")
                      &&  linkAttNames.contains("X_loc")
                      &&  linkAttNames.contains("Y_loc")) {
                          setUpHatsAttributes();
                          isHatsData = true;
                      }
                  } else if (readingLineData || readingLineProperties) {
                      try {
                          for(i = 0;i < 2 && i < data.length; i++) {
                         }
                         if (isHatsData) {
                                if(addHatsMeetingNodes(cutoffTime, targetX, targetY, data)) {
                                    meetingsAdded++;
                                }
                            } else {                                
                                  // A repeated tie keeps the first link and its attributes; values
                                  // in later rows are ignored. Attribute values are stored as
                                  // strings.
                                  parent = findOrAddNode(data[0]);
                                  child = findOrAddNode(data[1]);
                                  l = parent.findChildLink(child);
                                  if (l == null) {
                                      l = parent.addChild(child);
                                      for(i = 2;i < data.length; i++) {        
                                        String s = data[i];
                                        l.addAttValue(localLinkAttNames.get(i-2), data[i]);
                                      }
                                  }
                              
                            }
                            // Counts every tie row read, repeats and meeting rows included.
                            links++;
                      } catch (Exception e) {
                          String errorData = "Exception at line " + lineNum + "\n" +
                                             line + "\n" +
                                             "Data 0 is " + data[0] + " and length is " + data.length;
						  if (panel != null) {
						      panel.errorMessage("Error loading VNA file", errorData);
						  }						
                          return;
                      }                        
                  }
              }
              line = br.readLine();
          }
          if (isHatsData) {
            System.out.println("Added " + meetingsAdded + " meetings");
            // The post-processing needs all meetings, so it runs once after the whole file.
            hatsPostProcessNodes(targetX, targetY);
          }
      } catch (IOException e) {
    	  if (panel != null) {
	          panel.errorMessage("Error loading VNA file", "Caught io exception reading VNA file " + in);
    	  }
      } catch (Exception e) {
          System.err.println("General error in VNA file:");
          e.printStackTrace(System.err);
          if (panel != null) {
	          panel.errorMessage("Error loading VNA file",e);
		  }
      }
      System.out.println("Read " + numNodes + " nodes and " + links + " links from VNA file.");
  }
  
  /**
   * Splits a line and cleans each field: surrounding quotes are stripped, and a quoted value
   * broken by the separator is joined back with single spaces. With whitespace as separator,
   * "\"New York\" 5" gives "New York" and "5". An opening quote with no closing one takes the rest
   * of the line.
   */
  public String[] cleanVNAAtts(String line, String separator) {
      String data[] = line.trim().split(separator);

      List<String> resV = new ArrayList<String>();
      for(int i = 0;i < data.length;i++) {
          // A trailing comma is removed from each field. An empty field stays empty.
          if (data[i].endsWith(",")) {
              data[i] = data[i].substring(0,data[i].length() - 1);
          }
          if (data[i].startsWith("\"")) {
              if (data[i].endsWith("\"")) {
                  resV.add(data[i].substring(1,data[i].length() - 1));
              } else {
                  // join the pieces of a quoted value that contained separators
                  String item = data[i].substring(1);
                  boolean foundEnd = false;
                  for (int j = i + 1;j < data.length && !foundEnd;j++) {                      
                      if (data[j].endsWith("\"")) {
                          item = item + " " + data[j].substring(0, data[j].length() - 1);
                          foundEnd = true;
                      } else {
                          item = item + " " + data[j];
                      }
                      // Advancing i past the joined pieces keeps the outer loop from adding them
                      // again.
                      i = j;
                  }
                  resV.add(item);
              }
          } else {
              resV.add(data[i]);
          }
      }
      String res[] =  new String[resV.size()];
      for (int i = 0;i < resV.size();i++) {
          res[i] = resV.get(i);
      }
      return res;
  }
  
  /**
   * When no attribute names exist, nine fixed names are installed in the order that
   * addHatsMeetingNodes and hatsPostProcessNodes fill by position: Type, X, Y, Distance, Tick,
   * then the person fields. Existing names are left untouched.
   */
  public void setUpHatsAttributes() {
      if (attNames == null || attNames.size() == 0) {
          attNames = new Vector<String>();
          attNames.add("Type");
          attNames.add("X");
          attNames.add("Y");
          attNames.add("Distance");
          attNames.add("Tick");
          attNames.add("Hat_type");
          attNames.add("Capability");
          attNames.add("Group");
          attNames.add("Hat_Tick");
      }
      if (!linkAttNames.contains("Capability")) {
          linkAttNames.add("Capability");
      }
  }
  
  /**
   * In a tie row, the first field is the person, the third the tick and the fourth and fifth the
   * place. Rows later than cutoffTime are skipped unless the cutoff is negative. A meeting is
   * named from tick and place, as "M-12-40-55", and on creation gets Type "Meeting", X, Y, the
   * city-block distance to the target and Tick: with target (100, 100), 40 and 55 give 60 + 45 =
   * 105. Meetings are hidden and each person is linked to a meeting once.
   */
  public boolean addHatsMeetingNodes(int cutoffTime, int targetX, int targetY, String[] data) {
      KPNode parent;
      KPNode meeting;
      Integer X;
      Integer Y;
      int tick = new Integer(data[2]);
                    
      if (cutoffTime < 0 || tick <= cutoffTime) {
          parent = findOrAddNode(data[0]);
          parent.setShape(KPNode.PERSON);
          // Construct a meeting node
          // get X and Y attributes
          meeting = findOrAddNode("M-" + data[2] + "-" + data[3] + "-" + data[4]);
          if (meeting.attValues == null) {
              X = new Integer(data[3]);
              Y = new Integer(data[4]);
              meeting.addAttValue("Meeting");
              meeting.addAttValue(X);
              meeting.addAttValue(Y);
              meeting.addAttValue(new Integer(Math.abs(X.intValue() - targetX) + Math.abs(Y.intValue() - targetY)));
              meeting.addAttValue(new Integer(data[2]));
          }
          meeting.hidden = true;
          if (parent.findChildLink(meeting) == null) {
                parent.addChild(meeting);                                              
          }
          return true;
      }
      return false;
  }
  
  /**
   * Nodes with no attributes, the people, get values in setUpHatsAttributes order: "Hat", position
   * and distance of their latest meeting, an empty tick, a type from the label's first letter, a
   * random capability and group, and their latest tick. Meetings are then taken in time order to
   * spread capabilities, and up to four group "a" people nearest the target are each planned one
   * capability.
   */
  public void hatsPostProcessNodes(int targetX, int targetY) {
      // Give each Hat node its attribute values from its latest meeting,
      // spread capabilities through meetings and plan capabilities for a team.
            
      KPNode c;
      int lastTime;
      int lastX;
      int lastY;
      
      int nCapabilities = 4;
      int nGroups = 4;
            
      for (KPNode n : getNodes()) {
        if (n.attValues == null || n.attValues.length == 0) {
          // processing a Hat, assigning its position, distance, type, random capability and group
          n.addAttValue("Hat");
          // -1 stays for a person with no meetings, giving position (-1, -1) and a distance
          // measured from there.
          lastTime = -1;
          lastX = -1;
          lastY = -1;
          if (n.getChildren() != null) {
            for (KPLink l : n.getChildren()) {
              c = l.child;
              Integer ti = (Integer) c.getAttValue("Tick");
              if (ti != null && ti.intValue() > lastTime) {
                lastTime = ti.intValue();
                lastX = ((Integer) c.getAttValue("X")).intValue();
                lastY = ((Integer) c.getAttValue("Y")).intValue();
              }
            }
          }
          n.addAttValue(new Integer(lastX));
          n.addAttValue(new Integer(lastY));
          n.addAttValue( new Integer(Math.abs(lastX - targetX) + Math.abs(lastY - targetY)));
          n.addAttValue(""); // tick att
          if (n.getLabel().charAt(0) == 'B') {      
              n.addAttValue("Benign");
          } else if (n.getLabel().charAt(0) == 'C') {
              n.addAttValue("Covert");
          } else if (n.getLabel().charAt(0) == 'T'){
              n.addAttValue("Terrorist"); // Hat-type att
          } else {
              n.addAttValue("Unknown");
          }
          // About one person in five gets a capability, a single digit from 0 to 3; about one in
          // ten joins a group, one of the first four letters.
          if (Math.random() > 0.8) {
              n.addAttValue((int) Math.floor(Math.random()*nCapabilities) + "");             
          } else {
              n.addAttValue("");             
          }
          if (Math.random() < 0.9) {
              n.addAttValue("");             
          } else {
              String[] groups = new String[]{"a","b","c","d","e","f","g","h","i"};
              n.addAttValue(groups[(int) Math.floor(Math.random()*nGroups)]);             
          }          
          n.addAttValue(new Integer(lastTime));
        }
      }

      // collect the meetings and sort them by time
      LinkedList<KPNode> meetingsList = new LinkedList<KPNode>();
      // final so the comparator below can read it.
      final int tickIndex = getAttIndex("Tick");
      int capIndex = getAttIndex("Capability");
      for (KPNode n : getNodes()) {
          // Meetings are found by a label starting with "M", as addHatsMeetingNodes names them.
          if (n.getLabel().startsWith("M")) {
              meetingsList.add(n);
          }
      }
      System.out.println("Found " + meetingsList.size() + " meetings");
      KPNode[] meetings = new KPNode[meetingsList.size()];
      int meetingIndex = 0;
      for (KPNode n : meetingsList) {
          meetings[meetingIndex++] = n;
      }
      Arrays.sort(meetings, new Comparator<KPNode>() {
          public int compare(KPNode o1, KPNode o2) {
              int tick1 = (Integer) o1.getAttValue(tickIndex);
              int tick2 = (Integer) o2.getAttValue(tickIndex);
              return tick1 - tick2;
          }
      });
      // in some meetings, pass a capability of one attendee on to an attendee without one
      for (KPNode meetingNode : meetings) {
          // About one meeting in ten passes a capability: every character of every attendee's
          // capability string is pooled, and one is given to a random attendee with an empty
          // capability, whose link to the meeting is tagged and set to strength 3.
          if (Math.random() < 0.1) {
              List<String> capabilities = new ArrayList<String>();
              for (KPLink l : meetingNode.getParents()) {
                  KPNode n = l.parent;
                  String caps = (String) n.getAttValue(capIndex);
                  for (int j = 0; j < caps.length(); j++) {
                      String ci = caps.substring(j, j + 1);
                      if (!capabilities.contains(ci)) {
                          capabilities.add(ci);
                      }
                  }
              }
              if (capabilities.size() > 0) {
                  List<KPLink> needies = new ArrayList<KPLink>();
                  for (KPLink l : meetingNode.getParents()) {
                      KPNode p = l.parent;
                      if (p.getAttValue(capIndex).equals("")) {
                          needies.add(l);
                      }
                  }
                  if (needies.size() > 0) {
                      KPLink l = needies.get((int) Math.floor(Math.random() * needies.size()));
                      String newCap = capabilities.get((int) Math.floor(Math.random() * capabilities.size()));
                      l.parent.setAttValue(capIndex, newCap);
                      l.addAttValue("Capability", newCap);
                      l.setStrength(3.0);
                  }
              }
          }
      }

      List<KPNode> team = new ArrayList<KPNode>();
      for (KPNode n : getNodes()) {
          // Only group "a" people with meetings are candidates.
          if ("a".equals(n.getAttValue("Group")) && n.getChildren() != null) {                
              int nDist = ((Integer) n.getAttValue("Distance")).intValue();
              boolean added = false;
              for(int j = 0;j < team.size() && !added; j++) {
                  KPNode other = team.get(j);
                  int oDist = ((Integer) other.getAttValue("Distance")).intValue(); 
                  // The team stays sorted by distance and capped at four: with distances 10, 30,
                  // 50 and 70, a new 20 is inserted before 30 and 70 is dropped.
                  if (nDist < oDist) {
                      team.add(j,n);
                      added = true;
                      if (team.size() > nCapabilities) {
                          team.remove(team.size() - 1);
                      }
                  }
              }
              // A candidate farther than every member joins at the end only while there is room.
              if (!added && team.size() < nCapabilities) {
                  team.add(team.size(),n);
              }
          }
      }
        
      System.out.println("Closest " + nCapabilities + ": ");
      for(int i = 0;i < team.size();i++) {
          System.out.println(team.get(i) + ", distance " + team.get(i).getAttValue("Distance"));
      }

      // the team is ordered closest to the target first
      KPNode feedNode;
      KPLink latestLink;
      KPLink feedInLink;
      String neededCap;
      int latestPossTime;            
      int meetingTime;
      // Member i, closest first, is planned capability i, written as that digit.
      for(int i = 0;i < team.size();i++) {
          KPNode n = team.get(i);
          latestLink = null;
          feedInLink = null;
          feedNode = null;
          latestPossTime = -1;
          meetingTime = -1;
          neededCap = i + "";
          for(KPLink l : n.getChildren()) {
              boolean foundAttender = false;
              meetingTime = ((Integer) l.child.getAttValue("Tick")).intValue();              
              for (KPLink hl : l.child.getParents()) {
                  KPNode hn = hl.parent;
                  // The first other attendee holding exactly this capability makes the meeting a
                  // direct source; among such meetings the latest wins.
                  if (hn == n || ! neededCap.equals(hn.getAttValue("Capability"))) {
                      continue;
                  }
                  foundAttender = true;
                  feedInLink = null;
                  feedNode = null;
                  if (meetingTime >  latestPossTime) {
                      latestPossTime = meetingTime;
                      latestLink = l;                          
                  }
                  break;
              }
              // Without a direct source, any earlier meeting of any attendee that is later than
              // the best time so far becomes a feeder, and latestPossTime then holds the feeder's
              // time.
              if (meetingTime > latestPossTime && !foundAttender) {
                  for (KPLink hl : l.child.getParents()) {
                      KPNode hn = hl.parent;
                      for(KPLink hncl : hn.getChildren()) {
                          KPNode feederMeeting = hncl.child;
                          int time = ((Integer) feederMeeting.getAttValue("Tick")).intValue();
                          if (time < meetingTime && time > latestPossTime) {
                              System.out.println("  " + feederMeeting.id + " has time " + time);
                              latestPossTime = time;
                              latestLink = l;
                              feedInLink = hncl;
                              feedNode = hn;
                              
                          }
                      }
                  }                  
              }
          }
          // A found plan tags the chosen link with the capability at strength 3 and gives it to
          // the member; a feeder person and their link to the feeder meeting are tagged the same
          // way.
          if (latestPossTime > -1) {
              System.out.print("Plan capability " + i + " given at time " + latestPossTime + " to " + n.id);
              if (feedNode == null) {
                  System.out.println("");
              } else {
                  System.out.println(" and to feeder " + feedNode.id);
              }
              latestLink.addAttValue("Capability", i + "");
              latestLink.setStrength(3.0);
              n.setAttValue(getAttIndex("Capability"), i + "");                  
              if (feedNode != null) {
                  feedNode.setAttValue(getAttIndex("Capability"), i + "");
                  feedInLink.addAttValue("Capability", i + "");
                  feedInLink.setStrength(3.0);
              }              
          }                
      }
      
  }
  
  //
  // read in pipeline data.
  // the data is in a simplified XML format. It consists of
  // separate records, starting with <record> and ending with </record>.
  // Each record contains a geometry within <geometry> fields.
  // The record also has FNODE_ and TNODE_ fields,
  // which identify the starting and ending point of the coordinate line.
  // The C190201, C190202 and C190203 fields are 1 if the line is
  // a pipeline, a power line or a phone line.
  // Only pipelines are added to the graph.
  public void readCAPipes(Reader in) {
    // Each tag must sit on its own line, and FNODE_ and TNODE_ values are the text up to "</", so
    // "<FNODE_>17</FNODE_>" gives 17. A type flag files the record's end ids under that type only
    // when the id lines came before it. After the records, shared pipeline ends are counted, near
    // ends joined and positions rescaled.
    BufferedReader br = new BufferedReader(in);
    String line;
    String geometryLine;
    String fNodeLine;
    String tNodeLine;
    int numRecords = 0;
    int numPipelineRecords = 0;
    int numPowerLineRecords = 0;
    int numPhoneLineRecords = 0;

    HashMap<String, List<String>> fNode = new HashMap<String, List<String>>();
    HashMap<String, List<String>> tNode = new HashMap<String, List<String>>();
    HashMap<String, List<String>> pipelineFNode = new HashMap<String, List<String>>();
    HashMap<String, List<String>> pipelineTNode = new HashMap<String, List<String>>();
    HashMap<String, List<String>> powerLineFNode = new HashMap<String, List<String>>();
    HashMap<String, List<String>> powerLineTNode = new HashMap<String, List<String>>();
    HashMap<String, List<String>> phoneLineFNode = new HashMap<String, List<String>>();
    HashMap<String, List<String>> phoneLineTNode = new HashMap<String, List<String>>();

    double minx = 0;
    double maxx = 0;
    double miny = 0;
    double maxy = 0;
    try {
      boolean inRecord = false;
      boolean isPipeLine = false;
      boolean isPowerLine = false;
      boolean isPhoneLine = false;
      line = br.readLine();
      geometryLine = null;
      fNodeLine = null;
      tNodeLine = null;
      while(line != null) {
        // Records are framed by lines that are exactly "<record>" and "</record>"; a "<record>"
        // line inside a record matches no branch and is ignored.
        if (inRecord == false && line.equals("<record>")) {
          inRecord = true;
          geometryLine = null;
          fNodeLine = null;
          tNodeLine = null;
          isPipeLine = false;
          numRecords++;
        } else if (inRecord && line.startsWith("<FNODE_>")) {
          fNodeLine = line.substring("<FNODE_>".length(), line.indexOf("</"));
        } else if (inRecord && line.startsWith("<TNODE_>")) {
          tNodeLine = line.substring("<TNODE_>".length(), line.indexOf("</"));
        } else if (inRecord && line.startsWith("<geometry>")) {
          geometryLine = line;
        } else if (inRecord && line.startsWith("<C190201>1")) {
          numPipelineRecords++;
          isPipeLine = true;
          if (fNodeLine != null) {
            addString(fNodeLine,geometryLine,pipelineFNode);
          }
          if (tNodeLine != null) {
            addString(tNodeLine,geometryLine,pipelineTNode);
          }          
        } else if (inRecord && line.startsWith("<C190202>1")) {
          numPowerLineRecords++;
          isPowerLine = true;
          if (fNodeLine != null) {
            addString(fNodeLine,geometryLine,powerLineFNode);
          }
          if (tNodeLine != null) {
            addString(tNodeLine,geometryLine,powerLineTNode);
          }          
        } else if (inRecord && line.startsWith("<C190203>1")) {
          numPhoneLineRecords++;
          isPhoneLine = true;
          if (fNodeLine != null) {
            addString(fNodeLine,geometryLine,phoneLineFNode);
          }
          if (tNodeLine != null) {
            addString(tNodeLine,geometryLine,phoneLineTNode);
          }          
        } else if (inRecord && line.equals("</record>")) {          
          // Every record with a geometry is indexed by its end ids whatever its type; a null id is
          // an allowed HashMap key.
          if (geometryLine != null) {
            if (fNode != null) {
              addString(fNodeLine,geometryLine,fNode);
            }
            if (tNode != null) {
              addString(tNodeLine,geometryLine,tNode);
            }            
          }
          // Only pipeline records with both end ids and a geometry become a link from the FNODE_
          // node to the TNODE_ node.
          if (isPipeLine && ((fNodeLine != null) & (tNodeLine != null) & (geometryLine != null))) {
            KPNode fn = findOrAddNode(fNodeLine);
            KPNode tn = findOrAddNode(tNodeLine);            
            fn.addChild(tn);
            // break up the coordinates in the geometry line using , to get the points, and a space to split up the coordinates
            String[] coords = geometryLine.substring("<geometry>".length(), geometryLine.length() - "</geometry>".length()).split(",");
            // Points are separated by commas and coordinates by a space, so "<geometry>1 2,3 4,5
            // 6</geometry>" places the from node at (1, 2) and the to node at (5, 6); interior
            // points are not used.
            String[] fromCoords = coords[0].split(" ");
            String[] toCoords = coords[coords.length - 1].split(" ");
            double fx = Double.parseDouble(fromCoords[0]);
            double fy = Double.parseDouble(fromCoords[1]);
            double tx = Double.parseDouble(toCoords[0]);
            double ty = Double.parseDouble(toCoords[1]);
            // The first pipeline seeds the bounds; later ones only widen them.
            if (numPipelineRecords == 1 || Math.min(fx,tx) < minx) {
              minx = Math.min(fx,tx);
            }
            if (numPipelineRecords == 1 || Math.max(fx,tx) > maxx) {
              maxx = Math.max(fx,tx);
            }
            if (numPipelineRecords == 1 || Math.min(fy,ty) < miny) {
              miny = Math.min(fy,ty);
            }
            if (numPipelineRecords == 1 || Math.max(fy,ty) > maxy) {
              maxy = Math.max(fy,ty);
            }
            fn.setX((int) fx);
            fn.setY((int) fy);
            // Two attribute slots keep the exact x and y that joinNearMisses reads, since
            // positions are cut to integers.
            if (fn.attValues == null) {
              fn.attValues = new Object[2];
            }
            fn.setAttValue(0,new Double(fx));
            fn.setAttValue(1,new Double(fy));
            tn.setX((int) tx);
            tn.setY((int) ty);
            if (tn.attValues == null) {
              tn.attValues = new Object[2];
            }
            tn.setAttValue(0,new Double(tx));
            tn.setAttValue(1,new Double(ty));            
          }
          inRecord = false;
        }
        line = br.readLine();
      }    
    } catch (IOException e) {
    }   
    // process all the from and to nodes, looking for ends of lines
    // that share a starting and ending point
    System.out.println("Read " + numRecords + " records,");
    System.out.println("  including " + numPipelineRecords + " pipeline records, ");
    System.out.println("  including " + numPowerLineRecords + " power line records. ");
    System.out.println("  including " + numPhoneLineRecords + " phone line records, ");
    System.out.println("There were " + fNode.size() + " from nodes and " + tNode.size() + " to nodes in general.");
    System.out.println("  (" + pipelineFNode.size() + " from nodes and " + pipelineTNode.size() + " to nodes for pipelines.)");
    System.out.println("  (" + powerLineFNode.size() + " from nodes and " + powerLineTNode.size() + " to nodes for power lines.)");
    System.out.println("  (" + phoneLineFNode.size() + " from nodes and " + phoneLineTNode.size() + " to nodes for phone lines.)");    
    HashSet<String> entries = new HashSet<String>(pipelineFNode.keySet());
    entries.addAll(pipelineTNode.keySet());
    HashSet<String> sharedNodes = new HashSet<String>();
    int n,shown = 0;
    List<String> fVals, tVals;
    for(String s : entries) {
      fVals = pipelineFNode.get(s);
      tVals = pipelineTNode.get(s);
      // An end id is shared when it starts or ends more than one pipeline, or does both.
      if ((fVals != null && fVals.size() > 1)
      || (tVals != null && tVals.size() > 1)
      || (fVals  != null && tVals != null)) {
        sharedNodes.add(s);
        if (shown < 20 && fVals != null) {
          System.out.println("   " + s + " from vals:");
          for(n = 0;n < fVals.size();n++) {
            System.out.println("  " + fVals.get(n));
          }
        }
        if (shown < 20 && tVals != null) {
          System.out.println("   " + s + " to vals:");
          for(n = 0;n < tVals.size();n++) {
            System.out.println("  " + tVals.get(n));
          }
        }
        shown++;
      }
    }
    System.out.println("There are " + sharedNodes.size() + " shared pipeline nodes.");
    
    // Pipeline ends with one neighbour are joined to nodes within 45 units, by plain distance on
    // attribute 0 as x and 1 as y.
    joinNearMisses(45.0,0, 1,false);
    
    System.out.println(" Coordinate bounds for pipelines are [" + minx + ", " + miny + "], [" + maxx + ", " + maxy + "]");
    for(KPNode nd:getNodes()) {
      // Positions are rescaled to 0 to 1000: with x bounds 200 and 400, x 300 becomes 500. The
      // bounds come from pipeline ends only.
      nd.setX((int) ((nd.getX() - minx)*1000/(maxx - minx)));
      nd.setY((int) ((nd.getY() - miny)*1000/(maxy - miny)));
    }
    maxLinkStrengthSeen = 1;
    minLinkStrengthSeen = 1;
  }  
  
  /**
   * Appends value to the list under key, creating the list on first use.
   */
  void addString(String key, String value, HashMap<String, List<String>> hashMap) {
    List<String> v = hashMap.get(key);
    if (v == null) {
      v = new ArrayList<String>();
      hashMap.put(key, v);
    }
    v.add(value);
  }
  //
  //Tries to read the given file of attribute data into the current graph.
  //Returns the filename and a description of the changes
  //made, or the exception caught.
  public String readAttributeData(File file) {
    // Reads extra node attributes from a table whose first line, after an optional "*Node data"
    // line, names the columns, the first being the node id. Columns with new names are added;
    // columns whose names already exist are skipped in every row. Each row appends its new values
    // to the node with that id, typed as in readVNA, and ids with no node are collected. The
    // returned text summarizes the changes, or is the exception message.
    String[] separator = new String[]{"\t","\\s+"};
    try {
        FileReader in = new FileReader(file);
        BufferedReader br = new BufferedReader(in);
        String line = "";
        Vector<Integer> attsToAdd = new Vector<Integer>();
        Vector<String> nodesNotFound = new Vector<String>();
        int numAtts = 0;
        int numAttsAdded = 0;
        int numNodesAugmented = 0;
        int nodesWithTooFewNewValues = 0;
        String[] vals;
        line = br.readLine();
        if (line.equals("*Node data")) {
            line = br.readLine();
        }
        vals = null;
        for(int i = 0;i < separator.length && (vals == null || vals.length <= 1) ;i++) {
            // try each separator until one splits the line
            vals = cleanVNAAtts(line, separator[i]);
        }
        
        // numAtts counts the id column too, so the summary's total is one more than the attribute
        // columns.
        numAtts = vals.length;
        for(int i = 1;i < vals.length;i++) {
            if (vals[i].charAt(0) == '"' && vals[i].charAt(vals[i].length() - 1) == '"') {
                vals[i] = vals[i].substring(1,vals[i].length() - 1);
            }
            if (!attNames.contains(vals[i])) {                
                addAttName(vals[i]);
                attsToAdd.add(Integer.valueOf(i));
                System.out.println("added att " + vals[i]);
                numAttsAdded++;
            } else {                
                System.out.println("Att " + vals[i] + " already exists. Not adding.");
            }
        }
        line = br.readLine();
        LinkedList<Object> newValues;
        boolean nodeHasAllValues;
        while (line != null) {
            vals = null;
            for(int i = 0;i < separator.length && (vals == null || vals.length <= 1) ;i++) {
                // try each separator until one splits the line
                vals = cleanVNAAtts(line, separator[i]);
            }
            for(int j = 0;j < vals.length;j++) {
                if (vals[j] == null || vals[j].length() < 1) {
                    System.out.println("Stop here");
                }
                if (vals[j].startsWith("\"") && vals[j].endsWith("\"")) {
                    vals[j] = vals[j].substring(1,vals[j].length() - 1);
                }
            }
            KPNode n = findNode(vals[0]);
            newValues = new LinkedList<Object>();
            nodeHasAllValues = true;
            if (n != null) {
                numNodesAugmented++;
                for(Integer index : attsToAdd) {
                    String value = null;
                    // A short row appends null for each missing column, keeping later values in
                    // position, and the node counts as missing values.
                    if (index.intValue() < vals.length) {
                        value = vals[index.intValue()];
                    } else {
                        nodeHasAllValues = false;
                    }
                    if (value == null) {
                        newValues.add(value);
                        continue;
                    }
                    try {
                    int val = new Integer(value);
                        newValues.add(val);
                    } catch(NumberFormatException nfe) {
                        try {
                            double d = new Double(value);
                            newValues.add(d);
                        } catch(NumberFormatException nfe2) {
                            newValues.add(value);
                        }
                    }
                }
                // Values are appended, so they line up with the new names only if the node already
                // holds one value per earlier name.
                n.addAttValues(newValues);
                if (! nodeHasAllValues) {
                    nodesWithTooFewNewValues++;
                }
            } else {
                nodesNotFound.add(vals[0]);
            }
            line = br.readLine();
        }
        featureMap.updateNodeAttsIntoNodeActions();
        String output = file + ":\n " + numAttsAdded + " atts added out of " + numAtts + ".\n " +
        numNodesAugmented + " nodes augmented, with " + nodesWithTooFewNewValues + " missing some values.";
        System.out.println(output);
        return output;        
    } catch(IOException e) {
        System.out.println(e);
        return e.toString();
    }
  }
  
  
  /**
   * Applies a setting written "path = value". The words before '=' form a chain of public fields,
   * each after the first read from the previous field's value, so "a b = 3" sets field b of
   * this.a. "nodeAction feature = action [type]" also caches an action for a feature, a "constant"
   * action taking its return type from the second word. The value is converted by the last field's
   * type, and any failure is printed.
   */
  public void readSetting(String line) {
      int eqIndex;
	  if ((eqIndex = line.indexOf('=')) == -1) {
	    return;
      }
      String[] fields = line.substring(0,eqIndex).trim().split(" ");
      if ("nodeAction".equals(fields[0])) {
          NodeFeature feature = featureMap.findNodeFeature(fields[1]);
          String[] valFields = line.substring(eqIndex+1).trim().split(" ");
          NodeAction action = featureMap.findNodeAction(valFields[0]);
          // Other action names keep their own return type.
          if (action != null && "constant".equals(valFields[0])) {
	          action.returnType = valFields[1];
              System.out.println("Node feature " + feature + " set to constant action " + action);
          }
          
          if (action != null && feature != null) {
            featureMap.cacheNodeAction(feature,action);
          }
          
      } 
	  try {
        Object target = this;
        Field f = null;
	    String type = "";
	    for(int i = 0;i < fields.length;i++) {
		  // Every name but the last moves target to that field's value; the last one is the field
		  // that gets set.
		  f = target.getClass().getField(fields[i]);
		  type = f.getType().getName();
  		  if (i < fields.length - 1) {
            // if this is a tuple we need to get a 2-level field
            target = f.get(target);
		  }
        }
        String val = line.substring(eqIndex+1).trim();
        if ("boolean".equals(type)) {
            f.setBoolean(target, Boolean.parseBoolean(val));
            System.out.println("Set " + f.getName() + " to " + Boolean.parseBoolean(val));
		} else if ("int".equals(type) || "long".equals(type)) {
			f.setInt(target, Integer.parseInt(val));
            System.out.println("Set " + f.getName() + " to " + Integer.parseInt(val));
		} else if ("double".equals(type) || "float".equals(type)) {
            f.setDouble(target, Double.parseDouble(val));            
            System.out.println("Set " + f.getName() + " to " + Double.parseDouble(val));
        } else if ("IFont".equals(type)) {
            // Fonts are "family style size", with underscores in the family for spaces and an
            // unknown style meaning index 0; fewer than three words leave the field unchanged.
            String[] data = val.split(" ");
        	IFont font = null;
        	if (data.length >= 3) {
	            int size = Integer.parseInt(data[2]);
	            int style = 0;
	            for(int i = 0;i < fontStyles.length; i++) {
	                if (fontStyles[i].equals(data[1])) {
	                    style = i;
	                }
	            }
	            System.out.println("Reading default font as " + data[0] + " " + fontStyles[style] + ", " + size);
	            font = IFont.get(data[0].replaceAll("_", " "), style, size);                
	            if (font == null) {
	            	System.out.println(".. couldn't create the font");
	            	return;
	            } 
	            f.set(target, font);
        	}
        } else if ("color".equals(type)){
        	System.err.println("Color reading not yet implemented, for line " + line);
        } else if ("java.awt.Image".equals(type)) {
        	String[] data = val.split(" ");
        	String fileName = data[0];
        	// A path not starting with '/' or '\' is resolved against the folder of the file
        	// loaded through readGraph.
        	if (fileName.charAt(0) != '/' && fileName.charAt(0) != '\\') {
    			fileName = new File(this.file.getParent(), fileName).getPath();
        	}
        	File file = new File(fileName);
        	f.set(target, ImageIO.read(file));
        	System.out.println("Set " + f.getName() + " to " + file);
        } else {
			System.err.println("Cannot construct an object of type "+ type + " in line " + line);
        }
      } catch (Exception e) {
        System.err.println(e);
      }
  }

  /**
   * Asks through the panel for a citations file and records its folder as the session's data path.
   * Each block there starts with "***": a paper id, a classification line, the ids it cites up to
   * a "*" line, then its authors up to the next "***". Papers are linked to what they cite and
   * authors to their papers, typed "publication" or "person", and all are hidden. A second file
   * then adds a year to papers.
   */
  public void readCoraData(String authorString) {
    KPNode n;
    File links = ((KPGraphPanel) panel).askForFile("File containing citations with authors");
    session.dataPath = links.getParent();
    maxLinkStrengthSeen = 1;          
    minLinkStrengthSeen = 1;
    int numLinks = 0;
    try {
      BufferedReader br = new BufferedReader(new FileReader(links));
      String line = br.readLine();
      int papers = 0;
      KPNode child;
      addAttName("entity");
      addAttName("classification");
      while (line != null) {
        if (line.equals("***")) {
          line = br.readLine();
          n = findOrAddNode(line);
          n.hidden = true;
          if (n.attValues == null) {
            n.addAttValue("publication");
          }
          if (papers % 1000 == 0) {
            System.out.println("Node " + papers + ": " + n);
          }
          papers++;
          line = br.readLine();
		  // The classification is the text from the third character to the first ':', cut at its
		  // last '/': "# Topic/Sub/Leaf: x" gives "Topic/Sub". It is only added while the paper
		  // holds fewer than two values, so a paper seen again keeps its first classification.
		  if (line != null && line.length() > 2 && line.indexOf(":") > -1 
          && (n.attValues == null || n.attValues.length < 2)) {
			String cln = line.substring(2,line.indexOf(":"));
			int last = cln.lastIndexOf("/");
			if (last > -1) {
		  		cln = cln.substring(0,last);			
			}
			n.addAttValue(cln);
		  }
          // now for all the cited papers...
          line = br.readLine();
          while (line != null && !line.equals("*")) {
	        child =  findOrAddNode(line);
    	    if (child.attValues == null) {
        	  child.addAttValue("publication");
        	}
            child.hidden = true;
            n.addChild(child);
            numLinks++;
            n.hidden = true;
            line = br.readLine();
          }
          // now for all the authors...
          line = br.readLine();
          while (line != null && !line.equals("***")) {
            KPNode author = findOrAddNode(line);
            if (author.attValues == null) {
              author.addAttValue("person");
            }
            author.hidden = true;
            author.addChild(n);
            numLinks++;
            n.hidden = true;
            line = br.readLine();
          }
        }      
      }    
    } catch (IOException e) {
      System.out.println("Problem reading citations file " + links);
    }
    
    // All nodes are hidden and the shown list emptied, so the display starts empty.
    allNodesVisible = false;
    shownNodes = new LinkedList<KPNode>();
    panel.setTitle(session.programString + ": " + size() + " nodes and " + numLinks + " linls");

    File papers = ((KPGraphPanel) panel).askForFile("Papers file");    
    int unreadable = 0;
    try {
      BufferedReader br = new BufferedReader(new FileReader(papers));
      String line = br.readLine();
      String[] vals;
      addAttName("year");
      while(line != null) {
        // Papers lines are tab-separated; lines with fewer than three fields count as unreadable.
        vals = line.split("\t");
        if (vals.length < 3) {
          unreadable++;
        } else {
          
          if (vals[2].indexOf("<year>") > -1) {
            int index = vals[2].indexOf("<year>") + 6;
            String match = vals[2].substring(index,vals[2].indexOf("</year>")).trim();
            Matcher year = Pattern.compile("\\d{4}").matcher(match);
            if (year.find()) {
              // The year is taken as the first four digits in a row, for example "c. 1998" gives
              // "1998".
              match = year.group();
            }
            n = findNode(vals[0]);
            // Only nodes holding one or two values get a year, as an Integer when the match parses
            // and as text otherwise, so "n.d." stays text.
            if (n != null && n.attValues != null && n.attValues.length < 3) {
              try {
                n.addAttValue(new Integer(match));
              } catch(Exception e) {
                n.addAttValue(match);
              }
            }
          } 
        }
        line = br.readLine();        
      }
      br.close();
      
      featureMap.updateNodeAttsIntoNodeActions();
    } catch (IOException e) {            
    }
  }
  
  /**
   * Writes an Encapsulated PostScript picture: a header, PostScript procedures for scaling, lines,
   * arrows and node shapes, then one definition per shown node, one kpline call per link between
   * shown nodes, and finally each shown node again so labels draw over the lines. Every node is
   * written as type0_kpn, which nodeshape maps to Shapeless, a white box behind the label.
   */
  public void savePS(File outFile) {
    // kptrans maps graph coordinates to the page as (x - kptx) times kpscalex plus kpleft, and
    // likewise for y; kpline draws a link that starts and ends at one point as a loop sized 2.5
    // times the font size and any other link as a straight line of width kplinebase times its
    // width, adding an arrowhead when kpdoarrows is true.
    String preamble
    = "kpdotitle { \n"
    + "kpwidth kptitle stringwidth pop sub 2 div kpleft add \n"
    + " kpheight kpbottom add kpfontsize sub moveto \n"
    + " kptitle show} if \n"
    + "kpdofilename {kpleft kpbottom moveto kpfilename show} if \n"
    + "/kpsetcol {kpcolarray exch get aload pop setrgbcolor} def \n"
    + "/kptrans \n"
    + "{/oldy exch def /oldx exch def \n"
    + "oldx kptx sub kpscalex mul kpleft add \n"
    + "oldy kpty sub kpscaley mul kpbottom add \n"
    + "} def \n"
     + "/arrowdict 14 dict def \n"
     + "arrowdict begin \n"
     + " /mtrx matrix def \n"
     + "end \n"
     + " /arrowhead \n"
     + "{arrowdict begin \n"
     + "/tipy exch def /tipx exch def /taily exch def /tailx exch def \n"
     + "% Thickness of one bit of the arrowhead \n"
     + "/halfthick 2 def %kplinebase 2 mul def \n"
     + "% Length of the arrowhead \n"
     + "/headlength 5 def %kplinebase 12 mul def \n"
     + "/dx tipx tailx sub def \n"
     + "/dy tipy taily sub def \n"
     + "/angle dy 0 eq dx 0 eq and {0} {dy dx atan} ifelse def \n"
     + "/savematrix mtrx currentmatrix def \n"
     + "tipx tipy translate \n"
     + "angle rotate \n"
     + "newpath 0 0 moveto \n"
     + "headlength neg halfthick lineto \n"
     + "0 halfthick 2 mul neg rlineto \n"
     + "closepath fill \n"
     + "savematrix setmatrix \n"
     + "end \n"
     + "} \n"
     + "def \n"
     + " /wherehit \n" 
     + "{/xline exch def /y2 exch def /x2 exch def /y1 exch def /x1 exch def \n"
     + "x1 x2 eq \n"
     + "{8000} \n"
     + "{y1 \n"
     + "        y2 y1 sub \n"
     + "                       xline x1 sub \n"
     + "                       x2 x1 sub \n"
     + "                       div \n"
     + "        mul \n"
     + " add} \n"
     + "ifelse \n"
     + "} def \n"
     + " % Width and height of nodes \n"     
     + "/getwidth { \n"
     + " /diamond eq {stringwidth pop 1.5 mul} {stringwidth pop} ifelse \n"
     + "} def \n"
     + "/getheight {/diamond eq {kpfontsize 1.5 mul} {kpfontsize} ifelse} def \n"
     + " % Figures out where arrows go and draws them \n"
     + "/arrowpoint \n" 
     + "{/ntype exch def /nstr exch def /ny exch def /nx exch def \n"
     + "/otype exch def /ostr exch def /oy exch def /ox exch def \n"
     + "/nwidth nstr ntype getwidth 0.5 mul 3 add def \n"
     + "/nheight ntype getheight 0.5 mul 3 add def \n"
     + "/xborder nx nwidth ox nx gt {add} {sub} ifelse def \n"
     + "/yborder ny nheight oy ny gt {add} {sub} ifelse def \n"
     + "ntype /diamond eq \n"
     + "       {/xhit /yhit ox oy nx ny xborder yborder diagcross def def} \n"
     + "       {/yhit ox oy nx ny xborder wherehit def \n"
     + "        yhit ny nheight add le yhit ny nheight sub ge and \n"
     + "               {/xhit xborder def} \n"
     + "               {/yhit yborder def /xhit oy ox ny nx yborder wherehit def} \n"
     + "               ifelse} \n"
     + " ifelse \n"
     + " xhit yhit \n"
     + "} def \n"
     + " /kparrow \n"
     + "{/ntype exch def /nstr exch def kptrans /ny exch def /nx exch def \n"
     + "/otype exch def /ostr exch def kptrans /oy exch def /ox exch def \n"
     + " ox oy                                        % start coords \n"
     + " ox oy ostr otype nx ny nstr ntype arrowpoint   % end coords \n"
     + " arrowhead \n"
     + "} def \n"
     + " /kpline \n" 
     + "{/lw exch def \n"
     + "/ntype exch def /nstr exch def /ny exch def /nx exch def \n"
     + "/otype exch def /ostr exch def /oy exch def /ox exch def \n"
     + "% Need to add stuff to compute the start and end coords for shapeless nodes. \n"
     + "/sx ox def /sy oy def /ex nx def /ey ny def \n"
     + "%ntype nodeshape /Shapeless eq \n"
     + "% {ox oy ostr otype nx ny nstr ntype arrowpoint /ey exch def /ex exch def} if \n"
     + "%pop % Pop the colour \n"
     + "%otype nodeshape /Shapeless eq \n"
     + "% {nx ny nstr ntype ox oy ostr otype arrowpoint /sy exch def /sx exch def} if \n"
     + "%pop \n"
     + "sx ex eq sy ey eq and \n"
     + "{newpath sx sy kptrans moveto /addn kpfontsize 2.5 mul def \n"
     + "sx addn sub sy addn 2 div add kptrans sx addn add sy addn 2 div add kptrans \n"
     + "sx sy kptrans curveto} \n"
     + "{newpath sx sy kptrans moveto ex ey kptrans lineto} \n"
     + "ifelse \n"
     + "kplinecolour {0 kpsetcol 5 lw 47 add put 0 kpsetcol} \n"
     + "{kplinebase lw mul setlinewidth} ifelse stroke \n"
     + "kpdoarrows {ox oy ostr otype nx ny nstr ntype kparrow} if \n"
     + "} def \n"
     + "/kpcurve \n"
     + "{/p2y exch def /p2x exch def /p1y exch def /p1x exch def \n"
     + "/lw exch def \n"
     + "/ntype exch def /nstr exch def /ny exch def /nx exch def \n"
     + "/otype exch def /ostr exch def /oy exch def /ox exch def \n"
     + "newpath ox oy kptrans moveto p1x p1y kptrans p2x p2y kptrans nx ny kptrans curveto \n"
     + "kplinecolour {/name (kpcol0) def name 5 lw 47 add put name cvn exec} \n"
     + "{kplinebase lw mul setlinewidth} ifelse stroke \n"
     + "kpdoarrows {p2x p2y ostr otype nx ny nstr ntype kparrow} if \n"
     + "} def \n"
     + "/Shapelessshow \n"
     + "{/jimname exch def kptrans /goy exch def /gox exch def \n"
     + "jimname stringwidth pop /jimx exch def /jimy kpfontsize def \n"
     + "/boxx jimx 2 div 3 add def /boxy jimy 2 div 3 add def \n"
     + "gsave \n"
     + "       gox goy moveto \n"
     + "       boxx neg boxy neg rmoveto \n"
     + "       boxx 2 mul 0 rlineto 0 boxy 2 mul rlineto \n"
     + "       boxx 2 mul neg 0 rlineto closepath \n"
     + "       1 setgray fill \n"
     + "grestore gox goy moveto \n"
     + "jimx 2 div neg jimy 2 div neg rmoveto \n" 
     + "jimname show} def \n"      
     + " /Ellipseshow \n"
     + "{/jimname exch def kptrans /goy exch def /gox exch def \n"
     + "jimname stringwidth pop /jimx exch def /jimy kpfontsize def \n"
     + "gox goy moveto \n"
     + "       % distort user space \n"
     + "       gsave \n"
     + "               currentpoint translate \n"
     + "               0 0 moveto \n"
     + "               matrix currentmatrix\t\t% save it \n"
     + "               jimx jimy div 1 scale\t% scale in x \n"
     + "               newpath 0 0 jimy 1.5 div 0 360 arc \n"
     + "               setmatrix\t\t\t\t\t% restore \n"
     + "               gsave 1 setgray fill grestore \n"
     + "               stroke \n"
     + "       grestore \n"
     + "jimx 2 div neg jimy 3 div neg rmoveto \n"
     + "jimname show \n"
     + "} def \n"
     + " /Boxshow \n"
     + "{/jimname exch def kptrans /goy exch def /gox exch def \n"
     + "jimname stringwidth pop /jimx exch def /jimy kpfontsize def \n"
     + "/boxx jimx 2 div 3 add def /boxy jimy 2 div 3 add def \n"
     + "gsave \n"
     + "       gox goy moveto \n"
     + "       boxx neg boxy neg rmoveto \n"
     + "       boxx 2 mul 0 rlineto 0 boxy 2 mul rlineto \n"
     + "       boxx 2 mul neg 0 rlineto closepath \n"
     + "       gsave 1 setgray fill grestore stroke \n"
     + "grestore \n"
     + "gox goy moveto \n"
     + "jimx 2 div neg jimy 3 div neg rmoveto \n" 
     + "jimname show} def \n"      
     + " /Diamondshow \n"
     + "{/jimname exch def kptrans /goy exch def /gox exch def \n"
     + "jimname stringwidth pop /jimx exch def /jimy kpfontsize def \n"
     + "/diamx jimx def /diamy jimy def \n"
     + "gsave \n"
     + "       gox goy moveto \n"
     + "       diamx neg 0 rmoveto \n"
     + "       diamx diamy rlineto \n"
     + "       diamx diamy neg rlineto \n"
     + "       diamx neg diamy neg rlineto \n"
     + "       closepath gsave 1 setgray fill grestore stro \n"
     + "grestore \n"
     + "gox goy moveto \n"
     + "jimx 2 div neg jimy 3 div neg rmoveto \n" 
     + "jimname show} def \n";
    
    try {
      PrintStream prt = new PrintStream(new FileOutputStream(outFile));
      prt.print("%!PS-Adobe-3.0 EPSF-3.0\n");
      // The bounding box is the largest coordinates multiplied by 72.
      prt.print("%%BoundingBox: 0 0 " + (getMaxX() * 72) + " " + (getMaxY() * 72) + "\n");
      prt.print("%%Creator: Krackplot 4\n\n");
      prt.print("/kpdotitle false def\n\n");
      prt.print("/kpdofilename false def\n\n");
      prt.print("/nodeshape {\n/type exch def\n");
      prt.print("type /type0_kpn eq {0 /Shapeless} if \n");
      prt.print("type /type1_kpn eq {0 /Box} if \n");
      prt.print("} def\n\n");
      
      prt.print("% Defaults for this graph\n");
      prt.print("/kpfontsize 12 def\n");
      prt.print("/kplinebase 0.5 def\n");
      prt.print("/kpdoarrows true def\n");
      prt.print("/kplinecolour false def\n");
      
      prt.print("/kpwidth 360 def\n");
      prt.print("/kpheight 360 def\n");
      prt.print("/kpleft 0 def\n");
      prt.print("/kpbottom 0 def\n");
      prt.print("/Times-Roman findfont kpfontsize scalefont setfont\n\n");

      prt.print("% Specifics for this graph\n");
      prt.print("/kptx " + 10 + " (hi) stringwidth pop sub def\n");
      prt.print("/kpty " + 0 + " kpfontsize sub def\n");


      // The scales fit the largest coordinates plus label margins into a 360 by 360 area.
      prt.print("/kpscalex kpwidth " + getMaxX() + " (hi) stringwidth pop add (hi) stringwidth pop add div def\n");
      prt.print("/kpscaley kpheight " + getMaxY() + " kpfontsize 4 mul add div def\n");

      prt.print("/nodeshow {\n nodeshape /shape exch def ");
      prt.print("pop \n");
      prt.print("shape /Shapeless eq {Shapelessshow} if\n");
      prt.print("shape /Box eq {Boxshow} if\n");
      prt.print("} def \n");      
      prt.print(preamble);
      
      // Definition names count every node in getNodes(), hidden ones included; link lines name the
      // child by getIndex().
      int i = 0;
      //
      // write out Nodes
      for(KPNode nd:getNodes()) {
          // skip hidden nodes
          if (nd.isIn()) {
              // y is flipped against getMaxY() because PostScript y grows upward.
              prt.print("/n_" + i + " {" + nd.getX() +" " + (getMaxY() - nd.getY())
              +" (" + nd.getLabel() + ") /type0_kpn} def\n");
          }
          i++;
      }
      
      //
      // write out links
      i = 0;
      for(KPNode nd:getNodes()) {            
          if (nd.isIn()) {
            if (nd.getChildren() != null) {
              for(KPLink l:nd.getChildren()) {
                if (l.child.isIn()) {
				  prt.print("n_" + i + " n_" + l.child.getIndex() + " " + l.getWidth() + " kpline\n");
                }
              }
            }
           }
          i++;
      }
      
      // Resets the line width before node outlines are drawn.
      prt.print("1 setlinewidth\n");
      //
      // write out nodes again, to make sure they display on top
      i = 0;
      for (KPNode nd : getNodes()) {
          // skip hidden nodes
          if (nd.isIn()) {
              prt.print("n_" + i + " nodeshow\n");
          }
        
          i++;
      }
      
      prt.flush();
    
    } catch (FileNotFoundException e) {
      System.out.println("file not found: " + e);
    }
    
  }
  
  /**
   * The try-with-resources block closes the stream after saveKP writes it.
   */
  public void saveKP(File outFile) {
    try (PrintStream prt = new PrintStream(new FileOutputStream(outFile))) {
      saveKP(prt, false);
    } catch (FileNotFoundException e) {
      System.out.println("file not found: " + e);
    }
  }
  
  /**
   * Writes the layout read by readKPReaderOld: node count, "!sp" when a strength above 9 was seen,
   * one "x y label values" line per node with y flipped against getMaxY(), a matrix row per node
   * in getNodes() order, then fields, value colours, the default font, changed public fields and
   * curves. With writeExplicitEol lines also end in the word "eol". For three nodes where the
   * first links to the third at strength 2, the rows are "002", "000" and "000".
   */
  public void saveKP(PrintStream prt, boolean writeExplicitEol) {
      int maxy = getMaxY();
      
      IColor c;
      if (writeExplicitEol) {
          prt.println(size + " eol ");
      } else {
          prt.println(size);
      }
      // Strengths above 9 need several digits, so "!sp" tells the reader to expect space-separated
      // numbers; without it a single-digit -3 is written "-3" and read back as a minus token then
      // 3.
      if (maxLinkStrengthSeen > 9) {
          prt.println("!sp " + (writeExplicitEol ? "eol " : ""));
      }
      for(KPNode nd:getNodes()) {        
          prt.print(nd.getX() + " " + (maxy - nd.getY()) + " " + nd.getLabel());
          for(int i = 0;i < nd.getNumAtts(); i++) {
              prt.print(" " + nd.getAttValue(i));
          }
          if (writeExplicitEol) {
              prt.print(" eol ");
          }
          prt.write(10);              
      }
      for(KPNode parent : getNodes()) {
          for(KPNode child : getNodes()) {
              KPLink link = parent.findChildLink(child);
              if (link != null) {
                  // Strengths are cut to int, so 2.7 is written as 2.
                  if (maxLinkStrengthSeen > 9) {
                      prt.print((int) link.strength + " ");
                  } else {
                      prt.print((int) link.strength);
                  }
              } else {
                  if (maxLinkStrengthSeen > 9) {
                      prt.print("0 ");
                  } else {
                      prt.print(0);
                  }
              }
          }
          if (writeExplicitEol) {
              prt.print(" eol ");
          }
          prt.write(10);              
      }
      
      //
      // Save the names of the fields
      if (attNames.size() > 0 || attValueColors.size() > 0) {
          prt.print("fields = ");
          // Runs to the longer of the names and the colour maps; a missing or empty name is
          // replaced with "f" plus its index, e.g. "f2", in attNames itself, so the colour lines
          // below use it too.
          for(int i = 0;i < attValueColors.size() || i < attNames.size();i++) {
              String name = getAttName(i);
	          if (name == null || name == "") {
                	name = "f" + i;
                	if (i < attNames.size()) {
	                	attNames.set(i, name);
                	} else {
	                	addAttName(name);
                	}
              }
              prt.print(name + " ");            
          }
          if (writeExplicitEol) {  
              prt.print("eol ");            
          }
          prt.write(10);
      }
      //
      // Save the mapping of values to colours if any
      for(int i = 0;i < attValueColors.size();i++ ){
          Map<Object, IColor> colors = attValueColors.get(i);
          for(Object value : colors.keySet()) {
              c = colors.get(value);
              if (c != null) {            
                  // Written in the "att value = color r g b" form the reader's two-word branch
                  // parses.
                  prt.print(getAttName(i) + " " + value + " = color " + c.getRed() + " " + c.getGreen() + " " + c.getBlue());
                  if (writeExplicitEol) {
                      prt.print(" eol ");
                  }
                  prt.write(10);
              }
          }
      }
      if (defaultFont != null) {
	      // Spaces in the family become underscores because the reader splits on whitespace.
	      prt.print("defaultFont = " + defaultFont.getFamily().replaceAll(" ", "_") + " " + fontStyles[defaultFont.getStyle()] + " " + defaultFont.getSize());
	      if (writeExplicitEol) {
	          prt.print(" eol ");
	      }
	      prt.write(10);
      }
      // Each changed field is written as "name value" without '=', which the reader's two-word
      // branch sets by reflection; a field that cannot be read is printed and skipped.
      for(String fName : changedFields) {
          try {
              Field f = getClass().getField(fName);
              prt.print(f.getName() + " " + f.get(this));
              if (writeExplicitEol) {
                  prt.print(" eol ");
              }
              prt.write(10);
          } catch (Exception e) {  
              System.err.println(e);
          }
      }
      for(KPNode n:getNodes()) {
          if (n.getChildren() != null) {
              for(KPLink l:n.getChildren()) {
                  // Only curved links with bend points are written, "curve" for quadratic and
                  // "bezier" for cubic, followed by the point count, all x offsets and then all y
                  // offsets.
                  if (l.internalX != null && l.internalX.length > 0
                  && (l.mode == KPLink.QuadCurve || l.mode == KPLink.CubicCurve)) {
                      if (l.mode == KPLink.QuadCurve) {
                          prt.print("curve ");
                      } else {
                          prt.print("bezier ");
                      }
                      // Curves name their nodes by label, as the node lines do.
                      prt.print(l.parent.getLabel() + " " + l.child.getLabel() + " = ");
                  
                      prt.print(l.internalX.length + " ");
                      for(int ii = 0;ii < l.internalX.length;ii++) {
                          prt.print(l.internalX[ii] + " ");
                      }
                      for(int ii = 0;ii < l.internalY.length;ii++) {
                          prt.print(l.internalY[ii] + " ");                                
                      }
                      prt.write(10);
                  }
              }
          }
      }
      prt.flush();          
  }
  
  /** VNA colours are numbers with red lowest and blue highest, as readVNA takes them. */
  int vnaColor(IColor c) {
      // Worked values: red (255, 0, 0) gives 255 and blue (0, 0, 255) gives 16711680.
      return c.getRed() + 256 * c.getGreen() + 65536 * c.getBlue();
  }

  //
  //Save the current graph in VNA format.
  public void saveVNA(File file) {
      // Writes three sections: node data with the quoted id and every attribute value; node
      // properties with position, fill colour, shape code, zero size, label, zero label size,
      // label colour and active as the opposite of hidden; and tie data with one FROM TO line per
      // link. Nodes are named by id, not label, and link strengths and attributes are not written.
      try {
          PrintStream prt = new PrintStream(new FileOutputStream(file));
          prt.println("*Node data");
          prt.print("\"ID\"");
          for(String attName : attNames) {
              prt.print(" \"" + attName + "\"");
          }
          prt.println();
          for(KPNode n : getNodes()) {
              prt.print("\"" + n.id + "\"");
              for(String attName : attNames){
                  // An absent value is concatenated as the text null, inside quotes.
                  prt.print(" \"" + n.getAttValue(attName) + "\" ");
              }
              prt.println();
          }
          prt.println("*Node properties\n"
                     +"ID x y  color shape size labeltext labelsize labelcolor active");
          for(KPNode n : getNodes()) {
              prt.println("\"" + n.id + "\" " + n.getX() + " " + n.getY() + " "
              + vnaColor(n.fillColor) + " " + VNAShapeIndex(n) + " " + 0 + " \"" + n.getLabel() + "\" " + 0 + " " + vnaColor(n.fontColor) + " " + !n.hidden);            
          }
          prt.println("*Tie data");
          prt.println("FROM TO");
          for(KPNode n : getNodes()) {
              if (n.getChildren() != null) {
                  for(KPLink child : n.getChildren()) {
                      prt.println("\"" + n.id + "\" \"" + child.child.id + "\"");                      
                  }
              }
          }
      } catch (FileNotFoundException ioe) {
          System.out.println("File not found: " + file);
      }
  }

  /**
   * Returns the 1-based position of the node's default shape in VNAShapes, compared by identity,
   * so only the shared shape constants match; any other shape is written as 1, the oval.
   */
  int VNAShapeIndex(KPNode n) {
      for(int i = 0;i < VNAShapes.length;i++) {
          if (VNAShapes[i] == n.defaultShape) {
              return i + 1;
          }
      }
      return 1;
  }
}
