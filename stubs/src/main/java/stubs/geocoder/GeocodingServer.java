/*
 * Stand-in for the geocoding server that HttpClientGeocoder talks to, which can't be had here: a
 * small HTTP server over a gazetteer file (CSV, one address point a line, its columns named in its
 * first line). It answers POSTs of the form field xml_request holding a geocode_request, sent
 * straight or through a proxy (an absolute URL in the request line). Start it with
 *   java stubs.geocoder.GeocodingServer PORT GAZETTEER.csv
 */
package stubs.geocoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GeocodingServer {
    /** The output_address attributes, each also a column of the gazetteer. */
    static final String[] ADDRESS_FIELDS = {"name", "house_number", "street", "builtup_area", "order1_area",
        "sub_area", "postal_code", "side", "country", "edge_id", "percent"};

    private final List<Map<String, String>> gazetteer = new ArrayList<Map<String, String>>();

    public GeocodingServer(String gazetteerFile) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(gazetteerFile), StandardCharsets.UTF_8);
        String[] columns = lines.get(0).split(",");
        for (String line : lines.subList(1, lines.size())) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] values = line.split(",", -1);
            Map<String, String> entry = new HashMap<String, String>();
            for (int i = 0; i < columns.length; i++) {
                entry.put(columns[i].trim(), values[i].trim());
            }
            gazetteer.add(entry);
        }
    }

    /** Starts serving on the address given; every path answers geocode requests. */
    public static HttpServer start(InetSocketAddress address, String gazetteerFile) throws IOException {
        GeocodingServer geocoder = new GeocodingServer(gazetteerFile);
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", geocoder::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: java " + GeocodingServer.class.getName() + " <port> <gazetteer.csv>");
            System.exit(1);
        }
        HttpServer server = start(new InetSocketAddress(Integer.parseInt(args[0])), args[1]);
        System.out.println("Geocoding server stand-in listening on port " + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        try {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String request = null;
            for (String field : form.split("&")) {
                if (field.startsWith("xml_request=")) {
                    request = URLDecoder.decode(field.substring("xml_request=".length()), "UTF-8");
                }
            }
            if (request == null) {
                throw new IllegalArgumentException("no xml_request field");
            }
            body = answer(request);
        } catch (Exception ex) {
            status = 400;
            body = ("<component_error>" + ex + "</component_error>").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Answers a geocode_request with a geocode_response, in UTF-8. */
    byte[] answer(String request) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document in = factory.newDocumentBuilder().parse(new InputSource(new StringReader(request)));
        Document out = factory.newDocumentBuilder().newDocument();
        Element response = out.createElement("geocode_response");
        out.appendChild(response);
        NodeList locations = in.getElementsByTagName("input_location");
        for (int i = 0; i < locations.getLength(); i++) {
            Element location = (Element) locations.item(i);
            Element geocode = out.createElement("geocode");
            geocode.setAttribute("id", location.getAttribute("id"));
            List<Map<String, String>> matches = location.hasAttribute("x") ? nearest(location) : matching(location);
            geocode.setAttribute("match_count", String.valueOf(matches.size()));
            for (int j = 0; j < matches.size(); j++) {
                geocode.appendChild(match(out, matches.get(j), j));
            }
            response.appendChild(geocode);
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(out), new StreamResult(buf));
        return buf.toByteArray();
    }

    private Element match(Document out, Map<String, String> entry, int sequence) {
        Element match = out.createElement("match");
        match.setAttribute("sequence", String.valueOf(sequence));
        match.setAttribute("longitude", entry.get("longitude"));
        match.setAttribute("latitude", entry.get("latitude"));
        match.setAttribute("match_code", "1");
        match.setAttribute("error_message", "");
        match.setAttribute("match_vector", "0");
        Element address = out.createElement("output_address");
        for (String field : ADDRESS_FIELDS) {
            address.setAttribute(field, entry.getOrDefault(field, ""));
        }
        match.appendChild(address);
        return match;
    }

    /** The entry nearest to x (longitude) and y (latitude); none when the srid is not longitude/latitude. */
    private List<Map<String, String>> nearest(Element location) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        String srid = location.getAttribute("srid");
        if (!srid.isEmpty() && !srid.equals("4326") && !srid.equals("8307")) {
            return found;
        }
        double x = Double.parseDouble(location.getAttribute("x"));
        double y = Double.parseDouble(location.getAttribute("y"));
        double best = Double.MAX_VALUE;
        for (Map<String, String> entry : gazetteer) {
            double dx = Double.parseDouble(entry.get("longitude")) - x;
            double dy = Double.parseDouble(entry.get("latitude")) - y;
            // Nearness here is the squared difference in degrees, with no allowance for latitude,
            // and only the first of equally near gazetteer points is kept. The server's reverse
            // geocoding instead finds the nearest street by ground distance.
            if (dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                found.clear();
                found.add(entry);
            }
        }
        return found;
    }

    /** The entries that the input_address's form matches, field by field, in any case. */
    private List<Map<String, String>> matching(Element location) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        Element form = firstElement(firstElement(location));
        for (Map<String, String> entry : gazetteer) {
            if (form.getTagName().equals("unformatted") ? matchesLines(form, entry) : matchesFields(form, entry)) {
                found.add(entry);
            }
        }
        return found;
    }

    private static Element firstElement(Node parent) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return (Element) child;
            }
        }
        throw new IllegalArgumentException("no element in " + parent.getNodeName());
    }

    /** gen_form and gdf_form: each field given must match; a street may start with the house number. */
    private static boolean matchesFields(Element form, Map<String, String> entry) {
        String[][] pairs = {{"city", "builtup_area"}, {"builtup_area", "builtup_area"}, {"region", "order1_area"},
            {"order1_area", "order1_area"}, {"sub_area", "sub_area"}, {"postal_code", "postal_code"}};
        for (String[] pair : pairs) {
            String value = form.getAttribute(pair[0]).trim();
            if (!value.isEmpty() && !value.equalsIgnoreCase(entry.get(pair[1]))) {
                return false;
            }
        }
        return countryMatches(form.getAttribute("country"), entry)
            && streetMatches(form.getAttribute("street").trim(), entry);
    }

    private static boolean streetMatches(String street, Map<String, String> entry) {
        String name = street.replaceFirst("^\\d*", "").trim();
        return houseNumberMatches(street, entry) && (name.isEmpty() || name.equalsIgnoreCase(entry.get("street")));
    }

    /** A text that starts with a house number matches only the entry with that number. */
    private static boolean houseNumberMatches(String text, Map<String, String> entry) {
        String number = text.replaceFirst("^(\\d*).*$", "$1");
        return number.isEmpty() || number.equals(entry.get("house_number"));
    }

    /** unformatted: the lines, read as one text, must hold the street and the built-up area. */
    private static boolean matchesLines(Element form, Map<String, String> entry) {
        StringBuilder text = new StringBuilder();
        NodeList lines = form.getElementsByTagName("address_line");
        for (int i = 0; i < lines.getLength(); i++) {
            text.append(' ').append(((Element) lines.item(i)).getAttribute("value"));
        }
        String words = normalize(text.toString());
        return countryMatches(form.getAttribute("country"), entry)
            && houseNumberMatches(words, entry)
            && (" " + words + " ").contains(" " + normalize(entry.get("street")) + " ")
            && (" " + words + " ").contains(" " + normalize(entry.get("builtup_area")) + " ");
    }

    private static String normalize(String text) {
        return text.toUpperCase(Locale.ENGLISH).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /** A country given by its English name or ISO code matches the entry's two-letter code. */
    private static boolean countryMatches(String country, Map<String, String> entry) {
        if (country.trim().isEmpty()) {
            return true;
        }
        Locale locale = new Locale("", entry.get("country"));
        return country.trim().equalsIgnoreCase(entry.get("country"))
            || country.trim().equalsIgnoreCase(locale.getISO3Country())
            || country.trim().equalsIgnoreCase(locale.getDisplayCountry(Locale.ENGLISH));
    }
}
