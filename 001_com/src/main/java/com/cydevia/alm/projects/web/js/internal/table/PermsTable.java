/*
 * Shows the permissions of a scope as a tree table with one "label" column, where each row has
 * either an editable checkbox for the selected role or an area icon, followed by the permission
 * label. The top level is fetched through the permissions RPC service. Child rows are built from
 * the children a loaded permission already holds, with no further server call. Checkboxes are
 * cached by URI beside the granted state seen at render time, and comparing the two yields the
 * per-role changes that callers send to be saved. Sibling custom sets can be reordered in memory
 * with the move methods and then sent with saveMove, and an optional listener hears about query
 * and data changes.
 */
package com.cydevia.alm.projects.web.js.internal.table;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPComponentComboFilter;
import com.cydevia.alm.ui.client.model.IPermsService;
import com.cydevia.alm.ui.client.model.IPermsServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.java2js.js.client.widgets.InfoWindow;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSPerm;
import com.cydevia.portal.shared.JSPermRoleAssignment;
import com.cydevia.portal.shared.JSRole;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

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

public class PermsTable extends JSUIOQueryTable<JSPerm> {

    /**
     * Maps a prototype name or area key to its small icon path. It is filled once in the static
     * block and wrapped unmodifiable; a key that is not present gives a null path.
     */
    private static Map<String, String> IMAGE_MAP;

    static {
        Map<String, String> imgMap = new HashMap<String, String>();
        imgMap.put("WorkItem", "/cydevia/ria/images/topicIconsSmall/workItems.png");
        imgMap.put("TestRun", "/cydevia/ria/images/topicIconsSmall/testruns.png");
        imgMap.put("Module", "/cydevia/ria/images/topicIconsSmall/document16.png");
        imgMap.put("Plan", "/cydevia/ria/images/topicIconsSmall/plans.png");
        imgMap.put("WikiPage", "/cydevia/ria/images/topicIconsSmall/documentsAndWiki.png");
        imgMap.put("RichPage", "/cydevia/ria/images/topicIconsSmall/richpageGrey.png");
        imgMap.put("projects", "/cydevia/ria/images/topicIconsSmall/project.png");
        imgMap.put("baselines", "/cydevia/ria/images/topicIconsSmall/baselines.png");
        imgMap.put("reports", "/cydevia/ria/images/topicIconsSmall/reports.png");
        imgMap.put("builds", "/cydevia/ria/images/topicIconsSmall/builds.png");
        imgMap.put("shortcuts", "/cydevia/ria/images/topicIconsSmall/shortcuts.png");
        imgMap.put("administration", "/cydevia/ria/images/topicIconsSmall/Tools_158-wrench-2.png");
        IMAGE_MAP = Collections.unmodifiableMap(imgMap);
    }

    /**
     * Built lazily on the first call and shared by every instance: a single visible, sortable
     * "label" column, 1080 wide and left aligned.
     */
    private static Map<String, ColumnInfo> defaultColumns;

    /**
     * Async proxy from GWT.create, passed through CydeviaRPCRB.setTo; every server call made in
     * this class goes through it.
     */
    @NotNull
    private final IPermsServiceAsync service = (IPermsServiceAsync) CydeviaRPCRB.setTo(GWT.<IPermsService> create(IPermsService.class));
    /**
     * Optional; while it is null, checkbox toggles, reloads and updateTable notify no one.
     */
    private IQueryChangedListener permTablelistener;
    /**
     * When true, settable permissions render as checkboxes, and the same flag is passed to both
     * service calls.
     */
    private final boolean useCheckboxes;
    /**
     * Another table that receives the same scope whenever this table's scope is set; may be null.
     */
    private final PermsTable scopeClient;
    /**
     * Checkboxes keyed by permission URI. They are created during rendering and reused on later
     * renders, so toggles survive a redraw; a reload or resetChangedValues drops them.
     */
    @NotNull
    private final Map<String, JSCheckBox> checkboxes = new HashMap<String, JSCheckBox>();
    /**
     * Granted state per URI as last rendered from the data, used as the baseline for
     * getChangedValues. Each render of a checkbox row writes it, so every cached checkbox has an
     * entry.
     */
    @NotNull
    private final Map<String, Boolean> originalData = new HashMap<String, Boolean>();

