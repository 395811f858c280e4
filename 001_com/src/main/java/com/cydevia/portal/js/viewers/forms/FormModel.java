/*
 * Keeps one editor model per form field id, relays each model's change events to the form's
 * listeners, and layers required and read-only state driven by conditions on top of those models.
 * Conditions for a field are grouped in a ConditionOR per field. When its result changes it calls
 * handleEditorConditions, which writes the combined flags into the field's JSEditorModel, and
 * setFieldModel applies them again whenever a model is registered. Conditions and constraints read
 * and write fields through the lazily built IAccesorFactory, whose accessors look the model up by
 * id on every call. A WorkItemLayouterModel, once set, sends read-only field sets in through
 * ReadOnlyListner and receives user filters. The remaining methods answer save-time questions:
 * what changed, what is required but still empty, and which constraints fail.
 */
package com.cydevia.portal.js.viewers.forms;

import com.cydevia.alm.portal.web.shared.layouts.FieldIdHelper;
import com.cydevia.alm.portal.web.shared.layouts.ICustomFieldAccesor;
import com.cydevia.alm.portal.web.shared.layouts.LayoutFilterFactory;
import com.cydevia.alm.portal.web.shared.layouts.sections.SourceFiltering;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemLayouterModel;
import com.cydevia.alm.tracker.web.js.internal.forms.layout.filter.CompiledFiltering;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSFieldRelations;
import com.cydevia.portal.shared.forms.condition.Condition;
import com.cydevia.portal.shared.forms.condition.ConditionOR;
import com.cydevia.portal.shared.forms.condition.ConstantCondition;
import com.cydevia.portal.shared.forms.condition.IAccesorFactory;
import com.cydevia.portal.shared.forms.condition.ICondition;
import com.cydevia.portal.shared.forms.condition.IConditionListener;
import com.cydevia.portal.shared.forms.condition.IFieldAccesorWrite;
import com.cydevia.portal.shared.forms.condition.IFieldAccessorListener;
import com.cydevia.portal.shared.forms.condition.ILayoutAccessor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Holds data for form fields.
 */
public class FormModel {

    /**
     * Editor model per field id, kept in insertion order, so getFieldIds, isModified and the save
     * methods walk fields in the order they were registered.
     */
    protected Map<String, JSEditorModel> fieldModels = new LinkedHashMap<String, JSEditorModel>();

    /**
     * The listener this form attached to each field's model, kept so that setFieldModel can detach
     * it when the model for that id is replaced.
     */
    protected Map<String, JSEditorModel.Listener> fieldListeners = new LinkedHashMap<String, JSEditorModel.Listener>();

    public interface Listener {

        /**
         * Called when data of a field was changed.
         * 
         * @param fieldId
         *            ID of field that was changed.
         */
        void dataChanged(String fieldId);

        /**
         * Fired through fireOldDataChanged when a field model reports that its old data changed;
         * like dataChanged, it also records the field as lastChangedField.
         */
        void oldDataChanged(String fieldId);

        /**
         * Called when allowed values for a field was changed.
         * 
         * @param fieldId
         *            ID of field that was changed.
         */
        void allowedValuesChanged(String fieldId);

        /**
         * Fired through fireReadOnlyChanged when a field model reports a read-only change,
         * including the explicit fire at the end of setFieldModel for read-only models.
         */
        void readOnlyChanged(String fieldId);

        /**
         * Fired through fireRequiredChanged when a field model reports a change of its required
         * flag.
         */
        void requiredChanged(String fieldId);

        /**
         * Fired by getFieldModel when no model is registered for the id; a listener may call
         * setFieldModel here, because getFieldModel reads the map again right after.
         */
        void fieldModelRequested(String fieldId);

    }

    /**
     * No-op implementation of every callback, so a subclass overrides only the events it needs.
     */
    public static class DefaultListener implements Listener {

        @Override
        public void dataChanged(String fieldId) {
        }

        @Override
        public void oldDataChanged(String fieldId) {
        }

        @Override
        public void allowedValuesChanged(String fieldId) {
        }

        @Override
        public void readOnlyChanged(String fieldId) {
        }

