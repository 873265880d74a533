/*
 * Sends geocoding requests to a remote server over HTTP as a form-encoded XML document and turns
 * the XML reply into lists of GeocoderAddress. Both geocode and batchGeocode build a
 * geocode_request from addressToXMLString fragments, post it through sendRequest, parse the reply
 * with parseString and walk it in getResult, which builds one inner list per geocode element by
 * way of getResponseAddress. Attribute text is escaped by attrValue first and then, for address
 * forms, by UTFEncode, which relies on that order. The URL and proxy fields are shared by every
 * request, and a Proxy-Authorization header is added only while proxyUsername is non-null.
 */
package oracle.spatial.geocoder.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;

import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.LBSException;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

public class HttpClientGeocoder implements GeocoderClient {
    /**
     * Used whole as the target URL for a direct connection; with a proxy it becomes the file part
     * of a URL aimed at the proxy host.
     */
    String geocoderURLStr;
    String proxyHost = null;
    /**
     * The constructor always overwrites this default.
     */
    int proxyPort = 80;
    String proxyUsername = null;
    String proxyPassword = null;

    /**
     * A null proxyHost means connect directly; proxyPort is then ignored.
     */
    public HttpClientGeocoder(String URLStr, String proxyHost, int proxyPort) {
        geocoderURLStr = URLStr;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    /**
     * The single address goes in as the only input_location, so only the first inner list of
     * getResult matters. A reply with no geocode elements gives an empty list. Send and parse
     * failures become LBSException with the cause kept, and a parse failure also carries the raw
     * reply text.
     */
    public ArrayList geocode(GeocoderAddress address) throws LBSException {
        String requestStr =
            "<?xml version=\"1.0\" standalone=\"yes\"?>" +
            "  <geocode_request vendor=\"elocation\">" +
            "    <address_list>" + addressToXMLString(address) +
            "    </address_list>" + "  </geocode_request>";
        String responseStr = null;
        try {
            responseStr = sendRequest(requestStr);
        } catch (Exception ex) {
            throw new LBSException("Error in sending request to " +
                                   "elocation server.", ex);
        }
        XMLDocument responseDoc = null;
        try {
            responseDoc = parseString(responseStr);
        } catch (Exception ex) {
            throw new LBSException("Cannot parse the response:" + responseStr,
                                   ex);
        }
        ArrayList result = getResult(responseDoc);
        if (result == null || result.size() == 0) {
            return new ArrayList();
        } else {
            // The first inner list holds every match for the one address; it is never empty, since
            // getResult puts a blank address with the id in place of no match.
            return (ArrayList)result.get(0);
        }
    }

    /**
     * Null or empty input returns an empty list without contacting the server. Otherwise the
     * result is a list of lists, one per geocode element in reply order, each with at least one
     * GeocoderAddress.
     */
    public ArrayList batchGeocode(ArrayList batchInputAddress) throws
        LBSException {

        if (batchInputAddress == null || batchInputAddress.size() == 0) {
            return new ArrayList();
        }
        String requestStr =
            "<?xml version=\"1.0\" standalone=\"yes\"?>" +
            "  <geocode_request vendor=\"elocation\">" +
            "    <address_list>";
        GeocoderAddress item;
        for (int i = 0; i < batchInputAddress.size(); i++) {
            item = (GeocoderAddress)batchInputAddress.get(i);
            // Each address becomes its own input_location carrying its id, so the results can be
            // tied back to the inputs.
            requestStr += addressToXMLString(item);
        }
        requestStr += "    </address_list></geocode_request>";
        String responseStr = null;
        try {
            responseStr = sendRequest(requestStr);
        } catch (Exception ex) {
            throw new LBSException("Error in sending request to " +
                                   "elocation server.", ex);
        }
        XMLDocument responseDoc = null;
        try {
            responseDoc = parseString(responseStr);
        } catch (Exception ex) {
            throw new LBSException("Cannot parse the response:" + responseStr,
                                   ex);
        }
        ArrayList batchOutputAddresses = getResult(responseDoc);
        if (batchOutputAddresses == null || batchOutputAddresses.size() == 0) {
            return new ArrayList();
        } else {
            return batchOutputAddresses;
        }
    }

    private String sendRequest(String requestStr) throws Exception {
        String request;
        try {
            // Percent-encoding as UTF-8 leaves only ASCII, so writeBytes, which keeps just the low
            // byte of each char, loses nothing.
            request = URLEncoder.encode(requestStr, "UTF-8");
        } catch (Exception ex) {
            request = null;
        }
        // The whole XML document travels as the value of the single form field xml_request.
        String urlRequestStr =
            "xml_request=" + request;
        URL url = null;
        URLConnection con = null;
        DataOutputStream out = null;
        DataInputStream in = null;
        try {
            if (proxyHost == null) {
                url = new URL(geocoderURLStr);
            } else {
                // The connection goes to the proxy host and port, and the request names the full
                // geocoder URL as its path.
                url = new URL("http", proxyHost, proxyPort, geocoderURLStr);

            }
            con = url.openConnection();
            con.setDoInput(true);
            // With output enabled and getOutputStream called, an HTTP connection sends a POST
            // instead of a GET.
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            if (proxyUsername != null) {
                // Basic credentials are "user:password" in Base64, made from the platform default
                // charset bytes.
                String authStr = proxyUsername + ":" + proxyPassword;
                con.setRequestProperty("Proxy-Authorization",
                                       "Basic " +
                                       Base64.getEncoder().encodeToString(authStr.getBytes()));
            }

            out = new DataOutputStream(con.getOutputStream());
            out.writeBytes(urlRequestStr);
            out.flush();
            // The body is finished and closed before the response is read.
            out.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
        // Get Response
        ByteArrayOutputStream strBuf = new ByteArrayOutputStream(4096);
        try {
            in = new DataInputStream(con.getInputStream());
            // DataInputStream.readByte throws EOFException at the end of the stream, so this loop
            // only ends through that catch, which decodes the gathered bytes as UTF-8.
            while (true) {
                strBuf.write(in.readByte());
            }
        } catch (EOFException eofEx) {
            return strBuf.toString("UTF-8");// the end of response
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            throw ioEx;
        } finally {
            // The input stream is closed on both the normal EOF return and the rethrow path.
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Returns a new empty list on each call.
     */
    public ArrayList getCountryList() { // not available, always return empty countryList
        return new ArrayList(0);
    }

    private XMLDocument parseString(String xmlStr) throws Exception {
        DOMParser p = new DOMParser();
        // The string is turned back into UTF-8 bytes for the parser, matching how sendRequest
        // decoded the reply.
        ByteArrayInputStream dataIn = new ByteArrayInputStream(xmlStr.getBytes("UTF-8"));
        p.setValidationMode(0);
        p.parse(dataIn);
        return p.getDocument();
    }

    /**
     * A null document gives null. A root component_error element aborts with its text as the
     * LBSException message. Otherwise each /geocode_response/geocode element adds an inner list of
     * its match children, in document order.
     */
    private ArrayList getResult(XMLDocument doc) throws LBSException {
        NodeList nodes = null;
        if (doc == null) {
            return null;
        }
        try {
            nodes = doc.selectNodes("/component_error");
        } catch (Exception ex) { //no element
            throw new LBSException("Geocoder error", ex);
        }
        if (nodes.getLength() > 0) {
            throw new LBSException(nodes.item(0).getTextContent());
        }
        try {
            nodes = doc.selectNodes("/geocode_response/geocode");
        } catch (Exception e) { //no element
            throw new LBSException("Geocoder error", e);
        }
        int nlen = nodes.getLength(); //size of response
        ArrayList batchOutputAddresses = new ArrayList(nlen);
        for (int i = 0; i < nlen; i++) {
            XMLElement geocodeElement = (XMLElement)nodes.item(i);
            long id = 0;
            try{
                // A missing or non-numeric id attribute leaves the id at 0.
                id=Long.parseLong(geocodeElement.getAttribute("id"));
            } catch (Exception nfe){}

            NodeList responses = geocodeElement.getChildrenByTagName("match");
            int mlen = responses.getLength();
            ArrayList outputAddresses;
            GeocoderAddress outputAddress = null;
            if (mlen > 0) {
                outputAddresses = new ArrayList(mlen);
                for (int j = 0; j < mlen; j++) { //for each response
                    XMLElement rsp = (XMLElement)responses.item(j);
                    outputAddress = getResponseAddress(rsp, id);
                    outputAddresses.add(outputAddress);
                }
            } else { // no matched response
                // An unmatched address still fills its slot, with a blank GeocoderAddress that
                // holds only the id.
                outputAddresses = new ArrayList();
                outputAddress = new GeocoderAddress();
                outputAddress.setId(id);
                outputAddresses.add(outputAddress);
            }
            batchOutputAddresses.add(outputAddresses);
        }
        return batchOutputAddresses;

    }

    /**
     * Longitude and latitude are parsed without a guard, so a non-numeric value ends the whole
     * parse with NumberFormatException, while match_code, edge_id and percent fall back to their
     * defaults (0, unset, unset).
     */
    private GeocoderAddress getResponseAddress(XMLElement rsp, long inputId) {
        GeocoderAddress outputAddress = new GeocoderAddress();
        outputAddress.setId(inputId);
        // Longitude is passed first, as x, and latitude second, as y.
        outputAddress.setCoordinates(Double.parseDouble(rsp.getAttribute(
            "longitude")),
                                     Double.parseDouble(rsp.getAttribute(
            "latitude")));
        int matchCode=0;
        try{
          matchCode=Integer.parseInt(rsp.getAttribute("match_code"));
        }catch(Exception nfe){};
        outputAddress.setMatchCode(matchCode);
        outputAddress.setErrorMessage(rsp.getAttribute("error_message"));
        outputAddress.setMatchVector(rsp.getAttribute("match_vector"));

        NodeList adds = rsp.getChildrenByTagName("output_address");
        // Only the first output_address child of a match is read.
        XMLElement oaddress = (XMLElement)adds.item(0);
        outputAddress.setName(oaddress.getAttribute("name"));
        outputAddress.setHouseNumber(oaddress.getAttribute("house_number"));
        outputAddress.setStreet(oaddress.getAttribute("street"));
        outputAddress.setBuiltUpArea(oaddress.getAttribute("builtup_area"));
        outputAddress.setOrder1(oaddress.getAttribute("order1_area"));
        outputAddress.setSubArea(oaddress.getAttribute("sub_area"));
        outputAddress.setPostalCode(oaddress.getAttribute("postal_code"));
        outputAddress.setSide(oaddress.getAttribute("side"));
        outputAddress.setCountry(oaddress.getAttribute("country"));

        try {
          outputAddress.setEdgeId(Long.parseLong(oaddress.getAttribute("edge_id")));
        } catch (Exception nfe) {};

        try{
          outputAddress.setPercent(Double.parseDouble(oaddress.getAttribute("percent")));
        }catch(Exception nfe){}
        return outputAddress;
    }


    /**
     * Coordinates take priority: with two or more of them the address becomes a bare
     * input_location holding x and y. Otherwise the order of choice is unformatted lines, then
     * gdf_form for a country whose code is not US, then unformatted US lines from lastLine, then
     * gen_form.
     */
    private String addressToXMLString(GeocoderAddress inputAddress) {
        String additionStr = "";
        String unformattedAddLine[];
        String c = null;
        // If inputAddress country is not null and contains string,
        // then use the country.
        if (inputAddress.getCountry() != null &&
            inputAddress.getCountry().length() > 0)
            c = inputAddress.getCountry();
        // The country attribute reaches the coordinate element and the unformatted element only;
        // the other forms write their country in their own way.
        if (c != null)
            additionStr += " country=\"" + attrValue(c) + "\"";
        if (inputAddress.getCoordinates() != null && inputAddress.getCoordinates().length >= 2) {
            // A third coordinate is written as an srid attribute cut to an int, e.g. {-71.5, 42.3,
            // 8307.0} gives x="-71.5" y="42.3" srid="8307". This branch is not passed through
            // UTFEncode.
            return "<input_location id=\"" + inputAddress.getId() + "\"" +
            additionStr + " x=\"" + inputAddress.getCoordinates()[0] +
            "\" y=\"" + inputAddress.getCoordinates()[1] + "\"" +
            (inputAddress.getCoordinates().length>2?
            " srid=\""+(int)inputAddress.getCoordinates()[2]+"\"":"")+"/>";
        } else {
            // A null match mode is sent as "default".
            String addstr = "<input_location id=\"" + inputAddress.getId() + "\">" +
                            "  <input_address match_mode=\"" +
                            (inputAddress.getMatchMode() == null ? "default" :
                             attrValue(inputAddress.getMatchMode())) + "\">";

            unformattedAddLine = inputAddress.getUnformattedAddressLines();
            if (unformattedAddLine != null) { //unformatted address
                addstr += "<unformatted " + additionStr + " >";
                for (int i = 0; i < unformattedAddLine.length; i++) {
                    addstr += "<address_line value=\"" + attrValue(unformattedAddLine[i]) +
                        "\" />";
                }
                addstr += "</unformatted>";
            } else {
                // A null country skips gdf_form and falls through to the US forms, which hard-code
                // country="us".
                if (inputAddress.getCountry() != null &&
                     !(CountryNameTable.getCountryCode2(inputAddress.getCountry())).equals("US")) {

                    // gdf address
                    addstr += "<gdf_form " +
                        (inputAddress.getStreet() != null ?
                         ("street=\"" + attrValue(inputAddress.getStreet()) + "\"") : "") +
                        " " +
                        (inputAddress.getIntersectingStreet() != null ?
                         ("intersecting_street=\"" + attrValue(inputAddress.getIntersectingStreet()) + "\" ") : "") +
                        (inputAddress.getBuiltUpArea() != null ?
                         ("builtup_area=\"" + attrValue(inputAddress.getBuiltUpArea()) +
                          "\"") : "") + " " +
                        (inputAddress.getSubArea() != null ?
                         ("sub_area=\"" + attrValue(inputAddress.getSubArea()) + "\"") : "") +
                        " " +
                        (inputAddress.getOrder1() != null ?
                         ("order1_area=\"" + attrValue(inputAddress.getOrder1()) + "\"") : "") +
                        " " +
                        (inputAddress.getCountry() != null ?
                         ("country=\"" + attrValue(inputAddress.getCountry()) + "\"") : "") +
                        " " +
                        (inputAddress.getPostalCode() != null ? (
                            "postal_code=\"" + attrValue(inputAddress.getPostalCode()) +
                            "\"") : "") +
                        " />";
                } else if (inputAddress.getLastLine() != null && inputAddress.getLastLine().length() > 0){
                    // A non-empty lastLine is sent as unformatted lines: the street line (when
                    // present) and then lastLine.
                    addstr +=
                       "<unformatted country=\"us\">"+
                        (inputAddress.getStreet()!=null?"<address_line value=\""+attrValue(inputAddress.getStreet())+"\" />":"")+
                        "<address_line value=\""+attrValue(inputAddress.getLastLine())+"\" />"+
                        "</unformatted>";
                }
                else {
                    // general street
                    addstr +=
                        "<gen_form country=\"us\" " +
                        (inputAddress.getStreet() != null ?
                         ("street=\"" + attrValue(inputAddress.getStreet()) + "\" ") : "") +
                        (inputAddress.getIntersectingStreet() != null ?
                         ("intersecting_street=\"" + attrValue(inputAddress.getIntersectingStreet()) + "\" ") : "") +
                        (inputAddress.getSubArea() != null ?
                         ("sub_area=\"" + attrValue(inputAddress.getSubArea()) + "\" ") : "") +
                        (inputAddress.getSettlement() != null ?
                         ("city=\"" + attrValue(inputAddress.getSettlement()) + "\" ") : "") +
                        (inputAddress.getRegion() != null ?
                         ("region=\"" + attrValue(inputAddress.getRegion()) + "\" ") : "") +
                        (inputAddress.getPostalCode() != null ?
                         ("postal_code=\"" + attrValue(inputAddress.getPostalCode()) +
                          "\" ") : "") + "/>";
                }
            }
            addstr += "</input_address></input_location>";
            // UTFEncode runs after attrValue, so every '"' left in the string is a real attribute
            // delimiter.
            return  UTFEncode(addstr);
        }
    }

    private ArrayList xmlResponseToAddresses(String recordsXMLStr) {
     return null;
    }

    /**
     * Turns quote, '<', '>' and a bare '&' into decimal character references, while an '&' that
     * already starts one is kept, e.g. "A&B" gives "A&#38;B" but "&#233;" stays as it is. A null
     * input returns null.
     */
    private static String attrValue(String s) {
        if (s == null) {
            return s;
        }
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\"') {
                buf.append("&#34;");
            } else if (ch == '<') {
                buf.append("&#60;");
            } else if (ch == '>') {
                buf.append("&#62;");
            } else if (ch == '&' && !andSignIsPartOfUTFCode(s, i)) {
                buf.append("&#38;");
            } else {
                buf.append(ch);
            }
        }
        return new String(buf);
    }

    /**
     * Escapes only characters that sit inside double-quoted attribute values, so tag markup
     * outside quotes passes through unchanged. Within quotes, any character that isSafe rejects
     * becomes a decimal character reference, e.g. 'é' becomes "&#233;". This relies on attrValue
     * having already turned literal quotes into "&#34;", so every remaining '"' is a real
     * attribute delimiter.
     */
    public static String UTFEncode(String ilocs){
        if (ilocs == null) {
            return ilocs;
        }

        StringBuffer tmps=new StringBuffer(ilocs.length());
        char c;
        boolean inQuote=false;
        for(int i=0;i<ilocs.length();i++){
            c=ilocs.charAt(i);
            // Quote marks are copied as they are and flip between inside and outside an attribute
            // value.
            if(c == '\"'){
                tmps.append(c);
                if(inQuote){
                    inQuote=false;
                } else{
                    inQuote=true;
                }
            }else if(!inQuote || (isSafe(c) && !(c=='&' && !andSignIsPartOfUTFCode(ilocs,i)))){
                tmps.append(c);
            } else {
                // A char is referenced by its UTF-16 code unit, e.g. '/' gives "&#47;", so a
                // character outside the BMP comes out as two references, one per surrogate.
                tmps.append("&#"+(int)c+";");
            }
        }
        return new String(tmps);
    }

    /**
     * True only for a decimal reference of the form "&#" plus one or more digits plus ';', such as
     * "&#34;". Hex forms like "&#x41;" and named entities like "&amp;" return false, so their '&'
     * gets escaped again.
     */
    private static boolean andSignIsPartOfUTFCode(String str, int position){
        // At least two characters must follow "&#", e.g. "&#;" fails here, while "&#1;" passes on
        // to the digit scan.
        if(str.length() <= position+3 ||
           str.charAt(position+1) != '#') {
            return false;
        }
        int i=position+2;
        // Any number of digits is accepted; the value is not range-checked.
        while(i<str.length() && str.charAt(i)<='9' && str.charAt(i)>='0'){
            i++;
        }
        // there must be at least one digit after "&#", followed by ';'
        if(i==position+2 || i==str.length()|| str.charAt(i)!=';') {
            return false;
        }
        return true;
      }
    /**
     * Letters, digits and a few punctuation marks pass unchanged inside quoted values; anything
     * else, such as '/', ':', '(' or any non-ASCII letter, is turned into a reference by
     * UTFEncode, e.g. "Main St/5" becomes "Main St&#47;5".
     */
    private static boolean isSafe(char c) {
        return ((c>='a'&& c<='z') || (c>='A'&&c<='Z') || (c>='0'&&c<='9')
                || c=='&' || c=='-' || c=='_' || c=='.' || c=='*'
                || c=='#' || c==' ' || c=='\t' || c==';'
                || c=='$'|| c==','|| c==']' || c=='[' || c=='\'');}

}
