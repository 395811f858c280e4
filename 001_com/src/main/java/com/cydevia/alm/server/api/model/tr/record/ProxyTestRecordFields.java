/*
 * Builds the fixed set of field objects for one test record, each bound to the record's underlying
 * old-API object and the read-only transaction passed in. The constructor creates every field
 * once, and the typed accessors then return those same instances. get(String) finds a field by
 * name through the test record field enum and returns an undefined field for names the enum lacks.
 * Two fields are specialised inline: the test case field resolves the record's revision-specific
 * test case and picks its renderer based on whether one exists, and the duration field wraps its
 * rendered number in a localized seconds format.
 */
package com.cydevia.alm.server.api.model.tr.record;

import com.cydevia.alm.server.api.model.attachment.ProxyAttachmentBasesField;
import com.cydevia.alm.server.api.model.eo.ProxyEnumOptionField;
import com.cydevia.alm.server.api.model.fields.AbstractFields;
import com.cydevia.alm.server.api.model.fields.FloatFieldRendererImpl;
import com.cydevia.alm.server.api.model.fields.ProxyBooleanField;
import com.cydevia.alm.server.api.model.fields.ProxyDateField;
import com.cydevia.alm.server.api.model.fields.ProxyFloatField;
import com.cydevia.alm.server.api.model.fields.ProxyRichTextField;
import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.server.api.model.fields.UndefinedField;
import com.cydevia.alm.server.api.model.tr.parameter.ProxyParametersField;
import com.cydevia.alm.server.api.model.user.ProxyExecutedByField;
import com.cydevia.alm.server.api.model.user.ProxyUserField;
import com.cydevia.alm.server.api.model.wi.EmptyWorkItemRenderer;
import com.cydevia.alm.server.api.model.wi.ProxyWorkItemField;
import com.cydevia.alm.server.api.model.wi.testcase.TestCaseRendererImpl;
import com.cydevia.alm.shared.api.model.attachment.AttachmentBasesField;
import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.fields.BooleanField;
import com.cydevia.alm.shared.api.model.fields.DateField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FloatField;
import com.cydevia.alm.shared.api.model.fields.FloatFieldRenderer;
import com.cydevia.alm.shared.api.model.fields.IntegerField;
import com.cydevia.alm.shared.api.model.fields.RichTextField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.parameter.ParametersField;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.model.tr.record.TestRecordFields;
import com.cydevia.alm.shared.api.model.tr.record.TestRecordFieldsEnum;
import com.cydevia.alm.shared.api.model.tr.record.TestStepResultsField;
import com.cydevia.alm.shared.api.model.user.UserField;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemField;
import com.cydevia.alm.shared.api.model.wi.WorkItemRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.IWorkItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All thirteen fields are final and non-null, so every accessor returns the object built during
 * construction and repeated calls give the same instance.
 */
public class ProxyTestRecordFields extends AbstractFields implements TestRecordFields {

    @NotNull
    private final ProxyWorkItemField testCase;

    @NotNull
    private final ProxyEnumOptionField result;

    @NotNull
    private final ProxyRichTextField comment;

    @NotNull
    private final ProxyAttachmentBasesField attachments;

    @NotNull
    private final ProxyTestStepResultsField testStepResults;

    @NotNull
    private final ProxyParametersField testParameters;

    @NotNull
    private final ProxyDateField executed;

    @NotNull
    private final ProxyUserField executedBy;

    @NotNull
    private final ProxyFloatField duration;

    @NotNull
    private final ProxyWorkItemField defect;

    @NotNull
    private final ProxyIterationField iteration;

    @NotNull
    private final ProxyBooleanField signed;

    @NotNull
    private final ProxyStringField testCaseRevision;

