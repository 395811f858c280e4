/*
 * Mutable base item holding an icon, a label and a tooltip, with equals and hashCode taken over
 * all three. The type parameter T names the concrete subclass, so setIcon and setTooltip return it
 * and calls can be chained without losing the subclass type. The getters are final; the label is
 * protected and can also be replaced through setLabel.
 */
package com.cydevia.alm.shared.widget.item;

import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SharedItemImpl<T extends SharedItemImpl> implements SharedItem {

    private String icon;

    protected String label;

    private String tooltip;

    public SharedItemImpl(@NotNull String label) {
        this.label = label;
    }

    protected SharedItemImpl() {
    }

    @Override
    @Nullable
    public final String getIcon() {
        return icon;
    }

    @NotNull
    public final T setIcon(@Nullable String icon) {
        this.icon = icon;
        // The unchecked cast returns this typed as the subclass named by T, which keeps chained
        // calls on that subclass type.
        return (T) this;
    }

    @Override
    @NotNull
    public final String getLabel() {
        return label;
    }

    public void setLabel(@NotNull String label) {
        this.label = label;
    }

    @Override
    @Nullable
    public final String getTooltip() {
        return tooltip;
    }

    @NotNull
    public final T setTooltip(@Nullable String tooltip) {
        this.tooltip = tooltip;
        return (T) this;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds icon, label and tooltip in that order, with null as 0, matching the three fields
        // that equals compares.
        result = prime * result + (icon == null ? 0 : icon.hashCode());
        result = prime * result + (label == null ? 0 : label.hashCode());
        result = prime * result + (tooltip == null ? 0 : tooltip.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        // An exact class match is required, so instances of two different subclasses never compare
        // equal even when all fields match.
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        SharedItemImpl other = (SharedItemImpl) obj;
        if (ObjectUtils.areEqual(icon, other.icon) &&
                ObjectUtils.areEqual(label, other.label) &&
                ObjectUtils.areEqual(tooltip, other.tooltip)) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return new StringBuilder()
        .append("SharedItemImpl [")
        .append("icon=").append(icon).append(", ")
        .append("label=").append(label).append(", ")
        .append("tooltip=").append(tooltip)
        .append("]").toString();
    }
}
