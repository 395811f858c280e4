/*
 * Builds the query toolbar for a tracker table that can switch between a flat list, a link tree
 * and a module or document structure. A view combo and URL parameters set two flags, showTree and
 * showModuleStructure. Those flags decide whether the second toolbar row with the tree options
 * (direction, role, depth, commits, filter all levels) is shown, which options are written back to
 * the URL, and how constructTreeQuery fills the WITreeQuery sent for results. DOM elements are
 * found again by the ids recorded while rendering, and cached until the next render.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableRowElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeQuery;
import com.cydevia.alm.tracker.web.js.internal.sidebar.SidebarPanelBridge;
import com.cydevia.alm.tracker.web.js.internal.sidebar.TrackerSidebarPanelContextImpl;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.shared.navigation.IPortal;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JFrame;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QPTrackerTree extends QPTrackerTable {

    // CSS
    private static CssBundle CSSB;

    public interface CSS extends CssResource {
        String PaddinCell();

        String TreeBack();

        String Frame();

        String TreeButtonCell();

        String TreeContinue();

        String TreeButtonBackgroundCell();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("QPTrackerTree.css")
        CSS css();
    }

    /**
     * Creates the bundle once and injects its stylesheet at that moment, so later calls return the
     * same already-injected CSS.
     */
    public static final CSS css3() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * The five option components below are rendered in the second toolbar row, read back into URL
     * parameters and copied into the tree query.
     */
    protected QPComponentTreeRole role;
    protected QPComponentTreeDepth depth;
    protected QPComponentTreeDirection direction;
    protected QPComponentTreeRevisions revisions;
    protected QPComponentTreeFilterAllLevels filterAllLevels;
    protected JFrame printFrame;
    protected JSPopupWindow printWindow;
    /**
     * Id of the second toolbar row from the last render; nextRow caches the element found for it
     * and is cleared on every render.
     */
    protected String nextRowId;
    protected Element nextRow;
    /**
     * The view mode is held in these two flags; a module or document view sets showModuleStructure
     * while leaving showTree false.
     */
    protected boolean showTree;
    protected boolean showModuleStructure;
    protected JComboBox<String> viewSelectionCombo;
    protected String searchComponentsContainerId;
    private JComboBox.ComboBoxItem<String> viewSelectionItemFlat;
    private JComboBox.ComboBoxItem<String> viewSelectionItemTree;
    private JComboBox.ComboBoxItem<String> viewSelectionItemModule;
    private JComboBox.ComboBoxItem<String> viewSelectionItemDocument;
    private String viewSelectionCellId;
    private TableCellElement viewSelectionCell;
    protected String revision;
    private String tabId;
    /**
     * Baseline of the current site context; when it is set, the include-commits option is not
     * rendered.
     */
    private String baseline;
    private String includeCommitsContainerId;
    private String includeCommitsTextContainerId;

    /**
     * Each constructor stores the tab id and then calls init(), which needs the superclass already
     * built because it registers children on it.
     */
    public QPTrackerTree(String tabId, SidebarPanelBridge sidebar) {
        super(tabId, true, true, sidebar);
        this.tabId = tabId;
        init();
    }

    public QPTrackerTree(String tabId) {
        super(tabId, true, true);
        this.tabId = tabId;
        init();
    }

    protected QPTrackerTree(String tabId, boolean showExport, boolean showPrint) {
        super(tabId, showExport, showPrint);
        this.tabId = tabId;
        init();
    }
 
    /**
     * Flat is always offered. Tree is added only with the tree-table permission. At most one
     * structure item is added, and document wins over module in new-style module scopes. The
     * result depends on the current scope, so it is rebuilt when parameters change.
     */
    private List<JComboBox.Item<String>> getViewSelectionComboItems() {
        List<JComboBox.Item<String>> result = new ArrayList<JComboBox.Item<String>>();
        result.add(viewSelectionItemFlat);
        if (isTreeEnabled()) {
            result.add(viewSelectionItemTree);
        }
        if (isModuleEnabled()) {
            result.add(isDocumentEnabled() ? viewSelectionItemDocument : viewSelectionItemModule);
        }
        return result;
    }

    private void updateViewSelectionComboItems() {
        if (viewSelectionCombo != null) {
            viewSelectionCombo.setItems(getViewSelectionComboItems());
        }
    }

    /**
     * In a module or document view the combo selection is not changed here; otherwise it is set
     * from showTree.
     */
    private void updateViewSelectionComboSelection() {
        if (showModuleStructure) {
            return;
        }
        if (showTree) {
            viewSelectionCombo.select("tree"); //$NON-NLS-1$
        } else {
            viewSelectionCombo.select("flat"); //$NON-NLS-1$
        }
    }

    /**
     * Creates the tree option components, using getDefaultDepth() for the depth component so
     * subclasses can change the starting depth, and registers each as a child along with the print
     * frame.
     */
    private void init() {
        role = new QPComponentTreeRole();
        registerChild(role);
        depth = new QPComponentTreeDepth(getDefaultDepth());
        registerChild(depth);
        direction = new QPComponentTreeDirection();
        registerChild(direction);
        revisions = new QPComponentTreeRevisions();
        registerChild(revisions);
        filterAllLevels = new QPComponentTreeFilterAllLevels();
        registerChild(filterAllLevels);
        printFrame = new JFrame("print_tree_table"); //$NON-NLS-1$
        registerChild(printFrame);
        createViewSelectionCombo();
    }

    private void createViewSelectionCombo() {
        viewSelectionItemFlat = new JComboBox.ComboBoxItem<String>(Localization.getString("form.query.flat"), "flat", null, null, "flat", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        viewSelectionItemTree = new JComboBox.ComboBoxItem<String>(Localization.getString("form.query.tree"), "tree", null, null, "tree", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        viewSelectionItemModule = new JComboBox.ComboBoxItem<String>(Localization.getString("definition.module"), "module", null, null, "module", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        viewSelectionItemDocument = new JComboBox.ComboBoxItem<String>(Localization.getString("definition.document"), "document", null, null, "document", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        // The list reflects the permissions and scope at construction time; setParameters2
        // replaces it later through updateViewSelectionComboItems.
        final List<JComboBox.Item<String>> viewSelectionComboItems = getViewSelectionComboItems();
        viewSelectionCombo = new JComboBox<String>("viewSelection", viewSelectionComboItems, 90, false, false); //$NON-NLS-1$
        viewSelectionCombo.addListener(new JComboBox.Listener() {

            // Runs on each user change of the view. It recomputes both flags, redraws the
            // dependent parts and finally fires the search, so the search runs with the new mode.
            @Override
            public void selectionChanged() {
                // Re-applies already loaded create-work-item data so the create button matches the
                // new view.
                if (getCreateButtonContainer() != null && createWorkItemData != null) {
                    createWorkItemDataLoaded(createWorkItemData);
                }
                final JComboBox.ComboBoxItem<String> selectedItem = viewSelectionCombo.getSelectedItem();
                showTree = selectedItem != null && "tree".equals(selectedItem.getData()); //$NON-NLS-1$
                // Module structure follows the tree, module and document items, so picking flat always turns it off.
                showModuleStructure = isModuleEnabled() && (showTree || (selectedItem != null
                        && ("module".equals(selectedItem.getData()) || "document".equals(selectedItem.getData())))); //$NON-NLS-1$ //$NON-NLS-2$
                handleSearchComponents();
                handleSecondRow();
                updateActionsMenu();
                updateViewSelectionCell();
                fireSearchCallback();
            }

            @Override
            public void openChanged() {
            }
        });
        registerChild(viewSelectionCombo);
    }

    /**
     * Shows the second row and switches the toolbar to its two-line style only in tree mode;
     * otherwise it hides the row and uses the one-line style. parent.sizeChanged() is called
     * afterwards so the surrounding layout adapts to the changed toolbar height.
     */
    protected void handleSecondRow() {
        if (!showTree) {
            if (getNextRow() != null) {
                getNextRow().getStyle().setDisplay(Style.Display.NONE);
            }
            if (getJDOM() != null) {
                getJDOM().setClassName(JSToolbar.css().Css());
            }
        } else {
            if (getNextRow() != null) {
                // Include-commits cells are refreshed before the row becomes visible, because the
                // baseline may have changed since the row was rendered.
                updateBaselineControls();
                JSUtil.showTr((TableRowElement) getNextRow(), true);
            }
            if (getJDOM() != null) {
                getJDOM().setClassName(JSToolbar.css().CssTwoLine());
            }
        }
        parent.sizeChanged();
    }

    private String getTreeButtonCellClass() {
        return css3().TreeButtonCell();
    }

    /**
     * Default tree depth; getParameters compares against it, so the default depth is never written
     * to the URL.
     */
    protected int getDefaultDepth() {
        return 3;
    }

    /**
     * Looks the row up by its rendered id only once per render; returns null before the first
     * render or when the id is not in the document.
     */
    private Element getNextRow() {
        if (nextRow == null) {
            nextRow = Document.get().getElementById(nextRowId);
        }
        return nextRow;
    }

    @Override
    protected String getHelpContextId() {
        return "tree_table"; //$NON-NLS-1$
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // The container class and the second row's initial display are both chosen from showTree,
        // matching what handleSecondRow later sets.
        renderContainerStart(builder, showTree ? JSToolbar.css().CssTwoLine() : JSToolbar.css().Css());
        // --- first row ---
        builder.appendElementStart("td", css().Cell(), null, null); //$NON-NLS-1$
        // Cached elements are cleared before their ids are re-rendered, so the lazy lookups find
        // the new elements instead of the removed ones.
        shortcutContainer = null;
        shortcutContainerId = builder.appendElementStart("div", null, null, null, true, null); //$NON-NLS-1$
        builder.appendElementEnd("div"); //$NON-NLS-1$
        builder.appendElementEnd("td"); //$NON-NLS-1$
        createButtonContainer = null;
        createButtonContainerId = builder.appendElementStart("td", css().Cell(), null, null, true, null); //$NON-NLS-1$
        if (getProjectId() == null) {
            createButton.render(builder);
        } else {
            renderCreatePopup(builder);
        }
        builder.appendElementEnd("td"); //$NON-NLS-1$
        builder.appendElementStart("td", css().Cell(), null, null, true, null); //$NON-NLS-1$
        actionsButton.render(builder);
        builder.appendElementEnd("td"); //$NON-NLS-1$
        renderBlankSpace(builder);
        // The id is kept so renderSearchComponents() can redraw just this cell's content later.
        searchComponentsContainerId = builder.appendElementStart("td", null, "width:100%", null, true, null); //$NON-NLS-1$ //$NON-NLS-2$
        renderSearchComponents(builder);
        builder.appendElementEnd("td"); //$NON-NLS-1$
        renderResultRow(builder);
        renderBlankSpace(builder);
        renderSidebarSelector(builder);
        renderTrackerSwitch(builder);
        renderMultiActionButton(builder);
        // --- second row ---
        nextRow = null;
        // The row starts hidden unless in tree mode; its id feeds getNextRow() for later show and
        // hide.
        nextRowId = renderContainerNewRow(builder, null, showTree ? null : "display:none"); //$NON-NLS-1$
        renderTreeSearchComponents(builder, false);
        renderContainerEnd(builder);
    }

    /**
     * The combo is wrapped in empty padding cells, and its cell id is recorded so
     * updateViewSelectionCell can restyle it without a re-render.
     */
    protected void renderViewSelectionCombo(IHTMLJsBuilder builder) {
        builder.appendElementStart("td", css3().PaddinCell(), null, null);
        builder.appendHTML("</td>"); //$NON-NLS-1$
        viewSelectionCell = null;
        viewSelectionCellId = builder.appendElementStart("td", getTreeButtonCellClass().toString(), null, null, true, null);
        viewSelectionCombo.render(builder);
        builder.appendElementEnd("td"); //$NON-NLS-1$
        builder.appendElementStart("td", css3().PaddinCell(), null, null);
        builder.appendHTML("</td>"); //$NON-NLS-1$
    }

    /**
     * Re-applies the tree button class to the already rendered cell; nothing happens if the combo
     * has not been rendered.
     */
    protected void updateViewSelectionCell() {
        if (getViewSelectionCell() != null) {
            viewSelectionCell.setClassName(getTreeButtonCellClass().toString());
        }
    }

    private TableCellElement getViewSelectionCell() {
        if (viewSelectionCell == null) {
            viewSelectionCell = (TableCellElement) Document.get().getElementById(viewSelectionCellId);
        }
        return viewSelectionCell;
    }

    /**
     * Redraws the search components inside the existing container by replacing its inner HTML, and
     * does nothing before the toolbar has been rendered.
     */
    private void renderSearchComponents() {
        Element container = Document.get().getElementById(searchComponentsContainerId);
        if (container != null) {
            IHTMLJsBuilder builder = new HTMLBuilder();
            renderSearchComponents(builder);
            container.setInnerHTML(builder.toString());
        }
    }

    /**
     * Shows the include-commits checkbox and its label only when no baseline is set; both cells
     * must be found, otherwise nothing changes.
     */
    private void updateBaselineControls() {
        Element includeCommitsContainer = Document.get().getElementById(includeCommitsContainerId);
        Element includeCommitsTextContainer = Document.get().getElementById(includeCommitsTextContainerId);
        if (includeCommitsContainer != null && includeCommitsTextContainer != null) {
            JSUtil.showTd(TableCellElement.as(includeCommitsContainer), baseline == null);
            JSUtil.showTd(TableCellElement.as(includeCommitsTextContainer), baseline == null);
        }
    }

    protected void renderSearchComponents(IHTMLJsBuilder builder) {
        builder.appendTable("0", "0", null, "width:100%"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        renderWISearchComponents(builder);
        builder.appendElementEnd("table"); //$NON-NLS-1$
    }

    /**
     * Lays out the tree options as one sentence: localized text fragments tree.1 to tree.4
     * alternate with the direction, role and depth selectors. With treedit true the direction
     * selector is replaced by fixed "impact" text. The outer cell spans 20 columns so this row
     * covers the whole first row.
     */
    protected void renderTreeSearchComponents(IHTMLJsBuilder builder, boolean treedit) {
        builder.appendElementStart("td", null, null, "colspan=\"20\""); //$NON-NLS-1$ //$NON-NLS-2$
        builder.appendTable("0", "0", null, "table-layout:fixed;width:100%;", true, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        builder.appendElementStart("tr", null, null, null); //$NON-NLS-1$
        builder.appendElementStart("td", null, "width:100%;", null); //$NON-NLS-1$ //$NON-NLS-2$
        builder.appendTable("0", "0", null, null, true, null); //$NON-NLS-1$ //$NON-NLS-2$
        builder.appendElementStart("tr", null, null, null); //$NON-NLS-1$
        renderTextCell(builder, Localization.getString("form.query.tree.1")); //$NON-NLS-1$
        if (treedit) {
            renderTextCell(builder, Localization.getString("form.query.impact")); //$NON-NLS-1$
        } else {
            renderQPComponent(builder, direction);
        }
        renderTextCell(builder, Localization.getString("form.query.tree.2")); //$NON-NLS-1$
        renderQPComponent(builder, role);
        renderTextCell(builder, Localization.getString("form.query.tree.3")); //$NON-NLS-1$
        renderQPComponent(builder, depth);
        renderTextCell(builder, Localization.getString("form.query.tree.4")); //$NON-NLS-1$
        renderSplitter(builder);
        // Without a baseline the commits option is rendered and the ids of its two cells are
        // stored for updateBaselineControls.
        if (baseline == null) {
            includeCommitsContainerId = renderQPComponent(builder, revisions);
            includeCommitsTextContainerId = renderTextCell(builder, Localization.getString("form.query.includeCommits")); //$NON-NLS-1$
        }
        renderQPComponent(builder, filterAllLevels);
        renderTextCell(builder, Localization.getString("form.query.filterAllLevels")); //$NON-NLS-1$
        builder.appendHTML("</tr></table>"); //$NON-NLS-1$
        builder.appendHTML("</td></tr></table>"); //$NON-NLS-1$
        builder.appendHTML("</td>"); //$NON-NLS-1$
    }

    /**
     * Adds tree options only in tree mode, and only those that differ from their defaults (role
     * default, getDefaultDepth(), direction "impact", "no" for commits and filter). For example,
     * depth 5 with everything else at default adds just tree_depth=5. setParameters2 reads the
     * same keys back.
     */
    @Override
    public Map<String, String> getParameters() {
        Map<String, String> result = super.getParameters();
        if (showTree) {
            // A null role parameter is never written, even though it differs from the default.
            if (!role.getDefaultValue().equals(role.getURLHashParam()) && role.getURLHashParam() != null) {
                result.put("link_role", role.getURLHashParam()); //$NON-NLS-1$
            }
            if (!String.valueOf(getDefaultDepth()).equals(depth.getURLHashParam())) {
                result.put("tree_depth", depth.getURLHashParam()); //$NON-NLS-1$
            }
            if (!"impact".equals(direction.getURLHashParam())) { //$NON-NLS-1$
                result.put("tree_direction", direction.getURLHashParam()); //$NON-NLS-1$
            }
            if (!"no".equals(revisions.getURLHashParam())) { //$NON-NLS-1$
                result.put("include_commits", revisions.getURLHashParam()); //$NON-NLS-1$
            }
            if (!"no".equals(filterAllLevels.getURLHashParam())) { //$NON-NLS-1$
                result.put("filter_all_levels", filterAllLevels.getURLHashParam());
            }
        } else {
            PortalService.getPortal().isModuleScope(scope);
        }

        return result;
    }

    @Override
    public Map<String, String> getWorkItemQParameters() {
        return getParameters();
    }

    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        // Stored before delegating, so everything run by the superclass during this call already
        // sees the new baseline.
        baseline = context.getBaseline();
        super.setParameters(context, subPath, parameters);
    }

    /**
     * Applies URL parameters in a fixed order. The combo items are refreshed first because they
     * depend on the current scope. The view flags are then derived, the UI is updated from them,
     * and only then are the option components given their values and the sidebar told about the
     * mode.
     */
    @Override
    protected void setParameters2(Map<String, String> params) {
        super.setParameters2(params);
        String roleStr = null;
        String depthStr = null;
        String directionStr = null;
        String revisionsStr = null;
        String filterAllStr = null;
        updateViewSelectionComboItems();
        if (params != null && params.size() > 0) {
            revision = params.get("revision"); //$NON-NLS-1$
            roleStr = params.get("link_role"); //$NON-NLS-1$
            depthStr = params.get("tree_depth"); //$NON-NLS-1$
            directionStr = params.get("tree_direction"); //$NON-NLS-1$
            revisionsStr = params.get("include_commits"); //$NON-NLS-1$
            filterAllStr = params.get("filter_all_levels"); //$NON-NLS-1$
            // A table_mode of "module" or "document" turns on module structure only where modules
            // are enabled; missing or empty parameters turn it off.
            showModuleStructure = isModuleEnabled()
                    && ("module".equals(params.get("table_mode")) || "document".equals(params.get("table_mode")));
        } else {
            showModuleStructure = false;
        }
        // The "tree" and "multiedit" tabs always show module structure in module scopes. An empty
        // depth then becomes "0", so for example the tree tab in a module scope with no tree_depth
        // gets depth 0.
        if (isModuleEnabled() && ("tree".equals(tabId) || "multiedit".equals(tabId))) {
            showModuleStructure = true;
            if (JSSharedUtil.isEmptyStringTrimmed(depthStr)) {
                depthStr = "0";
            }
        }
        // Tree mode comes only from the tab id and the permission, not from any URL parameter.
        showTree = isTreeEnabled() && "tree".equals(tabId); //$NON-NLS-1$
        updateViewSelectionComboSelection();
        handleSearchComponents();
        handleSecondRow();
        updateActionsMenu();
        role.setURLHashParam(roleStr);
        depth.setURLHashParam(depthStr);
        direction.setURLHashParam(directionStr);
        revisions.setURLHashParam(revisionsStr);
        filterAllLevels.setURLHashParam(filterAllStr);
        if (sidebar != null) {
            TrackerSidebarPanelContextImpl sidebarContext = (TrackerSidebarPanelContextImpl) sidebar.getContext();
            // The sidebar is told about document tree mode only when the depth is 0, documents are
            // enabled and tree mode is on.
            sidebarContext.setTree(isTreeMode());
            sidebarContext.setDocumentTree(depth.getDepth() == 0 && isDocumentEnabled() && isTreeMode());
        }
    }
    
    /**
     * In tree mode, export is offered only with the tree-table export permission; the flat view
     * always allows it.
     */
    @Override
    protected boolean showExportAction() {
        if (showTree && !Workbench.getInstance().getInitData().canUseTreeTableExport) {
            return false;
        }
        return true;
    }

    protected boolean isTreeEnabled() {
        return Workbench.getInstance().getInitData().canUseTreeTable;
    }

    /**
     * Returns false without a scope. Otherwise it needs either the modules permission in a module
     * scope, or document read permission in a new-style module scope.
     */
    protected boolean isModuleEnabled() {
        if (scope == null) {
            return false;
        }
        InitData initData = Workbench.getInstance().getInitData();
        IPortal portal = PortalService.getPortal();
        if ((initData.canUseModules && portal.isModuleScope(scope)) || (initData.canReadDocuments && portal.isNewModuleScope(scope))) {
            return true;
        }
        return false;
    }

    /**
     * Documents are the new-style module scopes in which isModuleEnabled already holds.
     */
    protected boolean isDocumentEnabled() {
        if (isModuleEnabled() && PortalService.getPortal().isNewModuleScope(scope)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the query for the current view. Module structure and tree views copy all tree
     * options. A view without module structure also gets the type id from the page path. A flat
     * view is additionally marked flat with depth 0, so flat gives flat=true, depth 0 and no
     * roles. The sidebar context is synchronized as in setParameters2.
     */
    public WITreeQuery constructTreeQuery() {
        WITreeQuery result = new WITreeQuery();
        result.query = constructQuery();
        result.queryWithoutType = constructQueryWithoutType();
        result.moduleStructure = showModuleStructure;
        if (showModuleStructure || showTree) {
            result.roleIds = getRoles();
            result.depth = depth.getDepth();
            result.direct = direction.getDirection();
            result.filterAllLevels = filterAllLevels.getFilterAllLevels();
            result.revisions = revisions.getRevisions();
        }
        if (!showModuleStructure) {
            result.typeID = getTypeIdFromPagePath(pagePath);
            if (!showTree) {
                result.flat = true;
                result.depth = 0;
            }
        }
        result.revision = revision;
        if (sidebar != null) {
            TrackerSidebarPanelContextImpl sidebarContext = (TrackerSidebarPanelContextImpl) sidebar.getContext();
            sidebarContext.setTree(isTreeMode());
            sidebarContext.setDocumentTree(depth.getDepth() == 0 && isDocumentEnabled() && isTreeMode());
        }
        return result;
    }

    protected ArrayList<String> getRoles() {
        return role.getRoles();
    }

    @Override
    public void setScope(IScope newScope) {
        // The role component is given the project id only after the superclass has applied the new
        // scope, so it gets the id for that scope.
        super.setScope(newScope);
        role.setProjectId(getProjectId());
    }

    /**
     * True only for the link tree view, not for module or document structure views.
     */
    public boolean isTreeMode() {
        return showTree;
    }

    /**
     * Subclasses can override this to redraw different components when the view changes.
     */
    protected void handleSearchComponents() {
        renderSearchComponents();
    }

    @Override
    public boolean isLayoutSwitchingSupported() {
        return true;
    }

}
