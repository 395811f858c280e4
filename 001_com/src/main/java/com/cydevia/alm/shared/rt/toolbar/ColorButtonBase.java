/*
 * Toolbar button that opens a color-picker popup and hands the chosen color to subclass code.
 * Subclasses supply createAction, whose enabled flag sets the button's state on each update, and
 * executeAction, which receives either a "#"-prefixed hex color or null to remove the color. The
 * popup is built on the first execute and reused after that, so later clicks toggle it between
 * shown and hidden. Every update hides an open popup before the enabled state is recomputed.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.rt.CommonEventContextBase;
import com.cydevia.alm.shared.rt.actions.GenericFormattingAction;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.composite.SharedGridCellEvent;
import com.cydevia.alm.shared.widget.composite.SharedGridCellEventHandler;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ColorButtonBase<T extends CommonEventContextBase>
        extends RichTextToolbarButton<T> {
    /**
     * Palette of 7 rows of 10 six-digit hex codes. The grid is sized from the row count and the
     * length of row 0, so every row must keep the same length as the first.
     */
    private static String[][] colors = {
            {"FFFFFF", "FFCCCC", "FFCC99", "FFFF99", "FFFFCC", "99FF99", "99FFFF", "CCFFFF", "CCCCFF", "FFCCFF"},
            {"CCCCCC", "FF6666", "FF9966", "FFFF66", "FFFF33", "66FF99", "33FFFF", "66FFFF", "9999FF", "FF99FF"},
            {"C0C0C0", "FF0000", "FF9900", "FFCC66", "FFFF00", "33FF33", "66CCCC", "33CCFF", "6666CC", "CC66CC"},
            {"999999", "CC0000", "FF6600", "FFCC33", "FFCC00", "33CC00", "00CCCC", "3366FF", "6633FF", "CC33CC"},
            {"666666", "990000", "CC6600", "CC9933", "999900", "009900", "339999", "3333FF", "6600CC", "993399"},
            {"333333", "660000", "993300", "996633", "666600", "006600", "336666", "000099", "333399", "663366"},
            {"000000", "330000", "663300", "663333", "333300", "003300", "003333", "000066", "330099", "330033"},
    };
    /**
     * Null until the first execute. It is shared with the remove-button and grid handlers, which
     * can only fire after it has been assigned.
     */
    private transient SharedPopupPanel popupPanel;
    private final String removeColorLabel;

    /**
     * Called with "#" plus a palette code when a cell is clicked, or with null when the
     * remove-color button is clicked.
     */
    protected abstract void executeAction(@Nullable final String value);

    protected abstract GenericFormattingAction<String> createAction(@NotNull T eventContext);


    public ColorButtonBase(
            @NotNull final String image,
            @NotNull final String tooltip,
            @NotNull final String removeColorLabel) {
        super(image, tooltip, null);
        this.removeColorLabel = removeColorLabel;
    }

    @Override
    public void update(@NotNull T eventContext) {
        if (popupPanel != null) {
            popupPanel.hide();
        }
        // A new action is created on each update, and only its enabled flag is kept.
        boolean enabled = createAction(eventContext).isEnabled();
        setEnabled(enabled);
    }

    @Override
    protected void execute() {
        if (popupPanel == null) {
            SharedCompositePanel mainPanel = context.create().composite().flowPanel();

            // Adding the remove button before the grid puts it first in the flow panel.
            mainPanel
                    .add(createRemoveColorButton())
                    .add(createColorGrid());

            popupPanel = context.create().composite()
                    .popupPanel().setContent(mainPanel)
                    .addAutoHidePartner(button)
                    .setStylePrimaryName("cydevia-rte-ToolbarPanel-colorPicker");
        }

        // The same button click both opens and closes the picker, anchored to the toolbar button.
        if (popupPanel.isShown()) {
            popupPanel.hide();
        } else {
            popupPanel.showRelativeTo(button);
        }
    }

    private SharedWidget<?> createRemoveColorButton() {
        return context.create().button().plain()
                .setLabel(removeColorLabel)
                .setStylePrimaryName("cydevia-rte-ToolbarPanel-removeColorButton")
                .addClickHandler(new SharedEventHandler() {

                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // The popup is hidden before the action runs, so it is closed whatever the
                        // action does.
                        popupPanel.hide();
                        executeAction(null);
                    }
                });
    }

    private SharedWidget<?> createColorGrid() {
        SharedGrid grid = context.create().composite()
                .grid().resize(colors.length, colors[0].length);

        for (int i = 0; i < colors.length; ++i) {
            String[] colorRow = colors[i];
            for (int j = 0; j < colorRow.length; ++j) {
                final String color = colorRow[j];
                SharedGridCell cell = grid.getCell(i, j);
                // Each cell holds a non-breaking-space label, so it has content to size and paint,
                // and its background is the "#"-prefixed code.
                cell.setWidget(context.create().simple().label("\u00a0")
                        .setStylePrimaryName("cydevia-rte-ToolbarPanel-colorPickerCell")
                        .setStyleProperty("backgroundColor", "#" + color));
            }
        }

        grid.addCellClickHandler(new SharedGridCellEventHandler() {

            @Override
            public void handle(@NotNull SharedGridCellEvent event) {
                popupPanel.hide();
                // The clicked cell's row and column index back into the palette. Example: row 2,
                // column 1 gives colors[2][1] = "FF0000", so executeAction receives "#FF0000".
                executeAction("#" + colors[event.getCell().getRowIndex()][event.getCell().getColumnIndex()]);
            }
        });

        return grid;
    }
}
