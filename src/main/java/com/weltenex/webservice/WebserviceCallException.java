/*
 * Checked exception that carries a WebserviceCallError, so callers can throw a call failure and
 * read it back through getError.
 */
package com.weltenex.webservice;

public class WebserviceCallException extends Exception {

    private static final long serialVersionUID = -3583835706184970940L;
    
    private final WebserviceCallError error;

    public WebserviceCallError getError() {
        return error;
    }

    public WebserviceCallException(WebserviceCallError error) {
        this.error = error;
    }

}
