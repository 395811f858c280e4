/*
 * Holds a renderable enumeration item keyed by a reference, with an optional label and an optional
 * field name that turns on an inline plain input editor. Once a field name is set,
 * getOptionalEditor creates the editor a single time, seeded from the reference id. From then on
 * getReference builds a reference for an object-based enum from whatever value the editor holds.
 * Label and tooltip fall back to the reference id when the label is blank, and equality uses only
 * the stored reference.
 */
package com.cydevia.alm.shared.api.model.eo.internal;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.eo.EnumerationReference;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.item.SharedRenderableItemWithReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SharedEnumerationItem implements SharedRenderableItemWithReference<EnumerationReference> {

    private EnumerationReference reference;
    
    private String label;
    
    @Nullable
    private String optionalFieldName;
    
    /**
     * Declared transient, so Java serialization leaves the editor out; getOptionalEditor creates
     * it again on demand when a field name is set.
     */
    private transient SharedInput optionalEditor;
    
    public SharedEnumerationItem(@NotNull EnumerationReference reference) {
        this.reference = reference;
    }

    @SuppressWarnings("unused")
    private SharedEnumerationItem() {
    }
    
    @Override
    @NotNull
    public EnumerationReference getReference() {
        // Before the editor exists, getReference returns the stored reference unchanged.
        if (optionalEditor != null) {
            return this.reference.createReferenceForObjectBasedEnum(optionalEditor.getValue());        
        } else {
            return this.reference;
        }
    }
    
    @Override
    @Nullable
    public final String getIcon() {
        return null;
    }
    
    @NotNull
    public SharedEnumerationItem setLabel(@Nullable String label) {
        this.label = label;
        return this;
    }
    
    @Override
    @NotNull
    public final String getLabel() {
        // Example: with a null or "  " label and reference id "status", both getLabel and
        // getTooltip return "status".
        return StringUtils.isEmptyTrimmed(this.label) ? this.reference.id() : this.label;
    }

    @Override
    @Nullable
    public final String getTooltip() {
        return getLabel();
    }

    @NotNull
    public SharedEnumerationItem setOptionalFieldName(@Nullable String optionalFieldName) {
        this.optionalFieldName = optionalFieldName;
        return this;
    }

    @Nullable
    public String getOptionalFieldName() {
        return optionalFieldName;
    }
    
    @Nullable
    public SharedInput getOptionalEditor(@NotNull UiContext context) {
        // Without a field name, no editor is offered.
        if (this.optionalFieldName == null) {
            return null;
        }
        // Creates the editor only on the first call and reuses it afterwards, so values typed into
        // it persist and feed getReference.
        if (this.optionalEditor == null) {
            String value = EnumerationReference.getObjectBaseEnumValue(reference.id());
            this.optionalEditor = context.create().input().plain()
                    .setValue(value);
        }
        return this.optionalEditor;
    }

    
    @Override
    public int hashCode() {
        // Uses the stored reference field, not getReference, so editor input changes neither hash
        // nor equality.
        return this.reference.hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SharedEnumerationItem) {
            SharedEnumerationItem other = (SharedEnumerationItem)obj;
            return this.reference.equals(other.reference);
        } else {
            return false;
        }
    }
    
    @Override
    public String toString() {
        return new StringBuilder(
            "SharedEnumerationItem [")
            .append("reference=").append(this.reference).append("]")
            .toString();
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder) {
        // Writes only the label text, with the reference id as fallback.
        builder.text(getLabel());
    }
    
}
