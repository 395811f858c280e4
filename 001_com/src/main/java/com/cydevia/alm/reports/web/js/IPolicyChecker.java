/*
 * Defines a checker run through callCheck that reports to its registered listeners through
 * stateUpdated, passing itself.
 */
package com.cydevia.alm.reports.web.js;

public interface IPolicyChecker {
    
    public interface Listener{
        public void stateUpdated(IPolicyChecker checker);
    }
    
    public void addListener(Listener listner);
    
    public void removeListener(Listener listner);
    
    public void callCheck();
    
    public void cleanUp();    
}
