package com.cydevia.alm.tracker.importer;

import com.cydevia.platform.persistence.IEnumOption;

import java.util.SortedMap;

/**
 * Work item import result of a test results import, with the count of test cases per result.
 */
public interface ITestResultsImportResult extends IWorkItemImportResult {

	/**
	 * Keys follow the map's sort order, not the order of insertion.
	 */
	SortedMap<IEnumOption, Integer> getTestCasesCountByResult();
}
