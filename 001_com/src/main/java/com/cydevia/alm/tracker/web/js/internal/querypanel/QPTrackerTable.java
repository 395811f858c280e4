/*
 * Builds and drives the toolbar row above the tracker's work item table: shortcut icons for
 * creating work items, a create button or create popup, an actions menu, search components, a
 * result row, a tracker card switch and a multi-action button. render writes each cell as HTML
 * with generated ids, and the container getters later find those cells in the document, so render
 * must have run and its HTML must be attached before the icons and create controls can be filled.
 * setScope drives most updates: it reuses or fetches create-work-item data, then rebuilds the
 * create controls, the actions menu and the sidebar selector. A static cache holds the last loaded
 * create data for all instances. Queries built here get a type filter taken from the page path.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelRegistry;
import com.cydevia.alm.tracker.web.internal.shared.JSImportData;
import com.cydevia.alm.tracker.web.js.internal.forms.ImportDialog;
import com.cydevia.alm.tracker.web.js.internal.forms.MessageCreateWorkItem;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemPreview;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkReportDialog;
import com.cydevia.alm.tracker.web.js.internal.sidebar.SidebarPanelBridge;
import com.cydevia.alm.tracker.web.js.internal.trackercards.TrackerCardSwitch;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.alm.ui.shared.tracker.CreateWorkItemData;
import com.cydevia.alm.ui.shared.tracker.DuplicateConfiguration;
import com.cydevia.portal.js.internal.SelectProjectAndTypeDialog;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarPopupButton;
import com.cydevia.reina.web.shared.DynURL;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.IJSRenderer;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * "QP" stands for "query panel".
 */
public class QPTrackerTable extends QPWorkItemPicker {
    /**
     * Shared by all instances and created on first use by css2, so the stylesheet is injected at
     * most once.
     */
    private static CssBundle CSSB;
    protected String shortcutContainerId;
    /**
     * Cached cell for the shortcut icons, found by shortcutContainerId. render resets it to null
     * so the next lookup finds the newly rendered element.
     */
    protected TableCellElement shortcutContainer;
    protected ImportDialog importDialog;
    protected WorkReportDialog workReportDialog;
    private ToolbarPopupButton createButtonPopup;
    protected ToolbarPopupButton actionsButton;

