package oracle.spatial.geocoder.common;

/**
 * Raised by the geocoder client when a request can't be sent, its response can't be read, or the
 * server answers with an error.
 */
public class LBSException extends Exception {
    public LBSException(String message) {
        super(message);
    }

    public LBSException(String message, Throwable cause) {
        super(message, cause);
    }
}
