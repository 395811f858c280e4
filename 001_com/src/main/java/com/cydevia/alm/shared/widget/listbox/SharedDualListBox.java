/*
 * Builds a widget of two list boxes with move buttons between them, laid out on a 2 by 3 grid. The
 * top row holds label cells over the left and right columns; the second row holds the left list, a
 * vertical panel with the two buttons, and the right list. The constructor assembles everything
 * through create, and the widget's own behaviour is delegated to that grid. An item moves when its
 * list is double-clicked or a button is pressed: it is removed from one list, converted by the
 * transformer, then added, focused and selected on the other. Each list's selection listener
 * clears the other list's selection, and the enabled flag gates every move.
 */
package com.cydevia.alm.shared.widget.listbox;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.CanBeEnabled;
import com.cydevia.alm.shared.widget.SharedDelegateWidget;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SharedDualListBox<L extends ListBoxItem, R extends ListBoxItem>
        extends SharedDelegateWidget<SharedDualListBox<L, R>, SharedDualListBox<L, R>>
        implements CanBeEnabled<SharedDualListBox<L, R>> {

    /**
     * Supplies the widget factory and the localized button labels.
     */
    @NotNull
    private final UiContext context;
    @NotNull
    private final SharedListBox<L> leftListBox;
    @NotNull
    private final SharedListBox<R> rightListBox;
    /**
     * Converts items on every move and can refuse moves from right to left; moves from left to
     * right are never refused.
     */
    @NotNull
    private final ListBoxItemTransformer<L, R> transformer;

    /**
     * The outer grid that getDelegate returns; it stays null until create runs in the constructor.
     */
    private SharedGrid grid;
    /**
     * Each column is a one-cell grid holding a list box; the public add methods can insert rows
     * above or below that list box.
     */
    private SharedGrid rightColumn;
    private SharedGrid leftColumn;
    /**
     * Set while one selection listener clears the other list, so a listener fired by that clearing
     * does nothing and the two listeners don't keep clearing each other.
     */
    private boolean changeByMe;
    /**
     * Both move methods check this flag, and the double-click handlers call them directly, so
     * disabling also blocks moves that don't go through the buttons.
     */
    private boolean enabled = true;
    /**
     * Both buttons are created inside setupGridStyles through createMiddlePanel; setEnabled
     * dereferences them, which works once the constructor has finished.
     */
    private SharedButton leftToRightButton;
    private SharedButton rightToLeftButton;

    public SharedDualListBox(@NotNull UiContext context, @NotNull SharedListBox<L> left, @NotNull SharedListBox<R> right,
            @NotNull ListBoxItemTransformer<L, R> transformer) {
        this.context = context;
        this.leftListBox = left;
        this.rightListBox = right;
        this.transformer = transformer;
        // create runs last because it reads the list boxes and the context assigned above.
        create();
    }

    @Override
    @NotNull
    protected SharedWidget<?> getDelegate() {
        return grid;
    }

    private void create() {

        // resize(2, 3) gives rows 0 and 1 and columns 0 to 2: row 0 holds the label cells, row 1
        // the lists and the buttons.
        grid = context.create().composite().grid()
                .resize(2, 3)
                .setStylePrimaryName("cydevia-DualListBox");
        // This must run before setupGridStyles, which places leftColumn and rightColumn into the
        // grid; in the reverse order those fields would still be null there.
        createLeftAndRightColumnWithListBoxes();

        setupGridStyles();
        addLeftListBoxSelectionListener();
        createLeftListBoxDoubleClickHandler();
        createRightListBoxDoubleClickHandler();
        addRightListBoxSelectionListener();
    }

    private void createLeftAndRightColumnWithListBoxes() {
        leftColumn = context.create().composite().grid().resize(1, 1)
                .setStylePrimaryName("cydevia-DualListBox-LeftListBoxPanel");
        // The list box starts in row 0 of its column; addWidgetAboveLeftListBox can later push it
        // down.
        leftColumn.getCell(0, 0).setVerticalAlignment().top().setWidget(leftListBox);

        rightColumn = context.create().composite().grid().resize(1, 1)
                .setStylePrimaryName("cydevia-DualListBox-RightListBoxPanel");
        rightColumn.getCell(0, 0).setVerticalAlignment().top().setWidget(rightListBox);
    }

    private void setupGridStyles() {
        // Row 1 holds the content, while row 0 is kept for labels reached through
        // getLeftColumnTopCell and getRightColumnTopCell.
        grid.getCell(1, 0).setVerticalAlignment().top()
                .setWidget(leftColumn)
                .setStylePrimaryName("cydevia-DualListBox-Grid-LeftColumn");

        // createMiddlePanel also creates both buttons and stores them in their fields.
        grid.getCell(1, 1).setVerticalAlignment().top()
                .setWidget(createMiddlePanel());

        grid.getCell(1, 2).setVerticalAlignment().top()
                .setWidget(rightColumn)
                .setStylePrimaryName("cydevia-DualListBox-Grid-LeftColumn");

        getLeftColumnTopCell().setStylePrimaryName("cydevia-DualListBox-ListBox-Label");
        getRightColumnTopCell().setStylePrimaryName("cydevia-DualListBox-ListBox-Label");
    }

    private void createRightListBoxDoubleClickHandler() {
        rightListBox.addItemDoubleClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // Takes the same path as the button, so the enabled check and the transformer's
                // veto apply to double-clicks too.
                moveSelectedRightToLeft();
            }
        });
    }

    private void createLeftListBoxDoubleClickHandler() {
        leftListBox.addItemDoubleClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                moveSelectedLeftToRight();
            }
        });
    }

    private void addLeftListBoxSelectionListener() {
        leftListBox.addSelectionListener(new SharedListBox.SelectionListener() {
            @Override
            public void selectionChanged() {
                // Skipped while the other listener is clearing this list; otherwise this listener
                // would clear that list in turn.
                if (!changeByMe) {
                    try {
                        changeByMe = true;
                        rightListBox.setSelectedItem(null);
                    } finally {
                        changeByMe = false;
                    }
                }
            }
        });
    }

    private void addRightListBoxSelectionListener() {
        rightListBox.addSelectionListener(new SharedListBox.SelectionListener() {
            @Override
            public void selectionChanged() {
                // Mirrors the left listener: a selection on the right clears the left selection,
                // behind the same guard.
                if (!changeByMe) {
                    try {
                        changeByMe = true;
                        leftListBox.setSelectedItem(null);
                    } finally {
                        changeByMe = false;
                    }
                }
            }
        });
    }

    @NotNull
    private SharedPanel createMiddlePanel() {
        // The buttons stack vertically, with the left-to-right button above the right-to-left one.
        return context.create().composite()
                .verticalPanel()
                .setStylePrimaryName("cydevia-DualListBox-AddRemoveButtonsPanel")
                .add(createLeftToRightButton())
                .add(createRightToLeftButton());
    }

    @NotNull
    private SharedButton createLeftToRightButton() {
        leftToRightButton = context.create().button().plain()
                .setStylePrimaryName("cydevia-DualListBox-ButtonAddRemove")
                .setLabel(context.localization().getString("dualListBox.button.addColumn"))
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        moveSelectedLeftToRight();
                    }
                });
        return leftToRightButton;
    }

    private void moveSelectedLeftToRight() {
        if (!enabled) {
            return;
        }
        L selectedItem = leftListBox.getSelectedItem();
        if (selectedItem != null) {
            // The item leaves the left list before the transformer runs, and the right list
            // receives the transformed item rather than the original; with
            // NoOpListBoxItemTransformer they are the same object.
            leftListBox.removeItem(selectedItem);
            R rightItem = transformer.leftToRight(selectedItem);
            rightListBox.addItem(rightItem);
            // Focus and selection follow the moved item, so the other button can move it straight
            // back without the user selecting it again.
            rightListBox.setFocus(true);
            rightListBox.setSelectedItem(rightItem);
        }
    }

    @NotNull
    private SharedButton createRightToLeftButton() {
        rightToLeftButton = context.create().button().plain()
                .setStylePrimaryName("cydevia-DualListBox-ButtonAddRemove")
                .setLabel(context.localization().getString("dualListBox.button.removeColumn"))
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        moveSelectedRightToLeft();
                    }
                });
        return rightToLeftButton;
    }

    private void moveSelectedRightToLeft() {
        if (!enabled) {
            return;
        }
        R selectedItem = rightListBox.getSelectedItem();
        // Unlike the other direction, the transformer may refuse here; a refused item stays
        // selected on the right and nothing changes.
        if (selectedItem != null && transformer.canBeMovedFromRightToLeft(selectedItem)) {
            rightListBox.removeItem(selectedItem);
            L leftItem = transformer.rightToLeft(selectedItem);
            leftListBox.addItem(leftItem);
            leftListBox.setFocus(true);
            leftListBox.setSelectedItem(leftItem);
        }
    }

    /**
     * To StyleExtend top cell in left column use
     * .setStylePrimaryName("cydevia-DualListBox-ListBox-Label") or appropriate style for label
     * */
    public SharedGridCell getLeftColumnTopCell() {
        return grid.getCell(0, 0);
    }

    public SharedGridCell addWidgetToLeftColumnBottom(SharedWidget<?> widget) {
        // Inserting at the current row count appends a row below the existing ones, and the
        // returned index picks its cell. For example, with only the list box row the count is 1,
        // so the widget lands in row 1.
        int row = leftColumn.insertRow(leftColumn.getRowCount());
        return leftColumn.getCell(row, 0).setWidget(widget);
    }

    /**
     * To StyleExtend top(label row) cell in right column use
     * .setStylePrimaryName("cydevia-DualListBox-ListBox-Label") or appropriate style
     * */
    public SharedGridCell getRightColumnTopCell() {
        // Cell (0, 2) sits above the right column, mirroring cell (0, 0) on the left.
        return grid.getCell(0, 2);
    }

    public SharedGridCell addWitgetToRightColumnBottom(SharedWidget<?> widget) {
        // The same append as addWidgetToLeftColumnBottom, applied to the right column.
        int row = rightColumn.insertRow(rightColumn.getRowCount());
        return rightColumn.getCell(row, 0).setWidget(widget);
    }

    public SharedGridCell addWidgetAboveLeftListBox(SharedWidget<?> widget) {
        // Inserting at row 0 pushes the list box and any earlier rows down, so repeated calls
        // stack the newest widget on top.
        leftColumn.insertRow(0);
        return leftColumn.getCell(0, 0).setWidget(widget);
    }

    @NotNull
    @Override
    public SharedDualListBox<L, R> setEnabled(boolean enabled) {
        // The flag covers moves started by double-click; the button states cover clicks.
        this.enabled = enabled;
        leftToRightButton.setEnabled(enabled);
        rightToLeftButton.setEnabled(enabled);
        return this;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

}
