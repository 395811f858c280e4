/*
 * Mutable, serializable store behind TestingConfigurationDefectOracle. Setters fill one map per
 * kind of data, keyed by type id, plus a shared list of allowed types, and the interface getters
 * read them back. Getters hand out the stored collections themselves, so changes a caller makes
 * show in the oracle.
 */
package com.cydevia.alm.ui.shared.wiki.testing;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;
import com.cydevia.portal.shared.JSEnumOption;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TestingConfigurationDefectOracleImpl implements TestingConfigurationDefectOracle, IsSerializable{
    private LinkedHashMap<String, LinkedHashMap<String, String>> allowedFields = new LinkedHashMap<String, LinkedHashMap<String, String>>();
    private LinkedHashMap<String, ArrayList<JSLinkRoleOpt>> allowedLinkRoles = new LinkedHashMap<String, ArrayList<JSLinkRoleOpt>>();
    private LinkedHashMap<String, ArrayList<JSEnumOption>> allowedSeverities = new LinkedHashMap<String, ArrayList<JSEnumOption>>();
    private ArrayList<JSTypeOption> allowedTypes = new ArrayList<JSTypeOption>();

    public TestingConfigurationDefectOracleImpl() {
    }


    /**
     * Returns null for a type id with no entry, whereas the link-role and severity getters return
     * an empty list.
     */
    @Override
    public LinkedHashMap<String, String> getAllowedFields(String typeId) {
        return allowedFields.get(typeId);
    }
    
    /**
     * Replaces any fields map set earlier for the same type id.
     */
    public void setAllowedFields(String typeId, LinkedHashMap<String, String> fields) {
        allowedFields.put(typeId, fields);
    }

    /**
     * On a miss a fresh empty list is returned and not stored, so adding to it does not change the
     * oracle.
     */
    @Override
    public ArrayList<JSLinkRoleOpt> getAllowedLinkRoles(String typeId) {
        ArrayList<JSLinkRoleOpt> result = allowedLinkRoles.get(typeId);
        if (result == null) {
            return new ArrayList<JSLinkRoleOpt>();
        } else {
            return result;
        }
    }
    
    public void setAllowedLinkRoles(String typeId, ArrayList<JSLinkRoleOpt> fields) {
        allowedLinkRoles.put(typeId, fields);
    }
    
    @Override
    public ArrayList<JSEnumOption> getAllowedSeverities(String typeId) {
        ArrayList<JSEnumOption> result = allowedSeverities.get(typeId);
        if (result == null) {
            return new ArrayList<JSEnumOption>();
        } else {
            return result;
        }
    }
    
    public void setAllowedSeverities(String typeId, ArrayList<JSEnumOption> values) {
        allowedSeverities.put(typeId, values);
    }
    
    @Override
    public ArrayList<JSTypeOption> getAllowedTypes() {
        return allowedTypes;
    }
    
    /**
     * Appends in call order; the same option added twice appears twice.
     */
    public void addAllowedType(JSTypeOption item) {
        allowedTypes.add(item);
    }
}
