/*
 * Builds and drives the editor for one Excel import work item rule. It holds a type combo, a
 * condition operator with its condition rows, an optional test-steps section, a table with one
 * rule view per spreadsheet column and, when created as a document, a hierarchy choice. The model
 * is attached with connect and pushes its state in through the setter methods. User changes flow
 * back to the model through the combo listeners, the plus/minus icons and the checkbox. The
 * ignoreChanges flag is raised while setters refill a combo, so those programmatic selections are
 * not echoed back to the model.
 */
package com.cydevia.alm.ui.client.importer;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;
import com.cydevia.alm.ui.shared.importer.ExcelImportColumnRuleView;
import com.cydevia.alm.ui.shared.importer.ExcelImportConditionModel;
import com.cydevia.alm.ui.shared.importer.ExcelImportWorkItemRuleModel;
import com.cydevia.alm.ui.shared.importer.ExcelImportWorkItemRuleModel.ConditionOperator;
import com.cydevia.alm.ui.shared.importer.ExcelImportWorkItemRuleModel.HierarchyType;
import com.cydevia.alm.ui.shared.importer.ExcelImportWorkItemRuleView;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JComboBox.Listener;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.WidgetUtil;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Owns its widget tree through mainComposite, the child registered in the constructor; column rule
 * views are registered as extra children in setColumns.
 */
public class ExcelImportWorkItemRuleViewImpl extends HTMLJsContainerWidget implements ExcelImportWorkItemRuleView {

	private ExcelImportWorkItemRuleModel workItemModel;
	private HTMLComposite mainComposite;
	private JComboBox<JSTypeOption> typeCombo;
	private JComboBox<ConditionOperator> conditionOperatorCombo;
	private JComboBox<ConditionOperator> testStepConditionOperatorCombo;
	private HTMLSimpleContainer conditionsContainer;
	private HTMLSimpleContainer testStepsConditionsContainer;
	private HTMLSimpleContainer columnRulesTableCointainer;
	private HTMLSimpleContainer documentRulesCointainer;
	private HTMLComposite hierarchyColumnContainer;
	private ArrayList<ExcelImportColumnRuleView> columnViews;
	/**
	 * True while a setter refills or selects a combo; the type, operator and test-step operator
	 * listeners skip the model while it is set.
	 */
	private boolean ignoreChanges;
	private JComboBox<HierarchyType> hierarchyTypeCombo;
	private JComboBox<String> hierarchyColumn;
	/**
	 * Fixed at construction. When true, setColumns also builds the hierarchy row; otherwise the
	 * hierarchy combos stay null and getHierarchyType and getHierarchyColumn return null.
	 */
	private final boolean asDocument;
	private HTMLComposite testStepsRules;
	/**
	 * Column name to the id of its rule cell in the generated table. It is rebuilt by each
	 * setColumns call and used to bind each column view to its DOM cell once the HTML is in place.
	 */
	private Map<String, String> columnIdMap = new HashMap<String, String>();
	private JSCheckBox testStepCheckBox;
	private HTMLTextWidget testDoubleDot;
	private HTMLComposite topMainComposite;
    private HTMLContainer testStepsIntroContainer;
    private ArrayList<ExcelImportConditionViewImpl> testStepsConditions;
    /**
     * Column handed to setFirstTestStepRule. Only the first one is kept until
     * updateTestStepsVisibility clears it, and setTestStepsConditions preselects it in the first
     * test-step condition row.
     */
    private String firstTestStepColumnSelected;
    /**
     * Set once that preselection has been applied, so later rebuilds of the test-step conditions
     * do not apply it again; resetFirstSelectedColumn clears it.
     */
    private boolean firstColumnSet=false;
    /**
     * Filler for the grid's first column in the test-steps row, shown and hidden together with
     * testStepsComposite, which sits in the second column.
     */
    private HTMLSimpleContainer testStepsEmptySpace;
    private HTMLComposite testStepsComposite;
    /**
     * Raised by setFirstTestStepRule; together with firstTestStepColumnSelected it decides whether
     * updateTestStepsVisibility may show the test-steps section.
     */
    private boolean testStepSelected = false;
	/**
	 * Column name to its rule view, recreated by setColumns alongside columnViews and used to hand
	 * each view its table cell.
	 */
	private Map<String, ExcelImportColumnRuleViewImpl> columnViewMap;
	
    

