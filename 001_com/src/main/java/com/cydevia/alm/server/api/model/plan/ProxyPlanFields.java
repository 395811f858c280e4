/*
 * Creates one wrapper for each built-in plan field, all bound to the legacy plan object and the
 * transaction, and returns them through typed accessors. A lookup by string id first tries the
 * PlanFieldsEnum constant with that name and falls back to the parent's custom-field lookup. Some
 * wrappers take their values from the owning plan rather than stored data. The name field renders
 * through plan.render(), and the total, done and remaining work fields read the plan's statistics
 * on every get(). All wrappers are built once in the constructor and reused for the life of this
 * object.
 */
package com.cydevia.alm.server.api.model.plan;

import com.cydevia.alm.server.api.model.attachment.ProxyAttachmentBasesField;
import com.cydevia.alm.server.api.model.eo.ProxyEnumOptionField;
import com.cydevia.alm.server.api.model.eo.ProxyEnumOptionsField;
import com.cydevia.alm.server.api.model.fields.ProxyBooleanField;
import com.cydevia.alm.server.api.model.fields.ProxyDateField;
import com.cydevia.alm.server.api.model.fields.ProxyDateOnlyField;
import com.cydevia.alm.server.api.model.fields.ProxyDurationField;
import com.cydevia.alm.server.api.model.fields.ProxyFieldReferenceField;
import com.cydevia.alm.server.api.model.fields.ProxyFieldsWithCustomFields;
import com.cydevia.alm.server.api.model.fields.ProxyFloatField;
import com.cydevia.alm.server.api.model.fields.ProxyIdField;
import com.cydevia.alm.server.api.model.fields.ProxyIdFieldWithPlainRender;
import com.cydevia.alm.server.api.model.fields.ProxyIntegerField;
import com.cydevia.alm.server.api.model.fields.ProxyLocationField;
import com.cydevia.alm.server.api.model.fields.ProxyPlainTextField;
import com.cydevia.alm.server.api.model.fields.ProxyRichTextField;
import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.server.api.model.plan.record.ProxyPlanRecordsField;
import com.cydevia.alm.server.api.model.project.ProxyProjectsField;
import com.cydevia.alm.server.api.model.project.ProxyUpdatableProjectField;
import com.cydevia.alm.server.api.model.user.ProxyUserField;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.eo.EnumOptionsField;
import com.cydevia.alm.shared.api.model.eo.UpdatableEnumOptionField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.LocationField;
import com.cydevia.alm.shared.api.model.fields.UpdatableBooleanField;
import com.cydevia.alm.shared.api.model.fields.UpdatableDateField;
import com.cydevia.alm.shared.api.model.fields.UpdatableDateOnlyField;
import com.cydevia.alm.shared.api.model.fields.UpdatableDurationField;
import com.cydevia.alm.shared.api.model.fields.UpdatableFieldReferenceField;
import com.cydevia.alm.shared.api.model.fields.UpdatableFloatField;
import com.cydevia.alm.shared.api.model.fields.UpdatableIntegerField;
import com.cydevia.alm.shared.api.model.fields.UpdatablePlainTextField;
import com.cydevia.alm.shared.api.model.fields.UpdatableRichTextField;
import com.cydevia.alm.shared.api.model.fields.UpdatableStringField;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.PlanFieldsEnum;
import com.cydevia.alm.shared.api.model.plan.PlanProgressField;
import com.cydevia.alm.shared.api.model.plan.PlanWorkField;
import com.cydevia.alm.shared.api.model.plan.UpdatablePlanField;
import com.cydevia.alm.shared.api.model.plan.UpdatablePlanFields;
import com.cydevia.alm.shared.api.model.plan.record.UpdatablePlanRecordsField;
import com.cydevia.alm.shared.api.model.project.ProjectField;
import com.cydevia.alm.shared.api.model.project.ProjectsField;
import com.cydevia.alm.shared.api.model.user.UpdatableUserField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.model.IPlan;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Package-private and final; ProxyPlan creates it and passes itself as the plan.
 */
final class ProxyPlanFields extends ProxyFieldsWithCustomFields<IPlan> implements UpdatablePlanFields {

