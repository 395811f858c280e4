package com.cydevia.alm.ws.client.session;

import com.cydevia.alm.ws.client.WebServiceFactory;

import java.net.URL;
import java.rmi.RemoteException;

/**
 * Client of another server's session web service: logs in and ends the session the other clients
 * of the same factory use.
 */
public class SessionWebService {

    private static final String SERVICE = "SessionWebService";

    private final WebServiceFactory factory;
    private final URL endpoint;

    public SessionWebService(WebServiceFactory factory, URL endpoint) {
        this.factory = factory;
        this.endpoint = endpoint;
    }

    public void logIn(String userName, String password) throws RemoteException {
        // After this call the factory's shared session is logged in, so the tracker client of the
        // same factory runs as this user.
        factory.invoke(endpoint, SERVICE, "logIn", null, userName, password);
    }

    public void endSession() throws RemoteException {
        factory.invoke(endpoint, SERVICE, "endSession", null);
    }
}
