package com.cydevia.alm.ws;

import java.rmi.RemoteException;

/**
 * A superclass for exceptions thrown by the webservice
 */
public class WebserviceException extends RemoteException {
    /**
     * Creates a WebserviceException with a given message
     * 
     * @param message
     *            The message
     */
    public WebserviceException(String message) {
        // Checked RemoteException, so web service methods can declare it as a remote failure.
        super(message);
    }

    /**
     * Creates a WebserviceException with a given message and cause throwable
     * 
     * @param s
     *            The message
     * @param ex
     *            Cause throwable
     */
    public WebserviceException(String s, Throwable ex) {
        // The cause is passed on to RemoteException together with the message.
        super(s, ex);
    }

}
