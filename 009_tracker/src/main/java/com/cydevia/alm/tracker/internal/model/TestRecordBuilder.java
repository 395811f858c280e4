/*
 * Collects the values for one test record through chained setters, and finish() then writes them
 * in a fixed order. It first picks the record: the first unexecuted record of the test case when
 * no iteration is set, the record at the given index otherwise, or a new record on the run. It
 * then pins the test case revision and fills parameters, the executor and the execution date.
 * Optional fields, attachments and step results follow. The finished record is handed to the test
 * management service with the defect template and summary defect. finish() stores its defaults for
 * executor and date back into the fields, so a second call on the same builder reuses them.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.internal.testing.ITestCaseResultData;
import com.cydevia.alm.tracker.internal.testing.ITestManagementInternalService;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.parameters.IParameterStruct;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.Text;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRecordBuilder {
    
    /**
     * Run in which records are looked up and to which new records are added.
     */
    @NotNull protected final ITestRunInternal testRun;
    @NotNull protected final ITestManagementInternalService testService;

    @Nullable protected IWorkItem testCase;
    /**
     * Passed on with the iteration when the record's parameters are filled.
     */
    @Nullable protected String testRunRevision;
    /**
     * Defaults to -1, so without a call to iteration the first unexecuted record is reused.
     */
    protected int iteration = -1;
    @Nullable protected IUser executedBy;
    @Nullable protected Date executed;
    @Nullable protected Float duration;
    @Nullable protected String resultEnumId;
    @Nullable protected Text comment;
    @Nullable protected IWorkItem defectTemplate;
    @Nullable protected IWorkItem summaryDefect;
    
    @Nullable protected List<IParameterStruct> parameters;
    
    /**
     * Supplies the record attachments and the step results with their attachments; when null, none
     * are added.
     */
    protected ITestCaseResultData resultData;
    
    public TestRecordBuilder(@NotNull ITestRunInternal testRun, @NotNull ITestManagementInternalService testService) {
        this.testRun = testRun;
        this.testService = testService;
    }
    
    @NotNull
    public TestRecordBuilder testCase(@NotNull IWorkItem testCase) {
        this.testCase = testCase;
        return this;
    }
    @NotNull
    public TestRecordBuilder iteration(int iteration) {
        this.iteration = iteration;
        return this;
    }
    @NotNull
    public TestRecordBuilder testRunRevision(@Nullable String testRunRevision) {
        this.testRunRevision = testRunRevision;
        return this;
    }
    @NotNull
    public TestRecordBuilder executedBy(@Nullable IUser executedBy) {
        this.executedBy = executedBy;
        return this;
    }
    @NotNull
    public TestRecordBuilder executed(@Nullable Date executed) {
        this.executed = executed;
        return this;
    }
    @NotNull
    public TestRecordBuilder duration(@Nullable Float duration) {
        this.duration = duration;
        return this;
    }
    @NotNull
    public TestRecordBuilder result(@Nullable String resultEnumId) {
        this.resultEnumId = resultEnumId;
        return this;
    }
    @NotNull
    public TestRecordBuilder comment(@Nullable Text comment) {
        this.comment = comment;
        return this;
    }
    @NotNull
    public TestRecordBuilder defectTemplate(@Nullable IWorkItem defectTemplate) {
        this.defectTemplate = defectTemplate;
        return this;
    }
    @NotNull
    public TestRecordBuilder summaryDefect(@Nullable IWorkItem summaryDefect) {
        this.summaryDefect = summaryDefect;
        return this;
    }
    @NotNull
    public TestRecordBuilder resultData(@Nullable ITestCaseResultData resultData) {
        this.resultData = resultData;
        return this;
    }
    @NotNull
    public TestRecordBuilder parameters(@Nullable List<IParameterStruct> parameters) {
        this.parameters = parameters;
        return this;
    }
    
    @NotNull
    public ITestRecord finish() {
        // Checked before the run is queried or changed, so a missing test case leaves the run
        // untouched.
        if (testCase == null) {
            throw new IllegalStateException("You need to fill Test Case for Test Record");
        }
        
        IWorkItem testCase = ObjectUtils.notNull(this.testCase);
        List<ITestRecord> allRecordsForTestCase = testRun.getAllRecordsForTestCase(testCase);
        
        ITestRecord record = null;
        if (iteration == -1) {
            // iteration not set
            for (ITestRecord r : allRecordsForTestCase) {
                if (r.getExecuted() == null) {
                    record = r;
                    break;
                }
            }
        } else {
            // iteration set
            record = iteration < allRecordsForTestCase.size() ? allRecordsForTestCase.get(iteration) : null;
            // An executed record is never overwritten; the message names the run, test case and
            // iteration.
            if (record != null && record.getExecuted() != null) {
                throw new RuntimeException("Test Record is already executed and cannot be changed: "
                                           + testRun.getId() + "/" + testCase.getId() + "/iteration" + iteration);
            }
        }
        
        if (record == null) {
            record = testRun.addRecord();
        }
        
        record.setTestCaseWithRevision(testCase);
        // The raw iteration is passed, including -1 when none was set.
        testRun.fillTestRecordParameters(ObjectUtils.notNull(record), iteration, testRunRevision, parameters);
        // Falls back to the run's author. If that is null too, executedBy is not written.
        if (executedBy == null) {
            executedBy = testRun.getAuthor();
        }
        if (executedBy != null) {
            record.setExecutedBy(executedBy);
        }
        // Defaults to the current time, so a record from finish() always has an execution date and
        // is never reported as planned.
        if (executed == null) {
            executed = new Date();
        }
        record.setExecuted(executed);
        if (duration != null) {
            record.setDuration(duration);
        }
        // The id is turned into an enumeration option by the record itself.
        if (resultEnumId != null) {
            record.setResult(resultEnumId);
        }
        // An empty comment is skipped.
        if (comment != null && !comment.getContent().isEmpty()) {
            record.setComment(comment);
        }
        if (resultData != null) {
            fillTestRecordAttachments(resultData, record);
            // Step results are appended in the order given, and stepIndex follows that order to
            // pick the step result each attachment belongs to.
            int stepIndex = 0;
            for (ITestCaseResultData.ITestStepResultData stepResultData : resultData.getTestStepResultsData()) {
                record.addTestStepResult(stepResultData.getResultId(), stepResultData.getComment());
                for (ITestCaseResultData.AttachmentData attachment : stepResultData.getAttachments()) {
                    record.createAttachmentForTestStepResult(stepIndex, attachment.getFileName(), attachment.getTitle(), attachment.getInputStream());
                }
                stepIndex++;
            }
        }
        
        // Called last, after all values, attachments and step results are in place.
        testService.processCreatedTestRecord(record, defectTemplate, summaryDefect);

        return record;
    }
    
    private void fillTestRecordAttachments(@NotNull ITestCaseResultData resultData, @NotNull ITestRecord record) {
        for (ITestCaseResultData.AttachmentData attachmentData : resultData.getAttachments()) {
            // Each record attachment is saved by createAttachment as it is added.
            record.createAttachment(attachmentData.getFileName(), attachmentData.getTitle(), attachmentData.getInputStream());
        }
    }

 }
