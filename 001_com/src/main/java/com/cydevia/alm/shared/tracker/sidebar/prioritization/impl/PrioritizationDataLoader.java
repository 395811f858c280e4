/*
 * Loads and saves prioritization data through the prioritization service and pushes the results
 * into the model's processor. A load sends the requested URIs together with the current field id
 * and UI role. On success it updates data, enumerations, colors and allowed fields, then reports
 * which URIs came back. save sends edited PrioritizationData and either reports conflicts or
 * applies the returned data. The field id is static, so all loader instances share it.
 */
package com.cydevia.alm.shared.tracker.sidebar.prioritization.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.ui.client.rpc.IRPCAwareWidget;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PrioritizationDataLoader {
    
    private static class LoadRequest {
        private Set<String> uris = new HashSet<String>();
        private final ICallback<Set<String>> callback;

        public LoadRequest(Set<String> uris, ICallback<Set<String>> callback) {
            this.uris = uris;
            this.callback = callback;
        }
    }

    @NotNull
    private final PrioritizationModel model;
    @NotNull
    private final IRPCAwareWidget progressWidget;
    @NotNull
    private final UiContext context;
    
    /**
     * Static: an id set through any loader becomes the id for every later load and save, from any
     * instance.
     */
    private static String prioritizationFieldId = "priority";
    

    public PrioritizationDataLoader(@NotNull PrioritizationModel model, @NotNull IRPCAwareWidget progressWidget, @NotNull UiContext context) {
        this.model = model;
        this.progressWidget = progressWidget;
        this.context = context;
    }

    public void load(String uri, ICallback<Set<String>> callback) {
        load(Collections.singleton(uri), callback);
    }

    public void load(Set<String> uris, ICallback<Set<String>> callback) {
        load(new LoadRequest(uris, callback));
    }

    private void load(LoadRequest request) {
        Set<String> urisToLoad = new HashSet<String>();
        // The request goes out with a separate HashSet; the caller's set may be the immutable
        // singleton from load(String, ...).
        urisToLoad.addAll(request.uris);
        if (!urisToLoad.isEmpty()) {
            context.service().prioritization().getPrioritizationData(urisToLoad, prioritizationFieldId, context.currentUiRole(),
                    new RPCWidgetCallback<PrioritizationInitialData>(null, this.progressWidget, false) {
                        @Override
                        public void callback(PrioritizationInitialData result) {
                            // The model is updated before the caller's callback runs, so the
                            // callback sees the new data. The set it receives holds the returned
                            // keys, which need not match the requested URIs.
                            model.getProcessor().updateData(result.getData(), result.getReadOnlyWIs());
                            model.getProcessor().updateUrisToEnumeration(result.getUrisToEnumeration());
                            model.getProcessor().updateDecorationColors(result.getDecorationColors());
                            model.setAllowedKeys(result.getAllowedFields());
                            request.callback.callback(result.getData().keySet());
                        }

                        @Override
                        public boolean handleError(Throwable caught) {
                            // On failure the caller gets null instead of a set. The model's field
                            // id then falls back to "priority" before listeners are notified and
                            // the default error handling runs.
                            request.callback.callback(null);
                            model.setPrioritizationFieldId("priority");
                            model.fireChanged();
                            return super.handleError(caught);
                        }
                    });
        } else {
            // With nothing to load, no request is made and the callback receives the empty
            // requested set at once.
            request.callback.callback(request.uris);
        }
    }

    public String getPrioritizationFieldId() {
        return prioritizationFieldId;
    }
    public void save(@NotNull final Map<String, PrioritizationData> data, final boolean overwriteConflicts, 
            @Nullable final ICallback<ImmutableStrictList<String>> overwriteChagesCallback) {
        context.service().prioritization().savePrioritization(data, prioritizationFieldId, overwriteConflicts, context.currentUiRole(),
                new RPCWidgetCallback<SavePrioritizationDataResponse>(null, this.progressWidget, false) {
            @Override
            public void callback(SavePrioritizationDataResponse result) {
                // Conflicts are reported only when overwriting was not requested, and then the
                // model is left unchanged; a null callback simply drops the conflict ids. With
                // overwriteConflicts true, the returned data is applied whatever hasConflicts
                // says.
                if (!overwriteConflicts && result.hasConflicts()) {
                    if (overwriteChagesCallback != null) {
                        overwriteChagesCallback.callback(result.getConflictIds());
                    }
                } else {
                    model.getProcessor().updateData(result.getData(), result.getReadOnlyWIs());
                    model.fireChanged();
                }
            }
        });
    }

    public void setPrioritizationFieldId(String prioritizationField) {
        // Listeners are notified and the table is refreshed after the static id changes, so both
        // read the new field.
        PrioritizationDataLoader.prioritizationFieldId = prioritizationField;
        this.model.fireChanged();
        this.model.getPanelContext().refreshTable();
    }
}
