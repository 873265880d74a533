package oracle.spatial.geocoder.client;

import java.util.ArrayList;

import oracle.spatial.geocoder.common.LBSException;

/**
 * A geocoder: turns addresses into candidate locations, and locations into addresses.
 */
public interface GeocoderClient {
    /** Returns the candidate list (of GeocoderAddress) for one address or location. */
    ArrayList geocode(GeocoderAddress address) throws LBSException;

    /** Returns one candidate list per input address (of GeocoderAddress). */
    ArrayList batchGeocode(ArrayList batchInputAddress) throws LBSException;

    /** Returns the countries this geocoder serves. */
    ArrayList getCountryList() throws LBSException;
}
