/*
 * Builds the three field objects of one test step result, namely result, comment and attachments,
 * each bound to the old-API step result and the transaction, and resolves them by name. The owning
 * record is used only to obtain its test run, which the result and comment fields receive.
 * get(String) looks a name up through the step result field enum and returns an undefined field
 * for any name the enum lacks.
 */
package com.cydevia.alm.server.api.model.tr.record;

import com.cydevia.alm.server.api.model.attachment.ProxyAttachmentBasesField;
import com.cydevia.alm.server.api.model.eo.ProxyEnumOptionField;
import com.cydevia.alm.server.api.model.fields.AbstractFields;
import com.cydevia.alm.server.api.model.fields.ProxyRichTextField;
import com.cydevia.alm.server.api.model.fields.UndefinedField;
import com.cydevia.alm.shared.api.model.attachment.AttachmentBasesField;
import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.RichTextField;
import com.cydevia.alm.shared.api.model.tr.record.TestStepResultFields;
import com.cydevia.alm.shared.api.model.tr.record.TestStepResultFieldsEnum;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestStepResult;

import org.jetbrains.annotations.NotNull;

public class ProxyTestStepResultFields extends AbstractFields implements TestStepResultFields {

    @NotNull
    private ProxyEnumOptionField result;

    @NotNull
    private ProxyRichTextField comment;

    @NotNull
    private ProxyAttachmentBasesField attachments;

    protected ProxyTestStepResultFields(@NotNull final ITestStepResult testStepResult, @NotNull final ITestRecord testRecord,
                                        @NotNull final InternalReadOnlyTransaction transaction) {
        // Hands the base class every step result field name, the same set that get(String)
        // resolves.
        super(TestStepResultFieldsEnum.values());
        this.result = new ProxyEnumOptionField(TestStepResultFieldsEnum.result.name(), testStepResult, testRecord.getTestRun(), transaction);
        this.attachments = new ProxyAttachmentBasesField(TestStepResultFieldsEnum.attachments.name(), testStepResult, transaction);
        // Attachments are assigned on the line above because the comment field receives that
        // instance; swapping the two lines would pass null.
        this.comment = new ProxyRichTextField(TestStepResultFieldsEnum.comment.name(), testStepResult, testRecord.getTestRun(), transaction, this.attachments);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public Field get(@NotNull final String id) {
        try {
            // valueOf is case-sensitive: get("comment") returns the comment field, while
            // get("Comment") or any other unknown name returns an UndefinedField with that id.
            return TestStepResultFieldsEnum.valueOf(id).get(this);
        } catch (IllegalArgumentException e) {
            return new UndefinedField(id);
        }
    }


    @Override
    @NotNull
    public EnumOptionField result() {
        return this.result;
    }

    @Override
    @NotNull
    public RichTextField comment() {
        return this.comment;
    }

    @Override
    @NotNull
    public AttachmentBasesField attachments() {
        return this.attachments;
    }
}