        @Override
        public void requiredChanged(String fieldId) {
        }

        @Override
        public void fieldModelRequested(String fieldId) {
        }
    }

    /**
     * Form-level listeners, notified in the order they were added; the same instance may be added
     * more than once.
     */
    protected List<Listener> listeners = new ArrayList<Listener>();

    /**
     * Ids marked through setIsCustomField; exposed live to CompiledFiltering and cleared by
     * clearCustomFieldModels.
     */
    protected Set<String> customFieldIds = new HashSet<String>();

    protected String uri;

    private IAccesorFactory factory;

    private List<Condition> constraints;

    private WorkItemLayouterModel layouterModel;

    /**
     * Builds the factory on first call and returns that same instance afterwards, so every
     * condition and constraint attached through it shares the previousFiltering state held inside
     * it.
     */
    public IAccesorFactory getFactory() {
        if (factory == null) {
            factory = new IAccesorFactory() {

                @Override
                public IFieldAccesorWrite getAccesor(String fieldId) {
                    // A new accessor is built per call, but every accessor for the same id works
                    // on the same shared maps and models.
                    return getAccesor2(fieldId);
                }

                // Shared by all ILayoutAccessor instances this factory returns: applyFiltering
                // saves the layouter's current filter here and cancelFiltering restores it. If
                // cancelFiltering runs with no earlier applyFiltering, it sets the filter to null.
                protected CompiledFiltering previousFiltering = null;

                @Override
                public ILayoutAccessor getLayoutAccesor() {
                    return new ILayoutAccessor() {

                        @Override
                        public void cancelFiltering() {
                            if (layouterModel == null) {
                                Logger.logStackTrace("layouterModel is null");
                                return;
                            } else {
                                layouterModel.setUserFilter(previousFiltering, false);
                            }
                        }

                        @Override
                        public void applyFiltering(SourceFiltering sourceFiltering) {
                            if (layouterModel != null) {
                                // The current filter is saved before it is replaced, so a later
                                // cancelFiltering returns to exactly this filter; a second
                                // applyFiltering overwrites the saved filter with the one set by
                                // the first.
                                previousFiltering = layouterModel.getUserFilter();
                                CompiledFiltering appliedFilter = null;
                                // A null sourceFiltering clears the user filter instead of
                                // building a compiled one.
                                if (sourceFiltering != null) {
                                    appliedFilter = createRuntimeRequiredBasedFilter(sourceFiltering);
                                }
                                layouterModel.setUserFilter(appliedFilter, false);
                            }
                        }

                    };
                }
            };
        }
        return factory;
    }

    /**
     * The executer is built from the relation definitions and then wired to this model through
     * attachToModel; the model keeps no reference to it here.
     */
    public void initializeFieldRelations(JSFieldRelations jsFieldRelations,
            JSFieldRelationExecuter.FieldEditorProvider fieldEditorProvider) {
        JSFieldRelationExecuter executer = new JSFieldRelationExecuter(jsFieldRelations, fieldEditorProvider);
        executer.attachToModel(this);
    }

    /**
     * Compiles the filter against live lookups instead of snapshots: required is asked of the
     * field model at evaluation time, and the field and custom-field sets are this form's own live
     * collections, so later registrations are visible to the filter.
     */
    public CompiledFiltering createRuntimeRequiredBasedFilter(SourceFiltering sourceFiltering) {
        return new CompiledFiltering(sourceFiltering, new LayoutFilterFactory.IRequiredFieldAccessor() {

            @Override
            public boolean isRequired(String fieldId) {
                // getFieldModel may fire fieldModelRequested, so evaluating the filter can cause a
                // model to be registered.
                JSEditorModel model = getFieldModel(fieldId);
                if (model == null) {
                    Logger.error(fieldId + " cannot be resolved to be required because model is null");
                    return false;
                } else {
                    return model.isRequired();
                }
            }

        }, new FieldIdHelper.IAllFieldAccessor() {
            @Override
            public Set getAllFields() {
                return getFieldIds();
            }
        }, new ICustomFieldAccesor() {
            @Override
            public Set getCustomFieldIds() {
                return customFieldIds;
            }
        });
    }

