/*
 * Moves the boundary between a column and the one after it. The referenced column grows by a
 * percentage and the next column shrinks by the same amount, so the pair's combined width stays
 * the same. Both old widths are captured on every execute, so undo can restore them exactly. Redo
 * re-reads the current widths and applies the difference again.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

class ChangeColumnWidthCommand implements CommonUndoableCommand<RpeEventContext> {

    @NotNull
    private final RpeColumnLayoutColumn.Reference reference;

    /**
     * A signed amount in percent. For example, widths of 60 and 40 with a diff of 10 become 70 and
     * 30, and with -10 they become 50 and 50.
     */
    private final double diffInPercent;

    private double oldWidth;

    private double nextColumnOldWidth;

    ChangeColumnWidthCommand(@NotNull final RpeEventContext context, @NotNull final RpeColumnLayoutColumn.Reference reference, final double diffInPercent) {
        this.reference = reference;
        this.diffInPercent = diffInPercent;

        this.execute(context);
    }

    private void execute(@NotNull final RpeEventContext context) {
        RpeColumnLayout layout = context.getLayout();
        RpeColumnLayoutColumn column = this.reference.get(layout);
        // Needs a column after the referenced one, because the width is traded with that
        // neighbour. The last column in a row has no such neighbour.
        RpeColumnLayoutColumn nextColumn = ObjectUtils.notNull(this.reference.getNext(layout));

        // Both widths are read before either is changed, so undo has the values from before this
        // execute.
        this.oldWidth = column.getWidth();
        this.nextColumnOldWidth = nextColumn.getWidth();
        column.setWidth(this.oldWidth + this.diffInPercent, context);
        nextColumn.setWidth(this.nextColumnOldWidth - this.diffInPercent, context);
    }

    @Override
    public void undo(@NotNull final RpeEventContext context) {
        RpeColumnLayout layout = context.getLayout();
        this.reference.get(layout).setWidth(this.oldWidth, context);
        this.reference.getNext(layout).setWidth(this.nextColumnOldWidth, context);
    }

    @Override
    public void redo(@NotNull final RpeEventContext context) {
        this.execute(context);
    }

}
