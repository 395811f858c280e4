/*
 * Edits a list of JSProjectRoles as a two-level tree table. Each project is a full-width row with
 * its roles beneath it. When a project allows adding roles, its last role row is an input row with
 * a role combo box and an add icon. createModel wraps the list in an EditorModel and builds the
 * tree, and user actions (add, remove or restore, combo selection) then change the role lists and
 * tree nodes in place. Each such action fires the model's dataChanged with ignoreNextDataChanged
 * set, so the listener skips the full rebuild that any other dataChanged triggers. setEditOnDemand
 * must run before render or getJDOM, because it is what creates the table.
 */
package com.cydevia.alm.projects.web.js.internal.editors;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.projects.web.shared.JSProjectRoles;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSRole;
import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnsModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTable;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JSProjectsRolesEditor extends HTMLJsContainerWidget implements IJSEditor<List<JSProjectRoles>> {
    private static final String DEBUG_ID = "repositoryProjectRolesEditor";

    /**
     * Created on the first css() call, which also injects the styles once; later calls return the
     * same resource.
     */
    private static CssBundle CSSB;
    public static final Css css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    public static interface Css extends CssResource {
        public String ProjectRow();
    };

    protected static interface CssBundle extends ClientBundle {
        @Source("JSProjectsRolesEditor.css")
        Css css();
    }

    /**
     * Set by createModel and null until then; createTreeNodes and every icon and combo handler
     * read it.
     */
    private JSEditorModel<List<JSProjectRoles>> editorModel;

    /**
     * The root node carries no data; createTreeNodes replaces its children wholesale on every
     * build.
     */
    private JTreeModel<JSUIListObject> treeModel;

    protected JSTableColumnsModel<JSUIListObject> columnsModel;

    private JSTableColumnModel<JSUIListObject> actionsColumnModel;

    /**
     * Snapshot and change detection for the edited list of project roles.
     */
    private static class EditorModel extends JSEditorModel<List<JSProjectRoles>> {

        public EditorModel(List<JSProjectRoles> data, String fieldLabel, IAllowedValues allowedValues, boolean readOnly, boolean canAdd, boolean canRemove, boolean required) {
            super(data, fieldLabel, allowedValues, readOnly, canAdd, canRemove, required);
        }

        @Override
        protected Object doClone(Object object) {
            // Builds a new list holding myClone of each element, in the same order.
            List<JSProjectRoles> list = (List<JSProjectRoles>) object;
            List<JSProjectRoles> result = new ArrayList<JSProjectRoles>();
            for (JSProjectRoles jsProjectRoles : list) {
                result.add((JSProjectRoles) jsProjectRoles.myClone());
            }
            return result;
        }

        @Override
        public boolean isModified() {
            // Reports a change when the sizes differ or any pair at the same position differs by
            // JSSharedUtil.areEqual. Order matters: [A,B] against [B,A] counts as modified when A
            // and B are unequal.
            List<JSProjectRoles> data = this.data;
            List<JSProjectRoles> oldData = this.oldData;
            if (data.size() != oldData.size()) {
                return true;
            }
            Iterator dataIter = data.iterator();

            for (Object element : oldData) {
                if (!JSSharedUtil.areEqual(dataIter.next(), element)) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Maps every project and role object to its tree node. createTreeNodes and the add handler
     * fill it, and getParentNode and the icon factories read it to find rows.
     */
    private Map<JSUIListObject, JTreeModelNode<JSUIListObject>> treeNodes = new HashMap<JSUIListObject, JTreeModelNode<JSUIListObject>>();

    /**
     * Set around each fireDataChanged issued from inside this editor after it has already edited
     * the tree itself; the listener consumes it and skips the rebuild.
     */
    protected boolean ignoreNextDataChanged;
    private boolean editOnDemand;
    private JSTreeTable<JSUIListObject> table;
    /**
     * Icon actions cached per role. Their handlers capture tree nodes, so both caches are cleared
     * whenever the tree is rebuilt.
     */
    private Map<JSUIListObject, JIconAction> editIconActions = new HashMap<JSUIListObject, JIconAction>();
    private Map<JSUIListObject, JIconAction> addIconActions = new HashMap<JSUIListObject, JIconAction>();
    /**
     * One combo per project, created on the first render of that project's input row and reused on
     * later renders.
     */
    private Map<JSProjectRoles, JComboBox<JSRole>> roleCombos = new HashMap<JSProjectRoles, JComboBox<JSRole>>();

    public JSProjectsRolesEditor() {
        JTreeModelNode<JSUIListObject> root = new JTreeModelNode<JSUIListObject>("", "", "", true, null, true, null, null);
        treeModel = new JTreeModel<JSUIListObject>(root);
        // Project rows are drawn as a single cell-less row with a light green background showing
        // the rendered project; role rows go through the column models.
        columnsModel = new JSTableColumnsModel<JSUIListObject>() {

            @Override
            public boolean isRowWithoutCells(JSUIListObject data) {
                return data instanceof JSProjectRoles;
            }

            @Override
            public String getRowWithoutCellsStyle(JSUIListObject data) {
                return "background-color:#E9FFE0"; // light green
            }

            @Override
            public void renderRowWithoutCells(IHTMLJsBuilder builder, JSUIListObject data) {
                JSProjectRoles projectRoles = (JSProjectRoles) data;
                JSRendererFactory.getInstance().render(builder, projectRoles.getProject(), false, true);
            }

        };
        // Columns appear in the order they are added: project, then role, then actions.
        createColumnModels();
        createColumnModelForActions();
    }

    /**
     * Each placeholder role starts flagged as added. Removing it therefore deletes it outright
     * instead of toggling its removed flag, and createProjectTreeNodes uses the flag to avoid
     * appending a second placeholder.
     */
    private JSRole createEmptyDataInstance2() {
        JSRole instance = new JSRole();
        instance.setAdded(true);
        return instance;
    }

    @Override
    @SuppressWarnings("unchecked")
    public JSEditorModel<List<JSProjectRoles>> createModel(List<JSProjectRoles> data, String fieldLabel, IAllowedValues allowedValues, boolean readOnly, boolean canAdd, boolean canRemove, boolean required) {
        // A null list becomes an empty one, so the editor shows no project rows instead of failing
        // in createTreeNodes.
        if (data == null) {
            data = new ArrayList<JSProjectRoles>();
        }
        editorModel = new EditorModel(data, fieldLabel, allowedValues, readOnly, canAdd, canRemove, required);
        editorModel.addListener(new JSEditorModel.DefaultListener() {

            @Override
            public void dataChanged() {
                // The flag is cleared here as well as in the callers' finally blocks, so it
                // suppresses at most one rebuild.
                if (ignoreNextDataChanged) {
                    ignoreNextDataChanged = false;
                } else {
                    // Any other data change discards all nodes and cached icon actions, then
                    // rebuilds the tree from the model data.
                    treeNodes.clear();
                    clearCachedReferences();
                    createTreeNodes();
                }
            }
        });
        createTreeNodes();
        return editorModel;
    }

    protected void clearCachedReferences() {
        // Unregisters the cached actions as children before the maps are emptied, so dropped
        // actions no longer stay registered with this widget.
        unRegisterChildren(editIconActions.values());
        unRegisterChildren(addIconActions.values());
        editIconActions.clear();
        addIconActions.clear();
    }

    private void createTreeNodes() {
        JTreeModelNode<JSUIListObject> rootNode = treeModel.getRootNode();
        List<JTreeModelNode<JSUIListObject>> children = new ArrayList<JTreeModelNode<JSUIListObject>>();
        for (JSProjectRoles data : editorModel.getData()) {
            // Each project node is attached to treeModel and opened, so its roles show without
            // expanding.
            JTreeModelNode<JSUIListObject> projectNode = new JTreeModelNode<JSUIListObject>(null, null, null, true, null, true, data, null);
            projectNode.setModel(treeModel);
            createProjectTreeNodes(projectNode);
            treeNodes.put(data, projectNode);
            children.add(projectNode);
            projectNode.setOpen(true);
        }
        rootNode.setChildren(children);
    }

    private void createProjectTreeNodes(JTreeModelNode<JSUIListObject> projectNode) {
        List<JTreeModelNode<JSUIListObject>> children = new ArrayList<JTreeModelNode<JSUIListObject>>();
        JSProjectRoles projectRoles = (JSProjectRoles) projectNode.getData();
        List<JSRole> roles = projectRoles.getRoles();
        // A null role list is replaced in the project with an empty one, so this method and the
        // add handler can append to it.
        if (roles == null) {
            roles = new ArrayList<JSRole>();
            projectRoles.setRoles(roles);
        }
        boolean canAdd = projectNode.getData().canAdd("roles");
        // Appends a placeholder only when none is already last. For example, roles [A] with A not
        // added become [A, new], and on a later rebuild [A, new] already ends in an added role and
        // stays unchanged. A project that cannot add roles gets no input row.
        if (canAdd && (roles.size() == 0 || !roles.get(roles.size() - 1).isAdded())) {
            roles.add(createEmptyDataInstance2());
        }
        for (JSRole role : roles) {
            JTreeModelNode<JSUIListObject> roleNode = new JTreeModelNode<JSUIListObject>(null, null, null, true, null, true, role, null);
            treeNodes.put(role, roleNode);
            children.add(roleNode);
        }
        projectNode.setChildren(children);
    }

    @Override
    public JSEditorModel<List<JSProjectRoles>> getModel() {
        return editorModel;
    }

    /**
     * Stores the flag, and on the first call only, builds the table over treeModel and
     * columnsModel with selection and highlighting turned off; later calls keep the same table.
     */
    @Override
    public void setEditOnDemand(boolean newValue) {
        editOnDemand = newValue;
        if (table == null) {
            table = new JSTreeTable<JSUIListObject>(treeModel, null, columnsModel, false, false);
            table.setSelectionAllowed(false);
            table.setHighlightAllowed(false);
            registerChild(table);
        }
    }

    @Override
    public boolean isEditOnDemand() {
        return editOnDemand;
    }

    private void createColumnModelForActions() {
        // Width 70. Renders only for role rows: the add icon on the input row and the remove or
        // restore icon on every other role.
        actionsColumnModel = new JSTableColumnModel<JSUIListObject>(columnsModel, true, false, false, 70, false, "left") {

            @Override
            public String getId() {
                return "__actions";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.actions"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSUIListObject data, IHTMLJsContainerWidget container) {
                if (!(data instanceof JSProjectRoles)) {
                    JTreeModelNode<JSUIListObject> parentNode = getParentNode((JSRole) data);
                    if (isAddingRow(data, (JSProjectRoles) parentNode.getData())) {
                        JIconAction addIconAction = getAddIconAction((JSRole) data, parentNode);
                        addIconAction.render(builder);
                    } else {
                        JIconAction editIconAction = getEditIconAction((JSRole) data, parentNode);
                        editIconAction.render(builder);
                    }
                }
            }
        };
        columnsModel.columns().add(actionsColumnModel);
    }

    /**
     * The role must already have a node in treeNodes; that node's parent is its project node.
     */
    private JTreeModelNode<JSUIListObject> getParentNode(JSRole role) {
        JTreeModelNode<JSUIListObject> node = treeNodes.get(role);
        return node.getParent();
    }

    private JIconAction getEditIconAction(final JSRole data, final JTreeModelNode<JSUIListObject> parentNode) {
        final JTreeModelNode<JSUIListObject> childNode = treeNodes.get(data);
        final JSProjectRoles parentData = (JSProjectRoles) parentNode.getData();
        String iconURL;
        // A removed role shows plus to restore it; any other role shows minus to remove it.
        if (data.isRemoved()) {
            iconURL = "/cydevia/ria/images/control/plus.gif";
        } else {
            iconURL = "/cydevia/ria/images/control/minus.gif";
        }
        String tooltip = null;
        // New roles can always be removed, while existing ones only if the project allows removing
        // roles. Otherwise the icon is disabled and its tooltip says the element can't be removed.
        boolean canRemove = data.isAdded() || parentData.canRemove("roles");
        if (!canRemove) {
            tooltip = Localization.getString("administration.userManagement.cantRemoveElement");
        } else {
            tooltip = data.isRemoved() ? Localization.getString("definition.add") : Localization.getString("definition.remove");
        }
        // A cached action is reused with its icon and tooltip refreshed, because its handler reads
        // the role's state at click time.
        JIconAction result = editIconActions.get(data);
        if (result != null) {
            result.setSrc(iconURL);
            result.setTitle(tooltip);
        } else {
            IJSEventHandler action = new IJSEventHandler() {
                public void handleEvent(Event event, Node target) {
                    // Keeps the click from also reaching the enclosing table row.
                    JSUtil.stopEventPropagation(event);
                    try {
                        // The tree is edited directly below, so the listener must not rebuild it.
                        ignoreNextDataChanged = true;
                        // A new role is taken out of both the role list and the tree. An existing
                        // role only has its removed flag toggled and its row redrawn, so it stays
                        // in the list.
                        if (data.isAdded()) {
                            parentData.getRoles().remove(data);
                            parentNode.removeChild(childNode);
                            editorModel.fireDataChanged();
                        } else {
                            if (data.isRemoved()) {
                                data.setRemoved(false);
                                treeModel.fireNodeDataChanged(childNode);
                                editorModel.fireDataChanged();
                            } else {
                                data.setRemoved(true);
                                treeModel.fireNodeDataChanged(childNode);
                                editorModel.fireDataChanged();
                            }
                        }
                    } finally {
                        ignoreNextDataChanged = false;
                    }
                }
            };

            result = new JIconAction(iconURL, action, JSListEditor.css().Icon(), tooltip, true);
            editIconActions.put(data, result);
            registerChild(result);

        }
        result.setDisabled(!canRemove);
        return result;
    }

    private JIconAction getAddIconAction(JSRole data, final JTreeModelNode<JSUIListObject> parentNode) {
        final JTreeModelNode<JSUIListObject> childNode = treeNodes.get(data);
        final JSProjectRoles parentData = (JSProjectRoles) parentNode.getData();
        // Unlike the edit icon, a fresh action is built on every render, and the previous one for
        // this role is unregistered first.
        JIconAction old = addIconActions.get(data);
        if (old != null) {
            unRegisterChild(old);
        }
        IJSEventHandler action = new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                JSUtil.stopEventPropagation(event);
                List<JSRole> list = parentData.getRoles();
                // The list's last role is the placeholder behind this row. It must have an id,
                // normally picked in the combo, before a new placeholder is added.
                JSRole addedItem = list.get(list.size() - 1);
                if (!areRequiredFieldsFilled(addedItem)) {
                    JSSharedUtil.alert(Localization.getString("validation.fillRequiredFields"));
                    return;
                }
                // The new placeholder goes at the end of both the list and the tree, so the filled
                // role is no longer last and isAddingRow now gives it the edit icon. Redrawing its
                // node shows that change.
                JSRole addedInstance = createEmptyDataInstance2();
                list.add(addedInstance);
                JTreeModelNode<JSUIListObject> child = new JTreeModelNode<JSUIListObject>(null, null, null, true, null, true, addedInstance, null);
                treeNodes.put(addedInstance, child);
                parentNode.addChild(child);
                addedItem.setAdded(true);
                treeModel.fireNodeDataChanged(childNode);
                try {
                    ignoreNextDataChanged = true;
                    editorModel.fireDataChanged();
                } finally {
                    ignoreNextDataChanged = false;
                }
            }
        };
        JIconAction result = new JIconAction("/cydevia/ria/images/control/plus.gif", action, JSListEditor.css().Icon(), Localization.getString("definition.add"), true);
        addIconActions.put(data, result);
        registerChild(result);
        return result;
    }

    protected boolean areRequiredFieldsFilled(JSRole data) {
        // Only the id counts: a role with an id passes, while null or a role without an id fails.
        if (data == null || data.getId() == null) {
            return false;
        }
        return true;
    }

    /**
     * True only for the last role of a project that allows adding roles. createProjectTreeNodes
     * and the add handler keep the placeholder last, so it is the row that gets the combo and the
     * add icon. Matching goes through indexOf, so it depends on the roles' equals.
     */
    protected boolean isAddingRow(JSUIListObject data, JSProjectRoles parentData) {
        if (!parentData.canAdd("roles")) {
            return false;
        }
        List<IJSListItem> list = parentData.getRoles();
        if (list.indexOf(data) == list.size() - 1) {
            return true;
        }
        return false;
    }

    private void createColumnModels() {
        createColumnModelForProject();
        createColumnModelForRole();
    }

    private void createColumnModelForProject() {
        columnsModel.columns().add(new JSTableColumnModel<JSUIListObject>(columnsModel, true, false, false, 90, false, "left") {

            @Override
            public String getId() {
                return "project";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.project"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSUIListObject data, IHTMLJsContainerWidget container) {
                // Fills the cell only on project rows; role rows leave this column empty.
                if (data instanceof JSProjectRoles) {
                    JSRendererFactory.getInstance().render(builder, data, false, true);
                }
            }
        });
    }

    protected void createColumnModelForRole() {
        columnsModel.columns().add(new JSTableColumnModel<JSUIListObject>(columnsModel, true, false, false, 180, false, "left") {

            @Override
            public String getId() {
                return "role";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.role"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSUIListObject data, IHTMLJsContainerWidget container) {
                // A role row shows the combo on the input row and the role's own rendering
                // otherwise; project rows leave the cell empty.
                if (!(data instanceof JSProjectRoles)) {
                    JTreeModelNode<JSUIListObject> parentNode = getParentNode((JSRole) data);
                    if (isAddingRow(data, (JSProjectRoles) parentNode.getData())) {
                        renderRoleCell(builder, (JSRole) data, (JSProjectRoles) parentNode.getData());
                    } else {
                        data.render(builder, false, true);
                    }
                }
            }
        });
    }

    protected void renderRoleCell(IHTMLJsBuilder builder, JSRole data, final JSProjectRoles parentData) {
        // Combos are keyed by project, so each project's input row keeps its own combo across
        // renders.
        JComboBox<JSRole> combo = roleCombos.get(parentData);
        if (combo == null) {
            combo = new JComboBox<JSRole>("", convertRoleOptions(parentData), 150, false, false);
            roleCombos.put(parentData, combo);
            registerChild(combo);
            addComboListener(combo, parentData);
        }
        combo.render(builder);
    }

    @SuppressWarnings("unchecked")
    private void addComboListener(final JComboBox<JSRole> combo, final JSProjectRoles parentData) {
        JComboBox.Listener comboListener = new JComboBox.Listener() {
            public void selectionChanged() {
                JComboBox.ComboBoxItem<JSRole> selectedItem = combo.getSelectedItem();
                List<JSRole> list = parentData.getRoles();
                JSRole data;
                // The selection is written into the list's last role, which is the placeholder. If
                // the list is empty, a fresh role is appended to receive it. The not-selected
                // entry has null data and clears uri and id, which makes the add handler reject
                // the row.
                if (list.size() > 0) {
                    data = list.get(list.size() - 1);
                } else {
                    data = new JSRole();
                    list.add(data);
                }
                if (selectedItem.getData() != null) {
                    selectedItem.getData().copyValuesTo(data);
                } else {
                    data.setUri(null);
                    data.setId(null);
                }
                // The tree structure is unchanged, so the model is notified without a rebuild.
                try {
                    ignoreNextDataChanged = true;
                    editorModel.fireDataChanged();
                } finally {
                    ignoreNextDataChanged = false;
                }
            }

            public void openChanged() {
            }
        };
        combo.addListener(comboListener);
    }

    private List<JComboBox.ComboBoxItem<JSRole>> convertRoleOptions(JSProjectRoles data) {
        List<JComboBox.ComboBoxItem<JSRole>> result = new ArrayList<JComboBox.ComboBoxItem<JSRole>>();
        IAllowedValues allowedValues = data.getAllowedValues("roles");
        // The first option is always a not-selected entry with null data.
        result.add(new JComboBox.ComboBoxItem(Localization.getString("definition.notSelected"), null, null, null, null, null));
        if (allowedValues == null) {
            return result;
        }

        // Only allowed values that are JSRole instances are listed, each with its label and icon.
        // When there are no allowed values, the combo offers just the not-selected entry.
        for (IJSUIValue ijsuiValue : allowedValues.get()) {
            Object obj = (Object) ijsuiValue;
            if (obj instanceof JSRole) {
                JSRole role = (JSRole) obj;
                result.add(new JComboBox.ComboBoxItem(role.getLabel(), null, role.getIconUrl(), null, role, null));
            }
        }
        return result;
    }

    @Override
    public Element getJDOM() {
        // Relies on the table that setEditOnDemand creates.
        return table.getJDOM();
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // The debug id is applied on every render, just before the table draws itself.
        table.ensureDebugId(DEBUG_ID);
        table.render(builder);
    }

    @Override
    public String validate() {
        // No checks are made; null means there is no validation message.
        return null;
    }

    @Override
    public void focus() {
    }

    @Override
    public void setTabIndex(int index) {
    }

    @Override
    public void enableMappingSupport() {
    }

    @Override
    public void setMultiEditStyle() {
    }

}
