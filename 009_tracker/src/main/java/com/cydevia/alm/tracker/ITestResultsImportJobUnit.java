/*
 * Settings for a job unit that imports test result files into a test run. The setters take the
 * project, the test case and defect templates, the defect limits and the sources to read.
 */
package com.cydevia.alm.tracker;

import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.platform.jobs.IJobUnit;

import java.util.List;

/**
 * Job unit importing test results files.
 */
@SuppressWarnings("rawtypes")
public interface ITestResultsImportJobUnit extends IJobUnit {

    public static final String NAME = "xUnitFileImport";

    public void setName(String name);

    public void setProject(String project);

    public void setMaxCreatedDefects(Integer number);

    public void setMaxCreatedDefectsPercent(Integer number);

    public void setTemplateTestCaseId(String templateTestCaseId);

    public void setTemplateDefectId(String templateDefectId);

    public void setTestRun(ITestRun testRun);

    /**
     * Uses the same ReaderSource type as ITestsFileProcessor, so both file and in-memory inputs
     * can be passed.
     */
    public void setInput(List<ITestsFileProcessor.ReaderSource> sources);

    /**
     * @return test run ID
     */
    public String getTestRunId();

}
