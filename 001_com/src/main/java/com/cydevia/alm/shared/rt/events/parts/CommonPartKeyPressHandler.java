/*
 * Cancels the browser's default key-press action when three conditions hold: the selection sits
 * inside a work-item part, either that selection or the whole page is not editable, and
 * CommonPartKeyDownHandler.isChangingKey reports the key as one that changes content. The base
 * CommonPartEventHandler supplies the model and the event context, and it is built with toolbar
 * updates switched off.
 */
package com.cydevia.alm.shared.rt.events.parts;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideWorkItemPart;
import com.cydevia.alm.shared.widget.SharedEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Handler of key pressed in parts. Uses only to prevent content changing in readonly parts.
 */
public class CommonPartKeyPressHandler<C extends CommonEventContextWithParts> extends CommonPartEventHandler<C> {

    public CommonPartKeyPressHandler(@NotNull CommonModel<C> model) {
        super(model, /*toUpdateToolbar*/ false);
    }

    @Override
    protected void handle(@NotNull AbstractEvent<C> event) {

        final SharedEvent basicEvent = event.getBasicEvent();
        final CommonSelectionWithParts selection = event.getEventContext().getSelection();

        // A selection counts as not editable when it is read-only itself or when the model reports
        // the whole page as read-only.
        boolean isNotEditable = !selection.isEditable() || !this.getModel().isPageEditable();
        boolean isWorkItemSelected = selection instanceof SelectionInsideWorkItemPart;

        // All three checks must pass, so a read-only selection outside a work-item part, or a key
        // that changes nothing, keeps its default behaviour.
        if (isNotEditable && isWorkItemSelected && CommonPartKeyDownHandler.isChangingKey(basicEvent)) {
            basicEvent.preventDefault();
            return;
        }
    }
}
