/*
 * Identifies a user by id plus optional requested and actual revisions. The path form is the bare
 * id, so fromPath and toPath round-trip it, and resolution goes through the transaction's users
 * collection. Revision variants are built as new instances rather than by changing this one. The
 * scope is always the global one.
 */
package com.cydevia.alm.shared.api.model.user;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.model.HasId;
import com.cydevia.alm.shared.api.model.ModelObjectReferenceWithUpdatable;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.links.HasPortalLink;
import com.cydevia.alm.shared.api.utils.links.PortalLink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UserReference extends ModelObjectReferenceWithUpdatable<User, UpdatableUser, UserReference> implements HasId, HasPortalLink {
    private static final long serialVersionUID = 1L;
    
    @NotNull
    public static UserReference fromPath(@NotNull String path) {
        // Trims surrounding whitespace before the empty check, so fromPath(" u1 ") gives id "u1",
        // while a path made only of spaces trims to "" and is passed to checkParameterNotEmpty.
        return new UserReference(path.trim());
    }

    @Override
    @NotNull
    public String id() {
        return this.id;
    }

    private String id;
    
    @Override
    @NotNull
    public User getFromRevision(@NotNull ReadOnlyTransaction transaction, @Nullable String requestedRevision) {
        // Looks the user up by id at the requested revision; a null revision is passed through
        // unchanged.
        return transaction.users().getBy().revision(requestedRevision).id(id);
    }

    
    @Override
    @NotNull
    public UserReference getCurrent() {
        return this.getWithRevision(null);
    }

    @Override
    @NotNull
    public UserReference getWithRevision(@Nullable String requestedRevision) {
        // Keeps the id and sets the requested revision, but always passes null as the actual
        // revision, so any resolved revision on this instance is dropped.
        return new UserReference(this.id, requestedRevision, null);
    }

    @Override
    @NotNull
    public String toPath() {
        return this.id;
    }
    
    @Override
    @NotNull
    public PrototypeEnum prototype() {
        return PrototypeEnum.User;
    }

    /**
     * Users are global model objects, so the scope is always the global one
     * and is not stored in a field.
     */
    @Override
    @NotNull
    public Scope scope() {
        return new ScopeFactoryImpl().global();
    }   
    
    @Override
    @NotNull
    public PortalLink createLink(@NotNull SharedContext context) {
        // Builds the link from the id alone; neither revision affects the link.
        return context.createPortalLink().repository().user(this.id);
    }

    public UserReference(@NotNull String id, @Nullable String requestedRevision, @Nullable String actualRevision) {
        super(requestedRevision, actualRevision);
        // The id is checked before it is stored, so the public constructors reach the assignment
        // only after the check.
        checkParameterNotEmpty(id, "id");
        this.id = id;
    }
    
    public UserReference(@NotNull String id) {
        this(id, null, null);
    }
    
    /**
     * Leaves id null and skips the empty check; no public path creates an instance this way.
     */
    private UserReference() {
    }

}