    @NotNull
    private final ProxyIdField id;
    @NotNull
    private final ProxyUpdatableProjectField project;
    /**
     * Built as an anonymous ProxyStringField subclass whose rendering is delegated to the plan.
     */
    @NotNull
    private final UpdatableStringField name;
    @NotNull
    private final UpdatablePlainTextField description;
    @NotNull
    private final ProxyRichTextField homePageContent;
    @NotNull
    private final UpdatablePlanRecordsField records;
    /**
     * Built as ProxyUpdatablePlanField, the same class used for template.
     */
    @NotNull
    private final UpdatablePlanField parent;
    @NotNull
    private final ProxyDateOnlyField startDate;
    @NotNull
    private final ProxyDateOnlyField dueDate;
    @NotNull
    private final ProxyEnumOptionField status;
    @NotNull
    private final ProxyDateField startedOn;
    @NotNull
    private final ProxyDateField finishedOn;
    @NotNull
    private final ProxyEnumOptionsField allowedTypes;
    /**
     * Built as ProxyPlanToWorkItemFieldReferenceField, like estimationField.
     */
    @NotNull
    private final ProxyFieldReferenceField prioritizationField;
    @NotNull
    private final ProxyProjectsField projectSpan;
    @NotNull
    private final ProxyEnumOptionField calculationType;
    @NotNull
    private final ProxyFieldReferenceField estimationField;
    @NotNull
    private final ProxyFloatField defaultEstimate;
    @NotNull
    private final ProxyFloatField capacity;
    @NotNull
    private final ProxyDurationField previousTimeSpent;
    /**
     * Built as ProxyBooleanField; together with useReportFromTemplate it decides whether ProxyPlan
     * takes its home page from the template.
     */
    @NotNull
    private final UpdatableBooleanField isTemplate;
    @NotNull
    private final ProxyUpdatablePlanField template;
    @NotNull
    private final ProxyBooleanField useReportFromTemplate;
    @NotNull
    private final ProxyIntegerField sortOrder;
    @NotNull
    private final ProxyStringField color;
    @NotNull
    private final ProxyUserField author;
    @NotNull
    private final ProxyDateField created;
    @NotNull
    private final ProxyDateField updated;
    @NotNull
    private final ProxyLocationField location;

    /**
     * The underscore fields are computed from the plan rather than set directly. The three work
     * fields override get() to return statistics text.
     */
    @NotNull
    private final ProxyPlanWorkField _totalWork;
    @NotNull
    private final ProxyPlanWorkField _doneWork;
    @NotNull
    private final ProxyPlanWorkField _remainingWork;
    @NotNull
    private final ProxyPlanProgressField _progress;

