/*
 * On mouse up in an editable page, passes the event to the context actions manager. Then, if the
 * target is a type context icon or lies inside a work-item icon container, it stops the changed
 * selection from being propagated. A read-only page returns before either step, and the handler is
 * built with toolbar updates switched on.
 */
package com.cydevia.alm.shared.rt.events.parts;

import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.TypeIconContextHandler;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.impl.fields.WorkItemIconContainer;

import org.jetbrains.annotations.NotNull;

public class CommonPartMouseUpHandler<C extends CommonEventContextWithParts> extends CommonPartEventHandler<C> {

    public CommonPartMouseUpHandler(@NotNull CommonModel<C> model) {
        super(model, /*toUpdateToolbar*/ true);
    }

    @Override
    protected void handle(@NotNull AbstractEvent<C> event) {
        if (!getModel().isPageEditable()) {
            return;
        }
        // The manager is called before the icon check, so it also receives clicks on icons.
        getModel().getContextActionsManager().handleMouseUp(event);
        final HtmlNode target = event.getTarget();
        if (target != null) {
            if (TypeIconContextHandler.isContextIcon(target) || isInsideIconContainer(target)) {
                event.getEventContext().doNotPropagateChangedSelection();
            }
        }
    }

    /**
     * True when findAncestor, starting from node, finds a match for the work-item icon container
     * selector.
     */
    private boolean isInsideIconContainer(@NotNull HtmlNode node) {
        if (node.findAncestor(WorkItemIconContainer.ICON_CONTAINER_SELECTOR) != null) {
            return true;
        }
        return false;
    }
}
