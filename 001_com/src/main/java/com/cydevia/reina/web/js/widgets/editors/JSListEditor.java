/*
 * Abstract GWT widget that edits a list of items as rows of a tree table, with one row node per
 * item under a single root node. When the list is editable and adding is allowed, an extra "adding
 * row" is kept as the list's last item to act as the input line. createModel builds the
 * JSListEditorModel and listens to it: the add, change and remove handlers keep the treeNodes map
 * and the tree model in step, and a general dataChanged rebuilds every node. A trailing actions
 * column shows add, remove or restore icons, plus optional up and down icons; these are cached per
 * item. Call createModel before setEditOnDemand, which reads the model and creates the table that
 * render and setVisible use.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.ui.client.model.AllowedValuesClientLoader;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.LazyLoadedAllowedValues;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnsModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTable;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTableRow;
import com.cydevia.reina.web.shared.IJSAllowedValuesLoader;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply the data columns, the empty item used as the adding row and the required-field
 * check; the other protected methods are hooks with neutral defaults.
 */
public abstract class JSListEditor<T extends IJSListItem> extends HTMLJsContainerWidget implements IJSEditor<List<IJSListItem>> {

    public interface CSS extends CssResource {
        String CellRemoved();

        String Icon();

        String IconMove();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("JSListEditor.css")
        CSS css();
    }

    private static CssBundle CSSB;

    /**
     * Creates the bundle and injects its stylesheet only on the first call; later calls reuse the
     * same CSS instance.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = (CssBundle) GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    protected JSListEditorModel editorModel;
    protected JTreeModel<T> treeModel;
    protected JSTableColumnsModel<T> columnsModel;
    /**
     * Maps each displayed item to its row node so change and remove events can find the node;
     * lookups rely on the item's equals and hashCode.
     */
    private Map<T, JTreeModelNode<T>> treeNodes = new HashMap<T, JTreeModelNode<T>>();
    protected JSTreeTable<T> table;
    protected boolean editOnDemand;
    /**
     * Set by the add, change and remove handlers so the model's next dataChanged is swallowed once
     * instead of rebuilding all row nodes.
     */
    private boolean ignoreNextDataChanged;
    /**
     * While true, handleElementChanged does not refresh the item's row; the protected
     * fireElementChanged sets it for the length of one notification.
     */
    protected boolean ignoreNextElementChanged;
    private JSTableColumnModel<T> actionsColumnModel;
    /**
     * When false, committing the adding row swaps the add icon's HTML for the edit icon directly
     * instead of firing elementChanged for the row.
     */
    protected boolean doFireElementChanged = true;
    protected boolean displayHeader = true;
    /**
     * One remove/restore icon per item, reused and updated on each render of that row.
     */
    private Map<T, JIconAction> editIconActions = new HashMap<T, JIconAction>();
    private JIconAction addIconAction;
    protected boolean isMultiEdit;
    public boolean validateAll = false;
    private boolean supportsMove;
    /**
     * Created only by setSupportsMove(true); they stay null otherwise, so the move icons must not
     * be requested without it.
     */
    private Map<T, JIconAction> upIconActions;
    private Map<T, JIconAction> downIconActions;
    protected IJSAllowedValuesLoader allowedValuesLoader;
    /**
     * True while an allowed-values request is outstanding, so openChanged2 does not start a second
     * one.
     */
    protected boolean loadRequestSent;
    protected boolean ignoreSelectionChanged;
    /**
     * Set when the editor closes, so a response that arrives afterwards is not applied.
     */
    protected boolean ignoreLoadedAllowedValues;
    public String addIconTooltip = null;
    @Nullable
    protected String debugId;


    /**
     * Passing false lets a subclass run init itself later, for example after setting its own
     * fields.
     */
    protected JSListEditor(boolean callInit) {
        if (callInit) {
            init();
        }
    }


    protected JSListEditor() {
        init();
    }

    /**
     * actionWidth is assigned before init because createColumnModelForActions reads it; this
     * overrides the field's initial value of 70.
     */
    protected JSListEditor(int actionWidth) {
        this.actionWidth = actionWidth;
        init();
    }

