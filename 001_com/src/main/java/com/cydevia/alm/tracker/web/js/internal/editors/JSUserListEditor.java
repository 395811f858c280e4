/*
 * Edits a list of users in a one-column table. Existing rows render the user itself, while the
 * adding row renders one shared combo, created on first use, whose first item is a localized "Not
 * Selected" entry followed by the allowed values. Choosing an item copies that user's values into
 * the last element of the editor model's data, or blanks its uri, name, description and id for
 * "Not Selected", then reports the change. Rows come from a custom row class that wraps each
 * visible cell in two divs.
 */
package com.cydevia.alm.tracker.web.js.internal.editors;

import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTableRow;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class JSUserListEditor extends JSListEditor<JSUser> {
    
    /**
     * The single combo for the adding row; null until that row first renders.
     */
    private JComboBox<JSUser> combo;
    
    @Override
    protected JSUser createEmptyDataInstance() {
        return new JSUser();
    }
    
    @Override
    protected boolean areRequiredFieldsFilled(JSUser data, boolean isLastItem) {
        // Every row counts as complete, so no required-field check applies.
        return true;
    }

    @Override
    protected void createColumnModels() {
        createColumnModelForUser();
    }
    
    private void createColumnModelForUser() {
        columnsModel.columns().add(new JSTableColumnModel<JSUser>(columnsModel, true, false, false, 180, false, "left") {
            @Override
            public String getId() {
                return "name";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.name"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSUser data, IHTMLJsContainerWidget container) {
                // Only the adding row gets the combo; other rows render the user as plain content.
                if (isAddingRow(data)) {
                    renderUserCombo(builder, data);
                } else {
                    data.render(builder, false, true);
                }
            }
        });
    }
    
    protected void renderUserCombo(IHTMLJsBuilder builder, JSUser data) {
        // The listener is attached once, when the combo is created, so later renders add none and
        // only resync the selection with select(data).
        if (combo == null) {
            combo = new JComboBox<JSUser>("", convertUserOptions(), 150, false, false, false);
            registerChild(combo);
            addComboListener(combo);
        }
        combo.select(data);
        combo.render(builder);
    }
    
    private void addComboListener(final JComboBox<JSUser> combo) {
        JComboBox.Listener comboListener = new JComboBox.Listener() {
            @Override
            public void selectionChanged() {
                // While this flag is set, selection changes leave the data untouched.
                if (ignoreSelectionChanged) {
                    return;
                }
                JComboBox.ComboBoxItem<JSUser> selectedItem = combo.getSelectedItem();
                // The last element of the model data is the one updated; with a null or empty list
                // the change does nothing.
                List<IJSListItem> list = (List) editorModel.getData();
                if (list != null && list.size() > 0) {
                    JSUser data = (JSUser)list.get(list.size() - 1);
                    
                    /* clear the user values when "Not Selected" is chosen */ 
                    if (selectedItem.getData()!=null)
                    {
                    	// Copies into the existing element instead of replacing the list entry, so
                    	// the element stays the same object.
                    	selectedItem.getData().copyValuesTo(data);
                    } 
                    else { //handle unselect state
                    	data.setUri(null);
                    	data.setName(null);
                    	data.setDescription(null);
                    	data.setId(null);
                    }
                    
                fireElementChanged(data);
                }
            }

			@Override
            public void openChanged() {
                // Opening or closing the combo is handed on to openChanged2.
                openChanged2();
            }
        };
        combo.addListener(comboListener);
    }
    
    /**
     * Index 0 is always the "Not Selected" item with null data, which the listener treats as
     * clearing. When handleAllowedValuesLoader returns true the plain loop is skipped; otherwise
     * each allowed value is cast to JSUser and listed by label and tooltip.
     */
    private List<JComboBox.ComboBoxItem<JSUser>> convertUserOptions() {
        final List<JComboBox.ComboBoxItem<JSUser>> result = new ArrayList<JComboBox.ComboBoxItem<JSUser>>();
        IAllowedValues allowedValues = editorModel.getAllowedValues();
        
        /* "Not Selected" option comes first */ 
		result.add(new JComboBox.ComboBoxItem<JSUser>(Localization.getString("definition.notSelected"), null, null, null, null, null));

        if (allowedValues != null) {
            if (!handleAllowedValuesLoader(allowedValues, result)) {
                if (allowedValues.get() != null) {
                    for (Object obj : allowedValues.get()) {
                        final JSUser user = (JSUser)obj;
                        result.add(new JComboBox.ComboBoxItem<JSUser>(user.getLabel(), null, null,
                                user.getTooltip(), user, null));
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void allowedValuesChanged2() {
        // If allowed values change before the adding row is first rendered, combo is null here and
        // the current values are read when it is created.
        if (combo != null) {
            // Rebuilds the whole item list, "Not Selected" first, from the current allowed values.
            combo.setItems(convertUserOptions());
        }
    }

    @Override
    protected boolean isOpened() {
        // False before the adding row first renders, since the combo is then null.
        if (combo != null && combo.isOpened()) {
            return true;
        }
        return false;
    }
    
    @Override
    protected JSTreeTableRow<JSUser> createTableRow2(String rowId, JTreeModelNode<JSUser> node) {
        // Each visible column renders as an outer div with the cell class and a pixel width, its
        // id stored in columnsMap, then an inner "content" div from createStartColumnDivElement;
        // the two closing tags close both. A column width of 180 gives the style "width:180px".
        // Hidden columns produce no markup.
        JSTreeTableRow<JSUser> row = new JSTreeTableRow<JSUser>(rowId, node, table) {
            @Override
            protected void renderColumn(JSTableColumnModel<JSUser> column, IHTMLJsBuilder builder, String customClass) {
                if (column.isVisible()) {
                    String columnId = "";
                    String clazz = getCellClass(column);
                    String columnWidth = new StringBuilder("width:").append(JSTreeTableRow.getColumnWidth(column)).append("px").toString();
                    columnId = builder.appendElementStart("div", clazz.toString(), columnWidth, null, true, null);
                    columnsMap.put(column, columnId);
                    createStartColumnDivElement(column, builder, "content", columnWidth);
                    renderColumnContent(column, builder);
                    builder.appendHTML("</div>");
                    builder.appendHTML("</div>");
                }
            }

            private void renderColumnContent(JSTableColumnModel<JSUser> column, IHTMLJsBuilder builder) {
                column.renderColumnValue(builder, modelNode.getData(), this);
            }
        };
        return row;
    }
    
}
