/*
 * Edits the links between one matrix row work item and one column work item, one table row per
 * link, with columns for direction, suspect flag, role and revision. Which item a link starts from
 * follows from its workitemURI: if it points at the column item the link runs row to column, and
 * if it points at the row item it runs column to row. Each editable cell keeps its widget in a map
 * keyed by the link, so a later render of that row reuses the widget. Both maps are emptied
 * through elementRemoved2 and clearCachedReferences. setData must be called before any cell
 * renders, because every column and the from/to lookups read rowData and colData.
 */
package com.cydevia.alm.tracker.web.js.internal.matrix;

import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.matrix.JSTrMatrixWorkItem;
import com.cydevia.alm.tracker.web.js.internal.editors.JSRevisionEditor;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrMatrixDetailsEditor extends JSListEditor<JSLinkedWorkItem> {

    /**
     * Each map holds one widget per link and survives re-renders of the same row; removal paths
     * must unregister the widget as well as drop it from its map.
     */
    private Map<JSLinkedWorkItem, JComboBox<Boolean>> directionCombos = new HashMap<JSLinkedWorkItem, JComboBox<Boolean>>();
    private Map<JSLinkedWorkItem, JComboBox<JSLinkRoleOpt>> roleCombos = new HashMap<JSLinkedWorkItem, JComboBox<JSLinkRoleOpt>>();
    /**
     * The listener last attached to each link's role combo, kept so the next render can detach it
     * before adding a new one; otherwise each render would stack another listener.
     */
    private Map<JSLinkedWorkItem, JComboBox.Listener> roleComboListeners = new HashMap<JSLinkedWorkItem, JComboBox.Listener>();
    private Map<JSLinkedWorkItem, JSCheckBox> suspectCheckboxes = new HashMap<JSLinkedWorkItem, JSCheckBox>();

    /**
     * Revision editors per link, created with the link's target URI; the direction listener
     * updates that URI when the target flips.
     */
    private Map<JSLinkedWorkItem, JSRevisionEditor> revisionEditors = new HashMap<JSLinkedWorkItem, JSRevisionEditor>();

    /**
     * The two fixed work items of the matrix cell being edited; every link in the list connects
     * these two.
     */
    private JSTrMatrixWorkItem rowData;
    private JSTrMatrixWorkItem colData;

    public void setData(JSTrMatrixWorkItem rowData, JSTrMatrixWorkItem colData) {
        this.rowData = rowData;
        this.colData = colData;
    }

    @Override
    protected void elementRemoved2(final JSLinkedWorkItem element) {
        // Each removed widget is unregistered as a child as well as dropped from its map, so a
        // deleted row leaves no registered widgets behind.
        unRegisterChild(directionCombos.remove(element));
        unRegisterChild(roleCombos.remove(element));
        unRegisterChild(suspectCheckboxes.remove(element));
        unRegisterChild(revisionEditors.remove(element));
    }

    @Override
    protected void clearCachedReferences() {
        // Children are unregistered while the maps still hold them; clearing first would lose the
        // references needed to unregister.
        unRegisterChildren(directionCombos.values());
        unRegisterChildren(roleCombos.values());
        unRegisterChildren(suspectCheckboxes.values());
        unRegisterChildren(revisionEditors.values());
        directionCombos.clear();
        roleCombos.clear();
        suspectCheckboxes.clear();
        revisionEditors.clear();
    }

    @Override
    protected boolean areRequiredFieldsFilled(JSLinkedWorkItem data, boolean insertRow) {

        // The blank insert row counts as complete only while both role and target are unset, while
        // an existing row needs both set. For example, an insert row with a role chosen but no
        // direction yields false, and a stored link with both set yields true.
        if (insertRow) {
            if (data.role == null && data.workitemURI == null) {
                return true;
            } else {
                return false;
            }
        } else {
            if (data.role != null && data.workitemURI != null) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    protected void createColumnModels() {
        // Columns are appended in this order, so it is also their left-to-right order: row item,
        // direction, suspect, role, revision, column item.
        createColumnModelForRowId();
        createColumnModelForDirection();
        createColumnModelForSuspect();
        createColumnModelForRole();
        createColumnModelForRevision();
        createColumnModelForColId();
    }

    private void createColumnModelForRowId() {
        columnsModel.columns().add(new JSTableColumnModel<JSLinkedWorkItem>(columnsModel, true, false, false, 120, false,
                "left") {

            @Override
            public String getId() {
                return "__row_id";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("dialog.matrixInfo.rowWorkItem"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSLinkedWorkItem data, IHTMLJsContainerWidget container) {
                // The link itself is ignored; every row shows the same matrix row item.
                rowData.renderIconAndGlobalId(builder, false, false, false);
            }
        });
    }

    private void createColumnModelForDirection() {
        columnsModel.columns().add(new JSTableColumnModel<JSLinkedWorkItem>(columnsModel, true, false, false, 70, false,
                "left") {

            @Override
            public String getId() {
                return "__direction";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("dialog.matrixInfo.direction"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSLinkedWorkItem data, IHTMLJsContainerWidget container) {
                // True when the link targets the column item, i.e. it runs row to column.
                boolean isRowCol = colData.getUri().equals(data.workitemURI);

                // Only the row being added gets a direction combo; stored links show a fixed
                // arrow.
                if (isAddingRow(data)) {
                    JComboBox<Boolean> combo = directionCombos.get(data);
                    if (combo == null) {
                        List<JComboBox.ComboBoxItem<Boolean>> items = new ArrayList<JComboBox.ComboBoxItem<Boolean>>();
                        // A blank entry with null data comes first, letting the user leave the
                        // direction unset.
                        items.add(new JComboBox.ComboBoxItem<Boolean>("", "", null, null, null, null));
                        // Each direction is offered only if its source item allows adding links.
                        // The forward arrow carries true (row to column) and the back arrow
                        // carries false.
                        if (rowData.canAdd("linkedWorkItems")) {
                            items.add(new JComboBox.ComboBoxItem<Boolean>("", Localization.getString("definition.arrowForward"),
                                    "/cydevia/ria/images/tr_matrix/arrow_0_1.gif", null, true, null));
                        }
                        if (colData.canAdd("linkedWorkItems")) {
                            items.add(new JComboBox.ComboBoxItem<Boolean>("", Localization.getString("definition.arrowBack"),
                                    "/cydevia/ria/images/tr_matrix/arrow_1_0.gif", null, false, null));
                        }
                        combo = new JComboBox<Boolean>("tr_matrix_direction", items, 35, false, false);
                        registerChild(combo);
                        directionCombos.put(data, combo);

                        // A new combo starts on the direction matching the current target; with a
                        // null target neither branch matches and the combo keeps its default
                        // selection.
                        if (rowData.getUri().equals(data.workitemURI)) {
                            combo.select(true);
                        } else if (colData.getUri().equals(data.workitemURI)) {
                            combo.select(false);
                        }

                        final JComboBox<Boolean> combo2 = combo;

                        combo.addListener(new JComboBox.Listener() {

                            @Override
                            public void selectionChanged() {
                                JComboBox.ComboBoxItem<Boolean> selectedItem = combo2.getSelectedItem();
                                Boolean selected = selectedItem.getData();
                                if (selected != null) {
                                    // true selects the column item as target and false the row
                                    // item, matching getFromItem/getToItem.
                                    String newUri = selected.booleanValue() ? colData.getUri() : rowData.getUri();
                                    if (!newUri.equals(data.workitemURI)) {
                                        data.workitemURI = newUri;
                                        // The revision editor must look up revisions on the new
                                        // target, so its URI is switched along with the link.
                                        JSRevisionEditor revEditor = revisionEditors.get(data);
                                        if (revEditor != null) {
                                            revEditor.setWIUri(newUri);
                                        }
                                        // Flipping the direction swaps from and to items, so the
                                        // role options are rebuilt from the new source item. The
                                        // old role id is remembered so the same role is selected
                                        // again if the new list still offers it.
                                        String oldRoleId = null;
                                        if (data.role != null) {
                                            oldRoleId = data.role.id;
                                        }
                                        JComboBox<JSLinkRoleOpt> roleCombo = roleCombos.get(data);
                                        // This uses roleCombos.get(data) directly, so the role
                                        // cell must already have created a combo for this link.
                                        List<JComboBox.ComboBoxItem<JSLinkRoleOpt>> options = convertRoleOptions(data);
                                        roleCombo.setItems(options);
                                        if (oldRoleId != null) {
                                            for (JComboBox.ComboBoxItem<JSLinkRoleOpt> comboBoxItem : options) {
                                                JSLinkRoleOpt optionData = comboBoxItem.getData();
                                                if (optionData != null && oldRoleId.equals(optionData.id)) {
                                                    roleCombo.select(optionData);
                                                }
                                            }
                                            return;
                                        }
                                    }
                                } else {
                                    // Choosing the blank entry clears the target; this is the only
                                    // branch of the listener that fires elementChanged.
                                    data.workitemURI = null;
                                    fireElementChanged(data);
                                }

                            }

                            @Override
                            public void openChanged() {
                            }
                        });
                    } else if (data.workitemURI == null) {
                        // On re-render the cached combo is re-synced to the link: blank when there
                        // is no target, otherwise the arrow for the current target.
                        combo.select(0);
                    } else {
                        combo.select(isRowCol);
                    }
                    combo.render(builder);
                } else {
                    // Stored links show a static arrow: forward when the target is the column
                    // item, back otherwise.
                    if (isRowCol) {
                        builder.appendImage("/cydevia/ria/images/tr_matrix/arrow_0_1.gif", null, null, null);
                    } else {
                        builder.appendImage("/cydevia/ria/images/tr_matrix/arrow_1_0.gif", null, null, null);
                    }
                }
            }
        });
    }

    private void createColumnModelForSuspect() {
        columnsModel.columns().add(new JSTableColumnModel<JSLinkedWorkItem>(columnsModel, true, false, false, 60, false,
                "left") {

            @Override
            public String getId() {
                return "__suspect";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.suspect"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSLinkedWorkItem data, IHTMLJsContainerWidget container) {
                JSTrMatrixWorkItem fromItem = getFromItem(data);
                // The checkbox is read-only when the link's source item marks linkedWorkItems
                // read-only; with no resolvable source it stays editable.
                boolean readOnly = fromItem != null && fromItem.isReadOnly("linkedWorkItems");
                JSCheckBox checkbox = suspectCheckboxes.get(data);

                if (checkbox == null) {
                    checkbox = new JSCheckBox("", data.suspect, readOnly);
                    // Back-link checkboxes are not cached, so each render of such a row builds and
                    // registers a new one.
                    if (!data.backLink) {
                        suspectCheckboxes.put(data, checkbox);
                    }
                    registerChild(checkbox);
                } else {
                    // The previous callback is detached before the checkbox is reset to the link's
                    // current state, and a new callback is attached below.
                    checkbox.setValueChangedCallback(null);
                    checkbox.setChecked(data.suspect);
                    checkbox.setReadOnly(readOnly);
                }

                final JSCheckBox checkbox2 = checkbox;

                checkbox.setValueChangedCallback(new IJSCallback() {

                    @Override
                    public void callBack() {
                        // The checkbox state is copied into the link and the change is announced,
                        // so the list sees the row as modified.
                        data.suspect = checkbox2.isChecked();
                        fireElementChanged(data);
                    }

                });
                checkbox.render(builder);
            }
        });
    }

    private List<JComboBox.ComboBoxItem<JSLinkRoleOpt>> convertRoleOptions(JSLinkedWorkItem data) {
        List<JComboBox.ComboBoxItem<JSLinkRoleOpt>> result = new ArrayList<JComboBox.ComboBoxItem<JSLinkRoleOpt>>();
        // A LinkedHashSet keeps the source item's role order and drops duplicate entries.
        Set<IJSListItem> roles = new LinkedHashSet<IJSListItem>();
        JSTrMatrixWorkItem fromItem = getFromItem(data);
        if (fromItem != null) {
            fromItem.addRoles(roles);
        }
        // A role whose id equals the source item's moduleRoleId is never offered.
        String moduleRoleId = null;
        if (fromItem != null) {
            moduleRoleId = fromItem.moduleRoleId;
        }
        String toType = null;
        JSTrMatrixWorkItem toItem = getToItem(data);
        if (toItem != null && toItem.getType() != null) {
            toType = toItem.getType().id;
        }
        // The first option is blank with null data, so index 0 means no role. For example, with
        // source roles A and B, B as module role and A allowed for the target type, the list is
        // [blank, A].
        result.add(new JComboBox.ComboBoxItem<JSLinkRoleOpt>("", null, null, null, null, null));
        for (IJSListItem ijsListItem : roles) {
            JSLinkRoleOpt role = (JSLinkRoleOpt) ijsListItem;
            // Each entry is cast to JSLinkRoleOpt, so addRoles must only add that type.
            if (role != null && role.isAllowedToType(toType) && (moduleRoleId == null || !moduleRoleId.equals(role.id))) {
                result.add(new JComboBox.ComboBoxItem<JSLinkRoleOpt>(role.getLabel(), null, null, null, role, null));
            }
        }
        return result;
    }

    private void createColumnModelForRole() {
        columnsModel.columns().add(new JSTableColumnModel<JSLinkedWorkItem>(columnsModel, true, false, false, 110, false,
                "left") {

            @Override
            public String getId() {
                return "__role";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.role"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSLinkedWorkItem data, IHTMLJsContainerWidget container) {
                JSTrMatrixWorkItem fromItem = getFromItem(data);
                // The role is shown as plain text when the source item is read-only for links, or
                // when the link is a module-structure or derived-from link; the revision column
                // and canRemove use the same rule.
                if (fromItem != null && fromItem.isReadOnly("linkedWorkItems")
                        || data != null && data.isModuleStructureLink
                        || data != null && data.isDerivedFromLink) {
                    // read-only link: render the role as plain value
                    JSRendererFactory.getInstance().render(builder, data.role, false, true);
                } else {
                    JComboBox<JSLinkRoleOpt> combo = roleCombos.get(data);
                    if (combo == null) {
                        combo = new JComboBox<JSLinkRoleOpt>("", convertRoleOptions(data), 100, false, false);
                        registerChild(combo);
                        roleCombos.put(data, combo);
                    } else {
                        // A cached combo still carries the listener from the last render; it is
                        // removed here and a fresh one bound to this data is added below.
                        JComboBox.Listener listener = roleComboListeners.get(data);
                        if (listener != null) {
                            combo.removeListener(listener);
                        }
                    }

                    // Make sure that if the data has a role assigned, it is selected in the combo box:
                    if (!combo.select(data.role)) {
                        // The role is not among the offered options: add it to the combo box so that
                        // it is correctly rendered.
                        List<JComboBox.ComboBoxItem<JSLinkRoleOpt>> items = new ArrayList<JComboBox.ComboBoxItem<JSLinkRoleOpt>>();
                        // The existing options are copied so the link's current role can be added
                        // even though the filter in convertRoleOptions dropped it.
                        if (combo.getItems() != null) {
                            items.addAll((List) combo.getItems());
                        }
                        String roleName = data.role != null ? data.role.getLabel() : "";
                        // Index 1 places the role right after the blank entry, and select(1) shows
                        // it.
                        items.add(1, new JComboBox.ComboBoxItem<JSLinkRoleOpt>(roleName, null, null, null, data.role, null));
                        combo.setItems(items);
                        combo.select(1);
                    }

                    final JComboBox<JSLinkRoleOpt> combo2 = combo;

                    JComboBox.Listener listener = new JComboBox.Listener() {

                        @Override
                        public void selectionChanged() {
                            JComboBox.ComboBoxItem<JSLinkRoleOpt> selectedItem = combo2.getSelectedItem();
                            // An empty selection or the blank entry both set the role to null.
                            data.role = selectedItem != null ? selectedItem.getData() : null;
                            fireElementChanged(data);
                        }

                        @Override
                        public void openChanged() {
                        }
                    };

                    combo.addListener(listener);
                    roleComboListeners.put(data, listener);

                    combo.render(builder);
                }
            }
        });
    }

    private void createColumnModelForRevision() {
        columnsModel.columns().add(new JSTableColumnModel<JSLinkedWorkItem>(columnsModel, true, false, false, 165, false,
                "left") {

            @Override
            public String getId() {
                return "__revision";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.revision"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSLinkedWorkItem data, IHTMLJsContainerWidget container) {
                JSTrMatrixWorkItem fromItem = getFromItem(data);
                if (fromItem != null && fromItem.isReadOnly("linkedWorkItems")
                        || data != null && data.isModuleStructureLink
                        || data != null && data.isDerivedFromLink) {
                    JSRendererFactory.getInstance().render(builder, data.revision, false, true);
                } else {
                    // Created once per link from the link's revision name and target URI; later
                    // renders reuse it.
                    JSRevisionEditor revEditor = revisionEditors.get(data);
                    if (revEditor == null) {
                        revEditor = new JSRevisionEditor(true, false);
                        JSRevision rev = new JSRevision();
                        rev.setName(data.revision);
                        revEditor.setWIUri(data.workitemURI);
                        revEditor.createModel(rev, "", null, false, true, true, true);
                        registerChild(revEditor);
                        revisionEditors.put(data, revEditor);
                    }

                    final JSRevisionEditor revEditor2 = revEditor;

                    // This adds a model listener on every render of the row without removing
                    // earlier ones.
                    revEditor.getModel().addListener(new JSEditorModel.DefaultListener() {

                        @Override
                        public void dataChanged() {
                            // A null model value clears the link's revision; otherwise only the
                            // revision name is stored.
                            JSRevision data2 = revEditor2.getModel().getData();
                            if (data2 == null) {
                                data.revision = null;
                            } else {
                                data.revision = data2.getName();
                            }
                            fireElementChanged(data);
                        }
                    });
                    revEditor.render(builder);
                }
            }
        });
    }

    private void createColumnModelForColId() {
        columnsModel.columns().add(new JSTableColumnModel<JSLinkedWorkItem>(columnsModel, true, false, false, 120, false,
                "left") {

            @Override
            public String getId() {
                return "__col_id";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("dialog.matrixInfo.columnWorkItem"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSLinkedWorkItem data, IHTMLJsContainerWidget container) {
                // As with the row id column, every row shows the same column item.
                colData.renderIconAndGlobalId(builder, false, false, false);
            }
        });
    }

    @Override
    protected JSLinkedWorkItem createEmptyDataInstance() {
        // New rows start with null role and target, which areRequiredFieldsFilled treats as a
        // complete blank insert row.
        return new JSLinkedWorkItem();
    }

    @Override
    protected boolean canRemove(JSLinkedWorkItem data) {
        JSTrMatrixWorkItem fromItem = getFromItem(data);
        // Removal needs the base check, the source item's permission (skipped when no source
        // resolves, e.g. null target), and a link that is neither module-structure nor
        // derived-from.
        if (super.canRemove(data) && (fromItem == null || fromItem.canRemove("linkedWorkItems"))
                && (data == null || !data.isModuleStructureLink && !data.isDerivedFromLink)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The source is the item the link does not point at: a target equal to the column item's URI
     * gives the row item, and the reverse gives the column item. When the target is null or
     * matches neither item, the result is null. Because the column item is tested first, it wins
     * if both items share a URI.
     */
    protected JSTrMatrixWorkItem getFromItem(JSLinkedWorkItem link) {
        if (colData.getUri().equals(link.workitemURI)) {
            return rowData;
        } else if (rowData.getUri().equals(link.workitemURI)) {
            return colData;
        } else {
            return null;
        }
    }

    /**
     * The target is the item whose URI equals workitemURI, checked against the column item first.
     * When the URI matches neither item, the result is null.
     */
    protected JSTrMatrixWorkItem getToItem(JSLinkedWorkItem link) {
        if (colData.getUri().equals(link.workitemURI)) {
            return colData;
        } else if (rowData.getUri().equals(link.workitemURI)) {
            return rowData;
        } else {
            return null;
        }
    }

}