	public ExcelImportWorkItemRuleViewImpl(boolean asDocument) {
		this.asDocument = asDocument;
		// mainComposite holds, in order, the two-column grid for the type and test-step rows, the
		// column rule table and the document rule row.
		mainComposite = new HTMLComposite();
		mainComposite.setLayout(new RowLayout(true, "2", null, null));
		topMainComposite = new HTMLComposite();
		topMainComposite.setLayout(new GridLayout(2, "0", null, "border-collapse: collapse;"));
		mainComposite.addChild(topMainComposite, null);
		// render delegates to mainComposite, so everything shown must hang below it.
		registerChild(mainComposite);

		// first row
		createFirstRow();
		//create slider div for test steps
		createTestStepsRow();

		columnRulesTableCointainer = new HTMLSimpleContainer();
		documentRulesCointainer = new HTMLSimpleContainer();
		// Both containers stay empty until setColumns fills them. hierarchyColumnContainer is
		// replaced by createHierarchyColumnOption when the document rule is built.
		hierarchyColumnContainer = new HTMLComposite(); // will be filled later

		mainComposite.addChild(columnRulesTableCointainer, null);
		mainComposite.addChild(documentRulesCointainer, null);
	}

	/**
	 * Builds the hierarchy row: a label, the hierarchy type combo and the column picker. The
	 * picker is shown only while the chosen type is not NOT_IMPORTED.
	 */
	private void createDocumentRule(HTMLSimpleContainer documentRulesCointainer, List<String> columns) {
		HTMLComposite composite = new HTMLComposite();
		composite.setLayout(new RowLayout("5", null, null, false));
		composite.addChild(new HTMLTextWidget(Localization.getString("dialog.excelImport.page2.workItemHierarchy")), new RowLayout.Data(null,
				"color: black; font-weight: bold; padding-top: 2px;"));

		hierarchyTypeCombo = new JComboBox<HierarchyType>(null, null, 245, false, false);
		setHierarchyComboItems(hierarchyTypeCombo);
		composite.addChild(hierarchyTypeCombo, null);
		
		hierarchyTypeCombo.addListener(new Listener() {
			@Override
			public void selectionChanged() {
				// Reads the field at event time, so it targets the container made by
				// createHierarchyColumnOption below rather than the one from the constructor.
				// Unlike the other listeners, it does not check ignoreChanges.
				hierarchyColumnContainer.setVisible(!hierarchyTypeCombo.getSelectedItemData().equals(HierarchyType.NOT_IMPORTED));
			}

			@Override
			public void openChanged() {
			}
		});

		createHierarchyColumnOption(composite, columns);
		documentRulesCointainer.setContent(composite);
	}

	private void setHierarchyComboItems(JComboBox<HierarchyType> hierarchyTypeCombo) {
		List<JComboBox.ComboBoxItem<HierarchyType>> items = new ArrayList<JComboBox.ComboBoxItem<HierarchyType>>();
		items.add(new JComboBox.ComboBoxItem<HierarchyType>(Localization.getString("dialog.excelImport.page2.hierarchyTypeComboBox.isNotImported"), HierarchyType.NOT_IMPORTED.toString(), null, null, HierarchyType.NOT_IMPORTED,null));
		items.add(new JComboBox.ComboBoxItem<HierarchyType>(Localization.getString("dialog.excelImport.page2.hierarchyTypeComboBox.fromEmptyCells"), HierarchyType.DERIVED_FROM_CELLS.toString(), null, null, HierarchyType.DERIVED_FROM_CELLS,null));
		items.add(new JComboBox.ComboBoxItem<HierarchyType>(Localization.getString("dialog.excelImport.page2.hierarchyTypeComboBox.fromIndentation"), HierarchyType.DERIVED_FROM_INDENTATION.toString(), null, null, HierarchyType.DERIVED_FROM_INDENTATION,null));
		hierarchyTypeCombo.setItems(items);
	}

