/*
 * Handles clicks in the rich page editor by looking up the layout part under the target. Clicks on
 * a widget part run its toolbar actions and then either select the whole widget or open its
 * parameters in the sidebar. Clicks inside an inline widget within an editable part open that
 * widget's parameters. Every other click goes through link handling and the shared click handlers,
 * and then closes the parameters sidebar.
 */
package com.cydevia.alm.shared.rpe.events;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rpe.RpeContentModel;
import com.cydevia.alm.shared.rpe.RpeEditEventHandlers;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.elements.RichTextInlineWidgetElement;
import com.cydevia.alm.shared.rpe.parts.RpePart;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetPart;
import com.cydevia.alm.shared.rpe.sidebar.RpeSidebarModel;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rte.events.RteClickHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichPageEditClickHandler extends RichPageEventHandler {
    @NotNull
    private final RpeEditEventHandlers handlers;
    @NotNull
    private final WidgetPartToolbarHandler widgetPartToolbarHandler;
    @NotNull
    private final RpeSidebarModel sidebarModel;

    public RichPageEditClickHandler(@NotNull RpeContentModel model, @NotNull RpeEditEventHandlers handlers,
            @NotNull WidgetPartToolbarHandler widgetPartToolbarHandler) {

        // true is passed on as the base class's updateToolbarAtEnd flag for the context runner.
        super(model.getRpeModel(), true);
        this.handlers = handlers;
        this.widgetPartToolbarHandler = widgetPartToolbarHandler;
        this.sidebarModel = model.getRpeModel().getSidebarModel();
    }

    @Override
    protected void handle(@NotNull RichPageEditEvent event) {
        HtmlNode target = event.getTarget();
        RpeEventContext eventContext = event.getEventContext();

        RpePart part = eventContext.getLayout().getPartFor(target);
        if (part instanceof RpeWidgetPart) {
            widgetPartToolbarHandler.handleWidgetPartActions((RpeWidgetPart) part, event);

            // If there is no range, only a caret, or a range lying within the widget's element,
            // the selection is replaced by the widget's own selection range; only a range reaching
            // beyond the widget opens its parameters instead.
            HtmlRange range = eventContext.getSelection().getRange();
            if (range == null || range.isCollapsed()
                    || range.analyze().containsNodeContents(part.getElement(), false)) {

                eventContext.setHtmlRange(((RpeWidgetPart) part).createSelectionRange(null));
            } else {
                if (!range.isCollapsed()) {
                    sidebarModel.showWidgetParameters(((RpeWidgetPart) part).getDelegate(), false);
                }
            }
        } else {
            // Any click outside a widget part hides the widget toolbar menu first.
            widgetPartToolbarHandler.hideMenu();

            if (target != null && part instanceof EditablePart) {

                // With nested inline widgets the outermost one is chosen. Returning here skips
                // link handling, the shared click handler and the sidebar close, so the parameters
                // that were just opened stay visible.
                HtmlElement element = findTheRootParentInlineWidget(target);
                if (element != null) {
                    sidebarModel.showWidgetParameters(new RpeWidgetElementDelegate(element, true), false);
                    return;
                }
            }

            RteClickHandler.handleClickOnLinks(event.getBasicEvent(), target, eventContext.getUiContext());
            handlers.handleClick(event);
            sidebarModel.getWidgetParametersSidebar().close();
        }
    }

    /**
     * Walks from node up through each ancestor and overwrites the result with every inline widget
     * span it meets, so the match nearest the root wins. For widget A containing widget B
     * containing the clicked text, A is returned; null is returned when no node on the path
     * matches.
     */
    @Nullable
    private HtmlElement findTheRootParentInlineWidget(@NotNull HtmlNode node) {

        HtmlElement result = null;
        if (RichTextInlineWidgetElement.is(node)) {
            result = ((HtmlElement) node);
        }
        HtmlElement parent = node.getParent();
        while (parent != null) {
            if (RichTextInlineWidgetElement.is(parent)) {
                result = parent;
            }
            parent = parent.getParent();
        }
        return result;
    }
}
