/*
 * Handles character key presses inside the editor context. While the editor model is read-only,
 * every key press is cancelled, so typed text cannot reach a locked document. Otherwise it does
 * nothing and the browser's default handling goes ahead.
 */
package com.cydevia.alm.shared.rte.events;

import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.widget.input.HtmlEvent;
import com.cydevia.alm.shared.widget.input.HtmlEventHandler;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;

import org.jetbrains.annotations.NotNull;

public class RteKeyPressHandler implements HtmlEventHandler {

    @NotNull
    private final RichTextEditor editor;

    public RteKeyPressHandler(@NotNull final RichTextEditor editor) {
        this.editor = editor;
    }

    @Override
    public final void handle(@NotNull final HtmlEvent event) {
        editor.executeInContextInternal(false, false, new RunnableInContextWithResult<RteEventContext, Void>()
         {

            @Override
            public Void run(@NotNull final RteEventContext context) {
                handleImpl(new RteEvent(event, event.getTarget(), context));
                return null;
            }
        });
    }

    /**
     * This is the only check made here; copying typed text into the model is left to the key-up
     * and DOM-modified handlers.
     */
    protected void handleImpl(@NotNull final RteEvent event) {
        if (editor.getModel().isReadOnly()) {
            event.getBasicEvent().preventDefault();
            return;
        }
    }
}
