/*
 * Declares every typed field a plan carries, each accessor returning a field object rather than a
 * raw value. PlanFieldsEnum mirrors these accessors one to one, in the same order, so adding or
 * removing a field here needs a matching constant there.
 */
package com.cydevia.alm.shared.api.model.plan;

import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.eo.EnumOptionsField;
import com.cydevia.alm.shared.api.model.fields.BooleanField;
import com.cydevia.alm.shared.api.model.fields.DateField;
import com.cydevia.alm.shared.api.model.fields.DateOnlyField;
import com.cydevia.alm.shared.api.model.fields.DurationField;
import com.cydevia.alm.shared.api.model.fields.FieldReferenceField;
import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.fields.FloatField;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.IntegerField;
import com.cydevia.alm.shared.api.model.fields.LocationField;
import com.cydevia.alm.shared.api.model.fields.PlainTextField;
import com.cydevia.alm.shared.api.model.fields.RichTextField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.plan.record.PlanRecordsField;
import com.cydevia.alm.shared.api.model.project.ProjectField;
import com.cydevia.alm.shared.api.model.project.ProjectsField;
import com.cydevia.alm.shared.api.model.user.UserField;

import org.jetbrains.annotations.NotNull;

public interface PlanFields extends Fields {

    @NotNull
    IdField id();

    @NotNull
    ProjectField project();

    @NotNull
    StringField name();

    @NotNull
    PlainTextField description();

    @NotNull
    RichTextField homePageContent();

    @NotNull
    PlanRecordsField records();

    /**
     * Parent and template both use PlanField, so each links to a single other plan.
     */
    @NotNull
    PlanField parent();

    /**
     * The start and due dates are date-only fields, while startedOn and finishedOn below are full
     * DateFields.
     */
    @NotNull
    DateOnlyField startDate();

    @NotNull
    DateOnlyField dueDate();

    @NotNull
    EnumOptionField status();

    @NotNull
    DateField startedOn();

    @NotNull
    DateField finishedOn();

    @NotNull
    EnumOptionsField allowedTypes();

    /**
     * Prioritization and estimation are typed as FieldReferenceField rather than as numeric
     * fields, unlike defaultEstimate and capacity below.
     */
    @NotNull
    FieldReferenceField prioritizationField();

    @NotNull
    ProjectsField projectSpan();

    @NotNull
    EnumOptionField calculationType();

    @NotNull
    FieldReferenceField estimationField();

    @NotNull
    FloatField defaultEstimate();

    @NotNull
    FloatField capacity();

    @NotNull
    DurationField previousTimeSpent();

    @NotNull
    BooleanField isTemplate();

    @NotNull
    PlanField template();

    @NotNull
    BooleanField useReportFromTemplate();

    @NotNull
    IntegerField sortOrder();

    @NotNull
    StringField color();

    @NotNull
    UserField author();

    @NotNull
    DateField created();

    @NotNull
    DateField updated();

    @NotNull
    LocationField location();

    /**
     * The four underscore-prefixed accessors return plan-specific work and progress field types
     * instead of the generic field types above.
     */
    @NotNull
    PlanWorkField _totalWork();

    @NotNull
    PlanWorkField _doneWork();

    @NotNull
    PlanWorkField _remainingWork();

    @NotNull
    PlanProgressField _progress();

}
