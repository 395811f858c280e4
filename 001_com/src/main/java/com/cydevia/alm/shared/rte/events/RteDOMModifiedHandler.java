/*
 * Reacts to any DOM modification inside the editor by scheduling a lazy copy of the editor content
 * into its model.
 */
package com.cydevia.alm.shared.rte.events;

import com.cydevia.alm.shared.rte.RichTextEditor;

import org.jetbrains.annotations.NotNull;

public class RteDOMModifiedHandler extends RteEventHandler {

    public RteDOMModifiedHandler(@NotNull final RichTextEditor editor) {
        super(editor);
    }

    @Override
    protected void handleImpl(@NotNull final RteEvent event) {
        editor.lazyCopyValueToModel();
    }
}
