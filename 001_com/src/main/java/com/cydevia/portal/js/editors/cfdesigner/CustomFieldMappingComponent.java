/*
 * Lets a user choose which other enumeration-typed custom field the edited field depends on, and
 * which value mapping between their two enum types applies. setData stores the edited field and
 * rebuilds the HTML: a "depends on" combo listing candidate fields after a "not selected" entry,
 * with the selected item's mapping editor rendered beside it. Choosing a field writes its id into
 * dependsOnFieldId, clears mappingId unless the component itself made the selection (the byMe
 * flag), renders that item's MappingEditor and notifies dataChangedListener. A change in the
 * mapping editor copies the chosen mapping id back into the data, and a newly added allowed
 * mapping is selected before being passed on to mappingUpdatedCallback. otherDataChanged rebuilds
 * the combo items while keeping the current selection.
 */
package com.cydevia.portal.js.editors.cfdesigner;

import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.html.style.VerticalAlign;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.CanBeVisible;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.shared.CustomFieldInfo;
import com.cydevia.portal.shared.EnumTypeData;
import com.cydevia.portal.shared.JSFieldMapping;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomFieldMappingComponent implements CanBeVisible<CustomFieldMappingComponent> {
    @NotNull
    private HTMLSimpleContainer container;
    private CustomFieldInfo data;
    @NotNull
    private Runnable dataChangedListener;
    private JComboBox<CustomFieldInfo> comboFields;
    /**
     * True while this class changes the combo selection itself, so the selection handler keeps
     * data.mappingId instead of clearing it.
     */
    private boolean byMe = false;
    @NotNull
    private Map<String, JSFieldMapping> mappingConfiguration;
    @NotNull
    private IScope scope;
    @NotNull
    private ICallback<Map<String, JSFieldMapping>> mappingUpdatedCallback;
    /**
     * Candidate fields for the combo; getFields drops the edited field itself and the unsuitable
     * ones.
     */
    private List<CustomFieldInfo> customFieldsData;
    /**
     * Passed to the combo and to every mapping editor it creates.
     */
    private boolean disabled;
    @Nullable
    private String typeId;

    /**
     * The container starts hidden; callers show it through setVisible.
     */
    public CustomFieldMappingComponent(@NotNull Runnable dataChangedListener, List<CustomFieldInfo> fieldsData, @NotNull Map<String, JSFieldMapping> mappingConfiguration,
                                       @NotNull IScope scope, boolean disabled, @NotNull ICallback<Map<String, JSFieldMapping>> mappingUpdatedCallback) {
        this.dataChangedListener = dataChangedListener;
        this.customFieldsData = fieldsData;
        this.mappingConfiguration = mappingConfiguration;
        this.scope = scope;
        this.disabled = disabled;
        this.mappingUpdatedCallback = mappingUpdatedCallback;
        container = new HTMLSimpleContainer();
        container.setVisible(false);
    }

    /**
     * Null data, or data without an enum type, empties the container; otherwise the combo and
     * mapping editor are built again from scratch.
     */
    public void setData(@Nullable CustomFieldInfo data) {
        this.data = data;
        createComponent();
    }

    @NotNull
    public HTMLSimpleContainer getComponent() {
        return container;
    }

    /**
     * Does nothing until a combo has been built. The previously selected field is re-selected by
     * its data after the items are replaced, with byMe set so its mapping id survives.
     */
    public void otherDataChanged() {
        if (comboFields == null) {
            return;
        }
        FieldsComboItem selectedItem = (FieldsComboItem) comboFields.getSelectedItem();
        byMe = true;
        List<FieldsComboItem> mapping = createMapping();
        comboFields.setItems(mapping);
        if (selectedItem != null) {
            comboFields.select(selectedItem.getData());
        }
        byMe = false;
    }

    private void createComponent() {
        if (data == null || data.getEnumType() == null) {
            container.setHTMLContent(null);
        } else {
            createMappingComponent();
        }
    }

    private void createMappingComponent() {
        // May clear data.mappingId before the combo is built, so the first selection below starts
        // from the checked value.
        validateData();
        List<FieldsComboItem> mapping = createMapping();
        final HTMLSimpleContainer editorContainer = new HTMLSimpleContainer("");
        container.registerChild(editorContainer);
        comboFields = new JComboBox<>("", mapping, 90, false, false);
        comboFields.setDisabled(disabled);
        container.registerChild(comboFields);
        comboFields.addListener(new JComboBox.Listener() {
            @Override
            public void selectionChanged() {
                final FieldsComboItem selectedItem = (FieldsComboItem) comboFields.getSelectedItem();
                // The "not selected" entry has a null value, so choosing it clears
                // dependsOnFieldId and its createEditor yields an empty container.
                data.dependsOnFieldId = selectedItem.getValue();
                // A selection made by the user invalidates the previous mapping; the first
                // selection below and otherDataChanged keep it.
                if (!byMe) {
                    data.mappingId = null;
                }
                // Runs whenever this item's MappingEditor reports a change, through the runnable
                // passed to it in createEditor, and stores both ids before notifying.
                selectedItem.setListener(new Runnable() {
                    @Override
                    public void run() {
                        data.dependsOnFieldId = selectedItem.getValue();
                        data.mappingId = selectedItem.getMappingValue();
                        dataChangedListener.run();
                    }
                });
                HTMLSimpleContainer editor = selectedItem.createEditor(data, scope, disabled, new ICallback<Map<String, JSFieldMapping>>() {
                    @Override
                    public void callback(Map<String, JSFieldMapping> mapping) {
                        mappingUpdatedCallback.callback(mapping);
                    }
                });
                editorContainer.registerChild(editor);
                // The mapping editor is rendered to an HTML string that becomes the
                // sub-container's content.
                IHTMLJsBuilder editorBuilder = (IHTMLJsBuilder) ClientUiContext.getInstance().createHtmlBuilderFor().gwt();
                editor.render(editorBuilder);
                editorContainer.setHTMLContent(editorBuilder.toString());
                // always notify about the data change
                dataChangedListener.run();
            }

            @Override
            public void openChanged() {
                // not important
            }
        });
        //need to trigger select method to load layout
        byMe = true;
        // With byMe set, the selection handler fired by this call keeps the stored mapping id.
        comboFields.selectByValue(data.dependsOnFieldId);
        byMe = false;
        // Layout is a one-row table: the left cell, aligned to the top, holds the label and the
        // combo, and the right cell holds the mapping editor container.
        IHTMLJsBuilder builder = (IHTMLJsBuilder) ClientUiContext.getInstance().createHtmlBuilderFor().gwt();
        builder.appendTable("0", "0", null, null);
        builder.appendHTML("<tr>");
        builder.appendCellStart(null, null, null, VerticalAlign.TOP.toString(), null, null);
        builder.appendElementStart("span", "cydevia-MappingEditor-SectionLabel-Span", null, null);
        builder.appendText(Localization.getString("administration.testing.customFields.mappingEditor.label.dependsOn") + Localization.getString("definition.colon"));
        builder.appendElementEnd("span");
        comboFields.render(builder);
        builder.appendHTML("</td>");
        builder.appendHTML("<td>");
        editorContainer.render(builder);
        builder.appendHTML("</td>");
        builder.appendHTML("</tr>");
        builder.appendHTML("</table>");
        container.setHTMLContent(builder.toString());
    }

    @SuppressWarnings("null")
    private void validateData() {
        if (data == null) {
            return;
        }
        // A mapping id is also dropped when no depends-on field is set; dependsOnFieldId itself is
        // left unchanged here.
        if (data.mappingId == null || data.dependsOnFieldId == null || !mappingConfiguration.containsKey(data.mappingId)) {
            // clear the mapping when its configuration is no longer available
            data.mappingId = null;
            dataChangedListener.run();
        }
    }

    /**
     * True when either id is set; data must already be non-null.
     */
    public boolean isMappingDefined() {
        if (data.mappingId == null && data.dependsOnFieldId == null) {
            return false;
        }
        return true;
    }

    @SuppressWarnings("boxing")
    public class FieldsComboItem extends JComboBox.ComboBoxItem<CustomFieldInfo> {
        private Runnable listener;
        private MappingEditor mappingEditor;
        private CustomFieldInfo referenceFieldData;

        public FieldsComboItem(String text, String value, String icon, String tooltip, CustomFieldInfo data, IJSEventHandler onClick) {
            super(text, value, icon, tooltip, data, onClick);
        }

        public void setReferenceFieldData(@NotNull CustomFieldInfo referenceFieldsData) {
            referenceFieldData = referenceFieldsData;
        }

        @NotNull
        private Map<String, JSFieldMapping> getAllowedMapping(@NotNull Map<String, JSFieldMapping> mappingConfiguration) {
            // mappings from the enum type of this field to the enum type of the reference field
            Map<String, JSFieldMapping> result = new HashMap<>();
            // If either field lacks an enum type the result is empty. With candidate type "A" and
            // edited type "B", a mapping from "A" to "B" is kept and one from "B" to "A" is
            // dropped.
            EnumTypeData dependsOnEnumType = getData().getEnumType();
            EnumTypeData enumType = referenceFieldData.getEnumType();
            if (dependsOnEnumType == null || enumType == null) {
                return result;
            }
            for (Map.Entry<String, JSFieldMapping> entry : mappingConfiguration.entrySet()) {
                JSFieldMapping value = entry.getValue();
                if (StringUtils.areEqual(value.getFromType(), dependsOnEnumType.getType()) && StringUtils.areEqual(value.getToType(), enumType.getType())) {
                    result.put(entry.getKey(), value);
                }
            }
            return result;
        }

        @NotNull
        private List<JComboBox.ComboBoxItem<JSFieldMapping>> createAllowedMappingComboItems() {
            // Each entry shows the mapping name and uses the mapping id as its value; order
            // follows the hash map's iteration.
            ArrayList<JComboBox.ComboBoxItem<JSFieldMapping>> result = new ArrayList<>();
            for (JSFieldMapping mapping : getAllowedMapping(mappingConfiguration).values()) {
                result.add(new JComboBox.ComboBoxItem<>(mapping.getName(), mapping.getId(), null, null, mapping, null));
            }
            return result;
        }

        @NotNull
        public HTMLSimpleContainer createEditor(@NotNull CustomFieldInfo dependentFieldInfo, @NotNull IScope scope, boolean disabled, @NotNull ICallback<Map<String, JSFieldMapping>> mappingUpdatedCallback) {
            // Each call replaces the item's previous mapping editor, so getMappingValue and
            // selectMappingByValue act on the newest one.
            if (getData() != null) {
                mappingEditor = new MappingEditor(createAllowedMappingComboItems(), new Runnable() {
                    @Override
                    public void run() {
                        FieldsComboItem.this.fireListener();
                    }
                }, dependentFieldInfo, scope, disabled, getData(), createMappingsUpdatedCallback(mappingUpdatedCallback));
                mappingEditor.setTypeId(typeId);
                return mappingEditor.createEditor();
            }
            return new HTMLSimpleContainer("");
        }

        @NotNull
        private ICallback<Map<String, JSFieldMapping>> createMappingsUpdatedCallback(@NotNull final ICallback<Map<String, JSFieldMapping>> mappingUpdatedCallback) {
            // Finds mappings that became allowed: with allowed ids {m1} before and {m1, m2} in the
            // new map, m2 is written to data.mappingId. If several are new, the first in set
            // iteration order wins. The mappingConfiguration field is not updated here.
            return new ICallback<Map<String, JSFieldMapping>>() {
                @Override
                public void callback(Map<String, JSFieldMapping> mapping) {
                    Set<String> allowedMapping = getAllowedMapping(mappingConfiguration).keySet();
                    Set<String> updatedAllowedMapping = getAllowedMapping(mapping).keySet();
                    // remove old mapping values
                    updatedAllowedMapping.removeAll(allowedMapping);
                    if (!updatedAllowedMapping.isEmpty()) {
                        // a new allowed mapping was added - select it
                        data.mappingId = updatedAllowedMapping.iterator().next();
                    }
                    mappingUpdatedCallback.callback(mapping);
                }
            };
        }

        @Nullable
        public String getMappingValue() {
            // Null until createEditor has built a mapping editor for this item.
            if (mappingEditor != null) {
                return mappingEditor.getSelectedValue();
            }
            return null;
        }

        public void selectMappingByValue(@Nullable String value) {
            // Has no effect before createEditor has run for this item.
            if (mappingEditor != null) {
                mappingEditor.selectByValue(value);
            }
        }

        public void setListener(@Nullable Runnable listener) {
            this.listener = listener;
        }

        private void fireListener() {
            if (listener != null) {
                listener.run();
            }
        }
    }

    @NotNull
    private List<FieldsComboItem> createMapping() {
        // Builds a fresh list on each call, linking every candidate to the current edited field.
        List<FieldsComboItem> fields = getFields();
        for (FieldsComboItem field : fields) {
            field.setReferenceFieldData(data);
        }
        FieldsComboItem notSelectedItem = new FieldsComboItem(Localization.getString("definition.notSelected"), null, null, null, null, null);
        // Added after sorting so the "not selected" entry, with null value and data, always stays
        // first.
        fields.add(0, notSelectedItem);
        return fields;
    }

    @NotNull
    private List<FieldsComboItem> getFields() {
        ArrayList<FieldsComboItem> result = new ArrayList<>();
        for (CustomFieldInfo customFieldData : customFieldsData) {
            if (ObjectUtils.areEqual(customFieldData, data) || customFieldData.getEnumType() == null || customFieldData.isRemoved()) {
                // skip the field itself, fields without enumeration type and removed fields
                continue;
            }
            // The field id is used as both value and tooltip; a null name becomes a non-null
            // display text.
            result.add(new FieldsComboItem(StringUtils.getNotNull(customFieldData.name), customFieldData.id, null, customFieldData.id, customFieldData, null));
        }
        sortItems(result);
        return result;
    }

    private void sortItems(@NotNull ArrayList<FieldsComboItem> result) {
        // Sorts by label ignoring case, then by id; for labels "beta" and "Alpha", "Alpha" comes
        // first, and nulls are compared as their non-null substitute.
        Collections.sort(result, new Comparator<FieldsComboItem>() {
            @Override
            public int compare(FieldsComboItem o1, FieldsComboItem o2) {
                int result = compareIgnoreCases(o1.getData().getLabel(), o2.getData().getLabel());
                if (result == 0) {
                    result = compareIgnoreCases(o1.getData().id, o2.getData().id);
                }
                return result;
            }

            private int compareIgnoreCases(@NotNull String s1, @NotNull String s2) {
                return StringUtils.getNotNull(s1).compareToIgnoreCase(StringUtils.getNotNull(s2));
            }
        });
    }

    @Override
    @NotNull
    public CustomFieldMappingComponent setVisible(boolean value) {
        // Visibility is held by the container; returning this allows chained calls.
        container.setVisible(value);
        return this;
    }

    @Override
    public boolean isVisible() {
        return container.isVisible();
    }

    /**
     * Only mapping editors created after this call, on the next combo selection, receive the new
     * type id.
     */
    public void setTypeId(@Nullable String typeId) {
        this.typeId = typeId;
    }
}
