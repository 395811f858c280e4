/*
 * Handles key down events in the rich page editor around the shared part key handling. Platform
 * Ctrl shortcuts first try to act on the widget whose parameters are open in the sidebar. In
 * Firefox, Ctrl+A is replaced by a selection of the selected part's column container. All other
 * keys go to the base handler. Every path except a resolved widget bookmark closes the widget
 * parameters sidebar afterwards.
 */
package com.cydevia.alm.shared.rpe.events;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetBookmark;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetPart;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.events.parts.CommonPartKeyDownHandler;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.ReadOnlyPart;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.RichTextSelectionInsidePart;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideReadOnlyPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;

import org.jetbrains.annotations.NotNull;

public class RpeKeyDownHandler extends CommonPartKeyDownHandler<RpeEventContext> {
    public RpeKeyDownHandler(@NotNull RpeModel model) {
        super(model);
    }

    @Override
    protected void handleImpl(@NotNull AbstractEvent<RpeEventContext> event) {
        RpeEventContext context = event.getEventContext();
        SharedEvent basicEvent = event.getBasicEvent();
        int code = basicEvent.getKeyCode();

        // If the sidebar still points at a live widget, any Ctrl-only key, Ctrl+A included,
        // selects that widget and returns without calling the base handler or closing the sidebar.
        if (basicEvent.metaKeys().isPlatformCtrlOnly()) {
            if (handleCtrlInWidget(event.getEventContext())) {
                return;
            }

            CommonSelectionWithParts selection = context.getSelection();
            // When the selection lies inside a read-only widget part, Ctrl keys only close the
            // sidebar and skip the base handler.
            if (selection instanceof SelectionInsideReadOnlyPart) {
                ReadOnlyPart part = ((SelectionInsideReadOnlyPart) selection).getPart();
                if (part instanceof RpeWidgetPart) {
                    closeWidgetParameters();
                    return;
                }
            }
        }

        // Key code 65 is the A key; in Firefox only, the browser's select-all is prevented and
        // handleCtrlA is used instead.
        if (context.getUiContext().browserType().isFF() && basicEvent.metaKeys().isPlatformCtrlOnly() && code == 65) {
            basicEvent.preventDefault();
            basicEvent.stopPropagation();

            handleCtrlA(context);

            closeWidgetParameters();
            return;
        }

        super.handleImpl(event);
        closeWidgetParameters();
    }

    private void closeWidgetParameters() {
        RpeModel rpeModel = (RpeModel) getModel();
        rpeModel.getSidebarModel().getWidgetParametersSidebar().close();
    }

    /**
     * Returns true only when the sidebar holds a bookmark that still resolves to a delegate in
     * this context, after selecting that widget's whole element; a missing bookmark or one that
     * resolves to null gives false.
     */
    private boolean handleCtrlInWidget(@NotNull RpeEventContext eventContext) {
        RpeModel model = (RpeModel) getModel();
        RpeWidgetBookmark bookmark = model.getSidebarModel().getWidgetParametersSidebar().getDelegateBookmark();
        if (bookmark != null) {
            RpeWidgetElementDelegate delegate = bookmark.get(eventContext);
            if (delegate != null) {
                eventContext.setHtmlRange(HtmlRange.createForNode(delegate.getElement()));
                return true;
            }
        }

        return false;
    }

    /**
     * Takes the part from a selection inside one part, or the start part of a selection across
     * parts, and selects all contents of that part's parent element; any other selection type
     * leaves the range unchanged.
     */
    private void handleCtrlA(@NotNull RpeEventContext context) {
        CommonSelectionWithParts selection = context.getSelection();
        CommonRichTextPart part = null;
        if (selection instanceof RichTextSelectionInsidePart) {
            part = ((SelectionInsideEditablePart) selection).getPart();
        } else if (selection instanceof SelectionOfParts) {
            part = ((SelectionOfParts) selection).getStartPart();
        }

        if (part != null) {
            HtmlElement columnContainer = ObjectUtils.notNull(part.getElement().getParent());
            context.setHtmlRange(HtmlRange.createForNodeContents(columnContainer));
        }
    }
}
