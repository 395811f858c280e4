package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.parameters.IParameterStruct;
import com.cydevia.alm.tracker.model.parameters.IParametersManager;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IStructure;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A test record within a Test Run
 */
public interface ITestRecord extends IStructure {

    /**
     * Structure id of a test record; the KEY_ constants below are its field names.
     */
    String STRUCTURE_ID = "TestRecord";
    String KEY_TEST_CASE = "testCase";
    String KEY_TEST_CASE_REVISION = "testCaseRevision";
    /**
     * Field that pins the test case together with its revision, unlike KEY_TEST_CASE.
     */
    String KEY_TEST_CASE_WITH_REVISION = "testCaseWithRevision";
    String KEY_DEFECT = "defect";
    String KEY_RESULT = "result";
    String KEY_COMMENT = "comment";
    String KEY_EXECUTED_BY = "executedBy";
    String KEY_EXECUTED = "executed";
    String KEY_DURATION = "duration";
    String KEY_ATTACHMENTS = "attachments";
    String KEY_PROPERTIES = "properties";
    String KEY_TEST_STEP_RESULTS = "testStepResults";
    String KEY_TEST_PARAMETERS = "testParameters";
    String KEY_ITERATION = "iteration";
    String KEY_SIGNED = "signed";

    /**
     * Enumeration id of the options accepted by setResult and returned by getResult.
     */
    String TEST_RESULT_ENUM_ID = "testing/test-result";

    /**
     * @return test run this record is related to.
     */
    ITestRun getTestRun();

    /**
     * @return Test case related to this record test script, parameters, ..
     */
    IWorkItem getTestCase();
    
    /**
     * @return A test case revision related to this record test script, parameters, ..
     */
    IWorkItem getTestCaseWithRevision();

    /**
     * Assign this record to the selected test case revision. Also updates copy of the steps and parameters.
     * @param testCaseWithRevision
     */
    void setTestCaseWithRevision(IWorkItem testCaseWithRevision);

    /**
     * Assign this record to the selected test case. No copy of the test steps or parameters is made.
     * @param testCase
     */
    void setTestCase(IWorkItem testCase);

    /**
     * Test Run can contain novel defect created during the test execution, which is linked to this record.
     * @return Returns created defect or null when record has no novel defect.
     */
    IWorkItem getDefect();

    /**
     * Sets a novel defect created during the test execution for this record.
     * @param defect
     */
    void setDefect(IWorkItem defect);

    /**
     * Result option from the enumeration named by TEST_RESULT_ENUM_ID, or null when no result is
     * set.
     */
    IEnumOption getResult();

    /**
     * Null clears the result.
     */
    void setResult(@Nullable IEnumOption result);
    /**
     * Takes the option id of the result; null clears the result.
     */
    void setResult(@Nullable String result);

    /**
     * @return Executor of this test record.
     */
    IUser getExecutedBy();

    /**
     * Set user who executed this test record.
     * @param executedBy user who executed this test record.
     */
    void setExecutedBy(IUser executedBy);

    /**
     * @return Date when this record was executed.
     */
    Date getExecuted();

    /**
     * @param executed Date when this record was executed.
     */
    void setExecuted(Date executed);

    /**
     * @return null if duration was omitted, otherwise returns the duration in seconds.
     */
    Float getDuration();

    /**
     * @param duration new duration in seconds of this record.
     */
    void setDuration(Float duration);

    /**
     * @return Description or Experimental Results.
     */
    Text getComment();

    /**
     * Replaces the description or experimental results text of the record.
     */
    void setComment(Text comment);

    /**
     * Reads a custom string property of the record by name.
     */
    String getProperty(String name);

    /**
     * Stores a custom string property under the given name.
     */
    void setProperty(String name, String value);

    /**
     * Drops the custom string property with the given name.
     */
    void removeProperty(String name);

    /**
     * @return Unmodifiable list of all test step results.
     */
    List<ITestStepResult> getTestStepResults();

    /**
     * Add a new test step result to the end of the step result list.
     *
     * @param testStepKey key of the test step the result belongs to.
     * @param comment comment of the new test step result.
     */
    void addTestStepResult(String testStepKey, Text comment);

    /**
     *
     * @return Unmodifiable list of all attachments of this record.
     */
    @NotNull
    List<ITestRunAttachment> getAttachments();

    /**
     * Creates new attachment in this record.
     * @param fileName for the new attachment.
     * @param title for the new attachment. Can be null.
     * @param input file to be attached.
     * @return the create attachment.
     */
    @NotNull
    ITestRunAttachment createAttachment(@NotNull String fileName, @Nullable String title, @NotNull InputStream input);

    /**
     * Creates new attachment in this record related to the test step result.
     * @param index of the test step result to connect this attachment. 0 is the first test step result
     * @param fileName for the new attachment.
     * @param title for the new attachment. Can be null.
     * @param input file to be attached.
     * @return the create attachment.
     */
    @NotNull
    ITestRunAttachment createAttachmentForTestStepResult(int index, @NotNull String fileName, @Nullable String title, @NotNull InputStream input);

    /**
     * Delete one test record attachment.
     *
     * @param id of the removed attachment.
     */
    void deleteAttachment(@NotNull String id);

    /**
     * @return test parameters used during test execution
     * Unmodifiable list.
     */
    @NotNull
    List<IParameterStruct> getTestParameters();

    /**
     * Manager used to change the test parameters that getTestParameters returns read only.
     */
    @NotNull
    IParametersManager getTestParametersManager();

    /**
     * State checks of the record's execution; the three are reported independently.
     */
    boolean isPaused();

    boolean isPlanned();

    boolean isExecuted();

    /**
     * Iteration number of this record when the same test case is run repeatedly.
     */
    int getIteration();

    /**
     * Tells whether this record is a repeated iteration of a test case.
     */
    boolean isIteration();

    /**
     * Tells whether the record carries a signature.
     */
    boolean isSigned();
}