    /**
     * On open, if a lazy loader is pending and no request is outstanding, one request is sent; its
     * result is applied only if the widget is still registered with its parents. Closing sets
     * ignoreLoadedAllowedValues so a late result is dropped, and reopening clears it again.
     */
    protected void openChanged2() {
        if (isOpened()) {
            if (allowedValuesLoader != null && !loadRequestSent) {
                ignoreLoadedAllowedValues = false;
                AllowedValuesClientLoader.load(allowedValuesLoader, new RPCRegisteredCallback<IAllowedValues>() {

                    @Override
                    public void callback(IAllowedValues data) {
                        loadRequestSent = false;
                        if (JSListEditor.this.isRegisteredWithParents()) {
                            allowedValuesLoaded(data);
                        }
                    }

                    @Override
                    public boolean handleError(Throwable error) {
                        loadRequestSent = false;
                        return super.handleError(error);
                    }
                });
                loadRequestSent = true;
            }
        } else {
            ignoreLoadedAllowedValues = true;
        }
    }

    /**
     * Returns false by default, so openChanged2 starts no load unless a subclass reports the
     * editor as open.
     */
    protected boolean isOpened() {
        return false;
    }

    /**
     * ignoreSelectionChanged stays true while the values are applied, so subclass selection
     * handlers can skip the changes caused by the load. The loader is cleared only after a
     * successful apply, which stops further loads.
     */
    protected void allowedValuesLoaded(IAllowedValues data) {
        if (!ignoreLoadedAllowedValues) {
            try {
                ignoreSelectionChanged = true;
                allowedValuesLoaded2(data);
                allowedValuesLoader = null;
            } finally {
                ignoreSelectionChanged = false;
            }
        }
    }

    protected void allowedValuesLoaded2(IAllowedValues data) {
        editorModel.setAllowedValues(data);
    }

    /**
     * For lazily loaded values, adds one "loading" placeholder item to converted and remembers the
     * loader for openChanged2. It returns true so the caller knows the real values are not
     * available yet.
     */
    protected boolean handleAllowedValuesLoader(IAllowedValues allowedValues, List converted) {
        if (allowedValues != null && allowedValues.isLazyLoaded()) {
            converted.add(new JComboBox.ComboBoxItem(Localization.getString("definition.loading"), //$NON-NLS-1$
                    null,
                    null,
                    null,
                    null,
                    null));
            LazyLoadedAllowedValues lazy = (LazyLoadedAllowedValues) allowedValues;
            allowedValuesLoader = lazy.getLoader();
            return true;
        }
        return false;
    }

