package com.cydevia.alm.ws.services;

import com.cydevia.alm.ws.providers.TransactionContainer;

import java.rmi.RemoteException;

import org.apache.axis.MessageContext;
import org.jetbrains.annotations.NotNull;

/**
 * Session and transaction calls for the current web-service request; login state is handled by
 * AuthFacade.
 */
public class SessionWebService {
    
    @NotNull
    private AuthFacade authFacade;
    
    public SessionWebService() {
        authFacade = new AuthFacade();
    }
    
    /**
     * Login the user given the credentials.
     * 
     * @param mangledUserName User name for the log in
     * @param password Password for the log in
     * @throws RemoteException
     */
    public void logIn(String mangledUserName, String password) throws RemoteException {
        authFacade.logIn(mangledUserName, password);
    }
    
    /**
     * Loging in with the given token.
     * 
     * @param mechanism authentication mechanism
     * @param username user id
     * @param token authentication token
     * @throws RemoteException
     */
    public void logInWithToken(String mechanism, String username, String token) throws RemoteException {
        authFacade.logInWithToken(mechanism,username,token);
    }
    
    /**
     * Ends the current Cydevia WebService session.
     * 
     * @throws RemoteException
     */
    public void endSession() throws RemoteException {
        authFacade.endSession();
    }
    
    public boolean hasSubject() {
        return authFacade.hasSubject();
    }
    
    /**
     * Starts the Cydevia transaction.
     */    
    public void beginTransaction() {
        // The transaction container comes from the Axis session of the current call, so
        // transactions only span calls that share that session.
        getTransactionContainer().beginTX();
    }

    /**
     * Ends the Cydevia transaction.
     * 
     * @param rollback if <code>true</code> the transaction is rolled back, otherwise it is committed.
     * @throws Exception 
     */    
    public void endTransaction( boolean rollback ) throws Exception {
        getTransactionContainer().endTX(rollback);
    }

    /**
     * Checks if there is an active transaction.
     */    
    public boolean transactionExists() {
        return ( getTransactionContainer().txExists() );
    }

    private TransactionContainer getTransactionContainer() {
        MessageContext mc = MessageContext.getCurrentContext();
        // Keyed by "cydevia.transaction"; returns null if nothing is stored, and the callers
        // above then fail with NullPointerException.
        TransactionContainer transaction = (TransactionContainer)mc.getSession().get("cydevia.transaction");
        return transaction;
    }

}
