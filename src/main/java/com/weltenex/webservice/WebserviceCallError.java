/*
 * Describes why a webservice call failed, as a typed error that can carry a server message. There
 * is one shared instance per type except RemoteError, whose factory makes a fresh instance holding
 * its own message. Because the constructor is private, the shared instances can be compared by
 * identity. fromJSONCallError turns low-level call failures into these instances.
 */
package com.weltenex.webservice;

import com.weltenex.webservice.json.JSONCall;

public final class WebserviceCallError {
    public static final WebserviceCallError NoNetwork = new WebserviceCallError(ErrorType.NoNetwork);
    public static final WebserviceCallError ConnectionError = new WebserviceCallError(ErrorType.ConnectionError);
    public static final WebserviceCallError InvalidResult = new WebserviceCallError(ErrorType.InvalidResult);
    public static final WebserviceCallError LoginFailed = new WebserviceCallError(ErrorType.LoginFailed);
    public static final WebserviceCallError InternalError = new WebserviceCallError(ErrorType.InternalError);
    public static final WebserviceCallError Timeout = new WebserviceCallError(ErrorType.Timeout);

    /**
     * Set only by RemoteError and null on every shared instance, so getErrorMessage falls back to
     * the type name.
     */
    private String errorMessage = null;

    public static final WebserviceCallError RemoteError(String errorMessage) {
        WebserviceCallError result = new WebserviceCallError(ErrorType.RemoteError);
        result.errorMessage = errorMessage;
        return result;
    }

    public static WebserviceCallError fromJSONCallError(JSONCall.JSONCallError error) {
        WebserviceCallError e;
        switch (error) {
        case NoNetwork:
            e = NoNetwork;
            break;
        case ConnectionError:
            e = ConnectionError;
            break;
        case InvalidResult:
            e = InvalidResult;
            break;
        case Timeout:
            e = Timeout;
            break;
        // Any other JSONCallError value becomes InternalError.
        default:
            e = InternalError;
            break;
        }
        return e;
    }

    private final ErrorType type;

    private WebserviceCallError(ErrorType type) {
        this.type = type;
    }

    public ErrorType getType() {
        return type;
    }

    public String getErrorMessage() {
        return errorMessage != null ? errorMessage : toString();
    }

    @Override
    public String toString() {
        return type.toString();
    }

    public static enum ErrorType {
        NoNetwork,
        ConnectionError,
        InvalidResult,
        Timeout,
        RemoteError,
        LoginFailed,
        InternalError
    }

}
