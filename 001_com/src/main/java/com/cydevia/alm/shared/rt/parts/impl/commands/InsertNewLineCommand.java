/*
 * Inserts a line break at a selected range and moves the cursor next to it. The command marks its
 * part for change, runs Simple on the range, resets the part and sets the returned range as the
 * selection. Simple can also be used on its own, as DeleteNodeCommand does, and exposes the
 * created break afterwards through getBr.
 */
package com.cydevia.alm.shared.rt.parts.impl.commands;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rte.RteCommand;
import com.cydevia.alm.shared.util.HtmlUtils;

import org.jetbrains.annotations.NotNull;

public class InsertNewLineCommand implements CommonCommand {
    @NotNull
    private final HtmlRange selectedRange;
    @NotNull
    private final EditablePart part;
    /**
     * Passed through Simple to HtmlUtils.fixCursorPosition along with the break. It is false
     * unless the three-argument constructor sets it.
     */
    private boolean before = false;

    public InsertNewLineCommand(@NotNull final HtmlRange selectedRange, @NotNull final EditablePart part) {
        this.selectedRange = selectedRange;
        this.part = part;
    }

    public InsertNewLineCommand(final boolean before, @NotNull final HtmlRange htmlRange, @NotNull final EditablePart part) {
        this(htmlRange, part);
        this.before = before;
    }


    @Override
    public boolean prepare(@NotNull final CommonPrepareCommandTransaction transaction) {
        transaction.partForChange(part);
        return true;
    }

    @Override
    public void execute(@NotNull final CommonCommandTransaction transaction) {
        final HtmlRange newRange = executeImpl();
        // The part is reset after its DOM has changed and before the new selection is set.
        part.reset();
        transaction.getEventContext().setHtmlRange(newRange);
    }
    
    @NotNull
    private HtmlRange executeImpl() {
        return new Simple(selectedRange, before).execute();
    }
    
    public static class Simple implements RteCommand {
        @NotNull
        private final HtmlRange selectedRange;
        /**
         * Null until execute runs; after that, the break element that was inserted.
         */
        private HtmlElement br;
        private boolean before = false;
        
        public Simple(@NotNull final HtmlRange selectedRange) {
            this.selectedRange = selectedRange;
        }

        public Simple(@NotNull final HtmlRange selectedRange, final boolean before) {
            this.selectedRange = selectedRange;
            this.before = before;
        }

        @Override
        @NotNull
        public HtmlRange execute() {
            br = selectedRange.getStart().getContainer().createNewElement().br();
            // A collapsed range receives the break directly. Otherwise deleteContents empties the
            // range first and the break goes into the range that call returns, so the selected
            // content is replaced by the break.
            if (selectedRange.isCollapsed()) {
                selectedRange.execute().insertNode(br);
            } else {
                final HtmlRange range = selectedRange.execute().deleteContents();
                range.execute().insertNode(br);
            }
            return HtmlUtils.fixCursorPosition(br, before).toRange();
        }
        public HtmlElement getBr() {
            return br;
        }
    }


}
