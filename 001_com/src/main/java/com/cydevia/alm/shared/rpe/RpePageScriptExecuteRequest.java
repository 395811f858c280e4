/*
 * Asks the server to run a page script. The client builds it from the script text and a request
 * context and sends it. On the server, initialize names the RPC operation, builds a rendering
 * context in the read-only transaction, runs the script through RpePageScriptExecuter and stores
 * the returned details. The client then reads those details through details().
 */
package com.cydevia.alm.shared.rpe;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.model.rp.widget.impl.RichPageRenderingContextImpl;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;

import org.jetbrains.annotations.NotNull;

public class RpePageScriptExecuteRequest implements CanBeInitializedOnServer {
    
    private String pageScript;
    
    private RpeRequestContext requestContext;
    
    /**
     * Defaults to empty details, so details() returns a non-null object even before initialize has
     * run.
     */
    @NotNull
    private RpePageScriptDetails details = new RpePageScriptDetails();

    public RpePageScriptExecuteRequest(@NotNull String pageScript, @NotNull RpeRequestContext requestContext) {
        super();
        this.pageScript = pageScript;
        this.requestContext = requestContext;
    }
    
    /**
     * Needed only to create an instance without arguments, as GWT RPC serialization does.
     */
    @SuppressWarnings("unused")
    private RpePageScriptExecuteRequest() {
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        setRpcDetails(transaction);
        @SuppressWarnings("null")
        @NotNull
        RichPageRenderingContextImpl context = requestContext.createPageRenderingContext(transaction);
        RpePageScriptExecuter executer = new RpePageScriptExecuter(context, pageScript);
        this.details = executer.execute();
    }
    
    private void setRpcDetails(@NotNull InternalReadOnlyTransaction transaction) {
        String opName;
        // Only the EDITOR and RP_VIEW targets set an operation name; any other target returns
        // early and leaves the RPC details untouched.
        switch (requestContext.target) {
        case EDITOR:
            opName = "Execute Page Script for editor";
            break;
        case RP_VIEW:
            opName = "Execute Page Script for preview";
            break;
        default:
            return; 
        }
        transaction.utils().rpcDetails().setOperationName(opName).setObjectName(requestContext.reference.toString()); 
    }
    
    @NotNull
    public RpePageScriptDetails details() {
        return details;
    }

}
