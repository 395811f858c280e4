/*
 * Mutable, serializable store behind TestingConfigurationOracle, filled through setters and read
 * through the interface getters. Four per-type field maps, keyed by work item type id, sit beside
 * single values for test run fields, allowed types, result and status enumerations and template
 * ids. Getters return the stored collections themselves, so callers that change them change the
 * oracle.
 */
package com.cydevia.alm.ui.shared.wiki.testing;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;
import com.cydevia.portal.shared.JSEnumOption;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TestingConfigurationOracleImpl implements TestingConfigurationOracle, IsSerializable {
    private LinkedHashMap<String, LinkedHashMap<String, String>> workItemAllowedFields = new LinkedHashMap<String, LinkedHashMap<String, String>>();
    private LinkedHashMap<String, LinkedHashMap<String, String>> workItemStringCustomFields = new LinkedHashMap<String, LinkedHashMap<String, String>>();
    private LinkedHashMap<String, LinkedHashMap<String, String>> workItemTestResultEnumCustomFields = new LinkedHashMap<String, LinkedHashMap<String, String>>();
    private LinkedHashMap<String, LinkedHashMap<String, String>> workItemTestCommentCustomFields = new LinkedHashMap<String, LinkedHashMap<String, String>>();
    /**
     * Starts empty, but setTestRunAllowedFields replaces the whole map, so the getter returns
     * whatever value was last set.
     */
    private LinkedHashMap<String, String> testRunAllowedFields = new LinkedHashMap<String, String>();
    private ArrayList<JSTypeOption> allowedTypes = new ArrayList<JSTypeOption>();
    /**
     * These three stay null until their setters run, and their getters return that null as is.
     */
    private ArrayList<JSEnumOption> testResultEnumerationValues;
    private ArrayList<JSEnumOption> testStatusEnumerationValues;
    private ArrayList<String> testRunTemplateIds;
    
    public TestingConfigurationOracleImpl() {
    }
    
    @Override
    public ArrayList<JSTypeOption> getAllowedTypes() {
        return allowedTypes;
    }
    
    /**
     * Appends in call order, keeping duplicates.
     */
    public void addAllowedType(JSTypeOption item) {
        allowedTypes.add(item);
    }
    
    @Override
    public LinkedHashMap<String, String> getTestRunAllowedFields() {
        return testRunAllowedFields;
    }
    
    public void setTestRunAllowedFields(LinkedHashMap<String, String> fields) {
        this.testRunAllowedFields = fields;
    }

    /**
     * A type id with no entry yields a new empty map that is not stored; a hit returns the stored
     * map. For example, after setWorkItemAllowedFields("a", m), a lookup of "a" returns m and a
     * lookup of "b" returns an empty map.
     */
    @Override
    public LinkedHashMap<String, String> getWorkItemAllowedFields(String typeId) {
        LinkedHashMap<String, String> result = workItemAllowedFields.get(typeId);
        if (result == null) {
            return new LinkedHashMap<String, String>();
        } else {
            return result;
        }
    }
    
    /**
     * Replaces whatever was stored for this type id; the other per-type setters in this class work
     * the same way.
     */
    public void setWorkItemAllowedFields(String typeId, LinkedHashMap<String, String> fields) {
        workItemAllowedFields.put(typeId, fields);
    }
    
    /**
     * Same miss handling as the allowed-fields lookup: an unknown type id, or one stored with a
     * null map, gives an empty map, never null.
     */
    @Override
    public LinkedHashMap<String, String> getWorkItemStringCustomFields(String typeId) {
        LinkedHashMap<String, String> result = workItemStringCustomFields.get(typeId);
        if (result == null) {
            return new LinkedHashMap<String, String>();
        } else {
            return result;
        }
    }

    @Override
    public LinkedHashMap<String, String> getWorkItemTestResultEnumCustomFields(String typeId) {
        LinkedHashMap<String, String> result = workItemTestResultEnumCustomFields.get(typeId);
        if (result == null) {
            return new LinkedHashMap<String, String>();
        } else {
            return result;
        }
    }

    @Override
    public LinkedHashMap<String, String> getWorkItemTestCommentCustomFields(String typeId) {
        LinkedHashMap<String, String> result = workItemTestCommentCustomFields.get(typeId);
        if (result == null) {
            return new LinkedHashMap<String, String>();
        } else {
            return result;
        }
    }

    public void setWorkItemStringCustomFields(String typeId, LinkedHashMap<String, String> fields) {
        workItemStringCustomFields.put(typeId, fields);
    }

    @Override
    public ArrayList<JSEnumOption> getTestResultEnumerationValues() {
        return testResultEnumerationValues;
    }

    public void setTestResultEnumerationValues(ArrayList<JSEnumOption> testResultEnumerationValues) {
        this.testResultEnumerationValues = testResultEnumerationValues;
    }

    @Override
    public ArrayList<JSEnumOption> getTestStatusEnumerationValues() {
        return testStatusEnumerationValues;
    }

    public void setTestStatusEnumerationValues(ArrayList<JSEnumOption> testStatusEnumerationValues) {
        this.testStatusEnumerationValues = testStatusEnumerationValues;
    }

    @Override
    public ArrayList<String> getTestRunTemplateIds() {
        return testRunTemplateIds;
    }

    public void setTestRunTemplateIds(ArrayList<String> testRunTemplateIds) {
        this.testRunTemplateIds = testRunTemplateIds;
    }

    public void setWorkItemTestResultEnumCustomFields(String typeId, LinkedHashMap<String, String> fields) {
        workItemTestResultEnumCustomFields.put(typeId, fields);
    }

    public void setWorkItemTestCommentCustomFields(String typeId, LinkedHashMap<String, String> fields) {
        workItemTestCommentCustomFields.put(typeId, fields);
    }

}
