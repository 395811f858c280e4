/*
 * Typed accessors for each field of one test record, each declared non-null: test case, verdict,
 * comment, attachments, step results, parameters, execution time and user, duration, defect,
 * iteration, signing flag and test case revision.
 */
package com.cydevia.alm.shared.api.model.tr.record;

import com.cydevia.alm.shared.api.model.attachment.AttachmentBasesField;
import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.fields.BooleanField;
import com.cydevia.alm.shared.api.model.fields.DateField;
import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.fields.FloatField;
import com.cydevia.alm.shared.api.model.fields.IntegerField;
import com.cydevia.alm.shared.api.model.fields.RichTextField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.parameter.ParametersField;
import com.cydevia.alm.shared.api.model.user.UserField;
import com.cydevia.alm.shared.api.model.wi.WorkItemField;

import org.jetbrains.annotations.NotNull;

/**
 * TestRecordFieldsEnum has one constant per accessor declared here, so a new accessor needs a
 * matching constant there before it can be reached by name.
 */
public interface TestRecordFields extends Fields {
    @NotNull
    WorkItemField testCase();

    @NotNull
    EnumOptionField result();

    @NotNull
    RichTextField comment();

    @NotNull
    AttachmentBasesField attachments();

    @NotNull
    TestStepResultsField testStepResults();

    @NotNull
    ParametersField testParameters();

    @NotNull
    DateField executed();

    @NotNull
    UserField executedBy();

    @NotNull
    FloatField duration();

    @NotNull
    WorkItemField defect();

    @NotNull
    IntegerField iteration();

    @NotNull
    BooleanField signed();

    @NotNull
    StringField testCaseRevision();
}
