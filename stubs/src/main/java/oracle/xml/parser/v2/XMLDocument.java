/*
 * Stand-in for the XML parser's document class (see DOMParser): a Xerces document whose elements
 * are XMLElement nodes, searched with the JDK's XPath.
 */
package oracle.xml.parser.v2;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLDocument extends DocumentImpl {
    public Element createElement(String tagName) {
        return new XMLElement(this, tagName);
    }

    public NodeList selectNodes(String xpath) throws XPathExpressionException {
        return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, this, XPathConstants.NODESET);
    }
}
