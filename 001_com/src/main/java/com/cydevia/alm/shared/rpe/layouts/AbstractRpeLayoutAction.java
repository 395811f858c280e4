/*
 * Keeps paragraph ids stable when a layout command is replayed. The first time a column is seen,
 * the id of its first paragraph is recorded under the column's reference. On later runs that id is
 * written back onto the paragraph in the column at the same reference. A row inserted again on
 * redo therefore gets back the paragraph id it had the first time.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.rpe.RpeEventContext;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractRpeLayoutAction implements CommonUndoableCommand<RpeEventContext> {

    /**
     * Keyed by column reference rather than by column object, so a column recreated at the same
     * position on redo finds the id recorded for it earlier.
     */
    @NotNull
    private final StrictMap<RpeColumnLayoutColumn.Reference, String> paragraphIds = new StrictMapImpl<>();

    /**
     * A row's id is tracked through the row's first column.
     */
    public void assignSameParagraphId(@NotNull final RpeColumnLayoutRow row) {
        assignSameParagraphId(row.getFirstColumn());
    }

    public void assignSameParagraphId(@NotNull final RpeColumnLayoutColumn column) {
        RpeColumnLayoutColumn.Reference reference = column.getReference();
        String paragraphId = paragraphIds.get(reference);
        // No id recorded yet means this is the first run, so the current id is remembered instead
        // of being overwritten.
        if (paragraphId == null) {
            this.paragraphIds.put(reference, column.getFirstParagraph().getId());
        } else {
            column.getFirstParagraph().getElement().setId(paragraphId);
        }
    }

}
