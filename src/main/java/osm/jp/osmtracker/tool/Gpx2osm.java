/*
 * Converts GPX waypoints into OSM XML files, using a template XML whose top-level children,
 * matched to a waypoint's name through their gpxname attribute, say what each waypoint becomes.
 * main picks the template and the .gpx inputs, and proc parses each input, builds a fresh osm tree
 * in the static document, walks the GPX tree through showNodes and showWPT, and writes the result.
 * A template node element becomes a tagged node at the waypoint. Any other template element adds a
 * bare node to the way held in the static way field; that way is split into separate ways when
 * highway, bridge or other tags change, and it is written out at W:END. Ids are negative and count
 * down from -1 in each file.
 */
package osm.jp.osmtracker.tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * All members are static and share document and way, so files are converted one at a time, and
 * each proc call replaces both before use.
 */
public class Gpx2osm {
	/**
	 * The osm tree for the current file; getCopy, getSourceTag and showWPT create elements in it,
	 * so proc must set it before showNodes runs.
	 */
	public static Document document;

    /**
     * argv[0], if given, is the template (default temp.xml in the working directory); further
     * arguments are GPX files, and without them every .gpx entry of the working directory is
     * converted. Names not ending in .gpx are skipped and not counted.
     */
    public static void main(String [] argv) throws ParserConfigurationException, SAXException, IOException, TransformerException {
    	File tempfile = new File("temp.xml");
    	if(argv.length > 0 ) {
    		tempfile = new File(argv[0]);
    	}
    	int counter = 0;
    	if(argv.length > 1 ) {
    		for(int i=1; i<argv.length; i++) {
    			File iFile = new File(argv[i]);
    			if(checkFile(iFile)) {
    				counter++;
    	    		proc(iFile, tempfile);
    			}
    		}
    	} else {
	    	// Only the working directory itself is scanned, not its subdirectories.
	    	File dir = new File(".");
	        File[] entries = dir.listFiles();
	        for (File iFile : entries) {
    			if(checkFile(iFile)) {
    				counter++;
    	    		proc(iFile, tempfile);
    			}
	        }
    	}
    	System.out.println("["+counter+"]つのファイルを処理しました。");
    }
    /**
     * Writes the conversion of iFile into the working directory, named after iFile minus its last
     * four characters plus .osm, so track.gpx becomes track.osm. The finally block prints
     * iCounter: after success this is the last id handed out, a negative number, and it stays 0 if
     * parsing failed.
     */
    public static void proc(File iFile, File tempfile) throws ParserConfigurationException, SAXException, IOException, TransformerException {
    	int iCounter = 0;
    	// way is only written out on a split or at W:END, so a way left open at the end of the
    	// previous file is dropped here instead of carrying over.
    	way = null;
		String fileName = iFile.getName();
		String iStr = fileName.substring(0, fileName.length()-4);
    	File outputFile = new File(iStr + ".osm");
    	System.out.println(iStr + " => " + outputFile.getName());
	    try {
	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	// 外部エンティティや外部DTDを読み込まない
	    	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    	factory.setExpandEntityReferences(false);
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        factory.setIgnoringElementContentWhitespace(true);
	        factory.setIgnoringComments(true);
	        factory.setValidating(true);

	        // ここでXMLの構文解析をして、結果をドキュメントツリーとして取得する
	        Document dom = builder.parse(iFile);
	        Node root = dom.getDocumentElement();
	        // The template is parsed again for every GPX file, with the same builder.
	        Document temdom = builder.parse(tempfile);
	        Node temp = temdom.getDocumentElement();

	        DOMImplementation domImpl = builder.getDOMImplementation();
	        // The output root is a new osm element whose attributes come from the template root,
	        // not from the GPX.
	        document = domImpl.createDocument("", "osm", null);
	        Element osmnode = document.getDocumentElement();
	        // The template root's attributes become the attributes of <osm>.
	        NamedNodeMap nodemap = temp.getAttributes();
	        if (nodemap != null) {
	        	for(int j=0; j<nodemap.getLength(); j++) {
	        		osmnode.setAttribute(nodemap.item(j).getNodeName(), nodemap.item(j).getNodeValue());
	        	}
	        }

	        // The counter starts at 0 and is decremented before each use, so the first waypoint
	        // gets id -1.
	        iCounter = showNodes(osmnode, temp, root, iCounter, "");

	        // Only the osm element is serialized, indented, to the output file.
	        DOMSource source = new DOMSource(osmnode);
	        FileOutputStream os = new FileOutputStream(outputFile);
	        StreamResult result = new StreamResult(os);
	        TransformerFactory transFactory = TransformerFactory.newInstance();
	        Transformer transformer = transFactory.newTransformer();
	        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
	        transformer.transform(source, result);
	        os.close();
	    } finally {
	    	System.out.println("WPT数["+iCounter+"]");
	    }
    }
    /**
     * Depth-first walk over node's children: each wpt element goes to showWPT and anything else is
     * searched recursively, so waypoints at any depth are handled in document order. The id
     * counter is passed through every call and returned.
     */
    public static int showNodes(Element osmnode, Node temp, Node node, int iCounter, String space) throws IOException {

        NodeList list = node.getChildNodes();
        for (int i=0; i < list.getLength(); i++) {
            Node child = list.item(i);
            if(child.getNodeName().equals("wpt")) {
            	iCounter = showWPT(osmnode, temp, child, iCounter);
            }else{
            	// 再帰呼出しで子供を次々と処理する
            	iCounter = showNodes(osmnode, temp, child, iCounter, space + "    ");
            }
        }

    	return iCounter;
    }
	/**
	 * The way being built from W: points, or null when none is open. It is added to the output
	 * only as a copy, on a split or at W:END.
	 */
	public static Element way = null;
    /**
     * Converts one wpt: lat and lon come from its attributes, time and name from its child
     * elements, and any that are missing are left empty. The name selects a template element; if
     * none matches, an id is still used up but nothing is written. Returns the updated counter.
     */
    public static int showWPT(Element osmnode, Node temp, Node node, int iCounter) throws IOException {
        String nameStr = "";
        String latStr = "";
        String lonStr = "";
        String timeStr = "";
        NamedNodeMap nodemap = node.getAttributes();
        if (nodemap != null) {
        	for(int j=0; j<nodemap.getLength(); j++) {
        		if(nodemap.item(j).getNodeName().equals("lat")) {
        			latStr = nodemap.item(j).getNodeValue();
        		} else
        		if(nodemap.item(j).getNodeName().equals("lon")) {
        			lonStr = nodemap.item(j).getNodeValue();
                }
        	}
        }
        NodeList list = node.getChildNodes();
        for (int i=0; i < list.getLength(); i++) {
            Node child = list.item(i);
            if(child.getNodeName().equals("time")) {
            	timeStr = child.getTextContent();
            } else
            if(child.getNodeName().equals("name")) {
            	nameStr = child.getTextContent();
            }
        }

        // Waypoints whose names begin with these photo and voice-recording prefixes are skipped
        // before any id is used.
        if(nameStr.startsWith("Picture") ||
           nameStr.startsWith("写真") ||
           nameStr.startsWith("Voice recording") ||
           nameStr.startsWith("録音")) {
		   System.out.println("'" + nameStr + "'はスキップはスキップしました。");
        } else {
	        System.out.println("name : '" + nameStr + "'");
	        --iCounter;
	        // The template match is an exact name comparison; the result is a new copy in
	        // document, so setting attributes on it leaves the template unchanged.
	        Element onode = getOsmNode(temp, nameStr);
	        if ( onode != null ) {
		        System.out.println("'" + nameStr + "' : <" + onode.getNodeName() + " id=\"" + iCounter + "\" timestamp=\"" + timeStr + "\" lat=\"" + latStr + "\" lon=\"" + lonStr + "\">");
		        // A node template becomes the output node itself: position, time and a source tag
		        // are added to its copied tags and attributes.
		        if(onode.getNodeName().equals("node")) {
			        onode.setAttribute("id", Integer.toString(iCounter));
			        onode.setAttribute("timestamp", timeStr);
			        onode.setAttribute("lat", latStr);
			        onode.setAttribute("lon", lonStr);
			        onode.appendChild(getSourceTag(timeStr));
			        osmnode.appendChild(onode);
			        // A W: point with a node template does not break the open way; its node is
			        // simply referenced from it.
			        if(nameStr.startsWith("W:") && way != null) {
			        	Element nd = document.createElement("nd");
				        nd.setAttribute("ref", Integer.toString(iCounter));
			        	way.appendChild(getCopy(nd));
			        }
		        } else {
			        // Any other template element, such as a way, yields a bare node at the point
			        // and uses a second id for the way.
			        Element nod = document.createElement("node");
			        nod.setAttribute("id", Integer.toString(iCounter));
			        nod.setAttribute("timestamp", timeStr);
			        nod.setAttribute("lat", latStr);
			        nod.setAttribute("lon", lonStr);
			        osmnode.appendChild(nod);
			        // Example: from counter 0, the node gets -1, the way gets -2, and the way's nd
			        // refers to the node through iCounter + 1, which is -1.
			        --iCounter;
			        if(way == null) {
			        	if(!nameStr.equals("W:END")) {
				        	way = document.createElement("way");
					        way.setAttribute("id", Integer.toString(iCounter));
					        Element nd = document.createElement("nd");
					        nd.setAttribute("ref", Integer.toString(iCounter + 1));
				        	way.appendChild(getCopy(nd));
				        	// A new way gets its own source tag and a copy of every child of the
				        	// template element, tags included.
				        	way.appendChild(getSourceTag(timeStr));
				    		NodeList nlist = onode.getChildNodes(); 
				    		for(int i=0; i < nlist.getLength(); i++) {
				    			way.appendChild(getCopy(nlist.item(i)));
				    		}
			        	} else {
			        		way = null;
			        	}
			        } else {
				        // The open way takes the newest id each time a point is added, so the ids
				        // it held earlier go unused; for example, the second point moves it from
				        // -2 to -4.
				        way.setAttribute("id", Integer.toString(iCounter));
				        Element nd = document.createElement("nd");
				        nd.setAttribute("ref", Integer.toString(iCounter + 1));
				        way.appendChild(getCopy(nd));
				        // updateWay decides whether this point starts a new way; if it does, it
				        // has already written a copy of the old way, which ends with this point's
				        // nd.
				        if(updateWay(osmnode, onode)) {
				            // The new way gets a fresh id and starts with the same nd, so the two
				            // ways share the node where they meet.
				            --iCounter;
				        	way = document.createElement("way");
					        way.setAttribute("id", Integer.toString(iCounter));
					        way.appendChild(getCopy(nd));
				        	way.appendChild(getSourceTag(timeStr));
				    		NodeList nlist = onode.getChildNodes(); 
				    		for(int i=0; i < nlist.getLength(); i++) {
				    			way.appendChild(getCopy(nlist.item(i)));
				    		}
				        } else {
				    		// updateWay found every tag of this point on the way already, so only
				    		// other children are added.
				    		NodeList nlist = onode.getChildNodes(); 
				    		for(int i=0; i < nlist.getLength(); i++) {
				    			if(!nlist.item(i).getNodeName().equals("tag")) {
				    				way.appendChild(getCopy(nlist.item(i)));
				    			}
				    		}
				        }
				        // W:END writes a copy of the current way, which is the new one if a split
				        // was just made, and closes it.
				        if(nameStr.equals("W:END")) {
				    			osmnode.appendChild(getCopy(way));
				    		way = null;
				        }
			        }
		        }
	        }
	   	}
        // Prints the open way to the console after every waypoint, skipped ones included.
        showWay();
        return iCounter;
    }
    /**
     * Console dump of the direct children of way and their attributes; text content is not shown.
     */
    static void showWay() {
    	if(way == null) {
    		System.out.println("way = null");
    		return;
    	}
		NodeList nlist = way.getChildNodes(); 
		System.out.println("<" + way.getNodeName() + ">");
		for(int i=0; i < nlist.getLength(); i++) {
			Node node = nlist.item(i);
			System.out.print("  <" + node.getNodeName() + " ");
	        NamedNodeMap nodemap = node.getAttributes();
	        if (nodemap != null) {
	        	for(int j=0; j<nodemap.getLength(); j++) {
	                System.out.print(nodemap.item(j).getNodeName() + "='" + nodemap.item(j).getNodeValue() + "' ");
	        	}
	        }
	        System.out.println("/>");
		}
        System.out.println("</" + way.getNodeName() + ">");
        System.out.println();
    }
    /**
     * Returns true, after appending a copy of way to osmnode, when onode must start a new way; on
     * false, nothing is written. The checks run in order and the first that fires causes the
     * split: the bridge state differs, onode names a different highway, or some tag of onode has a
     * key that way lacks or holds with another value.
     */
    public static boolean updateWay(Element osmnode, Element onode) {
    	// A point that names a highway splits the way where it enters or leaves a bridge; a point
    	// with no highway tag, such as W:END, does not split it here.
    	if(isBridge(onode) != isBridge(way) && !getHighway(onode).equals("")) {
    			osmnode.appendChild(getCopy(way));
    		return true;
    	}
    	// A point without a highway tag skips this check but can still split in the tag loop
    	// below.
    	String highway1 = getHighway(onode);
    	String highway2 = getHighway(way);
    	if(!highway1.equals("") && !highway1.equals(highway2)) {
    			osmnode.appendChild(getCopy(way));
    		return true;
    	}
		NodeList nlist = onode.getChildNodes(); 
		for(int i=0; i < nlist.getLength(); i++) {
			Node node = nlist.item(i);
			if(node.getNodeName().equals("tag")) {
		        NamedNodeMap nodemap = node.getAttributes();
		        if (nodemap != null) {
		        	String k = "";
		        	String v = "";
		        	for(int j=0; j<nodemap.getLength(); j++) {
		        		if(nodemap.item(j).getNodeName().equals("k")) {
		                    k = nodemap.item(j).getNodeValue();
		        		} else
		        		if(nodemap.item(j).getNodeName().equals("v")) {
		                    v = nodemap.item(j).getNodeValue();
		        		}
		        	}
		        	// getTag returns null only when way already has this key with the same value;
		        	// an absent key or a different value returns non-null and splits. For example,
		        	// way maxspeed=40 with point maxspeed=40 keeps the way, while maxspeed=50, or
		        	// a key the way lacks, splits it.
		        	if(getTag(way, k, v) != null) {
		        			osmnode.appendChild(getCopy(way));
		        		return true;
		        	}
		        }
			}
		}
    	return false;
    }

