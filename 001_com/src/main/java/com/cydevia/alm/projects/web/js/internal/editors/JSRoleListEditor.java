/*
 * Edits a flat list of JSRole in the inherited list editor, using a single role column. The input
 * row for adding shows a combo of allowed roles, and other rows show the role's rendered value.
 * One combo is shared across renders, and each render resets it to the not-selected entry. A user
 * selection is copied into the last element of the editor's data and reported with
 * fireElementChanged.
 */
package com.cydevia.alm.projects.web.js.internal.editors;

import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSRole;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.List;

public class JSRoleListEditor extends JSListEditor<JSRole> {

    private JComboBox<JSRole> combo;
    /**
     * True only while renderRoleCombo resets the selection, so the listener ignores that
     * programmatic change.
     */
    private boolean changeByMe;

    @Override
    protected JSRole createEmptyDataInstance() {
        return new JSRole();
    }

    @Override
    protected boolean areRequiredFieldsFilled(JSRole data, boolean isLastItem) {
        // Only new roles that are not the last item need an id; the last item and roles not
        // flagged as added always pass. For example, an added role before the last one with no id
        // fails.
        if (!isLastItem && data.isAdded()) {
            if (data.getValue("id") == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void createColumnModels() {
        createColumnModelForRole();
    }

    protected void createColumnModelForRole() {
        columnsModel.columns().add(new JSTableColumnModel<JSRole>(columnsModel, true, false, false, 180, false, "left") {

            @Override
            public String getId() {
                return "role";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.role"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSRole data, IHTMLJsContainerWidget container) {
                if (isAddingRow(data)) {
                    renderRoleCombo(builder, data);
                } else {
                    JSRendererFactory.getInstance().render(builder, data, false, true);
                }
            }

        });
    }

    protected void renderRoleCombo(IHTMLJsBuilder builder, JSRole data) {
        // Built once, on the first render, from the allowed values present at that time.
        if (combo == null) {
            combo = new JComboBox<JSRole>("", convertRoleOptions(), 150, false, false);
            registerChild(combo);
            addComboListener(combo);
        }
        // Every render starts from the not-selected entry; changeByMe keeps this select from
        // writing into the data.
        changeByMe = true;
        combo.select(0);
        changeByMe = false;
        combo.render(builder);
    }

    @SuppressWarnings("unchecked")
    private void addComboListener(final JComboBox<JSRole> combo) {
        combo.addListener(new JComboBox.Listener() {
            public void selectionChanged() {
                if (!changeByMe) {
                    JComboBox.ComboBoxItem<JSRole> selectedItem = combo.getSelectedItem();
                    List<IJSListItem> list = (List) editorModel.getData();
                    // The choice goes into the last role of the data, and nothing happens for a
                    // null or empty list. The not-selected entry has null data and clears uri and
                    // id instead.
                    if (list != null && list.size() > 0) {
                        JSRole data = (JSRole) list.get(list.size() - 1);
                        if (selectedItem.getData() != null) {
                            selectedItem.getData().copyValuesTo(data);
                        } else {
                            data.setUri(null);
                            data.setId(null);
                        }
                        fireElementChanged(data);
                    }
                }
            }

            public void openChanged() {
            }
        });
    }

    private List<JComboBox.ComboBoxItem<JSRole>> convertRoleOptions() {
        List<JComboBox.ComboBoxItem<JSRole>> result = new ArrayList<JComboBox.ComboBoxItem<JSRole>>();
        IAllowedValues allowedValues = editorModel.getAllowedValues();
        result.add(new JComboBox.ComboBoxItem(Localization.getString("definition.notSelected"), null, null, null, null, null));
        // With no allowed values, or a null value list, only the not-selected entry is offered.
        // Otherwise each value is cast to JSRole and listed with its label and icon.
        if (allowedValues == null || allowedValues.get() == null) {
            return result;
        }

        for (IJSUIValue ijsuiValue : allowedValues.get()) {
            JSRole role = (JSRole) ijsuiValue;
            result.add(new JComboBox.ComboBoxItem(role.getLabel(), null, role.getIconUrl(), null, role, null));
        }

        return result;
    }

}
