/*
 * Defines the operations a document-reuse form exposes: validate the user's input asynchronously,
 * return the reuse details gathered, and run the reuse itself.
 */
package com.cydevia.alm.tracker.web.js.internal.rmw;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.tracker.web.internal.shared.ModulesDuplicationResult;
import com.cydevia.alm.tracker.web.internal.shared.ReuseModuleDetails;
import com.cydevia.alm.ui.client.rpc.IRPCAwareWidget;
import com.cydevia.alm.ui.client.rpc.RPCCallback;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IReuseDocumentDelegate {

    /**
     * Takes the details to reuse, whether to add links and attachments, and where to report the
     * duplication result.
     */
    void execute(@NotNull List<ReuseModuleDetails> reuseDetails, boolean addLinks, boolean addAttachments, RPCCallback<ModulesDuplicationResult> inRpcCallback,
            @Nullable IRPCAwareWidget rpcAwareWidget);

    void validate(@NotNull AsyncCallback<Boolean> callerCallback);

    List<ReuseModuleDetails> getReuseDetails();
}
