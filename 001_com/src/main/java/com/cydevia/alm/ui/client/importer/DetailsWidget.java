/*
 * Adds the "include next paragraph" section to the shared work-item rule details: a junction combo
 * with a list of continuation conditions, the following-actions editor, a first-paragraph-as-title
 * checkbox and an editor for fields at start and end. create() builds the widgets,
 * fillTemplateValues copies the rule into them, and updateModel writes the checkbox and junction
 * back and asks the child editors to do the same. Continuation conditions bypass updateModel,
 * because their ConditionsWidget edits the rule's list directly.
 */
package com.cydevia.alm.ui.client.importer;

import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.portal.shared.importer.JSConditionsJunction;
import com.cydevia.portal.shared.importer.JSWordImportData;
import com.cydevia.portal.shared.importer.JSWorkItemRule;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DetailsWidget extends AbstractDetailsWidget {

	/**
	 * These fields are assigned inside create(), so updateModel and fillTemplateValues need
	 * create() to have run first.
	 */
	private JComboBox<JSConditionsJunction> continuesJunctionCombo;
	private JSCheckBox sectionLayoutCheckBox;
	private FollowingActionsWidget followingActionsWidget;
	private FieldsAtStartAndEndEditorWidget fieldsEditorWidget;

	/**
	 * Parameters are passed to the superclass in a different order than they are received here.
	 */
	public DetailsWidget(boolean detailsVisible, @NotNull JSWorkItemRule jsWorkItemRule, @NotNull JSWordImportData importData,
			@NotNull Runnable refreshRulesCallback, @NotNull HTMLComposite container) {
		super(jsWorkItemRule, importData, detailsVisible, refreshRulesCallback, container);
	}

	public void updateModel() {
		getModel().setSectionLayout(sectionLayoutCheckBox.isChecked());
		getModel().setContinueJunction(continuesJunctionCombo.getSelectedItemData());

		fieldsEditorWidget.updateModel();
		followingActionsWidget.updateModel();
	}

	@Override
	public void create() {
		super.create();
		createDetailsWidget();
	}

	/**
	 * Children are added in display order: title, continuation block, following actions, options
	 * label, additional options.
	 */
	private void createDetailsWidget() {
		SectionTitleWidget p1Title = new SectionTitleWidget(Localization.getString("dialog.import.includeNextParagraphInWI"));
		detailsComposite.addChild(p1Title.create(), null);

		detailsComposite.addChild(createContinueComposite(), null);

		followingActionsWidget = new FollowingActionsWidget(jsWorkItemRule, importData, refreshRulesCallback, detailsComposite, false);
		followingActionsWidget.create();

		createAdditionalOptionsLabel();

		detailsComposite.addChild(createAdditionalOptionsComposite(), null);
	}

	@NotNull
	private IHTMLWidget createContinueComposite() {
		HTMLComposite continuesComposite = new HTMLComposite();
		continuesComposite.setLayout(new RowLayout(true, "0", null, "background:rgb(233,233,233);"));

		HTMLComposite continueIfComposite = new HTMLComposite();
		continueIfComposite.setLayout(new GridLayout(3, "5", null, null));
		continuesComposite.addChild(continueIfComposite, null);

		continueIfComposite.addChild(new HTMLTextWidget(Localization.getString("dialog.import.ifConditionsAreMetSCPart1")), null);

		// Junction choices come from WorkItemConditionRuleEditorWidget; the combo is 50 wide.
		continuesJunctionCombo = new JComboBox<JSConditionsJunction>(null, WorkItemConditionRuleEditorWidget.getConditionJunctions(), 50, false, false);
		continueIfComposite.addChild(continuesJunctionCombo, null);

		continueIfComposite.addChild(new HTMLTextWidget(Localization.getString("dialog.import.ifConditionsAreMetSCPart2")), null);

		// Bound to the rule's own continuation-condition list, so rows add and remove entries
		// there as the user edits.
		ConditionsWidget continuationConditionsWidget = new ConditionsWidget(importData.getConditions(), importData.getStyles(),
				jsWorkItemRule.getContinueConditions());

		continuesComposite.addChild(continuationConditionsWidget, null);
		return continuesComposite;
	}

	@NotNull
	private IHTMLWidget createAdditionalOptionsComposite() {
		HTMLComposite composite = new HTMLComposite();
		composite.setLayout(new GridLayout(1, "0", null, null, false));

		HTMLComposite sectionLayoutComposite = new HTMLComposite();
		sectionLayoutComposite.setLayout(new RowLayout(false, "5", null, null));
		composite.addChild(sectionLayoutComposite, null);

		sectionLayoutCheckBox = new JSCheckBox("sectionLayout", false, false);
		sectionLayoutComposite.addChild(sectionLayoutCheckBox, null);
		sectionLayoutComposite.addChild(new HTMLTextWidget(Localization.getString("dialog.import.wordImportFirstParagraphAsTitle")), null);

		// Anonymous subclass that appends a full-width rule to whatever container style the editor
		// would otherwise use.
		fieldsEditorWidget = new FieldsAtStartAndEndEditorWidget(getModel(), composite) {
			@Override
			@Nullable
			protected String getContainerStyle() {
				return StringUtils.getNotNull(super.getContainerStyle()) + ";width: 100%;";
			}
		};

		fieldsEditorWidget.create();

		return composite;
	}

	/**
	 * Mirror of updateModel: each value written there is loaded back into its widget here.
	 */
	public void fillTemplateValues() {
		continuesJunctionCombo.select(getModel().getContinueJunction());

		followingActionsWidget.fillTemplateValues();

		sectionLayoutCheckBox.setChecked(getModel().isSectionLayout());

		fieldsEditorWidget.fillTemplateValues();
	}

	/**
	 * Only the following-actions editor reacts to a work item type change.
	 */
	public void workItemTypeChanged() {
		followingActionsWidget.workItemTypeChanged();
	}
}