    /**
     * Creates the bundle and injects its styles only on the first call. Later calls return the
     * same resource without injecting again.
     */
    public static final CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * Icon actions registered as children for the current shortcut icons. They are unregistered
     * and cleared before each rebuild so old icons do not stay registered.
     */
    private List<JIconAction> typeIcons = new ArrayList<JIconAction>();
    protected String createButtonContainerId;
    protected TableCellElement createButtonContainer;
    protected ToolbarButton createButton;
    private ContextMenuItem importItem;
    protected ContextMenuItem exportItem;
    protected ContextMenuItem printItem;
    protected ContextMenuItem workReportItem;
    private JIconAction customizeTable;
    protected boolean showPrint;
    private SelectProjectAndTypeDialog selectProjectAndType;
    /**
     * Static, so every panel shares the last loaded data. setScope skips the service call when the
     * cached data belongs to an equal scope.
     */
    protected static CreateWorkItemData createWorkItemData;
    protected final WorkItemDataServiceAsync workItemDataService = (WorkItemDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WorkItemDataService.class));
    protected final ModulesDataServiceAsync modulesDataService = (ModulesDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ModulesDataService.class));
    protected TrackerCardSwitch trackerSwitch;
    private String tabId;
    protected SidebarPanelBridge sidebar;
    private ToolbarPopupButton sidebarSelector;

    /**
     * Creates and registers the child widgets. The create popup starts with an empty item list,
     * which updateCreateMenuAndIcons fills once create data for a project scope is loaded. The
     * plain create button opens the project and type wizard instead.
     */
    public QPTrackerTable(String tabId, boolean showExport, boolean showPrint) {
        super(false);
        this.tabId = tabId;
        useRecalculationHack = true;
        this.showPrint = showPrint;
        createButtonPopup = new ToolbarPopupButton(null, "/cydevia/ria/images/createBtn.png", Localization.getString("definition.create"), new ArrayList(), null);
        registerChild(createButtonPopup);

        createButton = new ToolbarButton(Localization.getString("definition.create"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                showWizard();
            }
        }, false);
        registerChild(createButton);

        createActionButton(showExport, showPrint);
        createSidebarSelector();
        customizeTable = new JIconAction("/cydevia/ria/images/control/customize_qp.gif", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                actionExecuter.executeCustomizeTableAction();
            }

        }, null, Localization.getString("form.query.customizeTable.tooltip"), false);
        registerChild(customizeTable);
        trackerSwitch = new TrackerCardSwitch(tabId, null);
        registerChild(trackerSwitch);
    }

    /**
     * The sidebar is assigned after the delegated constructor has run. Until then, and when null
     * is passed, the sidebar menu items do nothing when clicked.
     */
    public QPTrackerTable(String tabId, boolean showExport, boolean showPrint, SidebarPanelBridge sidebar) {
        this(tabId, showExport, showPrint);
        this.sidebar = sidebar;
    }

    /**
     * Builds a menu item only for each feature that the workbench init data allows; export also
     * needs showExport. Items that are not built stay null, and updateActionsMenu relies on that
     * to leave them out.
     */
    protected void createActionButton(boolean showExport, boolean showPrint) {
        List<IContextMenuItem> items = new ArrayList<IContextMenuItem>();
        if (showExport && Workbench.getInstance().getInitData().canUseExport) {
            exportItem = new ContextMenuItem(Localization.getString("definition.export"), "/cydevia/ria/images/control/export.gif", null, new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    actionExecuter.executeExportAction();
                }
            });
            items.add(exportItem);
        }

        if (Workbench.getInstance().getInitData().canUseImport) {
            importItem = new ContextMenuItem(Localization.getString("form.query.import"), "/cydevia/ria/images/control/import.gif", null, new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    // The import dialog is created and registered on the first click only. Later
                    // clicks reuse the same dialog.
                    if (importDialog == null) {
                        importDialog = new ImportDialog(JSImportData.JSImporter.IMPORT_TYPE_WORKITEMS);
                        registerChild(importDialog);
                    }
                    handleImport();
                }
            });
            items.add(importItem);
        }

        if (showPrint) {
            printItem = new ContextMenuItem(Localization.getString("dialog.print"), "/cydevia/ria/images/control/print.gif", null, new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    actionExecuter.executePrintAction();
                }
            });
            items.add(printItem);
        }

        if (Workbench.getInstance().getInitData().canUseWorkReport) {
            workReportItem = new ContextMenuItem(Localization.getString("dialog.createWorkReport"), "/cydevia/ria/images/control/work_report.gif", null, new IJSEventHandler() {

                @Override
                public void handleEvent(Event event, Node target) {
                    handleCreateWorkReport();
                }
            });
            items.add(workReportItem);
        }
        actionsButton = new ToolbarPopupButton(null, "/cydevia/ria/images/actions/actions.png", Localization.getString("form.query.operations"), items, null);
        registerChild(actionsButton);
    }

    protected void createSidebarSelector() {
        sidebarSelector = new ToolbarPopupButton(null, "/cydevia/ria/images/sidebars/sidebar_selector.png", Localization.getString("richtext.sidebar.switch.tooltip"), null, null);
        registerChild(sidebarSelector);
    }

    /**
     * Rebuilds the sidebar selector menu from every registered panel descriptor that can be
     * displayed for the current scope and tabId. setScope calls it, so the menu follows each scope
     * change; each item selects its panel by descriptor id.
     */
    public void addSidebars() {
        List<IContextMenuItem> menuItems = new ArrayList<IContextMenuItem>();
        List<SidebarPanelRegistry.PanelDescriptor> panelDescriptors = SidebarPanelRegistry.getInstance().getPanelDescriptors();
        for (final SidebarPanelRegistry.PanelDescriptor descriptor : panelDescriptors) {

            if (!descriptor.canBeDisplayed(new ScopeImpl(scope), tabId)) {
                continue;
            }

            ContextMenuItem menuItem = new ContextMenuItem(descriptor.getLabel(), descriptor.getIcon(), descriptor.getLabel(), new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    if (sidebar != null) {
                        sidebar.selectPanel(descriptor.getId());
                    }
                }

            });

            menuItems.add(menuItem);
        }

        sidebarSelector.setItems(menuItems);
    }

    @Override
    protected String getHelpContextId() {
        return "tracker";
    }

    @Override
    protected String getSearchButtonClass() {
        return css().Cell();
    }

    /**
     * Unregisters any earlier dialog first, so at most one wizard is registered at a time. Both
     * finishing and canceling unregister the dialog and clear the field. Finishing also publishes
     * a create message for the chosen project, module path and type.
     */
    protected void showWizard() {
        if (selectProjectAndType != null) {
            unRegisterChild(selectProjectAndType);
        }

        selectProjectAndType = new SelectProjectAndTypeDialog(scope, null, null, true, false, new SelectProjectAndTypeDialog.ICallback() {

            @Override
            public void finished(String projectId, String moduleDSPath, String type, DuplicateConfiguration duplicateConfiguration) {
                selectProjectAndType.close();
                new MessageCreateWorkItem(projectId, moduleDSPath, null, type).publish();
                cleanUp();
            }

            @Override
            public void canceled() {
                cleanUp();
            }

            private void cleanUp() {
                unRegisterChild(selectProjectAndType);
                selectProjectAndType = null;
            }
        });
        registerChild(selectProjectAndType);
        selectProjectAndType.show();
    }

    protected void handleImport() {
        importDialog.show();
    }

    /**
     * Runs as the result of the canCreateWorkReport call. It expects workReportDialog to exist
     * already, which handleCreateWorkReport ensures, and passes the dialog the full query
     * including the type prefix.
     */
    protected void handleWorkReport(boolean canCreate) {
        if (!canCreate) {
            JSSharedUtil.alert(Localization.getString("form.workitem.message.accessDenied"));
            return;
        }
        workReportDialog.getPage().setWorkItemQuery(constructQuery());
        workReportDialog.show();
    }

    /**
     * The scope is stored before the service call, so a response can be checked against the latest
     * scope when it arrives.
     */
    @Override
    public void setScope(IScope newScope) {
        scope = newScope;
        block.setScope(newScope);

        // The cached data records the scope it was loaded for. That scope is compared with the new
        // one to decide whether the cache can be reused.
        final IScope lastScopeForCreateData = (createWorkItemData != null) ? createWorkItemData.scope : null;
        // For example, switching away from a project and back while the cache still holds that
        // project's data redraws at once without a service call.
        if (equalScopes(newScope, lastScopeForCreateData) && createWorkItemData != null) {
            createWorkItemDataLoaded(createWorkItemData);
        } else {
            workItemDataService.getCreateWorkItemData(newScope, new RPCRegisteredCallback<CreateWorkItemData>() {
                @Override
                public void callback(CreateWorkItemData data) {
                    // Ignores responses that arrive after this panel has been removed from its
                    // parents.
                    if (!isRegisteredWithParents()) {
                        return;
                    }
                    // Drops stale responses. If the scope changed again while the request was
                    // pending, the data is neither cached nor rendered.
                    if (newScope.equals(scope)) {
                        createWorkItemData = data;
                        createWorkItemDataLoaded(createWorkItemData);
                    }
                }
            });
        }
        // Runs right away and does not wait for the create data to load, so the menus follow the
        // new scope even while the request is pending.
        updateActionsMenu();
        addSidebars();
    }

    /**
     * Null-safe equality: two nulls are equal, and a null is never equal to a non-null scope.
     */
    private boolean equalScopes(IScope scope1, IScope scope2) {
        return scope1 != null ? scope1.equals(scope2) : scope2 == null;
    }

    /**
     * Rebuilds the actions menu from the items built in createActionButton, adding only those that
     * exist. Export is also subject to showExportAction.
     */
    protected void updateActionsMenu() {
        List<IContextMenuItem> items = new ArrayList<IContextMenuItem>();
        if (exportItem != null && showExportAction()) {
            items.add(exportItem);
        }
        if (importItem != null) {
            items.add(importItem);
        }
        // printItem was built under the same showPrint flag in createActionButton.
        if (showPrint) {
            items.add(printItem);
        }
        if (workReportItem != null) {
            items.add(workReportItem);
        }
        actionsButton.setItems(items);
    }

    /**
     * Hook for subclasses to hide export; by default the export item is shown whenever it was
     * built.
     */
    protected boolean showExportAction() {
        return true;
    }

    /**
     * Takes one of two branches. With a project in the scope, it renders the create popup and
     * rebuilds the type icons and menu. Without a project, it clears the shortcuts and shows the
     * plain create button only if the data allows creating.
     */
    protected void createWorkItemDataLoaded(CreateWorkItemData createWorkItemData) {
        // Also called on cache hits, so it writes the same data back into the static cache.
        QPTrackerTable.createWorkItemData = createWorkItemData;
        if (createWorkItemData.scope.getProjectId() != null) {
            if (getCreateButtonContainer() != null) {
                IHTMLJsBuilder builder = new HTMLBuilder();
                renderCreatePopup(builder);
                getCreateButtonContainer().setInnerHTML(builder.toString());
            }
            // Old icon children must be unregistered before the rebuild, or icons from earlier
            // scopes would stay registered.
            for (JIconAction jIconAction : typeIcons) {
                unRegisterChild(jIconAction);
            }
            typeIcons.clear();
            if (getShortcutContainer() != null) {
                updateCreateMenuAndIcons();
            } else {
                // shortcut container not in the DOM yet, retry later
                JSContext.setJSTimeout(new IJSCallback() {
                    @Override
                    public void callBack() {
                        // The timer callback retries only once. If the panel is gone it does
                        // nothing, and if the container is still missing the icons are not built.
                        if (!isRegisteredWithParents()) {
                            return;
                        }
                        if (getShortcutContainer() != null) {
                            updateCreateMenuAndIcons();
                        }
                    }
                }, 500);
            }
            return;
        } else {
            if (getShortcutContainer() != null) {
                getShortcutContainer().setInnerHTML("");
            }
            if (getCreateButtonContainer() != null) {
                // In this branch, canCreate decides whether the create button and the shortcut
                // cell are shown at all.
                boolean createDisabled = !createWorkItemData.canCreate;

                setCreateButtonVisible(!createDisabled);
                setShortcutsVisible(!createDisabled);
                IHTMLJsBuilder builder = new HTMLBuilder();
                createButton.render(builder);
                getCreateButtonContainer().setInnerHTML(builder.toString());
            }
        }
    }

    /**
     * Builds a one-row table with shortcut icons for at most the first two types that pass
     * renderCreateTypeControls, and adds a popup menu item for every type that passes. For
     * example, with types A, B and C all passing, icons are shown for A and B and the menu lists
     * A, B and C.
     */
    protected void updateCreateMenuAndIcons() {
        if (getShortcutContainer() == null) {
            return;
        }
        int i = 0;
        IHTMLJsBuilder builderIcons = new HTMLBuilder();
        builderIcons.appendTable("0", "0", null, null);
        builderIcons.appendHTML("</tr>");
        List<IContextMenuItem> items = new ArrayList<IContextMenuItem>();
        // False both when no data has been loaded and when the data lists no types.
        boolean hasWorkItemTypes = createWorkItemData != null && !createWorkItemData.workItemTypes.isEmpty();
        if (hasWorkItemTypes) {
            for (final JSEnumOption type : createWorkItemData.workItemTypes) {
                final JSEnumOption typeFinal = type;
                if (renderCreateTypeControls(type)) {
                    // The renderer registered for the type supplies the icon URL and label used by
                    // both the icon and the menu item.
                    IJSRenderer renderer = JSRendererFactory.getInstance().getRenderer(type);
                    String iconUrl = renderer.getIconUrl(type);
                    String label = renderer.getLabel(type);
                    // i counts only the icons actually rendered, so types rejected by
                    // renderCreateTypeControls do not use up one of the two shortcut slots.
                    if (i <= 1) {

                        JIconAction icon = new JIconAction(iconUrl, new IJSEventHandler() {
                            @Override
                            public void handleEvent(Event event, Node target) {
                                createNewWorkitem(typeFinal);
                            }
                        }, css2().Icon(), Localization.getString("administration.simpleQueryPanel.button.createNew") + " " + label, true, createUrlForCreateWI(typeFinal.id));
                        // The static id is built from the type id, giving each type's shortcut
                        // icon a fixed id.
                        icon.setStaticId("create_wi_icon_" + type.id);
                        registerChild(icon);
                        typeIcons.add(icon);
                        builderIcons.appendHTML("<td>");
                        icon.render(builderIcons);

                        // A star icon follows each shortcut icon inside the same cell.
                        JIcon iconStar = new JIcon("/cydevia/ria/images/star.gif", true);
                        iconStar.setCssClass(css2().IconStar());
                        iconStar.render(builderIcons);

                        builderIcons.appendHTML("</td>");
                        i++;
                    }
                    ContextMenuItem menuItem = new ContextMenuItem(label, iconUrl, null, new IJSEventHandler() {

                        @Override
                        public void handleEvent(Event event, Node target) {
                            // The popup is hidden before the create message is published.
                            createButtonPopup.hide();
                            createNewWorkitem(typeFinal);
                        }
                    }, createUrlForCreateWI(typeFinal.id));
                    items.add(menuItem);
                }
            }

        }
        builderIcons.appendHTML("</tr></table>");
        // Replaces the whole content of the shortcut cell. The null check at the top of the method
        // guarantees the cell exists here.
        getShortcutContainer().setInnerHTML(builderIcons.toString());
        createButtonPopup.setItems(items);
        createButtonPopup.setCancelHideWhenMiddleMouse(true);
        // without any creatable type the create button is hidden
        boolean createPopupDisabled = items.isEmpty();
        setCreateButtonVisible(!createPopupDisabled);
        // Shortcut visibility follows whether the data lists any types, not how many passed the
        // filter. If the filter rejects every type, the cell stays visible and holds an empty
        // table.
        setShortcutsVisible(hasWorkItemTypes);
    }

    /**
     * In a module or new module scope, the link starts from the current URL hash. Otherwise it
     * starts from the portal hash for the current navigation context, with "workitem" appended.
     * Either way, the create-mode page parameters for the type are then merged in.
     */
    private String createUrlForCreateWI(String wiType) {
        if (isModule() || isNewModule()) {
            String urlHash = NavigationControler.getInstance().getUrlHash();
            return createUrlWithMergedParams(urlHash, wiType);
        }
        String urlHash = PortalService.getPortal().createUrlHash(NavigationControler.getInstance().getCurrentContext(), null, null);
        urlHash += "workitem";
        return createUrlWithMergedParams(urlHash, wiType);
    }

    private String createUrlWithMergedParams(String urlHash, String wiType) {
        // If the hash cannot be parsed, the link falls back to "#".
        DynURL url = DynURL.parse(urlHash);
        if (url != null) {
            url.addQueryData(WorkItemPreview.createPageParamsForWICreateMode(wiType));
            return "/cydevia/#" + url.toString();
        }
        return "#";
    }

    /**
     * Returns false when no scope has been set yet, without asking the portal.
     */
    private boolean isModule() {
        if (scope != null && PortalService.getPortal().isModuleScope(scope)) {
            return true;
        }
        return false;
    }

    private boolean isNewModule() {
        if (scope != null && PortalService.getPortal().isNewModuleScope(scope)) {
            return true;
        }
        return false;
    }

    /**
     * Hook for subclasses to leave a type out of both the shortcut icons and the create menu; by
     * default every type is offered.
     */
    protected boolean renderCreateTypeControls(JSEnumOption type) {
        return true;
    }

    /**
     * Needs a scope to have been set. The module path is passed only in module scope, while the
     * third argument is always the scope's DS path.
     */
    private void createNewWorkitem(JSEnumOption type) {
        String dsPath = PortalService.getPortal().isModuleScope(scope) ? scope.getDSPath() : null;
        new MessageCreateWorkItem(getProjectId(), dsPath, scope.getDSPath(), type.id).publish();
    }

    protected void renderCreatePopup(IHTMLJsBuilder builder) {
        createButtonPopup.render(builder);
    }

    /**
     * Renders without an extra CSS class on the container.
     */
    @Override
    public void render(IHTMLJsBuilder builder) {
        render(builder, null);
    }

    /**
     * Emits the toolbar cells in display order. The ids of the shortcut and create cells are
     * recorded and their cached elements cleared, so the lazy getters look up the newly rendered
     * cells once this HTML is in the document.
     */
    public void render(IHTMLJsBuilder builder, String customCssClass) {
        renderContainerStart(builder, customCssClass);

        // TD with shortcut icons
        builder.appendElementStart("td", css().Cell(), null, null);
        shortcutContainer = null;
        shortcutContainerId = builder.appendElementStart("div", null, null, null, true, null);
        builder.appendElementEnd("div");
        builder.appendElementEnd("td");

        // TD with create button
        createButtonContainer = null;
        // The create cell's content is later replaced by createWorkItemDataLoaded once the data
        // for the scope arrives.
        createButtonContainerId = builder.appendElementStart("td", css().Cell(), null, null, true, null);
        // without a project the simple create button is rendered
        if (getProjectId() == null) {
            createButton.render(builder);
        } else {
            renderCreatePopup(builder);
        }
        builder.appendElementEnd("td");

        // TD with operations
        builder.appendElementStart("td", css().Cell(), null, null, true, null);
        actionsButton.render(builder);
        builder.appendElementEnd("td");

        // The remaining sections come from the inherited render helpers. Their order here sets
        // their order in the row.
        renderBlankSpace(builder);
        renderWISearchComponents(builder);
        renderResultRow(builder);
        renderBlankSpace(builder);
        renderTrackerSwitch(builder);
        renderMultiActionButton(builder);
        renderContainerEnd(builder);
    }

    /**
     * Wraps the sidebar selector in an icon cell.
     */
    protected void renderSidebarSelector(IHTMLJsBuilder builder) {
        builder.appendElementStart("td", css().IconCell(), null, null);
        sidebarSelector.render(builder);
        builder.appendElementEnd("td");
    }

    protected void renderTrackerSwitch(IHTMLJsBuilder builder) {
        // The tracker card switch is rendered only when the panel was created with a tab id.
        if (tabId != null) {
            builder.appendElementStart("td", css().IconCell(), null, null);
            trackerSwitch.render(builder);
            builder.appendElementEnd("td");
        }
    }

    /**
     * Returns null until the rendered HTML is in the document. The cache stays null in that case,
     * so each call tries the lookup again.
     */
    TableCellElement getCreateButtonContainer() {
        if (createButtonContainer == null) {
            createButtonContainer = (TableCellElement) Document.get().getElementById(createButtonContainerId);
        }
        return createButtonContainer;
    }

    /**
     * Hides or shows both the popup widget and the cell that holds the create controls.
     */
    void setCreateButtonVisible(boolean visible) {
        createButtonPopup.setVisible(visible);
        setElementVisible(getCreateButtonContainer(), visible);
    }

    void setShortcutsVisible(boolean visible) {
        setElementVisible(getShortcutContainer(), visible);
    }

    /**
     * A missing element is ignored. Showing an element clears the inline display style so the
     * stylesheet's display applies again, rather than forcing a fixed value.
     */
    void setElementVisible(Element element, boolean visible) {
        if (element != null) {
            if (visible) {
                element.getStyle().clearDisplay();
            } else {
                element.getStyle().setDisplay(Style.Display.NONE);
            }
        }
    }

    private TableCellElement getShortcutContainer() {
        if (shortcutContainer == null) {
            shortcutContainer = (TableCellElement) Document.get().getElementById(shortcutContainerId);
        }
        return shortcutContainer;
    }

    /**
     * Checks the license flag first, then creates the dialog on first use. It asks the server
     * whether a report may be created for the current navigation context's scope, then hands the
     * answer to handleWorkReport.
     */
    protected void handleCreateWorkReport() {
        if (Workbench.getInstance().getInitData().canUseWorkReport) {

            if (workReportDialog == null) {
                workReportDialog = new WorkReportDialog();
                registerChild(workReportDialog);
            }

            PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
            workItemDataService.canCreateWorkReport(context.getScope(), new RPCCallback<Boolean>() {
                @Override
                public void callback(Boolean data) {
                    if (!isRegisteredWithParents()) {
                        return;
                    }

                    handleWorkReport(data);
                }
            });
        } else {
            JSSharedUtil.alert(Localization.getString("license.featureNotAvailable"));
        }
    }

    @Override
    public String constructQuery() {
        return addTypeToQuery(constructQueryWithoutType(), pagePath);
    }

    public String constructQueryWithoutType() {
        return super.constructQuery();
    }

    @Override
    public void showResetQuery(@Nullable QPBlockBubbleWI.ResetQueryContext context) {
        super.showResetQuery(context);
    }

    /**
     * Takes the text after the first slash of a path that starts with "workitems". For example,
     * "workitems/defect" gives "defect". "workitems" gives null because it has no slash, and
     * "workitems/" gives null because nothing follows the slash.
     */
    public static String getTypeIdFromPagePath(String pagePath) {
        if (pagePath == null || !pagePath.startsWith("workitems")) {
            return null;
        }
        int index = pagePath.indexOf("/");
        if (index <= 0 || index + 1 >= pagePath.length()) {
            return null;
        }
        String type = pagePath.substring(index + 1);
        if (type.length() == 0) {
            return null;
        }
        return type;
    }

    /**
     * For example, pagePath "workitems/task" with query "status:open" gives "type:task AND
     * status:open". A null or empty query gives "type:task". A path with no type returns the query
     * unchanged, even if it is null.
     */
    public static String addTypeToQuery(String query, String pagePath) {
        String type = getTypeIdFromPagePath(pagePath);
        if (type == null) {
            return query;
        }
        String result = "type:" + type;
        if (query != null && query.length() > 0) {
            result += " AND " + query;
        }
        return result;
    }

    @Override
    protected boolean supportTableCustomization() {
        return true;
    }

    /**
     * The styles come from QPTrackerTable.css next to this class, and css2 accesses them.
     */
    protected interface CssBundle extends ClientBundle {
        @Source("QPTrackerTable.css")
        CSS css();
    }

    /**
     * Class names for the shortcut icons and the star drawn after each of them.
     */
    public interface CSS extends CssResource {

        String Icon();

        String IconStar();
    }

}