    /**
     * Handles the read-only fields.
     * 
     */
    protected final class ReadOnlyListner extends WorkItemLayouterModel.DefaultListener {
        protected Set<String> oldReadOnlyFields = new HashSet<String>();

        protected ConstantCondition readOnlyCondition;

        @Override
        public void readOnlyFieldsChanged(Set<String> newReadOnlyFields) {
            if (readOnlyCondition == null) {
                // Created on first use and reused afterwards, because removeCondition must receive
                // the instance that addCondition received earlier.
                readOnlyCondition = ConstantCondition.TRUE;
            }

            // With old {a, b} and new {b, c}, a loses the condition, c gains it and b is left
            // untouched.
            Set<String> removeReadOnly = new HashSet<String>();
            // Find fields that where read-only
            // but has now become not read-only
            removeReadOnly.addAll(oldReadOnlyFields);
            removeReadOnly.removeAll(newReadOnlyFields);

            for (String fieldId : removeReadOnly) {
                removeReadOnlyFieldCondition(fieldId, readOnlyCondition);
            }

            Set<String> addReadOnly = new HashSet<String>();
            // Find fields that has now become read-only
            addReadOnly.addAll(newReadOnlyFields);
            addReadOnly.removeAll(oldReadOnlyFields);

            for (String fieldId : addReadOnly) {
                addReadOnlyFieldCondition(fieldId, readOnlyCondition);
            }
            // Keeps the caller's set itself, not a copy, as the baseline for the next comparison.
            oldReadOnlyFields = newReadOnlyFields;
        }
    }

    /**
     * One ConditionOR per field whose read-only state depends on conditions; a field counts as
     * read-only when its ConditionOR's result is true.
     */
    protected Map<String, ConditionOR> readOnlyConditions = new HashMap<String, ConditionOR>();

    /**
     * The ConditionOR stays in the map even after its last condition is removed, so later adds
     * reuse it, and the containsKey check in setFieldModel still finds the field.
     */
    public void removeReadOnlyFieldCondition(final String fieldId, ICondition condition) {
        ConditionOR conditionOR = this.readOnlyConditions.get(fieldId);
        if (conditionOR != null) {
            conditionOR.removeCondition(condition);
        }
    }

    public void addReadOnlyFieldCondition(final String fieldId, ICondition condition) {
        ConditionOR conditionOR = this.readOnlyConditions.get(fieldId);
        if (conditionOR != null) {
            conditionOR.addCondition(condition);
        } else {
            // The first condition for a field creates the composite, attaches the shared factory
            // so it can read fields, and routes result changes to handleEditorConditions.
            ConditionOR compositeCondition = new ConditionOR(condition, null);
            compositeCondition.setFieldAccessorFactory(getFactory());
            compositeCondition.addListener(new IConditionListener() {

                @Override
                public void resultChanged() {
                    handleEditorConditions(fieldId);
                }

            });
            // Stored before fireListeners so that handleEditorConditions, reached through the
            // listener, finds this entry when it reads readOnlyConditions.
            this.readOnlyConditions.put(fieldId, compositeCondition);
            compositeCondition.fireListeners();
        }
    }

    /**
     * One ConditionOR per field that has at least one required condition; its key set is what
     * getRequiredFields returns.
     */
    protected Map<String, ConditionOR> requiredConditions = new HashMap<String, ConditionOR>();

    public void removeRequiredFieldCondition(final String fieldId, ICondition condition) {
        ConditionOR conditionOR = this.requiredConditions.get(fieldId);
        if (conditionOR != null) {
            conditionOR.removeCondition(condition);
            // Unlike the read-only map, an emptied composite is dropped, so the field no longer
            // shows up in getRequiredFields or among the keys that checkRequiredFields walks.
            if (conditionOR.isEmpty()) {
                this.requiredConditions.remove(fieldId);
            }
        }
    }