    /**
     * The empty root only holds the item rows; subclass columns are created first, so the actions
     * column is appended last.
     */
    protected void init() {
        JTreeModelNode<T> root = new JTreeModelNode<T>("", "", "", true, null, true, null, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        this.treeModel = new JTreeModel<T>(root);
        columnsModel = new JSTableColumnsModel<T>();

        createColumnModels();
        createColumnModelForActions();

    }

    @Override
    public Element getJDOM() {
        return null;
    }

    public JSTreeTable<T> getTable() {
        return table;
    }

    /**
     * In read-only mode, items are written directly as a plain table through IJSUIValue, skipping
     * the adding row. The first shown item writes the table start and the header, and that same
     * item writes the end. An empty list, or a first item that is not an IJSUIValue, renders
     * nothing. Otherwise the tree table is rendered, which exists only after setEditOnDemand.
     */
    @Override
    public void render(IHTMLJsBuilder builder) {
        if (editorModel.isReadOnly()) {
            List<IJSListItem> data = editorModel.getData();
            // Only the first item is type-checked; every later item is then cast to IJSUIValue.
            if (data.size() > 0 && data.get(0) instanceof IJSUIValue) {
                IJSUIValue firstItem = null;
                for (Object dataItem : data) {
                    IJSUIValue element = (IJSUIValue) dataItem;
                    if (!((IJSListItem) element).isAddingRow()) {
                        if (firstItem == null) {
                            if (debugId != null) {
                                element.ensureTableDebugId(debugId + "ReadOnly"); //$NON-NLS-1$
                            }
                            element.renderTableStart(builder);
                            element.renderTableHeaderRow(builder, null, false);
                            firstItem = element;
                        }
                        element.renderTableDataRow(builder, null, true, false);
                    }
                }
                if (firstItem != null) {
                    firstItem.renderTableEnd(builder);
                }
            }
        } else {
            if (debugId != null) {
                table.ensureDebugId(debugId);
            }
            table.render(builder);
        }

    }

    protected abstract void createColumnModels();

    protected abstract T createEmptyDataInstance();

    /**
     * A null return leaves the table's default column for autoresize.
     */
    protected JSTableColumnModel<T> getColumnModelForAutoresize() {
        return null;
    }

    /**
     * Marks the new item both as added, so once committed it is deleted outright rather than
     * flagged, and as the adding row, so it shows the add icon.
     */
    private T createEmptyDataInstance2() {
        T instance = createEmptyDataInstance();
        instance.setAdded(true);
        instance.setAddingRow(true);
        return instance;
    }

    @Override
    public void focus() {

    }

    /**
     * Hides the actions column in read-only mode, then re-checks whether the adding row should be
     * shown.
     */
    protected void readOnlyChanged2() {
        actionsColumnModel.setVisible(!editorModel.isReadOnly());
        canAddChanged2();
    }

    /**
     * Walks the items that are not removed and stops at the first one whose required fields are
     * missing. isLast is true only for the final list item, normally the adding row. Before that
     * point, the validateElement messages of added items (or of all items when validateAll is set)
     * are joined with newlines. Example: messages m1 and m2 on the first two items and a missing
     * field on the third give "fill-required text\nm1\nm2". Null means the list is valid.
     */
    @Override
    public String validate() {
        boolean failed = false;
        String validateMessage = null;

        @SuppressWarnings("unchecked")
        Iterator<T> iter = ((List) editorModel.data).iterator();
        while (iter.hasNext()) {
            T item = (T) iter.next();
            if (!item.isRemoved()) {

                // Because of the break, items after the first incomplete one are not validated at
                // all.
                if (!areRequiredFieldsFilled(item, !iter.hasNext())) {
                    failed = true;
                    break;
                }

                if (item.isAdded() || validateAll) {
                    String vm = validateElement(item);
                    if (vm == null) {
                        continue;
                    }

                    if (validateMessage != null) {
                        validateMessage += "\n" + vm; //$NON-NLS-1$
                    } else {
                        validateMessage = vm;
                    }
                }
            }
        }

        String message = null;
        if (failed) {
            message = Localization.getString("dialog.customizeQueries.fillRequiredFieldsIn", editorModel.getFieldLabel()); //$NON-NLS-1$
        }
        if (validateMessage != null) {
            if (failed) {
                message = message + "\n" + validateMessage; //$NON-NLS-1$
            } else {
                message = validateMessage;
            }
        }
        return message;
    }

    /**
     * Only the last item is inspected; the adding row is always kept at the end of the list.
     */
    protected boolean hasAddingRow(List<IJSListItem> data) {
        if (data != null && data.size() > 0 && data.get(data.size() - 1).isAddingRow()) {
            return true;
        }
        return false;
    }

    protected T getAddingRow(List<IJSListItem> data) {
        if (data == null || data.size() == 0) {
            return null;
        }

        IJSListItem item = data.get(data.size() - 1);
        if (item.isAddingRow()) {
            return (T) item;
        }
        return null;
    }

    /**
     * When adding is allowed, the adding row is appended and announced, and the add handler
     * creates its node. If the row already exists but has no node (createTreeNodes skipped it),
     * only the node is added. When adding is not allowed, the row's node is removed but the item
     * itself stays in the data list.
     */
    protected void canAddChanged2() {
        List<IJSListItem> data = editorModel.getData();
        if (canAdd()) {
            if (!hasAddingRow(data)) {
                T addingRow = createEmptyDataInstance2();
                data.add(addingRow);
                editorModel.fireElementAdded(addingRow);
            } else {
                if (treeNodes.get(getAddingRow(data)) == null) {
                    addTreeNode(getAddingRow(data));
                }
            }
        } else {
            T addingRow = getAddingRow(data);
            if (addingRow != null) {
                JTreeModelNode<T> node = treeNodes.remove(addingRow);
                if (node != null) {
                    treeModel.getRootNode().removeChild(node);
                }
            }
        }
    }

    protected void canRemoveChanged2() {
        recreateTableNodes();
    }

    /**
     * The cached icon actions are kept; only the node map and subclass caches are reset before the
     * nodes are rebuilt.
     */
    private void recreateTableNodes() {
        treeNodes.clear();
        clearCachedReferences();
        createTreeNodes();
    }

    protected void allowedValuesChanged2() {
    }

    protected void elementRemoved2(T element) {
    }

    protected void elementAdded2(T element) {
    }

    /**
     * A null list is replaced by an empty one, and editable, addable lists get an adding row
     * before the model is built. After the listeners are wired, the nodes are built and
     * readOnlyChanged2 sets the actions column and the adding-row node to match.
     */
    @Override
    public JSEditorModel<List<IJSListItem>> createModel(List<IJSListItem> data, String fieldLabel, IAllowedValues allowedValues,
            boolean readOnly, boolean canAdd, boolean canRemove, boolean required) {
        if (data == null) {
            data = new ArrayList<IJSListItem>();
        }
        if (!readOnly && canAdd && !hasAddingRow(data)) {
            data.add(createEmptyDataInstance2());
        }
        editorModel = new JSListEditorModel(data, fieldLabel, allowedValues, readOnly, canAdd, canRemove, required);

        editorModel.addListener(new JSEditorModel.DefaultListener() {

            // A rebuild first restores a missing adding row even if adding is off; createTreeNodes
            // then leaves it out of the table in that case.
            @Override
            public void dataChanged() {
                if (ignoreNextDataChanged) {
                    ignoreNextDataChanged = false;
                } else {
                    List<IJSListItem> data = editorModel.getData();
                    if (!hasAddingRow(data)) {
                        data.add(createEmptyDataInstance2());
                    }
                    recreateTableNodes();
                }
            }

            public void readOnlyChanged() {
                JSListEditor.this.readOnlyChanged2();
            }

            public void allowedValuesChanged() {
                JSListEditor.this.allowedValuesChanged2();
            }

            public void canAddChanged() {
                JSListEditor.this.canAddChanged2();
            }

            public void canRemoveChanged() {
                canRemoveChanged2();
            }

        });

        editorModel.addListListener(new JSListEditorModel.ListListener() {
            @Override
            public void elementAdded(IJSListItem element) {
                handleElementAdded(element);
            }

            @Override
            public void elementChanged(IJSListItem element) {
                handleElementChanged(element);
            }

            @Override
            public void elementRemoved(IJSListItem element) {
                handleElementRemoved(element);
            }

        });

        createTreeNodes();

        readOnlyChanged2();

        return editorModel;
    }

    /**
     * The node is inserted at the item's index in the data list, so the item must already be in
     * the list before elementAdded is fired.
     */
    protected void handleElementAdded(IJSListItem element) {
        addTreeNode(element);
        ignoreNextDataChanged = true;
        elementAdded2((T) element);
    }

    private void addTreeNode(IJSListItem element) {
        JTreeModelNode<T> child = new JTreeModelNode<T>(null, null, null, true, null, true, (T) element, null);
        int index = editorModel.getData().indexOf(element);
        treeModel.getRootNode().addChild(child, index);
        treeNodes.put((T) element, child);
    }

    /**
     * ignoreNextDataChanged is set even when the row refresh itself is suppressed.
     */
    protected void handleElementChanged(IJSListItem element) {
        if (!ignoreNextElementChanged) {
            JTreeModelNode<T> treeNode = treeNodes.get(element);
            treeModel.fireNodeDataChanged(treeNode);
        }
        ignoreNextDataChanged = true;
    }

    /**
     * Only the node is removed here; the caller is expected to have taken the item out of the data
     * list already.
     */
    protected void handleElementRemoved(IJSListItem element) {
        JTreeModelNode<T> treeNode = treeNodes.remove(element);
        treeModel.getRootNode().removeChild(treeNode);
        ignoreNextDataChanged = true;
        elementRemoved2((T) element);
    }

    protected void clearCachedReferences() {
    }

    /**
     * Builds the full child list in data order, leaving out the adding row when adding is not
     * allowed and any item displayElement rejects. setChildren then replaces the root's children
     * in one step.
     */
    private void createTreeNodes() {

        if (treeModel == null) {

            JSSharedUtil.alert(JSContext.getStackTrace());
        }

        JTreeModelNode<T> rootNode = treeModel.getRootNode();
        List<JTreeModelNode<T>> children = new ArrayList<JTreeModelNode<T>>();

        for (Iterator<T> iter = ((List) editorModel.getData()).iterator(); iter.hasNext();) {
            T data = iter.next();
            if (!canAdd() && data.isAddingRow()) {
                continue;
            }
            if (displayElement(data)) {
                JTreeModelNode<T> child = new JTreeModelNode<T>(null, null, null, true, null, true, data, null);
                treeNodes.put(data, child);
                children.add(child);
            }
        }

        rootNode.setChildren(children);
    }

    protected boolean displayElement(T data) {
        return true;
    }

    @Override
    public JSListEditorModel getModel() {
        return editorModel;
    }

    /**
     * Needs editorModel, since readOnlyChanged2 reads it. The table is created on the first call
     * only; later calls just update the flag and the actions column.
     */
    @Override
    public void setEditOnDemand(boolean newValue) {
        editOnDemand = newValue;

        readOnlyChanged2();
        if (table == null) {

            table = new JSTreeTable<T>(treeModel, null, columnsModel, false, false) {
                @Override
                protected JSTreeTableRow<T> createTableRow(JTreeModelNode<T> node) {
                    JSTreeTableRow<T> row = createTableRow2(node);
                    if (row == null) {
                        row = super.createTableRow(node); }
                    setRowStyle(node, row);
                    return row;
                }

                @Override
                protected JSTreeTableRow<T> createTableRow(String rowId, JTreeModelNode<T> node) {
                    JSTreeTableRow<T> row = createTableRow2(rowId, node);
                    if (row == null) {
                        row = super.createTableRow(rowId, node); }
                    setRowStyle(node, row);
                    return row;
                }

                private void setRowStyle(JTreeModelNode<T> node, JSTreeTableRow<T> row) {
                    if (node != null && node.getData() != null) {
                        if (node.getData().isRemoved()) {
                            row.handleDataRemoved();
                        }
                    }
                }

                // Finds the item behind the node by a linear search of treeNodes, then switches
                // the row between the removed and normal styles.
                @Override
                protected void actionNodeDataChanged(JTreeModelNode<T> node, JSTreeTableRow<T> row) {
                    for (Object element : treeNodes.keySet()) {

                        T data = (T) element;
                        if (node.equals(treeNodes.get(data))) {
                            if (data.isRemoved()) {
                                row.handleDataRemoved();
                            } else {
                                row.handleDataAdded();
                            }
                            break;
                        }
                    }
                }

                @Override
                public boolean hasWrapStyle() {
                    return JSListEditor.this.hasWrapStyle();
                }
            };
            // Lite mode with no selection, highlighting or column menu; the table sizes itself and
            // keeps a fixed height.
            table.isLiteMode = true;
            table.setSelectionAllowed(false);
            table.setHighlightAllowed(false);
            table.setDisplayHeader(displayHeader);
            table.setDisableColumnContextMenu(true);
            table.setAutoresize(true);
            table.setAllowHeightChange(false);

            JSTableColumnModel<T> columnModelForAutoresize = getColumnModelForAutoresize();
            if (columnModelForAutoresize != null) {
                table.setColumnModelForAutoresize(columnModelForAutoresize);
            }
            registerChild(table);

        }
    }

    protected boolean hasWrapStyle() {
        return false;
    }

    protected JSTreeTableRow<T> createTableRow2(String rowId, JTreeModelNode<T> node) {
        return null;
    }

    protected JSTreeTableRow<T> createTableRow2(JTreeModelNode<T> node) {
        return null;
    }

    @Override
    public boolean isEditOnDemand() {
        return editOnDemand;
    }

    private int actionWidth = 70;

    /**
     * A centred column with the fixed id "__actions" and width actionWidth; each cell shows the
     * actions for its item.
     */
    private void createColumnModelForActions() {
        actionsColumnModel = new JSTableColumnModel<T>(columnsModel, true, false, false, actionWidth, false, "center") { //$NON-NLS-1$

            @Override
            public String getId() {

                return "__actions"; //$NON-NLS-1$
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.actions")); //$NON-NLS-1$
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, T data, IHTMLJsContainerWidget container) {
                renderActions(builder, data);
            }
        };
        columnsModel.columns().add(actionsColumnModel);
    }

    /**
     * Shows a plus icon to restore removed items and a minus icon otherwise, and is disabled when
     * canRemove is false. On click, an added item is taken out of the list and announced as
     * removed. A removed item is restored, and any other item is flagged removed. Deletion and
     * flagging first ask for confirmation when getRemoveConfirmationMessage is set.
     */
    private JIconAction getEditIconAction(final T data) {
        String iconURL;
        if (data.isRemoved()) {
            iconURL = "/cydevia/ria/images/control/tablePlus.png"; //$NON-NLS-1$
        } else {
            iconURL = "/cydevia/ria/images/control/tableMinus.png"; //$NON-NLS-1$
        }
        String tooltip = null;

        boolean canRemove = canRemove(data);

        if (!canRemove) {
            tooltip = getCannotRemoveTooltip(data);
        } else {
            tooltip = data.isRemoved() ? Localization.getString("definition.add") //$NON-NLS-1$
                    : Localization.getString("definition.delete"); //$NON-NLS-1$
        }

        JIconAction result = editIconActions.get(data);
        if (result != null) {
            result.setSrc(iconURL);
            result.setTitle(tooltip);
        } else {

            IJSEventHandler action = new IJSEventHandler() {

                @Override
                public void handleEvent(Event event, Node target) {
                    JSUtil.stopEventPropagation(event);

                    // Added items have no existing counterpart, so they leave the list; existing
                    // items are only flagged so the removal can be undone.
                    if (data.isAdded()) {
                        if (getRemoveConfirmationMessage() != null) {
                            if (JSSharedUtil.confirm(getRemoveConfirmationMessage(), true)) {
                                editorModel.getData().remove(data);
                                editorModel.fireElementRemoved(data);
                            }
                        } else {
                            editorModel.getData().remove(data);
                            editorModel.fireElementRemoved(data);
                        }
                    } else if (data.isRemoved()) {
                        data.setRemoved(false);
                        editorModel.fireElementChanged(data);
                    } else {
                        if (getRemoveConfirmationMessage() != null) {
                            if (JSSharedUtil.confirm(getRemoveConfirmationMessage(), true)) {
                                data.setRemoved(true);
                                editorModel.fireElementChanged(data);
                            }
                        } else {
                            data.setRemoved(true);
                            editorModel.fireElementChanged(data);
                        }
                    }

                }

            };

            result = new JIconAction(iconURL, action, css().Icon(), tooltip, true);
            this.registerChild(result);
            editIconActions.put(data, result);

        }
        result.setDisabled(!canRemove);

        return result;
    }

    protected String getCannotRemoveTooltip(T data) {
        return Localization.getString("form.workitem.button.minus.cannotRemoveElement.tooltip"); //$NON-NLS-1$
    }

    /**
     * Newly added items can always be removed; existing ones depend on the model's canRemove.
     */
    protected boolean canRemove(T data) {
        if (data.isAdded() || editorModel.canRemove()) {
            return true;
        }
        return false;
    }

    protected String getRemoveConfirmationMessage() {
        return null;
    }

    /**
     * A new add action is built on each render and the previous one is unregistered, so at most
     * one is registered at a time. On click, the last item (the adding row) must pass the
     * required-field check. It is then loaded, validated and committed, and a fresh adding row is
     * appended.
     */
    private JIconAction getAddIconAction(final T data) {
        if (addIconAction != null) {
            unRegisterChild(addIconAction);
        }

        IJSEventHandler action = new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                JSUtil.stopEventPropagation(event);

                // The last item is expected to exist, since this icon is only rendered for the
                // adding row.
                final T addedItem = ObjectUtils.notNull(getLastItem());
                if (!areRequiredFieldsFilled(addedItem, false)) {
                    JSSharedUtil.alert(Localization.getString("dialog.customizeQueries.fillRequiredFields")); //$NON-NLS-1$
                    return;
                }
                // With finishCallback false, if canLoadLastItem returns false the callback is
                // never run and nothing is committed.
                loadLastItem(new RPCCallback<Void>() {
                    @Override
                    public void callback(Void result) {
                        T addedItem = ObjectUtils.notNull(getLastItem());
                        String validationMessage = validateElement(addedItem);
                        if (validationMessage != null) {
                            JSSharedUtil.alert(validationMessage);
                            return;
                        }

                        // The item stops being the adding row before the new empty item is
                        // appended, so hasAddingRow sees only the new one.
                        addedItem.setAddingRow(false);
                        T newEmptyItem = createEmptyDataInstance2();
                        editorModel.getData().add(newEmptyItem);

                        if (!doFireElementChanged) {
                            // data is the item this add icon was rendered for; its cell's HTML is
                            // replaced by the edit icon without re-rendering the row.
                            Element rootObject = (Element) addIconAction.getJDOM().getParentNode();

                            IHTMLJsBuilder builder = new HTMLBuilder();
                            JIconAction editIconAction = getEditIconAction(data);
                            registerChild(editIconAction);
                            unRegisterChild(addIconAction);
                            editIconAction.render(builder);
                            rootObject.setInnerHTML(builder.toString());
                        }


                        editorModel.fireElementAdded(newEmptyItem);
                        // "added" is set only after the new empty row has been fired
                        addedItem.setAdded(true);
                        // The change event re-renders the committed row, which now gets the edit
                        // icon because it is no longer the adding row.
                        if (doFireElementChanged) {
                            editorModel.fireElementChanged(addedItem);
                        }
                    }
                }, false);
            }
        };

