/*
 * Stand-in for the XML parser that the geocoder client uses, which can't be had here: it hands the
 * work on to Apache Xerces, which builds XMLDocument and XMLElement nodes.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DOMParser {
    private final org.apache.xerces.parsers.DOMParser parser = new org.apache.xerces.parsers.DOMParser();

    public DOMParser() {
        try {
            parser.setFeature("http://xml.org/sax/features/namespaces", false);
            parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
            parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
                               XMLDocument.class.getName());
        } catch (SAXException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Any mode but 0 validates the document against its DTD. */
    public void setValidationMode(int mode) throws SAXException {
        parser.setFeature("http://xml.org/sax/features/validation", mode != 0);
    }

    public void parse(InputStream in) throws SAXException, IOException {
        parser.parse(new InputSource(in));
    }

    public XMLDocument getDocument() {
        return (XMLDocument) parser.getDocument();
    }
}
