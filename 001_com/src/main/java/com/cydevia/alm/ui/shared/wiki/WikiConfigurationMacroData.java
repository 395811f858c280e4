/*
 * Carries what a configuration macro displays: column, link, remove-parameter and row maps, all
 * LinkedHashMaps so their entries keep insertion order, plus a modify permission flag.
 */
package com.cydevia.alm.ui.shared.wiki;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.wiki.WikiMacro;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WikiConfigurationMacroData implements WikiMacro.Data {
    public static class Value implements IsSerializable {
        /**
         * May be null; the two-argument constructor stores whatever it is given.
         */
        @Nullable
        public String iconUrl;
        public String label;
        
        /**
         * No-argument constructor needed by GWT RPC serialization.
         */
        public Value(){
        }
        
        public Value(@NotNull String label) {
            this(label, null);
        }
        
        public Value(@NotNull String label, @Nullable String iconUrl) {
            this.label = label;
            this.iconUrl = iconUrl;
        }
    }

    public boolean hasModifyPermission;
    public LinkedHashMap<String, String> columns;
    public LinkedHashMap<String, LinkedHashMap<String, String>> removeParams;
    public LinkedHashMap<String, String> editLinks;
    public LinkedHashMap<String, String> createLinks;
    public LinkedHashMap<String, ArrayList<Value>> rows;
}
