/*
 * Builds the fixed set of field proxies for one user, all reading the same old-API IUser within
 * the shared transaction. The typed accessors return these prebuilt proxies. get(String) maps a
 * field name through UserFieldsEnum to the same kinds of fields, and answers unknown names with an
 * UndefinedField instead of throwing. Except for the id field, each proxy is named after its enum
 * constant's name, so lookup by name and the enum stay aligned.
 */
package com.cydevia.alm.server.api.model.user;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.server.api.model.fields.AbstractFields;
import com.cydevia.alm.server.api.model.fields.ProxyIdField;
import com.cydevia.alm.server.api.model.fields.ProxyIdFieldWithPlainRender;
import com.cydevia.alm.server.api.model.fields.ProxyPlainTextField;
import com.cydevia.alm.server.api.model.fields.ProxyRichTextField;
import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.server.api.model.fields.UndefinedField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.fields.UpdatablePlainTextField;
import com.cydevia.alm.shared.api.model.fields.UpdatableRichTextField;
import com.cydevia.alm.shared.api.model.fields.UpdatableStringField;
import com.cydevia.alm.shared.api.model.user.AvatarField;
import com.cydevia.alm.shared.api.model.user.UpdatableUserFields;
import com.cydevia.alm.shared.api.model.user.User;
import com.cydevia.alm.shared.api.model.user.UserFieldsEnum;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

final class ProxyUserFields extends AbstractFields implements UpdatableUserFields {

    @NotNull
    private final ProxyIdField id;

    @NotNull
    private final ProxyStringField name;

    @NotNull
    private final ProxyPlainTextField description;

    @NotNull
    private final ProxyStringField email;

    @NotNull
    private final ProxyStringField initials;

    @NotNull
    private final ProxyAvatarField avatarFileName;

    @NotNull
    private final ProxyRichTextField homePageContent;

    ProxyUserFields(@NotNull final User project, @NotNull final InternalReadOnlyTransaction transaction) {
        super(UserFieldsEnum.values());
        // The parameter named project is the User being wrapped; its old-API object backs every
        // field below.
        final IUser obj = project.getOldApi();

        // Unlike the others, the id field gets the object's id value rather than a constant's
        // name, and it also receives the User for plain rendering.
        id = new ProxyIdFieldWithPlainRender(ObjectUtils.notNull(obj.getId()), obj, project, transaction);
        name = new ProxyStringField(UserFieldsEnum.name.name(), obj, transaction);
        description = new ProxyPlainTextField(UserFieldsEnum.description.name(), obj, transaction);
        email = new ProxyStringField(UserFieldsEnum.email.name(), obj, transaction);
        initials = new ProxyStringField(UserFieldsEnum.initials.name(), obj, transaction);
        // ProxyAvatarField's url() asks this IUser for its avatar URL rather than reading a stored
        // value.
        avatarFileName = new ProxyAvatarField(UserFieldsEnum.avatarFileName.name(), obj, transaction);
        homePageContent = new ProxyRichTextField(UserFieldsEnum.homePageContent.name(), obj, transaction, null);
    }

    @Override
    @NotNull
    public Field get(@NotNull final String id) {
        try {
            // valueOf matches constant names exactly and is case-sensitive: "name" resolves, but
            // "Name" throws and takes the catch branch. get(this) then asks the matched constant
            // for its field from this object.
            return UserFieldsEnum.valueOf(id).get(this);
        } catch (IllegalArgumentException e) {
            // Unknown ids yield a placeholder instead of an exception, so callers always receive a
            // Field.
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
    public UpdatableStringField name() {
        return name;
    }

    @Override
    @NotNull
    public UpdatablePlainTextField description() {
        return description;
    }

    @Override
    @NotNull
    public StringField email() {
        // The email proxy is the same ProxyStringField class that name() returns as updatable, but
        // here it is handed out only through the read-only StringField type.
        return email;
    }

    @Override
    @NotNull
    public UpdatableStringField initials() {
        return initials;
    }

    @Override
    @NotNull
    public AvatarField avatarFileName() {
        return avatarFileName;
    }

    @Override
    @NotNull
    public UpdatableRichTextField homePageContent() {
        return homePageContent;
    }
}
