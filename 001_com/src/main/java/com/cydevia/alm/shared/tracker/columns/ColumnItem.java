/*
 * Forms the base for entries in the column lists: an id, a label that falls back to the id, an
 * optional tooltip, a width and a list of extra labels. Both Java and GWT serialization are
 * supported. Setters return this cast to the subclass type T, so chained calls keep the subclass
 * type.
 */
package com.cydevia.alm.shared.tracker.columns;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.StringUtils;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ColumnItem<T extends ColumnItem> implements Serializable, IsSerializable {

    private String label;

    @NotNull
    private StrictListImpl<String> optionalLabels = new StrictListImpl<String>();

    @Nullable
    private String tooltip;
    private String id;
    /**
     * Default width of 90 until setWidth is called.
     */
    private int width = 90;

    protected ColumnItem() {
    }

    public ColumnItem(@NotNull String id, @NotNull String label) {
        this.id = id;
        this.label = label;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public T setTooltip(@Nullable String tooltip) {
        this.tooltip = tooltip;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public T setWidth(int width) {
        this.width = width;
        return (T) this;
    }

    @NotNull
    public String getId() {
        return id;
    }

    /**
     * Falls back to the id when no label has been set, as after the no-argument constructor.
     */
    @NotNull
    public String getLabel() {
        if (label == null) {
            return id;
        }
        return label;
    }

    @SuppressWarnings("unchecked")
    public T setLabel(@NotNull String label) {
        this.label = label;
        return (T) this;
    }

    @Nullable
    public String getTooltip() {
        return tooltip;
    }

    public int getWidth() {
        return width;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public T addOptionalLabels(@NotNull ImmutableStrictList<String> optionalLabels) {
        for (String label : optionalLabels) {
            addOptionalLabel(label);
        }
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public T addOptionalLabel(@NotNull String label) {
        optionalLabels.add(label);
        return (T) this;
    }

    /**
     * Callers get an immutable list, so labels can only be added through addOptionalLabel(s).
     */
    public ImmutableStrictList<String> getOptionalLabels() {
        return optionalLabels.toImmutable();
    }

    /**
     * Optional labels take precedence and the tooltip is used only when there are none. Example:
     * labels "A" and "B" give ", A, B". With no labels, tooltip "Info" gives " - Info", and a
     * tooltip that isEmptyTrimmed reports as empty gives "".
     */
    @NotNull
    public String buildEndOfTooltip() {
        String endOfTooltip = "";
        if (getOptionalLabels().size() > 0) {
            for (String label : getOptionalLabels()) {
                endOfTooltip = endOfTooltip + ", " + label;
            }
        } else {
            endOfTooltip = StringUtils.isEmptyTrimmed(getTooltip()) ? "" : " - " + getTooltip();
        }
        return endOfTooltip;
    }

}