    /**
     * The two flags are stored before the table is built. createDefaultTable is overridden here to
     * hide the header, and tree mode is switched on only after init.
     */
    public PermsTable(boolean useCheckboxes, @Nullable PermsTable scopeClient) {
        this.useCheckboxes = useCheckboxes;
        this.scopeClient = scopeClient;

        createDefaultTable();
        init();

        setTreeMode(true);
    }

    public void setQueryChangedListener(@NotNull IQueryChangedListener listener) {
        permTablelistener = listener;
    }

    public void resetQueryChangedListener() {
        permTablelistener = null;
    }

    /**
     * Both the "id" and "label" keys are turned into the same custom column by createColumnModel.
     */
    @Override
    @NotNull
    protected Map<String, ColumnInfo> getDefaultColumns() {
        if (defaultColumns == null) {
            defaultColumns = new LinkedHashMap<String, ColumnInfo>();
            defaultColumns.put(
                    "label",
                    new ColumnInfo("label", Localization.getString("definition.description"), true, true, 1080, "left"));
        }
        return defaultColumns;
    }

    /**
     * For "id" or "label" it builds the custom tree column, which always uses the configured
     * visibility, width and alignment of "label"; any other key gets the default column model.
     */
    @Override
    protected JSTableColumnModel<JSPerm> createColumnModel(@NotNull String key, @Nullable String label) {
        if ("id".equals(key) || "label".equals(key)) {
            InfoWindow window = new InfoWindow();
            HTMLContainer cont = new HTMLContainer();

            cont.setCssClass(CssFonts.css().basic());
            window.setInfoContent(cont);
            registerChild(window);

            // The column reports its id as "label" even when it was built for "id", so updateTable
            // can find it and make it the tree column.
            JSTableColumnModel<JSPerm> idColumn = new JSTableColumnModel<JSPerm>(columnsModel, getConfiguredColVisible("label"), false, false,
                    getConfiguredColWidth("label"), false, getConfiguredColAlign("label")) {

                @Override
                public String getId() {
                    return "label";
                }

                @Override
                public void renderColumnHeader(IHTMLJsBuilder builder) {
                    builder.appendText(PermsTable.this.getColLabel("label"));
                }

                @Override
                public void renderColumnValue(IHTMLJsBuilder builder, final JSPerm data, IHTMLJsContainerWidget container) {
                    // Each value is a nested one-row table with the row's id: a nowrap cell
                    // holding the checkbox or icon, then a nowrap cell holding the label.
                    String style = "white-space:nowrap;";

                    builder.appendTable(null, null, null, null, data.getId());

                    builder.appendHTML("<tr>");
                    builder.appendCellStart(null, null, null, null, null, style);

                    // A checkbox appears only when the table uses checkboxes and the permission
                    // can be set; every other row gets an icon.
                    if (useCheckboxes && data.getCanBeSet()) {
                        final String c = data.getUri();
                        final String role = getSelectedRole();
                        // The role comes from the current query, so the boxes reflect the role
                        // picked in the filter.
                        boolean granted = data.isGranted(role);

                        // A field permission counts as granted only if the role may also modify
                        // it; for example granted=true with canBeModifiedBy=false gives false.
                        if (data.isFieldPermissionNode()) {
                            granted = granted && data.canBeModifiedBy(role);
                        }
                        originalData.put(c, granted);
                        // Read only when the checkbox is created, so a reused checkbox keeps the
                        // inherited flag from its first render.
                        final boolean isInherited = getIsInherited(data, role);

                        JSCheckBox checkbox = checkboxes.get(c);
                        if (checkbox == null) {
                            // The box is read only for the "admin" role, when the permission has
                            // no modify permission, or when the role cannot modify it.
                            checkbox = new JSCheckBox(c, granted, "admin".equals(role) || !data.hasModifyPermission
                                    || !data.canBeModifiedBy(role)) {

                                // Flips on each click of an editable box, so a second click clears
                                // it again. While it is false, an inherited value is drawn grey.
                                private boolean hasChange;

                                @Override
                                protected void iconClicked() {
                                    // The parent click handling runs first; then hasChange flips
                                    // only for editable boxes, and the icon is redrawn.
                                    super.iconClicked();
                                    if (!readonly) {
                                        hasChange = !hasChange;
                                    }
                                    updateIcon();
                                };

                                @Override
                                protected void updateIcon() {
                                    // Picks one of four icons: checked or unchecked, grey when the
                                    // value is inherited and not toggled by the user. An inherited
                                    // grant toggled once shows "no.png", and toggled twice shows
                                    // "yesGrey.png" again.
                                    if (icon != null) {
                                        if (checked) {
                                            if (isInherited && !hasChange) {
                                                icon.setSrc("/cydevia/ria/images/checkbox/yesGrey.png");
                                            } else {
                                                icon.setSrc("/cydevia/ria/images/checkbox/yes.png");
                                            }
                                        } else {
                                            if (isInherited && !hasChange) {
                                                icon.setSrc("/cydevia/ria/images/checkbox/noGrey.png");
                                            } else {
                                                icon.setSrc("/cydevia/ria/images/checkbox/no.png");
                                            }
                                        }

                                        // The read-only state only switches the CSS class; the
                                        // image choice above does not depend on it.
                                        if (readonly) {
                                            icon.setCssClass(css().IconDisabled());
                                        } else {
                                            icon.setCssClass(css().Icon());
                                        }
                                    }
                                };
                            };
                            // Registered once per URI, so a later render that reuses the box does
                            // not register it again.
                            checkboxes.put(c, checkbox);
                            registerChild(checkbox);
                            // Each value change tells the listener that the table data changed,
                            // for example so a save button can refresh.
                            checkbox.setValueChangedCallback(new IJSCallback() {
                                @Override
                                public void callBack() {
                                    if (permTablelistener != null) {
                                        permTablelistener.tableDataChanged();
                                    }
                                }
                            });
                        }
                        checkbox.render(builder);
                    } else {
                        appendImage(builder, data);
                    }
                    builder.appendHTML("</td>");

                    builder.appendCellStart(null, null, null, null, null, style);
                    builder.appendText(data.getLabel());

                    builder.appendHTML("</td></tr></table>");
                }

                // Returns the inherited flag of the first effective role assignment whose role id
                // equals the role, and false when the role is null or no assignment matches.
                private boolean getIsInherited(@NotNull JSPerm data, @Nullable String role) {
                    if (role != null) {
                        for (JSPermRoleAssignment assig : data.getEffectiveRoles()) {
                            if (assig.getRole().getId().equals(role)) {
                                return assig.isInherited();
                            }
                        }
                    }
                    return false;
                }

                // A prototype takes precedence; only permissions without one fall back to matching
                // their id against area labels.
                private void appendImage(@NotNull IHTMLJsBuilder builder, @NotNull JSPerm data) {
                    if (data.getPrototype() != null) {
                        appendCustomSetImage(builder, ObjectUtils.notNull(data.getPrototype()));
                    } else {
                        appendOthersImage(builder, data.getId());
                    }

                }

                protected void appendCustomSetImage(@NotNull IHTMLJsBuilder builder, @NotNull String prototype) {
                    // The prototype is looked up in IMAGE_MAP; a prototype missing from the map
                    // passes a null path to appendImage.
                    builder.appendImage(IMAGE_MAP.get(prototype), "", "vertical-align:middle;border:0px;margin-right:2px;", null);
                }

                private void appendOthersImage(@NotNull IHTMLJsBuilder builder, @NotNull String id) {
                    // Tests localized area labels in a fixed order, and the first match wins. Work
                    // items also match an id equal to the fields label; an id containing both the
                    // work items and plans labels gets the WorkItem icon; an id matching no label
                    // gets file.gif.
                    if (id.contains(Localization.getString("permissions.work_items.label"))
                            || id.equals(Localization.getString("permissions.work_items_fields.label"))) {
                        builder.appendImage(IMAGE_MAP.get("WorkItem"), "", "vertical-align:middle;border:0px;margin-right:2px;", null);
                    } else if (id.contains(Localization.getString("permissions.test_runs.label"))) {
                        builder.appendImage(IMAGE_MAP.get("TestRun"), "", "vertical-align:middle;border:0px;margin-right:2px;", null);
                    } else if (id.contains(Localization.getString("permissions.documents.label"))) {
                        builder.appendImage(IMAGE_MAP.get("Module"), "", "vertical-align:middle;border:0px;margin-right:2px;", null);
                    } else if (id.contains(Localization.getString("permissions.plans.label"))) {
                        builder.appendImage(IMAGE_MAP.get("Plan"), "", "vertical-align:middle;border:0px;margin-right:2px;", null);
                    } else if (id.contains(Localization.getString("permissions.wiki_pages.label"))) {
                        builder.appendImage(IMAGE_MAP.get("WikiPage"), "", "vertical-align:middle;border:0px;margin-right:2px;", null);
                    } else if (id.contains(Localization.getString("permissions.richPages.label"))) {
                        builder.appendImage(IMAGE_MAP.get("RichPage"), "", "vertical-align:middle;border:0px;margin-right:2px;", null);
                    } else if (id.contains(Localization.getString("permissions.projects.label"))) {
                        builder.appendImage(IMAGE_MAP.get("projects"), "", "vertical-align:middle;border:0px;margin-right:2px;", null);
                    } else if (id.contains(Localization.getString("permissions.baselines.label"))) {
                        builder.appendImage(IMAGE_MAP.get("baselines"), "", "vertical-align:middle;border:0px;margin-right:2px;", null);
                    } else if (id.contains(Localization.getString("permissions.reports.label"))) {
                        builder.appendImage(IMAGE_MAP.get("reports"), "", "vertical-align:middle;border:0px;margin-right:2px;", null);
                    } else if (id.contains(Localization.getString("permissions.builds.label"))) {
                        builder.appendImage(IMAGE_MAP.get("builds"), "", "vertical-align:middle;border:0px;margin-right:2px;", null);
                    } else if (id.contains(Localization.getString("permissions.shortcuts.label"))) {
                        builder.appendImage(IMAGE_MAP.get("shortcuts"), "", "vertical-align:middle;border:0px;margin-right:2px;", null);
                    } else if (id.contains(Localization.getString("permissions.administration.label"))) {
                        builder.appendImage(IMAGE_MAP.get("administration"), "", "vertical-align:middle;border:0px;margin-right:2px;", null);
                    } else {
                        builder.appendImage("/cydevia/ria/images/file.gif", "", "vertical-align:middle;border:0px;margin-right:2px;", null);
                    }
                }
            };
            return idColumn;
        } else {
            return super.createColumnModel(key, label);
        }
    }

