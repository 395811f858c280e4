/*
 * One choice in an enumerated filter: a display label from the base class, an id returned as the
 * value, and an optional short label. Equality and hashing use the id alone and also require the
 * exact same class. A RenderableEnumeratedBubleItem therefore never equals a plain item with the
 * same id.
 */
package com.cydevia.alm.shared.tracker.query.impl.enumerated;

import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumeratedBubleItem extends SharedItemImpl<EnumeratedBubleItem> {
    private String id;
    private String shortLabel;

    public EnumeratedBubleItem(@NotNull String label, @NotNull String id) {
        super(label);
        this.id = id;
    }

    protected EnumeratedBubleItem() {
    }

    @NotNull
    public final String getValue() {
        return id;
    }

    @NotNull
    public final EnumeratedBubleItem setShortLabel(@Nullable String shortLabel) {
        this.shortLabel = shortLabel;
        return this;
    }

    @NotNull
    public final String getShortLabel() {
        // Falls back to the full label whenever StringUtils.isEmptyTrimmed reports the short label
        // as empty.
        if(!StringUtils.isEmptyTrimmed(shortLabel)) {
            return shortLabel;
        } else {
            return getLabel();
        }
    }
    
    @Override
    public final int hashCode() {
        // An item built with the no-argument constructor has a null id and hashes to 0.
        return (id == null) ? 0 : id.hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact-class test keeps equality symmetric between this class and its subclasses.
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }
        EnumeratedBubleItem other = (EnumeratedBubleItem) obj;
        return ObjectUtils.areEqual(this.id, other.id);
    }
  
}
