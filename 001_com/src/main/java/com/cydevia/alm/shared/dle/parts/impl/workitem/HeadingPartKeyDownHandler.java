/*
 * Handles key-down events for a heading part on top of the shared base handler. A normal Enter
 * splits the heading at the current selection by running a split command on the command stack.
 * Delete and Backspace are limited to the heading's content range, so they work only on its text.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.commands.CommandStackFacade;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.impl.PartKeyDownHandlerBase;
import com.cydevia.alm.shared.rt.parts.impl.commands.SplitSimplePartCommand;
import com.cydevia.alm.shared.widget.SharedEvent;

import org.jetbrains.annotations.NotNull;

public class HeadingPartKeyDownHandler extends PartKeyDownHandlerBase {

    @NotNull
    private final HeadingPart part;

    public HeadingPartKeyDownHandler(@NotNull SharedEvent event, HtmlRange selectedRange, @NotNull HeadingPart part, @NotNull CommandStackFacade commandStack) {
        super(event, selectedRange, part, commandStack);
        this.part = part;
    }

    @Override
    protected void handleNormalEnter() {
        // The content range is shrunk to its content before it is handed to the split command
        // together with the selection.
        final HtmlRange contentRange = part.getContentRange().shrinkBoundariesToContent(true, false);

        commandStack.executeCommand(new SplitSimplePartCommand(part, selectedRange, contentRange));
    }

    @Override
    @NotNull
    public ReadOnlyStrictList<HtmlRange> getRangesForDeleteOrBackspace() {
        // A single range, so Delete and Backspace never reach past the heading's content.
        return new ImmutableStrictList<HtmlRange>(part.getContentRange());
    }

}
