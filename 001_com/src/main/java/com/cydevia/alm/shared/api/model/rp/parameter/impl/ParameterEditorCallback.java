/*
 * Callbacks an editor uses to report to its host: id queries and uniqueness checks for parameter
 * setup, duplicate and delete actions, value-change and dependency notifications, and saving.
 * EMPTY_ADAPTER gives harmless answers for notifications and flags but throws for operations that
 * need a host. SubAdapter forwards only change, dependency and save calls to a parent.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ParameterEditorCallback {
    
    boolean isPageParameterDefinition();
    
    @Nullable
    String getId();
    
    boolean isIdUnique(@NotNull String id);

    void parameterSetupFinished(@NotNull String newId);
    
    void duplicate();
    
    void delete();
    
    void valueChanged();
    
    void processDependencies();
    
    boolean isSaveSupported();
    
    void saveParameter(@NotNull RichPageParameterInternal parameter);
    
    /**
     * Shared instance. Its isPageParameterDefinition is false, so ParameterEditor never adds the
     * menu items that would call its throwing duplicate and delete.
     */
    ParameterEditorCallback EMPTY_ADAPTER = new EmptyAdapter();
    
    class EmptyAdapter implements ParameterEditorCallback {

        public EmptyAdapter() {
        }

        @Override
        public boolean isPageParameterDefinition() {
            // false keeps the edit, duplicate and delete menu items out of editors using this
            // adapter.
            return false;
        }

        @Override
        public boolean isIdUnique(@NotNull String id) {
            throw new UnsupportedOperationException();
        }

        @Override
        @Nullable
        public String getId() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void parameterSetupFinished(@NotNull String newId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void duplicate() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void delete() {
            throw new UnsupportedOperationException();
        }

        /**
         * Notifications are ignored, so editors can report changes unconditionally.
         */
        @Override
        public void valueChanged() {
        }

        @Override
        public void processDependencies() {
        }

        @Override
        public boolean isSaveSupported() {
            // Reports that saving is unsupported, while saveParameter throws if called anyway.
            return false;
        }

        @Override
        public void saveParameter(@NotNull RichPageParameterInternal parameter) {
            throw new UnsupportedOperationException();
        }
    }
    
    /**
     * Forwards value, dependency and save calls to the parent and keeps EmptyAdapter's behaviour
     * for the rest: isPageParameterDefinition stays false, and id, setup, duplicate and delete
     * still throw.
     */
    class SubAdapter extends EmptyAdapter {
        
        @NotNull
        private final ParameterEditorCallback parent;

        public SubAdapter(@NotNull ParameterEditorCallback parent) {
            this.parent = parent;
        }
        
        @Override
        public void valueChanged() {
            parent.valueChanged();
        }

        @Override
        public void processDependencies() {
            parent.processDependencies();
        }

        @Override
        public boolean isSaveSupported() {
            return parent.isSaveSupported();
        }

        @Override
        public void saveParameter(@NotNull RichPageParameterInternal parameter) {
            parent.saveParameter(parameter);
        }
    }
}