	/**
	 * Replaces hierarchyColumnContainer and hierarchyColumn with new widgets listing the given
	 * columns, each item using the column name as label, value and data. The container starts
	 * hidden.
	 */
	private void createHierarchyColumnOption(HTMLComposite composite, List<String> columns) {
		hierarchyColumnContainer = new HTMLComposite();
		hierarchyColumnContainer.setLayout(new RowLayout("0", null, null, false));
		hierarchyColumnContainer.setVisible(false);
		hierarchyColumnContainer.addChild(new HTMLTextWidget(Localization.getString("dialog.excelImport.page2.inColumn")),
				new RowLayout.Data(null, "color: black; font-weight: bold; vertical-align: middle;"));
		hierarchyColumn = new JComboBox<String>(null, null, 150, false, false);
		List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
		for (String column : columns) {
			items.add(new JComboBox.ComboBoxItem<String>(column, column, null, null, column,null));
		}
		hierarchyColumn.setItems(items);
		hierarchyColumnContainer.addChild(hierarchyColumn, new RowLayout.Data(null, "padding-left: 5px;"));
		composite.addChild(hierarchyColumnContainer, null);
	}

	/**
	 * Fills the first grid row: the bold label in column one and, in column two, the type combo,
	 * the operator combo, a colon and the conditions container.
	 */
	private void createFirstRow() {
		topMainComposite.addChild(new HTMLTextWidget(Localization.getString("dialog.excelImport.page2.importRowsAs")), new GridLayout.Data(null,
				"color: black; font-weight: bold; padding-top: 7px; width: auto; vertical-align: top;"));
		HTMLComposite composite = new HTMLComposite();
		composite.setLayout(new RowLayout("5", null, null, false));
		typeCombo = new JComboBox<JSTypeOption>(null, null, 100, false, false);
		composite.addChild(typeCombo, null);
		typeCombo.addListener(new Listener() {
			@Override
			public void selectionChanged() {
				if (!ignoreChanges) {
					// getValue gives the selected item's value, which setTypeAndAllowed sets to
					// the type option's id. The model learns the new type first, so
					// updateTestStepsVisibility then reads the oracle for it.
					String type = typeCombo.getValue();
					workItemModel.typeChanged(type);
					updateTestStepsVisibility();
				}
			}

			@Override
			public void openChanged() {
			}
		});
		conditionOperatorCombo = new JComboBox<ConditionOperator>(null, null, 200, false, false);
		composite.addChild(conditionOperatorCombo, null);
		conditionOperatorCombo.addListener(new Listener() {
			@Override
			public void selectionChanged() {
				if (!ignoreChanges) {
					workItemModel.conditionOperatorChanged(conditionOperatorCombo.getSelectedItemData());
				}
			}

			@Override
			public void openChanged() {
				
			}
		});

		composite.addChild(new HTMLTextWidget(":"), new RowLayout.Data(null, "color: black; font-weight: bold; padding-top: 2px"));
		conditionsContainer = new HTMLSimpleContainer();
		composite.addChild(conditionsContainer, null);

		topMainComposite.addChild(composite, null);
	}
	
