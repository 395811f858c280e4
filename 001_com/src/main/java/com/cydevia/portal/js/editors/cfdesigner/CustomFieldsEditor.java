/*
 * Provides a table editor for a list of custom field definitions, one CustomFieldInfo per row,
 * edited through text boxes, checkboxes and a type selector. The column models built in
 * createColumnModels render each cell's widget. Text and checkbox widgets are cached per row, so a
 * re-render reuses them. Their handlers write the value back into the row, mark it modified and
 * fire an element change. The type column combines a basic-type combo, an enum-type combo, an
 * optional enum parameter box and a CustomFieldMappingComponent. Whenever another row's id, name
 * or type changes, or a row is added or removed, every other row's mapping component is told
 * through fireDataChangedForMapping.
 */
package com.cydevia.portal.js.editors.cfdesigner;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.widget.simple.ClientImage;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.js.editors.enumdesigner.EnumerationEditor;
import com.cydevia.portal.js.editors.enumdesigner.IconPickerPage;
import com.cydevia.portal.shared.CustomFieldInfo;
import com.cydevia.portal.shared.EnumTypeData;
import com.cydevia.portal.shared.JSFieldMapping;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.xmlbuilder.CollectionElementBuilder;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLJsGwtWidget;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomFieldsEditor extends JSListEditor<CustomFieldInfo> {

    /**
     * Creates the bundle through GWT.create and injects its stylesheet on the first call only;
     * later calls return the same CssResource from the static CSSB.
     */
    public static final CSS css2() {
        if (CSSB == null) {
            CSSB = (CssBundle)GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }
    
    /** interface to define css custom fields rules */
    public interface CSS extends CssResource {
        /** css rule for box */
        String Box();
        /** css rule for dependence button */
        String ShowDependsOnButton();
    };
    /** interface to define css custom fields bundle */
    protected interface CssBundle extends ClientBundle {
        /** css resource of the editor */
        @Source("CustomFieldsEditor.css")
        CSS css();
    };
    
    /**
     * Static, so all editor instances share one bundle and one injected stylesheet.
     */
    private static CssBundle CSSB = null;
    
    /**
     * Holds the id text box of each row, keyed by the row object, so a re-render draws the same
     * widget with its typed value instead of building a new one.
     */
    protected Map<CustomFieldInfo, JTextBox> idTextboxes = new HashMap<CustomFieldInfo, JTextBox>();
    /**
     * Holds each row's current mapping component; each render of the type column builds a new one
     * and replaces the entry, and fireDataChangedForMapping walks this map.
     */
    protected Map<CustomFieldInfo, CustomFieldMappingComponent> customFieldsMappingComponents = new HashMap<CustomFieldInfo, CustomFieldMappingComponent>();
    protected Map nameTextboxes = new HashMap();
    protected Map typeTextboxes = new HashMap();
    protected Map defaultTextboxes = new HashMap();
    protected Map descTextboxesMap = new HashMap();
    protected Map iconTextboxesMap = new HashMap();
    protected Map iconButtonsMap = new HashMap();
    protected Map requiredCheckboxesMap = new HashMap();
    /**
     * Also read by updateTypeChange, which locks or unlocks a row's multi checkbox when its type
     * switches between enum and non-enum.
     */
    protected Map multiCheckboxesMap = new HashMap();
    protected Map colorTextboxesMap = new HashMap();
    protected Map upIconsMap = new HashMap();
    protected Map downIconsMap = new HashMap();
    private ArrayList<EnumTypeData> enumTypes;
    private final boolean hideRichTextType;
    private final boolean disabled;
    private final boolean removeTestSteps;
    /**
     * The mapping callback clears this map and refills it in place, so the map instance given to
     * the constructor sees every update.
     */
    @NotNull private Map<String, JSFieldMapping> mappingConfiguration;
    @NotNull private IScope scope;
    @Nullable private String typeId;
    
    private JSTableColumnModel<CustomFieldInfo> resizableColumnModel;
    
    /**
     * Basic type choices for the type combo, filled by setCustomSetTypes; each type cell reads the
     * current list when it is rendered.
     */
    private List<JComboBox.ComboBoxItem<String>> customFieldTypes = new ArrayList<JComboBox.ComboBoxItem<String>>();
    
    /**
     * The icon dialog most recently opened by selectIcon; opening another unregisters this one
     * first.
     */
    private Dialog<IconPickerPage> iconPicker;
    
    public static final String STATUS_GENERIC_IMAGE =  "/cydevia/ria/images/enums/status_generic.gif";
    
    public CustomFieldsEditor(ArrayList<EnumTypeData> enumTypes, @NotNull Map<String, JSFieldMapping> mappingConfiguration,
                              @NotNull IScope scope, @Nullable String typeId, boolean hideRichTextType, boolean removeTestSteps, boolean disabled) {
        super(50);
        this.mappingConfiguration = mappingConfiguration;
        this.scope = scope;
        this.typeId = typeId;
        this.removeTestSteps = removeTestSteps;
        this.disabled = disabled;
        // mappingConfiguration, scope, typeId, removeTestSteps and disabled are assigned before
        // init() runs, while hideRichTextType and enumTypes are assigned only after it.
        init();
        setSupportsMove(true);
        this.hideRichTextType = hideRichTextType;
        
        
        this.enumTypes = enumTypes;
        this.validateAll = true;
    }
    
    /**
     * Writes every row in the model under a "fields" root element; this method filters nothing,
     * and each row's own buildXML decides what it emits.
     */
    public String serializeToXML() {
        final XMLBuilder builder = new XMLBuilder("fields");
        // The cast through the raw List reinterprets the model's list element type without copying
        // it.
        builder.addCollection((Collection<CustomFieldInfo>) (List) editorModel.getData(), new CollectionElementBuilder() {
            
            @Override
            public void buildElement(Object element) {
                CustomFieldInfo info = (CustomFieldInfo)element;
                info.buildXML(builder);
            }
        });
        return builder.toString();
    }
    
    /**
     * Counts rows of type "struct:TestSteps" that are not removed and returns the localized error
     * as soon as a second one is seen. Otherwise it defers to the superclass. Example: rows
     * [TestSteps, TestSteps removed, TestSteps] fail on the third row, because the removed one is
     * skipped.
     */
    public String validate() {
        boolean second = false;
        for (Object item : (List<Object>) (List) editorModel.getData()) {
            CustomFieldInfo element = (CustomFieldInfo) item;
            if ("struct:TestSteps".equals(element.type) && !element.isRemoved()) {
                if (second) {
                    return Localization.getString("administration.testing.customFields.error.onlyOneTestStepsAllowed", Localization.getString("administration.testing.customFields.type.testSteps"));
                }
                second = true;
            }
        }
        return super.validate();
    }
    
    /**
     * Checks the id against each character of the forbidden set and returns an error naming the
     * field on the first match. A null element or null id skips the check and goes straight to the
     * superclass.
     */
    @Override
    protected String validateElement(CustomFieldInfo element) {
        if (element != null && element.id != null) {
            for (int i = 0; i < EnumerationEditor.ID_INVALID_CHARS.length(); i++) {
                if (element.id.indexOf(EnumerationEditor.ID_INVALID_CHARS.charAt(i)) >= 0) {
                    return Localization.getString("administration.testing.customFields.error.forbiddenCharsTabsSpacesLinefeed", element.name, EnumerationEditor.ID_INVALID_CHARS_UI);
                }
            }
        }
        return super.validateElement(element);
    }
    
    @Override
    protected boolean areRequiredFieldsFilled(CustomFieldInfo data, boolean isLastItem) {
        // The last row counts as filled if it is untouched, or if it was edited but both id and
        // name are empty again. Any other row needs a non-empty id and name. Example: a last row
        // that is modified, with id "x" and name "", returns false.
        if (isLastItem && data.isModified() && (JSSharedUtil.isEmptyString(data.id) && JSSharedUtil.isEmptyString(data.name))) {
            return true;
        }
        if (isLastItem && !data.isModified()) {
            // empty values are allowed for the unmodified last item
            return true;
        }
        if (data.id == null || data.id.length() == 0) {
            return false;
        }
        if (data.name == null || data.name.length() == 0) {
            return false;
        }
        return true;
        
    }
    
    @Override
    protected void createColumnModels() {
        // The order of these calls is the column order on screen: id, name, type, description,
        // multi, required, default.
        createIdColumnModel();
        createNameColumnModel();
        createTypeColumnModel();
        createDescriptionColumnModel();
        createMultiColumnModel();
        createRequiredColumnModel();
        createDefaultColumnModel();
    }
    
    private void createIdColumnModel() {
        columnsModel.columns().add(new JSTableColumnModel<CustomFieldInfo>(columnsModel, true /*shrinkable*/, false, true /*resizable*/, 120/*width*/, false /*sortable*/, "left" /*alignation*/) {
            
            public String getId() {
                return "id";
            }
            
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.id"));
            }
            
            public void renderColumnValue(IHTMLJsBuilder builder, final CustomFieldInfo data, IHTMLJsContainerWidget container) {
                
                JTextBox box = idTextboxes.get(data);
                // Runs on every render, so the row always checks against the editor's current enum
                // type list.
                data.setValidEnumTypes(enumTypes);
                // The box and its keyup handler are created and registered only on the first
                // render of a row; later renders just draw the cached box.
                if (box == null) {
                    box = new JTextBox("", data.id, disabled, true, null);
                    box.setFullSize();
                    idTextboxes.put(data, box);
                    if (!disabled) {
                        final JTextBox b = box;
                        IJSEventHandler handler = new IJSEventHandler() {
                            public void handleEvent(Event event, Node target) {
                                data.id = b.getValue();
                                data.setModified(true);
                                // Gives a new row a sortOrder once an id is typed. It uses the
                                // previous row's number plus one, or the row index if the previous
                                // row has none, or "1" for the first row. Example: previous "4"
                                // gives "5"; previous empty at index 3 gives "3". A non-numeric
                                // previous sortOrder makes Integer.parseInt throw.
                                if (data.sortOrder == null || data.sortOrder.equals("")) {
                                    int indexOf = ((List<CustomFieldInfo>) (List) editorModel.getData()).indexOf(data);
                                    if (indexOf > 0) {
                                        CustomFieldInfo prev = ((List<CustomFieldInfo>) (List) editorModel.getData()).get(indexOf - 1);
                                        if (!JSSharedUtil.isEmptyString(prev.sortOrder)) {
                                            data.sortOrder = "" + (Integer.parseInt(prev.sortOrder) + 1);
                                        } else {
                                            data.sortOrder = "" + indexOf;
                                        }
                                    } else {
                                        data.sortOrder = "1";
                                    }
                                }
                                fireElementChanged(data);
                                // The id is visible to the other rows' mapping components, so they
                                // are told after each keystroke.
                                fireDataChangedForMapping(data);
                            }
                        };
                        box.setHandler("keyup", handler, true);
                    }
                    registerChild(box);
                }
                box.render(builder);
                // Runs on every render of an id cell, including disabled editors, so the other
                // rows' mapping components are refreshed whenever the table redraws.
                fireDataChangedForMapping(data);
            }
            
        });
    }
    
    /**
     * Same lazy, per-row caching pattern as the id column, writing into the row's name.
     */
    private void createNameColumnModel() {
        columnsModel.columns().add(new JSTableColumnModel<CustomFieldInfo>(columnsModel, true /*shrinkable*/, false, true /*resizable*/, 140/*width*/, false /*sortable*/, "left" /*alignation*/) {
            
            public String getId() {
                return "name";
            }
            
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.name"));
            }
            
            public void renderColumnValue(IHTMLJsBuilder builder, final CustomFieldInfo data, IHTMLJsContainerWidget container) {
                
                JTextBox box = (JTextBox) nameTextboxes.get(data);
                if (box == null) {
                    box = new JTextBox("", data.name, disabled, true, null);
                    box.setFullSize();
                    nameTextboxes.put(data, box);
                    if (!disabled) {
                        final JTextBox b = box;
                        IJSEventHandler handler = new IJSEventHandler() {
                            public void handleEvent(Event event, Node target) {
                                data.name = b.getValue();
                                data.setModified(true);
                                fireElementChanged(data);
                                // Name changes also reach the other rows' mapping components,
                                // unlike description or default changes.
                                fireDataChangedForMapping(data);
                            }
                        };
                        box.setHandler("keyup", handler, true);
                    }
                    registerChild(box);
                }
                box.render(builder);
            }
            
        });
    }
    
    private void createTypeColumnModel() {
        columnsModel.columns().add(new JSTableColumnModel<CustomFieldInfo>(columnsModel, true /*shrinkable*/, false, true /*resizable*/, 370/*width*/, false /*sortable*/, "left" /*alignation*/) {
            
            public String getId() {
                return "type";
            }
            
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.type"));
            }
            
            // Unlike the text columns, nothing here is cached: every render builds and registers a
            // new set of widgets and a new mapping component for the row.
            public void renderColumnValue(IHTMLJsBuilder builder, final CustomFieldInfo data, IHTMLJsContainerWidget container) {
                
                final JComboBox<String> types = new JComboBox<String>("", customFieldTypes, 90, false, false);
                types.setDisabled(disabled);
                registerChild(types);
                // This local combo shadows the enumTypes field, which is why the loop below
                // reaches the field through CustomFieldsEditor.this.
                final JComboBox<EnumTypeData> enumTypes = new JComboBox<EnumTypeData>("", getEnumTypeItems(), 100, false, false);
                enumTypes.setDisabled(disabled);
                enumTypes.setVisible(false);
                registerChild(enumTypes);
                final HTMLSimpleContainer enumParameterLabel = new HTMLSimpleContainer();
                registerChild(enumParameterLabel);
                enumParameterLabel.setVisible(false);
                // Snapshot of all rows, each refreshed with the current enum types, handed to the
                // mapping component so it can offer other fields.
                final ArrayList<CustomFieldInfo> customFieldsData = new ArrayList<CustomFieldInfo>();
                for (IJSListItem item : getModel().getData()) {
                    CustomFieldInfo customFieldInfo = (CustomFieldInfo) item;
                    customFieldInfo.setValidEnumTypes(CustomFieldsEditor.this.enumTypes);
                    customFieldsData.add(customFieldInfo);
                }
                final CustomFieldMappingComponent mappingComponent = new CustomFieldMappingComponent(new Runnable() {
                    @Override
                    public void run() {
                        data.setModified(true);
                        fireElementChanged(data);
                    }
                }, customFieldsData, mappingConfiguration, scope, disabled, createMappingConfigurationUpdatedCallback());
                mappingComponent.setTypeId(typeId);
                // Replaces any component stored for this row by an earlier render.
                customFieldsMappingComponents.put(data, mappingComponent);
                final HTMLSimpleContainer mappingEditor = mappingComponent.getComponent();
                registerChild(mappingEditor);
                mappingComponent.setData(data);
                final ClientImage showDependsOnButton = createShowMappingButton(mappingEditor);
                final HTMLJsGwtWidget showDependsOnWrapper = new HTMLJsGwtWidget(showDependsOnButton);
                registerChild(showDependsOnWrapper);
                final JTextBox enumParameterBox = new JTextBox(null, null, false, false, null);
                IJSEventHandler enumParameterHandler = new IJSEventHandler() {
                    
                    public void handleEvent(Event event, Node target) {
                        // Passes true so updateTypeChange keeps the parameter the user is typing,
                        // instead of clearing it as it does after a combo change.
                        updateTypeChange(data, types, enumTypes, enumParameterBox, enumParameterLabel, true, mappingComponent, showDependsOnButton);
                    }
                };
                enumParameterBox.setHandler("keyup", enumParameterHandler, false);
                registerChild(enumParameterBox);
                enumParameterBox.setVisible(false);
                enumParameterBox.setDisabled(disabled);
                
                if (data != null && data.type != null) {
                    EnumTypeData enumTypeData = getEnumType(data.type);
                    if (enumTypeData != null) {
                        // Selecting the entry whose value is null in the basic combo is how the
                        // enum choice is represented; updateTypeChange reads a null value as
                        // "enum".
                        types.selectByValue(null);
                        enumTypes.selectByValue(enumTypeData.getId());
                        enumTypes.setVisible(true);
                        if (enumTypeData.hasParameter()) {
                            enumParameterLabel.setVisible(true);
                            enumParameterBox.setVisible(true);
                            enumParameterLabel.setHTMLContent(enumTypeData.getParameterName() + Localization.getString("definition.colon"));
                            enumParameterBox.setValue(data.getEnumParameterValue());
                        }
                        // For an enum type, either the mapping editor is shown, when a mapping is
                        // defined, or the button that reveals it is shown; the two are never
                        // visible together.
                        showDependsOnButton.setVisible(!mappingComponent.isMappingDefined());
                        mappingEditor.setVisible(mappingComponent.isMappingDefined());
                    } else {
                        showDependsOnButton.setVisible(false);
                        types.selectByValue(data.type);
                    }
                } else {
                    // With no type yet, nothing is selected and the depends-on button stays
                    // hidden.
                    showDependsOnButton.setVisible(false);
                }
                
                types.addListener(new JComboBox.Listener() {
                    public void selectionChanged() {
                        updateTypeChange(data, types, enumTypes, enumParameterBox, enumParameterLabel, false, mappingComponent, showDependsOnButton);
                    }
                    
                    public void openChanged() {
                    }
                });
                enumTypes.addListener(new JComboBox.Listener() {
                    public void openChanged() {
                    }
                    
                    public void selectionChanged() {
                        updateTypeChange(data, types, enumTypes, enumParameterBox, enumParameterLabel, false, mappingComponent, showDependsOnButton);
                    }
                });
                // Builds a table whose first row has six cells: base combo, enum combo, parameter
                // label, parameter box, depends-on button and a 100% filler. The second row is a
                // single cell spanning all six and holds the mapping editor.
                builder.appendTable("0", "0", null, null);
                builder.appendHTML("<tr><td>");
                types.render(builder);
                builder.appendHTML("</td>");
                builder.appendCellStart(null, null, null, null, null, "width:90px; ");
                enumTypes.setStyle("margin-left:4px;");
                enumTypes.render(builder);
                builder.appendHTML("</td>");
                builder.appendCellStart(null, null, null, null, null, "width:90px; white-space:nowrap;");
                enumParameterLabel.setStyles("margin-left:4px;");
                enumParameterLabel.render(builder);
                builder.appendHTML("</td>");
                builder.appendCellStart(null, null, null, null, null, null);
                enumParameterBox.setStyle("margin-left:4px; width:100px;");
                enumParameterBox.render(builder);
                builder.appendHTML("</td>");
                builder.appendCellStart(null, null, null, null, null, null);
                showDependsOnWrapper.render(builder);
                builder.appendHTML("</td>");
                builder.appendCellStart(null, null, null, null, null, "width:100%");
                builder.appendHTML("</td>");
                builder.appendHTML("</tr>");
                builder.appendHTML("<tr>");
                builder.appendCellStart("6", null, null, null, null, null);
                mappingEditor.render(builder);
                builder.appendHTML("</td>");
                builder.appendHTML("</tr>");
                builder.appendHTML("</table>");
            }
            
            @NotNull
            private ClientImage createShowMappingButton(@NotNull final HTMLSimpleContainer mappingEditor) {
                final ClientImage showDependsOnButton = new ClientImage("/cydevia/ria/images/control/showDependsOn.png");
                showDependsOnButton.setTitle(Localization.getString("administration.testing.customFields.button.tooltip.configureDependsOnField"));
                showDependsOnButton.setStylePrimaryName(css2().ShowDependsOnButton());
                showDependsOnButton.addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        mappingEditor.setVisible(true);
                        showDependsOnButton.setVisible(false);
                    }
                });
                return showDependsOnButton;
            }
            
        });
    }
    
    @NotNull
    private ICallback<Map<String, JSFieldMapping>> createMappingConfigurationUpdatedCallback() {
        return new ICallback<Map<String, JSFieldMapping>>() {
            @Override
            public void callback(Map<String, JSFieldMapping> mappings) {
                mappingConfiguration.clear();
                mappingConfiguration.putAll(mappings);
                fireDataChangedForMapping(null);
            }
        };
    }
    
    protected boolean hasWrapStyle() {
        return true;
    }
    
    /**
     * A null value in the basic combo means the enum entry is chosen. Enum types are written as
     * "enum:<id>" and, when the type takes a parameter that is not blank, "[<trimmed parameter>]"
     * is added. Example: id "prio" with parameter " high " gives "enum:prio[high]". Any other
     * choice stores the combo's value directly.
     */
    private void updateTypeChange(CustomFieldInfo data, JComboBox<String> typeCombo, JComboBox<EnumTypeData> enumTypesCombo, JTextBox enumParameterBox, HTMLSimpleContainer enumParameterLabel,
                                             boolean fromEnumBoxHandler, CustomFieldMappingComponent mappingComponent,
                                             @NotNull ClientImage showDependsOnButton) {
        boolean isEnumFieldType = typeCombo.getSelectedItem().getValue() == null;
        final JSCheckBox multiCheckbox = (JSCheckBox) CustomFieldsEditor.this.multiCheckboxesMap.get(data);
        if (isEnumFieldType) {
            if (multiCheckbox != null) {
                // Multi-value is only editable for enum types; the else branch unchecks and locks
                // it.
                multiCheckbox.setReadOnly(false);
            }
            EnumTypeData enumTypeData = enumTypesCombo.getSelectedItemData();
            String newType = "enum:" + enumTypeData.getId();
            enumTypesCombo.setVisible(true);
            if (enumTypeData.hasParameter()) {
                enumParameterBox.setVisible(true);
                enumParameterLabel.setHTMLContent(enumTypeData.getParameterName() + Localization.getString("definition.colon"));
                enumParameterLabel.setVisible(true);
                // A change in either combo clears the parameter without firing its change event,
                // so an old parameter is never carried over to a different enum.
                if (!fromEnumBoxHandler) { // we get here only if the enum type changes, so clear current value 
                    enumParameterBox.setValueWithoutChange(null);
                }
                if (!JSSharedUtil.isEmptyStringTrimmed(enumParameterBox.getValue())) {
                    newType += "[" + enumParameterBox.getValue().trim() + "]";
                }
            } else {
                enumParameterBox.setVisible(false);
                enumParameterBox.setValueWithoutChange(null);
                enumParameterLabel.setVisible(false);
            }
            String oldType = data.type;
            data.type = newType;
            // reset mapping when the enum type changes
            if (!ObjectUtils.areEqual(getEnumType(oldType), getEnumType(data.type))) {
                data.mappingId = null;
                data.dependsOnFieldId = null;
                mappingComponent.setData(data);
            }
            // Offers the depends-on button again when the mapping component is not visible.
            if (!mappingComponent.isVisible()) {
                showDependsOnButton.setVisible(true);
            }
        }
        else {
            // A non-enum type cannot be mapped, so every enum widget and the mapping UI are hidden
            // and both mapping references are cleared.
            data.type = typeCombo.getSelectedItem().getValue();
            if (multiCheckbox != null) {
                multiCheckbox.setChecked(false);
                multiCheckbox.setReadOnly(true);
            }
            enumTypesCombo.setVisible(false);
            enumParameterBox.setVisible(false);
            enumParameterLabel.setVisible(false);
            showDependsOnButton.setVisible(false);
            mappingComponent.setVisible(false);
            data.dependsOnFieldId = null;
            data.mappingId = null;
        }
        // Both branches mark the row modified and notify the list and the other rows' mapping
        // components.
        data.setModified(true);
        fireElementChanged(data);
        fireDataChangedForMapping(data);
    }
    
    @Override
    protected void elementAdded2(CustomFieldInfo element) {
        // New rows can be referenced by others, so the other rows' mapping components are
        // refreshed.
        fireDataChangedForMapping(element);
    }
    
    @Override
    protected void elementRemoved2(CustomFieldInfo element) {
        fireDataChangedForMapping(element);
    }
    
    /**
     * Tells each row's mapping component that other data changed, skipping the component that
     * belongs to the given row itself.
     */
    private void fireDataChangedForMapping(CustomFieldInfo data) {
        for (Map.Entry<CustomFieldInfo, CustomFieldMappingComponent> entry : customFieldsMappingComponents.entrySet()) {
            if (!ObjectUtils.areEqual(data, entry.getKey())) {
                entry.getValue().otherDataChanged();
            }
        }
    }
    
    /**
     * Extracts the id between "enum:" and the first "[", or the end of the string, then searches
     * the enum list linearly. Example: "enum:severity[x]" looks up "severity". It returns null for
     * a null type, a non-enum type or an unknown id.
     */
    private EnumTypeData getEnumType(String customFieldType) {
        if (customFieldType != null && customFieldType.startsWith("enum:")) {
            int startIndex = "enum:".length();
            int indexOfBracket = customFieldType.indexOf("[");
            int entIndex = indexOfBracket != -1 ? indexOfBracket : customFieldType.length();
            String enumId = customFieldType.substring(startIndex, entIndex);
            for (EnumTypeData enumType : enumTypes) {
                if (enumId.equals(enumType.getId())) {
                    return enumType;
                }
            }
        }
        return null;
    }
    
    @SuppressWarnings("unchecked")
    protected void setCustomSetTypes(@NotNull List<ClientCustomFieldType> types) {
        final List<JComboBox.ComboBoxItem<String>> enumTypesValues = new ArrayList<JComboBox.ComboBoxItem<String>>();
        for (ClientCustomFieldType cfType : types) {
            if ((cfType.getType() != null) &&
                ((ObjectUtils.notNull(cfType.getType()).equals("text/html") && hideRichTextType) ||
                 (ObjectUtils.notNull(cfType.getType()).equals("struct:TestSteps") && removeTestSteps)
                )) {
                continue;
            }
            enumTypesValues.add(new JComboBox.ComboBoxItem<String>(
                                                                   cfType.getName(),
                                                                   cfType.getType(),
                                                                   null,
                                                                   null,
                                                                   null,
                                                                   null));
        }
        customFieldTypes = enumTypesValues;
    }
    
    /**
     * Builds a fresh item list on each call. Each item's value is the enum id, used by
     * selectByValue, and its data is the EnumTypeData, returned by getSelectedItemData.
     */
    protected List<JComboBox.Item<EnumTypeData>> getEnumTypeItems() {
        ArrayList<JComboBox.Item<EnumTypeData>> enumTypesValues = new ArrayList<JComboBox.Item<EnumTypeData>>();
        for (EnumTypeData enumType : enumTypes) {
            enumTypesValues.add(new JComboBox.ComboBoxItem(
                                                                   enumType.getName(),
                                                                   enumType.getId(),
                                                                   null,
                                                                   null,
                                                                   enumType,
                                                                   null));
        }
        return enumTypesValues;
    }
    
    private void createDescriptionColumnModel() {
        // Kept in a field because getColumnModelForAutoresize returns this column as the one that
        // absorbs extra width.
        resizableColumnModel = new JSTableColumnModel<CustomFieldInfo>(columnsModel, true, false, true, 90, false, "left") {
            
            public String getId() {
                return "desc";
            }
            
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.description"));
            }
            
            public void renderColumnValue(IHTMLJsBuilder builder, final CustomFieldInfo data, IHTMLJsContainerWidget container) {
                JTextBox box = (JTextBox) descTextboxesMap.get(data);
                if (box == null) {
                    box = new JTextBox("", data.description, disabled, true, null);
                    box.setFullSize();
                    descTextboxesMap.put(data, box);
                    if (!disabled) {
                        final JTextBox b = box;
                        IJSEventHandler handler = new IJSEventHandler() {
                            public void handleEvent(Event event, Node target) {
                                data.description = b.getValue();
                                data.setModified(true);
                                fireElementChanged(data);
                            }
                        };
                        box.setHandler("keyup", handler, true);
                        // Listens to both keyup and change, so typed and pasted text reach the
                        // row.
                        box.setHandler("change", handler, false);
                    }
                    registerChild(box);
                }
                box.render(builder);
            }
            
        };
        columnsModel.columns().add(resizableColumnModel);
    }
    
    private void createDefaultColumnModel() {
        columnsModel.columns().add(new JSTableColumnModel<CustomFieldInfo>(columnsModel, true /*shrinkable*/, false, true /*resizable*/, 90/*width*/, false /*sortable*/, "left" /*alignation*/) {
            
            public String getId() {
                return "default";
            }
            
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("administration.testing.customFields.defaultValue"));
            }
            
            public void renderColumnValue(IHTMLJsBuilder builder, final CustomFieldInfo data, IHTMLJsContainerWidget container) {
                
                JTextBox box = (JTextBox) defaultTextboxes.get(data);
                if (box == null) {
                    box = new JTextBox("", data.defaultValue, disabled, true, null);
                    box.setWidth("100%");
                    // Border-box sizing keeps padding and border inside the 100% width, so the box
                    // does not overflow its cell.
                    box.setStyle("-webkit-box-sizing: border-box; -moz-box-sizing: border-box; box-sizing: border-box;");
                    defaultTextboxes.put(data, box);
                    if (!disabled) {
                        final JTextBox b = box;
                        IJSEventHandler handler = new IJSEventHandler() {
                            public void handleEvent(Event event, Node target) {
                                data.defaultValue = b.getValue();
                                data.setModified(true);
                                fireElementChanged(data);
                            }
                        };
                        box.setHandler("keyup", handler, true);
                        box.setHandler("change", handler, false);
                    }
                    registerChild(box);
                }
                box.render(builder);
            }
            
        });
    }
    
    private void createRequiredColumnModel() {
        columnsModel.columns().add(new JSTableColumnModel<CustomFieldInfo>(columnsModel, true /*shrinkable*/, false, true /*resizable*/, 66/*width*/, false /*sortable*/, "left" /*alignation*/) {
            
            public String getId() {
                return "required";
            }
            
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("administration.testing.customFields.required"));
            }
            
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, CustomFieldInfo rowData, IHTMLJsContainerWidget container) {
                final CustomFieldInfo data = rowData;
                JSCheckBox box = (JSCheckBox) requiredCheckboxesMap.get(data);
                if (box == null) {
                    box = new JSCheckBox("", data.required, disabled);
                    requiredCheckboxesMap.put(data, box);
                    if (!disabled) {
                        final JSCheckBox b = box;
                        // The checkbox reports changes through a callback rather than a DOM event
                        // handler; the row's required flag follows the checked state.
                        box.setValueChangedCallback(new IJSCallback() {
                            public void callBack() {
                                data.required = b.isChecked();
                                data.setModified(true);
                                fireElementChanged(data);
                            }
                        });
                    }
                    registerChild(box);
                }
                box.render(builder);
            }
            
        });
    }
    
    private void createMultiColumnModel() {
        columnsModel.columns().add(new JSTableColumnModel<CustomFieldInfo>(columnsModel, true /*shrinkable*/, false, true /*resizable*/, 42/*width*/, false /*sortable*/, "left" /*alignation*/) {
            
            public String getId() {
                return "multi";
            }
            
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("administration.testing.customFields.multi"));
            }
            
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, CustomFieldInfo rowData, IHTMLJsContainerWidget container) {
                final CustomFieldInfo data = rowData;
                JSCheckBox box = (JSCheckBox) multiCheckboxesMap.get(data);
                if (box == null) {
                    box = new JSCheckBox("", data.multi, disabled);
                    multiCheckboxesMap.put(data, box);
                    if (!disabled) {
                        final JSCheckBox b = box;
                        box.setValueChangedCallback(new IJSCallback() {
                            public void callBack() {
                                data.multi = b.isChecked();
                                data.setModified(true);
                                fireElementChanged(data);
                            }
                        });
                    }
                    registerChild(box);
                }
                // On every render, a row whose type is missing or not an enum gets its checkbox
                // unchecked and made read-only; enum rows keep the checkbox as created.
                if (data.type != null && !data.type.startsWith("enum:")) {
                    box.setChecked(false);
                    box.setReadOnly(true);
                }
                if (data.type == null) {
                    box.setChecked(false);
                    box.setReadOnly(true);
                }
                box.render(builder);
            }
            
        });
    }
    
    /**
     * The previous picker is unregistered before a new one is created, so only one picker stays
     * registered as a child.
     */
    protected void selectIcon(JTextBox box) {
        if (iconPicker != null) {
            unRegisterChild(iconPicker);
        }
        iconPicker = new Dialog<IconPickerPage>(new IconPickerPage(box), Localization.getString("administration.testing.selectIcon"), false);
        iconPicker.setHeight(550);
        iconPicker.setWidth(490);
        registerChild(iconPicker);
        iconPicker.show();
    }
    
    @Override
    protected CustomFieldInfo createEmptyDataInstance() {
        return new CustomFieldInfo();
    }
    
    @Override
    protected void move(boolean up, CustomFieldInfo data) {
        List<IJSListItem> items = editorModel.getData();
        String sortOrder;
        int indexOf = items.indexOf(data);
        if (up) {
            CustomFieldInfo switchData = (CustomFieldInfo) items.get(indexOf-1);
            sortOrder = data.sortOrder;
            data.sortOrder = switchData.sortOrder;
            switchData.sortOrder = sortOrder;
            items.set(indexOf-1, data);
            items.set(indexOf, switchData);
        } else {
        CustomFieldInfo switchData = (CustomFieldInfo) items.get(indexOf+1);
            sortOrder = data.sortOrder;
            data.sortOrder = switchData.sortOrder;
            switchData.sortOrder = sortOrder;
            items.set(indexOf+1, data);
            items.set(indexOf, switchData);
        }
        // The reordered list is stored back and a data change is fired so the table re-renders in
        // the new order.
        editorModel.setData(items);
        editorModel.fireDataChanged();
    }
    
    @Override
    protected void renderActions(IHTMLJsBuilder builder, CustomFieldInfo data) {
        // A disabled editor renders no row actions at all.
        if (disabled) {
            return;
        }
        super.renderActions(builder, data);
    }
    
    /**
     * True as soon as any row in the model is flagged modified, removed rows included.
     */
    public boolean isModified() {
        List<IJSListItem> data = (List) getModel().getData();
        for (Object element : data) {
            CustomFieldInfo info = (CustomFieldInfo) element;
            if (info.isModified()) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void setEditOnDemand(boolean newValue) {
        super.setEditOnDemand(newValue);
    }
    
    /**
     * Returns the data of one selected node, or null when nothing is selected; with several
     * selected, which one comes first depends on the set's iteration order.
     */
    public CustomFieldInfo getSelectedEnum() {
        Set<JTreeModelNode<CustomFieldInfo>> selectedNodes = treeModel.getSelectedNodes();
        if(selectedNodes != null && selectedNodes.size() > 0) {
            return selectedNodes.iterator().next().getData();
        }
        return null;
    }
    
    @Override
    protected JSTableColumnModel<CustomFieldInfo> getColumnModelForAutoresize() {
        return resizableColumnModel;
    }
}
