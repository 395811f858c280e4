/*
 * Keeps one handler per AXIS message context, stored as a context property, that remembers the
 * last reported context id and passes ids on to registered listeners.
 */
package com.cydevia.alm.ws.encoding;

import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.rpc.handler.MessageContext;

import org.apache.log4j.Logger;

public class ContextHandler implements IContextListener {

    private static final String KEY = "ContextHandler";

    private Collection listeners = new LinkedList();

    private IContextId lastId;

    private static final Logger LOG = Logger.getLogger(ContextHandler.class);
    
    private ContextHandler(){
        
    }
    
    public static ContextHandler getInstance(MessageContext context){
        ContextHandler instance = (ContextHandler) context.getProperty(KEY);
        if (instance == null){
            LOG.debug("Loading new context handler");
            instance = new ContextHandler();
            context.setProperty(KEY, instance);
        }
        return instance;
    }

    /**
     * If an id is already known, the listener is told at once and is not stored, so it hears no
     * later reports; otherwise it waits in the list.
     */
    public void addConextListener(IContextListener listener) {
        if (lastId != null) {
            LOG.debug("Context id is set reporting id " + lastId + " to " + listener);
            listener.reportContext(lastId);
        } else {
            LOG.debug("Adding listener " + listener);
            listeners.add(listener);
        }
    }

    /**
     * Stores the id first, so listeners added afterwards receive it directly, then notifies every
     * queued listener in the order they were added.
     */
    public void reportContext(IContextId context) {
        LOG.debug("ContextId reported: " + context);
        lastId = context;
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            IContextListener listener = (IContextListener) iter.next();
            LOG.debug("Reporting context for " + listener);
            listener.reportContext(context);
        }
    }
    
    public IContextId getCurrentContext(){
        return lastId;
    }

}
