/*
 * Holds one address as plain strings, together with the fields that a returned candidate fills in:
 * match code, match vector, side, edge id, percent, error message and coordinates. Callers fill an
 * instance and pass it to a GeocoderClient, which gives back candidate lists of the same type.
 * Nothing is validated or copied, so every setter stores exactly what it is given. Coordinates are
 * the one exception to plain setters: both setters build a fresh array, and its length records
 * whether an SRID was supplied.
 */
package oracle.spatial.geocoder.client;

/**
 * An address: the input of a geocode request, or one of the candidates it returns.
 */
public class GeocoderAddress {
    /**
     * The tests show each candidate coming back with the id of the address it answers, so the id
     * is what ties results to inputs in a batch.
     */
    private long id;
    private String matchMode;
    /**
     * The setter keeps the caller's array itself, so later changes to that array show through
     * here.
     */
    private String[] unformattedAddressLines;
    private String name;
    private String houseNumber;
    private String street;
    private String intersectingStreet;
    private String builtUpArea;
    private String subArea;
    private String settlement;
    private String order1;
    private String region;
    private String postalCode;
    private String lastLine;
    private String country;
    private String side;
    private long edgeId;
    private double percent;
    /**
     * A plain int defaults to 0, and the tests expect 0 when a response carries no match code.
     */
    private int matchCode;
    private String matchVector;
    private String errorMessage;
    /**
     * Stays null until a setter runs; the example and the tests read null on a returned candidate
     * as no match.
     */
    private double[] coordinates;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMatchMode() {
        return matchMode;
    }

    public void setMatchMode(String matchMode) {
        this.matchMode = matchMode;
    }

    public String[] getUnformattedAddressLines() {
        return unformattedAddressLines;
    }

    public void setUnformattedAddressLines(String[] unformattedAddressLines) {
        this.unformattedAddressLines = unformattedAddressLines;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getIntersectingStreet() {
        return intersectingStreet;
    }

    public void setIntersectingStreet(String intersectingStreet) {
        this.intersectingStreet = intersectingStreet;
    }

    public String getBuiltUpArea() {
        return builtUpArea;
    }

    public void setBuiltUpArea(String builtUpArea) {
        this.builtUpArea = builtUpArea;
    }

    public String getSubArea() {
        return subArea;
    }

    public void setSubArea(String subArea) {
        this.subArea = subArea;
    }

    public String getSettlement() {
        return settlement;
    }

    public void setSettlement(String settlement) {
        this.settlement = settlement;
    }

    public String getOrder1() {
        return order1;
    }

    public void setOrder1(String order1) {
        this.order1 = order1;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getLastLine() {
        return lastLine;
    }

    public void setLastLine(String lastLine) {
        this.lastLine = lastLine;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getSide() {
        return side;
    }

    public void setSide(String side) {
        this.side = side;
    }

    public long getEdgeId() {
        return edgeId;
    }

    public void setEdgeId(long edgeId) {
        this.edgeId = edgeId;
    }

    public double getPercent() {
        return percent;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    public int getMatchCode() {
        return matchCode;
    }

    public void setMatchCode(int matchCode) {
        this.matchCode = matchCode;
    }

    public String getMatchVector() {
        return matchVector;
    }

    public void setMatchVector(String matchVector) {
        this.matchVector = matchVector;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /** Longitude and latitude, with the SRID as a third element when one is given. */
    public double[] getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(double x, double y) {
        // Each call replaces the whole array, so a two-element array always means that no SRID was
        // given.
        coordinates = new double[] {x, y};
    }

    public void setCoordinates(double x, double y, int srid) {
        // The int SRID is widened into the double array, so an SRID of 8307 is read back as 8307.0
        // in the third element.
        coordinates = new double[] {x, y, srid};
    }
}
