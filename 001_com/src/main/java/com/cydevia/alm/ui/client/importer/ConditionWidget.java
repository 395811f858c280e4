/*
 * Builds and runs one row of a condition editor: a combo listing every available condition in a
 * positive and a negated form, an input for the chosen condition's argument, and a plus or minus
 * action icon. When a condition is picked, the row removes its previous condition from the
 * parent's model list, adds a fresh copy of the new one, and swaps in the matching argument input
 * (style combo, plain text or regex text). Later edits to that input are written straight into the
 * copy held in the model. The icon either asks the parent to append a new blank row or to remove
 * this one, depending on the adding-row flag, which the parent can change after construction.
 */
package com.cydevia.alm.ui.client.importer;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.shared.importer.JSArgumentType;
import com.cydevia.portal.shared.importer.JSCondition;
import com.cydevia.portal.shared.importer.JSStyle;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class ConditionWidget extends HTMLJsContainerWidget  {

	/**
	 * Supplies the condition and style choices and owns the model list this row adds to and
	 * removes from.
	 */
	private ConditionsWidget parent;

	/**
	 * True for the row that shows a plus and appends a new row; false for a row that shows a minus
	 * and removes itself.
	 */
	private boolean addingRow;
	private HTMLSimpleContainer container;
	private HTMLComposite composite;
	private JComboBox<JSCondition> conditionsCombo;
	private HTMLSimpleContainer argContainer;

	private JComboBox<JSStyle> styleCombo;
	private JTextBox stringText;
	private JTextBox regexText;
	/**
	 * The input now shown in argContainer: one of the three argument inputs, or a blank text
	 * widget when the condition takes no argument.
	 */
	private IHTMLJsWidget currentArgWidget;
	private JIconAction icon;
	/**
	 * This row's own copy of the chosen condition, and the same object placed in the parent's
	 * model, so argument edits written here show up in the model without a save step.
	 */
	private JSCondition condition;
	private boolean disabled = false;

	/**
	 * The bundle is created and its stylesheet injected on the first call only; later calls reuse
	 * the static instance.
	 */
	public static final CSS css() {
		if (CSS_BUNDLE == null) {
			CSS_BUNDLE = GWT.create(CssBundle.class);
			CSS_BUNDLE.css().ensureInjected();
		}
		return CSS_BUNDLE.css();
	}

	/**
	 * Fields are assigned before create() because create() reads the parent's conditions and
	 * styles.
	 */
	public ConditionWidget(ConditionsWidget parent, boolean addingRow, JSCondition condition){
		super();
		this.parent = parent;
		this.addingRow = addingRow;
		this.condition = condition;
		create();
	}

	public JSCondition getCondition(){
		return this.condition;
	}

	public void setAddingRow(boolean addingRow){
		this.addingRow = addingRow;
		updateActionState();
	}

	/**
	 * Order matters: the argument inputs must exist before fillTemplateValues writes into them,
	 * and the icon must exist before updateActionState sets its image.
	 */
	private void create(){
		container = new HTMLSimpleContainer();
		registerChild(container);

		composite = new HTMLComposite();
		// Three columns: condition combo, argument container, action icon.
		composite.setLayout(new GridLayout(3, "0", null, "width:100%;", false));
		conditionsCombo = createConditionsCombo();
		composite.addChild(conditionsCombo, null);

		argContainer = new HTMLSimpleContainer();
		composite.addChild(argContainer, new GridLayout.Data(css().ArgumentContainer()));

		styleCombo = createStyleComboArgument();
		stringText = createStringArgument();
		regexText = createRegexArgument();

		final String actionTitle = addingRow
				? Localization.getString("dialog.import.addCondition.tooltip")
				: Localization.getString("dialog.import.removeCondition.tooltip");
		composite.addChild(icon = new JIconAction(null, new IJSEventHandler() {
			@Override
			public void handleEvent(Event event, Node target) {
				addOrRemoveCondition();
			}
		}, null, actionTitle, true), null);

		updateActionState();

		fillTemplateValues();

		container.setContent(composite);
	}

	/**
	 * Besides a fully disabled row, a plus row with no condition chosen is disabled, so a blank
	 * choice cannot be committed as a new row.
	 */
	private boolean isActionDisabled() {
		if (disabled || (addingRow && condition == null)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Worked cases: an enabled adding row gets plus.gif, a disabled one dplus.gif; a removal row
	 * gets minus.gif or dminus.gif the same way.
	 */
	private String getActionIcon() {
		if (addingRow) {
			return !isActionDisabled() ? "/cydevia/ria/images/control/plus.gif" : "/cydevia/ria/images/control/dplus.gif";
		} else {
			return !isActionDisabled() ? "/cydevia/ria/images/control/minus.gif" : "/cydevia/ria/images/control/dminus.gif";
		}
	}

	private void updateActionState() {
		icon.setSrc(getActionIcon());
		icon.setDisabled(isActionDisabled());
	}

	/**
	 * On plus, the parent gets a brand-new blank adding row; its re-layout then turns this row
	 * into a removal row.
	 */
	protected void addOrRemoveCondition(){
		if(!isActionDisabled()){
			if(addingRow){
				parent.addCondition(new ConditionWidget(parent, true, null));
			}
			else{
				parent.removeCondition(this);
			}
		}
	}

	/**
	 * With N conditions the list holds 2N+1 items: first the "not selected" entry with null data,
	 * then for each condition a positive copy and a negated copy sharing the same id (N=2 gives 5
	 * items).
	 */
	private JComboBox<JSCondition> createConditionsCombo(){
		final List<JComboBox.ComboBoxItem<JSCondition>> items = new ArrayList<JComboBox.ComboBoxItem<JSCondition>>();
		items.add(new JComboBox.ComboBoxItem<JSCondition>(Localization.getString("definition.notSelected"), null, null, Localization.getString("definition.notSelected"), null, null));
		for (JSCondition condition : parent.getConditions()) {
			final JSCondition c1 = condition.copy();
			final String label = c1.getLabel();
			final String tooltip = c1.getTooltip() != null ? c1.getTooltip() : label;
			items.add(new JComboBox.ComboBoxItem<JSCondition>(label, c1.getId(), null, tooltip, c1, null));
			final JSCondition c2 = condition.copy();
			c2.setNegative(true);
			final String negativeLabel = c2.getNegativeLabel();
			final String negativeTooltip = c2.getNegativeTooltip() != null ? c2.getNegativeTooltip() : negativeLabel;
			items.add(new JComboBox.ComboBoxItem<JSCondition>(negativeLabel, c2.getId(), null, negativeTooltip, c2, null));
		}
		final JComboBox<JSCondition> conditionsCombo = new JComboBox<JSCondition>("conditions", items, 230, false, false);
		conditionsCombo.addListener(new JComboBox.Listener() {
			@Override
			public void selectionChanged() {
				handleConditionChange();
			}

			@Override
			public void openChanged() {
			}
		});
		return conditionsCombo;
	}

	protected void handleConditionChange(){
		refreshCondition(conditionsCombo.getSelectedItemData());

		final JSArgumentType type = condition != null ? condition.getArgumentType() : null;
		// The previous input is detached first, so only one argument input is ever registered in
		// argContainer.
		if(currentArgWidget!=null){
			argContainer.unRegisterChild(currentArgWidget);
		}

		if(JSArgumentType.STYLE == type){
			currentArgWidget = styleCombo;
		}
		if(JSArgumentType.STRING == type){
			currentArgWidget = stringText;
		}
		if(JSArgumentType.REGEX == type){
			currentArgWidget = regexText;
		}
		// A new blank placeholder is built each time the selection has no argument type.
		if (type == null) {
			currentArgWidget = new HTMLTextWidget("");
		}
		argContainer.setContent(currentArgWidget);
		updateActionState();
	}

	/**
	 * Stores a further copy of the combo item's data, so argument edits never change the condition
	 * object held by the combo. The argument value is seeded from whichever input already holds
	 * text, so switching between conditions keeps what was typed.
	 */
	private void refreshCondition(JSCondition condition){
		if(this.condition != null){
			// The old copy is taken out of the model before the new one goes in, so a row
			// contributes at most one entry.
			parent.getModel().remove(this.condition);
		}
		this.condition = condition != null ? condition.copy() : null;
		if (this.condition != null) {
			if(this.condition.getArgumentType() != null) {
				switch (this.condition.getArgumentType()) {
					case STYLE: {
						JSStyle selectedStyle = styleCombo.getSelectedItemData();
						String styleId = selectedStyle != null ? selectedStyle.getId() : null;
						this.condition.setArgumentValue(styleId);
						break;
					}
					case REGEX:
						this.condition.setArgumentValue(regexText.getValue());
						break;
					case STRING:
						this.condition.setArgumentValue(stringText.getValue());
						break;
					default:
						break;
				}
			}
			parent.getModel().add(this.condition);
		}
	}

	/**
	 * Every keyup writes the whole current text into the condition, keeping the model current
	 * while typing.
	 */
	private JTextBox createStringArgument(){
		final JTextBox textBox = new JTextBox("stringArg", null, false, false, null);
		textBox.setFullSize();
		final JTextBox box = textBox;
		textBox.setHandler("keyup", new IJSEventHandler() {
			@Override
			public void handleEvent(Event event, Node target) {
				ConditionWidget.this.condition.setArgumentValue(box.getValue());
			}
		}, true);
		return textBox;
	}

	/**
	 * Same keyup write-through as the plain string input, on a separate text box, so each argument
	 * type keeps its own typed text.
	 */
	private JTextBox createRegexArgument(){
		final JTextBox textBox = new JTextBox("regexArg", null, false, false, null);
		textBox.setFullSize();
		final JTextBox box = textBox;
		textBox.setHandler("keyup", new IJSEventHandler() {
			@Override
			public void handleEvent(Event event, Node target) {
				ConditionWidget.this.condition.setArgumentValue(box.getValue());
			}
		}, true);
		return textBox;
	}
	/**
	 * Each item's value is the style id, which fillTemplateValues later matches with
	 * selectByValue.
	 */
	private JComboBox<JSStyle> createStyleComboArgument(){
		final List<JComboBox.ComboBoxItem<JSStyle>> items = new ArrayList<JComboBox.ComboBoxItem<JSStyle>>();
		for (JSStyle style : parent.getStyles()) {
			items.add(new JComboBox.ComboBoxItem<JSStyle>(style.getLabel(), style.getId(), null, null, style, null));
		}
		final JComboBox<JSStyle> styleCombo = new JComboBox<JSStyle>(null, items, -1, false, false);
		styleCombo.setCssClass(JComboBox.css().CssWithoutTableLayout());
		styleCombo.addListener(new JComboBox.Listener() {
			@Override
			public void selectionChanged() {
				styleSelectionChanged();
			}

			@Override
			public void openChanged() {
			}
		});
		return styleCombo;
	}

	/**
	 * Stores the chosen style's id, or null when nothing is selected.
	 */
	private void styleSelectionChanged(){
		final JSStyle selectedStyle = styleCombo.getSelectedItemData();
		condition.setArgumentValue(selectedStyle != null ? selectedStyle.getId() : null);
	}

	/**
	 * First pushes the stored argument value into the input for its type, then selects the combo
	 * entry matching the condition's id and negated flag.
	 */
	private void fillTemplateValues() {
		if (condition != null) {
			if(condition.getArgumentType() != null){
				final String argumentValue = condition.getArgumentValue();
				switch (condition.getArgumentType()) {
					case STYLE: {
						styleCombo.selectByValue(argumentValue);
						break;
					}
					case REGEX:
						regexText.setValue(condition.getArgumentValue());
						break;
					case STRING:
						stringText.setValue(condition.getArgumentValue());
						break;
					default:
						break;
				}
			}
		}

		// select the item matching the current condition
		final List<? extends JComboBox.Item<JSCondition>> items = conditionsCombo.getItems();
		// The "not selected" entry is first, so a null condition matches at index 0 and the loop
		// stops before condition is dereferenced. For a negated condition, the positive item with
		// the same id fails the isNegative test and the next item is chosen.
		int index = 0;
		for (JComboBox.Item<JSCondition> entry : items) {
			final JComboBox.ComboBoxItem<JSCondition> item = (JComboBox.ComboBoxItem<JSCondition>) entry;
			final JSCondition itemCondition = item.getData();
			boolean select = false;
			if (itemCondition != null) {
				select = itemCondition.getId().equals(condition.getId())
						&& (itemCondition.isNegative() == condition.isNegative());
			} else {
				select = condition == null;
			}
			if (select) {
				conditionsCombo.select(index);
				break;
			}
			index++;
		}
	}

	@Override
	public void render(IHTMLJsBuilder builder) {
		container.render(builder);
	}

	/**
	 * One bundle shared by all instances, filled lazily by css().
	 */
	private static CssBundle CSS_BUNDLE;
	protected static interface CssBundle extends ClientBundle {
		@Source("ConditionWidget.css")
		CSS css();
	}
	public interface CSS extends CssResource {
		String ArgumentContainer();
	}

	/**
	 * The icon is rebuilt rather than updated because its tooltip is fixed when it is created, and
	 * addingRow may have changed since then. The parent calls this after setAddingRow.
	 */
	public void refresh() {
		final String actionTitle =
				addingRow ? Localization.getString("dialog.import.addCondition.tooltip")
						: Localization.getString("dialog.import.removeCondition.tooltip");
		composite.unRegisterChild(icon);
		composite.addChild(icon = new JIconAction(null, new IJSEventHandler() {
			@Override
			public void handleEvent(Event event, Node target) {
				addOrRemoveCondition();
			}
		}, null, actionTitle, true), null);

		updateActionState();

		container.setContent(composite);
	}

	/**
	 * The flag also feeds isActionDisabled, so a disabled row shows the greyed icon and ignores
	 * clicks.
	 */
	public void setDisabled(boolean disabled) {
		conditionsCombo.setDisabled(disabled);
		styleCombo.setDisabled(disabled);
		stringText.setDisabled(disabled);
		regexText.setDisabled(disabled);
		this.disabled = disabled;
		updateActionState();
	}
}
