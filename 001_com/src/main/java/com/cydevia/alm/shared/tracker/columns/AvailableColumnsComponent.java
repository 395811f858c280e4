/*
 * Holds the fields of a prototype that can be offered as table columns and shows them in a
 * searchable list box. On the server, initialize reads the prototype's fields from the scope's
 * configuration, sorts them by id ignoring case, skips a fixed set of ids, and merges fields whose
 * ids differ only in case into one item with extra labels. The filled list is then carried to the
 * client, while the widget fields are transient and stay behind. On the client, getUiProxy lazily
 * builds the list box, sorted by label, and a search filter over id, label and extra labels.
 * Fields already shown as visible columns are then removed from the list.
 */
package com.cydevia.alm.shared.tracker.columns;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.ContextConfiguration;
import com.cydevia.alm.shared.api.config.internal.PrototypeField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedViewerFilter;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.input.SharedSearchComponent;
import com.cydevia.alm.shared.widget.listbox.ListBoxItem;
import com.cydevia.alm.shared.widget.listbox.SharedListBox;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class AvailableColumnsComponent implements CanBeInitializedOnServer, HasUiProxy {

    /**
     * Orders the list box by label with both sides lowercased, unlike initialize, which sorts by
     * id.
     */
    private static class ItemTableColumnComparator implements Comparator<AvailableColumnListBoxItem> {

        @Override
        public int compare(AvailableColumnListBoxItem o1, AvailableColumnListBoxItem o2) {
            return o1.getLabel().toLowerCase().compareTo(o2.getLabel().toLowerCase());
        }
    }

    /**
     * These ids are never offered as available columns. The check is case-sensitive, so an id
     * differing from them only in case is kept.
     */
    @NotNull
    private static final Set<String> EXCLUDED_FIELD_IDS = Collections.<String> unmodifiableSet(new HashSet<String>(
            Arrays.<String> asList("linkedRevisionsDerived", "linkedWorkItemsDerived", "location", "previousStatus")));

    @Nullable
    private Scope scope;

    /**
     * Filled by initialize; that must run before the list box is built, since this list becomes
     * its items.
     */
    private StrictListImpl<AvailableColumnListBoxItem> fieldsForClient;

    /**
     * Transient, so the widgets are created on the client and never serialized with the field
     * list.
     */
    private transient SharedListBox<AvailableColumnListBoxItem> listBox;
    private transient SharedSearchComponent searchFilter;

    @Nullable
    private String prototypeName;

    /**
     * No-argument constructor, needed when the component is deserialized.
     */
    private AvailableColumnsComponent() {
    }

    public AvailableColumnsComponent(@Nullable Scope scope, @Nullable String prototypeName) {
        this.scope = scope;
        this.prototypeName = prototypeName;
    }

    @Override
    @NotNull
    public SharedListBox<AvailableColumnListBoxItem> getUiProxy(@NotNull UiContext context) {
        // Building the list box also creates the search filter, which getSearchComponent relies
        // on.
        if (listBox == null) {
            createListBox(context);
        }
        return listBox;
    }

    private void createListBox(@NotNull UiContext context) {
        listBox = context.create().listBox().plain();
        listBox.setItemsComparator(new ItemTableColumnComparator());
        listBox.setItems(fieldsForClient);
        listBox.ensureDebugId("cydevia-CustomizeColumns-AvailableListBoxID");
        listBox.addStyleName("cydevia-CustomizeColumns-AvailableListBox");
        setupFilter(context);
    }

    private void setupFilter(@NotNull UiContext context) {
        searchFilter = context.create().input().search().setStylePrimaryName(
                "cydevia-CustomizeColumn-AvailableColumnsComponent-SearchComponent");
        // The filter added next reads the search value each time it tests an item, so the list
        // follows what the user types.
        searchFilter.registerViewer(listBox);
        listBox.addFilter(new SharedViewerFilter<AvailableColumnListBoxItem>() {

            @Override
            public boolean select(@NotNull AvailableColumnListBoxItem item) {
                // An empty search value matches every item, since any string contains the empty
                // string.
                String value = searchFilter.getValue().toLowerCase();
                if (item.getId().toLowerCase().contains(value) || item.getLabel().toLowerCase().contains(value)
                        || containsOptionalLabel(value, item)) {
                    return true;
                }
                return false;
            }

            // Extra labels come from fields that shared this item's id apart from case, so
            // searching for any of their labels also finds the item.
            private boolean containsOptionalLabel(@NotNull String value, AvailableColumnListBoxItem item) {
                for (String label : item.getOptionalLabels()) {
                    if (label.toLowerCase().contains(value)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * getUiProxy is called first so that the search component exists before it is returned.
     */
    public SharedSearchComponent getSearchComponent(@NotNull UiContext context) {
        getUiProxy(context);
        return searchFilter;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        ContextConfiguration configuration = transaction.getConfiguration(this.scope);
        ImmutableStrictList<PrototypeField> fieldsFromServer = configuration.workitems().getFieldsForType(this.prototypeName);
        fieldsForClient = new StrictListImpl<AvailableColumnListBoxItem>();
        ArrayList<PrototypeField> sortedFieldFromServer = fieldsFromServer.toArrayList();
        // Sorting by id ignoring case puts ids that differ only in case next to each other, which
        // the merge below needs.
        Collections.sort(sortedFieldFromServer, new Comparator<PrototypeField>() {

            @Override
            public int compare(PrototypeField o1, PrototypeField o2) {
                return o1.getId().compareToIgnoreCase(o2.getId());
            }
        });

        // Holds the item added most recently. Example: "Severity" followed by "severity" gives one
        // item, and the second field's label is added as an optional label. Skipped ids leave this
        // item unchanged.
        AvailableColumnListBoxItem lastItem = null;
        for (PrototypeField field : sortedFieldFromServer) {
            String fieldId = field.getId();
            if (EXCLUDED_FIELD_IDS.contains(fieldId)) {
                continue;
            }
            if (lastItem != null && lastItem.getId().equalsIgnoreCase(fieldId)) {
                lastItem.addOptionalLabel(field.getLabel());
                continue;
            } else {
                // The tooltip is taken from the first field of a group only.
                lastItem = new AvailableColumnListBoxItem(fieldId, field.getLabel()).setTooltip(field.getTooltip());
                fieldsForClient.add(lastItem);
            }
        }
    }

    /**
     * For each available field whose id exactly matches a visible column's id, the visible column
     * takes the field's label and the field leaves the available list.
     */
    protected void removeItemsFromAvailableAndSetupVisibleItemsLabels(StrictListImpl<VisibleColumnItem> visibleColumns) {
        Iterator<AvailableColumnListBoxItem> it = fieldsForClient.iterator();
        while (it.hasNext()) {
            AvailableColumnListBoxItem availableColumn = it.next();

            VisibleColumnItem visibleColumn = findAvailableColumnInVisibleColumns(availableColumn, visibleColumns);
            if (visibleColumn != null) {
                setupVisibleColumnLabel(visibleColumn, availableColumn);
                // Before the list box exists, the iterator removes the item from the backing list.
                // Once it exists, removal goes through the list box so that the displayed items
                // change too.
                if (listBox == null) {
                    it.remove();
                } else {
                    listBox.removeItem(availableColumn);
                }
            }
        }

    }

    private void setupVisibleColumnLabel(VisibleColumnItem visibleColumn, AvailableColumnListBoxItem availableColumn) {
        visibleColumn.setLabel(availableColumn.getLabel());
    }

    @Nullable
    private VisibleColumnItem findAvailableColumnInVisibleColumns(@NotNull AvailableColumnListBoxItem availableColumn,
            @NotNull StrictListImpl<VisibleColumnItem> visibleColumns) {
        for (VisibleColumnItem visibleColumnItem : visibleColumns) {
            if (availableColumn.getId().equals(visibleColumnItem.getId())) {
                return visibleColumnItem;
            }
        }
        return null;
    }

    /**
     * Reads the list box's items, so getUiProxy must have run first; returns null when no id
     * matches.
     */
    @Nullable
    public AvailableColumnListBoxItem findItemById(@NotNull String itemId) {
        for (AvailableColumnListBoxItem item : listBox.getItems()) {
            if (StringUtils.areEqual(item.getId(), itemId)) {
                return item;
            }
        }
        return null;
    }

    public void removeFromListBox(@NotNull AvailableColumnListBoxItem item) {
        listBox.removeItem(item);
    }

    protected static class AvailableColumnListBoxItem extends ColumnItem<AvailableColumnListBoxItem> implements ListBoxItem {

        private transient SharedLabel item;

        protected AvailableColumnListBoxItem() {
        }

        public AvailableColumnListBoxItem(@NotNull String id, @NotNull String label) {
            super(id, label);
        }

        @Override
        @NotNull
        public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
            if (item == null) {
                // Built once. Example: id "prio", label "Priority", tooltip "Rank" and no optional
                // labels give the title "prio - Priority - Rank".
                item = context.create().simple().label(getLabel()).setTitle(getId() + " - " + getLabel() + buildEndOfTooltip());
            }
            return item;
        }

    }

}
