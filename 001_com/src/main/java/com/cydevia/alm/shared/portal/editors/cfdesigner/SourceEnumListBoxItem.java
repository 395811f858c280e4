/*
 * A list entry on the source side that edits a shared map from source option id to a set of
 * dependent ids. Its label shows the count of mapped ids that are also valid. updateMapping adds
 * or removes one dependent id according to that item's selected flag, counts again and rewrites
 * the label. The count is kept in numberOfSelectedItems: it is worked out on first use and again
 * after every mapping change or setValidIds call.
 */
package com.cydevia.alm.shared.portal.editors.cfdesigner;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.config.internal.EnumOption;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.simple.SharedHtmlLabel;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SourceEnumListBoxItem extends AbstractEnumListBoxItem {

    private transient SharedHtmlLabel widget;

    /**
     * Shared with the caller and changed in place; this item reads and writes only the entry under
     * its own option id.
     */
    private StrictMap<String, Set<String>> mapFromTo;

    @NotNull
    private Set<String> validIds = new HashSet<>();

    /**
     * null means the count has not been worked out yet; getLabelWithIcon and isMappedToEmpty fill
     * it on demand.
     */
    @Nullable
    private Integer numberOfSelectedItems = null;

    private SourceEnumListBoxItem() {
    }

    public SourceEnumListBoxItem(@NotNull final EnumOption enumOption, @NotNull final StrictMap<String, Set<String>> mapFromTo) {
        super(enumOption);
        this.mapFromTo = mapFromTo;
    }

    @Override
    @NotNull
    public EnumOption getEnumOption() {
        return enumOption;
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull final UiContext context) {
        if (widget == null) {
            widget = (SharedHtmlLabel) context.create().simple().htmlLabel(getLabelWithIcon(context)).setTitle(getTooltip()).setStylePrimaryName("cydevia-DependentEnum-SourceEnumComponent-ListBox-Item");
        }
        return widget;
    }

    /**
     * Expects getUiProxy to have run first, since updateLabel writes to widget.
     */
    public void updateMapping(@NotNull final DependentEnumMappingComponent.DependentEnumListBoxItem item, @NotNull final UiContext context) {
        if (item.isSelected()) {
            addToMapping(item.getEnumOption().getId());
        } else {
            removeFromMapping(item.getEnumOption().getId());
        }
        updateLabel(context);
    }

    private void addToMapping(@NotNull final String enumOptionId) {
        Set<String> set = getMappedTo();
        if (set == null) {
            set = new HashSet<>();
            // The first mapping for this source creates the set and stores it in the shared map.
            mapFromTo.put(enumOption.getId(), set);
        }
        set.add(enumOptionId);
        setupNumberOfSelectedItems();
    }

    @Nullable
    public Set<String> getMappedTo() {
        return mapFromTo.get(enumOption.getId());
    }

    private void removeFromMapping(@NotNull final String enumOptionId) {
        final Set<String> set = getMappedTo();
        if (set != null) {
            set.remove(enumOptionId);
            if (set.isEmpty()) {
                // An emptied set is replaced by a null value under the key instead of being
                // removed; getMappedTo then returns null, and a later addToMapping creates a fresh
                // set.
                mapFromTo.put(enumOption.getId(), null);
            }
        }
        setupNumberOfSelectedItems();
    }

    private void updateLabel(@NotNull final UiContext context) {
        widget.setHtmlLabel(getLabelWithIcon(context));
    }

    @NotNull
    private String getLabelWithIcon(@NotNull final UiContext context) {
        final HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().gwt();
        String label = StringUtils.getNotNull(enumOption.getLabel());
        if (numberOfSelectedItems == null) {
            setupNumberOfSelectedItems();
        }
        // Example: label "Red" with a count of 2 becomes "Red (2)"; with a count of 0 no suffix is
        // added.
        if (numberOfSelectedItems != 0) {
            label += " (";
            label += numberOfSelectedItems;
            label += ")";
        }
        builder.html(getIconHtml());
        builder.text(label);
        return builder.toString();
    }

    public boolean hasSelectedItems() {
        return !isMappedToEmpty();
    }

    private boolean isMappedToEmpty() {
        if (numberOfSelectedItems == null) {
            setupNumberOfSelectedItems();
        }
        if (numberOfSelectedItems == 0) {
            return true;
        }
        return false;
    }

    public void setValidIds(@NotNull final Set<String> validIds) {
        this.validIds = validIds;
        setupNumberOfSelectedItems();
    }

    private void setupNumberOfSelectedItems() {
        // counts the mapped ids that are also valid
        final Set<String> mappedTo = getMappedTo();
        if (mappedTo == null || mappedTo.isEmpty()) {
            numberOfSelectedItems = 0;
        } else {
            // validIds is copied, so retainAll leaves the field unchanged; for example, validIds
            // {a,b} and mapped {b,c} give a count of 1.
            final Set<String> combination = new HashSet<>(validIds);
            combination.retainAll(mappedTo);
            numberOfSelectedItems = combination.size();
        }

    }
}
