/*
 * Handles mouse-down in the editor. The page preview event fires for every press, and read-only
 * editors stop there. Otherwise a press on a comment marker has its browser default cancelled, and
 * the press is then passed to the context actions manager.
 */
package com.cydevia.alm.shared.rte.events;

import com.cydevia.alm.shared.rpe.events.RichPageEventHandler;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCommentMarker;
import com.cydevia.alm.shared.rte.RichTextEditor;

import org.jetbrains.annotations.NotNull;

public class RteMouseDownHandler extends RteEventHandler {

    public RteMouseDownHandler(@NotNull final RichTextEditor editor) {
        super(editor);
    }

    @Override
    protected void handleImpl(@NotNull final RteEvent event) {
        RichPageEventHandler.firePreviewEvent();
        
        if (editor.getModel().isReadOnly()) {
            return;
        }

        if (RichTextCommentMarker.is(event.getTarget())) {
            event.getBasicEvent().preventDefault();
        }
        
        editor.getContextActionsManager().handleMouseDown(event);
    }

}
