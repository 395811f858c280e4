/*
 * Passes the end of a resize in the rich text editor to the editor's context actions manager, with
 * no other work.
 */
package com.cydevia.alm.shared.rte.events;

import com.cydevia.alm.shared.rte.RichTextEditor;

import org.jetbrains.annotations.NotNull;

public class RteResizeEndHandler extends RteEventHandler {

    public RteResizeEndHandler(@NotNull RichTextEditor editor) {
        super(editor);
    }

    @Override
    protected void handleImpl(@NotNull RteEvent event) {
        editor.getContextActionsManager().handleResizeEnd(event);
    }
}
