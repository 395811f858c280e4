/*
 * Save button for the page editor toolbar. It is enabled only while the model reports unsaved
 * changes, and clicking it saves the page for the editor render target.
 */
package com.cydevia.alm.shared.rpe.toolbar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarButton;
import com.cydevia.alm.shared.rt.toolbar.SelfUpdatableToolbarItem;

import org.jetbrains.annotations.NotNull;

public class RpeSaveButton extends RichTextToolbarButton<RpeEventContext> implements SelfUpdatableToolbarItem<RpeEventContext> {

    @NotNull
    private final RpeModel model;

    public RpeSaveButton(@NotNull final RpeModel model, @NotNull final UiContext context) {
        super("/cydevia/ria/images/dle/save.png", context.localization().getString("richtext.toolbar.save.tooltip"), null);
        this.model = model;
    }

    @Override
    public void update(@NotNull final RpeEventContext eventContext) {
        // The event details are ignored; any toolbar event just re-checks whether there is
        // something to save.
        update();
    }

    @Override
    public void update() {
        // Re-evaluated on every update, so the button turns on after an edit and off again once
        // the model reports the changes saved.
        setEnabled(model.areThereUnsavedChanges());
    }

    @Override
    protected void execute() {
        model.save(RichTextRenderTarget.EDITOR);
    }
}
