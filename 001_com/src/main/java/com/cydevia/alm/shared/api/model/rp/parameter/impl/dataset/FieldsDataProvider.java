/*
 * Data provider for the field multi-selector. initialize builds the available fields from the
 * query scope's table columns, refreshes the caller's selected fields with column data and
 * computes the default fields. Each call uses a fresh Initializer that holds the column map and
 * the selected ids not yet matched to a column. Hidden columns are removed first, then every
 * column is processed and the available list is sorted by label. Unmatched selected fields and
 * column-less defaults are appended after the sort, so they come last.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.multi.MultiValueSelector;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class FieldsDataProvider extends FieldsRequestBase implements MultiValueSelector.DataProvider<FieldImpl> {
    
    @NotNull
    private StrictList<FieldImpl> availableFields = new StrictListImpl<FieldImpl>();
    
    /**
     * Keyed by field id. A later field in the constructor argument with a duplicate id overwrites
     * an earlier one.
     */
    @NotNull
    private StrictMap<String, FieldImpl> selectedFields = new StrictMapImpl<String, FieldImpl>();
    
    @NotNull
    private StrictList<FieldImpl> defaultFields = new StrictListImpl<FieldImpl>();

    public FieldsDataProvider(@NotNull QueryScope queryScope, @NotNull IterableWithSize<FieldImpl> selectedFields) {
        super(queryScope);
        for (FieldImpl field : selectedFields) {
            this.selectedFields.put(field.id(), field);
        }
    }

    @SuppressWarnings("unused")
    // for GWT
    private FieldsDataProvider() {
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        new Initializer().run();
    }
    
    @GwtIncompatible
    private class Initializer {
        
        @NotNull
        private final Map<String,JSTableColumn> availableJsColumns;
        
        @NotNull
        private final Set<String> notFoundFields;
        
        private Initializer() {
            availableJsColumns = getAvailableColumns();
            // Starts with every selected id, and processColumn removes each id that matches a
            // column. What remains are selections with no column.
            notFoundFields = new LinkedHashSet<String>(selectedFields.keySet());
        }

        public void run() {
            // Must run before the loop, so hidden columns neither become available nor refresh a
            // selection.
            FieldsDataProvider.this.removeHidden(availableJsColumns);

            for (JSTableColumn column : availableJsColumns.values()) {
                processColumn(column);
            }

            // Uses FieldImpl.compareTo, that is, case-insensitive label order.
            Collections.sort(availableFields.asList());
            processNotFoundFields();
            processDefaultFields();
        }

        private void processColumn(@NotNull JSTableColumn column) {
            FieldImpl columnImpl = transform(column);
            availableFields.add(columnImpl);
            String id = columnImpl.id();
            if (selectedFields.containsKey(id)) {
                // Replaces the caller's FieldImpl with one carrying the column's label and
                // tooltip. The id is the same, so the map key and equality are unchanged.
                selectedFields.put(id, columnImpl);
                notFoundFields.remove(id);
            }
        }
        
        private void processNotFoundFields() {
            // keep selected fields that are not among the available columns
            for (String notFoundCoulumn : notFoundFields) {
                // Each id here came from selectedFields' keys, so the lookup finds the caller's
                // original field. It stays selectable even though no column exists for it.
                availableFields.add(ObjectUtils.notNull(selectedFields.get(notFoundCoulumn)));
            }
        }
        
        private void processDefaultFields() {
            // Default ids depend on the scope's type and structure.
            for (String defaultFieldId : FieldsParameterImpl.getDefaultFields(queryScope.type(), queryScope.structure())) {
                JSTableColumn jsColumn = availableJsColumns.get(defaultFieldId);
                if (jsColumn != null) {
                    // A new instance built from the column, equal by id to the one already in
                    // availableFields.
                    defaultFields.add(transform(jsColumn));
                } else {
                    // default field without a matching column
                    FieldImpl field = new FieldImpl(defaultFieldId);
                    defaultFields.add(field);
                    // Added after sorting, so column-less defaults appear at the end of the
                    // available list with their id as label.
                    availableFields.add(field);
                }
            }
        }

    }
    
    @NotNull
    static FieldImpl transform(@NotNull JSTableColumn column) {
        // The column's tooltip becomes the field description, and a null label falls back to the
        // key when displayed.
        return new FieldImpl(column.getKey(), column.getLabel(), column.tooltip);
    }
    
    @Override
    @NotNull
    public ImmutableStrictList<FieldImpl> availableItems() {
        return availableFields.toImmutable();
    }
    
    @Override
    @NotNull
    public ImmutableStrictList<FieldImpl> selectedItems() {
        // Built from the map values, so it holds the column-refreshed fields once initialize has
        // run.
        return new ImmutableStrictList<FieldImpl>(selectedFields.values());
    }
    
    @NotNull
    public ImmutableStrictList<FieldImpl> defaultItems() {
        return defaultFields.toImmutable();
    }

}
