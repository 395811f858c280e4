/*
 * Builds and drives a pair of from/to text inputs that edit an IntervalBubbleModel supplied by a
 * subclass. Static helpers turn such a model into a bubble label or a Lucene range. createWidgets
 * must run before the other instance methods, because it creates the fields, the panel and the
 * warning images they use. Each field validates on every change and writes into the model on a
 * value change, when the subclass reports it is listening and the text is valid.
 * applyValuesOnClose writes any non-empty, changed, valid text.
 */
package com.cydevia.alm.shared.tracker.query.impl.common;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tracker.query.IntervalBubbleModel;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.text.InputValidation;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.simple.SharedImage;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.Nullable;

public abstract class IntervalEditor {

	private final UiContext context;
	/**
	 * When null, no warning images are created and both validate methods always return true.
	 */
	private final InputValidation validation;
	private SharedInput fromField;
	private SharedInput toField;
	/**
	 * Kept so callers can reach the "to" half through getToPanel.
	 */
	private SharedPanel toPanel;
	private SharedImage toValidationWidget;
	private SharedImage fromValidationWidget;

	public IntervalEditor(UiContext context, InputValidation validation) {
		this.context = context;
		this.validation = validation;
	}

	/**
	 * Pushes the model into the fields, then revalidates so the warning icons match the new text.
	 */
	public void updateWidgets() {
		fromField.setValue(getModel().getFromValue());
		toField.setValue(getModel().getToValue());
		validateFrom();
		validateTo();
	}

	private void applyToValue() {
		getModel().setToValue(toField.getValue());
	}

	private void applyFromValue() {
		getModel().setFromValue(fromField.getValue());
	}

	protected boolean validateFrom() {
		String textFieldValue = fromField.getValue();
		boolean result = true;
		if (validation != null) {
			// Empty text skips the InputValidation call but still goes through the negative check.
			// For example, "-5" that passes InputValidation is still rejected as negative, and a
			// message from InputValidation wins over the negative one.
			String validationMessage = JSSharedUtil.isEmptyString(textFieldValue) ? null : validation.getValidationMessage(context, textFieldValue);
			if(validationMessage == null) {
				validationMessage = additionalValidation(textFieldValue);				
			}
			result = (validationMessage == null);
			fromValidationWidget.setVisible(!result);
			fromValidationWidget.setTitle(validationMessage);
		}
		return result;
	}

	/**
	 * Flags any text that starts with a minus sign, such as "-3" or "-" alone. null and other text
	 * pass.
	 */
	private String additionalValidation(String textFieldValue) {
		if(textFieldValue != null && textFieldValue.startsWith("-")) {
			return context.localization().getString("bubblePanel.IntervalEditor.negativeValueValidation");
		}
		return null;
	}

	/**
	 * Mirrors validateFrom for the "to" field and its warning image.
	 */
	protected boolean validateTo() {
		String textFieldValue = toField.getValue();
		boolean result = true;
		if (validation != null) {
			String validationMessage = JSSharedUtil.isEmptyString(textFieldValue) ? null : validation.getValidationMessage(context, textFieldValue);
			if(validationMessage == null) {
				validationMessage = additionalValidation(textFieldValue);				
			}
			result = (validationMessage == null);
			toValidationWidget.setVisible(!result);
			toValidationWidget.setTitle(validationMessage);
		}
		return result;
	}

	/**
	 * Empty text is never written, so clearing a field leaves the old model value. For example, a
	 * model "from" of "1" with an emptied field stays "1". Unchanged text is not revalidated or
	 * reapplied.
	 */
	public void applyValuesOnClose() {
		String newFromValue = fromField.getValue();
		if (!JSSharedUtil.isEmptyString(newFromValue)) {
			String oldValue = getModel().getFromValue();
			if (!JSSharedUtil.areStringsEqual(oldValue, newFromValue) && validateFrom()) {
				applyFromValue();
			}
		}
		String newToValue = toField.getValue();
		if(!JSSharedUtil.isEmptyString(newToValue)) {
			String oldValue = getModel().getToValue();
			if (!JSSharedUtil.areStringsEqual(oldValue, newToValue) && validateTo()) {
				applyToValue();
			}
		}
	}

	protected abstract IntervalBubbleModel getModel();

	/**
	 * Decides whether value changes in the fields update the model right away. When false, only
	 * applyValuesOnClose writes.
	 */
	protected abstract boolean isListening();

	private void addSeparator(SharedPanel parent) {
		String lineClass = "cydevia-BubblePanel-PriorityBubble-Separator-Line";
		String lineLabel = context.localization().getString("bubblePanel.priorityBubble.or");

		SharedPanel separatorPanel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-BubblePanel-PriorityBubble-Separator");
		separatorPanel.horizontalAlignment().center();

		// Two empty labels styled as lines, each sized to 42%, flank the localized "or" text.
		SharedLabel line1 = context.create().simple().htmlLabel("").setStylePrimaryName(lineClass);//$NON-NLS-1$
		separatorPanel.add(line1);
		separatorPanel.add(context.create().simple().htmlLabel(lineLabel).setStylePrimaryName("cydevia-BubblePanel-PriorityBubble-Separator-label"));
		SharedLabel line2 = context.create().simple().htmlLabel("").setStylePrimaryName(lineClass);//$NON-NLS-1$
		separatorPanel.add(line2);
		separatorPanel.setSize(line1, "42%");
		separatorPanel.setSize(line2, "42%");
		parent.add(separatorPanel);
	}