    public void addRequiredFieldCondition(final String fieldId, ICondition condition) {
        ConditionOR conditionOR = requiredConditions.get(fieldId);
        if (conditionOR != null) {
            conditionOR.addCondition(condition);
        } else {
            ConditionOR compositeCondition = new ConditionOR(condition, null);
            compositeCondition.setFieldAccessorFactory(getFactory());
            compositeCondition.addListener(new IConditionListener() {

                @Override
                public void resultChanged() {
                    handleEditorConditions(fieldId);
                }
            });
            // Put into the map before fireListeners for the same reason as in
            // addReadOnlyFieldCondition.
            requiredConditions.put(fieldId, compositeCondition);
            compositeCondition.fireListeners();
        }
    }

    /**
     * Works out both flags from scratch on every call. A field with no composite, or a composite
     * whose result is false, is neither required nor read-only, so one call sets both flags on the
     * model.
     */
    private void handleEditorConditions(final String fieldId) {
        JSEditorModel editorModel = getFieldModel(fieldId);
        if (editorModel != null) {

            ConditionOR conditionRequired = this.requiredConditions.get(fieldId);
            boolean required = conditionRequired != null && conditionRequired.getResult();

            ConditionOR conditionReadOnly = readOnlyConditions.get(fieldId);
            boolean readOnly = conditionReadOnly != null && conditionReadOnly.getResult();

            // we should never set field resolution as read-only when it is required
            if (readOnly && required && fieldId.equals("resolution")) {
                // Example: resolution has both a true required composite and a true read-only
                // composite; the model gets required true and read-only false.
                readOnly = false;
            }

            editorModel.setRequired(required);
            editorModel.setReadOnly(readOnly);
        }
    }

    /**
     * The accessor holds only the field id and resolves the model on every call, so it keeps
     * working after setFieldModel replaces the model. When no model exists it returns defaults:
     * null data and allowed values, false flags, and the id as the label.
     */
    protected IFieldAccesorWrite getAccesor2(final String fieldId) {
        return new IFieldAccesorWrite() {

            @Override
            public Object getValue() {
                return FormModel.this.getFieldData(fieldId);
            }

            @Override
            public void setValue(Object data) {
                JSEditorModel editorModel = getFieldModel(fieldId);
                if (editorModel != null) {
                    editorModel.setData(data);
                }
            }

            @Override
            public void setAllowedValues(IAllowedValues list) {
                JSEditorModel editorModel = getFieldModel(fieldId);
                if (editorModel != null) {
                    editorModel.setAllowedValues(list);
                }
            }

            @Override
            public IAllowedValues getAllowedValues() {
                JSEditorModel editorModel = getFieldModel(fieldId);
                if (editorModel != null) {
                    return editorModel.getAllowedValues();
                }
                return null;
            }

            @Override
            public boolean isRequired() {
                JSEditorModel editorModel = getFieldModel(fieldId);
                if (editorModel != null) {
                    return editorModel.isRequired();
                }
                return false;
            }

            @Override
            public boolean isReadOnly() {
                JSEditorModel editorModel = getFieldModel(fieldId);
                if (editorModel != null) {
                    return editorModel.isReadOnly();
                }
                return false;
            }

            @Override
            public String getFieldLabel() {
                JSEditorModel editorModel = getFieldModel(fieldId);
                if (editorModel != null) {
                    return editorModel.getFieldLabel();
                }
                return fieldId;
            }

            @Override
            public void addListener(IFieldAccessorListener listener) {
                // Listeners are kept per field id rather than per accessor, so any accessor for
                // the same id sees them; fireDataChanged calls their valueChanged.
                List<IFieldAccessorListener> listeners = fieldAccessorListeners.get(fieldId);
                if (listeners == null) {
                    listeners = new ArrayList<IFieldAccessorListener>();
                    fieldAccessorListeners.put(fieldId, listeners);
                }
                listeners.add(listener);
            }

            @Override
            public void removeListener(IFieldAccessorListener listener) {
                List<IFieldAccessorListener> listeners = fieldAccessorListeners.get(fieldId);
                if (listeners != null) {
                    listeners.remove(listener);
                }
            }

            @Override
            public boolean isVisible() {
                // Always reports false, whatever the field's model holds.
                return false;
            }

            @Override
            public void addReadOnlyCondition(ICondition readOnlyCondition) {
                addReadOnlyFieldCondition(fieldId, readOnlyCondition);
            }

            @Override
            public void removeReadOnlyCondition(ICondition readOnlyCondition) {
                removeReadOnlyFieldCondition(fieldId, readOnlyCondition);
            }

            @Override
            public void addRequiredCondition(ICondition requiredCondition) {
                addRequiredFieldCondition(fieldId, requiredCondition);
            }

            @Override
            public void removeRequiredCondition(ICondition requiredCondition) {
                removeRequiredFieldCondition(fieldId, requiredCondition);
            }
        };
    }

