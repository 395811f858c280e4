/*
 * Base for client-side policy checks whose result arrives asynchronously. init stores the scope,
 * resets the checked flag and, by default, drops registered listeners. When the answer to
 * callCheck arrives, it goes to checkReceived first. The checked flag is then set, every listener
 * gets stateUpdated, and the parent callback runs last. An exception while starting the request
 * only shows an alert, so checked stays false.
 */
package com.cydevia.alm.reports.web.js;

import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractPolicyChecker implements IPolicyChecker {

    /**
     * Marker type for check results passed to checkReceived.
     */
    public interface IPolicyCheckerData {
    }

    private boolean checked = false;
    private IScope scope;

    public void init(IScope scope) {
        init(scope, true);
    }

    public void init(IScope scope, boolean clearListeners) {
        if (clearListeners) {
            // Clearing stops a checker that is initialised again from still calling listeners
            // added for an earlier scope.
            listeners.clear();
        }
        this.scope = scope;
        this.checked = false;
    }

    protected abstract void checkReceived(IPolicyCheckerData data);

    protected abstract void runPolicyCheck(RPCCallback callback) throws Exception;

    public void callCheck() {
        try {
            runPolicyCheck(new RPCRegisteredCallback<IPolicyCheckerData>() {
                @Override
                public void callback(IPolicyCheckerData data) {
                    checkReceived(data);
                    // Set after checkReceived, so listeners reading isChecked or the subclass's
                    // stored result see the new answer.
                    checked = true;
                    notifyListeners();
                    executeParentCallback(data);
                }
            });
        } catch (Exception e) {
            JSSharedUtil.alert("e:" + e);
        }
    }

    public boolean isChecked() {
        return this.checked;
    }

    public IScope getScope() {
        return this.scope;
    }

    // ****** Listener code START *******

    private List<Listener> listeners = new ArrayList<Listener>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        Iterator<Listener> i = listeners.iterator();
        while (i.hasNext()) {
            Listener listener = i.next();
            listener.stateUpdated(this);
        }
    }

    public void cleanUp() {
        this.scope = null;
    }

    // ******* Listener code END *********
}
