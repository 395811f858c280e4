/*
 * Holds the field proxies of one project, each built once in the constructor over the project's
 * old-API object and the same transaction. The typed accessors return these instances directly,
 * while get finds a field by name through ProjectFieldsEnum and falls back to an UndefinedField
 * for unknown names. The name field overrides rendering, so rendering it draws the whole project.
 */
package com.cydevia.alm.server.api.model.project;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.server.api.model.fields.AbstractFields;
import com.cydevia.alm.server.api.model.fields.ProxyBooleanField;
import com.cydevia.alm.server.api.model.fields.ProxyDateOnlyField;
import com.cydevia.alm.server.api.model.fields.ProxyIdField;
import com.cydevia.alm.server.api.model.fields.ProxyIdFieldWithPlainRender;
import com.cydevia.alm.server.api.model.fields.ProxyPlainTextField;
import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.server.api.model.fields.UndefinedField;
import com.cydevia.alm.server.api.model.user.ProxyUserField;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.DateOnlyField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.UpdatableBooleanField;
import com.cydevia.alm.shared.api.model.fields.UpdatablePlainTextField;
import com.cydevia.alm.shared.api.model.fields.UpdatableStringField;
import com.cydevia.alm.shared.api.model.project.Project;
import com.cydevia.alm.shared.api.model.project.ProjectFieldsEnum;
import com.cydevia.alm.shared.api.model.project.UpdatableProjectFields;
import com.cydevia.alm.shared.api.model.user.UpdatableUserField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

final class ProxyProjectFields extends AbstractFields implements UpdatableProjectFields {
    @NotNull
    private final ProxyIdField id;
    @NotNull
    private final ProxyStringField name;
    @NotNull
    private final ProxyPlainTextField description;
    @NotNull
    private final ProxyProjectGroupField projectGroup;
    @NotNull
    private final ProxyUserField lead;
    @NotNull
    private final ProxyBooleanField active;
    private final ProxyDateOnlyField start;
    private final ProxyDateOnlyField finish;

    ProxyProjectFields(@NotNull Project project, @NotNull InternalReadOnlyTransaction transaction) {
        // The base receives all ProjectFieldsEnum constants, the same enum that get uses to
        // resolve names.
        super(ProjectFieldsEnum.values());
        IProject iProject = project.getOldApi();

        // The id field takes the old-API id passed through ObjectUtils.notNull and, unlike the
        // other fields, also receives the Project proxy.
        id = new ProxyIdFieldWithPlainRender(ObjectUtils.notNull(iProject.getId()), iProject, project, transaction);
        // Each field id is the name of its enum constant, the same string get resolves, e.g.
        // "name".
        name = new ProxyStringField(ProjectFieldsEnum.name.name(), iProject, transaction) {
            @Override
            @NotNull
            protected Renderer renderImpl() {
                // The name field renders as the whole project through the project's own renderer
                // rather than as plain text.
                return project.render();
            }
        };
        description = new ProxyPlainTextField(ProjectFieldsEnum.description.name(), iProject, transaction);
        projectGroup = new ProxyProjectGroupField(ProjectFieldsEnum.projectGroup.name(), iProject, transaction);
        lead = new ProxyUserField(ProjectFieldsEnum.lead.name(), iProject, transaction);
        active = new ProxyBooleanField(ProjectFieldsEnum.active.name(), iProject, transaction);
        start = new ProxyDateOnlyField(ProjectFieldsEnum.start.name(), iProject, transaction);
        finish = new ProxyDateOnlyField(ProjectFieldsEnum.finish.name(), iProject, transaction);

    }

    @Override
    @NotNull
    public Field get(@NotNull String id) {
        try {
            // valueOf matches the exact constant name and throws IllegalArgumentException for
            // anything else, which is caught so callers get an UndefinedField with the requested
            // id instead of an exception. Example: "name" resolves to the name field, while "Name"
            // yields an UndefinedField for "Name".
            return ProjectFieldsEnum.valueOf(id).get(this);
        } catch (IllegalArgumentException ignore) {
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
    public Field projectGroup() {
        // The group proxy is exposed only as a plain Field, with no update methods.
        return projectGroup;
    }

    @Override
    @NotNull
    public UpdatableUserField lead() {
        return lead;
    }

    @Override
    @NotNull
    public UpdatableBooleanField active() {
        return active;
    }

    @Override
    @NotNull
    public DateOnlyField start() {
        return start;
    }

    @Override
    @NotNull
    public DateOnlyField finish() {
        return finish;
    }
}