	/**
	 * Fills the second grid row with the empty filler under the label, then a stack of the arrow
	 * icon, the intro tab with the enable checkbox and the test-step rules (operator combo, colon,
	 * conditions).
	 */
	private void createTestStepsRow() {
		//placeholder for empty space until test steps detected.
		testStepsEmptySpace = new HTMLSimpleContainer();
		topMainComposite.addChild(testStepsEmptySpace, null);
		testStepsComposite = new HTMLComposite();
		testStepsComposite.setLayout(new RowLayout(true, "0", null, "margin-left: 5px; width: auto; margin-bottom: 5px; margin-top: -5px;"));
		testStepsIntroContainer = new HTMLContainer();
		testStepsIntroContainer.setCssClass("cydevia-excelImport-ContainerSmall-closed");
		
		HTMLComposite tabComposite = new HTMLComposite();
		tabComposite.setLayout(new RowLayout(false, "0", null, "border-collapse: separate; border-spacing: 5px;"));
		JIcon arrow = new JIcon("/cydevia/ria/images/excelimport/arrow.png", false);
		arrow.setStyle("padding-left: 40px; margin-bottom: -3px; padding-bottom: 0;");
		
		testStepCheckBox = new JSCheckBox("testStepsEnabler", true, false);
		testStepCheckBox.setValueChangedCallback(new IJSCallback() {
			@Override
			public void callBack() {
				 handleCheckBoxValueChanged(testStepCheckBox.isChecked());
			}
		});
		tabComposite.addChild(testStepCheckBox, null);
		tabComposite.addChild(new HTMLTextWidget(Localization.getString("dialog.excelImport.page2.importTestStepsFromRowsBelow")), new RowLayout.Data(null,
				"color: #184954; font-style: italic; padding-top: 0px"));
		testStepsIntroContainer.setContent(tabComposite);
		testStepsComposite.addChild(arrow, new RowLayout.Data(null, "height: auto; padding: 0; margin: 0;"));
		testStepsComposite.addChild(testStepsIntroContainer, null);
		testStepsRules = new HTMLComposite();
		testStepsRules.setLayout(new RowLayout("0", null, "background-color: #CEE5EA; border-bottom-right-radius:3px; border-bottom-left-radius:3px; border-collapse: separate; border-spacing: 5px;", false));
		testStepConditionOperatorCombo = new JComboBox<ConditionOperator>(null, null, 200, false, false);
		testStepsRules.addChild(testStepConditionOperatorCombo, null);
		testStepConditionOperatorCombo.addListener(new Listener() {
			@Override
			public void selectionChanged() {
				if (!ignoreChanges) {
					workItemModel.testStepConditionOperatorChanged(testStepConditionOperatorCombo.getSelectedItemData());
				}
			}

			@Override
			public void openChanged() {
				
			}
		});

		testDoubleDot = new HTMLTextWidget(":");
		testStepsRules.addChild(testDoubleDot, new RowLayout.Data(null, "color: black; font-weight: bold; padding-top: 2px"));
		// A container of its own, apart from the filler cell: setTestStepsConditions puts its
		// content here.
		testStepsConditionsContainer = new HTMLSimpleContainer();
		testStepsRules.addChild(testStepsConditionsContainer, null);
		testStepsComposite.addChild(testStepsRules, null);
		topMainComposite.addChild(testStepsComposite, null);
	}
	
	 /**
	  * The model calls are guarded because the checkbox can fire before connect has set
	  * workItemModel. Once connected, updateTestStepsVisibility runs first and may hide testStepsRules; the
	  * setVisible and CSS class set after it then follow the checkbox state.
	  */
	 protected void handleCheckBoxValueChanged(boolean checked) {
	        if (workItemModel != null)
	            workItemModel.setImportFromFollowingRows(checked);
	        if (testStepsRules != null){
	            if (workItemModel != null)
	                updateTestStepsVisibility();
	            testStepsRules.setVisible(checked);
	            if (checked){ 
	                testStepsIntroContainer.setCssClass("cydevia-excelImport-ContainerSmall-open");} else 
	                testStepsIntroContainer.setCssClass("cydevia-excelImport-ContainerSmall-closed");
	        	}
	    	}
	
	public void scrollIntoView() {
		mainComposite.getJDOM().scrollIntoView();
	}

	@Override
	public void connect(ExcelImportWorkItemRuleModel model) {
		this.workItemModel = model;
	}
	
	@Override
	public void render(IHTMLJsBuilder builder) {
		mainComposite.render(builder);
	}

	@Override
	public void setTypeAndAllowed(String type, ArrayList<JSTypeOption> allowedTypes) {
		List<JComboBox.ComboBoxItem<JSTypeOption>> items = new ArrayList<JComboBox.ComboBoxItem<JSTypeOption>>();
		JSTypeOption itemToSelect = null;
		for (JSTypeOption allowedType : allowedTypes) {
			items.add(new JComboBox.ComboBoxItem<JSTypeOption>(allowedType.getLabel(), allowedType.getId(), allowedType.getIconUrl(),
					allowedType.getTooltip(), allowedType,null));
			if (type != null && type.equals(allowedType.getId())) {
				itemToSelect = allowedType;
			}
		}
		try {
			ignoreChanges = true;
			typeCombo.setItems(items);
			typeCombo.select(itemToSelect);
		} finally {
			// Reset in finally, so a failing setItems or select cannot leave the listeners muted.
			ignoreChanges = false;
		}
	}