	public void createWidgets(SharedPanel parent) {
		addSeparator(parent);

		SharedPanel valuesPanel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-BubblePanel-PriorityBubble-ValuesPanel");
		parent.add(valuesPanel);

		SharedPanel fromPanel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-BubblePanel-PriorityBubble-ValuesPanel-block");
		fromPanel.horizontalAlignment().center();
		valuesPanel.add(fromPanel);
		valuesPanel.setSize(fromPanel, "50%");
		fromPanel.add(context.create().simple().label(context.localization().getString("bubblePanel.priorityBubble.from"))
				.setStylePrimaryName("cydevia-BubblePanel-PriorityBubble-ValuesPanel-Label"));
		SharedPanel inputComposite = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-BubblePanel-GenericBubble-MainInputComposite");
		fromPanel.add(inputComposite);
		// fromField is assigned inside the add call; the handlers and validators below depend on
		// it.
		inputComposite.add(fromField = context.create().input().plain().setStylePrimaryName("cydevia-BubblePanel-PriorityBubble-ValuesPanel-Field"));
		if (validation != null) {
			fromPanel.add(fromValidationWidget = context.create().simple().image("/cydevia/ria/images/warning.gif")
					.setStylePrimaryName("cydevia-BubblePanel-GenericBubble-MainValidation"));
		}
		inputComposite.setSize(fromField, "100%");
		fromPanel.setSize(inputComposite, "100%");		
		
		toPanel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-BubblePanel-PriorityBubble-ValuesPanel-block");
		toPanel.horizontalAlignment().center();
		valuesPanel.add(toPanel);
		valuesPanel.setSize(toPanel, "50%");

		toPanel.add(context.create().simple().label(context.localization().getString("bubblePanel.priorityBubble.to"))
				.setStylePrimaryName("cydevia-BubblePanel-PriorityBubble-ValuesPanel-Label"));
		SharedPanel inputComposite2 = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-BubblePanel-GenericBubble-MainInputComposite");
		toPanel.add(inputComposite2);
		inputComposite2.add(toField = context.create().input().plain().setStylePrimaryName("cydevia-BubblePanel-PriorityBubble-ValuesPanel-Field"));
		if (validation != null) {
			toPanel.add(toValidationWidget = context.create().simple().image("/cydevia/ria/images/warning.gif")
					.setStylePrimaryName("cydevia-BubblePanel-GenericBubble-MainValidation"));
		}
		inputComposite2.setSize(toField, "100%");
		toPanel.setSize(inputComposite2, "100%");
		
		// The change handler only refreshes the warning. The value-change handler below decides
		// whether the model is updated.
		fromField.setChangeHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				validateFrom();
			}
		});
		fromField.setValueChangeHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				// Short-circuit: when not listening, validateFrom is skipped here, and nothing is
				// written.
				if (isListening() && validateFrom()) {
					applyFromValue();
				}
			}
		});
		toField.setChangeHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				validateTo();
			}
		});
		toField.setValueChangeHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				if (isListening() && validateTo()) {
					applyToValue();
				}
			}
		});
	}

	public SharedPanel getToPanel() {
		return toPanel;
	}

	/**
	 * Picks the message key by which ends are empty. An empty "from" uses onlyTo with the "to"
	 * value, so "" to "5" shows only "5". Both empty also lands on onlyTo, with an empty argument.
	 */
	public static String getLabelValuePart(UiContext context, IntervalBubbleModel model) {
		StringBuilder valueLabel = new StringBuilder();
		String fromValue = model.getFromValue();
		String toValue = model.getToValue();
		String text;
		if (JSSharedUtil.isEmptyString(fromValue)) {
			text = context.localization().getString("bubblePanel.priorityBubble.bubbeLabel.onlyTo", new String[] {toValue});
		} else if(JSSharedUtil.isEmptyString(toValue)) {
			text = context.localization().getString("bubblePanel.priorityBubble.bubbeLabel.onlyFrom", new String[] {fromValue});
		} else {
			text = context.localization().getString("bubblePanel.priorityBubble.bubbeLabel", new String[] {fromValue, toValue});
		}
		valueLabel.append(text);
		return valueLabel.toString();
	}

	public static LuceneQueryPart getLuceneQueryPart(String fieldId, boolean not, IntervalBubbleModel model) {
		// The field id gets a ".1" suffix, so "priority" becomes "priority.1". The range uses the
		// model's query values, not the display values shown in the fields.
		LuceneQueryPart part = new LuceneQueryPart(fieldId + ".1");
		part.setNegative(not);
		String from = model.getFromQueryValue();
		String to = model.getToQueryValue();
		part.setRange(from, to);
		return part;
	}
}
