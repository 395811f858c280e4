/*
 * On an editable page, passes DOM modification events to the model's changes detector. On a
 * read-only page, a mutation on a text node is undone instead: its old value is captured now and
 * written back later through scheduleDeferred. DOM event handling on the rich text area is
 * switched off during the write, so the restore is not handled as a fresh change.
 */
package com.cydevia.alm.shared.rt.events.parts;

import com.cydevia.alm.shared.dle.DleContentModel;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.widget.SharedMutationEvent;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommonPartDOMModifiedHandler<C extends CommonEventContextWithParts> extends CommonPartEventHandler<C> {

    public CommonPartDOMModifiedHandler(@NotNull CommonModel<C> model) {
        super(model, false);
    }

    @Override
    protected void handle(@NotNull final AbstractEvent<C> event) {
        if (!getModel().isPageEditable()) {
            preventContextDeleteFF(event);
            return;
        }
        getModel().getChangesDetector().detectChangeFromBrowserEvent(event);
    }

    private void preventContextDeleteFF(@NotNull final AbstractEvent<C> event) {
        SharedMutationEvent mutationEvent = event.getBasicEvent().transformToMutationEvent();
        // Events that don't convert to a mutation event, or whose target is not text, are left as
        // they are.
        if (mutationEvent != null) {
            final String prevValue = mutationEvent.getOldValue();
            final HtmlNode target = event.getTarget();
            if (target != null && target.isText()) {
                event.getEventContext().getUiContext().browserProxy().scheduleDeferred(new Runnable() {

                    @Override
                    public void run() {
                        restoreValue(prevValue, target);
                    }
                });
            }
        }
    }

    private void restoreValue(@Nullable String prevValue, @NotNull HtmlNode target) {
        // Assumes the content model is a DleContentModel; any other type fails the cast.
        SharedRichTextArea area = ((DleContentModel) getModel().getContentModel()).getArea();
        area.getHandlers().ignoreDomEvents(true);
        // The finally block turns DOM event handling back on even if setData throws. A null old
        // value writes nothing.
        try {
            if (prevValue != null) {
                target.asText().setData(prevValue);
            }
        } finally {
            area.getHandlers().ignoreDomEvents(false);
        }
    }

}
