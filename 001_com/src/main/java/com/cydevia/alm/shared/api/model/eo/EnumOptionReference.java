/*
 * Serializable reference to one option inside an enumeration, made of the option id and the owning
 * enumeration's reference. Project id, path and resolution all go through the enumeration
 * reference: get resolves the enumeration and then picks the option by id.
 */
package com.cydevia.alm.shared.api.model.eo;

import com.cydevia.alm.shared.api.model.HasId;
import com.cydevia.alm.shared.api.model.HasProjectId;
import com.cydevia.alm.shared.api.model.ModelEntityReferenceBase;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EnumOptionReference extends ModelEntityReferenceBase<EnumOption, EnumOptionReference> implements HasId, HasProjectId {

    private static final long serialVersionUID = 1;

    private String id;

    private EnumerationReference enumerationReference;

    public EnumOptionReference(@NotNull String id, @NotNull EnumerationReference enumerationReference) {
        checkParameterNotEmpty(id, "id");
        this.id = id;
        this.enumerationReference = enumerationReference;
    }

    @SuppressWarnings("unused")
    private EnumOptionReference() {
        //GWT
    }

    @NotNull
    @Override
    public String id() {
        return id;
    }

    @Nullable
    @Override
    public String projectId() {
        return enumerationReference.projectId();
    }

    @NotNull
    public EnumerationReference enumerationReference() {
        return enumerationReference;
    }

    @NotNull
    @Override
    public EnumOption get(@NotNull ReadOnlyTransaction transaction) {
        return enumerationReference.get(transaction).byId(id);
    }

    @NotNull
    @Override
    public String toPath() {
        // Example: enumeration path P and option id "open" give P + "/open".
        return enumerationReference.toPath() + "/" + id;
    }

    /**
     * Hashing and equality use only the option id, not the enumeration reference. Two references
     * with the same id in different enumerations, types or scopes are therefore equal and hash the
     * same.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof EnumOptionReference) {
            EnumOptionReference other = (EnumOptionReference) obj;
            return id.equals(other.id);
        }
        return false;
    }
}
