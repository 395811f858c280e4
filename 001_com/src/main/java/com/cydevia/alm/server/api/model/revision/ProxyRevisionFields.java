/*
 * Builds the typed field accessors of a revision over one persistence revision object, all sharing
 * the same transaction. The constructor creates each accessor once under its RevisionFieldsEnum
 * name, and the typed getters simply return those instances. get(String) maps a field name through
 * the same enum to one of them and falls back to an undefined field for unknown names. The author
 * accessor is an anonymous subclass that stores a user id in the persistence object and turns it
 * back into a User through the transaction's user lookup.
 */
package com.cydevia.alm.server.api.model.revision;

import com.cydevia.alm.server.api.model.fields.AbstractFields;
import com.cydevia.alm.server.api.model.fields.ProxyBooleanField;
import com.cydevia.alm.server.api.model.fields.ProxyDateField;
import com.cydevia.alm.server.api.model.fields.ProxyIdField;
import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.server.api.model.fields.UndefinedField;
import com.cydevia.alm.server.api.model.user.ProxyUserField;
import com.cydevia.alm.shared.api.model.fields.BooleanField;
import com.cydevia.alm.shared.api.model.fields.DateField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.revision.Revision;
import com.cydevia.alm.shared.api.model.revision.RevisionFields;
import com.cydevia.alm.shared.api.model.revision.RevisionFieldsEnum;
import com.cydevia.alm.shared.api.model.user.User;
import com.cydevia.alm.shared.api.model.user.UserField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.platform.persistence.model.IRevision;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ProxyRevisionFields extends AbstractFields implements RevisionFields {
    @NotNull
    private final ProxyIdField id;

    @NotNull
    private final ProxyUserField author;

    @NotNull
    private final ProxyDateField created;

    @NotNull
    private final ProxyStringField message;

    @NotNull
    private final ProxyStringField repositoryName;

    @NotNull
    private final ProxyBooleanField internalCommit;

    ProxyRevisionFields(@NotNull final IRevision iRevision, @NotNull final Revision revision,
            @NotNull final InternalReadOnlyTransaction transaction) {
        // Registers every enum value as the known field set of this object.
        super(RevisionFieldsEnum.values());
        // The id field's value is the local object name, passed through notNull; it also keeps the
        // owning revision and transaction.
        id = new ProxyIdField(ObjectUtils.notNull(iRevision.getLocalId().getObjectName()),
                iRevision, revision, transaction);

        author = new ProxyUserField(RevisionFieldsEnum.author.name(), iRevision, transaction) {
            @Override
            @Nullable
            public User get() {
                transaction.checkNotFinished();
                // Reads the raw stored value, casts it to String and resolves the user through the
                // transaction's user lookup, so a value of another type fails the cast.
                return transaction.users().getBy().id((String) object.getValue(id));
            }

            @Override
            public void set(@Nullable final User value) {
                transaction.checkNotFinished();
                // Only the id from the user's current reference is stored, and a null user clears
                // the value; the User object itself is never kept.
                object.setValue(id, value != null ? value.getReferenceToCurrent().id() : null);
            }
        };

        created = new ProxyDateField(RevisionFieldsEnum.created.name(), iRevision, transaction);

        message = new ProxyStringField(RevisionFieldsEnum.message.name(), iRevision, transaction);

        repositoryName = new ProxyStringField(RevisionFieldsEnum.repositoryName.name(), iRevision, transaction);

        internalCommit = new ProxyBooleanField(RevisionFieldsEnum.internalCommit.name(), iRevision, transaction);
    }

    @Override
    @NotNull
    public Field get(@NotNull final String id) {
        try {
            // A known name such as "message" is resolved by its enum constant against this object.
            // valueOf throws IllegalArgumentException for any other name, e.g. "foo", and that
            // name is returned wrapped in an UndefinedField instead of an error.
            return RevisionFieldsEnum.valueOf(id).get(this);
        } catch (IllegalArgumentException e) {
            return new UndefinedField(id);
        }
    }

    @Override
    @NotNull
    public IdField id() {
        return id;
    }

    @Override
    @NotNull
    public UserField author() {
        return author;
    }

    @Override
    @NotNull
    public DateField created() {
        return created;
    }

    @Override
    @NotNull
    public StringField message() {
        return message;
    }

    @Override
    @NotNull
    public StringField repositoryName() {
        return repositoryName;
    }

    @Override
    @NotNull
    public BooleanField internalCommit() {
        return internalCommit;
    }

}
