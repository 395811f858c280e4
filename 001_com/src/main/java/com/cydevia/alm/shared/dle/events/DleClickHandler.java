/*
 * Handles clicks in the document editor by first forwarding link clicks (except inside wiki blocks
 * and TOC parts), then trying field containers, work item icon containers and, on IE8, the test
 * step separator, each of which moves the cursor and ends handling. Otherwise comment markers go
 * to the sidebar and TOC links navigate, after which the click always reaches the type icon
 * handler, the context actions manager and the decoration model. The static start and end helpers
 * accept any context with parts, so other handlers can reuse them.
 */
package com.cydevia.alm.shared.dle.events;

import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.WorkItemOrHeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemLayouterWithTestStepsDelegate;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.TypeIconContextHandler;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.events.parts.CommonPartEventHandler;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCommentMarker;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.impl.fields.FieldsAtStart;
import com.cydevia.alm.shared.rt.parts.impl.fields.WorkItemIconContainer;
import com.cydevia.alm.shared.rt.parts.impl.readonly.WikiBlockPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.CommonTocPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.DleTocPart;
import com.cydevia.alm.shared.rte.events.RteClickHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleClickHandler extends CommonPartEventHandler<DleEventContext> {

    /**
     * Receives every click that is not ended early by a field container, icon container or test
     * step separator.
     */
    @NotNull
    private final TypeIconContextHandler typeIconAction;

    public DleClickHandler(@NotNull final DleModel model, @NotNull final TypeIconContextHandler typeIconAction) {
        super(model, true);
        this.typeIconAction = typeIconAction;
    }

    @NotNull
    @Override
    protected DleModel getModel() {
        // The cast holds because the constructor only accepts a DleModel.
        return (DleModel) super.getModel();
    }

    @Override
    protected void handle(@NotNull final AbstractEvent<DleEventContext> event) {
        final HtmlNode target = event.getTarget();
        final DleEventContext eventContext = event.getEventContext();

        // A null part is not an instance of either excluded type, so link handling still runs for
        // it.
        final DlePart part = eventContext.getParts().getPartFor(target);

        if (!(part instanceof WikiBlockPart) && !(part instanceof DleTocPart)) {
            // don't handle links in wiki block
            // don't handle links within toc part, as we ourselves will open the link in #handleClickOnTarget
            RteClickHandler.handleClickOnLinks(event.getBasicEvent(), target, eventContext.getUiContext());
        }

        // Checked before the null target test; the ancestor walk returns false at once for a null
        // target.
        if (handleClickOnFieldsContainers(eventContext, target)) {
            return;
        }

        // With a null target only the trailing handlers below run.
        if (target != null) {
            if (WorkItemIconContainer.isIconContainer(target)) {
                handleClickOnStart(eventContext, target);
                return;
            }

            // Clicks on the test step separator are treated as clicks on the part start only in
            // IE8.
            if (eventContext.getUiContext().browserType().isIE8() && isInsideTestStepSeparator(target)) {
                handleClickOnStart(eventContext, target);
                return;
            }

            handleClickOnTarget(event, target);
        }

        typeIconAction.handle(event);
        getModel().getContentModel().getContextActionsManager().handleClick(event);
        getModel().getDecorationModel().handleClick(event);

        if(TypeIconContextHandler.isContextIcon(event.getTarget())) {
            //prevent old selection from being restored
            eventContext.doNotPropagateChangedSelection();
        }
    }

    /**
     * TOC links were skipped by the link handling above, so navigation happens only here;
     * preventDefault stops the browser from also following the link.
     */
    private void handleClickOnTarget(@NotNull final AbstractEvent<DleEventContext> event, @NotNull final HtmlNode target) {
        if (RichTextCommentMarker.is(target)) {
            getModel().getSidebarModel().handleClickOnCommentMarker(target, event.getEventContext());
        } else if (CommonTocPart.isTocLink(target)) {
            DleTocPart.navigate(getModel(), target);
            event.getBasicEvent().preventDefault();
        }
    }

    /**
     * Walks from the target up through its parents, so a click on any nested node inside a
     * container counts; on each node the start check is made before the end check, and the nearest
     * matching ancestor wins.
     */
    private boolean handleClickOnFieldsContainers(@NotNull final DleEventContext context, @Nullable HtmlNode target) {
        for (; target != null; target = target.getParent()) {
            if (FieldsAtStart.is(target)) {
                handleClickOnStart(context, target);
                return true;
            } else if ("cydevia_editor_fields_container_end".equals(target.getId())) { //NON-NLS
                handleClickOnEnd(context, target);
                return true;
            }
        }
        return false;
    }

    /**
     * Parts that are not work items or headings, including a null part, are ignored and the cursor
     * stays where it is.
     */
    static void handleClickOnEnd(@NotNull final CommonEventContextWithParts context, @NotNull final HtmlNode target) {
        final CommonRichTextPart part = context.getParts().getPartFor(target);
        if (part instanceof WorkItemOrHeadingPart) {
            ((WorkItemOrHeadingPart) part).getSelectionHelper().moveCursor(context).toEnd();
        }
    }

    public static void handleClickOnStart(@NotNull final CommonEventContextWithParts context, @NotNull final HtmlNode target) {
        final CommonRichTextPart part = context.getParts().getPartFor(target);
        if (part instanceof WorkItemOrHeadingPart) {
            ((WorkItemOrHeadingPart) part).getSelectionHelper().moveCursor(context).toStart();
        }
    }

    /**
     * True only when findAncestor matches the test steps separator selector; a null target gives
     * false.
     */
    public static boolean isInsideTestStepSeparator(@Nullable final HtmlNode target) {
        if (target != null && target.findAncestor(WorkItemLayouterWithTestStepsDelegate.TESTSTEPS_SEPARATOR_SELECTOR) != null) {
            return true;
        }
        return false;
    }
}
