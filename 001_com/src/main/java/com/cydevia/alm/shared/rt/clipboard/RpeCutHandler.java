/*
 * Cut handling for the RPE editor: after the common cut processor's processBefore, the container
 * gets the same column-based width as a copy, through RpeCopyHandler's static helper.
 */
package com.cydevia.alm.shared.rt.clipboard;

import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;

import org.jetbrains.annotations.NotNull;

public class RpeCutHandler extends CommonCutHandler<RpeEventContext> {

    public RpeCutHandler(@NotNull RpeModel model,
            @NotNull RichTextClipboardHandlerHelper helper,
            @NotNull SharedRichTextArea area) {
        super(model, helper, area);
    }

    @Override
    @NotNull
    protected ClipboardEventProcessor createProcessor(@NotNull RpeEventContext eventContext) {
        return new CommonCutEventProcessor<RpeEventContext>(area, eventContext) {
            @Override
            public boolean processBefore() {
                // Sizing follows the common setup, which provides clipboardContainer.
                boolean result = super.processBefore();
                RpeCopyHandler.setClipboardContainerWidth(clipboardContainer, eventContext);
                return result;
            }
        };
    }
}
