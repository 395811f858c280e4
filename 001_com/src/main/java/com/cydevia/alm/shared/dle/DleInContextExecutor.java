/*
 * Runs editor actions inside a document event context and decides, per event, whether the
 * selection fix can be skipped. After each run, finished records the time and the HTML event, then
 * updates either the whole toolbar or only the save, undo and redo buttons. It also hides a
 * context popup whose element has left the body. createContext reads that recorded state: a
 * key-down that follows another key-down closely, under the conditions checked below, gets a
 * context built without the selection fix.
 */
package com.cydevia.alm.shared.dle;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.rt.AbstractInContextExecutor;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.events.parts.CommonPartKeyDownHandler;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.input.HtmlEvent;
import com.cydevia.alm.shared.widget.input.HtmlEventContext;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleInContextExecutor extends AbstractInContextExecutor<DleEventContext> {
    /**
     * Milliseconds. A key-down counts as a quick follow-up only if it arrives less than 400 ms
     * after the previous run finished.
     */
    private static final int MAX_TIME_BETWEEN_EVENTS = 400;
    @NotNull
    private final DleContentModel model;
    /**
     * Both fields are written only by finished, so before the first run lastHtmlEvent is null and
     * no skip happens.
     */
    private long lastEventTime = -1;
    @Nullable
    private SharedEvent lastHtmlEvent = null;

    DleInContextExecutor(@NotNull DleContentModel model) {
        this.model = model;
    }

    @Override
    protected void finished(boolean updateToolbarAtEnd) {
        lastEventTime = new Date().getTime();
        lastHtmlEvent = eventContext.getHtmlEvent();

        if (updateToolbarAtEnd) {
            model.getDleModel().updateToolbarEtc(eventContext);
        } else {
            model.getDleModel().updateSaveUndoRedoButtons();
        }

        model.getContextActionsManager().hidePopupIfElementNoLongerInBody(eventContext);
    }

    @NotNull
    @Override
    protected CommonEventContextWithParts createContext(@NotNull HtmlEventContext context, boolean withoutSelection, boolean withoutSelectionFix) {
        HtmlEvent event = context.getEvent();
        boolean withoutSelectionFixCall = withoutSelectionFix;

        // An explicit request to skip the fix is always kept; this check can only add skipping,
        // never force the fix back on.
        if (canBeFixSelectionSkipped(event)) {
            withoutSelectionFixCall = true;
        }

        return model.createDocumentEventContext(context, withoutSelection, withoutSelectionFixCall);
    }

    private boolean canBeFixSelectionSkipped(@Nullable HtmlEvent event) {
        SharedEvent lastEvent = lastHtmlEvent;

        if (event != null && lastEvent != null) {
            // All four must hold: the current key is not Enter, and both events are key-downs.
            // Then either both keys are changing keys and the previous one was not prevented, or
            // the previous backspace or delete was handled. Finally, less than 400 ms must have
            // passed since the last run.
            if ((!event.isKey().enter())
                    && areLastAndCurrentEventKeyDown(lastEvent, event)
                    && checkActionConditions(event, lastEvent)
                    && areEventsInTimeslot()) {
                return true;
            }
        }

        return false;
    }

    private boolean areLastAndCurrentEventKeyDown(@NotNull SharedEvent lastEvent, @NotNull SharedEvent currentEvent) {
        if (lastEvent.isKeyDownEvent() && currentEvent.isKeyDownEvent()) {
            return true;
        }

        return false;
    }

    private boolean checkActionConditions(@NotNull HtmlEvent event, @NotNull SharedEvent lastEvent) {
        if (isNotHandledChangingKeyDown(event, lastEvent)
                || lastEvent.getCustomInfo().wasBackspaceOrDeleteHandled()) {
            return true;
        }

        return false;
    }

    private boolean areEventsInTimeslot() {
        if (new Date().getTime() - lastEventTime < MAX_TIME_BETWEEN_EVENTS) {
            return true;
        }

        return false;
    }

    private boolean isNotHandledChangingKeyDown(@NotNull HtmlEvent event, @NotNull SharedEvent lastEvent) {
        if (CommonPartKeyDownHandler.isChangingKey(event)
                && CommonPartKeyDownHandler.isChangingKey(lastEvent)
                && !lastEvent.preventDefaultCalled()) {
            return true;
        }

        return false;
    }

    @NotNull
    @Override
    protected UiContext getUiContext() {
        return model.getDleModel().getUiContext();
    }

    @Override
    protected void setFocusToArea() {
        model.getArea().setFocus(true);
    }

    @Override
    protected boolean isInitializing() {
        return model.getDleModel().isInitializing();
    }

    @Override
    protected <R> R executeInContext(boolean focusAtStart, @NotNull RunnableInContextWithResult<HtmlEventContext, R> runnable) {
        return model.area.executeInContext(focusAtStart, false, runnable);
    }

}
