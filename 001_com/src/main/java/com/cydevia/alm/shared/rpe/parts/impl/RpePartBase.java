package com.cydevia.alm.shared.rpe.parts.impl;

import com.cydevia.alm.shared.dle.parts.impl.ContextMenuBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;
import com.cydevia.alm.shared.rt.parts.impl.readonly.ReadOnlyPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the non-editable parts of a rich page that are not shared with documents. The part id
 * is the id of its element.
 */
public abstract class RpePartBase extends ReadOnlyPart {

    public RpePartBase(@NotNull HtmlElement element, @NotNull PartIdGenerator idGenerator) {
        super(element, idGenerator);
    }

    /**
     * The part id is the element id, so this also changes the part id. RpeWidgetBookmark objects
     * taken before the change then find nothing.
     */
    @Override
    public void generateNewId(@Nullable PartIdGenerator idGenerator) {
        // A supplied generator wins; null falls back to the one given at construction.
        element.setId(idGenerator != null ? idGenerator.generateId() : this.idGenerator.generateId());
    }

    /** Rich page parts have no context menu. */
    @Override
    protected void createContextMenu(@NotNull ContextMenuBuilder builder) {
        // no context menu
    }
}
