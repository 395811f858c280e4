/*
 * Handles control-select events: it stops the resulting selection change from being propagated,
 * then lets the context actions manager react.
 */
package com.cydevia.alm.shared.rte.events;

import com.cydevia.alm.shared.rte.RichTextEditor;

import org.jetbrains.annotations.NotNull;

public class RteControlSelectHandler extends RteEventHandler {

    public RteControlSelectHandler(@NotNull RichTextEditor editor) {
        super(editor);
    }

    @Override
    protected void handleImpl(@NotNull RteEvent event) {
        event.getEventContext().doNotPropagateChangedSelection();
        editor.getContextActionsManager().handleControlSelect(event);
    }
}
