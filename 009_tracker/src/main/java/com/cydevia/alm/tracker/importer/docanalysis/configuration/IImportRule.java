/*
 * Common base of workitem and workitems-table rules, exposing their list-number scope.
 */
package com.cydevia.alm.tracker.importer.docanalysis.configuration;

import com.cydevia.ooxml.wml.ListItemNumber;

import java.util.List;

public interface IImportRule {

    List<ListItemNumber> getScope();

}
