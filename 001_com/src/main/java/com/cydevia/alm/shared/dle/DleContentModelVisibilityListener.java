/*
 * Forwards visibility changes from the scroll handler to the content model. Each part the handler
 * reports as newly visible gets its type icon and decoration shown through the wrapped
 * DleContentModel.
 */
package com.cydevia.alm.shared.dle;

import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.dle.events.DleScrollHandler;
import com.cydevia.alm.shared.dle.parts.DlePart;

import org.jetbrains.annotations.NotNull;

public class DleContentModelVisibilityListener implements DleScrollHandler.VisibilityListener {
    @NotNull
    private final DleContentModel dleContentModel;

    public DleContentModelVisibilityListener(@NotNull DleContentModel dleContentModel) {
        this.dleContentModel = dleContentModel;
    }

    @Override
    public void visibilityChanged(@NotNull IterableWithSize<DlePart> partsToShow) {
        for (DlePart part : partsToShow) {
            dleContentModel.showTypeIconAndDecoration(part);
        }
    }
}
