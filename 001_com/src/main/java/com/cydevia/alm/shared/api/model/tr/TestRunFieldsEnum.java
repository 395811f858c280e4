/*
 * Gives each TestRunFields accessor a named constant whose get calls that accessor on the supplied
 * fields object, so a field can be chosen as data rather than by a direct call. Constant names
 * equal accessor names: valueOf("status") yields status, and its get returns fields.status().
 * Constants are declared in the same order as in TestRunFields, which fixes the order of ordinal()
 * and values(). An accessor added to TestRunFields has no constant until one is written here.
 */
package com.cydevia.alm.shared.api.model.tr;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

public enum  TestRunFieldsEnum implements FieldAccessor<TestRunFields> {

    /**
     * Each body only forwards to the accessor and keeps no state of its own. Any TestRunFields
     * instance works, including an UpdatableTestRunFields, whose narrower field is then returned
     * typed as Field.
     */
    id {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.id();
        }
    },
    title {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.title();
        }
    },
    project {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.project();
        }
    },
    records {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.records();
        }
    },
    status {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.status();
        }
    },
    finishedOn {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.finishedOn();
        }
    },
    /**
     * The boolean flag telling whether this run is itself a template, as opposed to the template
     * reference below.
     */
    isTemplate {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.isTemplate();
        }
    },
    /**
     * Returns the field that points at the run's template, not the isTemplate flag.
     */
    template {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.template();
        }
    },
    projectSpan {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.projectSpan();
        }
    },
    created {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.created();
        }
    },
    updated {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.updated();
        }
    },
    author {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.author();
        }
    },
    groupId {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.groupId();
        }
    },
    type {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.type();
        }
    },
    summaryDefect {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.summaryDefect();
        }
    },
    /**
     * Returns the run's stored query string field; the prepared not-executed queries are reached
     * through TestRun.queries() instead.
     */
    query {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.query();
        }
    },
    keepInHistory {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.keepInHistory();
        }
    },
    selectTestCasesBy {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.selectTestCasesBy();
        }
    },
    document {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.document();
        }
    },
    attachments {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.attachments();
        }
    },
    location {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.location();
        }
    },
    idPrefix {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.idPrefix();
        }
    },
    testParameters {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.testParameters();
        }
    },
    homePageContent {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.homePageContent();
        }
    },
    useReportFromTemplate {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.useReportFromTemplate();
        }
    },
    /**
     * The call passes no type argument, so T is inferred from its WorkflowSignature bound and the
     * signatures field comes back typed only as Field.
     */
    workflowSignatures {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.workflowSignatures();
        }
    },
    comments {
        @Override
        @NotNull
        public Field get(@NotNull TestRunFields fields) {
            return fields.comments();
        }
    }
}
