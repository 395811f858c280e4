/*
 * Adapts the generic in-context executor to the rich page editor. It creates an
 * RpeEventContextImpl, with a new lazy widget loader, for each execution and delegates the
 * HTML-level run to the content model's HTML executor. After a run it either updates the whole
 * toolbar or only the save, undo and redo buttons. In edit mode, once the model is initialized, it
 * also lets the context actions manager hide its popup if that popup's element has left the body.
 */
package com.cydevia.alm.shared.rpe;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.rt.AbstractInContextExecutor;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.widget.input.HtmlEventContext;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;

import org.jetbrains.annotations.NotNull;

public class RpeInContextExecutor extends AbstractInContextExecutor<RpeEventContext> {
    @NotNull
    private final RpeContentModel model;

    RpeInContextExecutor(@NotNull RpeContentModel model) {
        this.model = model;
    }

    @Override
    protected void finished(boolean updateToolbarAtEnd) {
        // With updateToolbarAtEnd false, only the save, undo and redo buttons are refreshed.
        if (updateToolbarAtEnd) {
            this.model.getRpeModel().updateToolbarEtc(this.eventContext);
        } else {
            this.model.getRpeModel().updateSaveUndoRedoButtons();
        }
        // The popup check needs both edit mode and an initialized content model.
        if (this.model.getRpeModel().isEdit() && this.model.isInitialized()) {
            this.model.getContextActionsManager().hidePopupIfElementNoLongerInBody(this.eventContext);
        }
    }

    @Override
    @NotNull
    protected CommonEventContextWithParts createContext(@NotNull HtmlEventContext context, boolean withoutSelection, boolean withoutSelectionFix) {
        // A new loader per context means loader state is not carried from one execution to the
        // next.
        RpeWidgetsLazyLoader widgetLazyLoader = new RpeWidgetsLazyLoader(this.model.getRpeModel());
        return new RpeEventContextImpl(this.model.getRpeModel(), context, widgetLazyLoader, withoutSelection, withoutSelectionFix);
    }

    @Override
    @NotNull
    protected UiContext getUiContext() {
        return this.model.getRpeModel().getUiContext();
    }

    @Override
    protected void setFocusToArea() {
        // The area may be null, and then focus is not set.
        if (this.model.area != null) {
            this.model.area.setFocus(true);
        }
    }

    @Override
    protected boolean isInitializing() {
        return this.model.getRpeModel().isInitializing();
    }

    @Override
    protected <R> R executeInContext(boolean focusAtStart, @NotNull RunnableInContextWithResult<HtmlEventContext, R> runnable) {
        // focusAtStart is forwarded, while the second argument is always false.
        return this.model.getHtmlExecutorInContext().executeInContext(focusAtStart, false, runnable);
    }
}