        JIconAction result = new JIconAction("/cydevia/ria/images/control/tablePlus.png", action, css().Icon(), //$NON-NLS-1$
                addIconTooltip != null ? addIconTooltip : Localization.getString("definition.add"), true); //$NON-NLS-1$
        this.registerChild(result);

        addIconAction = result;
        return result;
    }

    /**
     * Returns null for an empty list.
     */
    @Nullable
    private T getLastItem() {
        List<T> list = (List) editorModel.getData();
        int size = list.size();
        return (T) (size > 0 ? list.get(size - 1) : null);
    }

    /**
     * Loads the last item when the subclass allows it. Otherwise the callback is still run, but
     * only when finishCallback is true.
     */
    public void loadLastItem(@Nullable RPCCallback<Void> dataLoadedCallback, boolean finishCallback) {
        T lastItem = getLastItem();
        if (canLoadLastItem() && lastItem != null) {
            load(lastItem, dataLoadedCallback);
        } else if (finishCallback && dataLoadedCallback != null) {
            dataLoadedCallback.callback(null);
        }
    }

    protected boolean canLoadLastItem() {
        return true;
    }

    /**
     * By default, reports completion at once; a subclass can fetch item data and call back later.
     */
    protected void load(@NotNull T item, @Nullable RPCCallback<Void> dataLoadedCallback) {
        if (dataLoadedCallback != null) {
            dataLoadedCallback.callback(null);
        }
    }

    /**
     * isLast is true only for the final list item during validate; the add icon always passes
     * false.
     */
    protected abstract boolean areRequiredFieldsFilled(T element, boolean isLast);

    protected String validateElement(T element) {
        return null;
    }

    /**
     * Notifies listeners without refreshing the row node; the flag is reset in finally even if a
     * listener throws.
     */
    protected final void fireElementChanged(T data) {
        ignoreNextElementChanged = true;
        try {
            editorModel.fireElementChanged(data);
        } finally {
            ignoreNextElementChanged = false;
        }
    }

    protected boolean isAddingRow(T element) {
        return element.isAddingRow();
    }

    private boolean canAdd() {
        if (!editorModel.isReadOnly() && editorModel.canAdd()) {
            return true;
        }
        return false;
    }

    /**
     * Requires the table, so setEditOnDemand must have been called first.
     */
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        table.setVisible(visible);
    }

    /**
     * Stored so a table created later picks it up, and applied at once if the table already
     * exists.
     */
    public void setDisplayHeader(boolean displayHeader) {
        this.displayHeader = displayHeader;
        if (table != null) {
            table.setDisplayHeader(displayHeader);
        }
    }

    /**
     * With moving on, up icons skip the first and last items and down icons skip the last two.
     * Example: five items at indices 0–4, where 4 is the adding row: up appears on 1–3 and down on
     * 0–2.
     */
    protected void renderActions(IHTMLJsBuilder builder, T data) {

        if (isAddingRow(data)) {
            JIconAction addIconAction = getAddIconAction(data);
            addIconAction.render(builder);
        } else {
            JIconAction editIconAction = getEditIconAction(data);
            editIconAction.render(builder);
        }
        if (supportsMove) {
            int dataIndex = editorModel.getData().indexOf(data);
            int modelSize = editorModel.getData().size();

            if (!(dataIndex == 0 || dataIndex == modelSize - 1)) { // first and last elem have no up icon
                JIconAction upIconAction = getUpIconAction(data);
                upIconAction.render(builder);
            }
            if (!(dataIndex >= modelSize - 2)) { // last and preLast has no downIcon
                JIconAction downIconAction = getDownIconAction(data);
                downIconAction.render(builder);
            }
        }
    }

    /**
     * Each item gets one cached down icon; clicking it passes false to move.
     */
    private JIconAction getDownIconAction(final T data) {
        JIconAction downIcon = downIconActions.get(data);
        if (downIcon == null) {
            downIcon = new JIconAction("/cydevia/ria/images/control/list_arrow_down.gif", //$NON-NLS-1$
                    new IJSEventHandler() {

                        @Override
                        public void handleEvent(Event event, Node target) {
                            move(false, data);
                        }
                    }, css().IconMove(), Localization.getString("definition.down"), true); //$NON-NLS-1$
            downIconActions.put(data, downIcon);
            this.registerChild(downIcon);
        }
        return downIcon;
    }

    /**
     * Each item gets one cached up icon; clicking it passes true to move.
     */
    private JIconAction getUpIconAction(final T data) {
        JIconAction upIcon = upIconActions.get(data);
        if (upIcon == null) {

            upIcon = new JIconAction("/cydevia/ria/images/control/list_arrow_up.gif", //$NON-NLS-1$
                    new IJSEventHandler() {

                        @Override
                        public void handleEvent(Event event, Node target) {
                            move(true, data);

                        }
                    }, css().IconMove(), Localization.getString("definition.up"), true); //$NON-NLS-1$
            upIconActions.put(data, upIcon);
            this.registerChild(upIcon);
        }
        return upIcon;
    }

    /**
     * Does nothing by default, so the arrows have no effect unless a subclass reorders the data.
     */
    protected void move(boolean up, T data) {
    }

    /**
     * Turning moving off keeps any existing maps, and turning it on again replaces them with empty
     * ones.
     */
    public void setSupportsMove(boolean supportsMove) {
        this.supportsMove = supportsMove;
        if (supportsMove) {
            upIconActions = new HashMap<T, JIconAction>();
            downIconActions = new HashMap<T, JIconAction>();
        }
    }

    @Override
    public void setMultiEditStyle() {
        isMultiEdit = true;
    }

    @Override
    public void setTabIndex(int index) {
    }

    /**
     * Prepares a message for appending: null becomes "", and "a" becomes "a\n".
     */
    protected String addNewLineOrInitializeMessage(String message) {
        if (message == null) {
            message = ""; //$NON-NLS-1$
        } else {
            message += "\n"; //$NON-NLS-1$
        }
        return message;
    }

    @Override
    public void enableMappingSupport() {
    }

    /**
     * Applied at render: the read-only table gets fieldId + "ReadOnly", and the tree table gets
     * fieldId itself.
     */
    public void ensureDebugId(@NotNull String fieldId) {
        debugId = fieldId;
    }

}
