/*
 * Handles DOM removal events. On an editable page, removing an element that is a direct child of
 * the body and maps to a part becomes a command marking that part for removal. Any other removal
 * goes to the changes detector. On a read-only page the event is stopped. The area's whole
 * content, as read when the event arrives, is put back later through scheduleDeferred with DOM
 * event handling switched off.
 */
package com.cydevia.alm.shared.rt.events.parts;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.dle.DleContentModel;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommonPartDOMRemovedHandler<C extends CommonEventContextWithParts> extends
        CommonPartEventHandler<C> {

    /**
     * Static, so shared by all instances. It is true while a restore is scheduled but has not yet
     * run. Example: three removal events before the deferred task runs take one snapshot and
     * schedule one restore, and the task then resets the flag.
     */
    private static boolean firefoxWorkaround = false;

    public CommonPartDOMRemovedHandler(@NotNull CommonModel<C> model) {
        super(model, false);
    }

    @Override
    protected void handle(@NotNull final AbstractEvent<C> event) {
        if (!getModel().isPageEditable()) {
            preventContextDeleteFF(event);
            return;
        }
        HtmlNode target = event.getTarget();
        if (target != null && target.isElement()) {
            HtmlElement parent = target.getParent();
            if (parent != null && parent.is().body()) {
                CommonRichTextPart part = event.getEventContext().getParts().getPartFor(target);
                if (part != null) {
                    executeCommandForRemovedPart(part);
                    return;
                }
                // if editor isn't readonly but the deleted node isn't in a
                // part, process the node as DOM modifying
            }
        }
        getModel().getChangesDetector().detectChangeFromBrowserEvent(event);
    }

    private void preventContextDeleteFF(@NotNull AbstractEvent<C> event) {
        // Propagation stops for every read-only event, including those that schedule nothing.
        event.getBasicEvent().stopPropagation();

        if (!firefoxWorkaround) {
            final String content = getArea().getContent();
            event.getEventContext().getUiContext().browserProxy().scheduleDeferred(new Runnable() {

                @Override
                public void run() {
                    restoreAreaContent(content);
                    firefoxWorkaround = false;
                }
            });
        }
        firefoxWorkaround = true;
    }

    @NotNull
    private SharedRichTextArea getArea() {
        return ((DleContentModel) getModel().getContentModel()).getArea();
    }

    private void restoreAreaContent(@Nullable String content) {
        SharedRichTextArea area = getArea();
        area.getHandlers().ignoreDomEvents(true);
        // The finally block re-enables DOM event handling even if setContent throws.
        try {
            area.setContent(content);
        } finally {
            area.getHandlers().ignoreDomEvents(false);
        }
    }

    private void executeCommandForRemovedPart(@NotNull final CommonRichTextPart part) {
        // The command's execute does nothing. Its only effect is in prepare, which marks the part
        // for removal on the transaction and returns true.
        getModel().getCommandStack().executeCommand(new CommonCommand() {

            @Override
            public void execute(@NotNull CommonCommandTransaction transaction) {
            }

            @Override
            public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
                transaction.partForRemove(part);
                return true;
            }
        });
    }
}
