/*
 * Serializable reference to an enumeration, chosen in a read-only transaction by id, an optional
 * type and a scope. Object-based enumerations have ids starting with "@" and may carry a bracketed
 * value, as in "@doc[a]". Static helpers split such ids into prefix and value. The
 * createReferenceFor methods return new references and leave this one unchanged.
 */
package com.cydevia.alm.shared.api.model.eo;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.HasId;
import com.cydevia.alm.shared.api.model.HasProjectId;
import com.cydevia.alm.shared.api.model.ModelEntityReferenceBase;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EnumerationReference extends ModelEntityReferenceBase<Enumeration, EnumerationReference> implements HasId, HasProjectId {

    private static final long serialVersionUID = 1;

    private String id;

    private String type;

    private Scope scope;

    public EnumerationReference(@NotNull String id, @Nullable String type, @NotNull Scope scope) {
        checkParameterNotEmpty(id, "id");
        this.id = id;
        this.type = StringUtils.getNullOrNotEmptyTrimmed(type);
        this.scope = scope;
    }

    @SuppressWarnings("unused")
    private EnumerationReference() {
        //GWT
    }

    @NotNull
    @Override
    public String id() {
        return id;
    }

    /**
     * Type of the enumeration. Note that not all of enumerations has the type. If you request the type for which enumeration is not defined, default
     * option for that enumeration will be returned. Null means that enumeration is not connected to any specific project's section (WI), eg. all or
     * built-in enumerations.
     */
    @Nullable
    public String type() {
        return type;
    }

    @NotNull
    public Scope scope() {
        return scope;
    }

    @Nullable
    @Override
    public String projectId() {
        return scope.projectId();
    }

    @NotNull
    @Override
    public Enumeration get(@NotNull ReadOnlyTransaction transaction) {
        return transaction.enumerations().getEnumeration(id).forType(type).forScope(scope);
    }

    @NotNull
    @Override
    public String toPath() {
        // Example: scope path S, type "task" and id "status" give S/task/status. A null type is
        // concatenated as the text null, giving S/null/status.
        return scope.path() + "/" + type + "/" + id;
    }

    @NotNull
    public EnumerationReference createReferenceForType(@Nullable String type) {
        return new EnumerationReference(id, type, scope);
    }

    @NotNull
    public EnumerationReference createReferenceForScope(@NotNull Scope scope) {
        return new EnumerationReference(id, type, scope);
    }

    @NotNull
    public EnumerationReference createReferenceForObjectBasedEnum(@Nullable String additionalValue) {
        // A reference that is not object based is returned as it is, whatever value is passed.
        if (!isObjectBased()) {
            return this;
        }
        String prefix = getObjectBasedEnumIdPrefix(id);
        // Example: id "@doc[a]" with value "b" gives "@doc[b]"; an empty value drops the brackets
        // and gives "@doc".
        String newId = StringUtils.isEmptyTrimmed(additionalValue) ? prefix : (prefix + '[' + additionalValue + ']');
        return new EnumerationReference(newId, type, scope);
    }

    @NotNull
    public static String getObjectBasedEnumIdPrefix(@NotNull String id) {
        String prefix = id;
        final int index = prefix.indexOf('[');
        // The check is index > 0, not >= 0. A '[' at position 0 keeps the whole id, and so does an
        // id with no '['. Example: "@doc[a]" gives "@doc".
        if (index > 0) {
            prefix = prefix.substring(0, index);
        }
        return prefix;
    }

    @Nullable
    public static String getObjectBaseEnumValue(@NotNull String id) {
        final int beginIndex = id.indexOf('[');
        final int endIndex = id.lastIndexOf(']');
        // Takes the text between the first '[' and the last ']', so "@d[a[b]]" gives "a[b]". An id
        // missing either bracket gives null.
        if (beginIndex == -1 || endIndex == -1) {
            return null;
        }
        return id.substring(beginIndex + 1, endIndex);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((scope == null) ? 0 : scope.hashCode());
        return result;
    }

    /**
     * Equality covers id, type and scope, the same fields hashed above. Type may be null, so it is
     * compared with ObjectUtils.areEqual.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof EnumerationReference) {
            EnumerationReference other = (EnumerationReference) obj;
            return id.equals(other.id) && ObjectUtils.areEqual(type, other.type) && scope.equals(other.scope);
        }
        return false;
    }

    public boolean isSameObjectBasedEnum(@NotNull EnumerationReference other) {
        // Compares only the part before '[', so "@doc[a]" and "@doc[b]" count as the same enum
        // whatever their type or scope.
        return getObjectBasedEnumIdPrefix(id()).equals(getObjectBasedEnumIdPrefix(other.id()));
    }

    public boolean isObjectBased() {
        return id.startsWith("@");
    }

}
