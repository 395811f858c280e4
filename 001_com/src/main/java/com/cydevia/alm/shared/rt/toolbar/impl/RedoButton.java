/*
 * Toolbar button that redoes the last undone command on the model's command stack and is bound to
 * the redo shortcut. Both update forms enable the button only while the stack reports redo as
 * available. The no-argument form lets the button be refreshed without an editor context.
 */
package com.cydevia.alm.shared.rt.toolbar.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarButton;
import com.cydevia.alm.shared.rt.toolbar.SelfUpdatableToolbarItem;

import org.jetbrains.annotations.NotNull;

public class RedoButton extends RichTextToolbarButton<CommonEventContextWithParts>
        implements SelfUpdatableToolbarItem<CommonEventContextWithParts> {

    @NotNull
    private final CommonModel model;

    public RedoButton(@NotNull CommonModel model, @NotNull UiContext context) {
        super("/cydevia/ria/images/dle/redo.png", context.localization().getString("richtext.toolbar.redo.tooltip"), null);
        this.model = model;
        setShortcut(Shortcuts.redo);
    }

    @Override
    public void update(@NotNull CommonEventContextWithParts context) {
        // The context is ignored, because the state depends only on the command stack.
        update();
    }

    @Override
    public void update() {
        setEnabled(model.getCommandStack().isRedoAvailable());
    }

    @Override
    protected void execute() {
        model.getCommandStack().redo();
    }
}
