/*
 * Inserts an inline widget element at a point inside a rich-text part, wraps it in zero-width
 * spaces, scrolls to it, loads the widget and shows its parameters in the sidebar. prepare finds
 * the part holding the insertion point, refuses missing, non-editable and heading parts, records
 * the part id and marks the part for change. Each instance fixes a unique-looking element id when
 * it is created, so redo can locate the same element through the part id and that element id. undo
 * only clears the changed state of the widget parameters sidebar.
 */
package com.cydevia.alm.shared.rpe.sidebar.widgets;

import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonHybridCommand;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNodeSelectorId;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.elements.RichTextInlineWidgetElement;
import com.cydevia.alm.shared.rpe.parts.RpePart;
import com.cydevia.alm.shared.rpe.parts.impl.RpeHeadingPart;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class RpeInsertInlineWidgetCommand implements CommonHybridCommand<RpeEventContext> {
    /**
     * Every inserted element id starts with this prefix.
     */
    public static final String INSERTED_WIDGET_PREFIX = "cydevia_inserted_widget_";
    
    /**
     * Used by prepare and execute; execute sets it to null once the element is inserted.
     */
    private HtmlRangePoint insertionPoint;
    @NotNull
    private final String widgetId;
    @NotNull
    private final RpeModel model;
    /**
     * Recorded in prepare and used by redo to find the part again.
     */
    private String partId;
    @NotNull
    private final String widgetElementId = new StringBuilder(INSERTED_WIDGET_PREFIX).append(new Date().getTime()).toString();

    public RpeInsertInlineWidgetCommand(@NotNull HtmlRangePoint insertionPoint, @NotNull String widgetId, @NotNull RpeModel model) {
        this.insertionPoint = insertionPoint;
        this.widgetId = widgetId;
        this.model = model;
    }

    @Override
    public boolean prepare(@NotNull CommonPrepareCommandTransaction<RpeEventContext> transaction) {
        RpePart part = transaction.getEventContext().getParts().getPartFor(insertionPoint.getContainer());
        // Returning false stops the command when the insertion point is outside any part, inside a
        // read-only part, or inside a heading.
        if (part == null || !part.isEditable() || part instanceof RpeHeadingPart) return false;
        partId = part.getId();
        transaction.partForChange(part);
        return true;
    }

    @Override
    public void execute(@NotNull CommonCommandTransaction<RpeEventContext> transaction) {
        // The new element is created from the insertion container and bound to widgetId.
        RichTextInlineWidgetElement element = RichTextInlineWidgetElement.create(insertionPoint.getContainer().createNewElement(), widgetId);
        // The loading indicator stays until the widget has been loaded by loadAndShowParameters
        // below.
        element.getDelegate().showLoadingIndicator();
        HtmlElement htmlElement = element.getHtmlNode().asElement();
        // The id must be set before insertion, because redo finds the element only through it.
        htmlElement.setId(widgetElementId);
        insertionPoint.toRange().execute().insertNode(htmlElement);
        insertionPoint = null;
        // insert2Zws is called once with true and once with false around the inserted element.
        HtmlUtils.insert2Zws(htmlElement, true);
        HtmlUtils.insert2Zws(htmlElement, false);

        RpeEventContext context = transaction.getEventContext();
        context.scrollToElement(htmlElement, false);
        loadAndShowParameters(context, element.getDelegate());
    }

    private void loadAndShowParameters(@NotNull RpeEventContext context, @NotNull RpeWidgetElementDelegate delegate) {
        model.getContentModel().loadWidget(context, delegate);
        model.getSidebarModel().getWidgetsSidebar().showWidgetParameters(delegate, true);
    }

    @Override
    public void undo(@NotNull RpeEventContext context) {
        model.getSidebarModel().getWidgetParametersSidebar().clearChangedState(true);
    }

    @Override
    public void redo(@NotNull RpeEventContext context) {
        RpePart part = context.getLayout().find().byId(partId);
        HtmlElement element = (HtmlElement) part.getElement().findDescendant(new HtmlNodeSelectorId(widgetElementId));
        // Redo builds a new delegate around the element it found, passing true as the second
        // argument; notNull is applied to the lookup result.
        loadAndShowParameters(context, new RpeWidgetElementDelegate(ObjectUtils.notNull(element), true));
    }
}