    ProxyPlanFields(@NotNull final Plan plan, @NotNull InternalReadOnlyTransaction transaction) {
        // All PlanFieldsEnum values and the plan's legacy object are handed to the parent. The
        // pObject used below is inherited from the parent class.
        super(PlanFieldsEnum.values(), plan.getOldApi(), transaction);
        // The id string is read from the legacy object now and passed together with the object and
        // the plan.
        this.id = new ProxyIdFieldWithPlainRender(ObjectUtils.notNull(pObject.getId()), pObject, plan, transaction);
        this.project = new ProxyUpdatableProjectField(PlanFieldsEnum.project.name(), pObject, transaction);
        // The override makes rendering the name field produce the plan's own renderer output.
        this.name = new ProxyStringField(PlanFieldsEnum.name.name(), pObject, transaction) {
            @Override
            @NotNull
            protected Renderer renderImpl() {
                return plan.render();
            }
        };
        this.description = new ProxyPlainTextField(PlanFieldsEnum.description.name(), pObject, transaction);
        this.homePageContent = new ProxyRichTextField(PlanFieldsEnum.homePageContent.name(), pObject, transaction, null);
        this.records = new ProxyPlanRecordsField(PlanFieldsEnum.records.name(), pObject, transaction);
        this.parent = new ProxyUpdatablePlanField(PlanFieldsEnum.parent.name(), pObject, transaction);
        this.startDate = new ProxyDateOnlyField(PlanFieldsEnum.startDate.name(), pObject, transaction);
        this.dueDate = new ProxyDateOnlyField(PlanFieldsEnum.dueDate.name(), pObject, transaction);
        this.status = new ProxyEnumOptionField(PlanFieldsEnum.status.name(), pObject, pObject, transaction);
        this.startedOn = new ProxyDateField(PlanFieldsEnum.startedOn.name(), pObject, transaction);
        this.finishedOn = new ProxyDateField(PlanFieldsEnum.finishedOn.name(), pObject, transaction);
        this.allowedTypes = new ProxyEnumOptionsField(PlanFieldsEnum.allowedTypes.name(), pObject, transaction);
        // Prioritization and estimation share this implementation class, while their fields are
        // declared with the wider ProxyFieldReferenceField type.
        this.prioritizationField = new ProxyPlanToWorkItemFieldReferenceField(PlanFieldsEnum.prioritizationField.name(), pObject, transaction);
        this.projectSpan = new ProxyProjectsField(PlanFieldsEnum.projectSpan.name(), pObject, transaction);
        this.calculationType = new ProxyEnumOptionField(PlanFieldsEnum.calculationType.name(), pObject, pObject, transaction);
        this.estimationField = new ProxyPlanToWorkItemFieldReferenceField(PlanFieldsEnum.estimationField.name(), pObject, transaction);
        this.defaultEstimate = new ProxyFloatField(PlanFieldsEnum.defaultEstimate.name(), pObject, transaction);
        this.capacity = new ProxyFloatField(PlanFieldsEnum.capacity.name(), pObject, transaction);
        this.previousTimeSpent = new ProxyDurationField(PlanFieldsEnum.previousTimeSpent.name(), pObject, transaction);
        this.isTemplate = new ProxyBooleanField(PlanFieldsEnum.isTemplate.name(), pObject, transaction);
        // Same wrapper class as parent. ProxyPlan's home page helper reads this field to find the
        // template whose page may be shown.
        this.template = new ProxyUpdatablePlanField(PlanFieldsEnum.template.name(), pObject, transaction);
        this.useReportFromTemplate = new ProxyBooleanField(PlanFieldsEnum.useReportFromTemplate.name(), pObject, transaction);
        this.sortOrder = new ProxyIntegerField(PlanFieldsEnum.sortOrder.name(), pObject, transaction);
        this.color = new ProxyStringField(PlanFieldsEnum.color.name(), pObject, transaction);
        this.author = new ProxyUserField(PlanFieldsEnum.author.name(), pObject, transaction);
        this.created = new ProxyDateField(PlanFieldsEnum.created.name(), pObject, transaction);
        this.updated = new ProxyDateField(PlanFieldsEnum.updated.name(), pObject, transaction);
        this.location = new ProxyLocationField(PlanFieldsEnum.location.name(), pObject, transaction);
        // Each get() asks the plan for fresh statistics, so the value follows the current plan
        // state rather than a stored field. Through ProxyPlan that also checks the transaction on
        // every read.
        this._totalWork = new ProxyPlanWorkField(PlanFieldsEnum._totalWork.name(), pObject, transaction) {
            @Nullable
            @Override
            public String get() {
                return plan.statistics().plannedAsString();
            }
        };
        this._doneWork = new ProxyPlanWorkField(PlanFieldsEnum._doneWork.name(), pObject, transaction) {
            @Nullable
            @Override
            public String get() {
                return plan.statistics().doneAsString();
            }
        };
        this._remainingWork = new ProxyPlanWorkField(PlanFieldsEnum._remainingWork.name(), pObject, transaction) {
            @Nullable
            @Override
            public String get() {
                return plan.statistics().todoAsString();
            }
        };
        // Progress uses its own field type and keeps its default get().
        this._progress = new ProxyPlanProgressField(PlanFieldsEnum._progress.name(), pObject, transaction);
    }

    /**
     * Names are matched exactly against enum constants. For example, "dueDate" returns the dueDate
     * wrapper through the enum's get(this). An id that is not a constant makes valueOf throw
     * IllegalArgumentException, and that id is then looked up as a custom field.
     */
    @NotNull
    @Override
    public Field get(@NotNull String id) {
        try {
            return PlanFieldsEnum.valueOf(id).get(this);
        } catch (IllegalArgumentException e) {
            return getCustomField(id);
        }
    }

