/*
 * Builds the editing row for one field rule of a Word import work-item rule. The rows hold a field
 * picker with a remove action, a value row whose argument slot shows a value editor, style combo
 * or text editor, an execute-if junction combo and a conditions widget. Construction builds all
 * widgets; then handleWorkItemTypeChange fills the field combo, and fillField, fillExtractor and
 * fillParameters load the saved rule into the widgets. Selection listeners chain: a field change
 * rebuilds the value editor and extractor items, then handleExtractorChange swaps the widget shown
 * in argContainer. updateModel copies the widget state back into the JSFieldRule.
 */
package com.cydevia.alm.ui.client.importer;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.js.editors.JSUIMOEditorFactory;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.portal.shared.importer.JSArgumentType;
import com.cydevia.portal.shared.importer.JSConditionsJunction;
import com.cydevia.portal.shared.importer.JSExtractor;
import com.cydevia.portal.shared.importer.JSFieldRule;
import com.cydevia.portal.shared.importer.JSImportField;
import com.cydevia.portal.shared.importer.JSStyle;
import com.cydevia.portal.shared.importer.JSWordImportData;
import com.cydevia.portal.shared.importer.JSWorkItemRule;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSSelector;
import com.cydevia.reina.web.js.widgets.editors.JSTextEditor;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FieldRuleWidget extends HTMLJsContainerWidget {
    /**
     * Bundle shared by every instance; css() creates it and injects its stylesheet on first use.
     */
    private static CssBundle cssBundle;

    /**
     * The first call creates the bundle and injects the stylesheet once; later calls reuse the
     * same bundle.
     */
    public static final CSS css() {
        if (cssBundle == null) {
            cssBundle = GWT.create(CssBundle.class);
            cssBundle.css().ensureInjected();
        }
        return cssBundle.css();
    }
    
	private JSFieldRule fieldRule;
	private HTMLComposite container;
	private JComboBox<JSConditionsJunction> junctionCombo;
    private JComboBox<JSImportField> fieldCombo; 
    private ConditionsWidget conditionsWidget;
    /**
     * Stays null when importRows is true, because create() then skips building it; code that uses
     * it checks for null first.
     */
    private JComboBox<JSExtractor> extractorsCombo;
    private HTMLSimpleContainer argContainer;
    private JComboBox<JSStyle> styleCombo;
    private JSTextEditor stringEditor;
    private JSTextEditor regexEditor; 
    /**
     * Null when no field or a text-based field is selected; handleFieldChange builds it for other
     * fields from the editor factory.
     */
    private IJSEditor<Object> fieldEditor;
    /**
     * The widget currently placed in argContainer, chosen by handleExtractorChange.
     */
    private IHTMLJsWidget currentArgWidget;
    /**
     * Template for the current work item type, passed to the editor factory; set by
     * handleWorkItemTypeChange.
     */
    private JSWorkItem workItemTemplate;
    private HTMLComposite conditionsContainer;
    private JSWorkItemRule workItemRule;
    private JSWordImportData importData;
    @NotNull
    private ICallback<FieldRuleWidget> removeFieldRuleWidgetCallback;
    private boolean importRows;
    
    private HTMLComposite valueComposite;
    private HTMLComposite conditionTextComposite;

    /**
     * Every field is assigned before create() runs, because create() reads importRows, importData,
     * fieldRule and workItemRule.
     */
    public FieldRuleWidget(
        @NotNull JSWorkItemRule model,
        @NotNull JSWordImportData importData,
        @NotNull JSFieldRule fieldRule,
        boolean importRows,
        @NotNull ICallback<FieldRuleWidget> removeFieldRuleWidgetCallback) {
        this.workItemRule = model;
        this.importData = importData;
        this.fieldRule = fieldRule;
        this.importRows = importRows;
        this.removeFieldRuleWidgetCallback = removeFieldRuleWidgetCallback;
        create();
	}
	
	public JSFieldRule getModel() {
		return fieldRule;
	}
	
	/**
	 * Field id, value, extractor and argument are cleared first, so a deselected field or a
	 * switched extractor leaves no stale data. If no field is selected the rule ends with a null
	 * field id and its junction is not written. Without an extractor the value comes from the
	 * string editor for text-based fields, or from fieldEditor otherwise. With an extractor, the
	 * argument comes from the widget that matches its argument type. A null argument type gives a
	 * null argument.
	 */
	@SuppressWarnings("unchecked")
	public void updateModel() {
		fieldRule.setFieldId(null);
		fieldRule.setValue(null);
		fieldRule.setExtractor(null);
		fieldRule.setExtractorArgument(null);
		
		JSImportField field = getSelectedField();
		if (field != null) {
			fieldRule.setFieldId(field.getId());
			
			JSExtractor extractor = extractorsCombo != null ? extractorsCombo.getSelectedItemData() : null ;
			if (extractor == null) {
				// The text-based check must come first: fieldEditor is null for text-based fields.
				if (field.isTextBased()) {
					Object text = stringEditor.getModel().getData();
					fieldRule.setValue(JSUIObject.wrapValue(text));
				} else {
					Object data = fieldEditor.getModel().getData();
					fieldRule.setValue(JSUIObject.wrapValue(data));
				}
			} else {
				JSStyle style;
				String textData;
				String arg = null;
				
				if (extractor.getArgumentType() != null) {
					switch(extractor.getArgumentType()) {
						case STYLE:
							style = styleCombo.getSelectedItemData();
							arg = style != null ? style.getId() : null;
							break;
						case REGEX:
							textData = regexEditor.getModel().getData();
							arg = textData;
							break;
						case STRING:
							textData = stringEditor.getModel().getData();
							arg = textData;
							break;
					}
				}
				
				fieldRule.setExtractor(extractor);
				fieldRule.setExtractorArgument(arg);
			}
			
			// The "always" item carries null data, so choosing it stores a null junction.
			fieldRule.setConditionJunction(junctionCombo.getSelectedItemData());
		}
	}
	
	/**
	 * Builds four rows in order: the field row, the value row, the execute-if row and the
	 * conditions row. The closing calls must come last, because they fill combos and editors that
	 * the earlier steps create.
	 */
	@SuppressWarnings("unchecked")
    private void create() {
		container = new HTMLComposite();
		container.setLayout(new RowLayout(true, "0", css().Container(), null));
		
		registerChild(container);
		
		////////////////////// create row 1 //////////////////////////
		HTMLComposite row = new HTMLComposite();
		// Four columns: label, field combo, filler text and close action.
		row.setLayout(new GridLayout(4, "5", null, "width:100%;", false));
		
		container.addChild(row, null);
		
		HTMLTextWidget text = new HTMLTextWidget(Localization.getString("dialog.import.setField"));
		row.addChild(text, null);
		
		IHTMLWidget combo = createFieldCombo();
		row.addChild(combo, null);
        
       // Empty text with the WidthFilling class, placed as the filler cell between the field combo
       // and the close action.
       text = new HTMLTextWidget("");
        row.addChild(text, new GridLayout.Data(css().WidthFilling()));
        
        JIconAction action = new JIconAction("/cydevia/ria/images/control/close.png", new IJSEventHandler() 
        {
			
			@Override
			public void handleEvent(Event event, Node target) {
				// Hands this widget to the owner's callback, which decides how to remove it.
				removeFieldRuleWidgetCallback.callback(FieldRuleWidget.this);
			}
		}, null, Localization.getString("definition.remove"), true);
		row.addChild(action, new GridLayout.Data(css().Buttons()));
        
        /////////////////////////// create row 2 /////////////////////
        
        valueComposite = new HTMLComposite();
        // Three columns, but when importRows is true the extractor combo is skipped and only the
        // label and argument slot are added.
        valueComposite.setLayout(new GridLayout(3, "5", null, "width:100%;", false));
        
        text = new HTMLTextWidget(Localization.getString("dialog.import.setFieldTo"));
        valueComposite.addChild(text, null);
        
        if (!importRows) {
        	combo = createExtractorsCombo();
        	valueComposite.addChild(combo, null);
        }
        
        argContainer = new HTMLSimpleContainer();
        valueComposite.addChild(argContainer, new GridLayout.Data(css().ArgumentContainer()));

        // The three argument widgets are created once and reused; handleExtractorChange only swaps
        // which one argContainer shows.
        styleCombo = createStyleComboArgument();
        stringEditor = createTextEditor();
        regexEditor = createTextEditor();
        container.addChild(valueComposite, null);
        
        /////////////////////////// create row 3 /////////////////////
        List<JComboBox.Item<JSConditionsJunction>> junctions = new ArrayList<>(3);
        
        // The "always" item has null data, so handleExecuteIfChange hides the conditions when it
        // is selected.
        junctions.add(new JComboBox.ComboBoxItem<>(Localization.getString("dialog.import.execute.always"), null, null, null, null, null));
        junctions.add(new JComboBox.ComboBoxItem<>(Localization.getString("dialog.import.execute.ifAnyConditionsAreMet"), JSConditionsJunction.ANY.getId(), null, null, JSConditionsJunction.ANY, null));
        junctions.add(new JComboBox.ComboBoxItem<>(Localization.getString("dialog.import.execute.ifAllConditionsAreMet"), JSConditionsJunction.ALL.getId(), null, null, JSConditionsJunction.ALL, null));
        
        conditionTextComposite = new HTMLComposite();
        conditionTextComposite.setLayout(new GridLayout(2, "5", null, null, false));
        
        text = new HTMLTextWidget(Localization.getString("dialog.import.setFieldToExecute"));
        conditionTextComposite.addChild(text, null);
        
        junctionCombo = new JComboBox<>(null, junctions, 210, false, false);
		junctionCombo.addListener(new JComboBox.Listener() {
			
			@Override
			public void selectionChanged() {
				handleExecuteIfChange();
			}
			
			@Override
			public void openChanged() {
				    
			}
		});
		
		conditionTextComposite.addChild(junctionCombo, null);
		container.addChild(conditionTextComposite, null);
		
		/////////////////////// create row 4 ///////////////////////////
		conditionsContainer = new HTMLComposite();
		conditionsContainer.setLayout(new RowLayout("0", null, null, true));
		container.addChild(conditionsContainer, null);
		
		// The conditions widget edits the rule's own conditions list, alongside the import's table
		// conditions and styles.
		conditionsWidget = new ConditionsWidget(importData.getTableConditions(), importData.getStyles(), this.fieldRule.getConditions());
		conditionsContainer.addChild(conditionsWidget, null);
		
		// Restores the saved junction, or falls back to index 0, the "always" item.
		if (this.fieldRule.getConditionJunction() != null) {
			junctionCombo.select(this.fieldRule.getConditionJunction());
		} else {
			junctionCombo.select(0);
		}
		
		// Fills the field combo for the rule's current work item type and restores the saved
		// field, extractor and value.
		handleWorkItemTypeChange(workItemRule.getWorkItemType());
		
		fillValues();
	}
	
    /**
     * Runs only when a rule is present. The field comes first, because the extractor items and the
     * value editor depend on the selected field.
     */
    private <T extends JComboBox.ComboBoxItem<JSImportField>, V extends JComboBox.ComboBoxItem<JSExtractor>> void fillValues() {
		if (fieldRule != null) {
			fillField();
			fillExtractor();
			fillParameters();
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private <T extends JComboBox.ComboBoxItem<JSImportField>> void fillField() {
		// Linear search by id; the first match is selected. If no item matches, or the rule has no
		// field id, the selection is left as it is.
		if (fieldRule.getFieldId() != null) {
			int i = 0;
			for (T it : (List<T>) (List) fieldCombo.getItems()) {
				JSImportField item = it.getData();
				if (item != null && fieldRule.getFieldId().equals(item.getId())) {
					fieldCombo.select(i);
					break;
				}
				i++;
			}
		}
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	private <V extends JComboBox.ComboBoxItem<JSExtractor>> void fillExtractor() {
		// Matches extractors by id, then restores the saved argument into the widget for that
		// extractor's argument type.
		if (fieldRule.getExtractor() != null) {
			int i = 0;
			for (V it : (List<V>) (List) extractorsCombo.getItems()) {
				JSExtractor item = it.getData();
				if (item != null && fieldRule.getExtractor().getId().equals(item.getId())) {
					extractorsCombo.select(i);
					
					if (JSArgumentType.STYLE == item.getArgumentType()) {
						styleCombo.select(getStyle(fieldRule.getExtractorArgument()));
					} else if (JSArgumentType.STRING == item.getArgumentType()) {
						stringEditor.getModel().setData(fieldRule.getExtractorArgument());
					} else if (JSArgumentType.REGEX == item.getArgumentType()) {
						regexEditor.getModel().setData(fieldRule.getExtractorArgument());
					}
					break;
				}
				
				i++;
			}
		}
	}
	
	/**
	 * Returns early with no field selected. Without an extractor combo, or with the "value" item
	 * (null data) selected, the value goes to the value editor. Otherwise a non-null argument goes
	 * to the widget that matches the argument type.
	 */
	private void fillParameters() {
		JSImportField importField = fieldCombo.getSelectedItemData();
		if (importField == null) {
			return;
		}
		
		if (extractorsCombo == null) {
			fillParametersWithoutExtractor(importField);
			return;
		}
        
		JSExtractor data = extractorsCombo.getSelectedItemData();
		if (data == null) {
			fillParametersWithoutExtractor(importField);
			return ;
		}
		
		String arg = fieldRule.getExtractorArgument();
		if (arg == null) {
			return;
		}
		if (data.getArgumentType() == null) {
			return;
		}
		
		switch(data.getArgumentType()) {
			case STYLE:
				styleCombo.select(getStyle(arg));
				break;
			case REGEX:
				regexEditor.getModel().setData(arg);
				break;
			case STRING:
				stringEditor.getModel().setData(arg);
				break;
		}
	}
    
    /**
     * Text-based fields get the string form of the stored value. Other fields get the unwrapped
     * value only if the editor has no allowed-value list or the list contains it. For example, a
     * stored option missing from the allowed values leaves the editor unchanged.
     */
    private void fillParametersWithoutExtractor(@NotNull JSImportField importField) {
		if (importField.isTextBased()) {
			stringEditor.getModel().setData(toStringValue(fieldRule.getValue()));
		} else {
			JSEditorModel<Object> editorModel = fieldEditor.getModel() ;
			Object data = JSUIObject.unwrapValue(fieldRule.getValue());
			IAllowedValues allowedValues = editorModel.getAllowedValues();
			
			if (allowedValues != null) {
				List<IJSUIValue> allowed = allowedValues.get();
				if (allowed != null && allowed.contains(data)) {
					editorModel.setData(data);
				}
			} else {
				editorModel.setData(data);
			}
		}
    }
    
	/**
	 * JSText yields its text and a String is returned as is. Any other stored data yields null,
	 * which empties the string editor.
	 */
	private static String toStringValue(IJSUIValue value) {
		Object data = JSUIObject.unwrapValue(value);
	
		if (data instanceof JSText) {
			return ((JSText) data).getText();
		} else if (data instanceof String) {
			return (String) data;
		} else {
			return null;
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private <T extends JComboBox.ComboBoxItem<JSStyle>> JSStyle getStyle(String styleId) {
		for (T it : (List<T>) (List) styleCombo.getItems()) {
			JSStyle data = it.getData();
			if (data != null && styleId != null && styleId.equals(data.getId())) {
				return data;
			}
		}
		return null;
	}
	
	/**
	 * A null junction (the "always" item) hides the conditions container; ANY or ALL shows it.
	 */
	protected void handleExecuteIfChange() {
		JSConditionsJunction junction = junctionCombo.getSelectedItemData();
		conditionsContainer.setVisible(junction != null);
	}

	/**
	 * Each call builds a new editor with its own model, so stringEditor and regexEditor never
	 * share data.
	 */
	private JSTextEditor createTextEditor() {
		JSTextEditor stringEditor = new JSTextEditor();
		stringEditor.createModel(null, null, null, false, false, false,
				false);
		stringEditor.setEditOnDemand(false);
		stringEditor.setMultiEditStyle();
		return stringEditor;
	}
    
    /**
     * One item per import style, with the style id as the item id and the style as its data.
     */
    private JComboBox<JSStyle> createStyleComboArgument() {
		List<JComboBox.ComboBoxItem<JSStyle>> comboItems = new ArrayList<>();
		
		for (JSStyle style : importData.getStyles()) {
			comboItems.add(new JComboBox.ComboBoxItem<>(style.getLabel(), style.getId(), null, null, style, null));
		}
		
		JComboBox<JSStyle> res = new JComboBox<>(null, comboItems, -1, false, false);
		res.setCssClass(JComboBox.css().CssWithoutTableLayout());
		return res;
	}
    
    
    /**
     * Starts with only the not-selected option; handleWorkItemTypeChange later replaces the items
     * with the real fields.
     */
    private IHTMLWidget createFieldCombo() {
    	List<JComboBox.ComboBoxItem<JSImportField>> comboItems = new ArrayList<>();
		comboItems.add(createNotSelectedOption());
		
    	fieldCombo = new JComboBox<>(null, comboItems, 165, false, false);
    	fieldCombo.addListener(new JComboBox.Listener() {
			
			@Override
			public void selectionChanged() {
				handleFieldChange();
			}
			
			@Override
			public void openChanged() {
				    
			}
		});
    	
    	return fieldCombo;
    }

	@NotNull
	public static JComboBox.ComboBoxItem<JSImportField> createNotSelectedOption() {
		return new JComboBox.ComboBoxItem<>(Localization.getString("definition.notSelected"), null, null, null, null, null);
	}
    
    private JSImportField getSelectedField() {
    	return fieldCombo.getSelectedItemData();
    }
    
	/**
	 * With no field or a text-based field, fieldEditor is cleared and the value and execute-if
	 * rows are hidden. Otherwise an editor is built for the field and template. If an extractor
	 * combo exists or importRows is true and a field is selected, the rows are shown again, and
	 * without importRows the extractor items are rebuilt. For example, a text-based field with an
	 * extractor combo hides the rows and then shows them again; with no field they stay hidden.
	 */
	protected void handleFieldChange() {
		JSImportField importField = getSelectedField();
		
		if (importField == null || importField.isTextBased()) {
			fieldEditor = null;
			
			toggleValueAndConditions(false);
		} else {
			fieldEditor = JSUIMOEditorFactory.getUIMOInstance().createEditor(workItemTemplate, importField.getId(), false, false);
			fieldEditor.setMultiEditStyle();
			// On Chrome a selector editor gets the same CssWithoutTableLayout class the style
			// combo uses.
			if (JSUtil.isChrome) {
				if (fieldEditor instanceof JSSelector) {
					((JSSelector)fieldEditor).setComboCssStyle(JComboBox.css().CssWithoutTableLayout());	
				}
			}
		}
		
		if (extractorsCombo != null || importRows) {
			if (importField != null) {
				toggleValueAndConditions(true);
				
				if (!importRows) {
					extractorsCombo.setItems(createExtractorComboItems(importField));
				}
			}
		}
		
		handleExtractorChange();
	}

	/**
	 * Toggles the value row, its argument slot, the execute-if row and the junction combo
	 * together.
	 */
	private void toggleValueAndConditions(boolean visible) {
		valueComposite.setVisible(visible);
		argContainer.setVisible(visible);
		
		conditionTextComposite.setVisible(visible);
		junctionCombo.setVisible(visible);
	}
	
	/**
	 * The first item is the plain "value" choice with null data. Non-text fields get only that
	 * item; text-based fields also get one item per extractor. The label is used as tooltip when
	 * none is set.
	 */
	private List<JComboBox.ComboBoxItem<JSExtractor>> createExtractorComboItems(
			JSImportField importField) {
		List<JComboBox.ComboBoxItem<JSExtractor>> comboItems = new ArrayList<>();
		comboItems.add(new JComboBox.ComboBoxItem<>(Localization.getString("dialog.import.setField.value"), null, null, null, null, null));
		
		if (importField == null || !importField.isTextBased()) {
			return comboItems;
		}
		
		for (JSExtractor extractor : importData.getExtractors()) {
			String tooltip = extractor.getTooltip() != null ? extractor.getTooltip() : extractor.getLabel(); 
			comboItems.add(new JComboBox.ComboBoxItem<>(extractor.getLabel(), extractor.getId(), null, tooltip, extractor, null));
		}
		
		return comboItems;
	}

	/**
	 * Built from the current selection; at creation time only the not-selected field exists, so
	 * only the "value" item appears.
	 */
	private JComboBox<JSExtractor> createExtractorsCombo() {
		List<JComboBox.ComboBoxItem<JSExtractor>> comboItems = createExtractorComboItems(getSelectedField());
		
		extractorsCombo = new JComboBox<>(null, comboItems, 200, false, false);
		extractorsCombo.addListener(new JComboBox.Listener() {
			
			@Override
			public void selectionChanged() {
				handleExtractorChange();
			}
			
			@Override
			public void openChanged() {
				    
			}
		});
		
		return extractorsCombo;
	}
	
	/**
	 * With a field selected, the default is fieldEditor, or stringEditor when there is none. A
	 * selected extractor replaces it with the widget for its argument type, or null for a type
	 * without one. With no field selected, the previous widget is kept. A null result becomes an
	 * empty text widget, so argContainer always gets content.
	 */
	protected void handleExtractorChange() {
		JSImportField pmoField = fieldCombo.getSelectedItemData();
		
		if (pmoField != null) {
			currentArgWidget = this.fieldEditor != null ? this.fieldEditor : stringEditor;
			if (extractorsCombo != null) {
                JSExtractor extractor = extractorsCombo.getSelectedItemData();
    			JSArgumentType argumentType = extractor != null ? extractor.getArgumentType() : null;
    		
    			if (extractor != null) {
    				currentArgWidget = null;
    				
                    if (JSArgumentType.STYLE == argumentType) {
    					currentArgWidget = styleCombo;
    				} else if (JSArgumentType.STRING == argumentType) {
    					currentArgWidget = stringEditor;
    				} else if (JSArgumentType.REGEX == argumentType) {
    					currentArgWidget = regexEditor;
    				} 
    			}
			}
		} 
		
		if (currentArgWidget == null) {
			currentArgWidget = new HTMLTextWidget("");
		}
		
		argContainer.setContent(currentArgWidget);
		
		// The fixed width is reapplied on every swap.
		argContainer.setStyles("width:245px;");
	}

	/**
	 * Also called by the owner when the work item type changes; a null option passes a null type
	 * to the import data lookups.
	 */
	public void handleWorkItemTypeChange(JSEnumOption enm) {
		String workItemType = enm != null ? enm.getId() : null;
		workItemTemplate = importData.getWorkItemTemplate(workItemType);
		
		List<JComboBox.ComboBoxItem<JSImportField>> comboItems = new ArrayList<>();
		comboItems.add(createNotSelectedOption());
		
		List<JSImportField> fields = importData.getFields(workItemType);
		if (fields != null) {
			for (JSImportField field : fields) {
				comboItems.add(new JComboBox.ComboBoxItem<>(field.getLabel(), field.getId(), null, null, field, null));
			}
		}
		
		// keep a field that the rule refers to even if the work item type doesn't offer it
		String fieldId = fieldRule.getFieldId();
		// The extra item uses the raw field id as both its label and its id. For example, a rule
		// on field "x" absent from the type's list still shows "x".
		if (fieldId != null && (fields == null || !importFieldsContains(fields, fieldId))) {
			comboItems.add(new JComboBox.ComboBoxItem<>(fieldId, fieldId, null, null, new JSImportField(fieldId, fieldId, true), null));
		}
		
		fieldCombo.setItems(comboItems);
		
		// The field selection is re-applied after setItems, and then the extractor and the value
		// or argument are restored into the newly built editors.
		fillField();
		fillExtractor();
		fillParameters();
	}
	
	/**
	 * Compares by id with equals, so each listed field must have a non-null id.
	 */
	private boolean importFieldsContains(List<JSImportField> fields, String fieldId) {
		for (JSImportField field : fields) {
			if (field.getId().equals(fieldId)) {
				return true;
			}
		}
		
		return false;
	}

    /**
     * Renders only the container, which create() registered as this widget's child.
     */
    @Override
	public void render(IHTMLJsBuilder builder) {
		container.render(builder);
	}
	
	/**
	 * Scrolls the field combo, on the first row, into view.
	 */
	public void scrollIntoView() {
		fieldCombo.scrollIntoView();
	}
	
	/**
	 * Each method maps to a class name defined in FieldRuleWidget.css.
	 */
	public interface CSS extends CssResource {
		String ArgumentContainer();
		String Container();
		String WidthFilling();
		String Buttons();
	}
    
    protected interface CssBundle extends ClientBundle {
		@Source("FieldRuleWidget.css")
		CSS css();
	}
}
