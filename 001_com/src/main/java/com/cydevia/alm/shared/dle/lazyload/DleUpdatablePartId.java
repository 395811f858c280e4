/*
 * Holds a part's element id and rewrites it when the model renames or assigns ids, so a stored
 * reference still resolves. update first rebuilds the id from the handler's text. If that differs,
 * it is taken as the new id and nothing else is checked. Otherwise the model's created-ids map
 * translates the element id directly. For a handler still marked new, the map translates the
 * handler's own id instead; the handler is then updated and the element id rebuilt from it.
 */
package com.cydevia.alm.shared.dle.lazyload;

import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;

import org.jetbrains.annotations.NotNull;

public class DleUpdatablePartId {
    @NotNull
    private String elementId;
    private DocumentWorkItemElementIdHandler partIdHandler;

    public DleUpdatablePartId(@NotNull String elementId) {
        this.elementId = elementId;
    }

    public DleUpdatablePartId(@NotNull String elementId, @NotNull DocumentWorkItemElementIdHandler partIdHandler) {
        this.elementId = elementId;
        this.partIdHandler = partIdHandler;
    }

    public void setPartIdHandler(@NotNull DocumentWorkItemElementIdHandler partIdHandler) {
        this.partIdHandler = partIdHandler;
    }

    @NotNull
    public String getElementId() {
        return elementId;
    }

    @NotNull
    public DleUpdatablePartId update(@NotNull DleEventContext eventContext) {
        if (partIdHandler != null) {
            String newElementId = partIdHandler.toString();
            if (!elementId.equals(newElementId)) {
                elementId = newElementId;
                // An id from the handler takes precedence, and the created-ids map is skipped for
                // this call.
                return this;
            }
        }

        StrictMap<String, String> createdIds = eventContext.getModel().getCreatedIds();
        if (createdIds != null) {
            String newId;

            newId = createdIds.get(elementId);
            if (newId != null) {
                elementId = newId;
            } else if (partIdHandler != null && partIdHandler.isNew()) {
                newId = createdIds.get(partIdHandler.getId());
                if (newId != null) {
                    partIdHandler.setId(newId);
                    partIdHandler.setNew(false);
                    elementId = partIdHandler.toString();
                }
            }
        }

        // Returns this for chaining; the id is left unchanged when no rule applies.
        return this;
    }

    @Override
    public String toString() {
        return elementId;
    }
}
