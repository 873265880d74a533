/*
 * Command-line demo: takes the server URL and one address per further argument, and builds a
 * GeocoderAddress for each argument. It sends them all in a single batchGeocode call and prints
 * every candidate of every result list, or "no match" when a candidate has no coordinates.
 */
package oracle.spatial.geocoder.client;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The library's example: geocodes the addresses given after the server's URL in one batch, each
 * address one argument whose lines are separated by commas, and prints every candidate.
 */
public class GeocoderExample {
    public static void main(String[] args) throws Exception {
        // It needs the URL plus at least one address; with fewer arguments it prints the usage
        // line and stops.
        if (args.length < 2) {
            System.err.println("Usage: java " + GeocoderExample.class.getName() +
                               " <geocoder URL> <address line, address line...> ...");
            return;
        }
        // A null proxy host connects straight to the URL, just as the tests do without a proxy.
        GeocoderClient geocoder = new HttpClientGeocoder(args[0], null, 80);
        ArrayList addresses = new ArrayList();
        for (int i = 1; i < args.length; i++) {
            GeocoderAddress address = new GeocoderAddress();
            // The id is the argument's position, so output lines beginning with "1:" belong to the
            // first address.
            address.setId(i);
            // The split swallows white space around each comma, so "12 Main St , Springfield,IL"
            // becomes ["12 Main St", "Springfield", "IL"].
            address.setUnformattedAddressLines(args[i].split("\\s*,\\s*"));
            addresses.add(address);
        }
        // The batch result holds one candidate list per input address.
        for (Object candidates : geocoder.batchGeocode(addresses)) {
            for (Object candidate : (ArrayList) candidates) {
                GeocoderAddress result = (GeocoderAddress) candidate;
                if (result.getCoordinates() == null) {
                    System.out.println(result.getId() + ": no match");
                    continue;
                }
                System.out.println(result.getId() + ": " + Arrays.toString(result.getCoordinates()) + " " +
                                   result.getHouseNumber() + " " + result.getStreet() + ", " +
                                   result.getBuiltUpArea() + ", " + result.getOrder1() + " " +
                                   result.getPostalCode() + ", " + result.getCountry() +
                                   " (match code " + result.getMatchCode() + ")");
            }
        }
    }
}
