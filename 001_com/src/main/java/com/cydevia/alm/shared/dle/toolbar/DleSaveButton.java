/*
 * Save button whose enabled state follows whether the component with changes has anything to save;
 * clicking it or using the save shortcut calls the model's save.
 */
package com.cydevia.alm.shared.dle.toolbar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarButton;
import com.cydevia.alm.shared.rt.toolbar.SelfUpdatableToolbarItem;

import org.jetbrains.annotations.NotNull;

public class DleSaveButton extends RichTextToolbarButton<DleEventContext> implements SelfUpdatableToolbarItem<DleEventContext> {

    private final DleModel model;

    public DleSaveButton(@NotNull DleModel model, @NotNull UiContext context) {
        super("/cydevia/ria/images/dle/save.png", context.localization().getString("richtext.toolbar.save.tooltip"), null);
        this.model = model;
        setShortcut(Shortcuts.save);
    }

    @Override
    public void update(@NotNull DleEventContext eventContext) {
        // The event context is ignored, and both update paths recompute the state from the
        // navigation helper.
        update();
    }

    @Override
    public void update() {
        // The enabled state is recomputed on every update and never cached.
        setEnabled(model.getNavigationHelper().getComponentWithChanges().areThereChangesForSave());
    }

    @Override
    protected void execute() {
        model.save();
    }

}
