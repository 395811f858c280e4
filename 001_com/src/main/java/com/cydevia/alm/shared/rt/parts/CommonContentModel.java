/*
 * Serializable base for a content-area model, with focus transfer and a helper that puts the
 * cursor at the start of a part.
 */
package com.cydevia.alm.shared.rt.parts;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public abstract class CommonContentModel implements IsSerializable, Serializable {
    /**
     * Transfers focus to the content area.
     */
    public abstract void setFocusToArea();

    /**
     * The cursor is moved first, then the view scrolls to the part's element so the new cursor
     * position is visible.
     */
    protected void moveCursorTo(@NotNull final CommonEventContextWithParts context, @NotNull final EditablePart part) {
        part.getSelectionHelper().moveCursor(context).toStart();
        context.scrollToElement(part.getElement(), true);
    }
}
