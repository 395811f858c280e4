/*
 * Key handling for simple paragraph parts. Plain Enter splits the part at the selection,
 * Shift+Enter inserts a line break, and Backspace at the start merges into the previous editable
 * part or deletes an empty part. Every change runs through the command stack.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.commands.CommandStackFacade;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.SimplePart;
import com.cydevia.alm.shared.rt.parts.impl.commands.DeleteNotWorkItemPart;
import com.cydevia.alm.shared.rt.parts.impl.commands.MergeEditableAndSimplePartCommand;
import com.cydevia.alm.shared.rt.parts.impl.commands.SplitSimplePartCommand;
import com.cydevia.alm.shared.widget.SharedEvent;

import org.jetbrains.annotations.NotNull;

public class ParagraphPartKeyDownHandler extends PartKeyDownHandlerBase {
    @NotNull
    private final SimplePart part;

    public ParagraphPartKeyDownHandler(@NotNull SharedEvent event, @NotNull HtmlRange selectedRange, @NotNull SimplePart part, @NotNull CommandStackFacade commandStack) {
        super(event, selectedRange, part, commandStack);
        this.part = part;
    }

    @Override
    protected void handleNormalEnter() {
        commandStack.executeCommand(new SplitSimplePartCommand(part, selectedRange, part.getContentRange()));
    }

    @Override
    protected void handleShiftEnter() {
        insertNewLine();
    }

    @Override
    protected void handleBackspaceAtStart() {
        final CommonRichTextPart previousPart = part.getPreviousPart();
        // Merges only into an editable EditablePart. Otherwise an empty part is deleted, and in
        // every remaining case nothing happens, although the base handleBackspace still reports
        // the key as handled.
        if (previousPart instanceof EditablePart && previousPart.isEditable()) {
            commandStack.executeCommand(new MergeEditableAndSimplePartCommand((EditablePart) previousPart, part));
        } else if (isEmptyNormalTextPart()) {
            commandStack.executeCommand(new DeleteNotWorkItemPart(part));
        }
    }

    @NotNull
    @Override
    public ReadOnlyStrictList<HtmlRange> getRangesForDeleteOrBackspace() {
        // Always the whole content range of the part, whatever the selection.
        return new ImmutableStrictList<HtmlRange>(part.getContentRange());
    }

}
