/*
 * Builds a client-side TestRecordStructure from one test record: its comment as HTML and plain
 * text, result id, attachments, duration, test case revision and paused flag. When the caller asks
 * for test steps, it wraps the old-API test case and record in a new read-only transaction.
 * TestStepsTransformer then renders the steps, and this class lays each step result's actual
 * result, status and attachments onto the matching step. Call create() to get the structure; the
 * constructor only stores its arguments.
 */
package com.cydevia.alm.ui.server.forms.extensions.executetest.impl;

import com.cydevia.alm.server.api.model.tr.record.ProxyTestRecord;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.tr.record.internal.InternalTestRecord;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRunAttachment;
import com.cydevia.alm.tracker.model.ITestStepResult;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.tracker.web.internal.shared.JSTestStep;
import com.cydevia.alm.tracker.web.server.transformer.AttachmentTransformer;
import com.cydevia.alm.ui.client.forms.extensions.executetest.TestRecordStructure;
import com.cydevia.core.util.types.Text;
import com.cydevia.portal.server.transformer.AbstractTransformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TestRecordStructureCreator {

    /**
     * Attachment fields passed to the AttachmentTransformer for every attachment, both on the
     * record and on each step result.
     */
    @NotNull
    private static final List<String> ATTACHMENT_FIELD_IDS = Arrays.asList("fileName", "url", "id");

    @NotNull
    private ITestRecord testRecord;
    private boolean withTestSteps;

    public TestRecordStructureCreator(@NotNull ITestRecord testRecord, boolean withTestSteps) {
        this.testRecord = testRecord;
        this.withTestSteps = withTestSteps;
    }

    @NotNull
    public TestRecordStructure create() {
        TestRecordStructure recordStructure = new TestRecordStructure();
        Text comment = testRecord.getComment();
        // A record with no comment gets empty strings in both forms, not null, so the client
        // always receives text.
        recordStructure.comment = comment == null ? "" : comment.convertToHTML().getContent();
        recordStructure.commentPlain = comment == null ? "" : comment.convertToPlainText().getContent();
        // statusId stays null when the record has no result yet.
        recordStructure.statusId = testRecord.getResult() != null ? testRecord.getResult().getId() : null;
        recordStructure.attachments = transformAttachmentsToJS(testRecord.getAttachments());
        recordStructure.duration = testRecord.getDuration();
        recordStructure.testCaseRevision = testRecord.getTestCaseWithRevision().getDataRevision();
        recordStructure.isPaused = testRecord.isPaused();
        IWorkItem testCaseWorkItem = testRecord.getTestCaseWithRevision();
        // Steps are built only on request, because that path opens a transaction and renders every
        // step.
        if (withTestSteps) {
            transformTestSteps(recordStructure, testCaseWorkItem);
        }
        return recordStructure;
    }

	/**
	 * The test case and record are looked up or proxied in one read-only transaction so the
	 * new-API TestStepsTransformer can read them. The label, tooltip and step lists are assigned
	 * from the transformer's result directly rather than copied.
	 */
	private void transformTestSteps(@NotNull TestRecordStructure recordStructure,@NotNull IWorkItem testCase) {
		ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();
		InternalWorkItem newTestCase = transaction.workItems().getBy().oldApiObject(testCase);
		InternalTestRecord newTestRecord = new ProxyTestRecord(testRecord, transaction);
		
		TestStepsTransformer.Result result = new TestStepsTransformer(newTestCase).transformForPreviousResult(newTestRecord);
		if (result.hasTestSteps) {
            recordStructure.testStepsLabels = result.testStepsLabels;
            recordStructure.testStepsTooltips = result.testStepsTooltips;
            recordStructure.testSteps = result.testSteps;
            if (recordStructure.testSteps != null) {
                // Step results are matched to rendered steps by position: result 0 fills step 1,
                // result 1 fills step 2, and so on.
                for (int i = 0; i < testRecord.getTestStepResults().size(); i++) {
                    ITestStepResult stepResult = testRecord.getTestStepResults().get(i);
                    // Step results beyond the number of rendered steps are skipped. With 5 results
                    // and 3 steps, only the first 3 results are applied.
                    if (i < recordStructure.testSteps.size()) {
                        JSTestStep testStep = recordStructure.testSteps.get(i);
                        if (testStep != null) {
                            // A step result without a comment leaves both actual-result fields
                            // null rather than empty.
                            testStep.setActualResult(stepResult.getComment() != null ? stepResult.getComment().convertToHTML().getContent() : null);
                            testStep.setActualResultForEdit(stepResult.getComment() != null ? stepResult.getComment().convertToPlainText().getContent() : null);
                            testStep.status = AbstractTransformer.transformEnumValueToJS(stepResult.getResult());
                            testStep.attachments = transformAttachmentsToJS(stepResult.getAttachments());
                        }
                    }
                }
            }
        }
	}
    
    @NotNull
    private ArrayList<JSAttachment> transformAttachmentsToJS(@NotNull List<ITestRunAttachment> attachments) {
        ArrayList<JSAttachment> result = new ArrayList<>();
        for (ITestRunAttachment attachment : attachments) {
            AttachmentTransformer transformer = new AttachmentTransformer(attachment);
            // transformToJS returns a general type, which is cast to JSAttachment here; each
            // attachment gets its own transformer.
            JSAttachment jsAttachment = (JSAttachment) transformer.transformToJS(ATTACHMENT_FIELD_IDS, true, null, null, true, true, null);
            result.add(jsAttachment);
        }
        return result;
    }

}
