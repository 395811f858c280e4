/*
 * A query bubble for a yes/no field that turns one boolean into a Lucene query part and back. True
 * becomes a positive "true" value. False becomes a negated "true" value for built-in fields, or a
 * negated has-value test for custom fields. initializeFrom accepts only those shapes. The edit
 * window is built lazily on first request: two toggle buttons in a radio group set value, and a
 * changed selection refreshes the label and triggers a search.
 */
package com.cydevia.alm.shared.tracker.query.impl.bool;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.AbstractBubble;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedRadioButtonGroup;
import com.cydevia.alm.shared.widget.button.SharedToggleButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BooleanBubble extends AbstractBubble{

	private static final String TRUE_VALUE = "true";
	
	/**
	 * Chooses how false is encoded in both directions. myClone carries it over.
	 */
	private boolean isCustom;
	
	/**
	 * A new bubble starts as true, so it emits a positive "true" value until the user picks false.
	 */
	private boolean value = true;

	// UI
	private transient SharedPanel editPanel;
	private transient SharedToggleButton trueLabel;
	private transient SharedToggleButton falseLabel;

	@SuppressWarnings("unused")
	private BooleanBubble() {
	}

	public BooleanBubble(@NotNull String fieldId, @NotNull String fieldLabel, boolean isCustom) {
		super(fieldId, fieldLabel);
		this.isCustom = isCustom;
	}

	@Override
	@Nullable
	protected LuceneQueryPart getLuceneQueryPart() {
		LuceneQueryPart result = new LuceneQueryPart(fieldId);
		if (value) {
			result.addValue(TRUE_VALUE);
		} else {
			if (isCustom) {
				// a custom field without a value counts as false
				result.setNegative(true).setIsHasValue(true);
			} else {
				// For built-in fields, false is the negation of the single value "true".
				// initializeFrom checks for exactly this shape.
				result.setNegative(true).addValue(TRUE_VALUE);
			}
		}
		return result;
	}

	@Override
	@NotNull
	public Bubble myClone() {
		// Copies the query state but none of the transient widgets, so the clone builds its own
		// edit panel when first asked.
		BooleanBubble bubble = new BooleanBubble(fieldId, fieldLabel, isCustom);
		bubble.value = value;
		return bubble;
	}
	
	@Override
	protected SharedWidget getEditWindowContent() {
		if (editPanel == null) {
			editPanel = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-BubblePanel-BooleanBubble-Edit");
			// createWidgets must come first because it assigns trueLabel and falseLabel, which
			// initWidgets toggles.
			createWidgets();
			initWidgets();
			editPanel.add(createBottomPanel());
		}
		return editPanel;
	}

	private void createWidgets() {
		SharedPanel mainPanel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-BubblePanel-BooleanBubble-MainComposite");
		editPanel.add(mainPanel);
		SharedRadioButtonGroup radioButtonGroup = new SharedRadioButtonGroup();
		trueLabel = createHyperlink().setLabel(getLabelForTrue(context));
		mainPanel.add(trueLabel);
		falseLabel = createHyperlink().setLabel(getLabelForFalse(context));
		mainPanel.add(falseLabel);
		mainPanel.setSize(falseLabel, "100%");
		radioButtonGroup.registerButton(trueLabel);
		radioButtonGroup.registerButton(falseLabel);
		radioButtonGroup.setSelectionListener(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				// The selection is compared by identity against the true button, so any other
				// selection counts as false.
				boolean newValue = radioButtonGroup.getSelected() == trueLabel;
				// Acts only on a real change, so clicking the button that is already selected
				// neither relabels nor searches.
				if (value != newValue){
					value = newValue;
					updateLabel();
					triggerSearch();
				}
			}
		});
	}

	private void initWidgets() {
		trueLabel.setToggled(value);
		falseLabel.setToggled(!value);
	}

	/**
	 * Nothing needs fetching: the two choices are fixed, and the content comes from
	 * getEditWindowContent.
	 */
	@Override
	protected void requestEditWindowContent() {
	}

	/**
	 * Negation lives inside the query part built above, so the bubble itself never reports as
	 * negative.
	 */
	@Override
	protected boolean isNegative() {
		return false;
	}

	@Override
	@NotNull
	protected String getLabelValuePart(@NotNull UiContext context) {
		return value ? getLabelForTrue(context) : getLabelForFalse(context);
	}

	private String getLabelForFalse(UiContext context) {
		return context.localization().getString("bubblePanel.booleanBubble.False"); //$NON-NLS-1$
	}

	private String getLabelForTrue(UiContext context) {
		return context.localization().getString("bubblePanel.booleanBubble.True"); //$NON-NLS-1$
	}

	public boolean initializeFrom(@NotNull LuceneQueryPart query) {
		ImmutableStrictList<String> values = query.getValues();
		// More than one value, or any range, cannot come from this bubble, so it is rejected.
		if (values.size() <= 1 && !query.isRangeSet()) {
			if (query.isNegative()) {
				// && binds tighter than ||, so either shape matches. A custom field needs a
				// negated has-value with no values. A built-in field needs a negated exact "true"
				// with no has-value flag. For example, a built-in negated ["true"] sets false.
				if (isCustom && query.isHasValue() && values.isEmpty() || !isCustom && !query.isHasValue() && valueIsTrue(values)) {
					value = false;
					return true;
				} 
			} else {
				// The positive case ignores isCustom, so a plain ["true"] without the has-value
				// flag sets true for either kind of field.
				if (!query.isHasValue() && valueIsTrue(values)) {
					value = true;
					return true;
				}
			}
			return false;
		} else{
			return false;
		}
	}

	/**
	 * Matches only a one-element list whose value is exactly "true" (case-sensitive). ["TRUE"], an
	 * empty list and two values all give false.
	 */
	private boolean valueIsTrue(@NotNull ImmutableStrictList<String> values) {
		if (values.size() == 1){
			if (TRUE_VALUE.equals(values.get(0))) {
				return true;
			}
		}
		return false;
	}
}
