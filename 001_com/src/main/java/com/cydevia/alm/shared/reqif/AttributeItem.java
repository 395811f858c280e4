/*
 * Carries a string id alongside the label that SharedItemImpl holds. Equality requires superclass
 * equality, the same concrete class, the same id and the same label, and the hash mixes the
 * superclass hash with the id hash.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.widget.item.SharedItemImpl;

import org.jetbrains.annotations.NotNull;

public class AttributeItem extends SharedItemImpl<SharedItemImpl> {

    private static final long serialVersionUID = 1L;
    private String id;

    /**
     * Leaves id null, which is why hashCode maps a null id to 0.
     */
    @SuppressWarnings("unused")
    private AttributeItem() {
    }

    public AttributeItem(@NotNull String id, @NotNull String label) {
        super(label);
        this.id = id;
    }

    @NotNull
    public String getId() {
        return this.id;
    }

    @Override
    public void setLabel(@NotNull String label) {
        // Assigns the inherited label field directly, so the label later compared by equals
        // changes here.
        this.label = label;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Example: superclass hash 7 and id hash 5 give 31 * 7 + 5 = 222.
        result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AttributeItem other = (AttributeItem) obj;
        if (!other.id.equals(this.id)) {
            return false;
        }

        if (!other.getLabel().equals(this.getLabel())) {
            return false;
        }

        return true;
    }
}
