/*
 * Asks the server to recompute dependent parameters for the widget currently shown in a parameters
 * editor. handle marks dependency targets with progress indicators, sends a request carrying the
 * editor's widget id, parameters, request context and page context key through the universal
 * service, and waits for the callback. On return it hides the indicators and copies updated
 * parameters back into the editor's own parameter objects by id. The callback does nothing if the
 * editor's main panel has been detached in the meantime.
 */
package com.cydevia.alm.shared.rpe.sidebar.widgets;

import com.cydevia.alm.shared.TreeVisitor;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.rpe.RpeDetails;
import com.cydevia.alm.shared.rpe.RpeRequestContext;
import com.cydevia.alm.ui.client.rpc.RPCCallback;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class RpeParameterDependenciesHandler {
    @NotNull
    private final RpeWidgetParametersEditor editor;
    @NotNull
    private final UiContext context;
    
    public RpeParameterDependenciesHandler(@NotNull RpeWidgetParametersEditor editor) {
        this.editor = editor;
        // The UI context is taken once from the editor's model when the handler is built.
        context = editor.model.getUiContext();
    }

    public void handle() {
        showProgressIndicatorsInDependencyTargets(true);
        
        context.service().universalService().initialize(createRequest(), new RPCCallback<RpeParameterDependenciesRequest>() {
            @Override
            public void callback(RpeParameterDependenciesRequest result) {
                // When the panel is detached, the indicators are not hidden and no parameter is
                // updated.
                if (!editor.mainPanel.isStillAttached()) {
                    // the editor panel is no longer attached
                    return;
                }
                
                showProgressIndicatorsInDependencyTargets(false);
                
                updateParameters(result);
            }

        });
    }

    private void showProgressIndicatorsInDependencyTargets(final boolean show) {
        for (RichPageParameterInternal parameter: editor.parameters.values()) {
            // The visitor walks each parameter's whole tree; returning true from visit keeps the
            // walk going, so nested parameters are reached too.
            parameter.accept(new TreeVisitor<RichPageParameterInternal>() {
                @Override
                public boolean visit(@NotNull RichPageParameterInternal node) {
                    node.showProgessIndicatorIfDependencyTarget(show);
                    return true;
                }
            });
        }
    }

    private void updateParameters(@NotNull RpeParameterDependenciesRequest result) {
        for (Map.Entry<String, RichPageParameterInternal> entry: editor.parameters.entrySet()) {
            // Matching is by map key, and editor parameters whose id is missing from the result
            // keep their current values.
            RichPageParameterInternal upToDateParameter = result.parameters.get(entry.getKey());
            if (upToDateParameter != null) {
                entry.getValue().updateFrom(upToDateParameter);
            }
        }
    }

    @NotNull
    private RpeParameterDependenciesRequest createRequest() {
        RpeDetails details = editor.model.getDetails();
        // The request context is built from the page parameters HTML of the editor's details.
        RpeRequestContext requestContext = details.createRequestContext(details.getPageParametesHtml());
        
        String pageContextKey = editor.model.getContentModel().getPageScriptDetails().pageContextKey;
        // The editor's parameter map itself is passed into the request.
        return new RpeParameterDependenciesRequest(editor.getWidgetId(), editor.parameters, requestContext, pageContextKey);
    }
}
