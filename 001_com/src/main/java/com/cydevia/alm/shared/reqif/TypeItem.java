/*
 * A list item that carries an id beside its label. Equality and hashing take the id into account
 * on top of the base item's own rules.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.widget.item.SharedItemImpl;

import org.jetbrains.annotations.NotNull;

public class TypeItem extends SharedItemImpl<SharedItemImpl> {
    
    private static final long serialVersionUID = 1L;
    
    private String id;
    
    private TypeItem() {}
    
    public TypeItem(@NotNull String id, @NotNull String label) {
        super(label);
        this.id = id;
    }
    
    public String getId() {
        return id;
    }
    
    @Override
    public void setLabel(@NotNull String label) {
        // Writes the inherited label field directly.
        this.label = label;
    }
    
    @Override
    public int hashCode() {
        
        // Example: with a base hash h and an id hash k the result is 31*h + k; a null id gives
        // 31*h.
        int result = super.hashCode();
        result = 31 * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Equality needs the base check to pass, the same runtime class, equal ids and equal
        // labels.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TypeItem other = (TypeItem) obj;
        if (!other.id.equals(id)) {
            return false;
        }
        if (!other.getLabel().equals(getLabel())) {
            return false;
        }
        return true;
    }
}
