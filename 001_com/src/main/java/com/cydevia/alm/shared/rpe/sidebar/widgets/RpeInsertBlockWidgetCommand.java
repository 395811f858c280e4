/*
 * Inserts a new block widget part into the page layout directly after a reference part, gives it
 * the requested widget id, scrolls to it, loads the widget and opens its parameters in the
 * sidebar. execute remembers the created part's id so that redo can find the same part again and
 * reload it. undo only clears the changed state of the widget parameters sidebar.
 */
package com.cydevia.alm.shared.rpe.sidebar.widgets;

import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonHybridCommand;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.layouts.RpeLayout;
import com.cydevia.alm.shared.rpe.parts.RpePart;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetPart;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeInsertBlockWidgetCommand implements CommonHybridCommand<RpeEventContext> {
    /**
     * May be null and is passed as is to createAfter; execute clears it after use, so the command
     * does not keep holding the part.
     */
    private RpePart referencePart;
    @NotNull
    private final String widgetId;
    @NotNull
    private final RpeModel model;
    /**
     * Set by execute and read by redo to look the part up again in the layout.
     */
    private String createdPartId;

    public RpeInsertBlockWidgetCommand(@Nullable RpePart referencePart, @NotNull String widgetId, @NotNull RpeModel model) {
        this.referencePart = referencePart;
        this.widgetId = widgetId;
        this.model = model;
    }

    @Override
    public boolean prepare(@NotNull CommonPrepareCommandTransaction<RpeEventContext> transaction) {
        // No checks are made before insertion, so this command always proceeds.
        return true;
    }

    @Override
    public void execute(@NotNull CommonCommandTransaction<RpeEventContext> transaction) {
        RpeEventContext context = transaction.getEventContext();
        RpeLayout layout = context.getLayout();
        RpeWidgetPart createdPart = layout.createAfter(referencePart).widgetPart(context.getUiContext());
        createdPart.getDelegate().setWidgetId(widgetId);
        createdPartId = createdPart.getId();

        // Reports the new part to the transaction as created.
        transaction.partCreated(createdPart);
        referencePart = null;
        context.scrollToElement(createdPart.getElement(), false);

        // Loading and showing parameters comes last, after the part has its widget id and has been
        // scrolled into view.
        loadAndShowParameters(context, createdPart);
    }

    private void loadAndShowParameters(@NotNull RpeEventContext context, @NotNull RpeWidgetPart createdPart) {
        RpeWidgetElementDelegate delegate = createdPart.getDelegate();
        model.getContentModel().loadWidget(context, delegate);
        model.getSidebarModel().getWidgetsSidebar().showWidgetParameters(delegate, true);
    }

    @Override
    public void undo(@NotNull RpeEventContext context) {
        model.getSidebarModel().getWidgetParametersSidebar().clearChangedState(true);
    }

    @Override
    public void redo(@NotNull RpeEventContext context) {
        // Redo expects the part created by execute to still be in the layout; notNull is applied
        // to the lookup result.
        RpeWidgetPart createdPart = context.getLayout().find().widgetPart(createdPartId);
        loadAndShowParameters(context, ObjectUtils.notNull(createdPart));
    }
}