    @Nullable
    @Override
    protected ProxyAttachmentBasesField getAttachmentsField() {
        // Returns null, as plans get no attachments field here.
        return null;
    }

    @NotNull
    @Override
    public IdField id() {
        return id;
    }

    @NotNull
    @Override
    public ProjectField project() {
        // Returns the updatable implementation under the read-only ProjectField type.
        return project;
    }

    @NotNull
    @Override
    public UpdatableStringField name() {
        return name;
    }

    @NotNull
    @Override
    public UpdatablePlainTextField description() {
        return description;
    }

    @NotNull
    @Override
    public UpdatableRichTextField homePageContent() {
        return homePageContent;
    }

    @NotNull
    @Override
    public UpdatablePlanRecordsField records() {
        return records;
    }

    @NotNull
    @Override
    public UpdatablePlanField parent() {
        return parent;
    }

    @NotNull
    @Override
    public UpdatableDateOnlyField startDate() {
        return startDate;
    }

    @NotNull
    @Override
    public UpdatableDateOnlyField dueDate() {
        return dueDate;
    }

    @NotNull
    @Override
    public UpdatableEnumOptionField status() {
        return status;
    }

    @NotNull
    @Override
    public UpdatableDateField startedOn() {
        return startedOn;
    }

    @NotNull
    @Override
    public UpdatableDateField finishedOn() {
        return finishedOn;
    }

    @NotNull
    @Override
    public EnumOptionsField allowedTypes() {
        // Exposed through the read-only EnumOptionsField type, though built as
        // ProxyEnumOptionsField.
        return allowedTypes;
    }

    @NotNull
    @Override
    public UpdatableFieldReferenceField prioritizationField() {
        return prioritizationField;
    }

    @NotNull
    @Override
    public ProjectsField projectSpan() {
        // Exposed read-only, like allowedTypes.
        return projectSpan;
    }

    @NotNull
    @Override
    public UpdatableEnumOptionField calculationType() {
        return calculationType;
    }

    @NotNull
    @Override
    public UpdatableFieldReferenceField estimationField() {
        return estimationField;
    }

    @NotNull
    @Override
    public UpdatableFloatField defaultEstimate() {
        return defaultEstimate;
    }

    @NotNull
    @Override
    public UpdatableFloatField capacity() {
        return capacity;
    }

    @NotNull
    @Override
    public UpdatableDurationField previousTimeSpent() {
        return previousTimeSpent;
    }

    @NotNull
    @Override
    public UpdatableBooleanField isTemplate() {
        return isTemplate;
    }

    @NotNull
    @Override
    public UpdatablePlanField template() {
        // Returns the same instance on every call, so a change made through it is seen by later
        // template() calls on this object.
        return template;
    }

    @NotNull
    @Override
    public UpdatableBooleanField useReportFromTemplate() {
        return useReportFromTemplate;
    }

    @NotNull
    @Override
    public UpdatableIntegerField sortOrder() {
        return sortOrder;
    }

    @NotNull
    @Override
    public UpdatableStringField color() {
        return color;
    }

    @NotNull
    @Override
    public UpdatableUserField author() {
        return author;
    }

    @NotNull
    @Override
    public UpdatableDateField created() {
        return created;
    }

    @NotNull
    @Override
    public UpdatableDateField updated() {
        return updated;
    }

    @NotNull
    @Override
    public LocationField location() {
        return location;
    }

    @NotNull
    @Override
    public PlanWorkField _totalWork() {
        // Returns the anonymous subclass whose get() reads planned work from statistics.
        return _totalWork;
    }

    @NotNull
    @Override
    public PlanWorkField _doneWork() {
        return _doneWork;
    }

    @NotNull
    @Override
    public PlanWorkField _remainingWork() {
        return _remainingWork;
    }

    @NotNull
    @Override
    public PlanProgressField _progress() {
        // Returns the ProxyPlanProgressField built in the constructor, without any override.
        return _progress;
    }


}
