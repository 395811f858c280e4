package com.cydevia.alm.ui.shared.tracker;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;

/**
 * A layouter that renders work items in documents: its name, the properties it takes and the
 * work item types it suits (null means all).
 */
public class JSModulePageLayouter implements IsSerializable {

    /**
     * A property a layouter takes: key, label and type.
     */
    public static class JSPropertyDescriptor implements IsSerializable {

        public String key;
        public String label;
        public String type;

        // gwt
        public JSPropertyDescriptor() {
        }

        public JSPropertyDescriptor(String key, String label, String type) {
            this.key = key;
            this.label = label;
            this.type = type;
        }

        /**
         * A new descriptor with the same key, label and type.
         */
        public JSPropertyDescriptor myClone() {
            return new JSPropertyDescriptor(key, label, type);
        }
    }

    public String name;
    public ArrayList<JSPropertyDescriptor> propertyDescriptors;
    /**
     * Null means the layouter suits every type; an empty list suits none.
     */
    public ArrayList<String> suitableForTypes;

    public JSModulePageLayouter() {
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Whether the layouter may render work items of the type.
     */
    public boolean isSuitableForType(String typeId) {
        return suitableForTypes == null || suitableForTypes.contains(typeId);
    }

    /**
     * Deep copy: each descriptor is cloned and the type list copied, so changes to the clone leave
     * this one unchanged. Null lists stay null.
     */
    public JSModulePageLayouter myClone() {
        JSModulePageLayouter result = new JSModulePageLayouter();
        result.name = name;
        if (propertyDescriptors != null) {
            result.propertyDescriptors = new ArrayList<JSPropertyDescriptor>();
            for (JSPropertyDescriptor descriptor : propertyDescriptors) {
                result.propertyDescriptors.add(descriptor.myClone());
            }
        }
        result.suitableForTypes = suitableForTypes != null ? new ArrayList<String>(suitableForTypes) : null;
        return result;
    }
}
