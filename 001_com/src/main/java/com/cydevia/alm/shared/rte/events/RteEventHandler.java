/*
 * Base for editor event handlers that need the editor's event context. The final handle method
 * runs inside the editor's executeInContext. It wraps the raw event, its target and the current
 * context into an RteEvent, and only then calls the subclass's handleImpl.
 */
package com.cydevia.alm.shared.rte.events;

import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.widget.input.HtmlEvent;
import com.cydevia.alm.shared.widget.input.HtmlEventHandler;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;

public abstract class RteEventHandler implements HtmlEventHandler {

    @NotNull
    protected final RichTextEditor editor;

    protected RteEventHandler(@NotNull final RichTextEditor editor) {
        this.editor = editor;
    }

    public final void handle(@NotNull final HtmlEvent event) {
        editor.executeInContext(new RunnableInContext<RteEventContext>() {

            @Override
            public void run(@NotNull final RteEventContext context) {
                handleImpl(new RteEvent(event, event.getTarget(), context));
            }
        });
    }

    /**
     * Called only from inside the editor context, so the event context stays valid for the whole
     * call.
     */
    protected abstract void handleImpl(@NotNull RteEvent event);
}