	@Override
	public void setConditionOperatorAndAllowed(ConditionOperator conditionOperator, LinkedHashMap<ConditionOperator, String> allowedOperators) {
		List<JComboBox.ComboBoxItem<ConditionOperator>> items = new ArrayList<JComboBox.ComboBoxItem<ConditionOperator>>();
		for (Entry<ConditionOperator, String> entry : allowedOperators.entrySet()) {
			String label = entry.getValue();
			items.add(new JComboBox.ComboBoxItem<ConditionOperator>(label, label, null, null, entry.getKey(),null));
		}
		try {
			ignoreChanges = true;
			conditionOperatorCombo.setItems(items);
			conditionOperatorCombo.select(conditionOperator);
		} finally {
			ignoreChanges = false;
		}
	}
	
	@Override
	public void setTestStepsConditionOperatorAndAllowed(ConditionOperator conditionOperator, LinkedHashMap<ConditionOperator, String> allowedOperators) {
		List<JComboBox.ComboBoxItem<ConditionOperator>> items = new ArrayList<JComboBox.ComboBoxItem<ConditionOperator>>();
		for (Entry<ConditionOperator, String> entry : allowedOperators.entrySet()) {
			String label = entry.getValue();
			items.add(new JComboBox.ComboBoxItem<ConditionOperator>(label, label, null, null, entry.getKey(),null));
		}
		try {
			ignoreChanges = true;
			testStepConditionOperatorCombo.setItems(items);
			testStepConditionOperatorCombo.select(conditionOperator);
		} finally {
			ignoreChanges = false;
		}
	}
	
	@Override
	public void setConditionsVisible(boolean visible){
		conditionsContainer.setVisible(visible);
	}
	
	@Override
	public void setTestStepsConditionsVisible(boolean visible) {
		testStepsConditionsContainer.setVisible(visible);		
	}

	@Override
	public void setConditions(ArrayList<ExcelImportConditionModel> conditionModels) {
		HTMLComposite mainComposite = new HTMLComposite();
		mainComposite.setLayout(new RowLayout(true, "0", null, null));

		int size = conditionModels.size();
		for (int i = 0; i < size; i++) {
			final ExcelImportConditionModel conditionModel = conditionModels.get(i);
			HTMLComposite rowComposite = new HTMLComposite();
			rowComposite.setLayout(new RowLayout(false, "0", null, null));
			final ExcelImportConditionViewImpl view = new ExcelImportConditionViewImpl();
			conditionModel.connect(view);
			rowComposite.addChild(view, null);
			createPlusMinusIcons(i, size, conditionModel, rowComposite, false);
			mainComposite.addChild(rowComposite, null);
		}
		conditionsContainer.setContent(mainComposite);
	}
	
	@Override
	public void setTestStepsConditions(ArrayList<ExcelImportConditionModel> conditionModels) {
		HTMLComposite mainComposite = new HTMLComposite();
		mainComposite.setLayout(new RowLayout(true, "0", null, null));
		testStepsConditions = new ArrayList<ExcelImportConditionViewImpl>();

		int size = conditionModels.size();
		for (int i = 0; i < size; i++) {
			final ExcelImportConditionModel conditionModel = conditionModels.get(i);
			HTMLComposite rowComposite = new HTMLComposite();
			rowComposite.setLayout(new RowLayout(false, "0", null, null));
			final ExcelImportConditionViewImpl view = new ExcelImportConditionViewImpl();
			conditionModel.connect(view);
			rowComposite.addChild(view, null);
			createPlusMinusIcons(i, size, conditionModel, rowComposite, true);
			mainComposite.addChild(rowComposite, null);
			// Only row 0 can qualify, since the list is still empty there. Example: with three
			// models, recorded column B and firstColumnSet false, row 0's view gets select with B
			// and "-isEmpty"; rows 1 and 2 are untouched, and firstColumnSet becomes true, so the
			// next rebuild does not preselect again.
			if(testStepsConditions.isEmpty() && !firstColumnSet && (firstTestStepColumnSelected != null)){
				testStepsConditions.add(view);
				view.select(firstTestStepColumnSelected, "-isEmpty");
				firstColumnSet=true;
			} else {
			testStepsConditions.add(view);
			}
		}

		testStepsConditionsContainer.setContent(mainComposite);
	}