    /**
     * Creates new object.
     */
    protected ProxyTestRecordFields(@NotNull final TestRecord testRecord,  @NotNull final InternalReadOnlyTransaction transaction) {
        // Hands the base class every name the enum defines, the same set of names that get(String)
        // resolves.
        super(TestRecordFieldsEnum.values());

        // The old-API record is fetched once and shared by every field below except executedBy,
        // which takes the new-API record instead.
        final ITestRecord oldApiTestRecord = testRecord.getOldApi();

        // Anonymous subclass that replaces both reading and rendering of the test case, so the
        // generic work item field behaviour is not used here.
        this.testCase = new ProxyWorkItemField(TestRecordFieldsEnum.testCase.name(), oldApiTestRecord, transaction) {
            @Override
            @Nullable
            public WorkItem get() {
                // Runs the transaction's finish check before the old-API record is touched.
                transaction.checkNotFinished();
                // The test case is read through getTestCaseWithRevision rather than by field id;
                // when that returns null the field value is null.
                IWorkItem testCaseWithRevision = oldApiTestRecord.getTestCaseWithRevision();
                if (testCaseWithRevision == null) {
                    return null;
                } else {
                    // Converts the old-API work item into its new-API counterpart through the
                    // transaction's lookup; the cast narrows the lookup's wider return type.
                    return (WorkItem)transaction.workItems().getBy().oldApiObject(testCaseWithRevision);
                }
            }

            @Override
            @NotNull
            public WorkItemRenderer render() {
                // Refers to the outer field, which holds this same anonymous object once the
                // constructor has finished; a null result selects the empty renderer.
                WorkItem wi = testCase.getIfCan();

                if (wi == null) {
                    return new EmptyWorkItemRenderer(this.transaction.context(), null);
                } else {
                    // The test case renderer also receives the test record, which the empty
                    // renderer branch does not get.
                    return new TestCaseRendererImpl(this.transaction.context(), wi, testRecord);
                }
            }

        };
        // Besides the record, the result field receives the record's test run.
        this.result = new ProxyEnumOptionField(TestRecordFieldsEnum.result.name(), oldApiTestRecord, oldApiTestRecord.getTestRun(), transaction);
        this.attachments = new ProxyAttachmentBasesField(TestRecordFieldsEnum.attachments.name(), oldApiTestRecord, transaction);
        // The comment field receives the attachments field, so attachments must be assigned on the
        // line above; with the order reversed it would get null.
        this.comment = new ProxyRichTextField(TestRecordFieldsEnum.comment.name(), oldApiTestRecord, transaction, this.attachments);

        this.testStepResults = new ProxyTestStepResultsField(TestRecordFieldsEnum.testStepResults.name(), oldApiTestRecord, transaction);

        this.testParameters = new ProxyParametersField(TestRecordFieldsEnum.testParameters.name(), oldApiTestRecord, transaction);
        this.executed = new ProxyDateField(TestRecordFieldsEnum.executed.name(), oldApiTestRecord, transaction);
        // Unlike its neighbours, executedBy is built from the new-API test record, not the old-API
        // object.
        this.executedBy = new ProxyExecutedByField(TestRecordFieldsEnum.executedBy.name(), testRecord, transaction);
        this.duration = new ProxyFloatField(TestRecordFieldsEnum.duration.name(), oldApiTestRecord, transaction) {
            @NotNull
            @Override
            protected FloatFieldRenderer renderImpl() {
                // Only the rendered text changes; reading the duration value still goes through
                // the plain float field.
                return new FloatFieldRendererImpl(getUiContext(), this) {
                    @Override
                    protected String getStringValue(String format) {
                        String stringValue = super.getStringValue(format);
                        // An empty base string stays empty, so a missing duration never gets the
                        // seconds wording around it.
                        if (stringValue.isEmpty()) {
                            return "";
                        }
                        // The base string is the single argument of the localized
                        // "definition.format.seconds" pattern, so a base text of "12.5" becomes
                        // that pattern filled with "12.5".
                        return transaction.context().localization().getString("definition.format.seconds", new String[]{stringValue});
                    }
                };
            }
        };

        // A plain work item field with no overrides, unlike the test case field built above.
        this.defect = new ProxyWorkItemField(TestRecordFieldsEnum.defect.name(), oldApiTestRecord, transaction);
        this.iteration = new ProxyIterationField(TestRecordFieldsEnum.iteration.name(), oldApiTestRecord, transaction);
        this.signed = new ProxyBooleanField(TestRecordFieldsEnum.signed.name(), oldApiTestRecord, transaction);
        this.testCaseRevision = new ProxyStringField(TestRecordFieldsEnum.testCaseRevision.name(), oldApiTestRecord, transaction);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public Field get(@NotNull final String id) {
        // Enum.valueOf is case-sensitive and throws IllegalArgumentException for unknown names, so
        // get("duration") returns the duration field through the enum entry while get("Duration")
        // or get("foo") returns an UndefinedField carrying that id.
        try {
            return TestRecordFieldsEnum.valueOf(id).get(this);
        } catch (IllegalArgumentException e) {
            return new UndefinedField(id);
        }
    }

    @Override
    @NotNull
    public WorkItemField testCase() {
        return testCase;
    }

    @Override
    @NotNull
    public EnumOptionField result() {
        return result;
    }

    @Override
    @NotNull
    public RichTextField comment() {
        return comment;
    }

    @Override
    @NotNull
    public AttachmentBasesField attachments() {
        return attachments;
    }

    @Override
    @NotNull
    public TestStepResultsField testStepResults() {
        return testStepResults;
    }

    @Override
    @NotNull
    public ParametersField testParameters() {
        return testParameters;
    }

    @Override
    @NotNull
    public DateField executed() {
        return executed;
    }

    @Override
    @NotNull
    public UserField executedBy() {
        return executedBy;
    }

    @Override
    @NotNull
    public FloatField duration() {
        return duration;
    }

    @Override
    @NotNull
    public WorkItemField defect() {
        return defect;
    }

    /**
     * The backing field is a ProxyIterationField, returned here under the IntegerField type.
     */
    @Override
    @NotNull
    public IntegerField iteration() {
        return iteration;
    }

    @Override
    @NotNull
    public BooleanField signed() {
        return signed;
    }

    @Override
    @NotNull
    public StringField testCaseRevision() {
        return testCaseRevision;
    }
}
