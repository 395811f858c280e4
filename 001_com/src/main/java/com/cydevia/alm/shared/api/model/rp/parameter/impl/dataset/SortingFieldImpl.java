/*
 * Represents one sortable field: a required id, an optional label and description, and a direction
 * flag. It serves as a filterable, comparable list-box item and can appear either as a widget
 * (direction icon plus label) or as an HTML decorated label. It also contributes its part to a
 * Lucene sort string. Equality and hashing use the id alone, while ordering and filtering use the
 * display label. getUiProxy stores the icon it creates, so a later setDescending can swap that
 * image.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.SortingField;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.render.Renderable;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.listbox.FilterableListBoxItem;
import com.cydevia.alm.shared.widget.simple.SharedImage;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SortingFieldImpl
implements SortingField, FilterableListBoxItem, Comparable<SortingFieldImpl>, Renderable
{
    public static final String labelDebugId = "cydevia-SortingFieldImpl-label";

    private String id;
    private String label;
    @Nullable
    private String description;
    private boolean descending;
    /**
     * Transient, so it is not serialized. It holds only the icon from the most recent getUiProxy
     * call; earlier proxies stop following direction changes.
     */
    private transient SharedImage icon;

    public SortingFieldImpl(@NotNull String id, boolean descending)
    {
        // Delegates to the validating constructor, which leaves descending false, and then applies
        // the requested direction.
        this(id, null, null);
        
        this.descending = descending;
    }

    public SortingFieldImpl(@NotNull String id, @Nullable String label, @Nullable String description)
    {
        // Rejects a null id and any id that is empty after trimming.
        if (StringUtils.isEmptyTrimmed(id))
        {
            throw new IllegalArgumentException("id must not be null or empty string");
        }
        this.id = id;
        this.label = label;
        this.description = description;
    }

    /**
     * Leaves id null; hashCode handles that case.
     */
    private SortingFieldImpl()
    {
    }

    @Override
    public @NotNull String id()
    {
        return id;
    }

    @Override
    public @NotNull String label()
    {
        // Falls back to the id when the label is null or blank; for example, id "status" with
        // label "  " displays "status".
        return !StringUtils.isEmptyTrimmed(label) ? label : id;
    }

    @Override
    public @NotNull String description()
    {
        return StringUtils.getNotNullTrimmed(description);
    }

    @Override
    public boolean descending()
    {
        return descending;
    }

    public void setDescending(boolean descending)
    {
        this.descending = descending;
        // The icon exists only after getUiProxy has run; updating it keeps the displayed arrow in
        // step with the flag.
        if (icon != null)
        {
            icon.setUrl(getIconUrl(descending));
        }
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context)
    {
        // The title combines id, label and description via createTooltip.
        SharedLabel labelWidget = context.create().simple().label(label()).setTitle(createTooltip()).ensureDebugId(labelDebugId);

        this.icon = context.create().simple().image(getIconUrl(descending)).setStylePrimaryName("cydevia-rpe-SortingParameterEditor-sortingIcon");

        SharedPanel panel = context.create().composite().horizontalPanel();
        panel.add(this.icon);
        panel.add(labelWidget);

        return panel;
    }

    static @NotNull String getIconUrl(final boolean descending)
    {
        return descending ? "/cydevia/ria/images/treetable/descending.gif" : "/cydevia/ria/images/treetable/ascending.gif";
    }

    static @NotNull String getDirectionLabel(@NotNull SharedLocalization localization, boolean descending)
    {
        return descending ? localization.getString("dialog.customizeVisibleColumns.label.sortDirection.descending")
                : localization.getString("dialog.customizeVisibleColumns.label.sortDirection.ascending");
    }

    @Override
    public boolean matches(@NotNull String filter)
    {
        // Case-insensitive substring match on label(), so an unlabeled field is matched on its id;
        // for example, filter "PRI" matches label "Priority".
        return label().toLowerCase().contains(filter.toLowerCase());
    }

    @Override
    public String toString()
    {
        return "SortingFieldImpl [id=" + id + ", label=" + label + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Override
    public int hashCode()
    {
        // Hashes only the id, consistent with equals.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof SortingFieldImpl)
        {
            SortingFieldImpl other = (SortingFieldImpl) obj;
            return ObjectUtils.areEqual(id, other.id);
        }
        return false;
    }

    @Override
    public int compareTo(SortingFieldImpl o)
    {
        // Compares display labels ignoring case. Two fields with different ids but the same label
        // therefore compare as 0, even though equals returns false for them.
        return this.label().toLowerCase().compareTo(o.label().toLowerCase());
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder)
    {
        HtmlDecoratedLabelBuilder decoratedLabel = builder.decoratedLabel();

        // The icon's tooltip is the localized direction name, while the label's tooltip is the id,
        // label and description string.
        String iconTooltip = getDirectionLabel(builder.context().localization(), descending);
        decoratedLabel.icon(HtmlLinkFactory.fromEncodedRelativeUrl(getIconUrl(descending)), iconTooltip);

        decoratedLabel.tooltip(createTooltip());

        decoratedLabel.append().text(label());
    }

    private @NotNull String createTooltip()
    {
        // Example: id "status", label "Status" and no description give "status - Status"; a blank
        // label or description is skipped.
        String tooltip = id;

        if (!StringUtils.isEmptyTrimmed(label))
        {
            tooltip += " - " + label; //$NON-NLS-1$
        }

        if (!StringUtils.isEmptyTrimmed(description))
        {
            tooltip += " - " + description; //$NON-NLS-1$
        }

        return tooltip;
    }

    public void appendLuceneSortStringPart(@NotNull StringBuilder builder)
    {
        // A descending field prefixes "~"; for example, descending "created" appends "~created"
        // and ascending appends just "created". Any separators between parts are left to the
        // caller.
        if (descending)
        {
            builder.append('~');
        }

        builder.append(id);
    }
}