	@Override
	public void setImportFollowingRowsCheckbox(boolean checked) {
		testStepCheckBox.setChecked(checked);
		updateTestStepsVisibility();
	}
	
	/**
	 * Hands WidgetUtil the row position and a factory of handlers bound to this row's model; no
	 * separator is created. testSteps decides whether the handlers act on the main or the
	 * test-step condition list.
	 */
	private void createPlusMinusIcons(int i, int size, final ExcelImportConditionModel conditionModel, HTMLComposite rowComposite, final boolean testSteps) {
		WidgetUtil.createPlusMinusIcons(i, size, false, null, null, rowComposite, new RowLayout.Data(null, "vertical-align: middle; padding-right: 3px;"), new WidgetUtil.Factory() {

			@Override
			public IHTMLJsWidget createSeparator() {
				return null;
			}

			@Override
			public IJSEventHandler createPlusHandler() {
				return new IJSEventHandler() {
					@Override
					public void handleEvent(Event event, Node target) {
						String argument = conditionModel.getArgument();
						// A new row is refused, with an alert, while this row needs an argument
						// and that argument is empty; otherwise the model is asked to add a row.
						if (conditionModel.hasArgument() && JSSharedUtil.isEmptyString(argument)) {
							JSSharedUtil.alert(Localization.getString("dialog.excelImport.message.fillConditionArgument"));
						} else {
							if(!testSteps){
								workItemModel.addCondition();
							} else {
								workItemModel.addTestStepsCondition();
							}
						}
					}
				};
			}

			@Override
			public IJSEventHandler createMinusHandler() {
				return new IJSEventHandler() {
					@Override
					public void handleEvent(Event event, Node target) {
						if(!testSteps){
							workItemModel.removeCondition(conditionModel);
						} else {
							workItemModel.removeTestStepsCondition(conditionModel);
						}
					}
				};
			}
		});
	}

	@Override
	public List<ExcelImportColumnRuleView> setColumns(List<String> columns) {
		// The hierarchy row also needs the column list, so it is rebuilt here on each call.
		if (asDocument) {
			createDocumentRule(documentRulesCointainer, columns);
		}
		String borderStyle="border: 1px solid rgb(158,182,206);";
		IHTMLJsBuilder builder = new HTMLBuilder();
		builder.appendHTML("<table cellSpacing=\"0\" border='0' style='background:#ffffff; border-collapse: collapse;'>");
		builder.appendHTML("<tr>");
		for (String column : columns) {
			builder.appendElementStart("td", null, "font-weight: bold; vertical-align: middle; margin: 0px; padding: 0px; background-image:url('/cydevia/ria/images/excelimport/HeaderBG.png');background-repeat:repeat-x; height: 24px; color: #328e00;"+borderStyle, null);
			builder.appendElementStart("div", null, "height: 100%; width: auto; border-style: solid; border-width: 0 0 1px 1px; border-color: white;", null);
			builder.appendTable("0", "3", null, "width: 100%; height: 100%; border-collapse: collapse;");
				builder.appendElementStart("tr", null , null, null);
					builder.appendCellStart(null, null, "center", "middle", null, "white-space: nowrap;");
					builder.appendText(column);
					builder.appendElementEnd("td");
				builder.appendElementEnd("tr");
			builder.appendElementEnd("table");
			builder.appendElementEnd("div");
			builder.appendElementEnd("td");
		}
		builder.appendHTML("</tr>");
		
		builder.appendHTML("<tr>");

		if (columnViews != null){
			unRegisterChildren((Collection) columnViews);
		}
		columnViews = new ArrayList<ExcelImportColumnRuleView>();
		columnViewMap = new HashMap<String, ExcelImportColumnRuleViewImpl>();
		columnIdMap.clear();
		
		for (String column : columns) {
			// This overload returns the id given to the cell, which getTdElementById later matches
			// against the DOM.
			columnIdMap.put(column, builder.appendElementStart("td", null, "vertical-align: top;"+borderStyle, null, true, null));
			ExcelImportColumnRuleViewImpl columnView = new ExcelImportColumnRuleViewImpl(column);
			columnViewMap.put(column, columnView);
			// Gives the column view a reference back to this view.
			columnView.setView(this);
			columnViews.add(columnView);
			registerChild(columnView);
			columnView.render(builder);
			builder.appendElementEnd("td");
		}
		builder.appendHTML("</tr></table>");
		columnRulesTableCointainer.setHTMLContent(builder.toString());
		// Runs after setHTMLContent, so the cells exist in the DOM. With duplicate column names,
		// both maps keep only the last view and cell id for that name, while columnViews still
		// lists every view.
		for (String column : columnIdMap.keySet()) {
			columnViewMap.get(column).setElement(getTdElementById(columnRulesTableCointainer.getJDOM(), columnIdMap.get(column)));
		}
		return columnViews;
	}
	
