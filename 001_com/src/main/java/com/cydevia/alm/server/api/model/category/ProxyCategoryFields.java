/*
 * Holds the field proxies of a category: id, project, name and description. Each is built once
 * over the same old-API ICategory and transaction. get finds a field by name through
 * CategoryFieldsEnum, whose constants call back into the typed accessors. An unknown name yields
 * an UndefinedField.
 */
package com.cydevia.alm.server.api.model.category;

import com.cydevia.alm.server.api.model.fields.AbstractFields;
import com.cydevia.alm.server.api.model.fields.ProxyIdField;
import com.cydevia.alm.server.api.model.fields.ProxyIdFieldWithPlainRender;
import com.cydevia.alm.server.api.model.fields.ProxyPlainTextField;
import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.server.api.model.fields.UndefinedField;
import com.cydevia.alm.server.api.model.project.ProxyUpdatableProjectField;
import com.cydevia.alm.shared.api.model.category.Category;
import com.cydevia.alm.shared.api.model.category.CategoryFieldsEnum;
import com.cydevia.alm.shared.api.model.category.UpdatableCategoryFields;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.project.ProjectField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.model.ICategory;

import org.jetbrains.annotations.NotNull;

final class ProxyCategoryFields extends AbstractFields implements UpdatableCategoryFields {

    @NotNull
    private final ProxyIdField id;

    @NotNull
    private final ProxyUpdatableProjectField project;

    @NotNull
    private final ProxyStringField name;

    @NotNull
    private final ProxyPlainTextField description;

    ProxyCategoryFields(@NotNull Category category, @NotNull InternalReadOnlyTransaction transaction) {
        super(CategoryFieldsEnum.values());
        // The fields are built from the category's old-API object, so the category passed in must
        // already wrap its ICategory, as ProxyCategory ensures by building this after its super
        // call.
        ICategory pObject = category.getOldApi();
        // The id field uses the plain-render variant. Its value is the ICategory id, and it
        // carries the category as its baseline.
        this.id = new ProxyIdFieldWithPlainRender(ObjectUtils.notNull(pObject.getId()), pObject, category, transaction);
        // The other fields are keyed by their enum constant names, so the ids they read match the
        // names get accepts. For example, get("name") returns this name field.
        this.project = new ProxyUpdatableProjectField(CategoryFieldsEnum.project.name(), pObject, transaction);
        this.name = new ProxyStringField(CategoryFieldsEnum.name.name(), pObject, transaction);
        this.description = new ProxyPlainTextField(CategoryFieldsEnum.description.name(), pObject, transaction);
    }

    @NotNull
    @Override
    public Field get(@NotNull String id) {
        // Matching is exact and case-sensitive, so "Name" gives UndefinedField("Name").
        try {
            CategoryFieldsEnum fieldsEnum = CategoryFieldsEnum.valueOf(id);
            return fieldsEnum.get(this);
        } catch (IllegalArgumentException iae) {
            return new UndefinedField(id);
        }
    }

    @NotNull
    @Override
    public IdField id() {
        return this.id;
    }

    @NotNull
    @Override
    public ProxyStringField name() {
        return this.name;
    }

    @NotNull
    @Override
    public ProxyPlainTextField description() {
        return this.description;
    }

    @NotNull
    @Override
    public ProjectField project() {
        return this.project;
    }
}
