/*
 * Read-only lookup of the work item and test run fields, allowed types, result and status
 * enumeration values and test run template ids that the testing configuration can offer.
 */
package com.cydevia.alm.ui.shared.wiki.testing;

import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;
import com.cydevia.portal.shared.JSEnumOption;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public interface TestingConfigurationOracle {
    /**
     * The work item lookups take a work item type id; the test run, type, enumeration and template
     * lookups take no argument.
     */
    LinkedHashMap<String, String> getWorkItemAllowedFields(String typeId);
    LinkedHashMap<String, String> getWorkItemStringCustomFields(String typeId);
    LinkedHashMap<String, String> getWorkItemTestResultEnumCustomFields(String typeId);
    LinkedHashMap<String, String> getTestRunAllowedFields();
    LinkedHashMap<String, String> getWorkItemTestCommentCustomFields(String typeId);
    ArrayList<JSTypeOption> getAllowedTypes();
    ArrayList<JSEnumOption> getTestResultEnumerationValues();
    ArrayList<JSEnumOption> getTestStatusEnumerationValues();
    ArrayList<String> getTestRunTemplateIds();
}
