/*
 * Stand-in for the XML parser's element class (see DOMParser): a Xerces element.
 */
package oracle.xml.parser.v2;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.dom.ElementImpl;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLElement extends ElementImpl {
    public XMLElement(XMLDocument owner, String tagName) {
        super(owner, tagName);
    }

    /** The child elements (not the deeper descendants) with this tag name, in document order. */
    public NodeList getChildrenByTagName(String name) {
        final List<Node> found = new ArrayList<Node>();
        for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
                found.add(child);
            }
        }
        return new NodeList() {
            public Node item(int index) {
                return index < found.size() ? found.get(index) : null;
            }

            public int getLength() {
                return found.size();
            }
        };
    }
}
