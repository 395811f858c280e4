/*
 * Extends the generic text model with optional from/to bounds kept as text. Setting a bound to a
 * new value clears the text, recomputes any from both bounds, clears none and fires a
 * notification. any(), none() and setText with non-empty text clear both bounds in turn. The
 * query-value methods convert between bound text and query values through InputValidation: empty
 * bounds become the interval limits, and incoming values equal to a limit are stored as empty, so
 * setValidation must run before they are used.
 */
package com.cydevia.alm.shared.tracker.query.impl.text;

import com.cydevia.alm.shared.tracker.query.BubbleModel;
import com.cydevia.alm.shared.tracker.query.IntervalBubbleModel;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.NotNull;

public class NumericBubbleModel extends GenericBubbleModel implements IntervalBubbleModel {

    /**
     * A null or empty bound means that side is open.
     */
    private String fromValue, toValue;
    private InputValidation validation;

    public NumericBubbleModel() {
    }

    public NumericBubbleModel(boolean isCustom, boolean defaultAny) {
        super(isCustom, defaultAny);
    }

    @Override
    public String getFromValue() {
        return fromValue;
    }

    @Override
    public void setFromValue(String fromValue) {
        // Equal values return early without a notification, so setting "5" twice notifies only
        // once.
        if (!JSSharedUtil.areStringsEqual(fromValue, this.fromValue)) {
            this.fromValue = fromValue;
            text = null;
            // Clearing this bound while the other is also empty turns the model back into any.
            any = JSSharedUtil.isEmptyString(this.fromValue)
                    && JSSharedUtil.isEmptyString(toValue);
            none = false;
            fireNotification();
        }
    }

    @Override
    public String getToValue() {
        return toValue;
    }

    @Override
    public void setToValue(String toValue) {
        if (!JSSharedUtil.areStringsEqual(toValue, this.toValue)) {
            this.toValue = toValue;
            text = null;
            any = JSSharedUtil.isEmptyString(fromValue)
                    && JSSharedUtil.isEmptyString(this.toValue);
            none = false;
            fireNotification();
        }
    }

    @Override
    public boolean isInterval() {
        // For example, after setFromValue("3") on a model with no text, any and none are false and
        // the text is null, so this returns true.
        if (!isAny() && !isNone() && (getText() == null || getText().isEmpty())) {
            return true;
        }
        return false;
    }

    @Override
    @NotNull
    protected BubbleModel createClone() {
        return new NumericBubbleModel();
    }

    @Override
    protected BubbleModel configureClone(@NotNull BubbleModel model) {
        NumericBubbleModel clone = (NumericBubbleModel) model;
        // Bounds are copied here; inherited fields are left to the superclass.
        clone.fromValue = fromValue;
        clone.toValue = toValue;
        return super.configureClone(clone);
    }

    @Override
    public void any() {
        // Bounds are cleared only when switching into any, not when it is already set.
        if (!any) {
            fromValue = toValue = null;
        }
        super.any();
    }

    @Override
    public void none() {
        if (!none) {
            fromValue = toValue = null;
        }
        super.none();
    }

    @Override
    public void setText(String text) {
        // Empty or null text keeps the bounds, so clearing the text does not lose an interval.
        if (!JSSharedUtil.isEmptyString(text)) {
            fromValue = toValue = null;
        }
        super.setText(text);
    }

    public InputValidation getValidation() {
        return validation;
    }

    public void setValidation(InputValidation validation) {
        this.validation = validation;
    }

    // empty bounds fall back to the validation's interval limits
    @Override
    public String getFromQueryValue() {
        // An open lower bound is replaced by the validation minimum before conversion; without
        // validation set this throws a NullPointerException.
        String value = (JSSharedUtil.isEmptyString(fromValue)) ? validation
                .getIntervalMinimum() : fromValue;
        return validation.intervalTextToValue(value);
    }

    @Override
    public String getToQueryValue() {
        String value = (JSSharedUtil.isEmptyString(toValue)) ? validation
                .getIntervalMaximum() : toValue;
        return validation.intervalTextToValue(value);
    }

    @Override
    public void setFromQueryValue(String value) {
        // Empty input is turned into null before conversion.
        if (JSSharedUtil.isEmptyString(value)) {
            value = null;
        }
        value = validation.intervalValueToText(value);
        // The minimum goes through text, value and back to text so it has the same form as the
        // converted input; a value equal to it is stored as null, so the lower bound shows empty.
        String minimum = validation.intervalValueToText(
                validation.intervalTextToValue(validation.getIntervalMinimum()));
        if (minimum.equals(value)) {
            value = null;
        }
        setFromValue(value);
    }

    @Override
    public void setToQueryValue(String value) {
        if (JSSharedUtil.isEmptyString(value)) {
            value = null;
        }
        // Mirrors setFromQueryValue for the upper bound and the validation maximum.
        value = validation.intervalValueToText(value);
        String maximum = validation.intervalValueToText(
                validation.intervalTextToValue(validation.getIntervalMaximum()));
        if (maximum.equals(value)) {
            value = null;
        }
        setToValue(value);
    }

}
