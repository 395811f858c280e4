/*
 * Handles a select event on the editor. On a page that isn't editable, only the default action is
 * cancelled. Otherwise the target is checked in order. A work item icon container, or a test step
 * separator on IE8, goes to DleClickHandler.handleClickOnStart. A node inside the clipboard
 * container or a fields container has the event fully suppressed. Everything else goes to the
 * context actions manager. In both of the last two cases the changed selection is not propagated.
 */
package com.cydevia.alm.shared.rt.events.parts;

import com.cydevia.alm.shared.dle.events.DleClickHandler;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorId;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.impl.fields.FieldsAtStart;
import com.cydevia.alm.shared.rt.parts.impl.fields.WorkItemIconContainer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommonPartControlSelectHandler<C extends CommonEventContextWithParts> extends
        CommonPartEventHandler<C> {

    public CommonPartControlSelectHandler(@NotNull CommonModel<C> model) {
        // No toolbar update is requested after the event.
        super(model, false);
    }

    @Override
    protected void handle(@NotNull final AbstractEvent<C> event) {
        if (!getModel().isPageEditable()) {
            event.getBasicEvent().preventDefault();
            return;
        }
        HtmlNode target = event.getTarget();
        if (target != null) {
            if (WorkItemIconContainer.isIconContainer(target)) {
                DleClickHandler.handleClickOnStart(event.getEventContext(), target);
                return;
            }
            if (event.getEventContext().getUiContext().browserType().isIE8() && DleClickHandler.isInsideTestStepSeparator(target)) {
                DleClickHandler.handleClickOnStart(event.getEventContext(), target);
                return;
            }
            // Cancelling the default and stopping propagation means neither the browser nor later
            // handlers act on the event.
            if (isInsideClipboardContainer(target) || isInsideFieldsContainers(target)) {
                event.getEventContext().doNotPropagateChangedSelection();
                event.getBasicEvent().preventDefault();
                event.getBasicEvent().stopPropagation();
                return;
            }
        }
        event.getEventContext().doNotPropagateChangedSelection();
        getModel().getContextActionsManager().handleControlSelect(event);
    }

    private boolean isInsideClipboardContainer(@NotNull HtmlNode target) {
        HtmlNode notNull = target.findAncestor(new HtmlNodeSelectorId("cydevia-dle-clipboard-container"));
        if (notNull != null) {
            return true;
        }
        return false;
    }

    /**
     * Walks from target itself up through every parent and returns true at the first fields
     * marker; a null start gives false.
     */
    private boolean isInsideFieldsContainers(@Nullable HtmlNode target) {
        while (target != null) {
            if (FieldsAtStart.is(target)) {
                return true;
            }
            // Calling equals on the literal gives false for a node with no id.
            if ("cydevia_editor_fields_container_end".equals(target.getId())) {
                return true;
            }
            target = target.getParent();
        }
        return false;
    }
}
