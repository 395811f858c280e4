/*
 * Edits a list of module rendering layouts as a table: each row has a type, a label, a layouter
 * choice, and hidden and no-page-break flags, plus a select-fields button when a DleModel is
 * present. The widgets for each row are built on first render and cached in maps keyed by the row
 * object, so later renders reuse the same widget. A single type combo drives the adding row:
 * picking a type clears its layouter, fills its label and reloads its layouter choices. Label,
 * flag and field-dialog edits write directly into the row and fire an element-changed event. Rows
 * at or below the index highestUsedLayout cannot be removed.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.sidebar.wi.DleFieldConfigurationDialog;
import com.cydevia.alm.shared.dle.sidebar.wi.PropertiesPanelProviderImpl;
import com.cydevia.alm.ui.shared.tracker.JSModulePageLayouter;
import com.cydevia.alm.ui.shared.tracker.JSModuleRenderingLayout;
import com.cydevia.portal.js.editors.richtext.modulehome.MHPELayouts;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JComboBox.ComboBoxItem;
import com.cydevia.reina.web.js.widgets.JComboBox.Item;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.editors.JSListEditorModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ModuleLayoutDialogEditor extends JSListEditor<JSModuleRenderingLayout> {
    
    /**
     * Supplies the layouters for a type id; convertLayouters queries it.
     */
    private MHPELayouts layoutsPartEditor;
    /**
     * Type options for the type combo, which lists them after a leading "not selected" entry.
     */
    private List<JSEnumOption> types;
    /**
     * Holds the select-fields button of each row. Entries exist only when dleModel is non-null. A
     * button is shown only while its row has a type and is not removed.
     */
    @NotNull
    private StrictMap<JSModuleRenderingLayout, JButton> selectFieldsButtons = new StrictMapImpl<>();
    /**
     * Removal limit used by canRemove: the rows at positions 0 through this value can't be
     * removed.
     */
    private int highestUsedLayout;
    /**
     * When null, renderActions adds no select-fields button. Otherwise its permissions decide
     * whether each row's widgets are editable.
     */
    private DleModel dleModel;
    private UiContext context;
    private ModuleLayoutDialogPage moduleLayoutDialogPage;
    
    /**
     * Leaves every reference field null.
     */
    public ModuleLayoutDialogEditor() {
    }
    
    public ModuleLayoutDialogEditor(UiContext context, DleModel dleModel, MHPELayouts layoutsPartEditor, List<JSEnumOption> types,
            int highestUsedLayout, ModuleLayoutDialogPage moduleLayoutDialogPage) {
        super(130);
        this.context = context;
        this.dleModel = dleModel;
        this.layoutsPartEditor = layoutsPartEditor;
        this.types = types;
        this.highestUsedLayout = highestUsedLayout;
        this.moduleLayoutDialogPage = moduleLayoutDialogPage;
    }
    
    /**
     * Identity maps key widgets by the row object itself rather than by equals, so two rows with
     * equal content still get separate widgets.
     */
    private Map<JSModuleRenderingLayout, JTextBox> labelTextboxes = new IdentityHashMap<JSModuleRenderingLayout, JTextBox>();
    private JComboBox<JSEnumOption> typeCombo;
    /**
     * The layouter column, handed to the superclass through getColumnModelForAutoresize.
     */
    private JSTableColumnModel<JSModuleRenderingLayout> columnModelForAutoResize;
    private Map<JSModuleRenderingLayout, JComboBox<JSModulePageLayouter>> layouterCombos = new IdentityHashMap<JSModuleRenderingLayout, JComboBox<JSModulePageLayouter>>();
    private Map<JSModuleRenderingLayout, JSCheckBox> hiddenCheckboxes = new IdentityHashMap<JSModuleRenderingLayout, JSCheckBox>();
    private Map<JSModuleRenderingLayout, JSCheckBox> noPageBreakCheckboxes = new IdentityHashMap<JSModuleRenderingLayout, JSCheckBox>();
    
    @Override
    protected boolean areRequiredFieldsFilled(JSModuleRenderingLayout data, boolean isLastItem) {
        return !JSSharedUtil.isEmptyString(data.label) && data.type != null && !JSSharedUtil.isEmptyString(data.layouterName);
    }
    
    @Override
    public JSEditorModel<List<IJSListItem>> createModel(List<IJSListItem> data, String fieldLabel, IAllowedValues allowedValues, boolean readOnly, boolean canAdd, boolean canRemove, boolean required) {
        // The superclass call comes first. After it the type combo is built and a list listener is
        // added to editorModel.
        JSEditorModel<List<IJSListItem>> ret = super.createModel(data, fieldLabel, allowedValues, readOnly, canAdd, canRemove, required);
        createTypeCombo();
        this.editorModel.addListListener(new JSListEditorModel.ListListener() {
            
            @Override
            public void elementRemoved(IJSListItem element) {
            }
            
            @Override
            public void elementChanged(IJSListItem element) {
                // Shows or hides the row's select-fields button to match its removed state. Rows
                // with no button are skipped.
                JButton button = selectFieldsButtons.get((JSModuleRenderingLayout) element);
                if (button != null) {
                    button.setVisible(!element.isRemoved());
                }
            }
            
            @Override
            public void elementAdded(IJSListItem element) {
            }
        });
        return ret;
    }
    
    private void createTypeCombo() {
        // Items come from convertTypes. The first item has null data and stands for "not
        // selected".
        this.typeCombo = new JComboBox<>("", convertTypes(), -1, false, false);
        registerChild(this.typeCombo);
        this.typeCombo.addListener(new JComboBox.Listener() {
            
            @Override
            public void selectionChanged() {
                // A type change only edits the adding row. Clearing layouter and layouterName
                // stops a layouter of the previous type from staying on the row.
                JSModuleRenderingLayout addingRow = ModuleLayoutDialogEditor.this.getAddingRow(getModel().getData());
                addingRow.type = ModuleLayoutDialogEditor.this.typeCombo.getSelectedItem().getData();
                addingRow.layouter = null;
                addingRow.layouterName = null;
                JTextBox textBox = ModuleLayoutDialogEditor.this.labelTextboxes.get(addingRow);
                if (textBox != null) {
                    JComboBox.ComboBoxItem<JSEnumOption> selectedItem = ModuleLayoutDialogEditor.this.typeCombo.getSelectedItem();
                    // The label becomes the chosen type's text, or null when "not selected" (null
                    // data) is picked. This happens only once the row's label textbox exists.
                    addingRow.label = selectedItem.getData() != null ? selectedItem.getText() : null;
                    textBox.setValue(addingRow.label);
                }                
                JComboBox<JSModulePageLayouter> layouterCombo = ModuleLayoutDialogEditor.this.layouterCombos.get(addingRow);
                if (layouterCombo != null) {
                    JButton button = selectFieldsButtons.get(addingRow);
                    if (button != null) {
                        // The button is shown only while a type is chosen.
                        button.setVisible(addingRow.type != null);
                    }
                    // Reloads the row's layouter choices for the new type. With no type, a null id
                    // is passed to getLayoutersForType.
                    layouterCombo.setItems(convertLayouters(addingRow.type != null ? addingRow.type.getId() : null));
                }
            }
            
            @Override
            public void openChanged() {
            }
        });
    }
    
    /**
     * With two types the result has three items, and index 0 is the "not selected" entry.
     */
    private List<? extends Item<JSEnumOption>> convertTypes() {
        List<ComboBoxItem<JSEnumOption>> ret = new ArrayList<ComboBoxItem<JSEnumOption>>();
        ret.add(new ComboBoxItem<JSEnumOption>(Localization.getString("definition.notSelected"), null, null, null, null, null));
        for (JSEnumOption type : this.types) {
            ret.add(new ComboBoxItem<JSEnumOption>(type.getLabel(), null, type.getIconUrl(), type.getDescription(), type, null));
        }
        return ret;
    }
    
    private List<? extends Item<JSModulePageLayouter>> convertLayouters(String typeId) {
        List<ComboBoxItem<JSModulePageLayouter>> ret = new ArrayList<ComboBoxItem<JSModulePageLayouter>>();
        for (JSModulePageLayouter layouter : this.layoutsPartEditor.getLayoutersForType(typeId)) {
            // A layouter named "default" is never offered. For layouters "default", "section" and
            // "paragraph", two items result.
            if (!"default".equals(layouter.name)) {
                ret.add(new ComboBoxItem<JSModulePageLayouter>(localizeLayouterLabel(layouter.name),
                        null, null, null, layouter, null));
            }
        }
        
        return ret;
    }
    
    /**
     * Maps four known layouter names to localized labels. Any other name is shown unchanged.
     */
    private String localizeLayouterLabel(String label) {
        if ("section".equals(label)) {
            return Localization.getString("dialog.configureWIPresentation.titleAndDescription");
        }
        
        if ("paragraph".equals(label)) {
            return Localization.getString("dialog.configureWIPresentation.description");
        }
        
        if ("titleTestSteps".equals(label)) {
            return Localization.getString("dialog.configureWIPresentation.titleAndTestSteps");
        }
        
        if ("titleDescTestSteps".equals(label)) {
            return Localization.getString("dialog.configureWIPresentation.titleDescriptionAndTestSteps");
        }
        
        return label;
    }
    
    @Override
    protected void renderActions(IHTMLJsBuilder builder, final JSModuleRenderingLayout data) {
        // Renders a one-row table. The first cell holds the superclass actions and the second
        // holds the select-fields button.
        builder.appendTable(String.valueOf(0), String.valueOf(0), null, null);
        builder.appendHTML("<tr><td>");
        super.renderActions(builder, data);
        builder.appendHTML("</td>");
        
        builder.appendCellStart(null, null, null, null, null, "padding-left:5px;");
        
        if (this.dleModel != null) {
            final JButton selectFieldsButton = new JButton(Localization.getString("dialog.configureWorkItemPresentation.selectFields"), null, Localization.getString("dialog.configureWIPresentation.customize"),
                    new IJSEventHandler() {
                        @Override
                        public void handleEvent(Event event, Node target) {
                            // The index is read at click time, so it reflects rows added or
                            // removed after the button was rendered.
                            int layoutIndex = getModel().getData().indexOf(data);
                            final DleFieldConfigurationDialog dleFieldConfigurationDialog = new DleFieldConfigurationDialog(context,
                                    dleModel,
                                    data.createWorkItemLayoutProxy(false),
                                    new PropertiesPanelProviderImpl(ModuleLayoutDialogEditor.this.dleModel),
                                    layoutIndex, true);
                            // When the dialog's default callback runs, the dialog writes its
                            // settings back into this row and a change is fired.
                            dleFieldConfigurationDialog.setDefaultCallback(new Runnable() {
                                @Override
                                public void run() {
                                    dleFieldConfigurationDialog.storeRenderingLayoutData(data);
                                    ModuleLayoutDialogEditor.this.fireElementChanged(data);
                                }
                            });
                            
                            dleFieldConfigurationDialog.show();
                        }
                    }, false, null);
            
            // Each render creates a new button and files it under this row, so elementChanged and
            // the type combo act on the button stored here.
            this.selectFieldsButtons.put(data, selectFieldsButton);
            // Hidden until the row has a type.
            selectFieldsButton.setVisible(data.type != null);
            registerChild(selectFieldsButton);
            selectFieldsButton.render(builder);
        }
        
        builder.appendHTML("</td></tr></table>");
    }
    
    /**
     * Joins project id, space path, document name and type id with "-". For example, project "p1",
     * space "s", document "d" and type "req" give "p1-s-d-req". It reads dleModel, so that must be
     * set.
     */
    private String getUIDataKey(JSEnumOption type) {
        DocumentReference documentReference = this.dleModel.getDocumentReference();
        return new StringBuilder(String.valueOf(documentReference.projectId()))
                .append("-").append(documentReference.spaceReference().spacePath())
                .append("-").append(documentReference.name())
                .append("-").append(type.getId())
                .toString();
    }
    
    @Override
    protected void createColumnModels() {
        // Columns are added in this order: type, label, layouter, hidden, no-page-break. The
        // layouter column is kept for auto-resize.
        createTypeColumnModel();
        createLabelColumnModel();
        this.columnModelForAutoResize = createLayouterColumnModel();
        createHiddenColumn();
        createNoPageBreakColumn();
    }
    
    private void createLabelColumnModel() {
        this.columnsModel.columns().add(new JSTableColumnModel<JSModuleRenderingLayout>(this.columnsModel, true, false,
                true, 160, false, "left") {
            
            @Override
            public String getId() {
                return "label";
            }
            
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendElementStart("span", null, null, "title=\"" + builder.escapeForAttribute(Localization.getString("dialog.configureWorkItemPresentation.label.tooltip")) + "\"");
                builder.appendText(Localization.getString("definition.label"));
                builder.appendElementEnd("span");
            }
            
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSModuleRenderingLayout data, IHTMLJsContainerWidget container) {
                // The textbox is built once per row and reused on later renders.
                JTextBox labelTextbox = ModuleLayoutDialogEditor.this.labelTextboxes.get(data);
                if (labelTextbox == null) {
                    labelTextbox = new JTextBox("", data.label, false, false, null);
                    labelTextbox.setTooltip(Localization.getString("dialog.configureWorkItemPresentation.label.tooltip"));
                    labelTextbox.setFullSize();
                    final JTextBox b = labelTextbox;
                    IJSEventHandler handler = new IJSEventHandler() {
                        
                        @Override
                        public void handleEvent(Event event, Node target) {
                            // On the "change" event the textbox text is copied into the row and a
                            // change is fired.
                            data.label = b.getValue();
                            fireElementChanged(data);
                        }
                    };
                    labelTextbox.setHandler("change", handler, false);
                    ModuleLayoutDialogEditor.this.labelTextboxes.put(data, labelTextbox);
                    registerChild(labelTextbox);
                    // Read-only unless the user may manage the document.
                    labelTextbox.setReadOnly(!ModuleLayoutDialogEditor.this.dleModel.getPermissions().canManageDocument());
                }
                labelTextbox.render(builder);
            }
        });
    }
    
    private void createTypeColumnModel() {
        this.columnsModel.columns().add(new JSTableColumnModel<JSModuleRenderingLayout>(this.columnsModel, true, false,
                true, 160, false, "left") {
            
            @Override
            public String getId() {
                return "type";
            }
            
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.type"));
            }
            
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSModuleRenderingLayout data, IHTMLJsContainerWidget container) {
                // The adding row shows the shared type combo and takes its current selection on
                // each render, so the row's type matches the combo. Other rows show their type
                // through the renderer factory.
                if (data.isAddingRow()) {
                    ModuleLayoutDialogEditor.this.typeCombo.render(builder);
                    data.type = ModuleLayoutDialogEditor.this.typeCombo.getSelectedItem().getData();
                } else {
                    JSRendererFactory.getInstance().render(builder, data.type, false, true);
                }
            }
        });
    }
    
    private JSTableColumnModel<JSModuleRenderingLayout> createLayouterColumnModel() {
        JSTableColumnModel<JSModuleRenderingLayout> layouterColumnModel = new JSTableColumnModel<JSModuleRenderingLayout>(this.columnsModel, true, false,
                true, 150, false, "left") {
            
            @Override
            public String getId() {
                return "layouter";
            }
            
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendElementStart("span", null, null, "title=\"" + builder.escapeForAttribute(Localization.getString("dialog.configureWorkItemPresentation.content.tooltip")) + "\"");
                builder.appendText(Localization.getString("dialog.configureWorkItemPresentation.content"));
                builder.appendElementEnd("span");
            }
            
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSModuleRenderingLayout data, IHTMLJsContainerWidget container) {
                // A row without a type passes a null id to convertLayouters.
                String typeId = data.type != null ? data.type.getId() : null;
                JComboBox<JSModulePageLayouter> layouterCombo = ModuleLayoutDialogEditor.this.layouterCombos.get(data);
                if (layouterCombo == null) {
                    layouterCombo = new JComboBox<>("", convertLayouters(
                            typeId), 200, false, false);
                    
                    layouterCombo.setTooltip(Localization.getString("dialog.configureWorkItemPresentation.content.tooltip"));
                    
                    if (data.layouter != null) {
                        // A row that already has a layouter starts with that layouter selected.
                        layouterCombo.select(data.layouter);
                    } else {
                        layouterCombo.select(0);
                        // With no layouter set, the first entry, if any, is selected and written
                        // back, so a new row meets the layouterName requirement without user input.
                        // A type whose only layouter is "default" leaves nothing to select at
                        // index 0, and the row stays without a layouter.
                        if (layouterCombo.getSelectedItem() != null) {
                            data.layouter = layouterCombo.getSelectedItem().getData();
                            data.layouterName = layouterCombo.getSelectedItem().getData().name;
                        }
                    }
                    // The combo is registered and given a selection listener only when it is first
                    // created, so each row gets one listener.
                    registerChild(layouterCombo);
                    final JComboBox<JSModulePageLayouter> fin = layouterCombo;
                    layouterCombo.addListener(new JComboBox.Listener() {
                        
                        @Override
                        public void selectionChanged() {
                            ComboBoxItem<JSModulePageLayouter> selectedItem = fin.getSelectedItem();
                            data.layouter = selectedItem.getData();
                            // Keeps layouterName in step with layouter; areRequiredFieldsFilled
                            // checks the name.
                            data.layouterName = selectedItem.getData().name;
                        }
                        
                        @Override
                        public void openChanged() {
                        }
                    });
                    ModuleLayoutDialogEditor.this.layouterCombos.put(data, layouterCombo);
                    // Disabled unless the user may manage the document.
                    layouterCombo.setDisabled(!ModuleLayoutDialogEditor.this.dleModel.getPermissions().canManageDocument());
                }
                layouterCombo.render(builder);
            }
        };
        this.columnsModel.columns().add(layouterColumnModel);
        return layouterColumnModel;
    }
    
    private void createHiddenColumn() {
        this.columnsModel.columns().add(new JSTableColumnModel<JSModuleRenderingLayout>(this.columnsModel, true,
                false, true, 60, false, "left") {
            
            @Override
            public String getId() {
                return "hidden";
            }
            
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendElementStart("span", null, null, "title=\"" + builder.escapeForAttribute(Localization.getString("dialog.configureWorkItemPresentation.hidden.tooltip")) + "\"");
                builder.appendText(Localization.getString("dialog.configureWorkItemPresentation.hidden"));
                builder.appendElementEnd("span");
            }
            
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSModuleRenderingLayout data, IHTMLJsContainerWidget container) {
                JSCheckBox hiddenCheckbox = ModuleLayoutDialogEditor.this.hiddenCheckboxes.get(data);
                if (hiddenCheckbox == null) {
                    // The properties map is created if absent, so the checkbox can read from it
                    // and its callback can write to it.
                    if (data.properties == null) {
                        data.properties = new LinkedHashMap<String, String>();
                    }
                    // The flag is stored as a string. Boolean.parseBoolean reads only "true",
                    // ignoring case, as checked; null or any other value reads as unchecked.
                    hiddenCheckbox = new JSCheckBox("", Boolean.parseBoolean(data.properties.get("hidden")), false);
                    hiddenCheckbox.setTooltip(Localization.getString("dialog.configureWorkItemPresentation.hidden.tooltip"));
                    final JSCheckBox b = hiddenCheckbox;
                    hiddenCheckbox.setValueChangedCallback(new IJSCallback() {
                        
                        @Override
                        public void callBack() {
                            // Unchecking stores a null value under "hidden" instead of removing
                            // the key; a null value still reads as unchecked.
                            data.properties.put("hidden", b.isChecked() ? "true" : null);
                            fireElementChanged(data);
                        }
                    });
                    ModuleLayoutDialogEditor.this.hiddenCheckboxes.put(data, hiddenCheckbox);
                    registerChild(hiddenCheckbox);
                    // The permission check comes first, so its tooltip wins. Otherwise a row whose
                    // properties hold "typeNotInProject" is also made read-only.
                    if (!ModuleLayoutDialogEditor.this.dleModel.getPermissions().canManageDocument()) {
                        hiddenCheckbox.setTooltip(Localization.getString("dialog.configureWorkItemPresentation.hidden.disabled.tooltip.permission"));
                        hiddenCheckbox.setReadOnly(true);
                    } else if (data.properties.get("typeNotInProject") != null) {
                        hiddenCheckbox.setTooltip(Localization.getString("dialog.configureWorkItemPresentation.hidden.disabled.tooltip"));
                        hiddenCheckbox.setReadOnly(true);
                    }
                }
                hiddenCheckbox.render(builder);
            }
        });
    }
    
    private void createNoPageBreakColumn() {
        this.columnsModel.columns().add(new JSTableColumnModel<JSModuleRenderingLayout>(this.columnsModel, true,
                false, true, 110, false, "left") {
            
            @Override
            public String getId() {
                return "noPageBreak";
            }
            
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendElementStart("span", null, null, "title=\"" + builder.escapeForAttribute(Localization.getString("dialog.configureWorkItemPresentation.noPageBreak.tooltip")) + "\"");
                builder.appendText(Localization.getString("dialog.configureWorkItemPresentation.noPageBreak"));
                builder.appendElementEnd("span");
            }
            
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSModuleRenderingLayout data, IHTMLJsContainerWidget container) {
                JSCheckBox hiddenCheckbox = ModuleLayoutDialogEditor.this.noPageBreakCheckboxes.get(data);
                if (hiddenCheckbox == null) {
                    if (data.properties == null) {
                        data.properties = new LinkedHashMap<String, String>();
                    }
                    // The no-page-break flag uses the same string storage as the hidden flag,
                    // under the key "noPageBreak".
                    hiddenCheckbox = new JSCheckBox("", Boolean.parseBoolean(data.properties.get("noPageBreak")), false);
                    hiddenCheckbox.setTooltip(Localization.getString("dialog.configureWorkItemPresentation.noPageBreak.tooltip"));
                    final JSCheckBox b = hiddenCheckbox;
                    hiddenCheckbox.setValueChangedCallback(new IJSCallback() {
                        
                        @Override
                        public void callBack() {
                            // As with "hidden", unchecking stores null rather than removing the
                            // key.
                            data.properties.put("noPageBreak", b.isChecked() ? "true" : null);
                            fireElementChanged(data);
                        }
                    });
                    ModuleLayoutDialogEditor.this.noPageBreakCheckboxes.put(data, hiddenCheckbox);
                    registerChild(hiddenCheckbox);
                    // Read-only unless the user may manage the document. Unlike the hidden column,
                    // "typeNotInProject" is not checked here.
                    hiddenCheckbox.setReadOnly(!ModuleLayoutDialogEditor.this.dleModel.getPermissions().canManageDocument());
                }
                hiddenCheckbox.render(builder);
            }
        });
    }
    
    @Override
    protected JSModuleRenderingLayout createEmptyDataInstance() {
        // New rows start with a properties map that holds the default sidebar field list under
        // "sidebarWorkItemFields".
        JSModuleRenderingLayout ret = new JSModuleRenderingLayout();
        ret.properties = new LinkedHashMap<>();
        ret.properties.put("sidebarWorkItemFields", JSModuleRenderingLayout.getDefaultFields());
        return ret;
    }
    
    @Override
    protected JSTableColumnModel<JSModuleRenderingLayout> getColumnModelForAutoresize() {
        return this.columnModelForAutoResize;
    }
    
    @Override
    protected boolean canRemove(JSModuleRenderingLayout data) {
        // The position is found by identity, so it belongs to this exact row object even if
        // another row is equal to it. A row not in the list keeps -1.
        List<IJSListItem> dataList = getModel().getData();
        int indexOf = -1;
        for (int i = 0; i < dataList.size(); i++) {
            IJSListItem element = dataList.get(i);
            if (element == data) {
                indexOf = i;
                break;
            }
        }
        boolean canRemove = super.canRemove(data);
        // With highestUsedLayout 2, rows 0 to 2 can't be removed, while row 3 can if the
        // superclass allows it. A row that wasn't found has index -1, so it is never removable
        // while highestUsedLayout is -1 or more.
        if (canRemove && indexOf > this.highestUsedLayout) {
            return true;
        }
        return false;
    }
}
