package oracle.spatial.geocoder.common;

/**
 * Raised by the geocoder client when a request can't be sent or its response can't be read.
 */
public class LBSException extends Exception {
    public LBSException(String message) {
        super(message);
    }

    public LBSException(String message, Throwable cause) {
        super(message, cause);
    }
}
