/*
 * Hosts one sidebar panel at a time inside a GWT container and routes events between the
 * surrounding page and that panel. The panel is picked by the "sidebar" value of the navigation
 * parameters: setParameters, selectPanel and messages on the showSidebar topic all go through
 * showOrUpdateSidebar, which creates a new panel from the registry when the id changes and
 * otherwise just forwards the parameters. State held here, namely the current selection, the
 * decoration listeners and the parameters-changed callback, is replayed onto each new panel so a
 * switch does not lose it. Selection, update and drop events, decorations and unsaved-change
 * checks go to the current panel and fall back to neutral results when none is shown.
 */
package com.cydevia.alm.tracker.web.js.internal.sidebar;

import com.google.gwt.user.client.ui.SimplePanel;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.tracker.decorators.Decoration;
import com.cydevia.alm.shared.tracker.decorators.Decorator;
import com.cydevia.alm.shared.tracker.decorators.DecoratorReference;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanel;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelContext;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelRegistry;
import com.cydevia.alm.shared.tracker.sidebar.prioritization.impl.PrioritizationPanel;
import com.cydevia.alm.shared.tracker.sidebar.variant.impl.VariantConstants;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.treetable.RowData;
import com.cydevia.portal.js.navigation.INavigationAwareWidget;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.navigation.ExtParameterColumns;
import com.cydevia.portal.shared.navigation.ExtParameterSorting;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLJsGwtWidget;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTableRow;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SidebarPanelBridge extends HTMLJsContainerWidget implements INavigationAwareWidget {

    /**
     * Implemented by the page; selectPanel calls it only when the approvals panel is selected.
     */
    public interface SidebarDataCallback {

        void loadData();
    }

    public static final String SHOW_SIDEBAR_TOPIC = "showSidebar";
    public static final String PANEL_STYLE = "cydevia-SidebarPanel";

    /**
     * Wraps the constructor's callback and is handed to every panel this bridge creates.
     */
    private SidebarCallback callback;
    private SidebarDataCallback dataCallback;

    private SidebarPanel sidebarPanel;
    private ClientWidget<?> uiProxy;

    @NotNull
    private final SimplePanel gwtContainer;
    @NotNull
    private final HTMLJsGwtWidget container;

    /**
     * Set together with sidebarPanel and cleared together with it in closed, so a non-null id
     * means a panel is shown.
     */
    private String sidebarId;

    /**
     * Kept so that panels created later also receive every listener added through
     * addDecorationListener.
     */
    private final List<Decorator.DecorationListener> listeners = new ArrayList<Decorator.DecorationListener>();

    /**
     * Last selection, already filtered to work item URIs, replayed onto each newly created panel;
     * empty until instancesSelected runs.
     */
    private Set<String> selectedUris = Collections.<String> emptySet();

    private IJSCallback parametersChangedCallback;

    @NotNull
    private final SidebarPanelContext context;

    /**
     * Created on first use and then shared by every row that needs a placeholder decoration.
     */
    private Decoration blankDecoration;
    private JSClientMessageHandler.ISubscriber<Map<String, String>> subscriber;
    private PortalSiteContext siteContext;
    private String subPath;

    public SidebarPanelBridge(@NotNull final SidebarCallback sidebarCallback, @NotNull SidebarPanelContext context) {
        this.context = context;
        this.callback = new SidebarCallback() {

            @Override
            public void filtered(String query) {
                sidebarCallback.filtered(query);
            }

            @Override
            public boolean closed() {
                // If the panel keeps its unsaved changes, closing is aborted and false returned.
                // Otherwise the id is cleared before the panel is removed, so the
                // parameters-changed callback already sees getParameters without a sidebar entry.
                if (checkDiscardChanges()) {
                    sidebarId = null;
                    setSidebar(null);
                    if (parametersChangedCallback != null) {
                        parametersChangedCallback.callBack();
                    }
                    sidebarCallback.closed();
                    return true;
                }
                return false;
            }

            @Override
            public void opened() {
                sidebarCallback.opened();
            }
        };
        // The panel widget sits in a GWT SimplePanel wrapped as an HTML child, and both layers
        // carry PANEL_STYLE.
        gwtContainer = new SimplePanel();
        gwtContainer.setStylePrimaryName(PANEL_STYLE);
        container = new HTMLJsGwtWidget(gwtContainer);
        container.setCssClass(PANEL_STYLE);
        registerChild(container);
    }

    /**
     * Does nothing while the current panel keeps its unsaved changes. Otherwise the id is merged
     * into the current parameters, so the old panel's parameters also reach the new one, the page
     * is told the parameters changed, and selecting approvals also runs the data callback.
     */
    public void selectPanel(@NotNull String id) {
        if (checkDiscardChanges()) {
            Map<String, String> parameters = getParameters();
            parameters.put("sidebar", id);
            showOrUpdateSidebar(parameters);
            parametersChangedCallback.callBack();
            if ("approvals".equals(id) && dataCallback != null) {
                dataCallback.loadData();
            }
        }
    }

    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        // Context and sub path are stored so panels created later by selectPanel or a message get
        // the same values.
        this.siteContext = context;
        this.subPath = subPath;
        showOrUpdateSidebar(parameters);
    }

    private void showOrUpdateSidebar(@Nullable Map<String, String> parameters) {
        // Null counts as no parameters, which makes the new id null.
        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }
        String newSidebarId = parameters.get("sidebar");
        // Example: shown id "prioritization", new id "variants", so a new panel is created; the
        // same id only forwards the parameters. If the registry gives no panel for the new id, the
        // current panel and id stay as they are.
        if (!JSSharedUtil.areEqual(this.sidebarId, newSidebarId)) {
            SidebarPanel newSidebarPanel = SidebarPanelRegistry.getInstance().createPanel(newSidebarId, this.getContext());
            if (newSidebarPanel != null) {
                this.sidebarId = newSidebarId;
                // The panel is installed first, then gets the callbacks, the stored selection and
                // the listeners, and only then its parameters, after which opened is reported.
                setSidebar(newSidebarPanel);
                sidebarPanel.setCallback(callback);
                sidebarPanel.setParametersChangedCallback(parametersChangedCallback);
                sidebarPanel.instancesSelected(this.selectedUris);
                for (Decorator.DecorationListener listener : this.listeners) {
                    sidebarPanel.addDecorationListener(listener);
                }
                sidebarPanel.setParameters(siteContext, subPath, parameters);
                callback.opened();
            }
        } else {
            if (sidebarPanel != null) {
                sidebarPanel.setParameters(siteContext, subPath, parameters);
            }
        }

    }

    private void setSidebar(@Nullable SidebarPanel newSidebarPanel) {
        this.sidebarPanel = newSidebarPanel;
        if (sidebarPanel != null) {
            // The panel's UI proxy for the client context is cast to ClientWidget so its GWT
            // widget can replace whatever the container held.
            uiProxy = (ClientWidget<?>) sidebarPanel.getUiProxy(ClientUiContext.getInstance());
            gwtContainer.setWidget(uiProxy.getGwtWidget());
        } else {
            uiProxy = null;
            gwtContainer.clear();
        }
    }

    @Override
    public Map<String, String> getParameters() {
        // Insertion order keeps the "sidebar" entry ahead of the panel's own parameters.
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        if (sidebarId != null) {
            parameters.put("sidebar", sidebarId);
            parameters.putAll(sidebarPanel.getParameters());
        }
        return parameters;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        container.render(builder);
    }

    @Override
    public void registered() {
        // Subscribes only once however often registered runs; unregistered drops the subscriber so
        // a later registration subscribes again.
        if (subscriber == null) {
            subscriber = new JSClientMessageHandler.ISubscriber<Map<String, String>>() {

                @Override
                public void message(Map<String, String> parameters) {
                    // A message is applied only if the current panel agrees to discard its unsaved
                    // changes.
                    if (checkDiscardChanges()) {
                        showOrUpdateSidebar(parameters);
                        parametersChangedCallback.callBack();
                    }
                }

            };
            JSClientMessageHandler.getInstance().subscribe(SHOW_SIDEBAR_TOPIC, subscriber);
        }
        super.registered();

    }

    @Override
    public void unregistered() {
        if (subscriber != null) {
            JSClientMessageHandler.getInstance().unsubscribe(SHOW_SIDEBAR_TOPIC, subscriber);
            subscriber = null;
        }
        super.unregistered();
    }

    @Override
    public boolean isVisible() {
        if (sidebarId != null) {
            return true;
        }
        return false;
    }

    public void instancesSelected(@NotNull Set<String> uris) {
        // JSWorkItem filters the URIs down to work item URIs before the selection is stored and
        // forwarded; the update, delete, create and load events below use the same filter.
        uris = JSWorkItem.getWorkItemUris(uris);
        this.selectedUris = uris;
        if (this.sidebarPanel != null) {
            this.sidebarPanel.instancesSelected(uris);
        }
    }

    public void instancesUpdated(@NotNull Set<String> uris) {
        uris = JSWorkItem.getWorkItemUris(uris);
        if (sidebarPanel != null) {
            sidebarPanel.instancesUpdated(uris);
        }
    }

    public void instancesDeleted(@NotNull Set<String> uris) {
        uris = JSWorkItem.getWorkItemUris(uris);

        if (sidebarPanel != null) {
            sidebarPanel.instancesDeleted(uris);
        }
    }

    public void instancesCreated(@NotNull Set<String> uris) {
        uris = JSWorkItem.getWorkItemUris(uris);

        if (sidebarPanel != null) {
            sidebarPanel.instancesCreated(uris);
        }
    }

    public void instancesLoaded(@NotNull Set<String> uris) {
        uris = JSWorkItem.getWorkItemUris(uris);

        if (sidebarPanel != null) {
            sidebarPanel.instancesLoaded(uris);
        }
    }

    @NotNull
    public Map<String, Object> instancesMoved(@NotNull List<String> instances, @Nullable String reference) {
        if (sidebarPanel != null) {
            return sidebarPanel.instancesMoved(instances, reference);
        }
        // With no panel an empty map is returned instead of null.
        return new HashMap<String, Object>();

    }

    public void instancesDropped(@NotNull List<String> instances, @Nullable HtmlNode target) {
        if (sidebarPanel != null) {
            sidebarPanel.instancesDropped(instances, target);
        }
    }

    public boolean hasDecoration() {
        if (sidebarPanel != null && sidebarPanel.hasDecoration()) {
            return true;
        }
        return false;
    }

    public int getMaxDecorationActionsCount() {
        return sidebarPanel != null ? sidebarPanel.getMaxDecorationActionsCount() : 0;
    }

    /**
     * Row rules come first: a heading row gets the blank placeholder, or null when a shown panel
     * allows zero decoration actions, and in the prioritization sidebar a child row gets the blank
     * placeholder. Everything else gets the panel's decoration, but only for a work item URI while
     * a panel is shown; otherwise null.
     */
    @Nullable
    public Decoration getDecoration(@NotNull String uri, @Nullable JSTreeTableRow row) {
        if (row != null) {
            if (isHeading(row.getModelNode().getData())) {
                if (sidebarPanel != null) {
                    if (sidebarPanel.getMaxDecorationActionsCount() == 0) {
                        return null;
                    }
                }
                return getBlankDecoration();
            } else if (isPrioritizationSidebar()) {
                if (isChildRow(row)) {
                    return getBlankDecoration();
                }
            }
        }

        DecoratorReference<JSTreeTableRow> reference = row != null ? new DecoratorReference<JSTreeTableRow>(row) : null;

        return sidebarPanel != null && JSWorkItem.isWorkItemUri(uri) ? sidebarPanel.getDecoration(uri, reference) : null;
    }

    private Decoration getBlankDecoration() {
        if (blankDecoration == null) {
            blankDecoration = new Decoration() {

                @Override
                public String getColor() {
                    return null;
                }

                @Override
                public List<Action> getActions() {
                    ArrayList<Action> actions = new ArrayList<Action>();
                    // The single action has id "blank", a blank image and no label, tooltip, class
                    // name or handlers. A new list and action are built on every call; only the
                    // Decoration object is cached.
                    actions.add(new Action() {

                        @Override
                        public boolean isDisabled() {
                            return false;
                        }

                        @Override
                        public boolean isAutoselect() {
                            return false;
                        }

                        @Override
                        public String getTooltip() {
                            return null;
                        }

                        @Override
                        public SharedEventHandler getMouseDownHandler() {
                            return null;
                        }

                        @Override
                        public String getLabel() {
                            return null;
                        }

                        @Override
                        public String getId() {
                            return "blank";
                        }

                        @Override
                        public String getIcon() {
                            return "/cydevia/ria/images/blank.gif";
                        }

                        @Override
                        public SharedEventHandler getClickHandler() {
                            return null;
                        }

                        @Override
                        public String getClassName() {
                            return null;
                        }
                    });
                    return actions;
                }
            };
        }
        return blankDecoration;
    }

    public boolean canBeSelected(@NotNull JSTreeTableRow row) {
        // In the prioritization sidebar only top-level rows can be selected; in any other case
        // every row can.
        if (isPrioritizationSidebar()) {
            return !isChildRow(row);
        }
        return true;
    }

    private boolean isChildRow(@NotNull JSTreeTableRow row) {
        // A row is a child when its model node has both a parent and a grandparent: a node
        // directly under the root has the root as parent but no grandparent, so it is not a child.
        if (row.getModelNode().getParent() != null && row.getModelNode().getParent().getParent() != null) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isHeading(@NotNull Object data) {
        IJSUIObject object = null;
        if (data instanceof RowData) {
            // Only RowData carries the UI object, so any other row data is never a heading.
            object = ((RowData) (data)).object;
        }
        if (object != null && "heading".equalsIgnoreCase(String.valueOf(object.getValue("type")))) {
            return true;
        }
        return false;
    }

    public void addDecorationListener(@NotNull Decorator.DecorationListener listener) {
        listeners.add(listener);
        if (sidebarPanel != null) {
            sidebarPanel.addDecorationListener(listener);
        }
    }

    @Override
    public boolean checkDiscardChanges() {
        // With no panel there is nothing to lose, so true is returned; otherwise the panel's
        // answer decides.
        if (sidebarPanel != null) {
            if (!sidebarPanel.checkDiscardChanges()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean areThereUnsavedChanges() {
        if (sidebarPanel != null) {
            if (sidebarPanel.areThereUnsavedChanges()) {
                return true;
            }
        }
        return false;
    }

    public void clearUnsavedChanges() {
        if (sidebarPanel != null) {
            sidebarPanel.clearUnsavedChanges();
        }
    }

    @Override
    public void setParametersChangedCallback(IJSCallback callback) {
        // Stored for panels created later as well as passed to the current one.
        this.parametersChangedCallback = callback;
        if (sidebarPanel != null) {
            sidebarPanel.setParametersChangedCallback(callback);
        }
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameters) {
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        // Only the variants panel supplies extended parameters; any other sidebar, or none,
        // returns null.
        if (isVariantSidebar()) {
            return sidebarPanel.getExtendedParameters();
        }
        return null;
    }

    public void dataLoaded() {
        // Requires a context that supports asOldDocument; DocumentSidebarPanelContextImpl throws
        // UnsupportedOperationException there.
        context.asOldDocument().dataLoaded();
    }

    @NotNull
    public final SidebarPanelContext getContext() {
        return this.context;
    }

    @NotNull
    public String getSidebarId() {
        // Returning an empty string instead of null lets the id checks below compare without a
        // null test.
        return sidebarId != null ? sidebarId : "";
    }

    public void setDataCallback(@NotNull SidebarDataCallback dataCallback) {
        this.dataCallback = dataCallback;
    }

    public boolean isPrioritizationSidebar() {
        return "prioritization".equals(getSidebarId());
    }

    public boolean isVariantSidebar() {
        return "variants".equals(getSidebarId());
    }

    @NotNull
    public List<ExtParameterColumns.ColumnInfo> getForcedTableColumns() {
        List<ExtParameterColumns.ColumnInfo> result = new ArrayList<ExtParameterColumns.ColumnInfo>();
        // The prioritization sidebar forces one column for its prioritization field, using
        // "priority" when the panel names none, and the cast relies on the registry creating a
        // PrioritizationPanel for that id. The variants sidebar forces the variation type and
        // outline number columns, and other sidebars force none.
        if (isPrioritizationSidebar()) {
            PrioritizationPanel prioPanel = (PrioritizationPanel) this.sidebarPanel;
            String prioritizationModeField = prioPanel.getPrioritizationFieldId();
            result.add(new ExtParameterColumns.ColumnInfo(prioritizationModeField != null ? prioritizationModeField : "priority", 120));
        } else if (isVariantSidebar()) {
            result.add(new ExtParameterColumns.ColumnInfo(VariantConstants.VARIATION_TYPE, 150));
            result.add(new ExtParameterColumns.ColumnInfo("outlineNumber", 120));
        }
        return result;
    }

    @NotNull
    public List<ExtParameterSorting.ColumnInfo> getForcedSortingColumns() {
        List<ExtParameterSorting.ColumnInfo> result = new ArrayList<ExtParameterSorting.ColumnInfo>();
        // Same choice as getForcedTableColumns, but the variant columns come in reverse order,
        // outline number first and variation type second.
        if (isPrioritizationSidebar()) {
            PrioritizationPanel prioPanel = (PrioritizationPanel) this.sidebarPanel;
            String prioritizationModeField = prioPanel.getPrioritizationFieldId();
            result.add(new ExtParameterSorting.ColumnInfo(prioritizationModeField != null ? prioritizationModeField : "priority", false));
        } else if (isVariantSidebar()) {
            result.add(new ExtParameterSorting.ColumnInfo("outlineNumber", true));
            result.add(new ExtParameterSorting.ColumnInfo(VariantConstants.VARIATION_TYPE, true));
        }
        return result;
    }

    public boolean loadAllLimitUsed() {
        // False when no panel is shown.
        if (sidebarPanel != null) {
            return sidebarPanel.loadAllLimitUsed();
        } else {
            return false;
        }
    }

    @Nullable
    public PrioritizationPanel getPrioritizationPanel() {
        // The cast relies on the registry creating a PrioritizationPanel for the prioritization
        // id.
        if (isPrioritizationSidebar()) {
            return (PrioritizationPanel) sidebarPanel;
        } else {
            return null;
        }
    }
}
