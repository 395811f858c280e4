package com.cydevia.alm.ws.handlers;

import com.cydevia.alm.ws.providers.TransactionContainer;
import com.cydevia.alm.ws.providers.TransactionWrapper;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.session.Session;

/**
 * Request handler that gives each web service session its transaction container, which the
 * transaction wrapper and the session service read under TransactionWrapper.TRANSACTION_KEY. The
 * container is closed when the HTTP session ends.
 */
public class SessionHandler extends BasicHandler {

    private static final long serialVersionUID = 1L;

    /**
     * Something held by a session that must be released when the session ends.
     */
    public interface Closeable {
        void close();
    }

    @Override
    public void invoke(MessageContext msgContext) throws AxisFault {
        Session session = msgContext.getSession();
        // Requests without a session get no transaction container.
        if (session == null) {
            return;
        }
        // Locking the session lets only one of its concurrent requests create the container.
        synchronized (session.getLockObject()) {
            if (session.get(TransactionWrapper.TRANSACTION_KEY) == null) {
                // The container is the Closeable that CloseOnUnbind closes.
                final TransactionContainer container = new TransactionContainer(session);
                session.set(TransactionWrapper.TRANSACTION_KEY, container);
                // Stored under its own key so that the servlet container calls valueUnbound when
                // the session ends or the attribute is removed. Replacing this attribute also
                // closes the container.
                session.set(TransactionWrapper.TRANSACTION_KEY + ".closer", new CloseOnUnbind(container));
            }
        }
    }

    /**
     * Closes its Closeable when removed from the HTTP session, which includes the session's end.
     */
    private static final class CloseOnUnbind implements HttpSessionBindingListener {
        private final Closeable closeable;

        CloseOnUnbind(Closeable closeable) {
            this.closeable = closeable;
        }

        @Override
        public void valueBound(HttpSessionBindingEvent event) {
        }

        @Override
        public void valueUnbound(HttpSessionBindingEvent event) {
            closeable.close();
        }
    }
}
