/*
 * Renders the ListEditor's last row, used to add a signer. Cell 0 gets an avatar icon, cell 1 a
 * combo of users without a row yet, and the cell after the last column a plus button. Clicking the
 * button turns the selected item into a user through the data source, builds a new row with
 * SignaturesListEditorRowModel.createNewRow, adds it to the data source and asks the grid to
 * update. When no users remain, the button is disabled and given a disabled style.
 */
package com.cydevia.alm.shared.dle.sidebar.signatures;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.editor.ListEditor;
import com.cydevia.alm.shared.editor.ListEditorModel;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SignaturesListEditorPicker implements ListEditorModel.ListEditorAddingRow {

    @NotNull
    public static final String USER_ICON = "/cydevia/ria/images/avatar.png";

    @NotNull
    private final ListEditorModel model;
    @NotNull
    private final UiContext context;
    private SharedCombo<SharedItem> combo;
    /**
     * Set in createAddingRow; addRow reads it, so it works only after createAddingRow has run.
     */
    private SignaturesListEditorDataSource dataSource;

    public SignaturesListEditorPicker(@NotNull ListEditorModel model, @NotNull UiContext context) {
        this.model = model;
        this.context = context;
    }

    @Override
    public void createAddingRow(final @NotNull ListEditor.LastRow row, final @NotNull ListEditor.UpdateCallback updateCallback) {
        // Assumes the editor model's data source is a SignaturesListEditorDataSource and fails
        // with a ClassCastException otherwise.
        dataSource = (SignaturesListEditorDataSource) model.getDataSource();
        final ImmutableStrictList<SharedItem> newItems = dataSource.getItemsForNewRowCombo();
        // With no item list, the row is left unpopulated.
        if (newItems == null) {
            return;
        }

        SharedGridCell iconCell = row.getCell(0);
        SharedSimplePanel iconWrapper = context.create().composite().simplePanel().setStylePrimaryName("cydevia-ListEditor-iconWrapper");
        iconWrapper.setContent(context.create().simple().image(USER_ICON).setStylePrimaryName("cydevia-ListEditor-icon"));
        iconCell.setWidget(iconWrapper);

        SharedGridCell cell1 = row.getCell(1);
        SharedPanel panel1 = context.create().composite().horizontalPanel();
        combo = context.create().input().combo().withoutIcons().setStylePrimaryName("cydevia-ListEditor-grid-combo").setItems(
                newItems);

        panel1.add(combo);

        SharedButton addButton = context.create().button().plain().setIcon(
                "/cydevia/ria/images/control/tablePlus.png").addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // Also checks inside the handler, so a click with no items available adds
                        // nothing.
                        if (newItems.isEmpty()) {
                            return;
                        }
                        // Throws through ObjectUtils.notNull when nothing is selected in the
                        // combo.
                        addRow(ObjectUtils.notNull(combo.getSelectedItem()));
                        updateCallback.updateGrid();
                    }
                });
        if (newItems.isEmpty()) {
            addButton.setEnabled(false);
            addButton.setStylePrimaryName("cydevia-SignaturesSidebar-invite-addRowButton-disabled");
        }
        // Uses the column count, 3, as the index, which places the button one cell past the
        // verdict column.
        SharedGridCell cellPlus = row.getCell(model.getColumnModel().getIds().size());
        cellPlus.setWidget(addButton);
        cell1.setWidget(combo);
    }

    /**
     * getUser throws if the chosen item is not an applicable user. Once added, the new row is in
     * activeRows, so that user is left out of the combo's item list when the adding row is next
     * built.
     */
    private void addRow(@NotNull SharedItem item) {
        SharedItemImplWithId user = dataSource.getUser(item);
        SignaturesListEditorRowModel newRow = SignaturesListEditorRowModel.createNewRow(user, dataSource.getContextModel(), context);

        model.getDataSource().addRow(newRow);

    }

}
