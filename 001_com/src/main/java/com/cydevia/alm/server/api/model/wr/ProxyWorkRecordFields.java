/*
 * Holds one proxy field per work record property, each built once in the constructor and bound to
 * the record's tracker object and the read-only transaction; the typed accessors just return those
 * instances. Most fields are keyed by the name of the matching WorkRecordFieldsEnum constant, so
 * renaming a constant changes which property the proxy reads from the tracker object. get(String)
 * resolves a name through that enum, delegating to the constant's get(this), and turns any name
 * the enum does not know into an UndefinedField instead of an exception. The type field alone also
 * receives the container object handed down from ProxyWorkRecord.
 */
package com.cydevia.alm.server.api.model.wr;

import com.cydevia.alm.server.api.model.eo.ProxyEnumOptionField;
import com.cydevia.alm.server.api.model.fields.AbstractFields;
import com.cydevia.alm.server.api.model.fields.ProxyDateOnlyField;
import com.cydevia.alm.server.api.model.fields.ProxyDurationField;
import com.cydevia.alm.server.api.model.fields.ProxyIdField;
import com.cydevia.alm.server.api.model.fields.ProxyIdFieldWithPlainRender;
import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.server.api.model.fields.UndefinedField;
import com.cydevia.alm.server.api.model.project.ProxyUpdatableProjectField;
import com.cydevia.alm.server.api.model.user.ProxyUserField;
import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.fields.DateOnlyField;
import com.cydevia.alm.shared.api.model.fields.DurationField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.project.ProjectField;
import com.cydevia.alm.shared.api.model.user.UserField;
import com.cydevia.alm.shared.api.model.wr.WorkRecord;
import com.cydevia.alm.shared.api.model.wr.WorkRecordFields;
import com.cydevia.alm.shared.api.model.wr.WorkRecordFieldsEnum;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

public final class ProxyWorkRecordFields extends AbstractFields implements WorkRecordFields {

    @NotNull
    private final ProxyIdField id;
    @NotNull
    private final ProxyUpdatableProjectField project;
    @NotNull
    private final ProxyUserField user;
    @NotNull
    private final ProxyDateOnlyField date;
    @NotNull
    private final ProxyDurationField timeSpent;
    @NotNull
    private final ProxyStringField comment;
    @NotNull
    private final ProxyEnumOptionField type;

    ProxyWorkRecordFields(
            @NotNull WorkRecord workRecord,
            @NotNull IPObject containerObject,
            @NotNull InternalReadOnlyTransaction transaction) {
        super(WorkRecordFieldsEnum.values());

        // The tracker object is taken from the wrapper once and shared by the field proxies below.
        IWorkRecord pObject = workRecord.getOldApi();
        // Unlike the other fields, the id is read eagerly here, passed through
        // ObjectUtils.notNull, and the proxy also gets the WorkRecord wrapper itself.
        this.id = new ProxyIdFieldWithPlainRender(ObjectUtils.notNull(pObject.getId()), pObject, workRecord, transaction);
        this.project = new ProxyUpdatableProjectField(WorkRecordFieldsEnum.project.name(), pObject, transaction);
        this.user = new ProxyUserField(WorkRecordFieldsEnum.user.name(), pObject, transaction);
        this.date = new ProxyDateOnlyField(WorkRecordFieldsEnum.date.name(), pObject, transaction);
        this.timeSpent = new ProxyDurationField(WorkRecordFieldsEnum.timeSpent.name(), pObject, transaction);
        this.comment = new ProxyStringField(WorkRecordFieldsEnum.comment.name(), pObject, transaction);
        // getOldApi() yields the same tracker object as pObject; this field additionally receives
        // the containerObject, which none of the others are given.
        this.type = new ProxyEnumOptionField(WorkRecordFieldsEnum.type.name(), workRecord.getOldApi(), containerObject, transaction);
    }

    @Override
    @NotNull
    public Field get(@NotNull String id) {
        try {
            // valueOf matches constant names exactly and case-sensitively: "timeSpent" resolves,
            // while "timespent" throws IllegalArgumentException and falls through to the catch. A
            // null id makes valueOf throw NullPointerException, which is not caught here.
            return WorkRecordFieldsEnum.valueOf(id).get(this);
        } catch (IllegalArgumentException e) {
            // Each unknown name yields a fresh UndefinedField carrying the requested id.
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
    public ProjectField project() {
        return project;
    }

    @Override
    @NotNull
    public UserField user() {
        return user;
    }

    @Override
    @NotNull
    public DateOnlyField date() {
        return date;
    }

    @Override
    @NotNull
    public DurationField timeSpent() {
        return timeSpent;
    }

    @Override
    @NotNull
    public StringField comment() {
        return comment;
    }

    @Override
    @NotNull
    public EnumOptionField type() {
        return type;
    }

}
