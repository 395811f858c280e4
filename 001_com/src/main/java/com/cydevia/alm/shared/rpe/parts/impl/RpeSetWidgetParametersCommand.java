package com.cydevia.alm.shared.rpe.parts.impl;

import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterUtil;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonHybridCommand;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.parts.RpePart;

import org.jetbrains.annotations.NotNull;

/**
 * Undoable command that writes new parameters into one widget. The part holding the widget is
 * marked for change, so the command stack restores its HTML, parameters included, on undo; undo
 * and redo then show the restored values in the sidebar and, with refreshWidgets, load the widget
 * again.
 */
public final class RpeSetWidgetParametersCommand implements CommonHybridCommand<RpeEventContext> {

    @NotNull
    private final RpeModel model;

    @NotNull
    private final RpeWidgetBookmark bookmark;

    @NotNull
    private final StrictMap<String, RichPageParameterInternal> parameters;

    private final boolean refreshWidgets;

    public RpeSetWidgetParametersCommand(@NotNull RpeModel model, @NotNull RpeWidgetElementDelegate delegate,
            @NotNull StrictMap<String, RichPageParameterInternal> parameters, boolean refreshWidgets) {
        this.model = model;
        // A bookmark is kept rather than the delegate because undo restores the part's HTML. Each
        // step looks the widget up again by element id in its own context.
        this.bookmark = delegate.getBookmark();
        // Cloned, so later edits in the sidebar do not change what execute writes.
        this.parameters = RichPageParameterUtil.cloneParametersMap(parameters);
        this.refreshWidgets = refreshWidgets;
    }

    @Override
    public boolean prepare(@NotNull CommonPrepareCommandTransaction<RpeEventContext> transaction) {
        RpeEventContext context = transaction.getEventContext();
        RpeWidgetElementDelegate delegate = bookmark.get(context);
        if (delegate == null) {
            // Returns false when the widget is gone or has no part, before anything is marked for
            // change.
            return false;
        }
        RpePart part = context.getParts().getPartFor(delegate.getElement());
        if (part == null) {
            return false;
        }
        // Marking happens here, before execute edits the element, which is what lets undo bring
        // back the old parameters span.
        transaction.partForChange(part);
        return true;
    }

    @Override
    public void execute(@NotNull CommonCommandTransaction<RpeEventContext> transaction) {
        RpeEventContext context = transaction.getEventContext();
        RpeWidgetElementDelegate delegate = bookmark.get(context);
        // If the widget is gone by now, execute does nothing.
        if (delegate != null) {
            delegate.setParameters(parameters);
            reload(context, delegate);
        }
    }

    @Override
    public void undo(@NotNull RpeEventContext context) {
        // Undo writes no parameters: the restored HTML already holds the old ones. Only the
        // sidebar and the widget content are refreshed.
        afterUndoRedo(context);
    }

    @Override
    public void redo(@NotNull RpeEventContext context) {
        afterUndoRedo(context);
    }

    private void afterUndoRedo(@NotNull RpeEventContext context) {
        RpeWidgetElementDelegate delegate = bookmark.get(context);
        if (delegate != null) {
            model.getSidebarModel().showWidgetParameters(delegate, false);
            reload(context, delegate);
        }
    }

    private void reload(@NotNull RpeEventContext context, @NotNull RpeWidgetElementDelegate delegate) {
        // Without refreshWidgets the rendered content stays as it was until it is loaded by some
        // other path.
        if (refreshWidgets) {
            context.getWidgetLazyLoader().loadWidget(context, delegate);
        }
    }
}
