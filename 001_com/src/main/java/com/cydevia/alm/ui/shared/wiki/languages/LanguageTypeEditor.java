/*
 * Edits a language's type rows as a table with three columns, type, title field and description
 * field, each shown through a combo box. Combos are created on a row's first render and kept in
 * maps keyed by the row object, so later renders reuse them; listeners are attached only when the
 * language grants modify permission. Changing a type stores it on the row, marks the row modified,
 * fires a change and then resets both field combos to the new type's lists. Every option list
 * starts with a not-selected entry and keeps the row's current value even when it is no longer
 * offered.
 */
package com.cydevia.alm.ui.shared.wiki.languages;

import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;
import com.cydevia.portal.shared.CustomFieldInfo;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LanguageTypeEditor extends JSListEditor<LanguageTypeInfo> {

    private LanguageInfo languageData;
    /**
     * Each map holds at most one combo per row, created on first render and reused after.
     */
    protected Map<LanguageTypeInfo, JComboBox<JSTypeOption>> typeCombos = new HashMap<LanguageTypeInfo, JComboBox<JSTypeOption>>();
    protected Map<LanguageTypeInfo, JComboBox<CustomFieldInfo>> titleCombos = new HashMap<LanguageTypeInfo, JComboBox<CustomFieldInfo>>();
    protected Map<LanguageTypeInfo, JComboBox<CustomFieldInfo>> descriptionCombos = new HashMap<LanguageTypeInfo, JComboBox<CustomFieldInfo>>();

    /**
     * languageData is assigned before init so that anything init triggers can already read it.
     */
    public LanguageTypeEditor(LanguageInfo languageData) {
        this.languageData = languageData;
        super.init();
    }

    /**
     * Columns appear in the order added here: type, then title, then description.
     */
    @Override
    protected void createColumnModels() {
        createTypeColumn();
        createTitleColumn();
        createDescriptionColumn();
    }

    public void createTypeColumn() {
        columnsModel.columns().add(new JSTableColumnModel<LanguageTypeInfo>(columnsModel, true, false, false, 200, false, null) {
            @Override
            public String getId() {
                return "type";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder jsBuilder) {
                jsBuilder.appendText(Localization.getString("definition.workItemType"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder jsBuilder, final LanguageTypeInfo data, IHTMLJsContainerWidget parent) {
                // Only rows where isAddingRow is true get a type combo; other rows show their type
                // as plain content, and nothing when it is null.
                if (data.isAddingRow()) {
                    JComboBox<JSTypeOption> typeCombo = typeCombos.get(data);
                    if (typeCombo == null) {
                        typeCombo = new JComboBox<JSTypeOption>(null, getTypeAllowedValues(data), 180, false, false);
                        typeCombos.put(data, typeCombo);
                        registerChild(typeCombo);

                        // Preselects the row's current type, which getTypeAllowedValues includes
                        // even when it is no longer available.
                        typeCombo.select(data.type);

                        // Without modify permission the combo is still shown, but choosing a value
                        // never writes back to the row.
                        if (languageData.hasModifyPermission) {
                            final JComboBox<JSTypeOption> combo = typeCombo;
                            typeCombo.addListener(new JComboBox.Listener() {

                                @Override
                                public void selectionChanged() {
                                    data.type = combo.getSelectedItemData();
                                    data.setModified(true);
                                    // The change is fired before the field combos are reset, so
                                    // listeners see the new type while the old title and
                                    // description are still set.
                                    fireElementChanged(data);
                                    updateFieldCombos(data);
                                }

                                @Override
                                public void openChanged() {
                                }
                            });
                        }
                    }
                    typeCombo.render(jsBuilder);
                } else {
                    if (data.type != null) {
                        data.type.render(jsBuilder, false, true);
                    }
                }
            }
        });
    }

    public void createTitleColumn() {
        columnsModel.columns().add(new JSTableColumnModel<LanguageTypeInfo>(columnsModel, true, false, false, 200, false, null) {
            @Override
            public String getId() {
                return "title";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder jsBuilder) {
                jsBuilder.appendText(Localization.getString("field.WorkItem.title.label"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder jsBuilder, final LanguageTypeInfo data, IHTMLJsContainerWidget parent) {
                // Unlike the type column, every row gets a title combo, not only the adding row.
                JComboBox<CustomFieldInfo> titleCombo = titleCombos.get(data);
                if (titleCombo == null) {
                    titleCombo = new JComboBox<CustomFieldInfo>(null, getTitleFieldAllowedValues(data), 180, false, false);
                    titleCombos.put(data, titleCombo);
                    registerChild(titleCombo);

                    // Preselects the current title field; getTitleFieldAllowedValues keeps it in
                    // the list even when the current type no longer offers it.
                    titleCombo.select(data.titleField);

                    if (languageData.hasModifyPermission) {
                        final JComboBox<CustomFieldInfo> combo = titleCombo;
                        titleCombo.addListener(new JComboBox.Listener() {

                            @Override
                            public void selectionChanged() {
                                data.titleField = combo.getSelectedItemData();
                                data.setModified(true);
                                fireElementChanged(data);
                            }

                            @Override
                            public void openChanged() {
                            }
                        });
                    }
                }
                titleCombo.render(jsBuilder);
            }
        });
    }

    public void createDescriptionColumn() {
        columnsModel.columns().add(new JSTableColumnModel<LanguageTypeInfo>(columnsModel, true, false, false, 200, false, null) {
            @Override
            public String getId() {
                return "description";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder jsBuilder) {
                jsBuilder.appendText(Localization.getString("field.WorkItem.description.label"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder jsBuilder, final LanguageTypeInfo data, IHTMLJsContainerWidget parent) {
                // Built the same way as the title combo, but the listener delegates to
                // descriptionSelectionChanged.
                JComboBox<CustomFieldInfo> descriptionCombo = descriptionCombos.get(data);
                if (descriptionCombo == null) {
                    descriptionCombo = new JComboBox<CustomFieldInfo>(null, getDescriptionFieldAllowedValues(data), 180, false, false);
                    descriptionCombos.put(data, descriptionCombo);
                    registerChild(descriptionCombo);

                    descriptionCombo.select(data.descriptionField);

                    if (languageData.hasModifyPermission) {
                        final JComboBox<CustomFieldInfo> combo = descriptionCombo;
                        descriptionCombo.addListener(new JComboBox.Listener() {

                            @Override
                            public void selectionChanged() {
                                descriptionSelectionChanged(data, combo);
                            }

                            @Override
                            public void openChanged() {
                            }
                        });
                    }
                }
                descriptionCombo.render(jsBuilder);
            }
        });
    }

    /**
     * Field choices depend on the type, so both fields are cleared and their lists reloaded for
     * the new type. Index 0 is the not-selected entry, matching the nulled field; a combo not yet
     * created is skipped.
     */
    protected void updateFieldCombos(LanguageTypeInfo data) {
        JComboBox<CustomFieldInfo> titleCombo = titleCombos.get(data);
        if (titleCombo != null) {
            data.titleField = null;
            titleCombo.setItems(getTitleFieldAllowedValues(data));
            titleCombo.select(0);
        }
        JComboBox<CustomFieldInfo> descriptionCombo = descriptionCombos.get(data);
        if (descriptionCombo != null) {
            data.descriptionField = null;
            descriptionCombo.setItems(getDescriptionFieldAllowedValues(data));
            descriptionCombo.select(0);
        }
    }

    @Override
    protected LanguageTypeInfo createEmptyDataInstance() {
        // New rows start as copies of the typeless template entry's field lists.
        return languageData.getEmptyInstanceTypeInfo();
    }

    @Override
    protected boolean areRequiredFieldsFilled(LanguageTypeInfo data, boolean isLastItem) {
        // The last row always passes, whether modified or not; any other row fails only when it
        // has no type. For example, a middle row with type null returns false, and a last row with
        // type null returns true.
        if ((isLastItem) && (data.isModified()) && (data.type == null)) {
            // prazdna pridavaci radka - ok
            return true;
        } else if (isLastItem && !data.isModified()) {
            return true;
        } else if (data.type == null) {
            return false;
        }
        return true;
    }

    /**
     * Builds raw combo items: not-selected first with null data, then each available type, then
     * the row's own type if it is not among the available ones. That way a current type that is no
     * longer offered stays shown and selectable.
     */
    private ArrayList getTypeAllowedValues(LanguageTypeInfo data) {
        ArrayList result = new ArrayList();
        ArrayList<JSTypeOption> availableTypes = languageData.getAvailableTypes();
        result.add(new JComboBox.ComboBoxItem(Localization.getString("definition.notSelected"), null, null, null, null, null));
        for (JSTypeOption type : availableTypes) {
            result.add(new JComboBox.ComboBoxItem(type.getLabel(), type.id, type.getIconUrl(), type.getTooltip(), type, null));
        }
        if ((data.type != null) && !availableTypes.contains(data.type)) {
            result.add(new JComboBox.ComboBoxItem(data.type.getLabel(), data.type.id, data.type.getIconUrl(), data.type.getTooltip(), data.type, null));
        }
        return result;
    }

    private ArrayList getTitleFieldAllowedValues(LanguageTypeInfo data) {
        ArrayList result = new ArrayList();
        // The fields offered depend on the row's current type; a null type gets the typeless
        // entry's lists.
        ArrayList<CustomFieldInfo> availableTitleFields = languageData.getAvailableTitleFields(data.type);
        result.add(new JComboBox.ComboBoxItem(Localization.getString("definition.notSelected"), null, null, null, null, null));
        for (CustomFieldInfo field : availableTitleFields) {
            result.add(new JComboBox.ComboBoxItem(field.getLabel(), field.id, null, field.description, field, null));
        }
        if ((data.titleField != null) && !availableTitleFields.contains(data.titleField)) {
            result.add(new JComboBox.ComboBoxItem(data.titleField.getLabel(), data.titleField.id, null, data.titleField.description, data.titleField,
                    null));
        }
        return result;
    }

    private ArrayList getDescriptionFieldAllowedValues(LanguageTypeInfo data) {
        ArrayList result = new ArrayList();
        // Same construction as the title list, using the description fields for the row's type.
        ArrayList<CustomFieldInfo> availableDescriptionFields = languageData.getAvailableDescriptionFields(data.type);
        result.add(new JComboBox.ComboBoxItem(Localization.getString("definition.notSelected"), null, null, null, null, null));
        for (CustomFieldInfo field : availableDescriptionFields) {
            result.add(new JComboBox.ComboBoxItem(field.getLabel(), field.id, null, field.description, field, null));
        }
        if ((data.descriptionField != null) && !availableDescriptionFields.contains(data.descriptionField)) {
            result.add(new JComboBox.ComboBoxItem(data.descriptionField.getLabel(), data.descriptionField.id, null, data.descriptionField.description,
                    data.descriptionField, null));
        }
        return result;
    }

    /**
     * Same steps as the title listener: store the selection, mark the row modified, notify
     * listeners. Public, so it can also be called or overridden outside the listener.
     */
    public void descriptionSelectionChanged(LanguageTypeInfo data, JComboBox<CustomFieldInfo> combo) {
        data.descriptionField = combo.getSelectedItemData();
        data.setModified(true);
        fireElementChanged(data);
    }
}
