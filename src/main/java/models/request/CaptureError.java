/*
 * Immutable message plus ERROR_TYPE; Jackson reads it through the two getters, giving {message,
 * errorType}, with the enum written by name.
 */
package models.request;

/**
 * JSON body of a server-side problem.
 */
public class CaptureError {

    private final String message;
    private final ERROR_TYPE errorType;

    public CaptureError(final String pMessage, final ERROR_TYPE pErrorType) {
        this.message = pMessage;
        this.errorType = pErrorType;
    }

    public String getMessage() {
        return message;
    }

    public ERROR_TYPE getErrorType() {
        return errorType;
    }
}
