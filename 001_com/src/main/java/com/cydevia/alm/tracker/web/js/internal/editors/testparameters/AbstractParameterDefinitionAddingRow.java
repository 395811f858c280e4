/*
 * Builds the extra editor row used to add a new parameter definition: a subclass-supplied name
 * widget, a type combo and an add button. initWidgets fills the combo with the data source's
 * available types and wires the button, which starts disabled. A click, when the name is non-blank
 * and valid, appends a ParameterDefinitionRowModel for the trimmed name, resets the name widget
 * and combo state, disables the button again and asks the grid to redraw through the callback
 * stored by createAddingRow.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.testparameters;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.editor.ListEditor;
import com.cydevia.alm.shared.editor.ListEditorModel;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.item.SharedItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractParameterDefinitionAddingRow implements ListEditorModel.ListEditorAddingRow {

    @NotNull
    protected final ListEditorModel model;

    @NotNull
    protected final UiContext context;

    @NotNull
    protected final SharedCombo typesCombo;

    @NotNull
    protected final SharedButton addButton;

    @Nullable
    private ListEditor.UpdateCallback updateCallback;

    /**
     * Both widgets are created here but configured only in initWidgets.
     */
    public AbstractParameterDefinitionAddingRow(ListEditorModel model, UiContext context) {
        this.model = model;
        this.context = context;

        typesCombo = context.create().input().combo();
        addButton = context.create().button().plain();
    }

    @NotNull
    protected abstract String getParameterNameFromUi();

    protected final void initWidgets() {

        initNameWidget();

        typesCombo.withoutIcons().emptySelectionIsProhibited().setStylePrimaryName("cydevia-ListEditor-grid-combo");
        // getDataSource casts the model's data source, so this line requires it to be a
        // ParameterDefinitionDataSource or throws ClassCastException.
        typesCombo.setItems(getDataSource().getAvailableTypes());

        // The button starts disabled with the fill-required-fields message as its title.
        addButton.setIcon("/cydevia/ria/images/control/tablePlus.png")
                .setEnabled(false)
                .setTitle(context.localization().getString("form.fillRequiredFields.message"))
                .setStylePrimaryName("cydevia-TestParameters-addingRowButton")
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        resetValuesInUi();
                    }
                });
    }

    /**
     * Returns without change when the trimmed name is blank or isValid is false. Order matters:
     * the row is built from the current name before resetNameWidgetInUi resets it.
     */
    protected final void resetValuesInUi() {
        if (isEmpty() || !isValid()) {
            return;
        }

        addRow(ObjectUtils.notNull(typesCombo.getSelectedItem()));

        resetNameWidgetInUi();
        updateComboState();
        addButton.setEnabled(false);

        // Without an earlier createAddingRow call there is no callback, and the grid is not
        // redrawn.
        if (updateCallback != null) {
            updateCallback.updateGrid();
        }
    }

    @NotNull
    protected ParameterDefinitionDataSource getDataSource() {
        return (ParameterDefinitionDataSource) model.getDataSource();
    }

    @Override
    public void createAddingRow(@NotNull ListEditor.LastRow row, @NotNull ListEditor.UpdateCallback updateCallback) {
        this.updateCallback = updateCallback;
        // Widget i goes into cell i, so the order of getWidgets fixes the column order.
        for (int i = 0; i < getWidgets().length; i++) {
            row.getCell(i).setWidget(getWidgets()[i]);
        }
    }

    /**
     * The new row's style model gives only the name column a style and puts no colon label before
     * the name.
     */
    private void addRow(@NotNull SharedItem item) {
        this.model.getDataSource().addRow(new ParameterDefinitionRowModel(context, getParameterNameFromUi().trim(), this.model.getDataSource(),
                new AbstractParameterRowModel.ParameterRowStyleModel() {

                    @Override
                    public String getStyleForId(@NotNull String id) {
                        switch (id) {
                        case AbstractParameterColumnModel.COLUMN_NAME:
                            return "cydevia-TestParameters-columns-name";
                        }
                        return null;
                    }

                    @Override
                    public boolean hasColon() {
                        return false;
                    }
                }));
    }

    @Nullable
    public String getName() {
        return getParameterNameFromUi().trim();
    }

    public abstract boolean isValid();

    /**
     * Text of only spaces counts as empty, matching the trim applied when the row is added.
     */
    public boolean isEmpty() {
        return StringUtils.isEmptyTrimmed(getParameterNameFromUi());
    }

    @NotNull
    protected abstract SharedWidget[] getWidgets();

    protected abstract void initNameWidget();

    protected abstract void resetNameWidgetInUi();

    protected abstract void updateComboState();

}