    public static boolean isBridge(Element node) {
    	boolean bridge = false;
    	boolean yeson = false;
		NodeList nlist = node.getChildNodes(); 
		for(int i=0; i < nlist.getLength(); i++) {
			Node onode = nlist.item(i);
			if(onode.getNodeName().equals("tag")) {
		        NamedNodeMap nodemap = onode.getAttributes();
		        // Both flags must come from the same tag; a tag that is not bridge=yes clears them.
		        if (nodemap != null) {
		        	for(int j=0; j<nodemap.getLength(); j++) {
		                if(nodemap.item(j).getNodeName().equals("k") &&
		                   nodemap.item(j).getNodeValue().equals("bridge")) {
		                	bridge = true;
		                } else
		                if(nodemap.item(j).getNodeName().equals("v") &&
				           nodemap.item(j).getNodeValue().equals("yes")) {
		                	yeson = true;
		                }
		        	}
		        	// Once one tag has set both flags they stay set, so the result is true
		        	// whenever any tag is bridge=yes.
		        	if(!(bridge && yeson)) {
		        		bridge = false;
		        		yeson = false;
		        	}
		        }
			}
		}
    	if(bridge && yeson) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Returns the v of the first tag with k=highway, or an empty string if there is none;
     * updateWay reads empty as no highway.
     */
    public static String getHighway(Element node) {
		NodeList nlist = node.getChildNodes(); 
		for(int i=0; i < nlist.getLength(); i++) {
			Node onode = nlist.item(i);
			if(onode.getNodeName().equals("tag")) {
		        NamedNodeMap nodemap = onode.getAttributes();
		        if (nodemap != null) {
		        	boolean highway = false;
		        	String v = "";
		        	for(int j=0; j<nodemap.getLength(); j++) {
		                if(nodemap.item(j).getNodeName().equals("k") &&
		                   nodemap.item(j).getNodeValue().equals("highway")) {
		                	highway = true;
		                }
		                if(nodemap.item(j).getNodeName().equals("v")) {
		                	v = nodemap.item(j).getNodeValue();
		                }
		        	}
		        	if(highway) {
		        		return v;
		        	}
		        }
			}
		}
    	return "";
    }

    /**
     * Looks only at the first tag whose k equals key: returns null if its v equals value,
     * otherwise that v; with no such tag it returns value itself. Callers test only for null,
     * which therefore means that key=value is already present.
     */
    public static String getTag(Element node, String key, String value) {
		NodeList nlist = node.getChildNodes(); 
		for(int i=0; i < nlist.getLength(); i++) {
			Node onode = nlist.item(i);
			if(onode.getNodeName().equals("tag")) {
		        NamedNodeMap nodemap = onode.getAttributes();
		        if (nodemap != null) {
		        	boolean tag = false;
		        	String v = "";
		        	for(int j=0; j<nodemap.getLength(); j++) {
		                if(nodemap.item(j).getNodeName().equals("k") &&
		                   nodemap.item(j).getNodeValue().equals(key)) {
		                	tag = true;
		                }
		                if(nodemap.item(j).getNodeName().equals("v")) {
		                	v = nodemap.item(j).getNodeValue();
		                }
		        	}
		        	if(tag) {
		        		if(!v.equals(value)) {
		        			return v;
		        		} else {
		        			return null;
		        		}
		        	}
		        }
			}
		}
    	return value;
    }

    /**
     * Searches only the direct children of the template root and returns a copy of the first child
     * whose gpxname equals name, or null. The copy keeps gpxname along with its other attributes.
     */
    public static Element getOsmNode(Node temp, String name) {

        NodeList list = temp.getChildNodes();
        for (int i=0; i < list.getLength(); i++) {
            Node node = list.item(i);
            NamedNodeMap nodemap = node.getAttributes();
            if (nodemap != null) {
            	for(int j=0; j<nodemap.getLength(); j++) {
                    if(nodemap.item(j).getNodeName().equals("gpxname") &&
                       nodemap.item(j).getNodeValue().equals(name)) {
                    	return getCopy(node);
                    }
            	}
            }
        }
        return null;
    }
    
    public static Element getSourceTag(String timestampStr) {
		int i=0;
		// Keeps the text before the first T, which is the date part of an ISO 8601 time; a time
		// with no T is kept whole.
		if(0<=(i=timestampStr.indexOf("T"))) {
			timestampStr = timestampStr.substring(0, i);
		}
    	Element ele = document.createElement("tag");
    	ele.setAttribute("k", "source");
    	ele.setAttribute("v", "survey " + timestampStr);
    	return getCopy(ele);
    }

    /**
     * Rebuilds node as an element of document, copying every attribute and, recursively, only
     * element children, so text, comments and whitespace are dropped. This is how template
     * elements enter the output and how the way is duplicated; the node passed in is left where it
     * was.
     */
    public static Element getCopy(Node node) {

        Element root = document.createElement(node.getNodeName());
        NamedNodeMap nodemap = node.getAttributes();
        if (nodemap != null) {
        	for(int j=0; j<nodemap.getLength(); j++) {
                root.setAttribute(nodemap.item(j).getNodeName(), nodemap.item(j).getNodeValue());
        	}
        }

        // 要素ノードの子供だけを再帰的にコピーする
        NodeList list = node.getChildNodes();
        for (int i=0; i < list.getLength(); i++) {
            Node child = list.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                root.appendChild(getCopy(child));
            }
        }
        return root;
    }

    /**
     * Accepts by name alone; the match on the lower-case .gpx suffix is case-sensitive.
     */
    static boolean checkFile(File f) {
    	String name = f.getName();
    	if(!name.endsWith(".gpx")) {
    		return false;
    	} else {
    		return true;
    	}
    }
}
