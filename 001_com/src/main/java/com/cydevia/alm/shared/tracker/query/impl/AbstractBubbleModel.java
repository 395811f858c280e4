/*
 * Holds the any, none and not flags shared by bubble models and derives the QueryType from them.
 * any() and none() are mutually exclusive: each clears the other flag and not, clears the subclass
 * value and notifies listeners, while not(value) changes only the negation. Listeners are kept in
 * a transient list and called with a null event. Cloning copies the flags onto an instance made by
 * the subclass.
 */
package com.cydevia.alm.shared.tracker.query.impl;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.tracker.query.BubbleModel;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractBubbleModel implements BubbleModel {

    public static enum QueryType {
        Any, None, Specific;

        /**
         * The not flag swaps the meaning: any with not gives None, and none with not gives Any.
         * Example: any=false, none=true, not=true returns Any; with both any and none false the
         * result is Specific.
         */
        private static QueryType calc(final boolean any, final boolean none, final boolean not) {
            if (!not && any || not && none) {
                return Any;
            }

            if (!not && none || not && any) {
                return None;
            }

            return Specific;
        }
    }

    private boolean isCustom;
    protected boolean any;
    protected boolean none;
    protected boolean not;

    /**
     * Listeners are transient, so they are not serialized with the model.
     */
    private transient ArrayList<SharedEventHandler> listeners = new ArrayList<SharedEventHandler>();

    protected AbstractBubbleModel() {
        // Serialization
    }

    public AbstractBubbleModel(final boolean isCustom) {
        this.isCustom = isCustom;
    }

    public boolean isAny() {
        return any;
    }

    public boolean isNone() {
        return none;
    }

    public boolean isNot() {
        return not;
    }

    public QueryType getQueryType() {
        return QueryType.calc(any, none, not);
    }

    public void any() {
        // Repeated calls do nothing, which avoids duplicate notifications.
        if (!any) {
            any = true;
            none = false;
            not = false;
            clearValue();
            fireNotification();
        }
    }

    public void none() {
        if (!none) {
            any = false;
            none = true;
            not = false;
            clearValue();
            fireNotification();
        }
    }

    protected abstract void clearValue();

    public void not(final boolean value) {
        // Listeners are notified only when the value actually changes.
        if (not != value) {
            not = value;
            fireNotification();
        }
    }

    protected final void fireNotification() {
        for (SharedEventHandler listener : listeners) {
            listener.handle(null);
        }
    }

    public void addListener(final SharedEventHandler listener) {
        listeners.add(listener);
    }

    public void removeListener(final SharedEventHandler listener) {
        listeners.remove(listener);
    }

    public boolean isCustom() {
        return isCustom;
    }

    public void setCustom(final boolean value) {
        isCustom = value;
    }

    @Override
    @NotNull
    public BubbleModel myClone() {
        return configureClone(createClone());
    }

    protected BubbleModel configureClone(@NotNull final BubbleModel model) {
        // The subclass clone must be an AbstractBubbleModel, or the cast fails; listeners are not
        // copied to it.
        final AbstractBubbleModel clone = (AbstractBubbleModel) model;
        clone.any = any;
        clone.isCustom = isCustom;
        clone.none = none;
        clone.not = not;
        return model;
    }

    @NotNull
    protected abstract BubbleModel createClone();
}
