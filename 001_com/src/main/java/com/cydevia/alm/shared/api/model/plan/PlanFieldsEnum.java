/*
 * Lets callers reach any plan field through an enum constant, for example when looping over all
 * fields or resolving a field from its name. Each of the 33 constants overrides get to call the
 * PlanFields accessor of the same name. The constants follow the PlanFields declaration order, so
 * values() yields the fields in that order.
 */
package com.cydevia.alm.shared.api.model.plan;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

public enum PlanFieldsEnum implements FieldAccessor<PlanFields> {
    /**
     * Constant names must match the PlanFields accessor names exactly, underscores included,
     * because valueOf maps a name string to a constant. For example,
     * valueOf("dueDate").get(fields) returns fields.dueDate().
     */
    id {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.id();
        }
    },
    project {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.project();
        }
    },
    name {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.name();
        }
    },
    description {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.description();
        }
    },
    homePageContent {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.homePageContent();
        }
    },
    records {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.records();
        }
    },
    /**
     * parent returns the single-plan link field, so its value is another Plan.
     */
    parent {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.parent();
        }
    },
    startDate {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.startDate();
        }
    },
    dueDate {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.dueDate();
        }
    },
    status {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.status();
        }
    },
    startedOn {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.startedOn();
        }
    },
    finishedOn {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.finishedOn();
        }
    },
    /**
     * allowedTypes is the only multi-option enum field in this enum; status and calculationType
     * are single-option.
     */
    allowedTypes {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.allowedTypes();
        }
    },
    /**
     * prioritizationField and estimationField return FieldReferenceField objects, not numeric
     * fields.
     */
    prioritizationField {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.prioritizationField();
        }
    },
    projectSpan {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.projectSpan();
        }
    },
    calculationType {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.calculationType();
        }
    },
    estimationField {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.estimationField();
        }
    },
    defaultEstimate {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.defaultEstimate();
        }
    },
    capacity {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.capacity();
        }
    },
    /**
     * previousTimeSpent is a duration field, unlike the float-typed defaultEstimate and capacity
     * above.
     */
    previousTimeSpent {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.previousTimeSpent();
        }
    },
    isTemplate {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.isTemplate();
        }
    },
    /**
     * template, like parent, returns a PlanField that points to one plan.
     */
    template {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.template();
        }
    },
    useReportFromTemplate {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.useReportFromTemplate();
        }
    },
    sortOrder {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.sortOrder();
        }
    },
    /**
     * color returns a StringField, the same field type as name.
     */
    color {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.color();
        }
    },
    /**
     * author returns a user field, while created and updated are full date fields.
     */
    author {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.author();
        }
    },
    created {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.created();
        }
    },
    updated {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.updated();
        }
    },
    /**
     * location is the last of the regular accessors; the underscore constants after it keep the
     * PlanFields order.
     */
    location {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields.location();
        }
    },

    /**
     * The three work constants return PlanWorkField objects and _progress returns a
     * PlanProgressField. The leading underscore is part of the name, so valueOf needs
     * "_totalWork", not "totalWork".
     */
    _totalWork {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields._totalWork();
        }
    },
    _doneWork {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields._doneWork();
        }
    },
    _remainingWork {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields._remainingWork();
        }
    },
    /**
     * As the last constant, this one has ordinal 32, one less than the 33 entries in values().
     */
    _progress {
        @NotNull
        @Override
        public Field get(@NotNull PlanFields fields) {
            return fields._progress();
        }
    },
}
