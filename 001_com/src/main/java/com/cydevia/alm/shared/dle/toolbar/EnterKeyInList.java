/*
 * Outdents a list item through ListOutdentAction, in two forms. One is a DLE command that declares
 * the changed, removed and created parts to a transaction. The other is an RTE command that just
 * runs the outdent and returns the new selection. Both start from a caret built inside the list
 * item's content.
 */
package com.cydevia.alm.shared.dle.toolbar;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.list.ListContinueNumberingHelper;
import com.cydevia.alm.shared.rt.actions.list.ListOutdentAction;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.impl.ListPart;
import com.cydevia.alm.shared.rte.RteCommand;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnterKeyInList {

    /**
     * prepare must run before execute: it registers the parts the outdent will change or remove,
     * and it always returns true.
     */
    private static class DleCommandImpl implements CommonCommand {
        private ListOutdentAction impl;

        public DleCommandImpl(@NotNull EditablePart part, @NotNull HtmlElement listItem) {
            this.impl = new ListOutdentAction(part, createSelectionForOutdent(listItem));
        }

        @Override
        public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
            for (CommonRichTextPart richTextPart : impl.getPartsForChange()) {
                transaction.partForChange(richTextPart);
            }
            for (CommonRichTextPart richTextPart : impl.getPartsForRemove(transaction.getEventContext())) {
                transaction.partForRemove(richTextPart);
            }
            return true;
        }

        @Override
        public void execute(@NotNull CommonCommandTransaction transaction) {
            this.impl.execute(true);
            HtmlRange rangeForSelection = impl.getRangeForSelection();
            if (rangeForSelection != null) {
                transaction.getEventContext().setHtmlRange(rangeForSelection);
            }

            // first only turns false at the first created part that is not a list. Every list
            // before that part supplies the numbering, and each list after it continues that
            // numbering. For created parts list A, a paragraph, then list B: A sets the numbering,
            // the paragraph flips first, and B gets the continue class plus A's numbering class.
            boolean first = true;
            String newNumbering = null;
            for (CommonRichTextPart richTextPart : impl.getCreatedParts(transaction.getEventContext())) {
                if (first && richTextPart instanceof ListPart) {
                    ListPart list = (ListPart) richTextPart;
                    newNumbering = ListContinueNumberingHelper.getNumberingAndRegisterIfNeeded(list.getElement(), transaction.getEventContext());
                } else if (!first && richTextPart instanceof ListPart) {
                    ListPart list = (ListPart) richTextPart;
                    list.getElement().addClass("continue");
                    // A null numbering, such as when no list came before the first non-list part,
                    // leaves only the continue class.
                    if (newNumbering != null) {
                        list.getElement().addClass(newNumbering);
                    }
                } else {
                    first = false;
                }
                // Every created part is reported, whichever branch it took.
                transaction.partCreated(richTextPart);
            }
        }
    }

    public static CommonCommand getDleCommand(@NotNull EditablePart part, @NotNull HtmlElement listItem) {
        return new DleCommandImpl(part, listItem);
    }

    public static RteCommand getRteCommand(@NotNull final HtmlElement listItem) {
        return new RteCommand() {
            @Override
            @Nullable
            public HtmlRange execute() {
                // The RTE path has no editable part, so the action is built with null, and its
                // selection range is returned to the caller.
                ListOutdentAction impl = new ListOutdentAction(null, createSelectionForOutdent(listItem));
                impl.execute(true);
                return impl.getRangeForSelection();
            }
        };
    }

    @NotNull
    private static HtmlRange createSelectionForOutdent(@NotNull HtmlElement listItem) {
        // The range covers the item's contents, is shrunk to its content boundaries, and is then
        // collapsed to a single point.
        return HtmlRange.createForNodeContents(listItem).shrinkBoundariesToContent(true, true).collapse(true);
    }
}
