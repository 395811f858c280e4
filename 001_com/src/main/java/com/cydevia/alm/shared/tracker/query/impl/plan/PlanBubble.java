/*
 * A query bubble that filters by plan and converts between a Lucene query part and a
 * PlanBubbleModel in both directions. initializeFrom parses the part into any, none or a list of
 * plans, and getLuceneQueryPart writes the model back out. The edit view loads the plan tree
 * asynchronously and keeps the tree's checks and the model in sync through two listeners. While
 * the code itself rewrites the tree, the selector listener is detached so those changes do not
 * flow back into the model. A view loaded for a different query context is thrown away and
 * rebuilt.
 */
package com.cydevia.alm.shared.tracker.query.impl.plan;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.TreeVisitor;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.AbstractBubble;
import com.cydevia.alm.shared.tracker.query.impl.components.OneLineAnyNonePanel;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleFilterPanel;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedViewer;
import com.cydevia.alm.shared.widget.SharedViewerFilter;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.SharedSearchComponent;
import com.cydevia.alm.shared.widget.tree.SharedTreeMultiValueSelector;
import com.cydevia.alm.shared.widget.tree.SharedTreeMultiValueSelectorNode;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanBubble extends AbstractBubble {
    public static final String FIELD_ID = "PLAN";

    @NotNull
    private PlanBubbleModel model = new PlanBubbleModel();
    /**
     * The filter panel sets this flag, and loadTree passes it into PlanBubbleTree on the next
     * request.
     */
    private boolean all;   
    /**
     * transient, so the view is never serialized; requestEditWindowContent recreates it.
     */
    private transient EditView editView;
    
    public PlanBubble(@NotNull String fieldId, @NotNull String fieldLabel) {
        super(fieldId, fieldLabel);
        // A new bubble starts in the any state.
        model.any();
    }
    
    @SuppressWarnings("unused")
    private PlanBubble() {
    }

   
    public boolean initializeFrom(@NotNull LuceneQueryPart luceneQueryPart, @NotNull BubbleQueryContext queryContext, @NotNull ReadOnlyTransaction transaction) {
        // A false return means the part cannot be shown as a plan bubble: a range, a value without
        // "/", a value containing "*", or a plan from another project.
        if (luceneQueryPart.isRangeSet()) {
            return false;
        }
        ImmutableStrictList<String> values = luceneQueryPart.getValues();
        // An empty value list or a lone "*" means any, or none if the part is negative; for
        // example, a negative part with just "*" yields none.
        if (values.isEmpty() || (values.size() == 1 && "*".equals(values.get(0)))) {
            // any or none            
            if (luceneQueryPart.isNegative()) {
                model.none();
            } else {
                model.any();
            }
            return true;
        } 
        // From here on, a false return leaves the model already cleared.
        model.clearValue();
        String projectId = queryContext.getScope().getProjectId();
        StrictListImpl<SharedPlanItem> loaded = new StrictListImpl<SharedPlanItem>();
        // read selected items
        for(String path : values) {
            if (!path.contains("/") || path.contains("*")) {
                return false;
            }
            PlanReference reference = PlanReference.fromPath(path);
            InternalPlan plan = (InternalPlan) reference.getCurrent(transaction);            
            if (!projectId.equals(reference.projectId())) {
                return false;
            }
            loaded.add(plan.asSharedItem());
            plan.forget();
        }
        // The plans are set first, and then the not flag is applied from the part's negative flag.
        model.setSelectedPlans(loaded);        
        model.not(luceneQueryPart.isNegative());
        return true;
    }

    
    @Override
    @Nullable
    protected LuceneQueryPart getLuceneQueryPart() {
        LuceneQueryPart queryPart = new LuceneQueryPart(fieldId);
        // None becomes a negative "*" and Any a plain "*". Otherwise, each selected plan adds its
        // path and the part is negative when not is set; for example, two plans with not set give
        // a negative part with two paths.
        switch(model.getQueryType()) {
        case None:
            queryPart.setNegative(true);
            // falls through: none is the negated "*"
        case Any:
            queryPart.addValue("*");
            break;
        default:
            queryPart.setNegative(model.isNot());
            for(SharedPlanItem item  : model.getSelectedPlans()) {
                queryPart.addValue(item.getReference().toPath());
            }
            break;
       }
       return queryPart;
    }

    @Override
    @NotNull
    protected String getLabelValuePart(@NotNull UiContext context) {

        // When the base helper returns a label for the model's state, that label replaces the list
        // of plan names.
        String anyNoneNot = getAnyOrNoneLabel(model, context);
        if (anyNoneNot != null) {
            return anyNoneNot;
        }

        // Plan names are joined with ", ", so plans A and B read "A, B".
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for(SharedPlanItem item  : model.getSelectedPlans()) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            sb.append(item.getName());
        }
        return sb.toString();
    }

    @Override
    @NotNull
    public Bubble myClone() {
        PlanBubble bubble = new PlanBubble(fieldId, fieldLabel);
        // The constructor's any state is overwritten by the cloned model; the all flag and the
        // edit view are not carried over.
        bubble.model = (PlanBubbleModel) model.myClone();
        return bubble;
    }

    
    @Override
    protected boolean isNegative() {
        // A not flag counts only alongside a concrete selection, because none is already encoded
        // as a negative "*" in getLuceneQueryPart.
        if (model.isNot() && !model.isAny() && !model.isNone()) {
            return true;
        }
        return false;
    }

    @Override
    @Nullable
    protected SharedWidget getEditWindowContent() {
        // A view is reused only when it was loaded for the current context. While its load is
        // still pending (loadedForContext is null), it is returned without being refocused.
        if (editView != null && editView.loadedForContext != null) {
            if (!ObjectUtils.areEqual(editView.loadedForContext, getContext())) {
                // A context change discards the view, so null is returned here.
                editView = null;
            } else {
                if (editView != null) {
                    editView.searchField.setFocusLater();
                }
            }
        }
        return editView != null ? editView.panel : null;
    }

    @Override
    protected void requestEditWindowContent() {
        // Builds a new view, shows it, and only then starts the asynchronous tree load.
        editView = new EditView();
        popupPanel.setContent(editView.panel);
        editView.loadTree();
    }
    

    
    /**
     * Owns the edit widgets for one load of the plan tree; loadedForContext records the context of
     * the last load that was applied.
     */
    private class EditView {
        @NotNull
        private final SharedPanel     panel;
        @NotNull
        private final OneLineAnyNonePanel anyNoneNotComposite;
        @NotNull
        private final SharedSearchComponent   searchField;
        @NotNull
        private final SharedTreeMultiValueSelector<SharedPlanItem> selector;
        @NotNull
        private final Runnable                selectorListener;
        @NotNull
        private final EnumeratedBubbleFilterPanel<SharedTreeMultiValueSelectorNode<SharedPlanItem>> filterPanel;
        
        @Nullable
        private BubbleQueryContext loadedForContext;
        
        /**
         * Links the shared filter panel to this view: search focus, the all flag, reloading the
         * tree, and a filter that shows only checked nodes.
         */
        private class FilterPanel extends EnumeratedBubbleFilterPanel<SharedTreeMultiValueSelectorNode<SharedPlanItem>> {

            private FilterPanel(@NotNull UiContext context,
                    @NotNull SharedViewer<SharedTreeMultiValueSelectorNode<SharedPlanItem>> viewer) {
                super(context, viewer, context.localization().getString("bubblePanel.planBubble.openPlansFilter"));
            }
            
            @Override
            protected void focusSearchField() {
                EditView.this.searchField.setFocus();
            }

            @Override
            protected void setAllToRequest(boolean all) {
                PlanBubble.this.all = all;
            }

            @Override
            protected void requestItems() {
                EditView.this.loadTree();
            }

            @Override
            @NotNull
            protected SharedViewerFilter<SharedTreeMultiValueSelectorNode<SharedPlanItem>> getFilterForSelectedItems() {
                return new SharedViewerFilter<SharedTreeMultiValueSelectorNode<SharedPlanItem>>() {
                    @Override
                    public boolean select(@NotNull SharedTreeMultiValueSelectorNode<SharedPlanItem> element) {
                        return element.isSelected();
                    }
                };
            }

        }
        
        public EditView() {
            panel = PlanBubble.this.context.create().composite().verticalPanel().verticalAlignment().middle()
                    .setStylePrimaryName("cydevia-BubblePanel-EditPanel-composite");
            anyNoneNotComposite = new OneLineAnyNonePanel(PlanBubble.this.context);
            searchField = PlanBubble.this.context.create().input().search().setStylePrimaryName("cydevia-BubblePanel-EditPanel-Search").setFocusLater();
            selector = PlanBubble.this.context.create().tree().multiValueSelector();
            // Copies the tree's checked plans into the model, which fires the model listener.
            // updateSelector then detaches this listener so the change does not loop back.
            selectorListener = new Runnable() {
                @Override
                public void run() {
                    model.setSelectedPlans(selector.getSelected());
                }
            };
            filterPanel = new FilterPanel(PlanBubble.this.context, selector);
            init();
        }

        /**
         * The any/none panel is connected to the model before it is added, and the model listener
         * is registered last, once every widget exists.
         */
        private void init() {
            anyNoneNotComposite.connectToModel(model);
            panel.add(anyNoneNotComposite.getUiProxy(context));
            initTree();
            panel.add(createBottomPanel());
            addModelListener();
        }

        private void initTree() {
            panel.add(searchField);
            selector.ensureDebugId("cydevia-EnumeratedBubble-selector");
            panel.add(selector);
            connectFilterToSelector();
            selector.setListener(selectorListener);
            filterPanel.toggleDefault();
            panel.add(filterPanel.getWidget());            
        }

        private void connectFilterToSelector() {
            searchField.registerViewer(selector);
            selector.addFilter(new SharedViewerFilter<SharedTreeMultiValueSelectorNode<SharedPlanItem>>() {
                @Override
                public boolean select(@NotNull SharedTreeMultiValueSelectorNode<SharedPlanItem> element) {
                    SharedPlanItem plan = element.getElement();
                    String filter = searchField.getValue();
                    // A node stays visible when the search text matches either its rendered label
                    // or its plan id, so typing an id finds a plan whose label does not contain
                    // it.
                    if (!StringUtils.matchesFilter(plan.getLabelBasedOnProjectToBeRendered(), filter) && !StringUtils.matchesFilter(plan.getReference().id(), filter))  {
                        return false;
                    }
                    return true;
                }
            });
        }

        private void addModelListener() {
            model.addListener(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    // Every model change re-checks the tree, refreshes the bubble label and
                    // triggers a search.
                    updateSelector();
                    updateLabel();
                    triggerSearch();                                         
                }
            });
        }
        
        private void updateSelector() {
            try {
                // The listener is detached while checks are set from the model, and the finally
                // block re-attaches it even if the visit throws.
                selector.setListener(null);
                selector.accept(new TreeVisitor<SharedTreeMultiValueSelectorNode<SharedPlanItem>>() {
                    @Override
                    public boolean visit(@NotNull SharedTreeMultiValueSelectorNode<SharedPlanItem> node) {
                        node.setSelected(model.isSelected(node.getElement()));
                        return true;
                    }
                });
            } finally {
                selector.setListener(selectorListener);
            }
        }

        public void loadTree() {
            final BubbleQueryContext requestedForContext = getContext();
            if (requestedForContext == null) {
                // A load needs a query context, so a missing one stops here with an exception.
                throw new NullPointerException("requestedForContext is null");
            }
            context.service().universalService().initialize(new PlanBubbleTree(requestedForContext, all), new RPCWidgetCallback<PlanBubbleTree>(null, this.filterPanel.asRpcAwareWidget(), false) {
                @Override
                public void callback(PlanBubbleTree result) {
                    // Stale responses are dropped: if the context changed while the request was
                    // pending, the result is ignored and loadedForContext keeps its old value.
                    if (!ObjectUtils.areEqual(requestedForContext, getContext())) {
                        return;
                    }
                    loadedForContext = requestedForContext;
                    createTreeNodes(result);
                }
            });           
        }
        
        private void createTreeNodes(@NotNull PlanBubbleTree result) {
            try {
                selector.setListener(null);
                // The tree is rebuilt from the result, model-selected plans missing from it are
                // added back, and then the filters are applied, all with the listener detached.
                selector.clear();
                result.addTo(selector, model);
                addMissingSelectedPlans();
                selector.filter();
            } finally {
                selector.setListener(selectorListener);
            }
        }

        private void addMissingSelectedPlans() {
            // Plans are compared with SharedPlanItem equality, so a selected plan absent from the
            // loaded tree gets its own node and stays visible and checked.
            StrictHashSet<SharedPlanItem> selected = new StrictHashSet<SharedPlanItem>(selector.getSelected());
            ImmutableStrictList<SharedPlanItem> modelSelected = model.getSelectedPlans();
            for(SharedPlanItem item : modelSelected) {
                if (!selected.contains(item)) {
                    new PlanBubbleTreeNode(item).addToSelector(selector, model);
                }
            }            
        }
    }

    public void setFilterToPlans(@NotNull IterableWithSize<SharedPlanItem> plans) {
        // Replaces the selection with the given plans and clears the not flag, so the bubble
        // filters to exactly these plans.
        model.setSelectedPlans(plans);
        model.not(false);
    }
}
