/*
 * Builds the field proxies for one comment, each bound to the comment's old-API object and the
 * read-only transaction. They are exposed through typed accessors and a lookup by field name. All
 * nine proxies are created eagerly in the constructor, whichever field is later read. The title is
 * special-cased: if the comment's prototype defines no title key, the title reads as an empty
 * string and modify is refused.
 */
package com.cydevia.alm.server.api.model.comment;

import com.cydevia.alm.server.api.model.fields.AbstractFields;
import com.cydevia.alm.server.api.model.fields.ProxyBooleanField;
import com.cydevia.alm.server.api.model.fields.ProxyDateField;
import com.cydevia.alm.server.api.model.fields.ProxyIdField;
import com.cydevia.alm.server.api.model.fields.ProxyRichTextField;
import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.server.api.model.project.ProxyUpdatableProjectField;
import com.cydevia.alm.server.api.model.user.ProxyUserField;
import com.cydevia.alm.shared.api.model.comment.CommentBase;
import com.cydevia.alm.shared.api.model.comment.CommentBaseField;
import com.cydevia.alm.shared.api.model.comment.CommentBaseFields;
import com.cydevia.alm.shared.api.model.comment.CommentBaseFieldsEnum;
import com.cydevia.alm.shared.api.model.comment.CommentBasesField;
import com.cydevia.alm.shared.api.model.fields.BooleanField;
import com.cydevia.alm.shared.api.model.fields.DateField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldPermissions;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.RichTextField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.project.ProjectField;
import com.cydevia.alm.shared.api.model.user.UserField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.model.ICommentBase;

import org.jetbrains.annotations.NotNull;

public class ProxyCommentBaseFields<C extends CommentBase> extends AbstractFields implements CommentBaseFields {

    @NotNull
    private ProxyIdField id;

    @NotNull
    private ProxyUpdatableProjectField project;

    @NotNull
    private ProxyUserField author;

    @NotNull
    private ProxyDateField created;

    @NotNull
    private ProxyStringField title;

    @NotNull
    private ProxyRichTextField text;

    @NotNull
    private ProxyBooleanField resolved;

    @NotNull
    private ProxyCommentBaseField parentComment;

    @NotNull
    private ProxyCommentBasesField childComments;

    /**
     * Protected: instances are created by ProxyCommentBase.fields() or by subclasses such as
     * ProxyComment's inner fields class.
     */
    protected ProxyCommentBaseFields(@NotNull CommentBase comment, @NotNull InternalReadOnlyTransaction transaction) {
        super(CommentBaseFieldsEnum.values());
        ICommentBase oldComment = comment.getOldApi();
        // Unlike the other proxies, the id proxy is built from the comment's actual id value,
        // which ObjectUtils.notNull checks for null, and it also receives the new-API comment
        // wrapper.
        this.id = new ProxyIdField(ObjectUtils.notNull(oldComment.getId()), oldComment, comment, transaction);
        this.project = new ProxyUpdatableProjectField(CommentBaseFieldsEnum.project.name(), oldComment, transaction);
        this.author = new ProxyUserField(CommentBaseFieldsEnum.author.name(), oldComment, transaction);
        this.created = new ProxyDateField(CommentBaseFieldsEnum.created.name(), oldComment, transaction);
        // Uses the private subclass below, so comments whose prototype lacks a title key behave as
        // untitled and read-only for title.
        this.title = new ProxyCommentBaseTitleField(oldComment, transaction);
        this.text = new ProxyRichTextField(CommentBaseFieldsEnum.text.name(), oldComment, transaction, null);
        // Parent and child proxies here use the generic CommentBase types. ProxyComment's fields
        // class supplies Comment-typed versions.
        this.parentComment = new ProxyCommentBaseField(CommentBaseFieldsEnum.parentComment.name(), oldComment, transaction);
        this.childComments = new ProxyCommentBasesField(CommentBaseFieldsEnum.childComments.name(), oldComment, transaction);
        this.resolved = new ProxyBooleanField(CommentBaseFieldsEnum.resolved.name(), oldComment, transaction);
    }

    @NotNull
    @Override
    public Field get(@NotNull String id) {
        // Looks the field up by enum constant name: get("title") resolves
        // CommentBaseFieldsEnum.title and asks it for the matching field of this object. An
        // unknown name makes Enum.valueOf throw IllegalArgumentException.
        return CommentBaseFieldsEnum.valueOf(id).get(this);
    }

    @NotNull
    @Override
    public IdField id() {
        return id;
    }

    @NotNull
    public ProjectField project() {
        return project;
    }

    @NotNull
    public UserField author() {
        return author;
    }

    @NotNull
    public DateField created() {
        return created;
    }

    @NotNull
    public StringField title() {
        return title;
    };

    @NotNull
    public RichTextField text() {
        return text;
    }

    @NotNull
    public CommentBaseField parentComment() {
        return parentComment;
    };

    @NotNull
    public CommentBasesField childComments() {
        return childComments;
    }

    @NotNull
    public BooleanField resolved() {
        return resolved;
    }

    /**
     * A static nested class, so it reaches the comment only through the object handed to the
     * superclass.
     */
    private static class ProxyCommentBaseTitleField extends ProxyStringField {

        public ProxyCommentBaseTitleField(@NotNull ICommentBase object, @NotNull InternalReadOnlyTransaction transaction) {
            super(CommentBaseFieldsEnum.title.name(), object, transaction);
        }

        @NotNull
        @Override
        public String get() {
            // Without a title key in the prototype, get returns an empty string without reading
            // the stored value.
            return supportsTitle() ? super.get() : "";
        }

        @NotNull
        @Override
        public FieldPermissions can() {
            // The base permissions are captured once. read always delegates to them; modify
            // delegates only when supportsTitle holds at the moment it is asked, and is false
            // otherwise.
            final FieldPermissions can = super.can();
            return new FieldPermissions() {
                @Override
                public boolean read() {
                    return can.read();
                }

                @Override
                public boolean modify() {
                    return supportsTitle() ? can.modify() : false;
                }
            };
        }

        protected boolean supportsTitle() {
            ICommentBase comment = (ICommentBase) object;
            // This checks the prototype's keys, not the stored value, so a title-capable comment
            // whose title is empty still counts as supporting it. The cast holds because the
            // constructor accepts only ICommentBase.
            return comment.getPrototype().isKeyDefined(CommentBaseFieldsEnum.title.name());
        }

    }

}
