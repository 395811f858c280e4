/*
 * Lists the readable fields of a test run, with one accessor per field, each returning a typed
 * field object rather than a raw value. TestRunFieldsEnum mirrors these accessors by name, and
 * UpdatableTestRunFields narrows some of them to writable types. Adding or renaming an accessor
 * here therefore means matching changes in both.
 */
package com.cydevia.alm.shared.api.model.tr;

import com.cydevia.alm.shared.api.model.attachment.AttachmentBasesField;
import com.cydevia.alm.shared.api.model.comment.CommentBase;
import com.cydevia.alm.shared.api.model.comment.CommentBasesTreeField;
import com.cydevia.alm.shared.api.model.document.DocumentField;
import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.fields.BooleanField;
import com.cydevia.alm.shared.api.model.fields.DateField;
import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.LocationField;
import com.cydevia.alm.shared.api.model.fields.RichTextField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.parameter.ParametersAndDefinitionsField;
import com.cydevia.alm.shared.api.model.project.ProjectField;
import com.cydevia.alm.shared.api.model.project.ProjectsField;
import com.cydevia.alm.shared.api.model.signatures.WorkflowSignature;
import com.cydevia.alm.shared.api.model.signatures.WorkflowSignaturesField;
import com.cydevia.alm.shared.api.model.tr.record.TestRecordsField;
import com.cydevia.alm.shared.api.model.user.UserField;
import com.cydevia.alm.shared.api.model.wi.WorkItemField;

import org.jetbrains.annotations.NotNull;

public interface TestRunFields extends Fields {

    @NotNull
    IdField id();

    @NotNull
    StringField title();

    @NotNull
    ProjectField project();

    /**
     * Field holding the run's test records, whose rendering is set up through TestRecordsRenderer.
     */
    @NotNull
    TestRecordsField records();

    @NotNull
    EnumOptionField status();

    @NotNull
    DateField finishedOn();

    @NotNull
    BooleanField isTemplate();

    /**
     * The template this run refers to, typed as a TestRunField so its value is another TestRun;
     * isTemplate is the separate flag saying whether this run itself is a template.
     */
    @NotNull
    TestRunField template();

    @NotNull
    ProjectsField projectSpan();

    @NotNull
    DateField created();

    @NotNull
    DateField updated();

    @NotNull
    UserField author();

    @NotNull
    StringField groupId();

    @NotNull
    EnumOptionField type();

    @NotNull
    WorkItemField summaryDefect();

    @NotNull
    StringField query();

    @NotNull
    BooleanField keepInHistory();

    @NotNull
    EnumOptionField selectTestCasesBy();

    @NotNull
    DocumentField document();

    @NotNull
    AttachmentBasesField attachments();

    @NotNull
    LocationField location();

    @NotNull
    StringField idPrefix();

    @NotNull
    ParametersAndDefinitionsField testParameters();

    @NotNull
    RichTextField homePageContent();

    @NotNull
    BooleanField useReportFromTemplate();

    /**
     * T comes only from the call site, since no argument carries it; TestRunFieldsEnum calls this
     * without a type argument.
     */
    @NotNull
    <T extends WorkflowSignature> WorkflowSignaturesField<T> workflowSignatures();

    CommentBasesTreeField<CommentBase> comments();

}