    /**
     * Last field reported by fireDataChanged or fireOldDataChanged; isModified checks it first.
     */
    private String lastChangedField;

    /**
     * Listeners registered through field accessors, by field id; the list for an id is created on
     * the first addListener for it.
     */
    protected Map<String, List<IFieldAccessorListener>> fieldAccessorListeners = new HashMap<String, List<IFieldAccessorListener>>();

    public Set<String> getFieldIds() {
        // Returns the map's live key view, so callers see later registrations and removals.
        return fieldModels.keySet();
    }

    /**
     * On a miss it gives listeners one chance, through fieldModelRequested, to register a model,
     * then reads the map again; if none was registered it returns null.
     */
    public JSEditorModel getFieldModel(String fieldId) {
        JSEditorModel editorModel = fieldModels.get(fieldId);
        if (editorModel == null) {
            fireFieldModelRequested(fieldId);
            editorModel = fieldModels.get(fieldId);
        }
        return editorModel;
    }

    /**
     * Detaches the previous model's relay listener first, so events from a replaced model stop
     * reaching this form's listeners.
     */
    public void setFieldModel(final String fieldId, JSEditorModel<?> model) {
        JSEditorModel.Listener oldListener = fieldListeners.get(fieldId);
        JSEditorModel<?> oldModel = fieldModels.get(fieldId);
        if (oldListener != null && oldModel != null) {
            oldModel.removeListener(oldListener);
        }

        fieldModels.put(fieldId, model);
        JSEditorModel.Listener newListener = new JSEditorModel.DefaultListener() {

            @Override
            public void dataChanged() {
                fireDataChanged(fieldId);
            }

            @Override
            public void oldDataChanged() {
                fireOldDataChanged(fieldId);
            }

            @Override
            public void allowedValuesChanged() {
                fireAllowedValuesChanged(fieldId);
            }

            @Override
            public void readOnlyChanged() {
                fireReadOnlyChanged(fieldId);
            }

            @Override
            public void requiredChanged() {
                fireRequiredChanged(fieldId);
            }

        };

        // it makes no sense to fire it for constantly read-only fields
        if (!model.isReadOnly()) {
            // Runs before newListener is attached, so events raised while the stored conditions
            // are applied are not relayed by newListener; models that are read-only from the start
            // skip this call.
            handleEditorConditions(fieldId);
        }

        model.addListener(newListener);
        fieldListeners.put(fieldId, newListener);

        // A model that is read-only from the start gets a permanent TRUE read-only condition,
        // unless the field already has a composite, and then re-fires its read-only event so form
        // listeners hear it through newListener.
        if (model.isReadOnly()) {
            if (!this.readOnlyConditions.containsKey(fieldId)) {
                // for readonlyness we have to also add predefined readonly constant (at least for now)
                addReadOnlyFieldCondition(fieldId, ConstantCondition.TRUE);
            }
            model.fireReadOnlyChanged();
        }
    }

    /**
     * Records the field for the fast path in isModified, then notifies form listeners first and
     * the field's accessor listeners after them.
     */
    public void fireDataChanged(String fieldId) {
        lastChangedField = fieldId;
        for (Listener listener : listeners) {
            listener.dataChanged(fieldId);
        }
        List<IFieldAccessorListener> listeners2 = fieldAccessorListeners.get(fieldId);
        if (listeners2 != null) {
            for (IFieldAccessorListener listener2 : listeners2) {
                listener2.valueChanged();
            }
        }
    }

