/*
 * Builds the sorted list of option items offered for one enumeration reference. load collects
 * readable, non-hidden options from the reference's scope. When that scope has no project id, it
 * also collects from every project visible to the user in it, optionally once more per work item
 * type, and stops once the item count passes a configured limit. It then adds current values not
 * found among them, suffixes clashing labels with a type or scope, and sorts. The steps share the
 * items, uniqueLabels and duplicatedLabels sets, so their order in load matters.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.eo.Enumeration;
import com.cydevia.alm.shared.api.model.eo.EnumerationReference;
import com.cydevia.alm.shared.api.model.eo.internal.InternalEnumOption;
import com.cydevia.alm.shared.api.model.eo.internal.SharedEnumOptionItem;
import com.cydevia.alm.shared.api.model.project.internal.InternalProject;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class EnumOptionsLoaderForComplicatedCases {

    @NotNull
    private final InternalReadOnlyTransaction transaction;
    @NotNull
    private final EnumerationReference adjustedReference;
    /**
     * True only when types were requested, the reference is not object based and it has no type
     * yet.
     */
    private final boolean loadForTypes;
    /**
     * Ids of values already chosen; processCurrentValues removes from this caller-supplied set the
     * ids that were loaded anyway.
     */
    @NotNull
    private final StrictHashSet<String> currentValues;
    /**
     * A scope without a project id is treated as a project group, and its visible projects are
     * searched as well.
     */
    private final boolean isProjectGroup;

    /**
     * Items are unique by option id, so an option reached through several scopes or types is kept
     * once, with the type of its first occurrence.
     */
    @NotNull
    private final StrictHashSet<Item> items = new StrictHashSet<>();
    /**
     * A label sits in uniqueLabels after its first item and moves to duplicatedLabels at the
     * second, so it is never in both.
     */
    @NotNull
    private final StrictHashSet<String> uniqueLabels = new StrictHashSet<>();
    @NotNull
    private final StrictHashSet<String> duplicatedLabels = new StrictHashSet<>();

    public EnumOptionsLoaderForComplicatedCases(@NotNull final InternalReadOnlyTransaction transaction,
                                                @NotNull final EnumerationReference adjustedReference,
                                                final boolean loadForTypes,
                                                @NotNull final StrictHashSet<String> currentValues) {
        this.transaction = transaction;
        this.adjustedReference = adjustedReference;
        this.loadForTypes = loadForTypes && !adjustedReference.isObjectBased() && adjustedReference.type() == null;
        this.currentValues = currentValues;
        this.isProjectGroup = adjustedReference.scope().projectId() == null;
    }

    @NotNull
    public StrictList<SharedEnumOptionItem> load() {
        loadOptions();
        processCurrentValues();
        processDuplicatedLabels();
        final StrictListImpl<Item> sortedItems = sortItems();
        final StrictList<SharedEnumOptionItem> result = new StrictListImpl<>();
        for (final Item item : sortedItems) {
            result.add(item.item);
        }
        return result;
    }

    private void loadOptions() {
        loadOptionsForAllTypes(adjustedReference);

        // The group's own enumeration is loaded first, then each visible project's copy of the
        // reference, until the limit stops the scan.
        if (isProjectGroup) {
            final Iterable<String> projectIds = transaction.projects().getProjectIdsVisibleToUserIn(adjustedReference.scope());

            for (final String projectId : projectIds) {
                if (limitReached()) {
                    return;
                }
                final Scope projectScope = transaction.context().createScope().project(projectId);
                loadOptionsForAllTypes(adjustedReference.createReferenceForScope(projectScope));
            }
        }
    }

    private boolean limitReached() {
        // Uses a strict greater-than, and callers check before adding, so the set can end one
        // above the limit. With a limit of 100, the 101st item is still added and only the next
        // check stops. Current values added later are not checked.
        if (items.size() > transaction.utils().internalProperties().objectEnumerationsLimit()) {
            return true;
        }
        return false;
    }

    private void loadOptionsForAllTypes(@NotNull final EnumerationReference adjustedReference) {
        loadOptions(adjustedReference, null);

        if (!loadForTypes) {
            return;
        }

        // Per-type loading walks the work item type enumeration of the same scope; if that is
        // unreadable, only the untyped options stay.
        final Enumeration enumeration = transaction.workItems().types().forScope(adjustedReference.scope());
        if (!enumeration.can().read()) {
            return;
        }

        final IterableWithSize<EnumOption> types = enumeration.options();
        for (final EnumOption type : types) {
            if (limitReached()) {
                break;
            }
            loadOptions(adjustedReference, type);
        }
    }

    private void loadOptions(@NotNull EnumerationReference adjustedReference, @Nullable final EnumOption type) {
        if (type != null) {
            // For a typed pass the reference is narrowed to that type id; only the local parameter
            // is reassigned.
            adjustedReference = adjustedReference.createReferenceForType(type.id());
        }

        final Enumeration enumeration = adjustedReference.get(transaction);
        if (!enumeration.can().read()) {
            return;
        }

        for (EnumOption option : enumeration.options()) {
            // Hidden options are skipped before the limit check, so they never count toward it.
            if (option.fields().hidden().get()) {
                continue;
            }
            if (limitReached()) {
                break;
            }
            processOption(option, type, false);
        }
    }

    private void processOption(@NotNull final EnumOption option, @Nullable final EnumOption type, final boolean currentValue) {
        final InternalEnumOption internalOption = (InternalEnumOption) option;

        // Current values use the plain shared item, while options loaded from an enumeration use
        // the defined form.
        final SharedEnumOptionItem sharedItem = currentValue ? internalOption.asSharedItem() : internalOption.asSharedItemForDefined();

        // A label is counted only for a newly added id, so one option reached twice does not count
        // as a duplicate label.
        if (items.add(new Item(sharedItem, type))) {
            processLabel(sharedItem);
        }
    }

    private void processLabel(@NotNull final SharedEnumOptionItem sharedItem) {
        final String label = sharedItem.getLabel();

        // For example, "Open" from two projects goes into uniqueLabels on the first and into
        // duplicatedLabels on the second; a third "Open" changes nothing.
        if (!duplicatedLabels.contains(label)) {
            if (uniqueLabels.contains(label)) {
                uniqueLabels.remove(label);
                duplicatedLabels.add(label);
            } else {
                uniqueLabels.add(label);
            }
        }
    }

    private void processCurrentValues() {
        if (!currentValues.isEmpty()) {
            // Ids already loaded are removed, so only values missing from the loaded options are
            // fetched.
            for (final Item item : items) {
                currentValues.remove(item.id());
            }

            // Missing ids are looked up in the original reference and added with no type and
            // without a limit check.
            final Enumeration enumeration = adjustedReference.get(transaction);
            for (String currentValue : currentValues) {
                processOption(enumeration.byId(currentValue), null, true);
            }
        }
    }

    private void processDuplicatedLabels() {
        for (final Item item : items) {
            // Runs after all items are in, so every item with a clashing label, including the
            // first one seen, gets a suffix.
            if (duplicatedLabels.contains(item.item.getLabel())) {
                item.handleDuplicatedLabel();
            }
        }
    }

    @NotNull
    private StrictListImpl<Item> sortItems() {
        // Sorts a copy taken after the suffixes are applied, so the suffixes take part in the
        // label order.
        final StrictListImpl<Item> list = new StrictListImpl<>(items);
        Collections.sort(list.asList());
        return list;
    }

    /**
     * Pairs a shared option item with the type pass it was loaded in. Equality and hash use only
     * the option reference id, which keeps repeated options out of the items set.
     */
    private class Item implements Comparable {

        @NotNull
        final SharedEnumOptionItem item;
        @Nullable
        private final EnumOption type;


        public Item(@NotNull final SharedEnumOptionItem item, @Nullable final EnumOption type) {
            this.item = item;
            this.type = type;
        }

        @Override
        public int hashCode() {
            return id().hashCode();
        }

        @NotNull
        public String id() {
            return item.getReference().id();
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj instanceof Item) {
                final Item that = (Item) obj;
                return this.id().equals(that.id());
            } else {
                return false;
            }
        }

        @Override
        public int compareTo(final Object o) {
            final Item other = (Item) o;
            // For the priority enumeration, items go by float value from highest to lowest, and a
            // missing value counts as 0; for example, 3.0 sorts before 1.5. Every other
            // enumeration sorts by lowercased label.
            if ("priority".equals(adjustedReference.id())) {
                return Float.compare(getFloat(other), getFloat(this));
            }
            return item.getLabel().toLowerCase().compareTo(other.item.getLabel().toLowerCase());
        }

        private float getFloat(@NotNull final Item item) {
            final Float floatValue = item.item.getFloatValue();
            return floatValue != null ? floatValue : 0;
        }

        public void handleDuplicatedLabel() {
            final SharedLocalization localization = transaction.context().localization();

            // With per-type loading, the suffix names the item's type, or a localized default when
            // there is no type, followed by localized text naming the scope. Otherwise it names
            // only the scope, so "Open" in project "Alpha" becomes "Open (Alpha)".
            String suffix = "";
            if (loadForTypes) {
                suffix = localization.getString("bubblePanel.enumeratedBubble.factory.id.default");

                if (type != null) {
                    suffix = type.label();
                }
            }

            // An empty suffix, including one from a type with an empty label, falls back to the
            // scope label alone.
            if (suffix.isEmpty()) {
                suffix = getScopeLabel();
            } else {
                suffix += " " + localization.getString("bubblePanel.enumeratedBubble.factory.id.in", getScopeLabel());
            }

            item.setLabel(item.getLabel() + " (" + suffix + ")");
        }

        @NotNull
        private String getScopeLabel() {
            // The scope comes from the option's own enumeration reference; without a project id, a
            // localized default scope label is used.
            final String projectId = item.getReference().enumerationReference().projectId();
            if (projectId != null) {
                return transaction.projects().getBy().id(projectId).label();
            }
            return transaction.context().localization().getString("bubblePanel.enumeratedBubble.factory.id.DefaultScope");
        }
    }
}
