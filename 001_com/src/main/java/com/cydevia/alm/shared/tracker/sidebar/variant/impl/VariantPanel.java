/*
 * Drives the variants sidebar of a tree tracker in two modes: with no variant chosen it fetches a
 * VariantsSelectionWidget over RPC into its content panel, and once one is picked it shows a
 * VariantPanelWidget and decorates tracker rows through VariantDecorationFactory. setParameters
 * reacts to navigation by closing the panel, reselecting the variant named in the URL or going
 * back to the list, and getParameters writes the choice back. Include and exclude record link
 * changes in the model's VariantDetails, and doSave persists them in one request. getUiProxy must
 * run before any load or selection, since it creates the context and content panel those steps
 * use.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl;

import com.google.gwt.core.shared.GWT;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.tracker.decorators.Decoration;
import com.cydevia.alm.shared.tracker.decorators.DecoratorReference;
import com.cydevia.alm.shared.tracker.sidebar.AbstractSidebarPanel;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelContext;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelHeader;
import com.cydevia.alm.shared.tracker.sidebar.variant.impl.problems.VariantProblemsModel;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.ExtParameterSorting;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.util.IJSCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VariantPanel extends AbstractSidebarPanel {
    
    /**
     * The secondary sorting parameter used when the tracker is sorted for the Variants panel
     */
    @NotNull
    public static final String SORTING_PARAM2 = "outlineNumber"; //$NON-NLS-1$
    
    /**
     * The complete sorting statement for the variant selected in variants panel
     */
    @NotNull
    public static final String DEFAULT_SORTING = VariantConstants.SORT_BY_OUTLINENUMBER ? 
                                          (SORTING_PARAM2 + " " + VariantConstants.VARIATION_TYPE )  //$NON-NLS-1$ //$NON-NLS-2$
                                          : (VariantConstants.VARIATION_TYPE + " " + SORTING_PARAM2);//$NON-NLS-1$
    
    /**
     * Written as the "tree_depth" parameter on every getParameters call, as the string "10".
     */
    private static final int TREE_DEPTH = 10;    
    
    /**
     * Page path the tracker must show while variants are listed; refreshPath swaps the current
     * page path for this one in the URL hash.
     */
    @NotNull
    private static final String SUB_PATH = "workitems/" + VariantConstants.FEATURE;
    
    /**
     * Created once with this panel and handed both to the decoration factory and to every
     * VariantPanelWidget built in selectVariant.
     */
    @NotNull
    private VariantPanelWidget.VariantPanelWidgetCallback buttonsCallback = new VariantPanelWidgetCallbackImpl(this);
    
    /**
     * Replaced by initialize(), so going back to the selection list drops the earlier model
     * together with its details and pending changes.
     */
    private VariantModel variantModel;

    /**
     * Last selection widget returned by the server; null before the first load completes and again
     * while refresh reloads it.
     */
    private VariantsSelectionWidget variantSelection;

    @NotNull
    private SidebarPanelContext panelContext;

    private VariantPanelWidget panelWidget;
    
    /**
     * Tracker selection captured by update(); while it is null, updatePanelWidget skips the data
     * load and only updates the widget.
     */
    @Nullable
    private Set<String> selectedUris;
    
    private VariantDecorationFactory decorationFactory;

    private SharedDockLayoutPanel mainPanel;

    private SharedRpcAwarePanel rpcPanel;

    /**
     * Null means selection mode: isVariantSelection, hasDecoration, getParameters and refresh all
     * branch on it.
     */
    private VariantTitle variant;

    /**
     * Set through setParametersChangedCallback and called without a null check at the end of
     * selectVariant, so it must be set before any variant is chosen.
     */
    private IJSCallback parametersChangedCallback;

    /**
     * Copy of the last set reported through instancesSelected; used to skip repeated identical
     * events and to seed the problems model of a newly selected variant.
     */
    private Set<String> lastSelectedUris;
    
    public VariantPanel(@NotNull SidebarPanelContext panelContext) {
        this.panelContext = panelContext;
        initialize();
    }
    
    /**
     * Builds a fresh model and decoration factory; called by the constructor and each time
     * setParameters goes back to the selection list, so no state of a previous variant survives.
     * The model's callback forwards decoration changes for specific URIs to the sidebar.
     */
    public void initialize() {
        variantModel = new VariantModel(panelContext, new VariantModel.VariantModelCallback() {
            
            @Override
            public void decorationChanged(@NotNull Set<String> uris) {
                fireDecorationChanged(uris);
            }
        }, this);
        decorationFactory = new VariantDecorationFactory(variantModel, buttonsCallback, canUseVariantManagement());
    }
    
    /**
     * Read anew on each initialize() and passed to the decoration factory.
     */
    protected boolean canUseVariantManagement() {
        if(GWT.isClient()) {
            return Workbench.getInstance().getInitData().canUseVariantManagement;
        }
        return false; //we don't need it in server code
    }

    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        super.setParameters(context, subPath, parameters);
        if(context == null) {
            return;
        }
        // A DS path in the scope means navigation inside a document and a missing project id means
        // global scope; either closes the panel, as does a document panel context or a tracker not
        // shown as a tree.
        boolean isInDocument = context.getScope().getDSPath() != null;
        boolean isGlobal = context.getScope().getProjectId() == null;
        if(isGlobal || isInDocument || this.panelContext.isDocument() || !this.panelContext.asTracker().isTree()) { //close when navigation on document in project was changed
            close();
        } else {
            String projectId = context.getScope().getProjectId();
            // In selection mode with no variant entry, or with the URL naming the variant already
            // shown, isVariantReload is false, so the panel drops its variant and reloads the
            // selection list from the server.
            if(isVariantReload(parameters)) {
                loadVariantFromId(projectId, parameters);
                this.panelContext.asTracker().refreshTable();
            } else {
                variant = null;
                initialize();
                load(new VariantsSelectionWidget(context.getScope().getProjectId(), panelContext.isTracker(), panelContext.isDocument()));
            }
        }
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        // Sorts by variation type first and outline number second; this order is fixed and does
        // not follow VariantConstants.SORT_BY_OUTLINENUMBER as DEFAULT_SORTING does.
        Map<String, IExtendedParameter> extendedParameters = new HashMap<String, IExtendedParameter>();
        ExtParameterSorting sorting = new ExtParameterSorting();
        List<ExtParameterSorting.ColumnInfo> columns = new ArrayList<ExtParameterSorting.ColumnInfo>();
        columns.add(new ExtParameterSorting.ColumnInfo(VariantConstants.VARIATION_TYPE, true)); //group by  link roles in the tracker but do not show group of link role        
        columns.add(new ExtParameterSorting.ColumnInfo(SORTING_PARAM2, true));//sort by outline number
        sorting.setColumns(columns);
        extendedParameters.put("sorting", sorting);
        return extendedParameters;
    }
       
    /**
     * This method adds additional parameters to parameter map 
     * @param parameters 
     */
    private void addMoreParameters(@NotNull Map<String, String> parameters) {
        // Both entries are added whether or not a variant is selected.
        parameters.put("tree_depth", String.valueOf(TREE_DEPTH));
        parameters.put("link_role", VariantConstants.FEATURE_MODEL_LINK_TYPE);
    }
    
    private boolean isVariantReload(@NotNull Map<String, String> parameters) {
        // Since && binds tighter than ||, this reads: in selection mode any "variant" key means a
        // reload; with a variant shown, a reload is needed when the URL's id differs. Example:
        // variant A shown and URL naming B gives true, URL naming A gives false.
        if(isVariantSelection() && parameters.containsKey(VariantConstants.VARIANT) ||
           (!isVariantSelection() && !StringUtils.areEqual(variant.getVariant().id(), parameters.get(VariantConstants.VARIANT)))) { //NOPMD
            return true;    
        }
        return false;
    }
    
    private void loadVariantFromId(@NotNull String projectId, @NotNull Map<String, String> parameters) {
        String variantId = parameters.get(VariantConstants.VARIANT);
        String variantProjectId = parameters.get("variantProjectId");
        // A missing or blank id selects nothing; the variant's project falls back to the scope's
        // project when the URL has no "variantProjectId".
        if(variantId != null && !StringUtils.isEmptyTrimmed(variantId)) {
            selectVariant( new VariantTitle(new WorkItemReference(variantProjectId != null ? variantProjectId : projectId, variantId, null, null)));
        }
    }

    /**
     * Selects the given variant and shows the panel widget for it
     * @param variant 
     */
    private void selectVariant(@NotNull VariantTitle variant) {
       this.variant = variant;
       // Selecting in the model yields this variant's problems model, which is seeded with the
       // last tracker selection; that set may still be null if no selection event has arrived.
       VariantProblemsModel problemsModel = variantModel.selectVariant(variant.getVariant());
       problemsModel.setSelectedItems(lastSelectedUris);
       panelWidget = new VariantPanelWidget(buttonsCallback, panelContext.isTracker(), variantModel, variant);
       variantModel.initialize(panelWidget, context);
       panelContext.setInitializedCallbackAndCallback(new ICallback<Void>() {
        @Override
        public void callback(Void arg) {
            resetContent();
        }
       }); // resets the content once the panel context is initialized
       // rpcPanel and context are set by getUiProxy, which must have run before a variant is
       // selected.
       rpcPanel.setContent(panelWidget.getUiProxy(context));
       String title = variant.getTitle();
       // Without a title the variant's data is fetched over RPC and the problems model is
       // initialized in that callback; with one it is initialized right away.
       if(title == null) {
           initializeVariantTitle();
       } else {
           problemsModel.initialize(title);
           if(variant.isFeatureSelectionKeyConfigured()) {
               variantModel.refreshVariantDescriptionModel();
           }
       }
       // Every row decoration is redrawn because hasDecoration now returns true.
       fireAllDecorationsChanged();
       this.parametersChangedCallback.callBack(); //notify that the parameters have changed
    }
    
    @Override
    public int getMaxDecorationActionsCount() {
        return 3; //include, exclude, reset
    }

    @Override
    public boolean hasDecoration() {
       return !isVariantSelection(); 
    }

    @Override
    public Decoration getDecoration(@NotNull String uri, @Nullable DecoratorReference reference) {
        // Decorations depend only on the URI; the decorator reference is not used.
        return decorationFactory.getDecoration(uri);
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // Built once; the context given on the first call is kept for all later RPCs and widget
        // creation, and contexts passed later are ignored.
        if (mainPanel == null) {
            this.context = context;
            mainPanel = context.create().composite().dockLayoutPanel().setStylePrimaryName("cydevia-PlanningSidebar-main");
            // The header takes a 42-unit strip at the top; the RPC-aware panel below holds either
            // the selection list or the variant widget and is bound to the RPC callbacks of this
            // class.
            mainPanel.addNorth(createHeaderPanel(), 42d);
            rpcPanel = context.create().composite().rpcAwarePanel().setStylePrimaryName("cydevia-variants-contentPanel");
            mainPanel.setCenter(rpcPanel);
        }
        return mainPanel;
    }

    @NotNull
    private SharedWidget<?> createHeaderPanel() {
        SidebarPanelHeader header = new SidebarPanelHeader(
                context.localization().getString("variants.sidebar.title"),
                getHeaderIcon(), 
                true, 
                new SidebarPanelHeader.SidebarPanelHeaderCallback() {
                    
                    @Override
                    public void refresh() {
                        VariantPanel.this.refresh();
                    }
                    
                    @Override
                    public void close() {
                        VariantPanel.this.close();
                    }
                });
        return header.getUiProxy(context);
    }
    
    private String getHeaderIcon() {
        return "/cydevia/ria/images/sidebars/variantsSidebarIcon.png"; //$NON-NLS-1$
    }
    
    protected void refresh() {
        // cloneForRefresh gives a new request for the same selection; variantSelection stays null
        // until the server answers, so a second refresh in the meantime returns early.
        if (isVariantSelection()) {
            if(variantSelection == null) {
                return;
            }
            VariantsSelectionWidget request = variantSelection.cloneForRefresh();
            variantSelection = null;
            load(request);
        } else {
            // Cancelling the discard prompt keeps both the pending edits and the shown data.
            if (areThereUnsavedChanges() && !context.browserProxy().confirm(context.localization().getString("form.message.discardChanges"))) { //$NON-NLS-1$
                return;
            }
            // Resets the model's data, redraws all row decorations and fetches the variant's title
            // and configuration again.
            variantModel.resetContent();
            fireAllDecorationsChanged();
            initializeVariantTitle(); //refresh variant data after refresh of panel
        }
    }

    private void load(@NotNull VariantsSelectionWidget request) {
        // On success the selection widget fills the content panel, and picking a variant in it
        // calls selectVariant.
        final RPCWidgetCallback<VariantsSelectionWidget> callback = new RPCWidgetCallback<VariantsSelectionWidget>(null, rpcPanel, false) {
            @Override
            public void callback(VariantsSelectionWidget result) {
                variantSelection = result;
                rpcPanel.setContent(variantSelection.getUiProxy(context));
                variantSelection.setListener(new VariantSidebarListener() {
                   @Override
                   public void selectedVariantChanged(@NotNull  VariantTitle variant) {
                      selectVariant(variant);
                   }
                });
                // With variants available, moves the tracker to the feature page or refreshes its
                // table parameters.
                refreshPath();
            }
        };
        context.service().universalService().initialize(request, callback);
    }

    private boolean isVariantSelection() {
        if(variant == null) {
            return true;
        }
        return false;
    }
    
    protected void refreshPath() {
        // Every occurrence of the current page path in the URL hash is replaced by SUB_PATH, since
        // String.replace is not limited to the first; when the page already is SUB_PATH only the
        // table parameters are updated.
        if (variantSelection != null && variantSelection.hasVariants()) {
            String pagePath = NavigationControler.getInstance().getCurrentPage().getPath();
            if(!pagePath.equals(SUB_PATH)) {
                String newURLHash = NavigationControler.getInstance().getUrlHash().replace(pagePath, SUB_PATH);
                NavigationControler.getInstance().navigate(newURLHash);
            } else if(variantSelection != null) {
                panelContext.asTracker().updateTableParameters();
            }
        }
    }
    
    /**
     * Gets the information from the server about the configuration of the feature selection and initializes the variant data 
     */
    protected void initializeVariantTitle() {
        // The server fills in the title and configuration of the current variant; changeHeight
        // then shrinks the title area if a feature selection key is configured. Needs variant and
        // panelWidget, which selectVariant sets before any call reaches here.
        final RPCWidgetCallback<VariantTitle> callback = new RPCWidgetCallback<VariantTitle>(null, rpcPanel, false) {
             @Override
             public void callback(VariantTitle result) {
                 variant.initialize(result);
                 panelWidget.changeHeight();
                 if(result.isFeatureSelectionKeyConfigured()) {
                     variantModel.refreshVariantDescriptionModel();
                     VariantProblemsModel problemsModel = variantModel.getProblemsModel();
                     String title = result.getTitle();
                     if(problemsModel != null && title != null && result.isFeatureSelectionKeyConfigured()) {
                         problemsModel.initialize(title);            
                     }
                 }
             }   
        };
        context.service().universalService().initialize(variant, callback);
    }
    
    protected void reloadSidebar() {
        instancesUpdated(Collections.EMPTY_SET);
    }
    
    /**
     * Does the inclusion of the work item 
     * @param uris The uris of work items that should be included in the currently selected variant
     */
    void doInclude(@NotNull final Set<String> uris) {
        // The details check here matters: changeLinkType returns without calling back when details
        // are missing, which would leave the progress indicator showing.
        doWithProgress(new RunnableWithCallback() {
            @Override
            public void run(@NotNull final IRunnableCallback callback) {
                VariantDetails variantDetails = variantModel.getDetails();
                if (variantDetails == null) {
                    callback.done();
                    return;
                }
                // Items already included go back to NONE; all others become INCLUDED.
                changeLinkType(uris, VariantLinkType.INCLUDED, new ChangeCallback() {
                    @Override
                    public void callback() {
                        callback.done();
                    }
                });
            }
        });
    }
        
    /**
     * Does the exclusion of the work item 
     * @param uris The uris of work items that should be excluded from the currently selected variant
     */
    void doExclude(@NotNull final Set<String> uris) {
        doWithProgress(new RunnableWithCallback() {
            @Override
            public void run(@NotNull final IRunnableCallback callback) {
                VariantDetails variantDetails = variantModel.getDetails();
                if (variantDetails == null) {
                    callback.done();
                    return;
                }
                // Items already excluded go back to NONE; all others become EXCLUDED.
                changeLinkType(uris, VariantLinkType.EXCLUDED, new ChangeCallback() {
                    @Override
                    public void callback() {
                        callback.done();
                    }
                });
            }
        });
    }

    /**
     * Does the saving of all changes from variant details to server.
     */
    void doSave() {
        doSaveImpl();
    }
    
    private void doSaveImpl() {
        // Nothing is sent when no variant is selected or no details are loaded.
        final VariantDetails oldDetails = variantModel.getDetails();
        final WorkItemReference ref = variantModel.getVariantReference();
        if(ref == null || oldDetails == null) {
            return;
        }
        // Only the pending link changes from the details go into the request, together with the
        // variant reference and the current project id.
        final Map<String, VariantLinkType> dataForSave = oldDetails.getDataForSave();
        final VariantSaveRequest saveRequest = createSaveRequest(ref, dataForSave);
        
        final RPCExtendedCallback<VariantSaveRequest> callback =  new RPCExtendedCallback<VariantSaveRequest>(null, rpcPanel, false) {

            @Override
            public void callback(VariantSaveRequest result) {
                // After a successful persist, resetContent reloads the details and re-evaluates
                // the save button through updatePanelWidget.
                resetContent();
                variantModel.refreshVariantDescriptionModel(); //initialize context for the feature selection
            }

            @Override
            public boolean handleError(Throwable caught) {
                return super.handleError(caught);
            }
        };
        this.context.service().universalService().persist(saveRequest, callback );
    }

    @NotNull
    protected VariantSaveRequest createSaveRequest(@NotNull final WorkItemReference ref, @NotNull final Map<String, VariantLinkType> dataForSave) {
        // The project id passed is the UI context's current project, not the project of the
        // variant reference.
        return new VariantSaveRequest(ref, dataForSave, context.currentProjectId());
    }
        
    /**
    * Closes the variant, sets all data to their default values
    */
    void doClose() {
        // Acts only when callback.closed() returns true. Afterwards the panel is in selection mode
        // again: hasDecoration is false, getParameters emits no variant keys and the content panel
        // is empty.
        if(callback.closed()) {
            fireAllDecorationsChanged();
            variant = null;
            rpcPanel.setContent(null);
            VariantProblemsModel problems = variantModel.getProblemsModel();
            if(problems != null) {
                problems.closeDialogs();
            }
        } 
    }
    
    /**
     * Changes the link between the work item and the selected variant to the specified value
     * @param uris The uris of WorkItems whose linkTypes should be changed
     * @param linkType The new link type between workitem(s) and the variant. If the linkType is already set to that variant it is set to NONE
     * @param callback The callback called when the change is done
     */
    protected void changeLinkType(Set<String> uris, VariantLinkType linkType, ChangeCallback callback) {
        final VariantDetails details = variantModel.getDetails();
        // Returns without calling callback, so callers must check details themselves, as doInclude
        // and doExclude do.
        if (details == null) {
            return;
        }
        for (String uri : uris) {
            VariantLinkType originalLinkType = details.getCurrentVariantLinkType(uri);
            // Example: EXCLUDED requested on an INCLUDED item sets EXCLUDED, not NONE; only a
            // match with the current type resets to NONE.
            details.setChangeInLinks(uri, originalLinkType == linkType ? VariantLinkType.NONE : linkType);
        } 
        updatePanelWidget();
        fireDecorationChanged(uris);        
        callback.callback();
    }
    
    protected void updatePanelWidget() {
        if (panelWidget == null) {
            //panel was already closed
            return;
        }
        final VariantDataLoader dataLoader = variantModel.getDataLoader();
        // With no selection, loader or variant there is nothing to load, so only the save button
        // state is re-evaluated.
        if (selectedUris == null || dataLoader == null  || variant == null) {
            panelWidget.update();
            return;
        }
        Set<String> uris = new HashSet<String>(selectedUris);
        // The loader gets a copy of the selection set; the widget is updated when the load
        // finishes, unless it was dropped meanwhile.
        dataLoader.load(variant.getVariant(), uris, true, false, new ICallback<Set<String>>() {            
            @Override
            public void callback(Set<String> result) {
                if(panelWidget == null) {
                    return;
                }
                panelWidget.update();
            }
        });
    }
    
    public void resetContent() {
        variantModel.resetContent();
        update();
    }
    
    private void update() {
        // Takes the current tracker selection from the panel context, then refreshes the widget
        // and every row decoration.
        selectedUris = panelContext.getSelectedUris();
        updatePanelWidget();
        fireAllDecorationsChanged();
    }
    
    @Override
    public void instancesSelected(@NotNull Set<String> uris) {
        // Repeated events with an equal set are ignored; the stored copy does not share the
        // caller's set.
        if (lastSelectedUris != null && lastSelectedUris.equals(uris)) {
            return;
        }
        lastSelectedUris = new HashSet<String>(uris);
        VariantProblemsModel problemsModel = variantModel.getProblemsModel();
        if (problemsModel != null) {
            problemsModel.setSelectedItems(uris);
        }
    }
    
    @Override
    public void instancesCreated(@NotNull Set<String> uris) {
        // New items are loaded into the variant data, then the widget and all decorations are
        // refreshed; nothing happens without a selected variant or a loader.
        if (uris.isEmpty()) {
            return;
        }
        WorkItemReference variantReference = variantModel.getVariantReference();
        VariantDataLoader dataLoader = variantModel.getDataLoader();
        if (variantReference == null || dataLoader == null) {
            return;
        }
        dataLoader.load(variantReference, uris, false, false, new ICallback<Set<String>>() {
            @Override
            public void callback(Set<String> arg) {
                updatePanelWidget();
                fireAllDecorationsChanged();
            }
        });
    }
    
    @Override
    public void instancesUpdated(@NotNull Set<String> uris) {
        if (uris.isEmpty()) {
            return;
        }
        WorkItemReference variantReference = variantModel.getVariantReference();
        VariantDataLoader dataLoader = variantModel.getDataLoader();
        if (variantReference == null || dataLoader == null) {
            return;
        }
        VariantDetails details = variantModel.getDetails();
        if (details != null) {
            // Forgets the items' original data before reloading them; unlike instancesCreated, no
            // decorations are fired afterwards.
            details.forgetOriginalData(uris);
        }
        dataLoader.load(variantReference, uris, false, false, new ICallback<Set<String>>() {
            @Override
            public void callback(Set<String> arg) {
                updatePanelWidget();
            }
        });
    }
    
    @Override
    public void instancesDeleted(@NotNull Set<String> uris) {
        final VariantDetails details = variantModel.getDetails();
        if (uris.isEmpty() || details == null) {
            return;
        }
        for (String uri : uris) {
            // Deleted items are removed from the details before the widget is updated; decorations
            // are not refreshed here.
            details.remove(uri);
        }
        updatePanelWidget();
    }
    
    @Override
    public void instancesDropped(@NotNull List<String> uris, @Nullable HtmlNode target) {
        // Dropping work items onto this panel is not supported; every call throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean areThereUnsavedChanges() {
        VariantDetails details = variantModel.getDetails();
        // Without loaded details there are no unsaved changes.
        if (details != null && details.hasChanges()) {
            return true;
        }
        return false;
    }
    
    @Override
    public void clearUnsavedChanges() {
        VariantDetails details = variantModel.getDetails();
        if (details != null) {
            details.clearUnsavedChanges();
        }
    }

    @Override
    public void close() {
        doClose();
    }

    // Callback invoked when the link changes of work items are done
    public interface ChangeCallback {
        void callback();
    }

    /**
     * done() hides the progress overlay opened by doWithProgress.
     */
    private interface IRunnableCallback {
        void done();
    }

    @NotNull
    public VariantModel getVariantModel() {
        return variantModel;
    }

    private void doWithProgress(@NotNull RunnableWithCallback runnable) {
        // The overlay is the widget's RPC-aware container, absent before a variant widget exists.
        // The work runs in a 100 ms browser timeout after the overlay is shown, and the overlay is
        // hidden only when the runnable calls done(), so every runnable must call it on every
        // path.
        final SharedRpcAwarePanel progressWidget = (panelWidget != null ? panelWidget.getProgressWidget() : null);
        if (progressWidget != null) {
            progressWidget.showProgress();
        }
        context.browserProxy().scheduleTimeout(100, new Runnable() {
            @Override
            public void run() {
                runnable.run(new IRunnableCallback() {
                    @Override
                    public void done() {
                        if (progressWidget != null) {
                            progressWidget.hideProgress();
                        }
                    }
                });
            }
        });
    }

    /**
     * Work run by doWithProgress; it receives the callback that ends the progress display.
     */
    private interface RunnableWithCallback {
        void run(@NotNull IRunnableCallback callback);
    }

    @Override
    public void setParametersChangedCallback(IJSCallback callback) {
        this.parametersChangedCallback = callback;
    }
    
    @Override
    @NotNull
    public Map<String, String> getParameters() {
        // LinkedHashMap keeps the order variant, variantProjectId, tree_depth, link_role; in
        // selection mode only the last two appear, e.g. tree_depth "10".
        LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
        if(variant != null) {
            parameters.put(VariantConstants.VARIANT, variant.getVariant().id());
            parameters.put("variantProjectId", variant.getVariant().projectId());
        }
        addMoreParameters(parameters); //should be always added
        return parameters;
    }

    @Nullable
    public VariantTitle getVariantTitle() {
        // Null while the selection list is shown.
        return variant;
    }
}
