/*
 * Tests HttpClientGeocoder against a local geocoding server loaded from a CSV gazetteer. The
 * server is started once for the class, and a single shared client points at it. Most tests build
 * an input address, geocode it and check the single candidate that comes back. Tests of the
 * response and failure paths instead start short-lived servers that answer every request with a
 * fixed body, so the client meets exact, chosen responses.
 */
package oracle.spatial.geocoder.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import oracle.spatial.geocoder.common.LBSException;
import stubs.geocoder.GeocodingServer;

class HttpClientGeocoderTest {
    /**
     * Shared by all tests and set up once in startServer, so no test may change the client's
     * settings.
     */
    static HttpServer server;
    static String url;
    static HttpClientGeocoder geocoder;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the OS pick a free port. The gazetteer path is relative, so the tests must
        // run from the module's own folder.
        server = GeocodingServer.start(new InetSocketAddress("127.0.0.1", 0), "../stubs/gazetteer.csv");
        // The URL is built from the port that was actually bound.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/geocoder/xmlreq";
        geocoder = new HttpClientGeocoder(url, null, 80);
    }

    @AfterAll
    static void stopServer() {
        // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    static GeocoderAddress address(long id) {
        GeocoderAddress address = new GeocoderAddress();
        address.setId(id);
        return address;
    }

    /**
     * Fails the test unless exactly one candidate came back, then returns that candidate.
     */
    static GeocoderAddress only(ArrayList candidates) {
        assertEquals(1, candidates.size());
        return (GeocoderAddress) candidates.get(0);
    }

    @Test
    void geocodesUsAddressInGeneralForm() throws Exception {
        GeocoderAddress in = address(7);
        in.setStreet("123 Main St");
        // The lowercase settlement still matches and yields the Springfield candidate.
        in.setSettlement("springfield");
        in.setRegion("IL");
        GeocoderAddress out = only(geocoder.geocode(in));
        assertEquals(7, out.getId());
        // Two elements, because the server's answer carries no SRID.
        assertArrayEquals(new double[] {-89.6501, 39.7817}, out.getCoordinates());
        assertEquals(1, out.getMatchCode());
        assertEquals("123", out.getHouseNumber());
        assertEquals("Main St", out.getStreet());
        assertEquals("62701", out.getPostalCode());
        assertEquals("L", out.getSide());
        assertEquals(1001, out.getEdgeId());
        assertEquals(0.25, out.getPercent());
    }

    @Test
    void geocodesNonUsAddressInGdfFormWithNonAsciiValues() throws Exception {
        GeocoderAddress in = address(8);
        // The country is given by its English name, and the candidate's country comes back as the
        // two-letter code "FR".
        in.setCountry("France");
        in.setStreet("5 Rue des Écoles");
        in.setBuiltUpArea("Villeclair");
        GeocoderAddress out = only(geocoder.geocode(in));
        assertEquals("Rue des Écoles", out.getStreet());
        assertEquals("Île-de-France", out.getOrder1());
        assertEquals("FR", out.getCountry());
    }

    @Test
    void geocodesUnformattedLinesAndUsLastLine() throws Exception {
        GeocoderAddress lines = address(1);
        lines.setUnformattedAddressLines(new String[] {"77 Oak Ave", "Springfield, IL 62702"});
        assertEquals("Oak Ave", only(geocoder.geocode(lines)).getStreet());

        GeocoderAddress lastLine = address(2);
        lastLine.setCountry("USA");
        lastLine.setStreet("12 Lindenweg");
        lastLine.setLastLine("Neustadt");
        // The candidate for a non-matching address is a single entry with null coordinates; the
        // list is not empty.
        assertNull(only(geocoder.geocode(lastLine)).getCoordinates(), "a US address never matches in Germany");
        lastLine.setStreet("77 Oak Ave");
        lastLine.setLastLine("Springfield IL");
        assertEquals("62702", only(geocoder.geocode(lastLine)).getPostalCode());
    }

    @Test
    void reverseGeocodesWithAndWithoutSrid() throws Exception {
        GeocoderAddress in = address(9);
        // Setting coordinates with no address text makes this a reverse geocode.
        in.setCoordinates(13.41, 52.52);
        assertEquals("Lindenweg", only(geocoder.geocode(in)).getStreet());
        // The three-argument form sends the SRID as well, and the lookup still succeeds.
        in.setCoordinates(-71.06, 42.36, 8307);
        assertEquals("MA", only(geocoder.geocode(in)).getOrder1());
    }

    @Test
    void batchGeocodesKeepingIdsWithSeveralAndNoMatches() throws Exception {
        GeocoderAddress several = address(21);
        several.setStreet("1 Harbor Way");
        several.setSettlement("Bayport");
        GeocoderAddress none = address(22);
        none.setStreet("1 Nowhere Rd");
        // The list is copied into an ArrayList, because batchGeocode takes that concrete type.
        ArrayList out = geocoder.batchGeocode(new ArrayList(Arrays.asList(several, none)));
        assertEquals(2, out.size());
        ArrayList first = (ArrayList) out.get(0);
        assertEquals(2, first.size());
        // Each of the several candidates carries the input's id, not only the first one.
        assertEquals(21, ((GeocoderAddress) first.get(1)).getId());
        GeocoderAddress noMatch = only((ArrayList) out.get(1));
        assertEquals(22, noMatch.getId());
        assertNull(noMatch.getCoordinates());
        // An empty batch yields an empty list rather than an error.
        assertTrue(geocoder.batchGeocode(new ArrayList()).isEmpty());
    }

    @Test
    void geocodesThroughProxy() throws Exception {
        int port = server.getAddress().getPort();
        // The .invalid top-level domain never resolves, so a successful answer shows that the
        // request went through the proxy, which is the local server.
        HttpClientGeocoder proxied = new HttpClientGeocoder("http://geocoder.invalid/geocoder/xmlreq", "127.0.0.1", port);
        GeocoderAddress in = address(3);
        in.setStreet("123 Main St");
        assertEquals("Springfield", only(proxied.geocode(in)).getBuiltUpArea());
    }

    @Test
    void escapesAttributeValues() throws Exception {
        GeocoderAddress in = address(4);
        // Quotes, angle brackets, a bare ampersand and an already escaped reference in both the
        // street and the match mode must not break the request's XML.
        in.setStreet("1 \"Harbor\" <Way> & &#38; Co");
        in.setMatchMode("relax\"ed");
        assertEquals(4, only(geocoder.geocode(in)).getId(), "the request still parses, and matches nothing");
        // Traced: é becomes &#233; and the bare & becomes &#38;, while the existing &#38; and
        // &#60; references and the markup characters stay as written.
        assertEquals("<a v=\"&#233;&#38;&#38;x &#60;\">", HttpClientGeocoder.UTFEncode("<a v=\"é&&#38;x &#60;\">"));
    }

    @Test
    void readsMissingMatchCodeAsZero() throws Exception {
        // The first match has no match_code attribute; the second has one, so both the default and
        // a parsed value are checked.
        String body = "<geocode_response><geocode id=\"5\">"
            + "<match longitude=\"1.5\" latitude=\"2.5\"><output_address street=\"A St\"/></match>"
            + "<match longitude=\"3\" latitude=\"4\" match_code=\"2\"><output_address street=\"B St\"/></match>"
            + "</geocode></geocode_response>";
        HttpServer fixed = serve(body);
        try {
            ArrayList out = new HttpClientGeocoder(urlOf(fixed), null, 80).geocode(address(5));
            assertEquals(0, ((GeocoderAddress) out.get(0)).getMatchCode());
            assertEquals(2, ((GeocoderAddress) out.get(1)).getMatchCode());
            assertEquals("B St", ((GeocoderAddress) out.get(1)).getStreet());
        } finally {
            fixed.stop(0);
        }
    }

    @Test
    void failsWithLBSException() throws Exception {
        // Starting a server and stopping it at once leaves a URL whose port no longer listens, so
        // the connection is refused.
        HttpServer closed = serve("");
        String unreachable = urlOf(closed);
        closed.stop(0);
        // A truncated document makes the response unreadable.
        HttpServer broken = serve("<geocode_response><geocode");
        // A component_error reply must surface as an LBSException whose message is the element's
        // text.
        HttpServer refusing = serve("<component_error>no geocoder data</component_error>");
        try {
            assertThrows(LBSException.class, () -> new HttpClientGeocoder(unreachable, null, 80).geocode(address(1)));
            assertThrows(LBSException.class, () -> new HttpClientGeocoder(urlOf(broken), null, 80).geocode(address(1)));
            assertEquals("no geocoder data", assertThrows(LBSException.class,
                () -> new HttpClientGeocoder(urlOf(refusing), null, 80).geocode(address(1))).getMessage());
        } finally {
            broken.stop(0);
            refusing.stop(0);
        }
    }

    /**
     * The path is "/", and fixed servers answer on every path.
     */
    static String urlOf(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A server that answers every request with the same body. */
    static HttpServer serve(String body) throws Exception {
        HttpServer fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fixed.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Reading the whole request body first lets the client finish sending before the reply
            // starts.
            exchange.getRequestBody().readAllBytes();
            // The length is known in advance. A body of length 0 makes HttpServer use chunked
            // encoding, which here sends no bytes.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        fixed.start();
        return fixed;
    }
}