	/**
	 * Linear scan of every td under parent, nested ones included, comparing ids; returns null when
	 * none matches.
	 */
	private Element getTdElementById(Element parent, String id) {
		NodeList<Element> elements = parent.getElementsByTagName("td");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = elements.getItem(i);
			if (element.getId().equals(id)) {
				return element;
			}
		}
		return null;
	}

	@Override
	public HierarchyType getHierarchyType() {
		// Null unless the view was built as a document and setColumns has run.
		return hierarchyTypeCombo != null ? hierarchyTypeCombo.getSelectedItemData() : null;
	}

	@Override
	public String getHierarchyColumn() {
		return hierarchyColumn != null ? hierarchyColumn.getSelectedItemData() : null;
	}

	@Override
	public void setHierarchy(HierarchyType type, String column) {
		// Does nothing before the hierarchy row exists. hierarchyColumn is created together with
		// hierarchyTypeCombo, so checking one is enough.
		if (hierarchyTypeCombo != null) {
			hierarchyTypeCombo.select(type);
			hierarchyColumn.select(column);
		}
	}
	
	/**
	 * Hides the whole test-steps section and forgets the recorded column and selection when the
	 * selected type's oracle reports no test steps, or when no column is recorded and
	 * testStepSelected is false. Otherwise it shows the section, with the rules area following the
	 * checkbox. Example: after switching to a type without test steps, both are reset, so
	 * switching back keeps the section hidden until setFirstTestStepRule runs again.
	 */
	public void updateTestStepsVisibility(){
		boolean hasTestSteps = workItemModel.getOracle(typeCombo.getValue()).hasTestSteps();
		if(((firstTestStepColumnSelected == null) && (!testStepSelected)) || !hasTestSteps){
			testStepsEmptySpace.setVisible(false);
			testStepsComposite.setVisible(false);
			testStepsRules.setVisible(false);
			firstTestStepColumnSelected = null;
			testStepSelected = false;
			testStepsIntroContainer.setCssClass("cydevia-excelImport-ContainerSmall-closed");
		} else {
			testStepsEmptySpace.setVisible(true);
			testStepsComposite.setVisible(true);
			
			testStepsRules.setVisible(testStepCheckBox.isChecked());
			testStepsIntroContainer.setCssClass("cydevia-excelImport-ContainerSmall-open");
		}
	}
	
	/**
	 * Marks a test-step column as chosen and recomputes visibility before storing the column. The
	 * column is kept only if none is recorded yet, so the first one chosen wins.
	 */
	public void setFirstTestStepRule(String firstTestStepColumnSelected){
		testStepsEmptySpace.setVisible(true);
		testStepsComposite.setVisible(true);
		testStepSelected = true;
		updateTestStepsVisibility();
		if(this.firstTestStepColumnSelected == null){
			this.firstTestStepColumnSelected = firstTestStepColumnSelected;
		}
	}
	
	/**
	 * Lets the next setTestStepsConditions call preselect the recorded first column again.
	 */
	public void resetFirstSelectedColumn(){
		firstColumnSet = false;
	}

}
