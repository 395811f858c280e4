/*
 * A priority filter model that works either as an enumerated selection or as a from/to interval.
 * Choosing items clears the bounds, and setting a bound clears the chosen items. Bounds are stored
 * as entered text. getFromQueryValue and getToQueryValue convert them into query values with
 * PRIORITY validation, filling a blank bound with the interval minimum or maximum. The
 * set...QueryValue methods convert back and drop a bound equal to that extreme. any and none clear
 * both bounds when they switch the state, and merge and cloning copy the bounds.
 */
package com.cydevia.alm.shared.tracker.query.impl.priority;

import com.cydevia.alm.shared.tracker.query.BubbleModel;
import com.cydevia.alm.shared.tracker.query.IntervalBubbleModel;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleModel;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubleItem;
import com.cydevia.alm.shared.tracker.query.impl.text.InputValidation;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PriorityBubbleModel extends EnumeratedBubbleModel implements IntervalBubbleModel {

    private String fromValue;
    private String toValue;

    public PriorityBubbleModel() {
        this(new ArrayList<EnumeratedBubleItem>());
    }

    public PriorityBubbleModel(List<EnumeratedBubleItem> items) {
        super(items);
    }

    @Override
    protected boolean merge(EnumeratedBubbleModel model) {
        // The other model is cast to PriorityBubbleModel. Its bounds are copied before the base
        // merge runs.
        PriorityBubbleModel priorityModel = (PriorityBubbleModel) model;
        this.fromValue = priorityModel.fromValue;
        this.toValue = priorityModel.toValue;
        return super.merge(priorityModel);
    }

    @Override
    protected void select(EnumeratedBubleItem item) {
        this.fromValue = null;
        this.toValue = null;
        super.select(item);
    }

    @Override
    public void setSelection(Collection<? extends EnumeratedBubleItem> newSelection) {
        // An empty selection leaves the bounds untouched. A non-empty one switches the model out
        // of interval mode.
        if (!newSelection.isEmpty()) {
            this.fromValue = null;
            this.toValue = null;
        }
        super.setSelection(newSelection);
    }

    @Override
    public String getFromValue() {
        return this.fromValue;
    }

    @Override
    public void setFromValue(String fromValue) {
        // Setting an equal value does nothing and fires no notification.
        if (!JSSharedUtil.areStringsEqual(fromValue, this.fromValue)) {
            this.fromValue = fromValue;
            this.selectedItems.clear();
            // any becomes true only when both bounds are empty. For example, with from "3" and to
            // null, setFromValue(null) sets any back to true.
            this.any = JSSharedUtil.isEmptyString(this.fromValue) && JSSharedUtil.isEmptyString(this.toValue);
            this.none = false;
            fireNotification();
        }
    }

    @Override
    public String getToValue() {
        return this.toValue;
    }

    @Override
    public void setToValue(String toValue) {
        if (!JSSharedUtil.areStringsEqual(toValue, this.toValue)) {
            this.toValue = toValue;
            this.selectedItems.clear();
            this.any = JSSharedUtil.isEmptyString(this.fromValue) && JSSharedUtil.isEmptyString(this.toValue);
            this.none = false;
            fireNotification();
        }
    }

    @Override
    public void any() {
        // Bounds are cleared only when switching into the any state. Calling any() again leaves
        // the bounds as they are.
        if (!this.any) {
            this.fromValue = null;
            this.toValue = null;
        }
        super.any();
    }

    @Override
    public void none() {
        if (!this.none) {
            this.fromValue = null;
            this.toValue = null;
        }
        super.none();
    }

    @Override
    public boolean isInterval() {
        // Interval mode means the model is neither any nor none and has no chosen items, so the
        // bounds are the active criterion.
        if (!isAny() && !isNone() && this.selectedItems.isEmpty()) {
            return true;
        }
        return false;
    }

    @Override
    @NotNull
    protected BubbleModel createClone() {
        return new PriorityBubbleModel();
    }

    @Override
    protected BubbleModel configureClone(@NotNull BubbleModel plainClone) {
        PriorityBubbleModel clone = (PriorityBubbleModel) plainClone;
        clone.fromValue = this.fromValue;
        clone.toValue = this.toValue;
        return super.configureClone(plainClone);
    }

    private static final InputValidation validation = InputValidation.PRIORITY;

    @Override
    public String getFromQueryValue() {
        // A blank from bound becomes the interval minimum, so an open-ended range still yields
        // both query values.
        String value = JSSharedUtil.isEmptyString(this.fromValue) ? validation.getIntervalMinimum() : this.fromValue;
        return validation.intervalTextToValue(value);
    }

    @Override
    public String getToQueryValue() {
        String value = JSSharedUtil.isEmptyString(this.toValue) ? validation.getIntervalMaximum() : this.toValue;
        return validation.intervalTextToValue(value);
    }

    @Override
    public void setFromQueryValue(String value) {
        // An empty string is turned into null before it is converted to text.
        if (JSSharedUtil.isEmptyString(value)) {
            value = null;
        }
        value = validation.intervalValueToText(value);
        // The minimum goes through the same text-to-value-to-text round trip, so it is compared in
        // the same form as the incoming value. When the two match, the bound is stored as null,
        // meaning no lower bound.
        String minimum = validation.intervalValueToText(validation.intervalTextToValue(validation.getIntervalMinimum()));
        if (minimum.equals(value)) {
            value = null;
        }
        // Going through setFromValue clears the chosen items, recomputes any and fires a
        // notification when the value changes.
        setFromValue(value);
    }

    @Override
    public void setToQueryValue(String value) {
        if (JSSharedUtil.isEmptyString(value)) {
            value = null;
        }
        value = validation.intervalValueToText(value);
        // The maximum is normalized the same way. A to bound equal to it is stored as null,
        // meaning no upper bound.
        String maximum = validation.intervalValueToText(validation.intervalTextToValue(validation.getIntervalMaximum()));
        if (maximum.equals(value)) {
            value = null;
        }
        setToValue(value);
    }
}
