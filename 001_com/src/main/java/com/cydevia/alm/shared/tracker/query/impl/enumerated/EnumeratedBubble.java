/*
 * Provides a filter bubble for a field with an enumerated set of values, showing the current
 * selection as a label and turning it into a LuceneQueryPart. Opening the editor builds a panel
 * with the any/none header, a search box wired as a filter on a multi-value selector, and a filter
 * panel. requestItems then asks the bubble query service for the full model of the current
 * context. When that answer arrives for the same context, the local selection is merged into it,
 * it becomes the model, and connectToModel fills the selector and starts listening. Selector
 * changes are written into the model, and model changes refresh widgets and label and store the
 * new query part in the model request.
 */
package com.cydevia.alm.shared.tracker.query.impl.enumerated;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubbleModel;
import com.cydevia.alm.shared.tracker.query.BubbleModelRequest;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.AbstractBubble;
import com.cydevia.alm.shared.tracker.query.impl.components.OneLineAnyNonePanel;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedViewerFilter;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedMultiValueSelector;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.SharedSearchComponent;
import com.cydevia.alm.ui.client.rpc.IRPCAwareWidget;
import com.cydevia.alm.ui.client.rpc.RPCCallbackBase;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumeratedBubble extends AbstractBubble {
    public final static String EDIT_COMPOSITE = "cydevia-BubblePanel-EditPanel-composite";

    public static final String EDIT_HEADER_COMPOSITE = "cydevia-BubblePanel-EditPanel-EnumeratedBubble-HeaderComposite";

    public static final String SEARCH = "cydevia-BubblePanel-EditPanel-Search";

    public static final String SELECTOR = "cydevia-EnumeratedBubble-selector";

    /**
     * Null until a full model is loaded or cloned in; until then getModel falls back to the
     * request's initial model.
     */
    private EnumeratedBubbleModel model;

    protected BubbleModelRequest modelRequest;

    /**
     * While true, requestItems calls the service even when a model is already present.
     */
    private boolean isModelInitializationRequired = true;

    protected transient SharedPanel editPanel;

    protected transient SharedMultiValueSelector<EnumeratedBubleItem> multiValueSelector;

    /**
     * Context the current model was loaded for; when it differs from getContext, the edit panel
     * and the model are treated as stale.
     */
    private transient BubbleQueryContext loadedForContext;
    /**
     * Cleared while widgets are updated from the model, so the selector's change events are
     * ignored instead of being written back into the model.
     */
    protected transient boolean listening = false;
    protected transient SharedSearchComponent searchField;

    protected transient EnumeratedBubbleFilterPanel<EnumeratedBubleItem> filterPanel;
    private transient OneLineAnyNonePanel anyNoneNotComposite;

    protected EnumeratedBubble() {
    }

    /**
     * modelRequest should not be null
     */
    public EnumeratedBubble(@NotNull String fieldId, @NotNull String fieldLabel, @NotNull BubbleModelRequest modelRequest) {
        super(fieldId, fieldLabel);
        this.modelRequest = modelRequest;
    }

    @Override
    @NotNull
    public Bubble myClone() {
        // Only the field id, the label and a cloned request are carried over; the loaded model is
        // not, unlike in myCompleteClone.
        return new EnumeratedBubble(fieldId, this.fieldLabel, this.modelRequest.myClone());
    }

    @Override
    @NotNull
    public Bubble myCompleteClone() {
        return configureCompleteClone(createCompleteClone());
    }

    protected Bubble configureCompleteClone(Bubble bubble) {
        final EnumeratedBubble clone = (EnumeratedBubble) bubble;
        isModelInitializationRequired = false;
        if (model != null) {
            // The clone gets the model through model.myClone() instead of sharing this bubble's
            // reference.
            clone.model = (EnumeratedBubbleModel) model.myClone();
        }
        return bubble;
    }

    protected Bubble createCompleteClone() {
        return new EnumeratedBubble(fieldId, this.fieldLabel, this.modelRequest.myClone());
    }

    /**
     * Before a full model is loaded, the request's initial model stands in, so labels and queries
     * work without a service call.
     */
    protected EnumeratedBubbleModel getModel() {
        if (null == model) {
            return (EnumeratedBubbleModel) modelRequest.getInitialModel();
        } else {
            return model;
        }
    }

    protected void addValues(@NotNull LuceneQueryPart part) {
        for (EnumeratedBubleItem value : getModel().getSelectedItems()) {
            part.addValue(value.getValue());
        }
    }

    @NotNull
    protected ArrayList<String> getLabelParts(@NotNull UiContext context) {
        ArrayList<String> result = new ArrayList<String>();
        // An any or none state replaces the whole list of values with a single label.
        String anyOrNoneLabel = getAnyOrNoneLabel(getModel(), context);
        if (null != anyOrNoneLabel) {
            result.add(anyOrNoneLabel);
            return result;
        }

        for (EnumeratedBubleItem value : getModel().getSelectedItems()) {
            result.add(value.getShortLabel());
        }
        return result;
    }

    @Override
    @Nullable
    protected LuceneQueryPart getLuceneQueryPart() {
        /*
         * Resolve field ID for a custom field
         */
        LuceneQueryPart part = new LuceneQueryPart(getModel() != null && getModel().isCustom() ? fieldId + ".KEY" : fieldId);

        // Any and none are expressed by handleAnyNone alone. Otherwise the not flag makes the part
        // negative and every selected value is added, e.g. not with values A and B gives a
        // negative part listing A and B.
        if (handleAnyNone(part, getModel()))
            return part;

        part.setNegative(getModel().isNot());
        addValues(part);
        return part;
    }

    @Override
    @NotNull
    protected String getLabelValuePart(@NotNull UiContext context) {
        return JSSharedUtil.join(getLabelParts(context), ", ");
    }

    @Override
    protected SharedWidget<?> getEditWindowContent() {
        // When the context changed since loading, the cached panel is dropped and the local
        // selection is merged into a fresh trivial model so it survives the reload. With the same
        // context the existing panel is reused and the search box refocused.
        if (loadedForContext != null) {
            if (!ObjectUtils.areEqual(loadedForContext, getContext())) {
                editPanel = null;
                loadedForContext = null;
                if (model != null) {
                    final EnumeratedBubbleModel trivialModel = (EnumeratedBubbleModel) this.modelRequest.getTrivialModel();
                    trivialModel.merge(model);
                    model = trivialModel;
                }
            } else {
                // simple edit
                if (searchField != null) {
                    searchField.setFocusLater();
                }
            }
        }
        return editPanel;
    }

    /**
     * Builds the panel from top to bottom; initEditWindowContent runs last because connectToModel
     * needs the selector created by addList.
     */
    private void initEditPanel() {
        editPanel = context.create().composite().verticalPanel().verticalAlignment().middle().setStylePrimaryName(EDIT_COMPOSITE);
        addTopContent(editPanel);
        addHeader(editPanel);
        addList(editPanel);
        addAdditionalContent(editPanel);
        editPanel.add(createBottomPanel());
        initEditWindowContent();
    }

    protected void addList(SharedPanel panel) {
        searchField = context.create().input().search().setStylePrimaryName(SEARCH).setFocusLater();
        panel.add(searchField);
        multiValueSelector = context.create().button().multiValueSelector();
        multiValueSelector.ensureDebugId(SELECTOR);
        panel.add(multiValueSelector);
        // addFilterPanel comes after the selector is created because the filter panel is built
        // around it.
        connectFilterToSelector();
        multiValueSelector.setValueChangedListener(getMultiValueSelectorHandler());
        addFilterPanel();
    }

    protected void addTopContent(@NotNull SharedPanel parent) {
    }

    protected void addAdditionalContent(@NotNull SharedPanel parent) {
    }

    private void connectFilterToSelector() {
        searchField.registerViewer(multiValueSelector);
        multiValueSelector.addFilter(new SharedViewerFilter<EnumeratedBubleItem>() {
            @Override
            public boolean select(@NotNull EnumeratedBubleItem item) {
                // An item passes when the search text matches either its label or its value, so
                // typing the key works as well as typing the display text.
                final String filter = searchField.getValue();
                if (StringUtils.matchesFilter(item.getLabel(), filter) || StringUtils.matchesFilter(item.getValue(), filter)) {
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void requestEditWindowContent() {
        // The panel is shown before the items arrive; the service callback fills the selector
        // later.
        initEditPanel();
        popupPanel.setContent(editPanel);
        requestItems();
    }

    protected void requestItems() {
        final BubbleQueryContext requestedForContext = getContext();
        if (requestedForContext == null) {
            // A context is needed to key the answer by, so loading without one fails at once.
            throw new NullPointerException("requestedForContext is null");
        }
        // The service is called when no full model is loaded or initialization is still required.
        // Otherwise the cached model is reconnected only if it belongs to the current context.
        if (model == null || isModelInitializationRequired) {
            context.service().bubbleQuery().getBubbleModel(requestedForContext, modelRequest, new RPCWidgetCallback<BubbleModel>(null, getProgressWidget(), false) {
                @Override
                public void callback(BubbleModel result) {
                    // Answers that arrive after the context changed are dropped, so a slow
                    // response for an old context cannot replace the model.
                    if (ObjectUtils.areEqual(requestedForContext, getContext())) {
                        loadedForContext = requestedForContext;
                        // The merge runs before the assignment, while getModel still returns the
                        // old model, so selections made on the initial model are kept in the
                        // loaded one.
                        propogateLocalChanges((EnumeratedBubbleModel) result);
                        model = (EnumeratedBubbleModel) result;
                        connectToModel();
                    }
                }
            });
            return;
        }
        if (ObjectUtils.areEqual(loadedForContext, getContext())) {
            loadedForContext = getContext();
            connectToModel();
        }
    }

    /**
     * Progress is shown on the filter panel when one exists; otherwise a do-nothing widget lets
     * the RPC callback run without any progress display.
     */
    protected IRPCAwareWidget getProgressWidget() {
        if (filterPanel != null) {
            return filterPanel.asRpcAwareWidget();
        }

        return new IRPCAwareWidget() {
            @Override
            public void unRegisterCallback(@NotNull RPCCallbackBase callback) {
                // noop
            }

            @Override
            public void registerCallback(@NotNull RPCCallbackBase callback, boolean cancelPrevious) {
                // noop
            }

            @Override
            public void cancelAllRegisteredCallbacks() {
                // noop
            }
        };
    }

    private void propogateLocalChanges(EnumeratedBubbleModel result) {
        result.merge(getModel());
    }

    /**
     * Each call goes through startListen, which registers a new listener on whatever getModel
     * returns at that moment.
     */
    private void connectToModel() {
        if (multiValueSelector != null) {
            ImmutableStrictList<EnumeratedBubleItem> fullList = getModel().getFullList();
            multiValueSelector.setItems(fullList);
        }
        updateLabel();
        updateWidgets();
        startListen();
    }

    private void addFilterPanel() {
        createFilterPanel();

        if (filterPanel != null) {
            editPanel.add(filterPanel.getWidget());
        }
    }

    /**
     * Passing null as the middle option makes All the default filter. If a subclass leaves
     * filterPanel null, addFilterPanel adds nothing and progress falls back to the do-nothing
     * widget.
     */
    protected void createFilterPanel() {
        filterPanel = new EnumeratedBubbleFilterPanel<EnumeratedBubleItem>(context, multiValueSelector, null) {

            @Override
            protected void focusSearchField() {
                searchField.setFocus();
            }

            @NotNull
            @Override
            protected SharedViewerFilter<EnumeratedBubleItem> getFilterForSelectedItems() {
                return getFilterForSelectedItemsImpl();
            }
        };
    }

    private void initEditWindowContent() {
        if (filterPanel != null) {
            // The default filter button is selected before the model is connected.
            filterPanel.toggleDefault();
        }

        connectToModel();
    }

    protected void startListen() {
        listening = true;
        final SharedEventHandler modelListener = new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // On each model change the widgets and label are refreshed and a search is
                // triggered. The request's initial query is replaced, so full models built later
                // start from this selection.
                updateWidgets();
                updateLabel();
                triggerSearch();
                modelRequest.setInitialQuery(getLuceneQueryPart());
                if (autoSerachFieldFocusOnModelChanges() && searchField != null) {
                    searchField.setFocus();
                }
            }
        };

        getModel().addListener(modelListener);

        if (anyNoneNotComposite != null) {
            anyNoneNotComposite.connectToModel(getModel());
        }
    }

    protected boolean autoSerachFieldFocusOnModelChanges() {
        return true;
    }

    protected void addHeader(@NotNull SharedPanel parent) {
        anyNoneNotComposite = new OneLineAnyNonePanel(getLabelAny(context), getLabelNone(context));
        parent.add(anyNoneNotComposite.getUiProxy(context));
    }

    /**
     * The finally block turns listening back on even if setSelection throws, so selector events
     * are not left muted.
     */
    protected void updateWidgets() {
        listening = false;
        try {
            if (multiValueSelector != null) {
                multiValueSelector.setSelection(getModel().getSelectedItems());
            }
        } finally {
            listening = true;
        }
    }

    private SharedEventHandler getMultiValueSelectorHandler() {
        return new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // Skips the selector events that updateWidgets raises itself.
                if (!listening) {
                    return;
                }
                getModel().setSelection(multiValueSelector.getSelectedItems());
            }
        };
    }

    @Override
    protected boolean isNegative() {
        // Only a plain not-selection counts as negative; not combined with any or none does not.
        // For example, not with value A yields true, while not with none yields false.
        if (getModel().isNot() && !getModel().isAny() && !getModel().isNone()) {
            // mmm.. strange view about negation, but...
            return true;
        }
        return false;
    }

    @Override
    public void edit() {
        super.edit();
        // Clears leftover search text each time editing starts.
        if (searchField != null) {
            searchField.clear();
        }
    }

    @NotNull
    protected SharedViewerFilter<EnumeratedBubleItem> getFilterForSelectedItemsImpl() {
        return new SharedViewerFilter<EnumeratedBubleItem>() {
            @Override
            public boolean select(@NotNull EnumeratedBubleItem item) {
                // Used by the Selected filter to show only the items currently ticked in the
                // selector.
                return multiValueSelector.getSelectedItems().contains(item);
            }
        };
    }
}
