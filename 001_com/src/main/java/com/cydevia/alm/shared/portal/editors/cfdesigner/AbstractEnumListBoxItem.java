/*
 * A list-box item backed by an EnumOption, building the option's icon HTML and its hover tooltip.
 * The tooltip always starts with the option id and label. Any optional labels are appended after
 * them; when there are none, the option description is appended if it is not blank.
 */
package com.cydevia.alm.shared.portal.editors.cfdesigner;

import com.cydevia.alm.shared.api.config.internal.EnumOption;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.listbox.ListBoxItem;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractEnumListBoxItem implements ListBoxItem {

    @NotNull
    protected StrictListImpl<String> optionalLabels = new StrictListImpl<String>();
    /**
     * Left null by the no-argument constructor; it must be assigned before getTooltip or
     * getIconHtml runs, since both read it.
     */
    protected EnumOption enumOption;

    public AbstractEnumListBoxItem() {
    }

    public AbstractEnumListBoxItem(@NotNull final EnumOption enumOption) {
        this.enumOption = enumOption;
    }

    public void setOptionalLabels(@NotNull StrictListImpl<String> optionalLabels) {
        this.optionalLabels = optionalLabels;
    }

    public ImmutableStrictList<String> getOptionalLabels() {
        return optionalLabels.toImmutable();
    }

    @NotNull
    public EnumOption getEnumOption() {
        return enumOption;
    }

    @NotNull
    private String buildEndOfTooltip() {
        String endOfTooltip = "";
        if (getOptionalLabels().size() > 0) {
            for (String label : getOptionalLabels()) {
                endOfTooltip += ", " + label;
            }
        } else {
            final String description = enumOption.getDescription();
            endOfTooltip = StringUtils.isEmptyTrimmed(description) ? "" : " - " + description;
        }
        return endOfTooltip;
    }

    @NotNull
    protected String getIconHtml() {
        final String icon = enumOption.getIcon();
        // A null icon yields an empty string, so no img tag is emitted.
        return (icon == null) ? "" : ("<img src=\"" + icon + "\"/>");
    }

    @NotNull
    protected String getTooltip() {
        // Example: id "1", label "New" and description "Fresh" with no optional labels give "1 -
        // New - Fresh".
        return getEnumOption().getId() + " - " + getEnumOption().getLabel() + buildEndOfTooltip();
    }
}
