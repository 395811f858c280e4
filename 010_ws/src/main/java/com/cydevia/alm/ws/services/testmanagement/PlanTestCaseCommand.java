/*
 * Plans a test case into an unfinished test run in one of two ways: it reuses and clears the
 * existing record for the source record's test case and iteration, or it adds a new record for
 * that test case. It can also copy the source record's test parameters. Callers configure it
 * through the chained setters testRun, sourceTestRecord and sourceKeys, each of which validates
 * its argument. All three must be set before execute, which first prepares the target record and
 * then copies parameters. The chosen source keys decide both steps.
 */
package com.cydevia.alm.ws.services.testmanagement;

import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.alm.tracker.internal.model.ITestRunInternal;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.parameters.IParametersManager;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class PlanTestCaseCommand {
	
	/**
	 * The only keys sourceKeys accepts; any other key is rejected when the keys are set.
	 */
	@NotNull
	private static final Set<String> PLANNED_KEYS = Collections.unmodifiableSet(new HashSet<String>(
			Arrays.asList(
					"testCase",
					"iteration",
					"testParameters"
					)
			));
	
	/**
	 * Keys that are kept when an existing record is reused, so the record stays bound to its test
	 * case and iteration while everything else is reset.
	 */
	@NotNull
	private static final Set<String> NOT_CLEARED_KEYS = Collections.unmodifiableSet(new HashSet<String>(
			Arrays.asList(
					"testCase",
					"iteration"
					)
			));
	
	private ITestRun testRun;
	private ITestRecord sourceTestRecord;
	/**
	 * Decides the path in prepareTargetTestRecord and copyTestParameters: for example,
	 * {"iteration", "testParameters"} reuses and clears the existing record and then copies
	 * parameters, while {"testCase"} adds a new record and copies nothing.
	 */
	private Set<String> sourceKeys;
	
	
	@NotNull
	public PlanTestCaseCommand testRun(@NotNull ITestRun testRun) {
		// A run that has a finish date is rejected, so records are planned only into unfinished
		// runs.
		if (testRun.getFinishedOn() != null) {
			throw new IllegalArgumentException("The target test run "
					+ path(testRun)
					+ " is already finished");
		}
		this.testRun = testRun;
		return this;
	}

	@NotNull
	public PlanTestCaseCommand sourceTestRecord(@NotNull ITestRecord testRecord) {
		// A test case is required because both the lookup of an existing record and the creation
		// of a new one use it.
		if (testRecord.getTestCase() == null) {
			throw new IllegalArgumentException("The source test record has no test case");
		}
		this.sourceTestRecord = testRecord;
		return this;
	}	
	
	@NotNull
	public PlanTestCaseCommand sourceKeys(@NotNull Set<String> keys) {
		Set<String> notPlannedKeys = getNotPlannedKeys(keys);
		if (!notPlannedKeys.isEmpty()) {
			throw new IllegalArgumentException("The following source keys are not valid for a planned test record: "
					+ notPlannedKeys);
		}
		
		this.sourceKeys = keys;
		return this;
	}
	
	@NotNull
	private Set<String> getNotPlannedKeys(@NotNull Set<String> keys) {
		// Works on a copy so the caller's set is left unchanged; for example, {"testCase",
		// "comment"} yields [comment], and sourceKeys then throws.
		Set<String> invalidSourceKeys = new HashSet<String>(keys);
		invalidSourceKeys.removeAll(PLANNED_KEYS);		
		return invalidSourceKeys;
	}
	
	public void execute() {
		ITestRecord targetTestRecord = prepareTargetTestRecord();
		copyTestParameters(targetTestRecord);		
	}
	
	@NotNull
	public ITestRecord prepareTargetTestRecord() {
		ITestRecord targetTestRecord;
		if (sourceKeys.contains("iteration")) {
			// planned test run record exists. keys herein are cleared
			targetTestRecord = findTargetTestRecord();
			clearFields(targetTestRecord);
		} else {
			// repeated test run execution. create the test record.
			targetTestRecord = testRun.addRecord();
			targetTestRecord.setTestCase(sourceTestRecord.getTestCase());
		}
		return targetTestRecord;
	}	
	
	private void clearFields(@NotNull ITestRecord targetTestRecord) {
		IStructType prototype = targetTestRecord.getPrototype();
		// Starts from every key of the record's prototype, not only the keys that currently hold
		// values; clearKeyValue then skips null values.
		Set<String> clearedKeys = new HashSet<String>(prototype.getKeyNames());
		clearedKeys.removeAll(NOT_CLEARED_KEYS);
		//  "signed" key is cleared separately, before the other keys
		if (clearedKeys.contains("signed")) {
			clearedKeys.remove("signed");
			clearKeyValue(targetTestRecord, "signed");
		}
		for (String key : clearedKeys) {
			clearKeyValue(targetTestRecord, key);
		}
	}	
	
	@SuppressWarnings("unchecked")
	private void clearKeyValue(@NotNull ITestRecord targetTestRecord, @NotNull String key) {
		Object value = targetTestRecord.getValue(key);
		if (value != null) {
			if ("attachments".equals(key)) {
				// File names are collected into a separate list before any deletion, so
				// attachments are not deleted while their stream is still being traversed.
				List<String> fileNames = targetTestRecord.getAttachments().stream()
						.map(a->a.getFileName()).collect(Collectors.toList());
				fileNames.forEach(fileName->targetTestRecord.deleteAttachment(fileName));
			} else if (value instanceof Collection) {
				((Collection<Object>)value).clear();
			} else {
				// Collection values are emptied in place in the branch above, while any other
				// non-null value is reset to null here.
				targetTestRecord.setValue(key, null);
			}
		}
	}

	
	@NotNull
	public ITestRecord findTargetTestRecord() {
		IWorkItem testCase = sourceTestRecord.getTestCase();
		// A negative iteration from the source record is treated as 0, so -1 becomes 0 before the
		// record is looked up by test case and iteration.
		int iteration = (sourceTestRecord.getIteration() >= 0)
				? sourceTestRecord.getIteration() : 0;
		
		// The lookup by test case and iteration needs the internal run interface, so the run must
		// implement ITestRunInternal; a missing record is an error here, not a reason to create
		// one.
		ITestRecord targetTestRecord = ((ITestRunInternal)testRun).getTestRecord(testCase, iteration);
		if (targetTestRecord == null) {
			throw new RuntimeException(String.format("The target test record was not found in test run %s: test case %s, iteration %s", path(testRun), path(testCase), iteration));
		}
		
		return targetTestRecord;
	}
	
	
	private void copyTestParameters(@NotNull ITestRecord targetTestRecord) {
		if (sourceKeys.contains("testParameters")) {
			IParametersManager parametersManager = targetTestRecord.getTestParametersManager();
			// Each source parameter is set on the target's parameter manager under the same name,
			// with the same value.
			sourceTestRecord.getTestParameters().forEach(p->parametersManager.setParameter(p.getName(), p.getValue()));
		}
	}
	
	
	@NotNull
	private String path(@NotNull IUniqueObject o) {
		// Builds "projectId/objectName" for error messages; for example, project id P and object
		// name T-1 give "P/T-1".
		return o.getProjectId() + "/" + o.getObjectId().getLocalId().getObjectName();
	}
		
}