    /**
     * The open nodes are captured before the reload so that the same ids can be reopened after the
     * new data arrives.
     */
    @Override
    protected void queryInstances(RPCCallback<JSUIOTableData> callback) {
        final Set<String> expandedNodes = getExpandedNodes();
        RPCCallback<JSUIOTableData> cb = new RPCRegisteredCallback<JSUIOTableData>(callback) {
            @Override
            public void callback(JSUIOTableData result) {
                // Every cached checkbox is unregistered and dropped, so each row rebuilds its
                // checkbox from the fresh data on the next render.
                for (JSCheckBox checkbox: checkboxes.values()) {
                    unRegisterChild(checkbox);
                }
                checkboxes.clear();
                executeParentCallback(result);
                // The result's module revision replaces actualQuery, and getSelectedRole later
                // reads the role from it.
                PermsTable.this.actualQuery = result.moduleRevision;
                // Expansion is restored only after the parent callback has handled the result; ids
                // no longer present simply stay closed.
                expandAll(expandedNodes, true);
                if (permTablelistener != null) {
                    permTablelistener.queryChanged();
                    permTablelistener.tableDataChanged();
                }
            }
        };

        // Requests the top level for the scope and current query, sized by the visible row count.
        service.getPerms(scope, actualQuery, getVisibleRowsCount(), useCheckboxes, cb);
    }

