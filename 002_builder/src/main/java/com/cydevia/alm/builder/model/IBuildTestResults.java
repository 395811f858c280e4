/*
 * Model for a build's test results structure holding four counters: tests run, failures, errors
 * and skipped tests. Each counter has a field key, a getter and a setter.
 */
package com.cydevia.alm.builder.model;

import com.cydevia.platform.persistence.model.IStructure;

/**
 * Model interface for a build test results record.
 * 
 */
public interface IBuildTestResults extends IStructure {

	public static final String TYPE_ID = "BuildTestResults";

	public static final String KEY_TEST_COUNT = "testCount";
	public static final String KEY_FAILURE_COUNT = "failureCount";
	public static final String KEY_ERROR_COUNT = "errorCount";
	public static final String KEY_SKIPPED_COUNT = "skippedCount";
	
	public int getTestCount();
	public int getFailureCount();
	public int getErrorCount();
	public int getSkippedCount();
   
	public void setTestCount(int count);
	public void setFailureCount(int count);
	public void setErrorCount(int count);
	public void setSkippedCount(int count);

}
