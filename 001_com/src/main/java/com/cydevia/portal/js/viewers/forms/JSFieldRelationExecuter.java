/*
 * Applies field relations on a form. When a source field's value changes, each mapped target field
 * has its allowed values narrowed to the options mapped from the selected source IDs, and its data
 * trimmed to match. When a target changes, its source is set back if exactly one source value maps
 * to the new target values. attachToModel must be called first to store the form model and
 * subscribe to its events. Two flags keep handlers from re-entering on events raised by this
 * class's own updates, and allowed values that load lazily are fetched before the mapping reruns.
 */
package com.cydevia.portal.js.viewers.forms;

import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSFieldMapping;
import com.cydevia.portal.shared.JSFieldMappingItem;
import com.cydevia.portal.shared.JSFieldRelation;
import com.cydevia.portal.shared.JSFieldRelations;
import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSSingleEditor;
import com.cydevia.reina.web.js.widgets.editors.MultiSelector;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFieldRelationExecuter {
    
    /**
     * Null when built with the no-argument constructor; attachToModel then registers no listener.
     */
    private JSFieldRelations relations;
    private FormModel formModel;
    /**
     * True while this class changes allowed values itself, so the resulting allowedValuesChanged
     * event is ignored.
     */
    private boolean myUpdateOfAllowedValues = false;
    /**
     * True while this class writes field data itself, so its own dataChanged events do not start
     * another round of mapping.
     */
    private boolean myUpdateOfData = false;
    /**
     * First allowed values seen for each target field ID; filtering always starts from these, so
     * narrowing twice never loses options and an empty source restores them.
     */
    @NotNull
    private HashMap<String, IAllowedValues> originalAllowedValues = new HashMap<String, IAllowedValues>();
    private FieldEditorProvider provider;
    private boolean doNotProcessMappingWhileSettingRelatedMapping;
    
    public JSFieldRelationExecuter() {
        
    }
    
    public JSFieldRelationExecuter(@NotNull JSFieldRelations relations, @NotNull FieldEditorProvider provider) {
        this.relations = relations;
        this.provider = provider;
    }
    
    /**
     * The form model is stored even without relations, because getFieldModel reads it.
     */
    public void attachToModel(@NotNull FormModel formModel) {
        this.formModel = formModel;
        if (relations == null)
            return;
        formModel.addListener(new FormModel.DefaultListener() {
            @Override
            public void allowedValuesChanged(String fieldID) {
                modelAllowedValuesChanged(fieldID);
            }
            
            @Override
            public void dataChanged(String fieldID) {
                modelDataChanged(fieldID, true);
            }
        });
    }
    
    /**
     * Reruns each relation listed for this field as related field with justAllowedValues set, so
     * filtering is reapplied to allowed values while target data is left alone; myUpdateOfData is
     * held around each call so data events raised meanwhile are ignored.
     */
    public void modelAllowedValuesChanged(@NotNull String toFieldId) {
        if (myUpdateOfAllowedValues)
            return;
        
        ArrayList<JSFieldRelation> relationsForRelatedField = relations.getRelationsForRelatedField(toFieldId);
        for (JSFieldRelation oneRelation : relationsForRelatedField) {
            final String fromFieldId = oneRelation.getFromField();
            JSEditorModel fromFieldModel = getFieldModel(fromFieldId);
            myUpdateOfData = true;
            try {
                processMapping(fromFieldId, fromFieldModel, oneRelation, true);
            } finally {
                myUpdateOfData = false;
            }
        }
    }
    
    /**
     * Runs the forward mappings under myUpdateOfData, then clears the flag before the backward
     * step, so data that the backward step writes to a source field is handled as a normal change
     * of that field.
     */
    private void modelDataChanged(@NotNull String fromFieldId, boolean applyToRelatedField) {
        if (myUpdateOfData)
            return;
        
        final JSEditorModel fromFieldModel = getFieldModel(fromFieldId);
        myUpdateOfData = true;
        try {
            final ArrayList<JSFieldRelation> relationsForField = relations.getRelationsForField(fromFieldId);
            if (!relationsForField.isEmpty()) {
                for (JSFieldRelation oneRelation : relationsForField) {
                    processMapping(fromFieldId, fromFieldModel, oneRelation, false);
                }
            }
        } finally {
            myUpdateOfData = false;
        }
        
        if (applyToRelatedField) {
            final ArrayList<JSFieldRelation> relationsForRelatedField = relations.getRelationsForRelatedField(fromFieldId);
            if (!relationsForRelatedField.isEmpty()) {
                for (JSFieldRelation oneRelation : relationsForRelatedField) {
                    processRelatedMapping(fromFieldId, fromFieldModel, oneRelation);
                }
            }
        }
    }
    
    /**
     * Maps backwards: the field written here is the relation's from field. Each mapping item whose
     * to value is among the changed field's IDs contributes its from value, and only a single
     * distinct result is selected. With items a→x, b→x and a→y, data [y] selects a, while [x]
     * yields a and b and selects nothing.
     */
    private void processRelatedMapping(@NotNull final String fromFieldId, @NotNull final JSEditorModel fromFieldModel, @NotNull final JSFieldRelation oneRelation) {
        String toFieldId = oneRelation.getFromField();
        final JSEditorModel toFieldModel = getFieldModel(toFieldId);
        // A source field the user has already modified is never overwritten by a backward mapping.
        if (toFieldModel.isModified())
            return;
        IJSEditor<?> editor = provider.getFieldEditor(toFieldId);
        final IAllowedValues allowedValues = toFieldModel.getAllowedValues();
        if (!allowedValues.isLazyLoaded()) {
            final List<String> fromData = getDataList(fromFieldModel.getData());
            JSFieldMapping mapping = oneRelation.getMapping();
            ArrayList<JSFieldMappingItem> items = mapping.getItems();
            List<String> toValuesToSelect = new ArrayList<String>();
            for (JSFieldMappingItem item : items) {
                if (fromData.contains(item.getToValue())) {
                    String fromString = item.getFromValue();
                    if (!toValuesToSelect.contains(fromString))
                        toValuesToSelect.add(fromString);
                }
            }
            // Allowed values are cast to JSEnumOption and matched by id.
            if (toValuesToSelect.size() == 1) {
                String next = toValuesToSelect.iterator().next();
                List<IJSUIValue> list = allowedValues.get();
                if (list == null)
                    return;
                
                for (IJSUIValue allowedValue : list) {
                    if (next.equals(((JSEnumOption)allowedValue).id)) {
                        selectOrSetValue(toFieldModel, editor, allowedValue);
                    }
                }
            }
        } else {
            // The allowed values are not loaded yet, so they are fetched and this method runs
            // again from the load callback.
            performLazyloadAndForward(fromFieldId, editor, fromFieldModel, oneRelation, true, false);
        }
    }
    
    /**
     * Read-only fields are left unchanged. A MultiSelector gets the value added unless an entry
     * with the same id is already selected; any other editor has its data replaced by the single
     * value.
     */
    private void selectOrSetValue(final JSEditorModel toFieldModel, IJSEditor<?> editor, IJSUIValue allowedValue) {
        if (toFieldModel.isReadOnly())
            return;
        if (editor instanceof MultiSelector) {
            MultiSelector multiSelector = (MultiSelector)editor;
            List<IJSListItem> s = (List<IJSListItem>)toFieldModel.getData();
            
            if (!isContainedByID(s, (JSEnumOption)allowedValue)) {
                multiSelector.selectValue((IJSListItem)allowedValue);
            }
        } else {
            toFieldModel.setData(allowedValue);
        }
    }
    
    /**
     * Forward mapping, only for JSSingleEditor targets. The target's allowed values are filtered
     * by the source's current IDs; only when the result differs are they replaced and, unless
     * justAllowedValues is set, the target data trimmed to the new options and written.
     */
    private void processMapping(@NotNull final String fromFieldId, @NotNull final JSEditorModel fromFieldModel, @NotNull final JSFieldRelation oneRelation, boolean justAllowedValues) {
        String toFieldId = oneRelation.getToField();
        final JSEditorModel toFieldModel = getFieldModel(toFieldId);
        IJSEditor toEditor = provider.getFieldEditor(toFieldId);
        if (toEditor instanceof JSSingleEditor<?>) {
            if (toFieldModel.getAllowedValues().isLazyLoaded())
                performLazyloadAndForward(fromFieldId, toEditor, fromFieldModel, oneRelation, false, justAllowedValues);
            else {
                // Keeps the allowedValuesChanged event fired by setAllowedValues from reaching
                // modelAllowedValuesChanged; reset in finally even if a step throws.
                myUpdateOfAllowedValues = true;
                try {
                    List<String> fromData = getDataList(fromFieldModel.getData());
                    IAllowedValues filteredAllowedValues = getFilteredAllowedValues(fromData, toFieldId, oneRelation.getMapping(), toFieldModel.getAllowedValues());
                    if (!JSSharedUtil.areEqual(filteredAllowedValues, toFieldModel.getAllowedValues())) {
                        // Computed from the target's data before its allowed values are replaced.
                        final Object filteredData = getDataForFilteredAllovedValues(toFieldModel.getData(), filteredAllowedValues);
                        
                        toFieldModel.setAllowedValues(filteredAllowedValues);
                        if (!justAllowedValues)
                            setData(toFieldModel, filteredData);
                        
                        toFieldModel.setAllowedValues(filteredAllowedValues);
                        if (!justAllowedValues) {
                            setData(toFieldModel, filteredData);
                            // Lifts the data guard just long enough to pass the target's new value
                            // on to relations that start at the target, so chains such as A to B
                            // to C update; backward mapping is off here, and the outer flag value
                            // is restored afterwards.
                            boolean wasUpdatingData = myUpdateOfData;
                            myUpdateOfData = false;
                            modelDataChanged(toFieldId, false);
                            myUpdateOfData = wasUpdatingData;
                        }
                    }
                } finally {
                    myUpdateOfAllowedValues = false;
                }
            }
        }
    }
    
    /**
     * For fields whose old data is a collection, each old option missing by id from the new list
     * is cloned, marked removed and put first, so old [A, B] filtered to [B] becomes [A(removed),
     * B]. A required field left with null data gets the first allowed value, if any.
     */
    private void setData(@NotNull final JSEditorModel toFieldModel, @Nullable Object filteredData) {
        Object dataToSet = filteredData;
        
        if (dataToSet != null && toFieldModel.getOldData() instanceof Collection<?>) {
            // Copied so that inserting removed entries does not change the list produced by the
            // filtering step.
            dataToSet = new ArrayList<Object>((List)dataToSet);
            List<JSEnumOption> oldData = (List<JSEnumOption>)toFieldModel.getOldData();
            List<JSEnumOption> dataList = (List<JSEnumOption>)dataToSet;
            
            if (oldData != null) {
                for (JSEnumOption oldValue : oldData) {
                    Set<JSEnumOption> missingStatuses = new HashSet<JSEnumOption>();
                    if (oldValue != null) {
                        if (!isContainedByID(dataList, oldValue)) {
                            JSEnumOption clone = (JSEnumOption)oldValue.myClone();
                            clone.setRemoved(true);
                            if (!dataList.contains(clone))
                                missingStatuses.add(clone);
                        }
                    }
                    for (JSEnumOption statusToInject : missingStatuses) {
                        dataList.add(0, statusToInject);
                    }
                }
            }
        }
        
        if (toFieldModel.isRequired() && dataToSet == null) {
            List<IJSUIValue> list = toFieldModel.getAllowedValues().get();
            if (list != null && !list.isEmpty()) {
                Iterator<IJSUIValue> iterator = list.iterator();
                dataToSet = iterator.next();
            }
        }
        toFieldModel.setData(dataToSet);
    }
    
    /**
     * Compares options by id only; a null list contains nothing, and a null entry matches a null
     * option.
     */
    private boolean isContainedByID(@Nullable List<? extends Object> list, @NotNull JSEnumOption oldValue) {
        if (list == null)
            return false;
        for (Object objectIter : list) {
            JSEnumOption iterOption = (JSEnumOption)objectIter;
            if (iterOption == null && oldValue == null)
                return true;
            if (iterOption != null && oldValue != null) {
                if (JSSharedUtil.areEqual(iterOption.getId(), oldValue.getId()))
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Activates the target editor and requests its allowed values; the callback ignores its
     * argument and reruns the backward or forward mapping, chosen by related, which reads the
     * allowed values from the field model again.
     */
    private void performLazyloadAndForward(@NotNull final String fromFieldId, @NotNull final IJSEditor<?> toEditor, @NotNull final JSEditorModel fromFieldModel, @NotNull final JSFieldRelation oneRelation,
            final boolean related, final boolean justAllowedValues) {
        final JSSingleEditor<?> selector = (JSSingleEditor<?>)toEditor;
        selector.tryActivate();
        selector.loadAllowedValues(new RPCRegisteredCallback<IAllowedValues>() {
            @Override
            public void callback(IAllowedValues result) {
                if (related)
                    processRelatedMapping(fromFieldId, fromFieldModel, oneRelation);
                else
                    processMapping(fromFieldId, fromFieldModel, oneRelation, justAllowedValues);
            }
        });
    }
    
    /**
     * For a ListAllowedValues and list data, entries whose id is absent are dropped while null
     * entries are kept; single data is kept only if the list contains it by equals, else null.
     * Other allowed-value kinds leave data unchanged, and null stays null.
     */
    private @Nullable Object getDataForFilteredAllovedValues(@Nullable Object oldData, @Nullable IAllowedValues newAllowedValues) {
        if (oldData == null)
            return null;
        if (newAllowedValues instanceof ListAllowedValues) {
            final List<IJSUIValue> list = newAllowedValues.get();
            if (oldData instanceof List<?>) {
                final List<?> oldDataList = (List<?>)oldData;
                final List<Object> filteredData = new ArrayList<Object>(oldDataList);
                Iterator<Object> it = filteredData.iterator();
                while (it.hasNext()) {
                    JSEnumOption something = (JSEnumOption)it.next();
                    if (something != null) {
                        if (!isContainedByID(list, something)) {
                            it.remove();
                        }
                    }
                }
                return filteredData;
            } else {
                return list.contains(oldData) ? oldData : null;
            }
        } else
            return oldData;
    }
    
    private @NotNull JSEditorModel getFieldModel(@NotNull String toFieldId) {
        JSEditorModel toFieldModel = formModel.getFieldModel(toFieldId);
        return toFieldModel;
    }
    
    /**
     * Keeps an original option when some mapping item has a from value in fromData and a to value
     * equal to the option id, each id at most once. With options x, y, z, items a→x, a→y, b→z and
     * fromData [a], the result lists x and y; empty fromData returns the original object.
     */
    private @Nullable IAllowedValues getFilteredAllowedValues(@NotNull List<String> fromData, @NotNull String toFieldId, @NotNull JSFieldMapping mapping, @Nullable IAllowedValues purelyOriginalAllowedValues) {
        IAllowedValues fullAllowedValues = purelyOriginalAllowedValues;
        
        // Only the first call per field records its values; later calls receive already filtered
        // values, which must not replace the original.
        if (!originalAllowedValues.containsKey(toFieldId)) {
            originalAllowedValues.put(toFieldId, fullAllowedValues);
        }
        
        List<IJSUIValue> filteredValues = new ArrayList<IJSUIValue>();
        
        if (!fromData.isEmpty()) {
            List<IJSUIValue> list = originalAllowedValues.get(toFieldId).get();
            List<String> alreadyAddedIds = new ArrayList<String>();
            for (IJSUIValue allowedValue : list) {
                JSEnumOption allowedEnumValue = (JSEnumOption)allowedValue;
                String allowedEnumValueId = allowedEnumValue.id;
                if (alreadyAddedIds.contains(allowedEnumValueId))
                    continue;
                ArrayList<JSFieldMappingItem> items = mapping.getItems();
                for (JSFieldMappingItem oneItem : items) {
                    if (fromData.contains(oneItem.getFromValue()) && StringUtils.areEqual(allowedEnumValueId, oneItem.getToValue())) {
                        filteredValues.add(allowedEnumValue);
                        alreadyAddedIds.add(allowedEnumValueId);
                        break;
                    }
                }
            }
            fullAllowedValues = new ListAllowedValues(filteredValues);
            
        } else {
            fullAllowedValues = originalAllowedValues.get(toFieldId);
        }
        return fullAllowedValues;
    }
    
    /**
     * A list yields the IDs of its entries that are neither null nor marked removed, a single
     * JSEnumOption yields its own ID, and anything else, including null, yields an empty list.
     */
    private @NotNull List<String> getDataList(@Nullable Object dataValue) {
        List<String> fromData = new ArrayList<String>();
        if (dataValue instanceof List<?>) {
            List<JSEnumOption> fromValueList = (List<JSEnumOption>)dataValue;
            for (JSEnumOption value : fromValueList) {
                if (value != null && !value.isRemoved()) { // null and removed values are ignored
                    fromData.add(value.id);
                }
            }
        } else if (dataValue instanceof JSEnumOption) {
            JSEnumOption enumOption = (JSEnumOption)dataValue;
            fromData.add(enumOption.id);
        }
        return fromData;
    }
    
    /**
     * Supplies the editor for a field ID; the executer uses it to tell single and multi-value
     * editors apart and to start lazy loading.
     */
    public interface FieldEditorProvider {
        
        IJSEditor<?> getFieldEditor(String fieldId);
    }
}
