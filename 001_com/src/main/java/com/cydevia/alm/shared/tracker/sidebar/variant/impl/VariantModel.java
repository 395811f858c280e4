/*
 * Keeps the sidebar state for one selected variant work item: its reference, its problems model,
 * the details and data loader, and the feature sets fetched from the server. A caller selects a
 * variant with selectVariant and wires the widget and UI context with initialize. Only then does
 * refreshVariantDescriptionModel send a request. The response stores the implicit and auto
 * features, passes the description to the problems model and asks the panel to redraw all
 * decorations. Edits reach the panel context and the save button through fireChanged, and
 * decoration changes reach the owner through the callback.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.variant.internal.VariantDescriptionModel;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictCollection;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelContext;
import com.cydevia.alm.shared.tracker.sidebar.variant.impl.problems.VariantProblemsModel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VariantModel implements IsSerializable {
    @NotNull
    private SidebarPanelContext panelContext;
    @NotNull
    private VariantModelCallback callback;
    /**
     * Null until initialize; resetContent replaces it with a fresh instance.
     */
    private VariantDetails details;
    @Nullable
    private VariantDataLoader dataLoader;
    private VariantPanelWidget panelWidget;
    private UiContext context;
    private boolean initialized = false;
    private WorkItemReference variant;
    private VariantDescriptionModel variantDescriptionModel;
    /**
     * Copied from the last description response; null before any response arrives or when the
     * response has no description.
     */
    @Nullable
    private StrictCollection<String> implicitFeatures;
    @Nullable
    private StrictCollection<String> autoFeatures;
    @NotNull
    private final VariantPanel panel;
    /**
     * Replaced on each selectVariant, so it stays non-null once a variant has been selected.
     */
    private VariantProblemsModel problemsModel = null;

    public VariantModel(@NotNull final SidebarPanelContext panelContext, @NotNull final VariantModelCallback callback, @NotNull final VariantPanel panel) {
        this.panelContext = panelContext;
        this.callback = callback;
        this.panel = panel;
    }

    /**
     * Drops the previous problems model for a new one keyed on the reference id; features from an
     * earlier response stay until the next refresh.
     */
    @NotNull
    public VariantProblemsModel selectVariant(
            @NotNull final WorkItemReference ref
    ) {
        variant = ref;
        VariantProblemsModel problemsModel = new VariantProblemsModel(ref.id());
        this.problemsModel = problemsModel;
        return problemsModel;
    }

    @Nullable
    public WorkItemReference getVariantReference() {
        return variant;
    }

    /**
     * Must run before refreshVariantDescriptionModel, which does nothing while the model is
     * uninitialized.
     */
    public void initialize(
            @NotNull final VariantPanelWidget panelWidget,
            @NotNull final UiContext context
    ) {
        this.panelWidget = panelWidget;
        this.context = context;
        details = new VariantDetails(this);
        dataLoader = new VariantDataLoader(details, context, panelContext);
        initialized = true;
    }

    @Nullable
    public VariantDetails getDetails() {
        return details;
    }

    @Nullable
    public VariantDataLoader getDataLoader() {
        return dataLoader;
    }

    @Nullable
    public VariantPanelWidget getPanelWidget() {
        return panelWidget;
    }

    @NotNull
    public SidebarPanelContext getPanelContext() {
        return panelContext;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The new loader is built on the details and context already held; before initialize both of
     * these are null.
     */
    public void setPanelWidget(@NotNull final VariantPanelWidget panelWidget) {
        this.panelWidget = panelWidget;
        dataLoader = new VariantDataLoader(details, context, panelContext);
    }

    /**
     * Only the description is cleared here; the implicit and auto feature sets keep their values
     * until the next response.
     */
    public void resetContent() {
        details = new VariantDetails(this);
        dataLoader = new VariantDataLoader(details, context, panelContext);
        variantDescriptionModel = null;
    }

    /**
     * Needs a panel widget, set by initialize or setPanelWidget, because the save button is
     * updated through it.
     */
    public void fireChanged() {
        panelContext.fireChanged();
        panelWidget.updateSaveButton();
    }

    @Nullable
    public UiContext getUiContext() {
        return context;
    }

    public void fireDecorationChanged(final Set<String> uris) {
        callback.decorationChanged(uris);
    }

    public void refreshVariantDescriptionModel() {
        // The problems model is set together with the variant in selectVariant, so it exists
        // whenever this check passes.
        if (isInitialized() && variant != null) {
            SharedRpcAwarePanel problemsPanel = problemsModel.getProblemsPanel();
            // Bind the request to the problems panel when it is shown
            RPCCallback<VariantDescriptionRequest> callback = (problemsPanel == null)
                    ? new RPCCallback<VariantDescriptionRequest>() {
                @Override
                public void callback(VariantDescriptionRequest result) {
                    handleVariantModelUpdated(result);
                }
            }
                    : new RPCWidgetCallback<VariantDescriptionRequest>(null, problemsPanel, true) {
                @Override
                public void callback(VariantDescriptionRequest result) {
                    handleVariantModelUpdated(result);
                }
            };
            // The answer comes back asynchronously, through whichever callback was chosen above.
            context.service().universalService().initialize(new VariantDescriptionRequest(variant), callback);
        }
    }

    /**
     * A null description clears both feature sets. Decorations are redrawn last, so they read the
     * features just stored.
     */
    private void handleVariantModelUpdated(@NotNull final VariantDescriptionRequest result) {
        variantDescriptionModel = result.getVariantDescription();
        if (variantDescriptionModel != null) {
            implicitFeatures = variantDescriptionModel.getImplicitFeatures();
            autoFeatures = variantDescriptionModel.getAutoFeatures();
        } else {
            implicitFeatures = null;
            autoFeatures = null;
        }
        if (problemsModel != null) {
            problemsModel.updateVariantDescription(variantDescriptionModel);
        }
        panel.fireAllDecorationsChanged();
    }

    @Nullable
    public StrictCollection<String> getImplicitFeatures() {
        return implicitFeatures;
    }

    @Nullable
    public StrictCollection<String> getAutoFeatures() {
        return autoFeatures;
    }

    @Nullable
    public VariantProblemsModel getProblemsModel() {
        return problemsModel;
    }

    /**
     * Before initialize there are no details, so the variant counts as editable.
     */
    public boolean isReadOnly() {
        if (details != null) {
            if (details.isReadOnly()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The set holds the URIs whose decoration must be redrawn.
     */
    public interface VariantModelCallback {
        void decorationChanged(@NotNull Set<String> uris);
    }
}
