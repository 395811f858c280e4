/*
 * Edits an integer parameter through a plain text input. InputValidator accepts empty text, a lone
 * minus sign or any text Integer.valueOf parses, and hands each value to applyChange, which stores
 * it and notifies the callback. Dependency processing waits until an edit is reported finished.
 * changeByMe keeps updateUi from rewriting the input while a change typed by the user is being
 * propagated.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.decorators.ValueValidator;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.input.WidgetWithValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IntegerParameterEditor<T extends IntegerParameterImpl> extends SimpleParameterEditor<T> {
  private @NotNull final SharedInput input;
  private @NotNull final InputValidator validator;
  /**
   * Set only while applyChange pushes a typed value, so callbacks that trigger updateUi do not
   * overwrite the text being typed.
   */
  private boolean changeByMe;
  /**
   * Remembers an unfinished change until a finished call arrives, so dependencies are processed
   * once per edit.
   */
  private boolean wasChange;

  private final class InputValidator extends ValueValidator<String> {
    public InputValidator(@NotNull WidgetWithValue<String, ?> widget) {
      super(widget, true);
    }
    @Override
    protected @Nullable String validate(@Nullable String input) {
      if (input == null) {
        return null;
      }
      final String value = input.trim();
      // Empty text and a lone "-" are accepted as partial input; setValueToParameter later turns
      // them into a null value.
      if (value.isEmpty() || "-".equals(value)) {
        return null;
      }
      try {
        // Parsed only as a check; text out of int range such as "2147483648" also fails and gets
        // the message.
        Integer.valueOf(value);
      } catch (NumberFormatException ex) {
        return context.localization().getString("validation.integerValidator.makeSureEntriesAreNumbersOnly");
      }
      return null;
    }
    @Override
    protected void apply(@Nullable String value, boolean finished) {
      applyChange(value, finished);
    }
  }

  public IntegerParameterEditor(@NotNull T parameter, @NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
    super(parameter, context, callback);
    this.input = context.create().input().plain();
    this.input.ensureDebugId(IntegerParameterImpl.INPUT_DEBUG_ID);
    this.input.setStylePrimaryName("cydevia-rpe-integerParameter-input");
    this.validator = new InputValidator(this.input);
    updateUi();
    contentPanel.add(this.input);
    fillSwitcher();
  }

  private void fillSwitcher() {
    if (isWidgetParameter()) {
      // Widget parameters get the inheritance menu; when the link changes, the inherited value is
      // copied into this parameter before the input is refreshed.
      switchButton.addMenuItem(getInheritedParameterProvider().getMenuItem(context, new ParameterEditorCallback.SubAdapter(callback) {
        @Override
        public void valueChanged() {
          final T inheritedParameter = (T) getInheritedParameterProvider().inheritedParameter();
          if (inheritedParameter != null) {
            parameter.value = inheritedParameter.value;
          }
          updateUi();
          super.valueChanged();
        }
      }));
    } else {
      addPageParameterDefinitionMenuItems();
    }
  }
  
  @Override
  protected void updateUi() {
    if (changeByMe) {
      return;
    }
    this.input.setValue(parameter.valueToString());
    // The input is read-only while the value comes from an inherited parameter.
    this.input.setEnabled(!isInherited());
  }

  private void applyChange(@Nullable String value, boolean finished) {
    final String oldValue = parameter.valueToString();
    // Compares text, so old "5" against typed " 5" counts as a change; the value is stored as 5
    // again and the callback fires.
    if (!StringUtils.areEqual(oldValue, value)) {
      try {
        changeByMe = true;
        setValueToParameter(ObjectUtils.notNull(value));
        callback.valueChanged();
        wasChange = true;
      } finally {
        changeByMe = false;
      }
    }
    // Typing "1" then "12" unfinished sets wasChange; the next finished call processes
    // dependencies once and resets the flag.
    if (wasChange && finished) {
      processDependenciesIfIsSource();
      wasChange = false;
    }
  }

  private void setValueToParameter(@NotNull String value) {
    try {
      parameter.setValue(Integer.parseInt(value.trim()));
    } catch (NumberFormatException ex) {
      // Text that does not parse, such as "" or "-", stores null.
      parameter.setValue(null);
    }
  }

  @Override
  protected void validate() {
    validator.validateAndApply(true);
  }
}
