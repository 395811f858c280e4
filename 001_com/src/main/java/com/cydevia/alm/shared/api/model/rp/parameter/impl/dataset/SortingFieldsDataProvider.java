/*
 * Supplies the available and selected sort fields for a query scope to a multi-value selector. The
 * constructor indexes the already selected fields by id. On the server, initialize runs an
 * Initializer over the base class's columns. It drops hidden and type-specific columns and adds a
 * "space.id" column for documents, rich pages and wiki pages. It then turns each sortable column
 * into a SortingFieldImpl, sorts them by label and appends any selected fields that no column
 * matched. A matched selection is replaced by the column's new instance carrying the old
 * direction, so both lists share that object afterwards.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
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

public class SortingFieldsDataProvider
extends FieldsRequestBase
implements MultiValueSelector.DataProvider<SortingFieldImpl>
{
    @NotNull
    private StrictList<SortingFieldImpl> availableFields = new StrictListImpl<SortingFieldImpl>();

    /**
     * Keyed by field id; a later input field with the same id replaces an earlier one.
     */
    @NotNull
    private StrictMap<String, SortingFieldImpl> selectedFields = new StrictMapImpl<String, SortingFieldImpl>();

    public SortingFieldsDataProvider(@NotNull QueryScope queryScope, @NotNull IterableWithSize<SortingFieldImpl> selectedFields)
    {
        super(queryScope);
        for (SortingFieldImpl column : selectedFields)
        {
            this.selectedFields.put(column.id(), column);
        }
    }

    private SortingFieldsDataProvider()
    {
    }

    @GwtIncompatible
    @Override
    public void initialize(@NotNull final InternalReadOnlyTransaction transaction)
    {
        new Initializer().run(transaction);
    }

    @GwtIncompatible
    private class Initializer
    {
        @NotNull
        private final Map<String, JSTableColumn> availableJsColumns;

        @NotNull
        private final Set<String> notFoundFields;

        private Initializer()
        {
            availableJsColumns = getAvailableColumns();
            // Starts as every selected id, in insertion order; processColumn removes each id that
            // matches a sortable column.
            notFoundFields = new LinkedHashSet<String>(SortingFieldsDataProvider.this.selectedFields.keySet());
        }

        public void run(@NotNull InternalReadOnlyTransaction transaction)
        {
            // Hidden columns are removed before "space.id" is added, so the added column is not
            // subject to that removal.
            removeHidden(availableJsColumns);

            PrototypeEnum prototype = queryScope.type().prototype();
            if (prototype == PrototypeEnum.Document
                    || prototype == PrototypeEnum.RichPage
                    || prototype == PrototypeEnum.WikiPage)
            {
                String fieldLabel = transaction.context().localization().getFieldLabel("Module", "moduleFolder");
                // Labelled with the localized label of the Module field "moduleFolder".
                availableJsColumns.put("space.id", new JSTableColumn("space.id", fieldLabel, 100, true, true));
            }

            for (JSTableColumn column : this.availableJsColumns.values())
            {
                processColumn(column);
            }

            // Sorting happens before unmatched selections are appended, so those appear after the
            // sorted block in their original selection order.
            Collections.sort(availableFields.asList());

            processNotFoundFields();
        }

        private void processColumn(@NotNull JSTableColumn column)
        {
            // An unsortable column neither becomes available nor matches a selection, so a
            // selected id with only an unsortable column stays in notFoundFields.
            if (!column.isSortable())
            {
                return;
            }

            SortingFieldImpl field = transform(column);
            availableFields.add(field);

            String id = field.id();
            SortingFieldImpl selectedField = selectedFields.get(id);
            if (selectedField != null)
            {
                // Copies the direction onto the new instance, then replaces the map entry, so
                // selectedItems and availableItems return the same object for this id.
                field.setDescending(selectedField.descending());

                selectedFields.put(id, field);
                notFoundFields.remove(id);
            }
        }

        private void processNotFoundFields()
        {
            for (String notFoundField : notFoundFields)
            {
                // Every id here came from the map's keys, and entries are only replaced, never
                // removed, so the lookup finds a value.
                availableFields.add(ObjectUtils.notNull(selectedFields.get(notFoundField)));
            }
        }

    }

    @GwtIncompatible
    @Override
    protected void removeHidden(@NotNull Map<String, JSTableColumn> availableJsColumns)
    {
        // Base removal runs first; the per-type removals below key on the old-API prototype name,
        // and a null name skips them.
        super.removeHidden(availableJsColumns);
        String prototype = this.queryScope.type().prototype().oldApiPrototype();
        if (null == prototype)
        {
            return;
        }
        // Prototype names not listed fall to default and keep all remaining columns.
        switch (prototype)
        {
        case "WikiPage":
            availableJsColumns.remove("spaceId");
            break;
        case "RichPage":
            availableJsColumns.remove("attachments");
            availableJsColumns.remove("spaceId");
            break;
        case "Plan":
            availableJsColumns.remove("description");
            break;
        case "Module":
            availableJsColumns.remove("outlineNumbering");
            availableJsColumns.remove("comments");
            availableJsColumns.remove("allowedWITypes");
            availableJsColumns.remove("moduleFolder");
            break;
        case "WorkItem":
            availableJsColumns.remove("linkedWorkItems");
            availableJsColumns.remove("comments");
            availableJsColumns.remove("attachments");
            availableJsColumns.remove("description");
            availableJsColumns.remove("approvals");
            availableJsColumns.remove("linkedRevisions");
            availableJsColumns.remove("workRecords");
            availableJsColumns.remove("hyperlinks");
            break;
        case "TestRun":
            availableJsColumns.remove("records");
            break;
        default:
            break;
        }
    }

    @NotNull
    static SortingFieldImpl transform(@NotNull JSTableColumn column)
    {
        // Maps the column key to the id and the tooltip to the description; a blank key makes the
        // SortingFieldImpl constructor throw.
        return new SortingFieldImpl(column.getKey(), column.getLabel(), column.tooltip);
    }

    @Override
    public @NotNull ImmutableStrictList<SortingFieldImpl> availableItems()
    {
        return availableFields.toImmutable();
    }

    @Override
    public @NotNull ImmutableStrictList<SortingFieldImpl> selectedItems()
    {
        // Builds a new list from the map's values on each call, in the map's value order.
        return new ImmutableStrictList<SortingFieldImpl>(selectedFields.values());
    }
}