    @Override
    protected void loadNodesData3(ArrayList<String> uris, RPCCallback<ArrayList<IJSUIObject>> callback) {
        // Loads the permissions for the given URIs in the current scope; the flag for checkbox
        // mode is passed as well.
        service.loadPerms(scope, uris, true, useCheckboxes, callback);
    }

    /**
     * Children come from the permission's own child list, so nothing is fetched; remainingItemUris
     * is empty and the callback succeeds with null once the children are set.
     */
    @Override
    protected void loadChildren(JTreeModelNode<JSPerm> parent, RPCCallback callback) {
        JSUIOTableData result = new JSUIOTableData();
        JSPerm perm = parent.getData();

        result.moduleRevision = perm.getUri();

        ArrayList<JSPerm> children = perm.getChildren();

        // A null child list becomes an empty list, so the parent ends up with no children.
        result.fullLoadedItems = children != null ? new ArrayList<IJSUIObject>(children) : new ArrayList<IJSUIObject>();
        result.remainingItemUris = new ArrayList<String>();

        childrenDataLoaded(parent, result);

        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Loaded permissions become nodes first, then each remaining URI becomes a node without data;
     * together they replace the parent's children. A null fullLoadedItems leaves the parent
     * untouched.
     */
    private void childrenDataLoaded(JTreeModelNode<JSPerm> parent, JSUIOTableData data) {
        if (!(data.fullLoadedItems == null)) {
            List<JTreeModelNode<JSPerm>> children = new ArrayList<JTreeModelNode<JSPerm>>();

            for (IJSUIObject ijsuiObject: data.fullLoadedItems) {
                children.add(createChildNode((JSPerm) ijsuiObject, null));
            }

            if (data.remainingItemUris != null) {
                for (String string: data.remainingItemUris) {
                    children.add(createChildNode(null, string));
                }
            }
            parent.setChildren(children);
            updateStatusRow(false);
        }
    }

    private JTreeModelNode<JSPerm> createChildNode(JSPerm perm, String uri) {
        if (perm != null) {
            // With a permission given, its URI replaces the uri argument.
            uri = perm.getUri();
        }

        // A node without data, known only by URI, always gets the child loader; a loaded perm gets
        // it only if it has children, so leaves show no expander. A perm with null children is
        // treated as a leaf.
        JTreeModelNode<JSPerm> modelNode = new JTreeModelNode<JSPerm>(uri, "", "", true, null, true, perm, perm == null
                ? childLoader
                : perm.getChildren() == null || perm.getChildren().isEmpty()
                        ? null
                        : childLoader);
        // Each node is attached to this table's model.
        modelNode.setModel(model);
        return modelNode;
    }

    @Override
    protected JTreeModelNode<JSPerm> createNodeForRemaining(String uri) {
        // Rows the table has not loaded yet become data-less nodes that always carry the child
        // loader.
        return createChildNode(null, uri);
    }

    @Override
    public void setScope(IScope scope) {
        // The scope goes to the table itself and then to scopeClient; after that this table
        // reloads with an empty query.
        super.setScope(scope);
        if (scopeClient != null)
            scopeClient.setScope(scope);
        updateTable("");
    }

    @Override
    protected boolean hasConfigManager() {
        return false;
    }

    @Override
    protected String getPrototypeName() {
        return "Perm";
    }

    @Override
    public void updateTable(String query) {
        // The "label" column, when present, is made the tree column before every update, and the
        // listener is told about the query change after the update.
        JSTableColumnModel<JSPerm> colForTree = null;
        for (JSTableColumnModel<JSPerm> col: this.columnsModel.columns()) {
            if ("label".equals(col.getId())) {
                colForTree = col;
                break;
            }
        }
        if (colForTree != null) {
            this.columnsModel.setColumnForTree(colForTree);
        }
        super.updateTable(query);
        if (permTablelistener != null) {
            permTablelistener.queryChanged();
        }
    }

    public String getActualQuery() {
        return actualQuery;
    }

    @Nullable
    public String getSelectedRole() {
        // The role is read from actualQuery through the combo filter; it can be null, for example
        // before any query has run.
        return QPComponentComboFilter.getSelectedValue(getActualQuery());
    }

    @NotNull
    public Map<String, Map<String, Object>> getChangedValues() {
        Map<String, Map<String, Object>> changedValues = new HashMap<String, Map<String, Object>>();
        String selectedRole = getSelectedRole();

        // Only boxes whose checked state differs from originalData are reported. For example, role
        // "dev" unticking a granted URI gives uri -> {"applicableRoles": [assignment(dev,
        // false)]}.
        for (Map.Entry<String, JSCheckBox> e : checkboxes.entrySet()) {
            String c = e.getKey();
            boolean granted = e.getValue().isChecked();
            if (granted != originalData.get(c)) {
                Object val = Collections.singletonList(new JSPermRoleAssignment(new JSRole(selectedRole, Collections.singletonMap("id", selectedRole)), granted));
                changedValues.put(c, Collections.singletonMap("applicableRoles", val));
            }
        }
        return changedValues;
    }

    @NotNull
    public Map<String, Map<String, Object>> addSibblingsToChangedValues(@NotNull Map<String, Map<String, Object>> changedValues) {
        Map<String, Map<String, Object>> sibblingsMap = new HashMap<String, Map<String, Object>>();
        Set<String> uris = new HashSet<String>(changedValues.keySet());
        String selectedRole = getSelectedRole();

        for (String uri : uris) {
            List<String> sibblings = getSiblingNodes(uri);
            for (String siblingUri : sibblings) {
                JSCheckBox siblingCheckbox = checkboxes.get(siblingUri);
                if (siblingCheckbox == null) {
                    continue;
                }
                boolean grant = siblingCheckbox.isChecked();
                Object value = Collections.singletonList(new JSPermRoleAssignment(new JSRole(selectedRole, Collections.singletonMap("id", selectedRole)), grant));
                sibblingsMap.put(siblingUri, Collections.singletonMap("applicableRoles", value));
            }
        }
        return sibblingsMap;
    }

    @NotNull
    private List<String> getSiblingNodes(@NotNull String uri) {
        // Collects the ids of the other children under the parent of each node found for the URI;
        // a child is left out when its id equals the URI.
        List<JTreeModelNode<JSPerm>> nodes = getNodesForURIs(Collections.singleton(uri));
        List<String> result = new ArrayList<String>();
        for (JTreeModelNode<JSPerm> node: nodes) {
            List<JTreeModelNode<JSPerm>> siblings = node.getParent().getChildren();
            for (JTreeModelNode<JSPerm> sibling: siblings) {
                if (!sibling.getData().getId().equals(uri)) {
                    result.add(sibling.getData().getId());
                }
            }
        }
        return result;
    }

    @NotNull
    public Set<JSPerm> getCustomSetsForSave(@NotNull Set<String> changedUris) {
        Set<JSPerm> result = new HashSet<JSPerm>();
        List<JTreeModelNode<JSPerm>> nodes = getNodesForURIs(changedUris);
        for (JTreeModelNode<JSPerm> node: nodes) {
            if (isCustomSetNode(node.getData())) {
                result.add(node.getParent().getData());
            }
        }
        return result;
    }

    private boolean isCustomSetNode(@NotNull JSPerm node) {
        // A description containing both "(" and ")", in any position or order, marks a custom set
        // node.
        if (node.getDescription().contains("(") && node.getDescription().contains(")"))
            return true;
        return false;
    }

    public void resetChangedValues() {
        // Only the checkbox cache is cleared; the boxes are rebuilt and originalData rewritten on
        // the next render, and the old boxes are not unregistered here.
        checkboxes.clear();
    }

    public void expandAll(boolean expand) {
        // true passes null, which opens every node; false passes an empty set, which closes every
        // node; both recurse through the whole tree.
        expandAll(expand
                ? null
                : Collections.<String> emptySet(), true);
    }

    public void expandAll(@Nullable Set<String> expandedNodes, boolean expandChildren) {
        expandTree(model.getRootNode(), expandedNodes, expandChildren);
    }

    /**
     * Sets each child's open flag (open when the set is null or holds the child's id), then
     * descends only when expandChildren is true.
     */
    private void expandTree(@NotNull JTreeModelNode<JSPerm> parent, @Nullable Set<String> expandedNodes, boolean expandChildren) {
        for (JTreeModelNode<JSPerm> child: parent.getChildren()) {
            child.setOpen(expandedNodes == null || expandedNodes.contains(child.getData().getId()));
            if (expandChildren) {
                expandTree(child, expandedNodes, expandChildren);
            }
        }
    }

    @NotNull
    public Set<String> getExpandedNodes() {
        Set<String> expandedNodes = new HashSet<String>();
        collectExpandedNodes(model.getRootNode(), expandedNodes);
        return expandedNodes;
    }

    private void collectExpandedNodes(@NotNull JTreeModelNode<JSPerm> parent, @NotNull Set<String> expandedNodes) {
        for (JTreeModelNode<JSPerm> child: parent.getChildren()) {
            if (child.isOpened()) {
                expandedNodes.add(child.getData().getId());
            }
            collectExpandedNodes(child, expandedNodes);
        }
    }

    /**
     * Left empty, so this table shows no status row.
     */
    @Override
    protected void updateStatusRow(boolean first) {

    }

    @Override
    protected void createDefaultTable() {
        super.createDefaultTable();
        // The header is hidden because the table has a single, self-explaining column.
        table.setDisplayHeader(false);
    }

    @Override
    public boolean checkDiscardChanges() {
        if (areThereUnsavedChanges()) {
            if (!JSSharedUtil.confirm(Localization.getString("form.message.discardChanges"), true)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean areThereUnsavedChanges() {
        // Any checkbox whose state differs from the rendered baseline counts as an unsaved change.
        return !getChangedValues().isEmpty();
    }

    @NotNull
    private List<JTreeModelNode<JSPerm>> getNodesFromSameLevel(@NotNull String permId) {
        List<JTreeModelNode<JSPerm>> others = new ArrayList<JTreeModelNode<JSPerm>>();
        List<JTreeModelNode<JSPerm>> nodes = getNodesForURIs(Collections.singleton(permId));
        for (JTreeModelNode node: nodes) {
            others.addAll(node.getParent().getChildren());
        }
        return others;
    }

    public boolean canMoveUp(@NotNull String permId) {
        List<JTreeModelNode<JSPerm>> nodes = getNodesFromSameLevel(permId);
        // At most two nodes on the level means no move is allowed. With [A, B, C], A cannot move
        // up while B and C can.
        if (nodes.size() <= 2) {
            return false;
        }
        return !permId.equals(nodes.get(0).getData().getId());
    }

    public boolean canMoveDown(@NotNull String permId) {
        List<JTreeModelNode<JSPerm>> nodes = getNodesFromSameLevel(permId);
        if (nodes.size() <= 2) {
            return false;
        }
        // The second-to-last entry is treated as the bottom custom node, so with [A, B, C], B
        // cannot move down and A can.
        JTreeModelNode<JSPerm> bottomCustomNode = nodes.get(nodes.size() - 2);
        return !permId.equals(bottomCustomNode.getData().getId());
    }

    public void moveUp(@NotNull String permId) {
        List<JTreeModelNode<JSPerm>> nodes = getNodesFromSameLevel(permId);
        // Callers are expected to check canMoveUp first; a node at index 0 would be inserted at -1
        // and fail.
        final int positionOfNode = getIndexOfNode(permId, nodes);
        if (positionOfNode >= 0) {
            JTreeModelNode<JSPerm> node = nodes.remove(positionOfNode);
            nodes.add(positionOfNode - 1, node);
            // The whole reordered list replaces the parent's children; nothing reaches the server
            // until saveMove.
            node.getParent().setChildren(nodes);
        }
    }

    public void moveDown(@NotNull String permId) {
        List<JTreeModelNode<JSPerm>> nodes = getNodesFromSameLevel(permId);
        // Callers are expected to check canMoveDown first; the last node would be inserted past
        // the end of the list and fail.
        final int positionOfNode = getIndexOfNode(permId, nodes);
        if (positionOfNode >= 0) {
            JTreeModelNode<JSPerm> node = nodes.remove(positionOfNode);
            nodes.add(positionOfNode + 1, node);
            node.getParent().setChildren(nodes);
        }
    }

    private int getIndexOfNode(@NotNull String permId, @NotNull List<JTreeModelNode<JSPerm>> nodes) {
        // Returns the first position whose id equals permId, or -1 so the move methods do nothing.
        for (int i = 0; i < nodes.size(); i++) {
            if (permId.equals(nodes.get(i).getData().getId())) {
                return i;
            }
        }
        return -1;
    }

    public void saveMove(@NotNull String permId) {
        // Sends, in their current order, the URIs of the nodes on this level that are custom set
        // parents; the empty callback ignores the reply.
        List<JTreeModelNode<JSPerm>> nodes = getNodesFromSameLevel(permId);
        List<String> uris = new ArrayList<String>();
        for (JTreeModelNode<JSPerm> node: nodes) {
            if (node.getData().isCustomSetParentNode()) {
                uris.add(node.getData().getUri());
            }
        }
        service.changeCustomSetOrder(scope, uris, new RPCCallback<Void>() {
            @Override
            public void callback(Void result) {

            }
        });
    }

    @NotNull
    public List<String> getParentUri(@NotNull String childURI) {
        List<String> parents = new ArrayList<String>();
        List<JTreeModelNode<JSPerm>> nodes = getNodesForURIs(Collections.singleton(childURI));
        for (JTreeModelNode<JSPerm> node: nodes) {
            parents.add(node.getParent().getLabel());
        }
        return parents;
    }
}
