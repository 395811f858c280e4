/*
 * A selectable field identified by a non-blank id, with an optional label and description. It
 * serves as a list-box item, as an HTML-renderable value and as a Field that renders through a
 * Fields lookup. Equality and hashing use only the id. Sorting and filtering use the displayed
 * label, which falls back to the id, and ignore case. The widget form and the rendered form share
 * one tooltip built from id, label and description.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.rp.parameter.Field;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.render.Renderable;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.listbox.FilterableListBoxItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldImpl implements Field, FilterableListBoxItem, Comparable<FieldImpl>, Renderable {
    
    /**
     * Debug id set on every widget returned by getUiProxy.
     */
    public static final String debugId = "cydevia-FieldImpl-item";
    private String id;
    private String label;
    
    @Nullable
    private String description;
    
    public FieldImpl(@NotNull String id) {
        this(id, null, null);
    }
    
    /**
     * Rejects any id that isEmptyTrimmed treats as empty, including whitespace-only ids. Label and
     * description may be null.
     */
    public FieldImpl(@NotNull String id, @Nullable String label, @Nullable String description) {
        if (StringUtils.isEmptyTrimmed(id)) {
            throw new IllegalArgumentException("id must not be null or empty string");
        }
        this.id = id;
        this.label = label;
        this.description = description;
    }

    @SuppressWarnings("unused")//for GWT
    protected FieldImpl() {
    }
    
    @Override
    @NotNull
    public String id() {
        return id;
    }
    
    @Override
    @NotNull
    public String label() {
        // A blank label falls back to the id, so id "status" with label "  " displays as "status".
        return !StringUtils.isEmptyTrimmed(label) ? label : id;
    }

    @Override
    @NotNull
    public String description() {
        // Never returns null: a missing description comes back as the value getNotNullTrimmed
        // yields for null.
        return StringUtils.getNotNullTrimmed(description);
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        return context.create().simple().label(label()).setTitle(createTooltip()).ensureDebugId(debugId);
    }

    @Override
    public boolean matches(@NotNull String filter) {
        // Case-insensitive substring match on the displayed label. An empty filter matches every
        // field.
        return label().toLowerCase().contains(filter.toLowerCase());
    }

    @Override
    public String toString() {
        // Prints the raw label field, which may be null, not the id fallback.
        return new StringBuilder("FieldImpl [id=").append(id).append(", label=").append(label).append("]").toString();
    }

    @Override
    public int hashCode() {
        // id is null only on an instance made through the no-argument constructor.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FieldImpl) {
            FieldImpl other = (FieldImpl) obj;
            // Fields with the same id are equal even when their labels differ.
            return ObjectUtils.areEqual(id, other.id);
        }
        return false;
    }

    @Override
    public int compareTo(FieldImpl o) {
        // Orders by displayed label ignoring case, so two fields with different ids but the same
        // label compare as 0 while not being equal.
        return label().toLowerCase().compareTo(o.label().toLowerCase());
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder) {
        HtmlDecoratedLabelBuilder decoratedLabel = builder.decoratedLabel();
        String tooltip = createTooltip();
        decoratedLabel.tooltip(tooltip);
        decoratedLabel.append().text(label());
    }

    @NotNull
    private String createTooltip() {
        // Example: id "priority", label "Priority" and no description give "priority - Priority".
        // Adding description "Urgency" gives "priority - Priority - Urgency".
        String tooltip = id;
        if (!StringUtils.isEmptyTrimmed(label)) {
            tooltip = tooltip + " - " + label;
        }
        if (!StringUtils.isEmptyTrimmed(description)) {
            tooltip = tooltip + " - " + description;
        }
        return tooltip;
    }

    @Override
    public @NotNull Renderer render(@NotNull Fields fields) {
        // Looks up this field's value by id in the given Fields and renders it.
        return fields.get(id).render();
    }

}
