/*
 * Ties diagram locking to a rich-text editor: the base class gets the user id and UI context, and
 * this subclass only reports whether the editor's text area is still attached, treating an editor
 * with no area as detached.
 */
package com.cydevia.alm.shared.rte.actions;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.actions.AbstractDiagramLockProvider;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;

import org.jetbrains.annotations.NotNull;

public class RteDiagramLockProvider extends AbstractDiagramLockProvider {
    @NotNull
    private RichTextEditor editor;

    public RteDiagramLockProvider(String userId, UiContext context, RichTextEditor editor) {
        super(userId, context);
        this.editor = editor;
    }

    @Override
    protected boolean isStillAttached() {
        SharedRichTextArea area = editor.getArea();
        return area != null ? area.isStillAttached() : false;
    }
}
