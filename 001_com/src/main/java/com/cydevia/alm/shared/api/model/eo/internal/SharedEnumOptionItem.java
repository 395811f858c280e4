/*
 * Holds a renderable enum option item keyed by its reference, with a label and an optional icon,
 * tooltip and float value. The setters can be chained because each returns this. Equality and hash
 * code depend only on the reference, so two items with the same reference but different labels are
 * equal. When no tooltip is set, getTooltip builds one from the reference id and the label, and
 * render writes a decorated label from the icon, that tooltip and the label.
 */
package com.cydevia.alm.shared.api.model.eo.internal;

import com.cydevia.alm.shared.api.model.eo.EnumOptionReference;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.item.SharedRenderableItemWithReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SharedEnumOptionItem implements SharedRenderableItemWithReference<EnumOptionReference> {

    private EnumOptionReference reference;

    private String label;

    @Nullable
    private String icon;

    @Nullable
    private String tooltip;

    @Nullable
    private Float floatValue;

    public SharedEnumOptionItem(@NotNull EnumOptionReference reference, @NotNull String label) {
        this.reference = reference;
        this.label = label;
    }

    /**
     * Leaves every field null; the public constructor is the only one that sets reference and
     * label.
     */
    @SuppressWarnings("unused")
    private SharedEnumOptionItem() {
    }

    @Override
    @NotNull
    public EnumOptionReference getReference() {
        return this.reference;
    }

    @Override
    @Nullable
    public final String getIcon() {
        // Returns null whatever setIcon stored; only render reads the stored icon.
        return null;//Do not decorate enum with icon so far
    }

    @NotNull
    public final SharedEnumOptionItem setIcon(@Nullable String icon) {
        this.icon = icon;
        return this;
    }

    @Override
    @NotNull
    public final String getLabel() {
        return this.label;
    }

    @NotNull
    public SharedEnumOptionItem setLabel(@NotNull String label) {
        this.label = label;
        return this;
    }

    @Nullable
    public Float getFloatValue() {
        return this.floatValue;
    }

    @NotNull
    public SharedEnumOptionItem setFloatValue(@Nullable Float floatValue) {
        this.floatValue = floatValue;
        return this;
    }

    @Override
    @Nullable
    public final String getTooltip() {
        // Example: with a blank tooltip, label "High" and reference id "p1", the result is "p1 -
        // High"; if the label is blank too, the result is just "p1".
        if (StringUtils.isEmptyTrimmed(tooltip)) {
            if (StringUtils.isEmptyTrimmed(label)) {
                return reference.id();
            } else {
                return new StringBuilder(String.valueOf(reference.id())).append(" - ").append(label).toString();
            }
        } else {
            return tooltip;
        }
    }

    @NotNull
    public final SharedEnumOptionItem setTooltip(@Nullable String tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    @Override
    public int hashCode() {
        // Hashes the reference alone, so the hash agrees with equals.
        return this.reference.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without touching the
        // reference.
        if (obj instanceof SharedEnumOptionItem) {
            SharedEnumOptionItem other = (SharedEnumOptionItem) obj;
            return this.reference.equals(other.reference);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return new StringBuilder("SharedEnumOptionItem [").append("reference=").append(this.reference).append("]").toString();
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder) {
        HtmlDecoratedLabelBuilder labelBuilder = builder.decoratedLabel();
        // Passes the stored icon field as an encoded URL, independent of what getIcon returns.
        labelBuilder.icon(HtmlLinkFactory.fromEncodedUrl(icon));
        // Uses getTooltip, so the id and label fallback also applies to the rendered tooltip.
        labelBuilder.tooltip(getTooltip());
        labelBuilder.append().text(label);
        labelBuilder.finished();
    }

}
