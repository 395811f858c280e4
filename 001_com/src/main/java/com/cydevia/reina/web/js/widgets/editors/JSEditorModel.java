/*
 * Holds one form field editor's value together with a snapshot of its last remembered value, its
 * field label, allowed values, field relations and the read-only, can-add, can-remove and required
 * flags, and notifies registered listeners when these change. The data and flag setters compare
 * old and new values and fire the matching callback only on a real change, while setAllowedValues
 * fires every time. rememberState takes the snapshot through doClone, and isModified compares data
 * with it lazily, recomputing only after a data or old-data change has marked the cached result
 * stale. setDirty can force the field to report as modified whatever the comparison says.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.google.gwt.core.client.JavaScriptException;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSFieldRelations;
import com.cydevia.reina.web.shared.IJSCloneable;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.JSText;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSEditorModel<T> {

    /**
     * Callbacks fired by the model, one per observable property; they run synchronously, in
     * registration order, from the fire methods.
     */
    public static interface Listener {
        void dataChanged();

        void allowedValuesChanged();

        void readOnlyChanged();

        void canAddChanged();

        void canRemoveChanged();

        void requiredChanged();

        void oldDataChanged();
    }

    /**
     * Implements every callback as a no-op, so a subclass overrides only the notifications it
     * needs.
     */
    public static class DefaultListener implements Listener {

        public void dataChanged() {
            // to be overriden
        }

        public void allowedValuesChanged() {
            // to be overriden
        }

        public void readOnlyChanged() {
            // to be overriden
        }

        public void canAddChanged() {
            // to be overriden
        }

        public void canRemoveChanged() {
            // to be overriden
        }

        public void requiredChanged() {
            // to be overriden
        }

        public void oldDataChanged() {
            // to be overriden
        }
    }

    /**
     * Listeners are notified in insertion order; a listener added twice is called twice, and
     * removeListener drops only one occurrence.
     */
    private List<Listener> listeners = new ArrayList<Listener>();

    private String fieldLabel;

    private boolean readOnly;
    private boolean canAdd;
    private boolean canRemove;
    private boolean required;

    protected IAllowedValues allowedValues;

    /**
     * isModifiedDirty marks the cached isModified value as stale; fireDataChanged and
     * fireOldDataChanged set it, and isModified clears it after recomputing.
     */
    protected boolean isModifiedDirty;
    protected boolean isModified;
    /**
     * While true, isModified returns true without comparing anything; only setDirty changes it.
     */
    private boolean forcedDirty;

    private JSFieldRelations fieldRelations;

    protected T data;

    /**
     * Baseline taken by rememberState, compared against by isModified and restored by
     * revertChanges.
     */
    protected T oldData;

    public JSEditorModel(T data, String fieldLabel, IAllowedValues allowedValues, boolean readOnly, boolean canAdd, boolean canRemove,
            boolean required) {
        this.data = data;
        this.fieldLabel = fieldLabel;
        this.allowedValues = allowedValues;
        this.readOnly = readOnly;
        this.canAdd = canAdd;
        this.canRemove = canRemove;
        this.required = required;
        // Takes the initial snapshot, so a newly built model reports unmodified until data changes
        // or setDirty(true) is called.
        rememberState();
    }

    /**
     * Clones the given object if it implements IJSCloneable. Specific editor models may override this method if needed.
     */
    protected Object doClone(Object object) {
        if (object == null) {
            return null;
        }
        // If myClone throws a JavaScriptException, the original object is returned instead, so
        // snapshot and data may then share one instance.
        try {
            // objects that are not IJSCloneable are shared as they are
            if (!(object instanceof IJSCloneable)) {
                return object;
            }
            return ((IJSCloneable) object).myClone();
        } catch (JavaScriptException e) {
            return object;
        }
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        // Equality, not identity, decides whether listeners are told; an equal value still
        // replaces the reference but fires nothing and leaves the cached modified state alone.
        boolean changed = !JSSharedUtil.areEqual(this.data, data);
        this.data = data;
        if (changed) {
            fireDataChanged();
        }
    }

    public T getOldData() {
        return oldData;
    }

    public void setOldData(T oldData) {
        boolean changed = !JSSharedUtil.areEqual(this.oldData, oldData);
        this.oldData = oldData;
        if (changed) {
            fireOldDataChanged();
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        // XOR is true only when the flag flips: false to true gives true, true to true gives
        // false.
        boolean changed = this.readOnly ^ readOnly;
        this.readOnly = readOnly;
        if (changed) {
            fireReadOnlyChanged();

            // Turning read-only on discards unsaved edits by restoring the snapshot; listeners
            // hear readOnlyChanged first and then dataChanged.
            if (readOnly && isModified()) {
                revertChanges();
            }
        }
    }

    public boolean canAdd() {
        return canAdd;
    }

    public void setCanAdd(boolean canAdd) {
        boolean changed = this.canAdd ^ canAdd;
        this.canAdd = canAdd;
        if (changed) {
            fireCanAddChanged();
        }
    }

    public boolean canRemove() {
        return canRemove;
    }

    public void setCanRemove(boolean canRemove) {
        boolean changed = this.canRemove ^ canRemove;
        this.canRemove = canRemove;
        if (changed) {
            fireCanRemoveChanged();
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Marks the cache stale before notifying, so a listener that calls isModified from dataChanged
     * gets a fresh comparison.
     */
    public void fireDataChanged() {
        isModifiedDirty = true;
        for (Listener listener : listeners) {
            listener.dataChanged();
        }
    }

    public void fireAllowedValuesChanged() {
        for (Listener listener : listeners) {
            listener.allowedValuesChanged();
        }
    }

    public void fireReadOnlyChanged() {
        for (Listener listener : listeners) {
            listener.readOnlyChanged();
        }
    }

    private void fireCanAddChanged() {
        for (Listener listener : listeners) {
            listener.canAddChanged();
        }
    }

    private void fireCanRemoveChanged() {
        for (Listener listener : listeners) {
            listener.canRemoveChanged();
        }
    }

    public void fireRequiredChanged() {
        for (Listener listener : listeners) {
            listener.requiredChanged();
        }
    }

    public void fireOldDataChanged() {
        isModifiedDirty = true;
        for (Listener listener : listeners) {
            listener.oldDataChanged();
        }
    }

    /**
     * Restores a clone of the snapshot rather than the snapshot itself, so later edits to an
     * IJSCloneable data value do not alter oldData; dataChanged fires even when data already
     * equalled oldData.
     */
    public void revertChanges() {
        data = (T) doClone(oldData);
        fireDataChanged();
    }

    /**
     * Returns the cached result unless a data or old-data change has marked it stale, in which
     * case it compares once and caches the result.
     */
    public boolean isModified() {
        if (forcedDirty) {
            return true;
        }

        if (isModifiedDirty) {
            isModified = !JSSharedUtil.areEqual(data, oldData);
            // A plain String edited against a JSText baseline counts as unchanged when the
            // baseline is not HTML and its text equals the string: a non-HTML baseline with text
            // "abc" against data "abc" gives false, while an HTML baseline always counts as
            // modified.
            if (isModified && oldData instanceof JSText && data instanceof String) {
                JSText old = (JSText) oldData;
                isModified = old.isHtml() || !JSSharedUtil.areEqual(data, old.getText());
            }
            isModifiedDirty = false;
        }
        return isModified;
    }

    public String getFieldLabel() {
        return fieldLabel;
    }

    public void setFieldLabel(String fieldLabel) {
        this.fieldLabel = fieldLabel;
    }

    /**
     * Makes the current data the new baseline and sets the cached result to false without firing
     * oldDataChanged; a forced dirty flag stays as it was.
     */
    public void rememberState() {
        oldData = (T) doClone(data);
        isModified = false;
    }

    public IAllowedValues getAllowedValues() {
        return allowedValues;
    }

    public void setAllowedValues(IAllowedValues allowedValues) {
        this.allowedValues = allowedValues;
        fireAllowedValuesChanged();
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        boolean changed = this.required ^ required;
        this.required = required;
        if (changed) {
            fireRequiredChanged();
        }
    }

    /**
     * Passing false returns isModified to comparing data with oldData.
     */
    public void setDirty(boolean dirty) {
        forcedDirty = dirty;
    }

    /**
     * Goes through setData, so listeners are notified only if data was not already null.
     */
    public void clear() {
        setData(null);
    }

    public void setFieldRelations(@NotNull JSFieldRelations fieldRelations) {
        this.fieldRelations = fieldRelations;
    }

    @Nullable
    public JSFieldRelations getFieldRelations() {
        return fieldRelations;
    }
}