    public void fireAllowedValuesChanged(String fieldId) {
        for (Listener listener : listeners) {
            listener.allowedValuesChanged(fieldId);
        }
    }

    public void fireOldDataChanged(String fieldId) {
        lastChangedField = fieldId;
        for (Listener listener : listeners) {
            listener.oldDataChanged(fieldId);
        }
    }

    public void fireReadOnlyChanged(String fieldId) {
        for (Listener listener : listeners) {
            listener.readOnlyChanged(fieldId);
        }
    }

    public void fireRequiredChanged(String fieldId) {
        for (Listener listener : listeners) {
            listener.requiredChanged(fieldId);
        }
    }

    public void fireFieldModelRequested(String fieldId) {
        for (Listener listener : listeners) {
            listener.fieldModelRequested(fieldId);
        }
    }

    /**
     * Listeners are not checked for duplicates; removeListener removes only one occurrence.
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean isModified() {
        return isModified(null);
    }

    /**
     * Checks lastChangedField first and then the remaining fields, skipping lastChangedField the
     * second time. Example: if only "title" was edited and was last changed, one isModified call
     * on its model answers true. A field named in ignoreFields is never checked; a null
     * ignoreFields ignores nothing.
     */
    public boolean isModified(Set<String> ignoreFields) {
        // First checking value of field that have been changed last to speed up processing, this test usually
        // returns true and no more other check have to be made.
        if (lastChangedField != null) {
            if (ignoreFields == null || !ignoreFields.contains(lastChangedField)) {
                JSEditorModel editorModel = fieldModels.get(lastChangedField);
                if (editorModel != null) {
                    if (editorModel.isModified()) {
                        return true;
                    }
                }
            }
        }

        // Reads fieldModels directly, not through getFieldModel, so the check never fires
        // fieldModelRequested.
        Set<String> keys = fieldModels.keySet();
        for (String key : keys) {
            if (key != null && !key.equals(lastChangedField)) {
                if (ignoreFields == null || !ignoreFields.contains(key)) {
                    JSEditorModel editorModel = fieldModels.get(key);
                    if (editorModel != null) {
                        if (editorModel.isModified()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * Calls every registered model, so the map must not hold a null model for any key.
     */
    public void revertChanges() {
        Set<String> keys = fieldModels.keySet();
        for (String key : keys) {
            fieldModels.get(key).revertChanges();
        }
    }

    /**
     * Like revertChanges, this reaches only models already registered.
     */
    public void rememberState() {
        Set<String> keys = fieldModels.keySet();
        for (String key : keys) {
            fieldModels.get(key).rememberState();
        }
    }

    @NotNull
    public Set<String> getRequiredFields() {
        // Lists fields that have at least one required condition, whether or not it currently
        // holds, as a live view of the map's keys.
        return requiredConditions != null ? requiredConditions.keySet() : new HashSet<String>();
    }

    /**
     * Walks the union of registered models and fields with required conditions, so a condition can
     * fetch a model through getFieldModel. A non-null filter limits the check to its ids. It
     * returns the field labels of required fields that are still empty, with a localized message
     * for comments.
     */
    public List<String> checkRequiredFields(Set<String> filter) {
        List<String> result = new ArrayList<String>();

        Set<String> keys = new HashSet<String>();
        keys.addAll(fieldModels.keySet());
        keys.addAll(requiredConditions.keySet());

        for (String fieldId : keys) {
            if (filter != null && !filter.contains(fieldId)) {
                continue;
            }
            if (ignoreRequiredOnCheck != null && ignoreRequiredOnCheck.contains(fieldId)) {
                continue;
            }
            JSEditorModel<?> editorModel = getFieldModel(fieldId);
            if (editorModel != null) {
                Object data = getFieldData(fieldId);
                if (editorModel.isRequired()) {
                    boolean dataEmpty = true;
                    String message = null;
                    // Comments count as filled only when a new, non-blank comment was added, not
                    // when the list merely holds existing ones.
                    if ("comments".equals(fieldId)) {
                        dataEmpty = !hasAddedComment(data);
                        message = Localization.getString("field.Comments.newRequired");
                    } else {
                        dataEmpty = !isFilled(data);
                        message = editorModel.getFieldLabel();
                    }
                    if (dataEmpty) {
                        result.add(message);
                    }
                }
            } else {
                // For each key that still has no model, the comments message is added whenever a
                // "comments" required condition exists, so it can appear once per such key.
                if (requiredConditions.containsKey("comments")) {
                    result.add(Localization.getString("field.Comments.newRequired"));
                }
            }
        }
        return result;
    }

    /**
     * Returns null when no constraints were ever set, and an empty list when all of them pass, so
     * callers can tell the two cases apart.
     */
    public List<String> checkConstraints() {
        if (constraints == null) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        for (Condition constraint : constraints) {
            String failMessage = constraint.getFailMessage();
            if (failMessage != null) {
                result.add(failMessage);
            }
        }
        return result;
    }

    /**
     * Detaches the old constraints from the factory before attaching the new ones, so conditions
     * that were dropped stop reading this form's fields.
     */
    public void setConstraints(List<Condition> constraints) {
        if (this.constraints != null) {
            for (Condition constraint : this.constraints) {
                constraint.setFieldAccessorFactory(null);
            }
        }
        this.constraints = constraints;
        if (this.constraints != null) {
            for (Condition constraint : this.constraints) {
                constraint.setFieldAccessorFactory(getFactory());
            }
        }
    }

    /**
     * Decides whether a value counts as entered. Null, blank strings, empty HTML text and Boolean
     * false are not filled; any other type is. A list is filled only if at least one IJSListItem
     * in it is not removed and its first element is itself filled. So ["a"] is not filled, because
     * it contains no IJSListItem.
     */
    public boolean isFilled(Object data) {
        if (data == null) {
            return false;
        }

        if (data instanceof String) {
            if (StringUtils.isEmptyTrimmed((String) data)) {
                return false;
            }
        } else if (data instanceof List) {
            List list = (List) data;
            if (multiEnumIsNotFilled(list)) {
                return false;
            } else {
                if (list.size() > 0) {
                    if (isFilled(list.get(0))) {
                        return true;
                    }
                }
                return false;
            }
        } else if (data instanceof JSText) {
            String text = ((JSText) data).getText();
            // The single non-breaking-space paragraph is tested directly, besides the general HTML
            // emptiness check.
            if ("<p>&nbsp;</p>".equals(text) || HtmlUtils.isHtmlEmpty(text, true)) {
                return false;
            }
        } else if (data instanceof Boolean) {
            return ((Boolean) data).booleanValue();
        }

        return true;
    }

    /**
     * Searches recursively: an added comment with both title and text blank is skipped without
     * looking at its children, while a comment that was not added is searched through its child
     * comments.
     */
    public boolean hasAddedComment(Object data) {
        if (data instanceof List) {
            List list = (List) data;
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                Object object = iterator.next();
                if (object instanceof JSComment) {
                    JSComment item = (JSComment) object;
                    if (item.isAdded()) {
                        if (JSSharedUtil.isEmptyStringTrimmed(item.getTitle()) && JSSharedUtil.isEmptyStringTrimmed(item.getText())) {
                            continue;
                        }
                        return true;
                    } else {
                        if (item.getChildComments() != null) {
                            if (hasAddedComment(item.getChildComments())) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true unless the list contains an IJSListItem that is not removed; an empty list, or
     * one holding no IJSListItem, returns true.
     */
    private boolean multiEnumIsNotFilled(List list) {
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            Object item = iterator.next();
            if (item instanceof IJSListItem) {
                if (!((IJSListItem) item).isRemoved()) {
                    return false;
                }
            }
        }
        return true;
    }

    @NotNull
    public Map<String, Object> getValuesForSave(boolean createMode) {
        Map<String, Object> changedValues = new HashMap<String, Object>();
        for (Iterator iterator = getFieldIds().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            // Iterates registered ids only, so the model is found in the map without firing
            // fieldModelRequested.
            JSEditorModel<?> fieldModel = getFieldModel(key);

            if (fieldModel.isModified() || (createMode && isFilled(fieldModel.getData()) && !fieldModel.isReadOnly())) {
                processValueForSave(key, fieldModel, changedValues, createMode);
            }
        }
        if (createMode) {
            Object project = getFieldData("project");
            if (project != null) {
                changedValues.put("project", project);
            }
        }
        return changedValues;
    }

    /**
     * Unlike getValuesForSave, this ignores create mode and the processValueForSave hook and
     * returns raw data for modified fields only.
     */
    public Map<String, Object> getChangedValues() {
        Map<String, Object> changedValues = new HashMap<String, Object>();

        for (String key : getFieldIds()) {
            JSEditorModel<?> fieldModel = getFieldModel(key);
            if (fieldModel.isModified()) {
                changedValues.put(key, fieldModel.getData());
            }
        }
        return changedValues;
    }

    /**
     * Hook for subclasses to transform or split a value; this version stores the data under the
     * field id.
     */
    protected void processValueForSave(String key, JSEditorModel<?> fieldModel, Map<String, Object> changedValues, boolean createMode) {
        changedValues.put(key, fieldModel.getData());
    }

    public void setIsCustomField(final String fieldId) {
        customFieldIds.add(fieldId);
    }

    public boolean isCustomField(final String fieldId) {
        return customFieldIds.contains(fieldId);
    }

    /**
     * Copies the keys first, because entries are removed from fieldModels inside the loop. Each
     * removed model loses its relay listener, while the fieldListeners entry stays in place.
     */
    public void clearCustomFieldModels() {
        Set<String> keys = new HashSet<String>(fieldModels.keySet());
        for (String key : keys) {
            if (isCustomField(key)) {
                JSEditorModel model = fieldModels.remove(key);

                JSEditorModel.Listener listener = fieldListeners.get(key);
                if (listener != null && model != null) {
                    model.removeListener(listener);
                }
            }
        }
        customFieldIds.clear();
    }

    /**
     * Returns null both for a missing model and for a model whose data is null.
     */
    public Object getFieldData(String fieldId) {
        JSEditorModel<?> fieldModel = getFieldModel(fieldId);
        return fieldModel != null ? fieldModel.getData() : null;
    }

    /**
     * Expects a model for the id to exist or to be supplied by a fieldModelRequested listener.
     */
    public void setFieldData(String fieldId, Object data) {
        getFieldModel(fieldId).setData(data);
    }

    /**
     * Single listener instance, so that setLayouterModel and removeLayouterModel detach the same
     * object they attached.
     */
    protected final WorkItemLayouterModel.DefaultListener readOnlyListener = new ReadOnlyListner();

    public void removeLayouterModel() {
        if (layouterModel != null) {
            layouterModel.removeListener(readOnlyListener);
        }
        this.layouterModel = null;
    }

    /**
     * Moves readOnlyListener from the previous layouter to the new one, which must not be null
     * because addListener is called on it.
     */
    public void setLayouterModel(WorkItemLayouterModel layouterModel) {
        if (this.layouterModel != null) {
            this.layouterModel.removeListener(readOnlyListener);
        }
        this.layouterModel = layouterModel;
        this.layouterModel.addListener(readOnlyListener);
    }

    /**
     * Field ids that checkRequiredFields skips; null means none.
     */
    private List<String> ignoreRequiredOnCheck;

    /**
     * Stores the caller's list itself, so later changes through addIgnoreRequiredOnCheck or
     * clearIgnoreRequiredOnCheck change that same list.
     */
    public void setIgnoreRequiredOnCheck(List<String> ignoreRequiredOnCheck) {
        this.ignoreRequiredOnCheck = ignoreRequiredOnCheck;
    }

    /**
     * Creates the list on first use; adding an id twice keeps both entries.
     */
    public void addIgnoreRequiredOnCheck(@NotNull String fieldId) {
        if (ignoreRequiredOnCheck == null) {
            ignoreRequiredOnCheck = new ArrayList<String>();
        }
        ignoreRequiredOnCheck.add(fieldId);
    }

    public void clearIgnoreRequiredOnCheck() {
        if (ignoreRequiredOnCheck != null) {
            ignoreRequiredOnCheck.clear();
        }
    }
}
