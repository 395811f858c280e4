/*
 * Supplies the left-hand list of fields that can still be shown for one work item layout in a
 * document. The component is filled in two phases. First, initialize, which is GwtIncompatible and
 * so runs only in the JVM, reads the prototype fields for the layout's work item type and turns
 * them into FieldListBoxItem entries. Afterwards, getUiProxy builds the list box and search box
 * from that list on demand. The search filter and findItemById both read the lazily created list
 * box, so getUiProxy or getSearchComponent must run before them.
 */
package com.cydevia.alm.shared.dle.sidebar.wi;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.config.internal.PrototypeField;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.tracker.columns.ColumnItem;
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
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AvailableFieldsComponent implements CanBeInitializedOnServer, HasUiProxy {

    // exclude fields that should not be shown
    @NotNull
    private static final Set<String> EXCLUDED_FIELD_IDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "comments",
            "title",
            "description",
            "approvals",
            "linkedRevisionsDerived",
            "linkedWorkItemsDerived",
            "location",
            "previousStatus")));

    // We need reference to document to get work item types
    public DocumentReference documentReference;
    /**
     * Null until initialize runs; createListBox passes it straight to the list box, so the UI must
     * not be built before the component has been initialized.
     */
    private StrictListImpl<FieldListBoxItem> fieldsForClient;
    // Those are not persisted
    private transient SharedListBox<FieldListBoxItem> listBox;
    private transient SharedSearchComponent searchFilter;
    /**
     * Selects the layout whose work item type supplies the fields; the value -2 skips the layout
     * lookup entirely.
     */
    private int layoutIndex;

    private AvailableFieldsComponent() {
    }

    public AvailableFieldsComponent(@Nullable DocumentReference documentReference, int layoutIndex) {
        this.documentReference = documentReference;
        this.layoutIndex = layoutIndex;
    }

    /**
     * Creates the list box and its search filter on the first call and returns the same instance
     * afterwards, so the filter is registered only once.
     */
    @Override
    @NotNull
    public SharedListBox<FieldListBoxItem> getUiProxy(@NotNull UiContext context) {
        if (listBox == null) {
            createListBox(context);
        }
        return listBox;
    }

    private void createListBox(@NotNull UiContext context) {
        listBox = context.create().listBox().plain();
        // Items are displayed by lowercased label, not in the id order that initialize produced.
        listBox.setItemsComparator(new ItemTableColumnComparator());
        listBox.setItems(fieldsForClient);
        listBox.ensureDebugId(DleFieldConfigurationDialog.AVAILABLE_FIELDS_BOX_ID);
        listBox.addStyleName("cydevia-DleFieldConfigurationDialog-AvailableListBox");
        // Must come after listBox is assigned, because the filter registers the list box as its
        // viewer.
        setupFilter(context);
    }

    private void setupFilter(@NotNull UiContext context) {
        searchFilter = context.create().input().search().setStylePrimaryName(
                "cydevia-CustomizeColumn-AvailableColumnsComponent-SearchComponent");
        searchFilter.registerViewer(listBox);
        listBox.addFilter(new SharedViewerFilter<FieldListBoxItem>() {
            @Override
            public boolean select(@NotNull FieldListBoxItem item) {
                // Read on every call so the current search text applies; all three checks are
                // case-insensitive substring tests, and an empty search string matches every item
                // because any string contains the empty string.
                String value = searchFilter.getValue().toLowerCase();
                if (item.getId().toLowerCase().contains(value)) {
                    return true;
                }
                if (item.getLabel().toLowerCase().contains(value)) {
                    return true;
                }
                // Lets a search hit the labels of same-id fields merged in initialize, even when
                // the item's own label does not match.
                if (containsOptionalLabel(value, item)) {
                    return true;
                }
                return false;
            }

            private boolean containsOptionalLabel(@NotNull String value, FieldListBoxItem item) {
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
     * Forces the list box and filter to exist, since searchFilter is only assigned inside
     * createListBox.
     */
    public SharedSearchComponent getSearchComponent(@NotNull UiContext context) {
        getUiProxy(context);
        return searchFilter;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        // documentReference must be non-null here, although the constructor accepts null.
        InternalDocument document = (InternalDocument) documentReference.get(transaction);
        // layout index -2 stands for headings
        String wiType = "heading";
        if (layoutIndex != -2) {
            wiType = document.getLayoutResolver().getLayout(layoutIndex).getWorkItemType().getId();
        }
        // Fields come from the document's project for the chosen type id, which is "heading" when
        // layoutIndex is -2.
        ImmutableStrictList<PrototypeField> fieldsForWorkItemType = transaction.workItems().getFieldsForWorkItemType(documentReference.projectId(), wiType);
        fieldsForClient = new StrictListImpl<FieldListBoxItem>();

        // Sorting by id ignoring case puts ids that differ only in case next to each other, which
        // the merge step below relies on.
        ArrayList<PrototypeField> sortedFieldFromServer = fieldsForWorkItemType.toArrayList();
        Collections.sort(sortedFieldFromServer, new Comparator<PrototypeField>() {
            @Override
            public int compare(PrototypeField o1, PrototypeField o2) {
                return o1.getId().compareToIgnoreCase(o2.getId());
            }
        });
        // Tracks the last item added, so a following field with the same id (ignoring case) is
        // folded into it instead of creating a second entry. Sorted ids "risk" then "Risk" yield
        // one item with id "risk", and the second field's label is stored as an optional label.
        FieldListBoxItem lastItem = null;
        for (PrototypeField field : sortedFieldFromServer) {
            // Test-steps fields are skipped before the exclusion check and never reach the list.
            if (field.isTestStepsType()) {
                continue;
            }
            String fieldId = field.getId();
            if (EXCLUDED_FIELD_IDS.contains(fieldId)) {
                continue;
            }
            if (lastItem != null && lastItem.getId().equalsIgnoreCase(fieldId)) {
                lastItem.addOptionalLabel(field.getLabel());
                continue;
            }
            lastItem = new FieldListBoxItem(fieldId, field.getLabel(), field.isEnum()).setTooltip(field.getTooltip());
            fieldsForClient.add(lastItem);
        }
    }

    @Nullable
    public FieldListBoxItem findItemById(@NotNull String itemId) {
        // Linear search over the list box's current items; it reads listBox, so getUiProxy must
        // already have run. Returns null when no item has the id, as for a custom field id the
        // user typed.
        for (FieldListBoxItem item : listBox.getItems()) {
            if (StringUtils.areEqual(item.getId(), itemId)) {
                return item;
            }
        }
        return null;
    }

    public void removeFromListBox(@NotNull FieldListBoxItem item) {
        listBox.removeItem(item);
    }

    /**
     * Orders items by lowercased label, so "alpha" and "Beta" sort as alpha, then Beta, regardless
     * of case.
     */
    private static class ItemTableColumnComparator implements Comparator<FieldListBoxItem> {
        @Override
        public int compare(FieldListBoxItem o1, FieldListBoxItem o2) {
            return o1.getLabel().toLowerCase().compareTo(o2.getLabel().toLowerCase());
        }
    }

    /**
     * List entry for one field. isEnum is public so the configuration dialog can copy it onto
     * visible items, and the transient label widget is created on the first getUiProxy call and
     * then cached.
     */
    public static class FieldListBoxItem extends ColumnItem<FieldListBoxItem> implements ListBoxItem {
        public boolean isEnum;
        private transient SharedLabel item;

        protected FieldListBoxItem() {
        }

        public FieldListBoxItem(@NotNull String id, @NotNull String label, boolean isEnum) {
            super(id, label);
            this.isEnum = isEnum;
        }

        @Override
        @NotNull
        public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
            if (item == null) {
                // The widget title joins id and label, for example "priority - Priority", followed
                // by whatever buildEndOfTooltip returns.
                item = context.create().simple().label(getLabel()).setTitle(getId() + " - " + getLabel() + buildEndOfTooltip());
            }
            return item;
        }
    }

    /**
     * Returns the live list built by initialize, or null before initialize has run.
     */
    public StrictListImpl<AvailableFieldsComponent.FieldListBoxItem> getFields() {
        return fieldsForClient;
    }

    public int getLayoutIndex() {
        return layoutIndex;
    }
}
