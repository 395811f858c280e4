/*
 * Client-side portlet preferences that layer local edits over the original values. A changed value
 * overrides the original, names in the removed set are hidden, and read-only keys cannot be set or
 * reset. Values enter through setValues and leave through getValues as copied arrays, and the
 * action URL is kept alongside them.
 */
package com.cydevia.portal.shared.portlet;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class JSPortletPreferences implements IsSerializable {

    public Map<String, String[]> originalPreferences;
    public Map<String, String[]> changedPreferences = new HashMap<String, String[]>();
    public Set<String> removedPreferences = new HashSet<String>();
    public Set<String> readOnlyPreferences;
    public String actionURL;

    public JSPortletPreferences(Map<String, String[]> originalPreferences,
            Set<String> readOnlyPreferences, String actionURL) {
        this.originalPreferences = originalPreferences;
        this.readOnlyPreferences = readOnlyPreferences;
        this.actionURL = actionURL;
    }

    public boolean isReadOnly(String key) {
        return readOnlyPreferences.contains(key);
    }

    /**
     * Wraps def in a one-element default and returns the first stored value. With nothing stored
     * the result is def, and an empty stored array gives null.
     */
    public String getValue(String key, String def) {
        if (key != null) {
            String defs[] = new String[] { def };
            String values[] = getValues(key, defs);
            if (values != null && values.length > 0) {
                return values[0];
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Changed values take precedence over originals. For example, with original a=[x,y], a call to
     * setValue(a, z) makes this return [z] until reset(a) brings back [x,y].
     */
    public String[] getValues(String key, String[] def) {
        if (key != null) {
            String values[] = changedPreferences.get(key);
            if (values == null) {
                values = originalPreferences.get(key);
            }
            if (values != null) {
                return stringArrayCopy(values);
            }
        }
        return def;
    }

    private String[] stringArrayCopy(final String[] values) {
        String resutl[] = new String[values.length];
        for (int i = 0; i < resutl.length; i++) {
            resutl[i] = values[i];
        }
        return resutl;
    }

    public void setValue(String key, String value) {
        if (key != null) {
            String values[] = new String[] { value };
            setValues(key, values);
        }
    }

    /**
     * Ignored for null or read-only keys. Storing a value also removes the key from the removed
     * set, so getNames lists it again.
     */
    public void setValues(String key, String[] values) {
        if (key != null && !isReadOnly(key)) {
            changedPreferences.put(key, stringArrayCopy(values));
            removedPreferences.remove(key);
        }
    }

    /**
     * Lists changed names first and then original names not yet seen, with removed names taken
     * out; within each map the order is that map's own.
     */
    public Iterator<String> getNames() {
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        for (String string : changedPreferences.keySet()) {
            names.add(string);
        }
        for (String string : originalPreferences.keySet()) {
            names.add(string);
        }
        names.removeAll(removedPreferences);
        return names.iterator();
    }

    /**
     * Builds a new map from every visible name to a copy of its current values.
     */
    @SuppressWarnings("unchecked")
    public Map getMap() {
        HashMap<String, String[]> map = new HashMap<String, String[]>();
        Iterator<String> iter = getNames();
        while (iter.hasNext()) {
            String name = iter.next();
            map.put(name, getValues(name, null));
        }
        return map;
    }

    /**
     * Drops the key's local change and removal mark so its original value shows again; read-only
     * keys are left as they are.
     */
    public void reset(String key) {
        if (!isReadOnly(key)) {
            changedPreferences.remove(key);
            removedPreferences.remove(key);
        }
    }

    public String getActionURL() {
        return actionURL;
    }

}
