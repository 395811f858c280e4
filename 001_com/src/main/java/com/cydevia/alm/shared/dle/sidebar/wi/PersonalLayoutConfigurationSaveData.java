/*
 * Holds personal field layouts as a serializable UI customization value, mapping each layout key
 * to a list of visible field items plus an as-table flag. Configurations are created, looked up
 * and removed by the same string key, and get() returns the object itself as the customization
 * value.
 */
package com.cydevia.alm.shared.dle.sidebar.wi;

import com.cydevia.alm.ui.shared.customization.IUICustomizationValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PersonalLayoutConfigurationSaveData implements Serializable, IUICustomizationValue {

    public static final int HEADING_LAYOUT_INDEX = -2;
    private static final long serialVersionUID = -5567467848511777905L;

    /**
     * Keeps the caller's item list as given, not a copy, so later changes to that list, or to the
     * one returned by getItems, show in the stored configuration.
     */
    public static class PersonalLayoutConfiguration implements Serializable {
        private static final long serialVersionUID = 3897036960334675613L;
        
        @NotNull
        private ArrayList<VisibleFieldListBoxItem> items = new ArrayList<>();
        private boolean asTable = false;

        @SuppressWarnings("unused")
        private PersonalLayoutConfiguration() {
        }

        public PersonalLayoutConfiguration(@NotNull ArrayList<VisibleFieldListBoxItem> items, boolean asTable) {
            this.items = items;
            this.asTable = asTable;
        }

        public boolean asTable() {
            return asTable;
        }

        @NotNull
        public ArrayList<VisibleFieldListBoxItem> getItems() {
            return items;
        }


    }
    
    /**
     * Keyed by layout, with at most one configuration per key.
     */
    @NotNull
    private Map<String, PersonalLayoutConfiguration> data = new HashMap<>();

    @Override
    public PersonalLayoutConfigurationSaveData get() {
        return this;
    }
    
    @Nullable
    public PersonalLayoutConfiguration getConfiguration(@NotNull String layout) {
        return data.get(layout);
    }
    
    /**
     * Replaces any configuration already stored under the same layout key and returns the new one.
     */
    @NotNull
    public PersonalLayoutConfiguration createConfiguration(@NotNull String layout, @NotNull ArrayList<VisibleFieldListBoxItem> items, boolean asTable) {
        PersonalLayoutConfiguration configuration = new PersonalLayoutConfiguration(items, asTable);
        data.put(layout, configuration);
        return configuration;
    }
    
    /**
     * Returns the removed configuration, or null when the key had none.
     */
    @Nullable
    public PersonalLayoutConfiguration removeConfiguration(@NotNull String layout) {
        return data.remove(layout);
    }

}
