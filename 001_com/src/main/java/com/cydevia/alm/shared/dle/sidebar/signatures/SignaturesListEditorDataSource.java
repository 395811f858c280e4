/*
 * Supplies the invite editor's rows from two lists. rows holds every row, including removed
 * existing ones, and is what commitChanges walks. activeRows holds what is displayed. Only
 * signatures with a verdict become rows. Additions go into both lists. Removal marks the row,
 * drops it from activeRows, and also drops it from rows if it was new, so a row added and then
 * removed leaves no trace. The picker's combo is fed with the applicable users minus the users of
 * active rows.
 */
package com.cydevia.alm.shared.dle.sidebar.signatures;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.editor.ListEditorModel;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SignaturesListEditorDataSource implements ListEditorModel.ListEditorDataSource {
    @NotNull
    private WorkflowSignatureModel contextModel;
    /**
     * Keeps removed existing rows so their removal can still be turned into commands.
     */
    @NotNull
    private ArrayList<ListEditorModel.ListEditorRowModel> rows;
    /**
     * Starts as a separate copy of rows, so later removals from one list do not change the other.
     */
    @NotNull
    private ArrayList<ListEditorModel.ListEditorRowModel> activeRows;

    @NotNull
    private List<SharedItemImplWithId> applicableUsers = new ArrayList<SharedItemImplWithId>();
    @NotNull
    private UiContext context;

    public SignaturesListEditorDataSource(@NotNull List<SignatureModel> signatures, @NotNull WorkflowSignatureModel contextModel, @NotNull List<SharedItemImplWithId> applicableUsers, @NotNull UiContext context) {
        this.contextModel = contextModel;
        this.applicableUsers = applicableUsers;
        this.context = context;
        rows = new ArrayList<ListEditorModel.ListEditorRowModel>();
        for (SignatureModel signature : signatures) {
            // Signatures with a null verdict are left out of the editor entirely.
            if (signature.getVerdict() != null) {
                rows.add(new SignaturesListEditorRowModel(signature, contextModel, context));
            }
        }
        this.activeRows = new ArrayList<ListEditorModel.ListEditorRowModel>(rows);

    }

    @Override
    public void update() {
        // nothing to do here
    }

    @Override
    public @NotNull List<ListEditorModel.ListEditorRowModel> getRows() {
        return activeRows;
    }

    @Override
    public @NotNull List<ListEditorModel.ListEditorRowModel> getRowsIncludingRemoved() {
        return rows;
    }

    @Override
    public @Nullable ListEditorModel getModel() {
        return null;
    }

    @Override
    public @NotNull ListEditorModel.ListEditorRowModel addRow(@NotNull ListEditorModel.ListEditorRowModel newRow) {
        rows.add(newRow);
        activeRows.add(newRow);
        return newRow;
    }

    @Override
    public void removeRow(@NotNull ListEditorModel.ListEditorRowModel row) {
        row.remove();
        if (row.isNew()) {
            rows.remove(row);
        }
        activeRows.remove(row);
    }

    /**
     * Removes by equality the user of each active row from a copy of applicableUsers. For example,
     * applicable users A, B and C with active rows for A give B and C. A user whose row was
     * removed becomes selectable again. Every active row is assumed to be a
     * SignaturesListEditorRowModel.
     */
    public @Nullable ImmutableStrictList<SharedItem> getItemsForNewRowCombo() {
        List<SharedItem> list = new ArrayList<SharedItem>(applicableUsers);
        for (ListEditorModel.ListEditorRowModel row : activeRows) {
            SignaturesListEditorRowModel model = (SignaturesListEditorRowModel) row;
            list.remove(model.getUser());
        }
        return new ImmutableStrictList<>(list);
    }

    /**
     * Throws a RuntimeException when the item is not a SharedItemImplWithId, or when
     * applicableUsers does not contain it.
     */
    public @NotNull SharedItemImplWithId getUser(@NotNull SharedItem item) {
        if (item instanceof SharedItemImplWithId) {
            SharedItemImplWithId user = (SharedItemImplWithId) item;
            if (!applicableUsers.contains(user)) {
                throw new RuntimeException("user not found");
            }
            return (SharedItemImplWithId) item;
        }
        throw new RuntimeException("item is not an user.");
    }

    @Override
    @NotNull
    public ListEditorModel.ListEditorAddingRow createAddingRow(@NotNull ListEditorModel model) {
        return new SignaturesListEditorPicker(model, context);
    }

    public @NotNull WorkflowSignatureModel getContextModel() {
        return contextModel;
    }

}
