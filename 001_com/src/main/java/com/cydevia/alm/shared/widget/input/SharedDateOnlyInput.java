/*
 * Combines a plain text input and a clickable button in a flow panel into a date-only field, with
 * a date picker as the content of an auto-hiding popup shown relative to that panel. The committed
 * Date lives in the value field. Typed text is checked and parsed by a ValueValidator, which
 * stores the date and fires the change handler only when it differs. A pick in the calendar goes
 * through setValue, fires the handler and closes the popup. getValue runs the validator first, so
 * text still being edited is parsed before the date is returned.
 */
package com.cydevia.alm.shared.widget.input;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.CanBeEnabled;
import com.cydevia.alm.shared.widget.SharedDelegateWidget;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedFocusPanel;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;
import com.cydevia.alm.shared.widget.decorators.ValueValidator;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is input for date only. It enforce date only format for values and
 * displays picker.
 *
 */
public class SharedDateOnlyInput
	extends SharedDelegateWidget<SharedDateOnlyInput, SharedDateOnlyInput>
	implements
		WidgetWithValue<Date, SharedDateOnlyInput>,
		CanBeEnabled<SharedDateOnlyInput>,
		SharedWidget<SharedDateOnlyInput> {

	@NotNull
	private final UiContext context;
	@NotNull
	private final SharedCompositePanel delegate;
	@NotNull
	private final SharedInput input;
	@NotNull
	private final SharedFocusPanel button;
	@NotNull
	private final SharedPopupPanel popup;
	@NotNull
	private final SharedDatePicker datePicker;
	@NotNull
	private final ValueValidator<String> validator;

	/**
	 * Only handleClick reads this flag; setEnabled also passes it to the text input but not to the
	 * button, so this check is what keeps the calendar shut while disabled.
	 */
	private boolean enabled = true;
	/**
	 * Single listener that a later setValueChangeHandler replaces; while it is null, firing does
	 * nothing.
	 */
	private SharedEventHandler valueChangeHandler;
	/**
	 * Last committed date, null when nothing is set; it can lag the typed text until the validator
	 * applies it.
	 */
	private Date value;

	protected SharedDateOnlyInput(@NotNull final UiContext context) {
		this.context = context;

		// All five child widgets are built before initWidgets wires them together and before the
		// validator, which is bound to input, is created.
		delegate = context.create().composite().flowPanel();
		input = context.create().input().plain();
		button = context.create().composite().focusPanel();
		popup = context.create().composite().popupPanel();
		datePicker = context.create().input().datePicker();

		initWidgets();
		validator = createValidator();
	}

	private void initWidgets() {
		initInput();
		initButton();
		delegate
			.setStylePrimaryName("cydevia-DateOnlyInput")
			.addStyleName("cydevia-DateOnlyInputContext");

		delegate.add(input).add(button);

		initDatePicker();
		// Registering the button as an auto-hide partner keeps a click on it from counting as an
		// outside click, so handleClick alone decides between hiding and showing.
		popup
			.setAutoHide(true)
			.addAutoHidePartner(button)
			.addStyleName("cydevia-DateOnlyInput-popup");
		popup.setContent(datePicker);
	}

	private void initInput() {
		input
			.setStylePrimaryName("cydevia-DateOnlyInput-input")
			.addFocusHandler(new SharedEventHandler() {

				@Override
				public void handle(@Nullable final SharedEvent event) {
					// Focusing the text closes the picker, so typing and the open calendar do not
					// overlap.
					popup.hide();
				}

			});
	}

	private void initButton() {
		button
			.setStylePrimaryName("cydevia-DateOnlyInput-button")
			.setTitle(context.localization().getString("form.button.calendar.tooltip"))
			.addClickHandler(new SharedEventHandler() {

				@Override
				public void handle(@Nullable final SharedEvent event) {
					handleClick();
				}

			});
	}

	private void handleClick() {
		if (!enabled) {
			return;
		}
		if (popup.isShown()) {
			popup.hide();
		} else {
			// getValue runs the validator first, which parses pending text and hides the popup, so
			// the picker opens on the typed date; if value was null and the text holds a valid
			// date, value becomes that date and the change handler fires before the popup shows.
			datePicker.setValue(getValue());
			popup.showRelativeTo(delegate);
		}
	}

	private void initDatePicker() {
		datePicker.setChangeHandler(new SharedEventHandler() {

			@Override
			public void handle(@Nullable final SharedEvent event) {
				// setValue writes both the date and its formatted text, so the next validator run
				// parses the same date and sees no change; the handler below fires even when the
				// same day is picked again.
				setValue(datePicker.getValue());
				fireValueChangeHandler();
				popup.hide();
				// Focus returns to the text field so the user can keep typing after a pick.
				input.setFocus(true);
			}

		});
	}

	private ValueValidator<String> createValidator() {
		return new ValueValidator<String>(input, false) {

			@Override
			@Nullable
			protected String validate(@Nullable final String input) {
				// Every validation run closes the calendar, including the one getValue starts from
				// handleClick just before the popup reopens.
				popup.hide();
				// Blank or whitespace-only text is valid and means no date.
				if ((input == null) || StringUtils.isEmptyTrimmed(input)) {
					// empty value
					return null;
				}
				final Date parsed = context.localization().parseDateOnly(input.trim());
				if (parsed != null) {
					// valid value
					return null;
				}
				// The error message shows the expected format by formatting a fixed sample; Date
				// takes the year minus 1900 and a zero-based month, so these arguments mean 31
				// December 2014.
				final String sample = context
					.localization()
					.formatDateOnly(new Date(2014 - 1900, 12 - 1, 31));
				return context.localization().getString(
					"validation.invalidDateOnly",
					new String[] {
							sample
					});
			}

			@Override
			protected void apply(@Nullable final String input, final boolean manual) {
				final Date newValue = context.localization().parseDateOnly(input == null ? null : input.trim());
				// The old date is compared before it is overwritten, so the handler fires only on
				// a real change: null to a parsed date fires, the same date again does not.
				final boolean change = !ObjectUtils.areEqual(value, newValue);
				// Stored directly rather than through setValue, so the text keeps the user's own
				// spelling and is not reformatted.
				value = newValue;
				if (change) {
					fireValueChangeHandler();
				}
			}
		};

	}

	@Override
	@NotNull
	public final SharedDateOnlyInput setStylePrimaryName(@NotNull final String style) {
		// The outer panel takes the style and the popup gets a name derived from it; "x" gives
		// "x-popup".
		super.setStylePrimaryName(style);
		popup.setStylePrimaryName(style + "-popup");
		return this;
	}

	@Override
	protected SharedWidget<?> getDelegate() {
		return delegate;
	}

	@NotNull
	public SharedDateOnlyInput setValue(@Nullable final Date value) {
		// Sets the date without firing the change handler; callers that need notification fire it
		// themselves, as the picker handler does.
		this.value = value;
		// The formatted text replaces whatever was typed.
		input.setValue(context.localization().formatDateOnly(value));
		return this;
	}

	@Override
	@Nullable
	public Date getValue() {
		/**
		 * In case that value is editing (not committed yet) we force update before
		 * returning value.
		 */
		validator.validateAndApply(true);
		return value;
	}

	@Override
	@NotNull
	public SharedDateOnlyInput setEnabled(final boolean enabled) {
		// Only the text input is disabled here; the button stays clickable, but handleClick
		// returns early.
		this.enabled = enabled;
		input.setEnabled(enabled);
		return this;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	@NotNull
	public SharedDateOnlyInput setValueChangeHandler(@NotNull final SharedEventHandler handler) {
		valueChangeHandler = handler;
		return this;
	}

	@Override
	@NotNull
	public SharedDateOnlyInput addKeyUpHandler(@NotNull final SharedEventHandler handler) {
		input.addKeyUpHandler(handler);
		return this;
	}

	protected void fireValueChangeHandler() {
		if (null != valueChangeHandler) {
			// Handlers always receive a null event from this widget.
			valueChangeHandler.handle(null);
		}
	}

}
